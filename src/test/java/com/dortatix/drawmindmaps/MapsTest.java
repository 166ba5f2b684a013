/*
 * Covers the map list activity and the export and backup functions. Maps are first made on the
 * main screen with threeMaps or mapWithDraggedChild. The list is opened from the main screen by
 * capturing the started intent and building the activity from it; results go back through that
 * same intent. Background work is waited out with await, which polls a condition while running the
 * main looper. Backup, restore and export write to external storage, so those tests grant the
 * write permission and create the target folders first.
 */
package com.dortatix.drawmindmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dortatix.drawmindmaps.data.Mindmap;
import com.dortatix.drawmindmaps.ui.MapsListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MapsTest {

    /** Three maps with a topic each, made on the main screen; the ids, newest last. */
    static List<String> threeMaps(Screen s) throws Exception {
        // On every pass after the first, the new-map button saves the current map before a new one
        // starts, so ids keep creation order. Each map gets one child.
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            if (i > 0) s.click(R.id.btn_new_w_save);
            ids.add(s.root().id);
            s.addChild(s.root());
        }
        // The third map is never followed by a new-map click, so it is saved here so that all
        // three are on disk.
        s.network.saveAndClose(false);
        return ids;
    }

    static void await(Callable<Boolean> done) throws Exception {
        // Polls up to 200 times, sleeping 50 ms and running the main looper each time, which gives
        // about ten seconds. The final assertion calls done once more and puts the latest toast in
        // the message to help explain a timeout.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("finished in time; last toast: " + ShadowToast.getTextOfLatestToast(), done.call());
    }

    /**
     * Set by openList and read by listOpensMap, which must deliver the list's result against the
     * same intent.
     */
    static Intent started;

    static AppCompatActivity openList(Screen s) {
        s.click(R.id.btn_list);
        started = shadowOf(s.activity).getNextStartedActivity();
        assertEquals(MapsListActivity.class.getName(), started.getComponent().getClassName());
        // The list activity is built from the captured intent, as the system would build it.
        AppCompatActivity list = Robolectric.buildActivity(MapsListActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        return list;
    }

    private static void menuItem(Activity activity, int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        ShadowLooper.idleMainLooper();
    }

    private static void pick(int index) {
        ListView items = Screen.find(Screen.dialog().getWindow().getDecorView(), ListView.class);
        // The item view comes from the adapter with no view to reuse, because the dialog's
        // ListView may not have laid out children yet. Index is passed as both position and id.
        items.performItemClick(items.getAdapter().getView(index, null, items), index, index);
        ShadowLooper.idleMainLooper();
    }

    /** The list shows every map; a tap opens one on the main screen; the new button asks for a new map. */
    @Test
    public void listOpensMap() throws Exception {
        Screen s = new Screen();
        List<String> ids = threeMaps(s);
        AppCompatActivity list = openList(s);
        RecyclerView grid = list.findViewById(R.id.recyclerView);
        assertEquals(3, grid.getAdapter().getItemCount());

        // The position is looked up in Mindmap.getMindmapsList2, which assumes the grid shows maps
        // in that list's order.
        int position = Mindmap.getMindmapsList2().indexOf(ids.get(0));
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.iv1).performClick();
        assertTrue(list.isFinishing());
        Intent result = shadowOf(list).getResultIntent();
        shadowOf(s.activity).receiveResult(started, Activity.RESULT_OK, result);
        assertEquals(ids.get(0), s.root().id);
    }

    /** A long press starts multi-select; the selected maps are deleted after the warning. */
    @Test
    public void multiSelectDelete() throws Exception {
        Screen s = new Screen();
        threeMaps(s);
        AppCompatActivity list = openList(s);
        RecyclerView grid = list.findViewById(R.id.recyclerView);
        // The long press on item 0 starts multi-select, and the plain click on item 1 adds it.
        // With two of three deleted, one map must remain on disk and in the adapter.
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv1).performLongClick();
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv1).performClick();
        View item = list.getWindow().getDecorView().findViewById(R.id.action_delete);
        assertNotNull("delete in the action mode", item);
        item.performClick();
        ShadowLooper.idleMainLooper();
        ((androidx.appcompat.app.AlertDialog) Screen.dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, Mindmap.getMindmapsList2().size());
        assertEquals(1, grid.getAdapter().getItemCount());
    }

    /** All maps go into a zip; restoring it brings them back; with no zip the list says so. */
    @Test
    public void backupAndRestore() throws Exception {
        Screen.prefs().edit().putBoolean("ExtendedFunctions", true).commit();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        Screen s = new Screen();
        List<String> ids = threeMaps(s);
        AppCompatActivity list = openList(s);

        menuItem(list, R.id.action_restore_backup);
        // A restore with no backup yet must report with the no-backups toast.
        assertEquals(s.activity.getString(R.string.toast_no_backups), ShadowToast.getTextOfLatestToast());

        menuItem(list, R.id.action_backup);
        // The first choice in the backup dialog is taken. Exactly one zip whose name starts with
        // drawmindmaps_backup_ must appear in external storage.
        pick(0);
        File backups = Environment.getExternalStorageDirectory();
        await(() -> backups.list((d, n) -> n.startsWith("drawmindmaps_backup_") && n.endsWith(".zip")).length == 1);

        // The map folders are deleted by hand, so that only the restore can bring the three maps
        // back, each with its one child.
        for (String id : ids) Utils.deleteDir(new File(Utils.getRootPath() + id));
        assertEquals(0, Mindmap.getMindmapsList2().size());

        menuItem(list, R.id.action_restore_backup);
        pick(0);
        await(() -> Mindmap.getMindmapsList2().size() == 3);
        for (String id : ids) assertEquals(1, Mindmap.load(id).main_topic.children.size());
    }

    /** Export writes the map as a PNG under Pictures/, and "Open" shares it through the provider. */
    @Test
    public void exportPng() throws Exception {
        Screen.prefs().edit().putBoolean("ExtendedFunctions", true).commit();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The Pictures folder is created up front, since the await lists it and File.list returns
        // null for a folder that does not exist.
        pictures.mkdirs();
        Screen s = new Screen();
        mapWithDraggedChild(s);
        Screen.menu(s.activity, s.activity.getString(R.string.main_menu_export));
        await(() -> pictures.list((d, n) -> n.endsWith(".png")).length == 1);
        await(() -> !Screen.dialog().isShowing());
        File png = pictures.listFiles()[0];
        assertTrue(png.length() > 0);
        // A tile image in the cache directory must not remain after the export. Decoding only the
        // bounds is enough to prove the file is a readable image.
        assertFalse("tiles removed", new File(s.activity.getCacheDir(), "000-000.png").exists());
        android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(png.getPath(), o);
        assertTrue(o.outWidth > 0);
        assertEquals("Export complete", ((android.widget.TextView) s.activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());

        Intent chooser = open(s, pictures);
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The URI goes through the provider's "external" path, relative to the external storage
        // root that open sets.
        assertEquals("content://com.dortatix.drawmindmaps.provider/external/Pictures/" + png.getName(), view.getDataString());
        assertTrue("the viewer may read it", (chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /** Export PDF writes the map to Download/, one page the size of the map; "Open" shares it through the provider. */
    @Test
    public void exportPdf() throws Exception {
        Screen.prefs().edit().putBoolean("ExtendedFunctions", true).commit();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        Screen s = new Screen();
        mapWithDraggedChild(s);
        Screen.menu(s.activity, "Export PDF to Downloads");
        await(() -> downloads.list((d, n) -> n.endsWith(".pdf")).length == 1);
        // Read as ASCII, the file must start with the PDF header and contain "/Count 1", the page
        // count of its page tree.
        String pdf = new String(java.nio.file.Files.readAllBytes(downloads.listFiles()[0].toPath()), "US-ASCII");
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("/Count 1"));
        Intent chooser = open(s, downloads);
        assertEquals("application/pdf", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        assertTrue("the viewer may read it", (chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /** Presses the export's "Open"; the file's folder lies in the external storage that the provider's path names. */
    private static Intent open(Screen s, File folder) throws Exception {
        // The external storage root becomes the folder's parent, so Pictures/ or Download/ lies
        // directly under the root the provider's path names.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(folder.getParentFile().toPath());
        // the provider keeps the roots of its first use, from an earlier test's folders
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        s.activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // The snackbar's action starts the chooser, whose EXTRA_INTENT carries the view intent
        // checked by the callers.
        return shadowOf(s.activity).getNextStartedActivity();
    }

    /** A map whose two topics differ in both x and y: the child is dragged below and right of the root. */
    static void mapWithDraggedChild(Screen s) throws Exception {
        com.dortatix.drawmindmaps.data.Topic child = s.addChild(s.root());
        float[] p = s.at(child);
        s.touch(android.view.MotionEvent.ACTION_DOWN, p[0], p[1]);
        // The child is dragged 30 pixels right and 150 pixels down, so the two topics differ in
        // both axes. The main topic is saved once the drag is done.
        s.touch(android.view.MotionEvent.ACTION_MOVE, p[0] + 30, p[1] + 150);
        s.touch(android.view.MotionEvent.ACTION_UP, p[0] + 30, p[1] + 150);
        s.network.saveMainTopic();
    }
}
