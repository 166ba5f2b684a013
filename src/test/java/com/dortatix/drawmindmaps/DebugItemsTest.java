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

    /** J20: at debug level 3 the list offers its debug items; converting moves every topic into the database. */
    @Test
    public void convertToDatabaseAndPrint() throws Exception {
        AppDatabase.destroyInstance();
        Screen.prefs().edit().putString("DebugInfo2", "3").commit();
        Screen s = new Screen();
        List<String> ids = MapsTest.threeMaps(s);
        s.addChild(s.root().children.get(0));
        s.network.saveAndClose(false);
        s.click(R.id.btn_list);
        Intent started = shadowOf(s.activity).getNextStartedActivity();
        AppCompatActivity list = Robolectric.buildActivity(MapsListActivity.class, started).setup().get();
        Menu menu = new org.robolectric.fakes.RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        list.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_convert_to_db).isVisible());
        assertFalse(menu.findItem(R.id.action_sync).isVisible());

        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_convert_to_db));
        MapsTest.await(() -> AppDatabase.getAppDatabase().topicDAO().DEBUGloadAll().size() == 7);
        for (String id : ids) {
            assertEquals(1, AppDatabase.getAppDatabase().mindmapDAO().load(id) == null ? 0 : 1);
            assertFalse(new File(Utils.getRootPath() + id, Utils.FILENAME_TOPICS_JSON).exists());
        }

        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_debug_print));
        boolean printed = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MyApp"))
            printed |= item.msg.startsWith("---start---") && item.msg.split("\n").length == 9;
        assertTrue(printed);
    }

    /** J20: clear all empties the list. */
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
