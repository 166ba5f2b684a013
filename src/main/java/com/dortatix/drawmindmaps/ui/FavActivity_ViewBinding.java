/*
 * Assigns FavActivity's view fields from a root view and attaches click listeners that call its
 * action methods. unbind reverses this by nulling the fields and detaching each listener.
 * Butterknife's required-view lookups throw when an id is missing from the layout. The description
 * string passed to each lookup names the field or method in that error. The views that carry
 * listeners are kept in fields so that unbind can reach them.
 */
package com.dortatix.drawmindmaps.ui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dortatix.drawmindmaps.R;
import com.dortatix.drawmindmaps.sketch.VectorSketchWithEmbeddedObjects;
import com.dortatix.pentoolbar.ToolbarLayout;

public class FavActivity_ViewBinding implements Unbinder {
  private FavActivity target;

  /**
   * These five fields hold, in order, the trash, jump-backward, edit, back and menu buttons, so
   * unbind can remove their listeners.
   */
  private View view7f090043;

  private View view7f090037;

  private View view7f090035;

  private View view7f090034;

  private View view7f09003c;

  @UiThread
  public FavActivity_ViewBinding(FavActivity target) {
    // The window's decor view is the search root, so every id must be somewhere in the activity's
    // view hierarchy.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public FavActivity_ViewBinding(final FavActivity target, View source) {
    this.target = target;

    View view;
    target.vectorSketch = Utils.findRequiredViewAsType(source, R.id.vectorView2, "field 'vectorSketch'", VectorSketchWithEmbeddedObjects.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.drawing_toolbar3, "field 'toolbar'", ToolbarLayout.class);
    // One lookup serves both the btnDelete field and its click handler, so the description names
    // both.
    view = Utils.findRequiredView(source, R.id.btn_trash, "field 'btnDelete' and method 'actionDeleteSelectedEmbeddedObject'");
    target.btnDelete = Utils.castView(view, R.id.btn_trash, "field 'btnDelete'", ImageButton.class);
    view7f090043 = view;
    // Butterknife's debouncing listener drops extra clicks that arrive before the previous click
    // has been handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.actionDeleteSelectedEmbeddedObject();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_jump_backward, "field 'btnBackward' and method 'actionJumpBackwardEmbeddedObject'");
    target.btnBackward = Utils.castView(view, R.id.btn_jump_backward, "field 'btnBackward'", ImageButton.class);
    view7f090037 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.actionJumpBackwardEmbeddedObject();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_edit, "field 'btnEdit' and method 'actionEditEmbeddedObject'");
    target.btnEdit = Utils.castView(view, R.id.btn_edit, "field 'btnEdit'", ImageButton.class);
    view7f090035 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.actionEditEmbeddedObject();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_drawing_back2, "field 'btnSketchBack' and method 'actionBack'");
    target.btnSketchBack = Utils.castView(view, R.id.btn_drawing_back2, "field 'btnSketchBack'", ImageButton.class);
    view7f090034 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.actionBack();
      }
    });
    // The shapes panel only gets a field and has no click handler.
    target.shapesPanel = Utils.findRequiredViewAsType(source, R.id.shapesPanel2, "field 'shapesPanel'", LinearLayout.class);
    // The menu button has a handler but no field, so only its view reference is kept.
    view = Utils.findRequiredView(source, R.id.btn_menu, "method 'actionMenu'");
    view7f09003c = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.actionMenu();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    FavActivity target = this.target;
    // A second call throws, because target is nulled on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields are reset, so any later unbind fails at the check above.
    this.target = null;

    target.vectorSketch = null;
    target.toolbar = null;
    target.btnDelete = null;
    target.btnBackward = null;
    target.btnEdit = null;
    target.btnSketchBack = null;
    target.shapesPanel = null;

    // Each stored view loses its listener, so no click can reach the activity after unbinding.
    view7f090043.setOnClickListener(null);
    view7f090043 = null;
    view7f090037.setOnClickListener(null);
    view7f090037 = null;
    view7f090035.setOnClickListener(null);
    view7f090035 = null;
    view7f090034.setOnClickListener(null);
    view7f090034 = null;
    view7f09003c.setOnClickListener(null);
    view7f09003c = null;
  }
}
