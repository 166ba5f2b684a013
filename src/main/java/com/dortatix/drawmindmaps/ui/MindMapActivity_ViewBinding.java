/*
 * Binds a MindMapActivity to its layout. The constructor looks up each required view by resource
 * id, stores most of them in the activity's fields, and attaches click and long-click listeners
 * that call the activity's action methods. A lookup for an id that is missing, or whose view has
 * the wrong type, fails with an exception whose message uses the quoted field or method
 * description. For every view that gets a listener, the binding also keeps its own reference so
 * that unbind can detach it later. unbind reverses the constructor and works only once per binding
 * instance.
 */
package com.dortatix.drawmindmaps.ui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dortatix.drawmindmaps.R;
import com.dortatix.drawmindmaps.auxiliary.EditPanel;
import com.dortatix.drawmindmaps.sketch.NetworkView;

public class MindMapActivity_ViewBinding implements Unbinder {
  /**
   * Activity being bound; set by the constructor and cleared by unbind, which treats null as the
   * already-unbound state.
   */
  private MindMapActivity target;

  /**
   * These per-button references are separate from the activity's fields because four of the
   * buttons (list, menu, add, reset zoom) have no activity field, yet unbind still has to reach
   * each view to remove its listeners.
   */
  private View btnEditView;

  private View btnTextView;

  private View btnTrashView;

  private View btnCompleteView;

  private View btnCutView;

  private View btnPasteView;

  private View btnUndoView;

  private View btnRedoView;

  private View btnSyncView;

  private View btnMarkFavView;

  private View btnFavListView;

  private View btnChangeMapColorView;

  private View btnListView;

  private View btnMenuView;

  private View btnAddView;

  private View btnResetZoomView;

  /**
   * Searches the whole window's decor view, so it is only useful once the activity's content view
   * has been set; before that the required ids are absent and the first lookup fails.
   */
  @UiThread
  public MindMapActivity_ViewBinding(MindMapActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MindMapActivity_ViewBinding(final MindMapActivity target, View source) {
    this.target = target;

    // Scratch variable reused for each button that needs both a field and a listener.
    View view;
    // findRequiredViewAsType finds and casts in one step; it is used where the view only fills a
    // field and needs no listener.
    target.network1 = Utils.findRequiredViewAsType(source, R.id.networkView1, "field 'network1'", NetworkView.class);
    target.panelNW = Utils.findRequiredView(source, R.id.panelNW, "field 'panelNW'");
    target.panelSE = Utils.findRequiredView(source, R.id.panelSE, "field 'panelSE'");
    target.panelSW = Utils.findRequiredView(source, R.id.panelSW, "field 'panelSW'");
    target.panelNE = Utils.findRequiredView(source, R.id.panelNE, "field 'panelNE'");
    // Buttons are found and cast in two steps so the uncast view can also receive a listener; the
    // description names both the field and the method so a failure points at either.
    view = Utils.findRequiredView(source, R.id.btn_edit, "field 'btnEdit' and method 'actionEdit'");
    target.btnEdit = Utils.castView(view, R.id.btn_edit, "field 'btnEdit'", ImageButton.class);
    btnEditView = view;
    // ButterKnife's debouncing listener drops a click that arrives before its re-enable, posted
    // after the previous debounced click, has run; this applies across all such listeners, so two
    // near-simultaneous taps on different buttons dispatch only the first.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.actionEdit();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_text, "field 'btnText' and method 'actionText'");
    target.btnText = Utils.castView(view, R.id.btn_text, "field 'btnText'", ImageButton.class);
    btnTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.actionText();
      }
    });
    // The layout id (btn_trash), the activity field (btn_delete) and the handler (actionDelete)
    // use different names; all three refer to the same button.
    view = Utils.findRequiredView(source, R.id.btn_trash, "field 'btn_delete' and method 'actionDelete'");
    target.btn_delete = Utils.castView(view, R.id.btn_trash, "field 'btn_delete'", ImageButton.class);
    btnTrashView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.actionDelete();
      }
    });
    // This button has two handlers: a short press runs completeTopic and a long press runs
    // showListCompletedTopics.
    view = Utils.findRequiredView(source, R.id.btn_complete, "field 'btn_complete', method 'completeTopic', and method 'showListCompletedTopics'");
    target.btn_complete = Utils.castView(view, R.id.btn_complete, "field 'btn_complete'", ImageButton.class);
    btnCompleteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.completeTopic();
      }
    });
    // Long clicks are not debounced. The boolean from the activity is returned to Android: true
    // consumes the press so no click follows on release, and false lets the regular click also
    // fire.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.showListCompletedTopics();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_cut, "field 'btn_cut' and method 'actionCut'");
    target.btn_cut = Utils.castView(view, R.id.btn_cut, "field 'btn_cut'", ImageButton.class);
    btnCutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.actionCut();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_paste, "field 'btn_paste' and method 'actionPaste'");
    target.btn_paste = Utils.castView(view, R.id.btn_paste, "field 'btn_paste'", ImageButton.class);
    btnPasteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.actionPaste();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_undo, "field 'btn_undo' and method 'actionUndo'");
    target.btn_undo = Utils.castView(view, R.id.btn_undo, "field 'btn_undo'", ImageButton.class);
    btnUndoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.actionUndo();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_redo, "field 'btn_redo' and method 'actionRedo'");
    target.btn_redo = Utils.castView(view, R.id.btn_redo, "field 'btn_redo'", ImageButton.class);
    btnRedoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.actionRedo();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_sync, "field 'btnSync' and method 'actionSync'");
    target.btnSync = Utils.castView(view, R.id.btn_sync, "field 'btnSync'", ImageButton.class);
    btnSyncView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.actionSync();
      }
    });
    // The edit panel is bound by type only and gets no listener; its position among the button
    // bindings only affects which missing id is reported first.
    target.editPanelNetwork = Utils.findRequiredViewAsType(source, R.id.editPanel1, "field 'editPanelNetwork'", EditPanel.class);
    view = Utils.findRequiredView(source, R.id.btn_mark_fav, "field 'btn_mark_fav', method 'markFav', and method 'favLongClick'");
    target.btn_mark_fav = Utils.castView(view, R.id.btn_mark_fav, "field 'btn_mark_fav'", ImageButton.class);
    btnMarkFavView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.markFav();
      }
    });
    // Same two-handler pattern as the complete button: markFav on a short press, favLongClick on a
    // long press, with favLongClick's result deciding whether the click also fires.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.favLongClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_fav_list, "field 'btn_list_favs' and method 'showFavList'");
    target.btn_list_favs = Utils.castView(view, R.id.btn_fav_list, "field 'btn_list_favs'", ImageButton.class);
    btnFavListView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showFavList();
      }
    });
    // These four views fill activity fields only; none of them gets a listener, so unbind just
    // nulls their fields.
    target.lastMapsLayout = Utils.findRequiredViewAsType(source, R.id.lastMaps, "field 'lastMapsLayout'", LinearLayout.class);
    target.shapesPanel = Utils.findRequiredViewAsType(source, R.id.shapesPanel, "field 'shapesPanel'", LinearLayout.class);
    target.fragment1_holder = Utils.findRequiredView(source, R.id.fragment1_holder, "field 'fragment1_holder'");
    target.pg1 = Utils.findRequiredViewAsType(source, R.id.pg1, "field 'pg1'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.btn_change_map_color, "field 'btn_change_map_color' and method 'changeMapColor'");
    target.btn_change_map_color = Utils.castView(view, R.id.btn_change_map_color, "field 'btn_change_map_color'", ImageButton.class);
    btnChangeMapColorView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeMapColor();
      }
    });
    // No activity field receives this view; the binding's own reference is the only one kept, and
    // unbind uses it to detach the listener.
    view = Utils.findRequiredView(source, R.id.btn_list, "method 'action_list'");
    btnListView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.action_list();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_menu, "method 'action_menu'");
    btnMenuView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.action_menu();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_new_w_save, "method 'actionNewWithSave'");
    btnAddView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.actionNewWithSave();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_center, "method 'actionResetZoomNetwork'");
    btnResetZoomView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.actionResetZoomNetwork();
      }
    });
  }

  /**
   * Subclasses overriding this must call it. A second call on the same binding throws
   * IllegalStateException instead of silently doing nothing.
   */
  @Override
  @CallSuper
  public void unbind() {
    MindMapActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before any other step, so even a repeated call made during this method
    // hits the guard above.
    this.target = null;

    // After these assignments, any activity code that still reads these fields gets null and fails
    // on use, so activity logic must not touch them after unbinding.
    target.network1 = null;
    target.panelNW = null;
    target.panelSE = null;
    target.panelSW = null;
    target.panelNE = null;
    target.btnEdit = null;
    target.btnText = null;
    target.btn_delete = null;
    target.btn_complete = null;
    target.btn_cut = null;
    target.btn_paste = null;
    target.btn_undo = null;
    target.btn_redo = null;
    target.btnSync = null;
    target.editPanelNetwork = null;
    target.btn_mark_fav = null;
    target.btn_list_favs = null;
    target.lastMapsLayout = null;
    target.shapesPanel = null;
    target.fragment1_holder = null;
    target.pg1 = null;
    target.btn_change_map_color = null;

    // Each listener is an anonymous class that captures the activity, so leaving it on a view
    // would keep the activity reachable through that view; clearing the listener and then the
    // reference breaks both links.
    btnEditView.setOnClickListener(null);
    btnEditView = null;
    btnTextView.setOnClickListener(null);
    btnTextView = null;
    btnTrashView.setOnClickListener(null);
    btnTrashView = null;
    // Buttons registered with two handlers need both cleared; only the complete and mark-favourite
    // buttons have a long-click listener.
    btnCompleteView.setOnClickListener(null);
    btnCompleteView.setOnLongClickListener(null);
    btnCompleteView = null;
    btnCutView.setOnClickListener(null);
    btnCutView = null;
    btnPasteView.setOnClickListener(null);
    btnPasteView = null;
    btnUndoView.setOnClickListener(null);
    btnUndoView = null;
    btnRedoView.setOnClickListener(null);
    btnRedoView = null;
    btnSyncView.setOnClickListener(null);
    btnSyncView = null;
    btnMarkFavView.setOnClickListener(null);
    btnMarkFavView.setOnLongClickListener(null);
    btnMarkFavView = null;
    btnFavListView.setOnClickListener(null);
    btnFavListView = null;
    btnChangeMapColorView.setOnClickListener(null);
    btnChangeMapColorView = null;
    // These last four views are reached only through the binding's references, since the activity
    // holds no field for them.
    btnListView.setOnClickListener(null);
    btnListView = null;
    btnMenuView.setOnClickListener(null);
    btnMenuView = null;
    btnAddView.setOnClickListener(null);
    btnAddView = null;
    btnResetZoomView.setOnClickListener(null);
    btnResetZoomView = null;
  }
}
