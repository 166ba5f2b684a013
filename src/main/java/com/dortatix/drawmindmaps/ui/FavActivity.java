/*
 * Full-screen activity for one vector sketch with embedded objects, stored under the name from
 * Utils.getFavDrawingName(). onCreate binds the views, ties the delete, jump-back and edit buttons
 * to the sketch's selection, builds the shapes panel and reads any requested topic position from
 * the launching intent. onResume reloads the drawing and its embedded objects, then applies that
 * position once. onPause saves the embedded objects, the drawing and the toolbar state. Because
 * processIntent runs before onResume, a requested position is always applied to a freshly loaded
 * sketch.
 */
package com.dortatix.drawmindmaps.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dortatix.drawmindmaps.R;
import com.dortatix.drawmindmaps.Utils;
import com.dortatix.drawmindmaps.sketch.NetworkView;
import com.dortatix.drawmindmaps.sketch.VectorSketchWithEmbeddedObjects;
import com.dortatix.pentoolbar.ToolbarLayout;

import java.util.LinkedHashMap;

public class FavActivity extends Activity {

    @BindView(R.id.vectorView2) VectorSketchWithEmbeddedObjects vectorSketch;
    @BindView(R.id.drawing_toolbar3) ToolbarLayout toolbar;
    @BindView(R.id.btn_trash) ImageButton btnDelete;
    @BindView(R.id.btn_jump_backward) ImageButton btnBackward;
    @BindView(R.id.btn_edit) ImageButton btnEdit;
    @BindView(R.id.btn_drawing_back2) ImageButton btnSketchBack;
    @BindView(R.id.shapesPanel2) LinearLayout shapesPanel;
    private SharedPreferences prefs;
    private NetworkView.RequestedPosition requestedPosition;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.fav_activity);
        // The @BindView fields are null until this call, so every use of them has to come after
        // it.
        ButterKnife.bind(this);

        // The sketch gets a selection callback built from the three object buttons, so those
        // buttons react to what is selected.
        vectorSketch.setSelectedCallback(Utils.bindButton(btnDelete, btnBackward, btnEdit));

        Utils.adjustBackBtnSmallScreens(this, btnSketchBack, R.id.editPanel1);
        // Each shape picked in the panel is passed to the sketch as its two values through
        // setSelectedShape.
        Utils.reloadShapes(
                shapesPanel, this, prefs, 0, (t, i) -> vectorSketch.setSelectedShape(t, i));

        // on smaller screens in landscape, move the shapes panel from the left to the right side
        int screenLayout = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Only the small and normal size buckets in landscape match. A normal-size phone turned
        // sideways moves the panel, but a large or xlarge screen never does.
        if ((screenLayout == Configuration.SCREENLAYOUT_SIZE_SMALL ||
                screenLayout == Configuration.SCREENLAYOUT_SIZE_NORMAL)
        &&getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                    shapesPanel.getLayoutParams();
            // Passing 0 as the subject removes the left-align rule, which would otherwise conflict
            // with the right-align rule added next.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // The layout params are set again so the view picks up the changed rules.
            shapesPanel.setLayoutParams(layoutParams);
        }
        // If the "FunctionShapes" key is missing, the default is false and the panel is hidden, so
        // it shows only when the preference is explicitly true.
        shapesPanel.setVisibility(!prefs.getBoolean("FunctionShapes", false) ?
                View.GONE : View.VISIBLE);
        processIntent(getIntent());

        // The default -1 is the ARGB int 0xFFFFFFFF, opaque white, which is used when no
        // background colour has been saved.
        int bg_color = prefs.getInt("BackgroundColor", -1);
        findViewById(R.id.favMainLayout).setBackgroundColor(bg_color);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // When an existing instance is reused, the new intent arrives here rather than in
        // onCreate. Its position is stored so the onResume that follows selects it.
        super.onNewIntent(intent);
        processIntent(intent);
    }

    private void processIntent(Intent intent) {
        // A position whose topicID is null or empty is dropped, so onResume skips the selection
        // step.
        requestedPosition = new NetworkView.RequestedPosition(intent);
        if (requestedPosition.topicID == null || requestedPosition.topicID.equals(""))
            requestedPosition = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The drawing is reloaded on every resume, so the sketch shows whatever onPause last
        // saved.
        vectorSketch.load(Utils.getFavDrawingName());
        vectorSketch.loadEmbeddedObjects();
        if (requestedPosition != null) {
            // The position is applied only after load and loadEmbeddedObjects, so the embedded
            // objects it selects among are already present.
            vectorSketch.selectObjectByFavTopic(requestedPosition);
            // The position is cleared once used, so later resumes do not select the same topic
            // again.
            requestedPosition = null;
            }
        toolbar.selectActiveButton(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The embedded objects are saved before the drawing, reversing the load order in onResume.
        vectorSketch.saveEmbeddedObjects();
        vectorSketch.save(true);
        toolbar.saveToolbarState();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The activity is finished explicitly after the default back handling.
        this.finish();
    }

    @OnClick(R.id.btn_menu)
    @SuppressWarnings("unused")
    void actionMenu() {
        // Insertion order is kept, so index `which` from the dialog points to the same entry in
        // both the values and the keys arrays. For example, which = 1 gives key 2, the Info entry.
        LinkedHashMap<Integer, String> popup_items2 = new LinkedHashMap<>();
        popup_items2.put(1, getString(R.string.menu_fav_clear));
        popup_items2.put(2, "Info");

        // The outer activity is held here to act as the context of the nested Info dialog.
        FavActivity activity = this;
        new AlertDialog.Builder(this).setTitle(R.string.dlg_title_confirmation)
                .setItems(popup_items2.values().toArray(new String[]{}),
                (dialog, which) -> {
                    String value = (String) (popup_items2.values().toArray())[which];
                    int key = (int) (popup_items2.keySet().toArray())[which];
                    switch (key) {
                        case 1: {
                            // Item 1 clears the favourites drawing by its name.
                            vectorSketch.clear(Utils.getFavDrawingName());
                            break;
                        }
                        case 2:
                            // Item 2 shows the sketch's getInfo2 text in a plain dialog.
                            new AlertDialog.Builder(activity)
                                    .setTitle("Info")
                                    .setMessage(vectorSketch.getInfo2())
                                    .create().show();
                            break;
                    }
                }).create().show();
    }


    @OnClick(R.id.btn_drawing_back2)
    @SuppressWarnings("unused")
    void actionBack() {
        onBackPressed();
    }

    @OnClick(R.id.btn_trash)
    @SuppressWarnings("unused")
    void actionDeleteSelectedEmbeddedObject() {
        vectorSketch.actionDeleteSelectedEmbeddedObject();
    }

    @OnClick(R.id.btn_jump_backward)
    @SuppressWarnings("unused")
    void actionJumpBackwardEmbeddedObject() {
        vectorSketch.embeddedObjectJumpBack(false);
    }

    @OnClick(R.id.btn_edit)
    @SuppressWarnings("unused")
    void actionEditEmbeddedObject() {
        // Edit reuses the jump-back call with true, while the jump-back button passes false.
        vectorSketch.embeddedObjectJumpBack(true);
    }
}
