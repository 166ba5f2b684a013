/*
 * A RelativeLayout with only the context-plus-attributes constructor, so it can be inflated from
 * XML but not built from a Context alone.
 */
package com.dortatix.drawmindmaps.depreciated;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

public class SketchOutterView extends RelativeLayout {

    LayoutInflater mInflater;

    public SketchOutterView(Context context, AttributeSet attrs) {
        super(context, attrs);
   }
}
