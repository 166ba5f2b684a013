/*
 * Drives the main mind-map screen through a Screen helper: adding, dragging, reparenting,
 * deleting, completing and cutting topics, panning and zooming, map colours, shapes, the
 * quick-open strip, split, merge and attached-map links, keys, the tooltip and the crash report.
 * Most tests first commit a preference that switches a feature on, then create the Screen. They
 * act through taps, touches and button clicks, confirm any dialog with yes(), and check the topic
 * tree, the map's bm_x and zoom, or files under Utils.getRootPath(). Files on disk and the
 * preferences are the state one step of a test leaves for the next.
 */
package com.dortatix.drawmindmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dortatix.drawmindmaps.data.Mindmap;
import com.dortatix.drawmindmaps.data.Topic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.xdty.preference.colorpicker.ColorPickerSwatch;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Each map has its own folder, named by the map id under the root path, holding the topics
     * JSON file.
     */
    private static File topicsJson(String mapId) {
        return new File(Utils.getRootPath() + mapId, Utils.FILENAME_TOPICS_JSON);
    }

    /**
     * Presses the positive button of the current dialog, then runs the main looper so that work
     * posted by the click is done before the caller checks anything.
     */
    private static void yes() {
        ((androidx.appcompat.app.AlertDialog) Screen.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The map open when the app went away is opened again at the next start. */
    @Test
    public void reopensLastMap() throws Exception {
        Screen s = new Screen();
        String id = s.root().id;
        s.addChild(s.root());
        // Pausing, stopping and destroying the activity is what the test expects to write the map;
        // the file check right after depends on it.
        Start.controller.pause().stop().destroy();
        assertTrue(topicsJson(id).exists());

        // A second Screen is a new start, which must open the same root id with its one child read
        // back from disk.
        Screen again = new Screen();
        assertEquals(id, again.root().id);
        assertEquals(1, again.root().children.size());
    }

    /** The new-map button saves the open map and starts a new one. */
    @Test
    public void newMapButton() throws Exception {
        Screen s = new Screen();
        String first = s.root().id;
        s.addChild(s.root());
        s.click(R.id.btn_new_w_save);
        assertNotEquals(first, s.root().id);
        assertEquals(0, s.root().children.size());
        assertTrue(topicsJson(first).exists());
        // Loading from disk rather than from memory shows that the button saved the child before
        // switching maps.
        assertEquals(1, Mindmap.load(first).main_topic.children.size());
    }

    /** A long press on "+" adds a child, which follows the finger. */
    @Test
    public void longPressOnPlusAddsChild() throws Exception {
        Screen s = new Screen();
        // The root is tapped first so that its "+" button is on screen to be long-pressed.
        s.tap(s.root());
        s.longPress(s.plusOf(s.root()));
        assertEquals(1, s.root().children.size());
        Topic child = s.root().children.get(0);
        float[] p = s.at(child);
        // No DOWN is sent here: the finger is still down from the long press, so these MOVE and UP
        // events continue that gesture. The child must end within 1 pixel of 100 pixels right and
        // down.
        s.touch(MotionEvent.ACTION_MOVE, p[0] + 100, p[1] + 100);
        s.touch(MotionEvent.ACTION_UP, p[0] + 100, p[1] + 100);
        float[] moved = s.at(child);
        assertEquals(p[0] + 100, moved[0], 1f);
        assertEquals(p[1] + 100, moved[1], 1f);
    }

    /** Held over another topic, a dragged topic takes it as parent; collapse hides children. */
    @Test
    public void dragOntoTopicReparentsAndCollapse() throws Exception {
        Screen s = new Screen();
        Topic a = s.addChild(s.root());
        Topic b = s.addChild(s.root());
        float[] from = s.at(b), to = s.at(a);
        // b is dragged onto a and held for 800 ms of real time. A one-pixel MOVE then sends an
        // event after the hold, and b is finally dropped 120 pixels below a, away from it, yet
        // must still have a as its parent.
        s.touch(MotionEvent.ACTION_DOWN, from[0], from[1]);
        s.touch(MotionEvent.ACTION_MOVE, to[0], to[1]);
        Thread.sleep(800);
        s.touch(MotionEvent.ACTION_MOVE, to[0] + 1, to[1] + 1);
        s.touch(MotionEvent.ACTION_MOVE, to[0], to[1] + 120);
        s.touch(MotionEvent.ACTION_UP, to[0], to[1] + 120);
        assertSame(a, b.parent);
        assertEquals(1, s.root().children.size());

        s.tap(a);
        // Once a is selected, its collapse control is tapped, and a.exp must turn false.
        s.tap(s.collapseOf(a));
        assertFalse(a.exp);
    }

    /** The text button edits the selected topic's text. */
    @Test
    public void topicText() throws Exception {
        Screen.prefs().edit().putBoolean("TextsOnTopics", true).commit();
        Screen s = new Screen();
        assertEquals(View.VISIBLE, s.activity.findViewById(R.id.btn_text).getVisibility());
        Topic child = s.addChild(s.root());
        s.click(R.id.btn_text);
        // Screen.find returns the dialog's text field, whose new text reaches the topic once the
        // dialog is confirmed.
        Screen.find(Screen.dialog().getWindow().getDecorView(), EditText.class).setText("Groceries");
        yes();
        assertEquals("Groceries", child.text);
    }

    /** Delete asks, moves the topic to the bin; the root can't be deleted. */
    @Test
    public void deleteTopicAndRoot() throws Exception {
        Screen s = new Screen();
        Topic child = s.addChild(s.root());
        s.click(R.id.btn_trash);
        // The exact prompt text is checked. After confirming, the child must leave the tree and a
        // file named by its id with ".deleted" must appear in the "_bin" folder.
        assertEquals("Delete this topic?\nAre you sure?",
                ((android.widget.TextView) Screen.dialog().findViewById(android.R.id.message)).getText().toString());
        yes();
        assertEquals(0, s.root().children.size());
        assertTrue(new File(Utils.getRootPath() + "_bin", child.id + ".deleted").exists());

        s.tap(s.root());
        s.click(R.id.btn_trash);
        // Deleting the root must fail with the error toast, and no dialog is answered.
        assertEquals(s.activity.getString(R.string.toast_error_delete_root), ShadowToast.getTextOfLatestToast());
    }

    /** Complete removes the topic; a long press on the button lists it. */
    @Test
    public void completeAndList() throws Exception {
        // With the confirmation preference off, the complete button removes the topic at once,
        // with no dialog to answer.
        Screen.prefs().edit().putBoolean("CompleteTopics", true).putBoolean("ConfirmationTopicDelete", false).commit();
        Screen s = new Screen();
        s.addChild(s.root());
        s.click(R.id.btn_complete);
        assertEquals(0, s.root().children.size());
        s.activity.findViewById(R.id.btn_complete).performLongClick();
        ShadowLooper.idleMainLooper();
        // The long press opens a dialog whose RecyclerView lists the completed topics; exactly the
        // one just completed is expected.
        androidx.recyclerview.widget.RecyclerView list = Screen.find(Screen.dialog().getWindow().getDecorView(), androidx.recyclerview.widget.RecyclerView.class);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /** Cut a topic, paste it under another; undo and redo a new topic. */
    @Test
    public void cutPasteUndoRedo() throws Exception {
        Screen s = new Screen();
        Topic a = s.addChild(s.root());
        Topic b = s.addChild(s.root());
        // The cut acts on b, the topic added last. After pasting onto a, the child is matched by
        // id, not by identity.
        s.click(R.id.btn_cut);
        assertEquals(1, s.root().children.size());
        s.tap(a);
        s.click(R.id.btn_paste);
        assertEquals(1, a.children.size());
        assertEquals(b.id, a.children.get(0).id);

        Topic c = s.addChild(s.root());
        // The undo and redo checks test membership in the root's children, so they do not depend
        // on the order of the children.
        s.click(R.id.btn_undo);
        assertFalse(s.root().children.contains(c));
        s.click(R.id.btn_redo);
        assertTrue(s.root().children.contains(c));
    }

    /** A drag on empty space pans, two fingers zoom, the centre button re-centres. */
    @Test
    public void panZoomCentre() throws Exception {
        Screen s = new Screen();
        // Two seconds of main-looper time pass before bm_x is read as the starting value.
        s.idle(2000);
        float bx = s.network.getMindmap().bm_x;
        s.touch(MotionEvent.ACTION_DOWN, 10, 10);
        s.touch(MotionEvent.ACTION_MOVE, 60, 10);
        s.touch(MotionEvent.ACTION_UP, 60, 10);
        // A 50-pixel drag to the right on empty space must raise bm_x by exactly 50.
        assertEquals(bx + 50, s.network.getMindmap().bm_x, 0.1f);

        // The action carries pointer index 1 in its index bits, meaning a second finger went down.
        // The last argument goes from 100 to 200 between the two events, and zoom must become 2.
        s.network.dispatchTouchEvent(Screen.pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 300, 100));
        s.network.dispatchTouchEvent(Screen.pinch(MotionEvent.ACTION_MOVE, 300, 300, 200));
        assertEquals(2f, s.network.getMindmap().zoom, 0.01f);

        s.tap(s.root());
        s.click(R.id.btn_center);
        // Centring must reset zoom to exactly 1 and put the selected root at half the view width,
        // within 1 pixel.
        assertEquals(1f, s.network.getMindmap().zoom, 0f);
        assertEquals(s.network.getWidth() / 2f, s.at(s.root())[0], 1f);
    }

    /** The map colour with the palette picker: a swatch tapped in the map-colour dialog recolours the map. */
    @Test
    public void mapColourFromPalette() throws Exception {
        // ColorPicker "0" chooses the palette dialog, found by its fragment tag. The first swatch
        // must give the first colour of the pale palette array.
        Screen.prefs().edit().putBoolean("FunctionColorMindmap", true).putString("ColorPicker", "0").commit();
        Screen s = new Screen();
        s.click(R.id.btn_change_map_color);
        DialogFragment dialog = (DialogFragment) s.activity.getFragmentManager().findFragmentByTag("color_dialog_test");
        Screen.find(dialog.getDialog().getWindow().getDecorView(), ColorPickerSwatch.class).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(s.activity.getResources().getIntArray(R.array.paletteColorsPale)[0], s.network.getNetworkColor());
    }

    /** The map colour with the circle picker: the colour set on the bars reaches the map when the dialog closes. */
    @Test
    public void mapColourFromCircle() throws Exception {
        // ColorPicker "1" chooses the bar dialog. The bars are the siblings of the first SeekBar,
        // and bars 1 and 2 are moved before confirming. The test only checks that the map colour
        // changed, not its value.
        Screen.prefs().edit().putBoolean("FunctionColorMindmap", true).putString("ColorPicker", "1").commit();
        Screen s = new Screen();
        int before = s.network.getNetworkColor();
        s.click(R.id.btn_change_map_color);
        AlertDialog dialog = (AlertDialog) Screen.dialog();
        ViewGroup bars = (ViewGroup) Screen.find(dialog.getWindow().getDecorView(), SeekBar.class).getParent();
        ((SeekBar) bars.getChildAt(1)).setProgress(120);
        ((SeekBar) bars.getChildAt(2)).setProgress(100);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotEquals(before, s.network.getNetworkColor());
    }

    /** A shape from the shapes panel goes to the selected topic. */
    @Test
    public void shapesPanel() throws Exception {
        Screen.prefs().edit().putBoolean("FunctionShapes", true).commit();
        Screen s = new Screen();
        Topic child = s.addChild(s.root());
        LinearLayout shapes = s.activity.findViewById(R.id.shapesPanel);
        // At least three shapes are needed so that child index 2 exists; clicking it must set the
        // selected child's shape to 2.
        assertTrue(shapes.getChildCount() > 2);
        shapes.getChildAt(2).performClick();
        assertEquals(2, child.shape);
    }

    /** The quick-open strip shows the other maps and opens one. */
    @Test
    public void quickOpenStrip() throws Exception {
        Screen.prefs().edit().putBoolean("FunctionQuickOpen", true).commit();
        Screen s = new Screen();
        String first = s.root().id;
        s.addChild(s.root());
        s.click(R.id.btn_new_w_save);
        // After one new map, the strip must show exactly one entry, the first map, and clicking it
        // must reopen that map.
        LinearLayout strip = s.activity.findViewById(R.id.lastMaps);
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals(1, strip.getChildCount());
        strip.getChildAt(0).performClick();
        assertEquals(first, s.root().id);
    }

    /** A branch split into its own map and merged back; a link followed forward and back. */
    @Test
    public void splitFollowAndMerge() throws Exception {
        Screen.prefs().edit().putBoolean("ExtendedFunctions", true).commit();
        Screen s = new Screen();
        String mainId = s.root().id;
        Topic branch = s.addChild(s.root());
        s.addChild(branch);
        // The long press and the UP at the branch open a dialog whose first list item splits the
        // branch off; yes() confirms it. The branch then has a forward link, no children here, and
        // a topics file of its own named by its id.
        s.longPress(s.at(branch));
        s.touch(MotionEvent.ACTION_UP, s.at(branch)[0], s.at(branch)[1]);
        ListView items = Screen.find(Screen.dialog().getWindow().getDecorView(), ListView.class);
        items.performItemClick(items.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        yes();
        assertTrue(branch.externalForward());
        assertEquals(0, branch.children.size());
        assertTrue(topicsJson(branch.id).exists());

        s.tap(branch);
        // After the branch is selected, the tap lands one topic width, scaled by zoom, to the
        // right of its centre. That opens the branch's map, whose root has a back link and the one
        // child that moved there.
        s.tap(new float[] {s.at(branch)[0] + s.field("twidth") * s.network.getMindmap().zoom, s.at(branch)[1]});
        assertEquals(branch.id, s.root().id);
        assertEquals(1, s.root().children.size());
        assertTrue(s.root().externalBack());

        Screen.waitOutDoubleTap();
        // The long press on the new root opens the same menu; its first item with yes() brings the
        // test back to the main map. There the branch, found by id, has no external link and has
        // its child back.
        s.longPress(s.at(s.root()));
        s.touch(MotionEvent.ACTION_UP, s.at(s.root())[0], s.at(s.root())[1]);
        items = Screen.find(Screen.dialog().getWindow().getDecorView(), ListView.class);
        items.performItemClick(items.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        yes();
        assertEquals(mainId, s.root().id);
        Topic merged = s.root().findById(branch.id);
        assertFalse(merged.externalAny());
        assertEquals(1, merged.children.size());
    }

    /** Another map is attached to a topic; its link is followed forward and back. */
    @Test
    public void attachFollowForwardAndBack() throws Exception {
        Screen.prefs().edit().putBoolean("ExtendedFunctions", true).commit();
        Screen s = new Screen();
        String other = s.root().id;
        s.addChild(s.root());
        // The first map gets a child and a stroke on its root's board, and is then saved by the
        // new-map button. Its id becomes the map to attach.
        DrawingBoard.stroke(DrawingBoard.open(s, s.root()), 40, 100, 240, 100);
        s.click(R.id.btn_drawing_back2);
        s.click(R.id.btn_new_w_save);
        String main = s.root().id;

        Screen.waitOutDoubleTap();
        s.longPress(s.at(s.root()));
        s.touch(MotionEvent.ACTION_UP, s.at(s.root())[0], s.at(s.root())[1]);
        ListView items = Screen.find(Screen.dialog().getWindow().getDecorView(), ListView.class);
        items.performItemClick(items.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        androidx.recyclerview.widget.RecyclerView maps = Screen.find(Screen.dialog().getWindow().getDecorView(), androidx.recyclerview.widget.RecyclerView.class);
        // The map chooser in this dialog must list exactly one map, the first one, and clicking
        // its image attaches it. The linked topic is then found by that map's id.
        assertEquals(1, maps.getAdapter().getItemCount());
        maps.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv1).performClick();
        ShadowLooper.idleMainLooper();
        Topic link = s.root().findById(other);
        assertTrue(link.externalForward());

        s.tap(link);
        float w = s.field("twidth") * s.network.getMindmap().zoom;
        // One topic width to the right of the link follows it forward. The opened root's external
        // field must then name the map it came from.
        s.tap(new float[] {s.at(link)[0] + w, s.at(link)[1]});
        assertEquals(other, s.root().id);
        assertEquals(main, s.root().external);

        // back at zoom 1, where the link's buttons are on the screen
        s.tap(s.root());
        s.click(R.id.btn_center);
        w = s.field("twidth") * s.network.getMindmap().zoom;
        // One topic width to the left of the root follows the back link. The main map must reopen
        // with the link topic selected.
        s.tap(new float[] {s.at(s.root())[0] - w, s.at(s.root())[1]});
        assertEquals(main, s.root().id);
        assertEquals(other, s.network.get_selected_id());
    }

    /** With extended functions, the arrow keys pan and = zooms in. */
    @Test
    public void keyboard() throws Exception {
        Screen.prefs().edit().putBoolean("ExtendedFunctions", true).commit();
        Screen s = new Screen();
        // A DOWN and UP on empty space at (10,10) come before any key is sent.
        s.touch(MotionEvent.ACTION_DOWN, 10, 10);
        s.touch(MotionEvent.ACTION_UP, 10, 10);
        float bx = s.network.getMindmap().bm_x, zoom = s.network.getMindmap().zoom;
        // The left arrow must raise bm_x. The equals key must multiply zoom by 1.2, for example
        // from 1 to 1.2, within 0.001.
        s.activity.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(s.network.getMindmap().bm_x > bx);
        s.activity.onKeyUp(KeyEvent.KEYCODE_EQUALS, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_EQUALS));
        assertEquals(zoom * 1.2f, s.network.getMindmap().zoom, 0.001f);
    }

    /** Four quick taps on "+" without a long press show the tooltip on the canvas. */
    @Test
    public void repeatedTapsOnPlusShowTooltip() throws Exception {
        Screen s = new Screen();
        s.tap(s.root());
        for (int i = 0; i < 4; i++) {
            // The "+" position is read again on each pass, and each DOWN has its own UP, so none
            // of the four touches is a long press.
            float[] p = s.plusOf(s.root());
            s.touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
            s.touch(MotionEvent.ACTION_UP, p[0], p[1]);
        }
        // Runs one second of main-looper time before the windows are checked.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        ShadowWindowManagerImpl windows = Shadow.extract(s.activity.getWindowManager());
        boolean shown = false;
        // Windows without android.R.id.content are skipped, and the rest are searched for a
        // TextView reading "Long tap". The |= means any one matching window passes the test.
        for (View v : windows.getViews())
            if (v.findViewById(android.R.id.content) == null && StartTest.find(v, TextView.class) != null)
                shown |= "Long tap".contentEquals(((TextView) StartTest.find(v, TextView.class)).getText());
        assertTrue("tooltip shown", shown);
    }

    /** An uncaught crash is kept and offered at the next start. */
    @Test
    public void crashReportOfferedAtNextStart() throws Exception {
        Screen s = new Screen();
        // The crash goes through the default uncaught-exception handler that the app has in place,
        // without actually throwing.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        new Screen();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) Screen.dialog();
        assertEquals(s.activity.getString(R.string.dlg_crash_report),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Once the crash offer is showing, no REPORT_FILE may remain in the files directory.
        assertFalse(new File(s.activity.getFilesDir(), TopExceptionHandler.REPORT_FILE).exists());
    }
}
