/*
 * A RelativeLayout whose three constructors each call the matching superclass constructor and then
 * init, which stores the Context in a field. onLayout hands all layout work to RelativeLayout.
 */
package com.dortatix.drawmindmaps.depreciated;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

@SuppressWarnings("unused")
public class ScalableRelativeLayout extends RelativeLayout {
    /**
     * Set by init from whichever constructor ran, so it is non-null after construction.
     */
    private Context context;

    public ScalableRelativeLayout(Context context) {
		super(context);
        init(context);
    }

	public ScalableRelativeLayout(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
        init(context);
 	}

    public ScalableRelativeLayout(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }
}
