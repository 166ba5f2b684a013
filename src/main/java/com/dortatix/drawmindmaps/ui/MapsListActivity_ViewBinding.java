/*
 * Finds MapsListActivity's progress bar, recycler view and new-map button under a root view and
 * assigns them to the activity, sends debounced button clicks to actionNew, and clears these
 * references in unbind.
 */
package com.dortatix.drawmindmaps.ui;

import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dortatix.drawmindmaps.R;

public class MapsListActivity_ViewBinding implements Unbinder {
  private MapsListActivity target;

  private View btnListNew;

  @UiThread
  public MapsListActivity_ViewBinding(MapsListActivity target) {
    // The window's decor view is the search root, so the activity's content view must be set
    // first.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MapsListActivity_ViewBinding(final MapsListActivity target, View source) {
    this.target = target;

    View view;
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.pg2, "field 'progressBar'", ProgressBar.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'mRecyclerView'", RecyclerView.class);
    // This call throws if the id is missing, and the string names the binding in that error.
    view = Utils.findRequiredView(source, R.id.btn_new, "method 'actionNew'");
    btnListNew = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.actionNew();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MapsListActivity target = this.target;
    // A second unbind call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.progressBar = null;
    target.mRecyclerView = null;

    // Removing the listener releases the anonymous listener's hold on the activity.
    btnListNew.setOnClickListener(null);
    btnListNew = null;
  }
}
