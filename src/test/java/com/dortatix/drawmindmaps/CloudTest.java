/*
 * Checks cloud sync against a local server whose files live in a temporary folder, with the app
 * pointed at it through the DropboxServer preference. A second device is simulated by switching
 * Utils.cur_root_dir to another empty folder while keeping the same server and preferences. Syncs
 * are started by delivering the scheduled alarm's intent straight to NotificationPublisher and
 * waiting until CloudSync.syncInProgress clears. Static sync state is reset before each test,
 * since it lives across tests in one process.
 */
package com.dortatix.drawmindmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.dortatix.drawmindmaps.auxiliary.DBHelper;
import com.dortatix.drawmindmaps.ui.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import dropbox.DropboxStandIn;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    /**
     * Started before each test and stopped after it; its token is what the tests store as the
     * access token.
     */
    private DropboxStandIn server;
    private File serverFolder;

    @Before
    public void startServer() throws Exception {
        // Each test gets its own server folder, so files from an earlier test never show up.
        serverFolder = Files.createTempDirectory("dropbox").toFile();
        // The port in use is read back with port() for the preference below.
        server = new DropboxStandIn(0, serverFolder).start();
        // Clears any sign-in left in the app by an earlier test.
        DBHelper.signOut(RuntimeEnvironment.getApplication());
        // a fresh process starts with auto-sync off
        com.dortatix.drawmindmaps.auxiliary.NotificationPublisher.autoSyncActive = false;
        com.dortatix.drawmindmaps.auxiliary.CloudSync.SYNC_SHORT_LOG = null;
        // The server address and the debug settings switch go in before a Screen is built.
        Screen.prefs().edit().putString("DropboxServer", "http://127.0.0.1:" + server.port())
                .putBoolean("ShowDebugSettings", true).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void syncThroughAlarm(Screen s) throws Exception {
        // Takes the next alarm that auto-sync scheduled, recovers the intent inside its
        // PendingIntent, and delivers it to the receiver at once instead of waiting for the alarm
        // to fire.
        android.app.AlarmManager alarms = (android.app.AlarmManager) s.activity.getSystemService(android.content.Context.ALARM_SERVICE);
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new com.dortatix.drawmindmaps.auxiliary.NotificationPublisher().onReceive(s.activity, fired);
        // The sync runs in the background; polling until the flag clears makes the asserts after
        // it see the finished result.
        MapsTest.await(() -> !com.dortatix.drawmindmaps.auxiliary.CloudSync.syncInProgress);
    }

    /** Auto-sync schedules the alarm; its sync brings a map marked for sync to a second device, with a notification. */
    @Test
    public void mapReachesSecondDevice() throws Exception {
        // A valid token and DebugInfo2 set to 3 are stored before the Screen is built; the SYNC
        // menu items are then used.
        Screen.prefs().edit().putString("access-token", server.token).putString("DebugInfo2", "3").commit();
        Screen s = new Screen();
        // A child under the root and a grandchild under it, which the copy on the second device is
        // checked for.
        com.dortatix.drawmindmaps.data.Topic a = s.addChild(s.root());
        s.addChild(a);
        String mapId = s.root().id;
        // Only maps with sync set are sent.
        s.network.getMindmap().sync = true;
        // The drawing is made on topic a and the board is left before the map is saved, so the
        // drawing is on disk for the upload.
        DrawingBoard.stroke(DrawingBoard.open(s, a), 40, 100, 240, 100);
        s.click(R.id.btn_drawing_back2);
        s.network.saveMainTopic();

        Screen.menu(s.activity, "SYNC - Auto-sync activate");
        assertTrue(com.dortatix.drawmindmaps.auxiliary.NotificationPublisher.autoSyncActive);
        syncThroughAlarm(s);
        android.app.NotificationManager notifications = (android.app.NotificationManager) s.activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The first sync only uploads and produces no notification.
        assertEquals("uploads alone are no news", 0, shadowOf(notifications).getAllNotifications().size());
        // The server now holds 2.index and the map's own index file.
        assertTrue(new File(serverFolder, "2.index").exists());
        assertTrue(new File(serverFolder, mapId + ".index").exists());

        // the second device: its own, empty app folder
        File second = Files.createTempDirectory("device2").toFile();
        // From here on, sync and load act on the empty folder, as a second device would.
        Utils.cur_root_dir = second.getPath();
        syncThroughAlarm(s);
        com.dortatix.drawmindmaps.data.Mindmap copy = com.dortatix.drawmindmaps.data.Mindmap.load(mapId);
        assertEquals(1, copy.main_topic.children.size());
        assertEquals(1, copy.main_topic.children.get(0).children.size());
        // The vector drawing's path is built from the bitmap name base, then given the vector
        // suffix.
        String drawing = Utils.getFilenameBase(mapId, a.id, Utils.FILETYPE_BITMAP, false);
        assertTrue("the drawing came along", new File(Utils.getFilenameSuffix(drawing, Utils.FILETYPE_VECTOR)).length() > 0);
        // Downloading the map does post one notification, and its text starts with "Sync
        // completed".
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertTrue(shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.text").startsWith("Sync completed"));
    }

    /** A topic added on one device and one deleted on the other show on both after their syncs. */
    @Test
    public void addAndDeletePropagate() throws Exception {
        Screen.prefs().edit().putString("access-token", server.token).putString("DebugInfo2", "3").commit();
        Screen s = new Screen();
        com.dortatix.drawmindmaps.data.Topic a = s.addChild(s.root());
        String mapId = s.root().id;
        s.network.getMindmap().sync = true;
        s.network.saveMainTopic();
        Screen.menu(s.activity, "SYNC - Auto-sync activate");
        syncThroughAlarm(s);
        // Kept so the test can switch back to the first device's folder.
        String first = Utils.cur_root_dir;
        String second = Files.createTempDirectory("device2").toFile().getPath();
        Utils.cur_root_dir = second;
        syncThroughAlarm(s);

        // device 2 opens the map, adds a topic under a and moves a
        s.network.load(mapId);
        // Topic b is added under a as loaded on device 2, since ids are kept across devices.
        com.dortatix.drawmindmaps.data.Topic b = s.addChild(s.root().findById(a.id));
        float[] p = s.at(s.root().findById(a.id));
        Screen.waitOutDoubleTap();
        // A drag 90 px down moves a; its new y is compared on device 1 within 1 px.
        s.touch(android.view.MotionEvent.ACTION_DOWN, p[0], p[1]);
        s.touch(android.view.MotionEvent.ACTION_MOVE, p[0], p[1] + 90);
        s.touch(android.view.MotionEvent.ACTION_UP, p[0], p[1] + 90);
        float movedY = s.root().findById(a.id).y;
        s.network.saveMainTopic();
        syncThroughAlarm(s);

        // device 1 gets it, and deletes a's first topic... b
        Utils.cur_root_dir = first;
        // Device 1 syncs in both b and a's new position.
        syncThroughAlarm(s);
        s.network.load(mapId);
        assertTrue(s.root().findById(b.id) != null);
        assertEquals(movedY, s.root().findById(a.id).y, 1f);
        // With the confirmation off, trash deletes at once; read_settings makes the view pick up
        // the change.
        Screen.prefs().edit().putBoolean("ConfirmationTopicDelete", false).commit();
        s.network.read_settings();
        s.tap(s.root().findById(b.id));
        s.click(R.id.btn_trash);
        s.network.saveMainTopic();
        syncThroughAlarm(s);

        Utils.cur_root_dir = second;
        syncThroughAlarm(s);
        // After device 2 syncs, b is gone and a remains, so the delete travelled without taking
        // its parent.
        assertTrue(com.dortatix.drawmindmaps.data.Mindmap.load(mapId).main_topic.findById(b.id) == null);
        assertTrue(com.dortatix.drawmindmaps.data.Mindmap.load(mapId).main_topic.findById(a.id) != null);
    }

    /** The debug items list the remote files, remove the lock, and clear the server. */
    @Test
    public void debugItemsActOnServer() throws Exception {
        Screen.prefs().edit().putString("access-token", server.token).putString("DebugInfo2", "3").commit();
        Screen s = new Screen();
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) s.activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        Screen.menu(s.activity, "SYNC - Short sync result to clipboard");
        // With no sync run yet, the short log copies as empty text.
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The long log's path is fixed when CloudSync is first loaded, which may be in an earlier
        // test whose folders are gone; a device keeps one folder.
        new File(com.dortatix.drawmindmaps.auxiliary.CloudSync.SYNC_LONG_LOG).getParentFile().mkdirs();
        // A map marked for sync gives the sync something to upload before the logs are checked.
        s.addChild(s.root());
        s.network.getMindmap().sync = true;
        s.network.saveMainTopic();
        Screen.menu(s.activity, "SYNC - Auto-sync activate");
        syncThroughAlarm(s);
        Screen.menu(s.activity, "SYNC - Short sync result to clipboard");
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("Sync completed"));
        Screen.menu(s.activity, "SYNC - Long sync result to clipboard");
        // The long log holds the phrase too; confirming its dialog deletes the log file.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("sync compl"));
        ((androidx.appcompat.app.AlertDialog) Screen.dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(new File(com.dortatix.drawmindmaps.auxiliary.CloudSync.SYNC_LONG_LOG).exists());
        // The log is cleared so only the print below can satisfy the search under the MyApp tag.
        org.robolectric.shadows.ShadowLog.clear();
        Screen.menu(s.activity, "SYNC - Print out local indexes");
        boolean printed = false;
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogsForTag("MyApp"))
            printed |= item.msg.contains("--- mindmap " + s.root().id);
        assertTrue(printed);
        // An empty lock file on the server lets the removal be checked.
        java.nio.file.Files.write(new File(serverFolder, "lock").toPath(), new byte[0]);

        Screen.menu(s.activity, "SYNC - List remote files");
        // Each server item runs in the background, so the test polls for its effect.
        MapsTest.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("2.index"));
        Screen.menu(s.activity, "SYNC - Remove lock file");
        MapsTest.await(() -> !new File(serverFolder, "lock").exists());
        Screen.menu(s.activity, "SYNC - Clear remote files");
        // Clearing leaves the server folder empty.
        MapsTest.await(() -> serverFolder.list().length == 0);
    }

    /** The CloudSync setting starts the sign-in, shows the account once signed in, and signs out. */
    @Test
    public void signInAccountSignOut() throws Exception {
        // The settings screen is built fully and its preference fragment is found by tag.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        ShadowLooper.idleMainLooper();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.get().getSupportFragmentManager()
                .findFragmentByTag("MyPreferenceFragmentTAG");
        Preference cloud = screen.findPreference("CloudSync");
        // Without a token the click shows a toast and starts the sign-in activity.
        cloud.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You are not signed in"));
        Intent auth = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals("com.dropbox.core.android.AuthActivity", auth.getComponent().getClassName());

        // the user signs in; the browser's answer leaves the server's token with the Dropbox SDK
        com.dropbox.core.android.AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "oauth2:")
                .putExtra("ACCESS_SECRET", server.token).putExtra("UID", "1");
        // Pausing and resuming makes the screen read the sign-in result; the summary then shows
        // the account name from the server.
        settings.pause().resume();
        MapsTest.await(() -> "Test User".equals(String.valueOf(cloud.getSummary())));
        assertEquals(DBHelper.STATUS_CONNECTED, DBHelper.check());

        // Clicked while signed in, the setting asks before signing out; confirming drops the
        // token.
        cloud.performClick();
        ((androidx.appcompat.app.AlertDialog) Screen.dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(DBHelper.STATUS_NOT_SIGNED_IN, DBHelper.check());
        assertFalse(Screen.prefs().contains("access-token"));

        // signed out it stays, in Settings again and in a sync
        settings.pause().resume();
        // A resume after sign-out must not bring the token back from the sign-in result.
        ShadowLooper.idleMainLooper();
        assertFalse(Screen.prefs().contains("access-token"));
        // A sync started while signed out neither restores the token nor puts any file on the
        // server.
        com.dortatix.drawmindmaps.auxiliary.CloudSync.syncAllMindmaps(settings.get(), (message, info) -> { });
        MapsTest.await(() -> !com.dortatix.drawmindmaps.auxiliary.CloudSync.syncInProgress);
        assertFalse(Screen.prefs().contains("access-token"));
        assertEquals(0, serverFolder.list().length);
    }
}
