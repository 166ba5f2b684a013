/*
 * Binds a ThumbsAdapter2.ViewHolder to its row layout. The constructor looks up the required iv2
 * image view and tv2 text view in the source view and stores them on the holder, and unbind clears
 * both fields.
 */
package com.dortatix.drawmindmaps.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dortatix.drawmindmaps.R;

public class ThumbsAdapter2$ViewHolder_ViewBinding implements Unbinder {
    private ThumbsAdapter2.ViewHolder target;

    @UiThread
    public ThumbsAdapter2$ViewHolder_ViewBinding(ThumbsAdapter2.ViewHolder target, View source) {
        this.target = target;

        target.iv2 = Utils.findRequiredViewAsType(source, R.id.iv2, "field 'iv2'", ImageView.class);
        target.tv2 = Utils.findRequiredViewAsType(source, R.id.tv2, "field 'tv2'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ThumbsAdapter2.ViewHolder target = this.target;
        // A second unbind finds the target already cleared and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.iv2 = null;
        target.tv2 = null;
    }
}
