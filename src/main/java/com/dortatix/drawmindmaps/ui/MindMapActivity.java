/*
 * Hosts the mind-map editor screen: a NetworkView draws and edits the map, and a SketchFragment
 * drawing board takes over the screen when a topic is opened for drawing. State lives in the
 * default SharedPreferences. onPause writes the open map id, the selected topic id, the auto-sync
 * flag and the current mode, and onResume reads them back, reopening the map only while loadLast
 * is set. Child screens (map list, settings, favorites) are started with request codes 2, 3 and 4,
 * and onActivityResult routes their results back into the view. Most ButterKnife-bound button
 * handlers forward directly to NetworkView actions.
 */
package com.dortatix.drawmindmaps.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.dortatix.drawmindmaps.R;
import com.dortatix.drawmindmaps.TopExceptionHandler;
import com.dortatix.drawmindmaps.Utils;
import com.dortatix.drawmindmaps.auxiliary.CloudSync;
import com.dortatix.drawmindmaps.auxiliary.EditPanel;
import com.dortatix.drawmindmaps.auxiliary.HelpView;
import com.dortatix.drawmindmaps.auxiliary.NotificationPublisher;
import com.dortatix.drawmindmaps.data.Mindmap;
import com.dortatix.drawmindmaps.sketch.NetworkView;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements SketchFragment.SketchClosedListener so the fragment can hand control back through
 * onSketchClosed, which returns the screen to mind-map mode.
 */
public class MindMapActivity
        extends AppCompatActivity
        implements SketchFragment.SketchClosedListener
{
    /**
     * Boolean extra read from a favorites result (request code 4). When true, load_n_select is
     * asked to open the drawing board for the chosen position.
     */
    public static final String EXTRA_OPEN_SKETCH="EXTRA_OPEN_SKETCH";

    @BindView(R.id.networkView1) NetworkView network1;
    @BindView(R.id.editPanel1) EditPanel editPanelNetwork;
    @BindView(R.id.btn_trash) ImageButton btn_delete;
    @BindView(R.id.btn_complete) ImageButton btn_complete;
    @BindView(R.id.btn_mark_fav) ImageButton btn_mark_fav;
    @BindView(R.id.btn_fav_list) ImageButton btn_list_favs;
    @BindView(R.id.btn_undo) ImageButton btn_undo;
    @BindView(R.id.btn_redo) ImageButton btn_redo;
    @BindView(R.id.btn_paste) ImageButton btn_paste;
    @BindView(R.id.btn_cut) ImageButton btn_cut;
    @BindView(R.id.btn_text) ImageButton btnText;
    @BindView(R.id.btn_change_map_color) ImageButton btn_change_map_color;
    @BindView(R.id.btn_edit) ImageButton btnEdit;
    @BindView(R.id.btn_sync) ImageButton btnSync;
    /**
     * The four corner panels hold the mind-map controls. switchUI makes them INVISIBLE, not GONE,
     * while the drawing board is shown, so the layout keeps their space.
     */
    @BindView(R.id.panelNE) View panelNE;
    @BindView(R.id.panelNW) View panelNW;
    @BindView(R.id.panelSE) View panelSE;
    @BindView(R.id.panelSW) View panelSW;
    @BindView(R.id.lastMaps) LinearLayout lastMapsLayout;
    @BindView(R.id.shapesPanel) LinearLayout shapesPanel;
    /**
     * Container of the sketch fragment, visible only in drawing-board mode.
     */
    @BindView(R.id.fragment1_holder) View fragment1_holder;
    /**
     * Shown during sync and the debug cloud actions, and passed to the PDF export. Each callback
     * hides it again on the UI thread.
     */
    @BindView(R.id.pg1) ProgressBar pg1;

    /**
     * Mode values are persisted under "CurMode", so changing these numbers would misread modes
     * saved earlier.
     */
    static final int MODE_MINDMAP = 1;
    static final int MODE_DRAWING_BOARD = 2;
    private int cur_mode = MODE_MINDMAP;
    /**
     * When true, the next onResume reopens the map stored in prefs. onPause sets it.
     * onActivityResult, which runs before onResume, clears it after a result has already chosen
     * what to show, so the stored map does not overwrite that choice.
     */
    private boolean loadLast=true;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default handler is installed before the window and views are set up, so uncaught
        // exceptions from the rest of onCreate are routed to it too.
        TopExceptionHandler.retrieveLastErrorReport(this);
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));

        // requestWindowFeature has to run before setContentView, otherwise Android throws once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        prefs= PreferenceManager.getDefaultSharedPreferences(this);
        Utils.saveCurrentVersion("Version_1_6_WasHere", prefs);

        // "DefaultColor" serves as a marker that the settings defaults were applied. With
        // readAgain false, setDefaultValues also leaves existing values alone.
        if( !prefs.contains("DefaultColor") )
            PreferenceManager.setDefaultValues(this, R.xml.settings, false);

        setContentView(R.layout.mindmap_activity);
        getSupportActionBar().hide();
        // Binding must follow setContentView because ButterKnife looks the fields up in the
        // inflated layout; every field access below depends on it.
        ButterKnife.bind(this);

        Utils.checkMainDir(this);

        // Opening the drawing board takes two steps. The preload callback switches and persists
        // the mode and has the fragment load the sketch for the topic id; the open callback
        // finishes loading and swaps the UI. The zoom, save_last_state and fast_transport flags
        // are not used here.
        network1.setNetworkEvents(new NetworkView.NetworkListener() {
            @Override
            public void preload_drawing_board(String id, boolean zoom, boolean save_last_state, boolean fast_transport) {
                cur_mode = MODE_DRAWING_BOARD;
                prefs.edit().putInt("CurMode", cur_mode).apply();
                getSketchFragment().loadSketchStep1(id);
            }

            @Override
            public void open_drawing_board(String id, boolean zoom, boolean save_last_state, boolean fast_transport) {
                getSketchFragment().loadSketchStep2();
                switchUI(true);
            }

            // Each time the view reloads a network, the shapes panel, the color button tint and
            // the quick-open thumbnails are rebuilt for it.
            @Override
            public void network_reloaded() {
                reloadLast();
            }

            @Override
            public void zoom_on(float zf) {

            }

            @Override
            public void zoom_off() {

            }
        });

        // 1 - cut, 2 - paste, 3 - undo, 4 - redo
        editPanelNetwork.setCallbacks(1, new EditPanel.Action() {
            @Override
            public void click() { network1.actionCut(); }
        },  null, network1.getEnableRuleCut());

        // Each slot receives a click action plus the matching enable-rule object from network1.
        editPanelNetwork.setCallbacks(2, new EditPanel.Action() {
            @Override
            public void click() { network1.actionPaste(); }
        }, null, network1.getEnableRulePaste());

        editPanelNetwork.setCallbacks(3, new EditPanel.Action() {
            @Override
            public void click() { network1.actionUndo(); }
        }, null, network1.getEnableRuleUndo());
        editPanelNetwork.setCallbacks(4, new EditPanel.Action() {
            @Override
            public void click() { network1.actionRedo(); }
        }, null, network1.getEnableRuleRedo());

        // The delete, edit, favorite and text buttons are passed to Utils.bindButton, and the
        // result is registered as the view's selection callback.
        network1.setSelectedCallback(Utils.bindButton(new ImageButton[] { btn_delete, btnEdit, btn_mark_fav, btnText}));

        // The favorite button's selected state mirrors what the view reports: positive selects it,
        // negative clears it.
        network1.setFavCallback(new Utils.ButtonCallbackListener() {
            @Override
            public void positive() { btn_mark_fav.setSelected(true); }
            @Override
            public void negative() { btn_mark_fav.setSelected(false); }
        });

        // Makes the first onResume after creation reopen the last saved map.
        loadLast=true;

        reloadSettings();

        // reloadSettings does not touch this button, so the GONE set here stands.
        btnSync.setVisibility(View.GONE);

        Intent intent= getIntent();
        // The launching intent goes to the fragment's vector sketch. onNewIntent does the same for
        // intents delivered to an activity that is already running.
        getSketchFragment().vectorSketch.processIntent(intent);
    }


    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        getSketchFragment().vectorSketch.processIntent(intent);
    }

    /**
     * Applies the feature toggles from preferences. Each optional button or panel is VISIBLE when
     * its flag is true and GONE (taking no space) otherwise, and every flag defaults to false.
     * Afterwards the shapes are rebuilt and the background color is set; the default -1 is the
     * ARGB int 0xFFFFFFFF, opaque white.
     */
    private void reloadSettings()
    {
        Utils.DEBUG_DATA_SOURCE_DB = prefs.getBoolean("SourceDB", false);
        // Both star buttons, mark and list, follow the same "FunctionStar" flag.
        btn_mark_fav.setVisibility(
                prefs.getBoolean("FunctionStar", false) ? View.VISIBLE : View.GONE );

        btn_list_favs.setVisibility(
                prefs.getBoolean("FunctionStar", false) ? View.VISIBLE : View.GONE );

        btn_change_map_color.setVisibility(
                prefs.getBoolean("FunctionColorMindmap", false) ? View.VISIBLE : View.GONE );

        lastMapsLayout.setVisibility(
                prefs.getBoolean("FunctionQuickOpen", false) ? View.VISIBLE : View.GONE );

        shapesPanel.setVisibility(
                prefs.getBoolean("FunctionShapes", false) ? View.VISIBLE : View.GONE );

        btn_complete.setVisibility(
                prefs.getBoolean("CompleteTopics", false) ? View.VISIBLE : View.GONE );

        btnText.setVisibility(
                prefs.getBoolean("TextsOnTopics", false) ? View.VISIBLE : View.GONE );

        reloadShapes();

        findViewById(R.id.MainLayout).setBackgroundColor(prefs.getInt("BackgroundColor", -1));
    }

    /**
     * Rebuilds the shape buttons in the current map color. The lambda forwards the picked shape
     * type and mode to the view. reloadLast calls this again after each map load.
     */
    private void reloadShapes()
    {
        Utils.reloadShapes(shapesPanel, this, prefs, network1.getNetworkColor(),
                (type, mode) -> network1.setSelectedShape(type,mode));
    }

    @OnClick(R.id.btn_mark_fav)
    public void markFav() {
        network1.markSelectedAsFavorite();
    }

    @OnClick(R.id.btn_complete)
    public void completeTopic() {
        network1.actionCompleteSelected();
    }

    /**
     * Returning true consumes the long press, so completeTopic, the normal click, does not also
     * fire.
     */
    @OnLongClick(R.id.btn_complete)
    public boolean showListCompletedTopics() {
        network1.showDeletedDialog();
        return true;
    }

    @OnLongClick(R.id.btn_mark_fav)
    boolean favLongClick() {
        Intent it = new Intent(this, FavActivity.class);

        NetworkView.RequestedPosition rp= network1.getRequestedPosition();
        if( rp != null )
            rp.updateIntent(it);

        startActivityForResult(it, 4);
        return true;
    }

    @OnClick(R.id.btn_fav_list)
    public void showFavList() {
        // Uses the same request code as the long press but sends no position.
        Intent it = new Intent(this, FavActivity.class);
        startActivityForResult(it, 4);
    }

    @OnClick(R.id.btn_trash) void actionDelete() { network1.actionDeleteSelected(); }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d("MyApp2", "MindMapActivity onResume");

        // The mode is read on every resume, so a drawing board that was open at pause comes back
        // in drawing-board mode.
        cur_mode = prefs.getInt("CurMode", MODE_MINDMAP);
        // Reopens the map and reselects the topic saved at pause, unless a child-screen result
        // already chose what to show.
        if( loadLast )
        {
            actionOpenMindMap(prefs.getString("main_topic", ""));
            network1.select_topic_by_id(prefs.getString("selected_topic",""));
            loadLast=false;
        }

        // Only drawing-board mode needs a UI switch; mind-map mode leaves the panels as they are.
        switch( cur_mode )
        {
            case MODE_DRAWING_BOARD:
                switchUI(true);
                break;
        }

        // Shows first-run help unless its displayed flag is already stored.
        showHelp(1,false);

        // If auto sync was on at the last pause and no check is marked active in
        // NotificationPublisher, a delayed check is scheduled again.
        if( prefs.getBoolean("AutoSyncActivated", false) )
        {
            if( !NotificationPublisher.autoSyncActive )
                NotificationPublisher.scheduleDelayedCheck(this, false);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.d("MyApp2", "MindMapActivity onPause");

        // The map and topic ids are read from the view before saveAndClose runs, so the next
        // onResume can reopen the same place.
        prefs.edit()
                .putString("main_topic", network1.getMainTopicId())
                .putString("selected_topic", network1.get_selected_id())
                .putBoolean("AutoSyncActivated", NotificationPublisher.autoSyncActive)
                .apply();

        network1.saveAndClose(false);
        // Re-arms the reload for the next onResume.
        loadLast=true;

        // The mode is also written each time it changes; this persists the value at pause.
        prefs.edit().putInt("CurMode", cur_mode).apply();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any result other than RESULT_OK is ignored.
        if( resultCode == RESULT_OK )
        {
            switch (requestCode)
            {
                // From the map list, the id "new" creates a map without saving, since onPause
                // already saved and closed the current one when the list opened; any other id is
                // opened. loadLast is cleared so onResume keeps this choice.
                case 2:
                    String next_main_id = data.getStringExtra("com.dortatix.drawmindmaps.EXTRA_MAIN_ID");
                    if( next_main_id.compareTo("new") == 0 )
                        actionNewWoSave();
                    else
                        actionOpenMindMap(next_main_id);

                    loadLast = false;
                    break;
                // After settings return, the main directory is rechecked and the settings are
                // reapplied to this activity, the sketch fragment and the network view, followed
                // by a redraw.
                case 3:
                    Utils.checkMainDir(this);
                    reloadSettings();
                    getSketchFragment().readSettings();
                    network1.read_settings();
                    network1.invalidate();
                    break;
                // Builds a RequestedPosition from the favorites result extras, then loads and
                // selects it, opening the drawing board if requested.
                case 4:
                    boolean openSketch=data.getBooleanExtra(EXTRA_OPEN_SKETCH, false);
                    NetworkView.RequestedPosition rp = new NetworkView.RequestedPosition(data);
                    network1.load_n_select(rp, false, openSketch);
                    loadLast=false;
                    break;
            }
        }
    }

    /**
     * Rebuilds the quick-open row: updates the shape buttons and color tint, then adds thumbnail
     * buttons for the maps from getMindmapsList2, skipping the open map, up to the configured
     * count.
     */
    private void reloadLast()
    {
        reloadShapes();
        adjustMapColor();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        lastMapsLayout.removeAllViewsInLayout();
        List<String> mmaps= Mindmap.getMindmapsList2();
        // act_length is 32dp in pixels, and wdt divides it by 2.6 times the node radius truncated
        // to int. For example, density 2 gives 64 px, and radius 40 gives 64/104 ≈ 0.615.
        int act_length=(int)(32*Utils.density);
        float wdt = act_length/(float)(int)(network1.radius*2.6f);
        // The ratio and the count are stored as string preferences and parsed to numbers here.
        float bitmap_ratio= Utils.StrToFloat(prefs.getString("DrawMapRatio", "2"), 2f);

        int padding=(int)(Utils.density * 5);
        int quantity= Utils.StrToInt(prefs.getString("LastMaps2Display", "5"), 5);

        for(int i=0; i<mmaps.size(); i++)
        {
            // The limit checks the child count, not i, so skipping the open map costs no slot.
            // With quantity 5 and the open map second in the list, entries 1, 3, 4, 5 and 6 are
            // shown.
            if( lastMapsLayout.getChildCount() >= quantity )
                break;

            // The button is created before the skip check; for the open map it is just dropped.
            ImageButton ib=new ImageButton(this);
            final String mapName=mmaps.get(i);
            if( mapName.equals(network1.getNetworkId()) ) continue;
            Utils.drawThumb4(mapName, ib, wdt, act_length, bitmap_ratio, options, 0);
            ib.setPadding(padding, padding, padding, padding);
            lastMapsLayout.addView(ib);

            // A tap saves and closes the current map first, then opens the chosen one, which
            // rebuilds this row without it.
            ib.setOnClickListener(v -> {
                network1.saveAndClose(false);
                actionOpenMindMap(mapName);
            });

            ib.setBackgroundResource(R.drawable.shape_roundrect_small);
        }
    }

    /**
     * reloadLast runs after load so the thumbnails compare against the newly opened network id.
     */
    private void actionOpenMindMap(String next_main_id)
    {
        network1.load(next_main_id);
        reloadLast();
    }

    @Override
    public void onBackPressed()
    {
        switch( cur_mode )
        {
            case MODE_MINDMAP:
                this.finish();
                break;
            case MODE_DRAWING_BOARD:
                // Back from the drawing board saves and closes it as its own back button does,
                // which keeps its state (save_last_state true). Back from the mindmap ends the
                // activity.
                getSketchFragment().drawingboardBackBtn();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // In mind-map mode the menu key shows the main menu; in drawing-board mode it asks whether
        // to leave without saving. Either way the key is consumed, and all other keys go to super.
        if(keyCode == KeyEvent.KEYCODE_MENU)
             switch (cur_mode)
             {
                 case MODE_MINDMAP:
                     action_menu();
                     break;
                 case MODE_DRAWING_BOARD:
                     action_cancel_drawing();
                     break;
             }
        else
            return super.onKeyDown(keyCode, event);

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 map to PNG export, PDF export and creating the external directory.
        // Only the first grant result is checked, and a denial or an empty result shows the
        // explanation dialog.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            switch(requestCode)
            {
                case 1:
                    network1.actionSavePNG();
                    break;
                case 2:
                    network1.actionSavePDF(this, pg1);
                    break;
                case 3:
                    new File(Utils.external_dir).mkdirs();
                    break;
            }
        }
        else
        {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dlg_permission_request_title)
                    .setMessage(R.string.dlg_permission_request_text2)
                    .setPositiveButton(android.R.string.ok, null)
                    .create().show();
        }
    }


    ////////////////////////////////////////////////////////
    //////      Buttons Click Actions section         //////
    ////////////////////////////////////////////////////////

    @OnClick(R.id.btn_list)
    void action_list()
    {
        // Request code 2; onActivityResult opens the chosen map or a new one.
        Intent it = new Intent(this, MapsListActivity.class);
        startActivityForResult(it, 2);
    }

    @OnClick(R.id.btn_menu)
    void action_menu()
    {
        // Keys are action ids, not positions. Insertion order lets the dialog index `which` map
        // back to the key in the same position. Without extended functions or debug entries the
        // keys are 5, 6 and 12, so the second row gives which 1, then key 6, then help.
        final Map<Integer,String> items=new LinkedHashMap<>(); //Sorted by insertion order


        // Export entries appear only when extended functions are enabled.
        if( prefs.getBoolean("ExtendedFunctions", false) )
        {
            items.put(4, getResources().getText(R.string.main_menu_export).toString());
            items.put(7, "Export PDF to Downloads");
        }

        items.put(5, getResources().getText(R.string.main_menu_settings).toString());
        items.put(6, getResources().getText(R.string.main_menu_show_help).toString());
        items.put(12, getResources().getText(R.string.main_menu_feedback).toString());

        // Debug info level 3 or higher adds file-cleanup and sync diagnostic entries.
        if( Utils.readDebugInfoLevel(prefs) >= 3)
        {
            items.put(9, "DEBUG - Clean files");
            items.put(19, "DEBUG - Send clipboard to vectord");

            items.put(20, "SYNC - Clear remote files");
            items.put(29, "SYNC - Remove lock file");
            items.put(21, "SYNC - List remote files");
            items.put(22, "SYNC - Print out local indexes");

            // The label reflects the current auto-sync state, and case 23 toggles it.
            if( NotificationPublisher.autoSyncActive )
                items.put(23, "SYNC - Auto-sync deactivate" );
            else
                items.put(23, "SYNC - Auto-sync activate" );

            items.put(24, "SYNC - Short sync result to clipboard" );
            items.put(25, "SYNC - Long sync result to clipboard" );
        }

        new AlertDialog.Builder(this)
                .setTitle(getResources().getText(R.string.main_menu_title).toString())
                .setItems(items.values().toArray(new String[] {}), (dialogInterface, which) -> {
                    String txt=(String)items.values().toArray()[which];
                    // Both lookups index the same LinkedHashMap, so keySet and values share one
                    // order.
                    switch ( (int)items.keySet().toArray()[which])
                    {
                        case 4:
                            actionExportPNG();
                            break;
                        case 5:
                            action_settings();
                            break;
                        case 6:
                            // force true clears the stored displayed flags so the help shows
                            // again.
                            showHelp(1,true);
                            break;
                        case 7:
                            actionSavePDF();
                            break;
                        case 9:
                            new AlertDialog.Builder(MindMapActivity.this)
                                    .setTitle("Files info")
                                    .setMessage(network1.cleanFiles())
                                    .create().show();
                            break;
                        case 13:
                            showListCompletedTopics();
                            break;
                        case 12:
                            Utils.openFeedbackLink(this);
                            break;
                        case 16:
                            network1.saveMainTopic();
                            break;
                        case 19:
                            getSketchFragment().vectorSketch.sendSelectedStrokes(
                                    "com.dortatix.vectordrawing",
                                    ".MainActivity");
                            break;
                        case 20:
                            debugClearRemote();
                            break;
                        case 21:
                            debugListRemoteFiles();
                            break;
                        case 22:
                            CloudSync.DEBUGsaveIndex2();
                            break;
                        case 23:
                            if( NotificationPublisher.autoSyncActive)
                                NotificationPublisher.removeDelayedCheck(this);
                            else
                                NotificationPublisher.scheduleDelayedCheck(this, false);
                            break;
                        case 24:
                            CloudSync.copyLogToClipboard(this, CloudSync.SYNC_SHORT_LOG);
                            break;
                        // The long log is copied to the clipboard first; only then may the user
                        // clear it.
                        case 25:
                            CloudSync.copyLogToClipboard(this, CloudSync.SYNC_LONG_LOG);

                            new AlertDialog.Builder(MindMapActivity.this)
                                    .setTitle(R.string.dlg_title_warning)
                                    .setMessage("Remove long log?")
                                    .setPositiveButton(R.string.yes,
                                            (dialog, which1) -> CloudSync.resetLog(CloudSync.SYNC_LONG_LOG))
                                    .setNegativeButton(R.string.no, null)
                                    .show();

                            break;
                        case 29:
                            debugClearLock();
                            break;
                    }
                }).create().show();
    }

    private void actionSavePDF()
    {
        // Request code 2 is the one onRequestPermissionsResult maps to PDF export, so a grant that
        // arrives there runs the same export.
        Utils.checkWritePermission(this, 2, () -> network1.actionSavePDF(this, pg1));
    }

    @OnClick(R.id.btn_sync)
    void actionSync() {
        // If the current map is marked for sync, it is saved first so its latest edits are part of
        // the sync. UI work from the callback is posted with runOnUiThread because views may only
        // be touched on the main thread.
        pg1.setVisibility(View.VISIBLE);

        if( network1.getMindmap().getSync() )
            network1.saveMainTopic();

        CloudSync.syncAllMindmaps(this, (message, success) -> {
            runOnUiThread(() -> {
                pg1.setVisibility(View.GONE);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                // After the sync, a synced current map is loaded again into the view and the
                // thumbnails are rebuilt.
                if( network1.getMindmap().getSync() )
                    actionOpenMindMap(network1.getMainTopicId());
            });
        });
    }

    /**
     * Same pattern as actionSync: show progress, run the cloud call, then hide progress and toast
     * the message on the UI thread.
     */
    private void debugClearRemote() {
        pg1.setVisibility(View.VISIBLE);
        CloudSync.debugClearRemote(this, (message, success) -> {
            runOnUiThread(() -> {
                pg1.setVisibility(View.GONE);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            });
        });
    }

    private void debugClearLock() {
        pg1.setVisibility(View.VISIBLE);
        CloudSync.debugClearLock(this, (message, success) -> {
            runOnUiThread(() -> {
                pg1.setVisibility(View.GONE);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            });
        });
    }


    private void debugListRemoteFiles() {
        pg1.setVisibility(View.VISIBLE);
        CloudSync.debugListRemoteFiles(this, (message, success) -> {
            runOnUiThread(() -> {
                pg1.setVisibility(View.GONE);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            });
        });
    }

    /**
     * Menu entry 4; permission result code 1 also leads to this export.
     */
    private void actionExportPNG()
    {
        network1.actionSavePNG();
    }

    private void action_settings()
    {
        // Request code 3; onActivityResult reapplies all settings on return.
        Intent it = new Intent(this, SettingsActivity.class);
        startActivityForResult(it, 3);
    }



    @OnClick(R.id.btn_new_w_save)
    void actionNewWithSave()
    {
        network1.saveAndClose(false);
        actionNewWoSave();
    }

    void actionNewWoSave()
    {
        // reloadLast runs after create so the thumbnails include the map just left.
        network1.create();
        reloadLast();
    }

    @OnClick(R.id.btn_edit)
    void actionEdit()
    {
        network1.action_open_drawing_board();
    }

    @OnClick(R.id.btn_text)
    void actionText()
    {
        network1.changeTopicText();
    }

    @OnClick(R.id.btn_center)
    void actionResetZoomNetwork()
    {
        network1.action_center_main();
    }

    @OnClick(R.id.btn_undo)
    void actionUndo()
    {
        network1.actionUndo();
    }

    @OnClick(R.id.btn_redo)
    void actionRedo()
    {
        network1.actionRedo();
    }

    @OnClick(R.id.btn_cut)
    void actionCut()
    {
        network1.actionCut();
    }

    @OnClick(R.id.btn_paste)
    void actionPaste()
    {
        network1.actionPaste();
    }

    private void showHelp(int id, boolean force)
    {
        // Forcing removes the flags for help screens 1, 3 and 4 only.
        if( force )
            prefs.edit().remove("Help1AlreadyDisplayed")
                        .remove("Help3AlreadyDisplayed")
                        .remove("Help4AlreadyDisplayed")
                        .apply();

        // With id 1 the key is "Help1AlreadyDisplayed". Its presence alone, whatever its value,
        // suppresses the help.
        String key= String.format(Utils.LCLFMT, "Help%dAlreadyDisplayed", id);
        if( prefs.contains(key) )
            return;

        HelpView helpView = new HelpView(getBaseContext());
        RelativeLayout rl;
        // Help screen 3 is attached to the sketch layout; every other id goes on the main layout.
        if( id == 3 )
            rl = findViewById(R.id.innerSketchLayout);
        else
            rl = findViewById(R.id.MainLayout);

        rl.addView(helpView);
        helpView.show_screen(id);

        // After the help appears, the main topic is selected and the view is centered on it.
        network1.selectMainTopic();
        actionResetZoomNetwork();
        // The flag is stored after showing, so each screen appears once until a forced showing
        // clears it.
        prefs.edit().putBoolean(key, true).apply();
    }

    private void switchUI(boolean sketchActive)
    {
        // alpha applies to the mind-map panels and beta to the sketch holder, so exactly one side
        // is visible.
        int alpha_id= sketchActive ? View.INVISIBLE : View.VISIBLE;
        int beta_id= sketchActive ? View.VISIBLE : View.INVISIBLE;

        fragment1_holder.setVisibility(beta_id);

        panelNW.setVisibility(alpha_id);
        panelSE.setVisibility(alpha_id);
        panelSW.setVisibility(alpha_id);
        panelNE.setVisibility(alpha_id);
    }

    private void action_cancel_drawing()
    {
        // Only "yes" closes the board, with save_last_state false; "no" leaves drawing mode
        // unchanged.
        new AlertDialog.Builder(this)
                .setTitle( R.string.dlg_title_warning )
                .setMessage( R.string.dlg_back_wo_saving )
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE)
                        close_drawing_board(false);
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }


    @OnClick(R.id.btn_change_map_color)
    void changeMapColor()
    {
        // The picked color is applied to the network, the view is redrawn and the button tint is
        // updated to match.
        Utils.pickColor(this, network1.getNetworkColor(), new Utils.ColorSelectedListener() {
            @Override
            public void colorSelected(int color) {
                network1.setNetworkColor(color);
                network1.invalidate();
                adjustMapColor();
            }
        }, false);
    }

    private void adjustMapColor() {
        // SRC_IN paints the icon's opaque pixels in the map color and keeps its transparency.
        btn_change_map_color.setColorFilter(network1.getNetworkColor(), PorterDuff.Mode.SRC_IN);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Keyboard shortcuts apply only with extended functions on and in mind-map mode. The key
        // is consumed only when the view handles it; otherwise the default handling runs.
        if( !prefs.getBoolean("ExtendedFunctions", false) )
            return super.onKeyUp(keyCode, event);

        switch( cur_mode )
        {
            case MODE_MINDMAP:
                if( network1.processKeymapping(event) )
                    return true;
                else
                    return super.onKeyUp(keyCode, event);
            default:
                return super.onKeyUp(keyCode, event);
        }
    }


    private SketchFragment getSketchFragment()
    {
        // Looked up on every call. The cast expects the fragment_sketch slot to hold a
        // SketchFragment.
        return (SketchFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_sketch);
    }


    private void openSketch82()
    {

    }

    private void openSketch81(String next_topic, boolean draw_relative_pos,
                              boolean open_inside, boolean obtain_color)
    {

    }

    /**
     * Reverses the opening steps: restores the panels, sets and persists mind-map mode, then lets
     * the view restore its state, keeping it when save_last_state is true.
     */
    private void close_drawing_board(boolean save_last_state)
    {
        switchUI(false);
        cur_mode = MODE_MINDMAP;
        prefs.edit().putInt("CurMode", cur_mode).apply();

        network1.restoreViewAfterSketch(save_last_state);
    }

    @Override
    public void onSketchClosed(boolean save_last_state) {
        close_drawing_board(save_last_state);
    }

    public void testAddTopic()
    {
        network1.testAddTopic();
    }
}
