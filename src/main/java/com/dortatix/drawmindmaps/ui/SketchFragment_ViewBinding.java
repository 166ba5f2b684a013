/*
 * Connects SketchFragment's view fields and click handlers to the views with those ids in the
 * inflated layout, and undoes this on unbind. Each lookup throws, naming the field or method, if
 * the id is missing or the view has the wrong type. The back button gets a debounced click that
 * calls drawingboardBackBtn and a long click that calls drawingboardBackBtn2; the zoom-reset view
 * gets a debounced click. unbind nulls the fragment's fields, removes the listeners and may run
 * only once.
 */
package com.dortatix.drawmindmaps.ui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dortatix.drawingsketch.VectorDrawableView;
import com.dortatix.drawmindmaps.R;
import com.dortatix.pentoolbar.ToolbarLayout;

public class SketchFragment_ViewBinding implements Unbinder {
  private SketchFragment target;

  private View btnDrawingBackView;
  private View tvZoomResetView;

  @UiThread
  public SketchFragment_ViewBinding(SketchFragment target, View source) {
    this.target = target;

    target.innerSketchLayout = Utils.findRequiredViewAsType(source, R.id.innerSketchLayout, "field 'innerSketchLayout'", RelativeLayout.class);
    target.vectorSketch = Utils.findRequiredViewAsType(source, R.id.vectorView1, "field 'vectorSketch'", VectorDrawableView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.drawing_toolbar2, "field 'toolbar'", ToolbarLayout.class);
    View view;
    // A single lookup serves the field and both handlers, so the description lists all three for
    // the error message.
    view = Utils.findRequiredView(source, R.id.btn_drawing_back2, "field 'btnSketchBack', method 'drawingboardBackBtn', and method 'drawingboardBackBtn2'");
    target.btnSketchBack = Utils.castView(view, R.id.btn_drawing_back2, "field 'btnSketchBack'", ImageButton.class);
    btnDrawingBackView = view;
    // The debouncing listener filters out rapid repeat clicks, so a double tap does not close the
    // board twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.drawingboardBackBtn();
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        // Passes back the handler's result; returning true consumes the long press, so no normal
        // click follows it.
        return target.drawingboardBackBtn2();
      }
    });
    target.ivSketchBack = Utils.findRequiredViewAsType(source, R.id.ivSketchBack, "field 'ivSketchBack'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.tv_zoom_reset, "method 'actionResetZoomVector'");
    tvZoomResetView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.actionResetZoomVector();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SketchFragment target = this.target;
    // A second unbind throws, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.innerSketchLayout = null;
    target.vectorSketch = null;
    target.toolbar = null;
    target.btnSketchBack = null;
    target.ivSketchBack = null;

    // The listeners are removed so that the views no longer reach this binding, and through it the
    // fragment.
    btnDrawingBackView.setOnClickListener(null);
    btnDrawingBackView.setOnLongClickListener(null);
    btnDrawingBackView = null;
    tvZoomResetView.setOnClickListener(null);
    tvZoomResetView = null;
  }
}
