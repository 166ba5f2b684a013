/*
 * Runs the maps list's debug items: converting file-based maps into the app database, printing it,
 * switching the data source to it, reopening an older schema, and clearing all maps. Tests that
 * touch the database drop its cached instance first, so each opens a fresh one. Maps are made on
 * the main Screen, the list activity is built from the intent the main screen starts, and results
 * go back through receiveResult. Conversion runs in the background, so tests poll the topic table
 * until it holds the expected count.
 */
package com.dortatix.drawmindmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;

import com.dortatix.drawmindmaps.data.Mindmap;
import com.dortatix.drawmindmaps.db.AppDatabase;
import com.dortatix.drawmindmaps.ui.MapsListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DebugItemsTest {

    /** At debug level 3 the list offers its debug items; converting moves every topic into the database. */
    @Test
    public void convertToDatabaseAndPrint() throws Exception {
        // Drops the cached database so this test does not share an instance with an earlier one.
        AppDatabase.destroyInstance();
        Screen.prefs().edit().putString("DebugInfo2", "3").commit();
        Screen s = new Screen();
        List<String> ids = MapsTest.threeMaps(s);
        s.addChild(s.root().children.get(0));
        s.network.saveAndClose(false);
        s.click(R.id.btn_list);
        Intent started = shadowOf(s.activity).getNextStartedActivity();
        // The list is built from the exact intent the main screen started, extras included.
        AppCompatActivity list = Robolectric.buildActivity(MapsListActivity.class, started).setup().get();
        Menu menu = new org.robolectric.fakes.RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        // Visibility is set in onPrepareOptionsMenu, so both calls are needed before items are
        // checked.
        list.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_convert_to_db).isVisible());
        assertFalse(menu.findItem(R.id.action_sync).isVisible());

        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_convert_to_db));
        // The conversion is polled for until the topic table holds 7 rows.
        MapsTest.await(() -> AppDatabase.getAppDatabase().topicDAO().DEBUGloadAll().size() == 7);
        for (String id : ids) {
            // Each map now has a database row, and its topics JSON file is gone from its folder.
            assertEquals(1, AppDatabase.getAppDatabase().mindmapDAO().load(id) == null ? 0 : 1);
            assertFalse(new File(Utils.getRootPath() + id, Utils.FILENAME_TOPICS_JSON).exists());
        }

        // The print logs one block under MyApp that starts with "---start---" and spans 9 lines.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_debug_print));
        boolean printed = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MyApp"))
            printed |= item.msg.startsWith("---start---") && item.msg.split("\n").length == 9;
        assertTrue(printed);
    }

    /** After a convert, "Read maps from the database" lists and opens the maps from it, topics where they were, and saves a change there across a restart. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "xhdpi")
    public void mapsReadFromDatabase() throws Exception {
        AppDatabase.destroyInstance();
        // ShowDebugSettings makes the SourceDB preference available in Settings.
        Screen.prefs().edit().putString("DebugInfo2", "3").putBoolean("ShowDebugSettings", true).commit();
        Screen s = new Screen();
        String first = s.root().id;
        com.dortatix.drawmindmaps.data.Topic a = s.addChild(s.root());
        // Topic a gets a drawing so that its bitmap can be checked after loading from the
        // database.
        DrawingBoard.stroke(DrawingBoard.open(s, a), 40, 100, 240, 100);
        s.click(R.id.btn_drawing_back2);
        float[] before = s.at(a);
        // Saves the first map and starts a second; one child each gives 4 topics to convert: two
        // roots and two children.
        s.click(R.id.btn_new_w_save);
        s.addChild(s.root());
        AppCompatActivity list = MapsTest.openList(s);
        // The main screen is paused while the list is in front, as it would be.
        Start.controller.pause();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_convert_to_db));
        MapsTest.await(() -> AppDatabase.getAppDatabase().topicDAO().DEBUGloadAll().size() == 4);
        list.onBackPressed();
        Start.controller.resume();
        ShadowLooper.idleMainLooper();

        // Settings is opened from the main menu; choosing SourceDB and going back returns a result
        // that is handed to the main screen.
        Screen.menu(s.activity, s.activity.getString(R.string.main_menu_settings));
        Intent started = shadowOf(s.activity).getNextStartedActivityForResult().intent;
        Start.controller.pause();
        org.robolectric.android.controller.ActivityController<com.dortatix.drawmindmaps.ui.SettingsActivity> settings =
                Robolectric.buildActivity(com.dortatix.drawmindmaps.ui.SettingsActivity.class, started).setup();
        ShadowLooper.idleMainLooper();
        ((androidx.preference.PreferenceFragmentCompat) settings.get().getSupportFragmentManager().findFragmentByTag("MyPreferenceFragmentTAG"))
                .findPreference("SourceDB").performClick();
        settings.get().onBackPressed();
        shadowOf(s.activity).receiveResult(started, android.app.Activity.RESULT_OK, shadowOf(settings.get()).getResultIntent());
        Start.controller.resume();
        ShadowLooper.idleMainLooper();

        list = MapsTest.openList(s);
        androidx.recyclerview.widget.RecyclerView grid = list.findViewById(R.id.recyclerView);
        // Both converted maps are now listed, read from the database.
        assertEquals(2, grid.getAdapter().getItemCount());
        // The first map is opened through its thumbnail at its index in the list, and the list's
        // result goes back to the main screen.
        grid.findViewHolderForAdapterPosition(Mindmap.getMindmapsList2().indexOf(first)).itemView.findViewById(R.id.iv1).performClick();
        shadowOf(s.activity).receiveResult(MapsTest.started, android.app.Activity.RESULT_OK, shadowOf(list).getResultIntent());
        assertEquals(first, s.root().id);
        assertEquals(a.id, s.root().children.get(0).id);
        com.dortatix.drawmindmaps.data.Topic drawn = s.root().children.get(0);
        float[] after = s.at(drawn);
        // Topic a reappears at the same screen spot within 1 px.
        assertEquals(before[0], after[0], 1f);
        assertEquals(before[1], after[1], 1f);
        // Drawing the map into a bitmap starts loading the topic images, which arrive in the
        // background.
        s.network.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(s.network.getWidth(), s.network.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        MapsTest.await(() -> drawn.bitmap != null);

        com.dortatix.drawmindmaps.data.Topic b = s.addChild(s.root().children.get(0));
        float[] p = s.at(b);
        Screen.waitOutDoubleTap();
        s.touch(android.view.MotionEvent.ACTION_DOWN, p[0], p[1]);
        // A drag of 40 right and 90 down moves b; its new y is compared after the restart.
        s.touch(android.view.MotionEvent.ACTION_MOVE, p[0] + 40, p[1] + 90);
        s.touch(android.view.MotionEvent.ACTION_UP, p[0] + 40, p[1] + 90);
        float movedY = b.y;
        // Destroying the screen saves the change. The database holds y divided by Utils.density;
        // with a density of 2 a y of 300 is stored as 150.
        Start.controller.pause().stop().destroy();
        assertEquals(movedY / Utils.density, AppDatabase.getAppDatabase().topicDAO().load(b.id).y, 1f);

        // a new process: nothing set, the database opened anew
        Utils.DEBUG_DATA_SOURCE_DB = false;
        AppDatabase.destroyInstance();
        s = new Screen();
        assertEquals(first, s.root().id);
        assertEquals(movedY, s.root().findById(b.id).y, 1f);
    }

    /** A database from version 6, before topics had a modified time, keeps its topics when the app opens it. */
    @Test
    public void databaseFromVersion6KeepsTopics() {
        AppDatabase.destroyInstance();
        // the app's own version 7 tables, taken back to version 6 by dropping the column that version 7 added
        androidx.sqlite.db.SupportSQLiteDatabase old = AppDatabase.getAppDatabase().getOpenHelper().getWritableDatabase();
        // Dropping the modified column and setting version 6 makes the file look like a version 6
        // database with one topic row.
        old.execSQL("ALTER TABLE Topic DROP COLUMN modified");
        old.execSQL("INSERT INTO Topic (mindmapId, root, id, x, y, expanded, shape, color, text, rt, dpi) VALUES (?, 1, ?, 0, 0, 1, 0, 0, ?, 1, 160)",
                new Object[]{"map", "main", "Main topic"});
        old.setVersion(6);
        // Closing it makes the next open run the upgrade from version 6.
        AppDatabase.destroyInstance();

        assertEquals("Main topic", AppDatabase.getAppDatabase().topicDAO().load("main").text);
        // Leaves no instance of this altered database for later tests.
        AppDatabase.destroyInstance();
    }

    /** Clear all empties the list. */
    @Test
    public void clearAll() throws Exception {
        Screen.prefs().edit().putString("DebugInfo2", "3").commit();
        Screen s = new Screen();
        MapsTest.threeMaps(s);
        s.click(R.id.btn_list);
        AppCompatActivity list = Robolectric.buildActivity(MapsListActivity.class, shadowOf(s.activity).getNextStartedActivity()).setup().get();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear_all));
        ShadowLooper.idleMainLooper();
        ((androidx.appcompat.app.AlertDialog) Screen.dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, Mindmap.getMindmapsList2().size());
    }
}
