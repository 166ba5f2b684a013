/*
 * Connects a thumbnail cell's image, selection marker and sync marker to ThumbsAdapter.ViewHolder.
 * The image's debounced click goes to imageClick and its long click to imageLongClick. unbind
 * clears those fields and listeners, and throws if it is called a second time.
 */
package com.dortatix.drawmindmaps.ui;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dortatix.drawmindmaps.R;

public class ThumbsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private ThumbsAdapter.ViewHolder target;

  private View iv1View;

  @UiThread
  public ThumbsAdapter$ViewHolder_ViewBinding(ThumbsAdapter.ViewHolder target, View source) {
    this.target = target;

    View view;
    // The click handler and the long-click handler share one image view, so a single lookup serves
    // the field and both handlers.
    view = Utils.findRequiredView(source, R.id.iv1, "field 'iv1', method 'imageClick', and method 'imageLongClick'");
    target.iv1 = Utils.castView(view, R.id.iv1, "field 'iv1'", ImageView.class);
    iv1View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.imageClick();
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        // imageLongClick returns true, so the long press is consumed and no click follows it.
        return target.imageLongClick();
      }
    });
    target.cardSelected = Utils.findRequiredView(source, R.id.cardSelected, "field 'cardSelected'");
    target.cardSync = Utils.findRequiredView(source, R.id.cardSync, "field 'cardSync'");
  }

  @Override
  @CallSuper
  public void unbind() {
    ThumbsAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iv1 = null;
    target.cardSelected = null;
    target.cardSync = null;

    // The listeners are detached before the reference is dropped, so the view no longer reaches
    // the holder.
    iv1View.setOnClickListener(null);
    iv1View.setOnLongClickListener(null);
    iv1View = null;
  }
}
