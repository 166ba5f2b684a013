/*
 * Drives the main mind-map screen from tests: the constructor launches the launcher activity
 * through Start.launch and keeps its NetworkView, and the other methods turn topics into screen
 * points and feed touch events to that view. Positions come from model coordinates scaled by the
 * map's zoom, shifted by its bm_x/bm_y offset and centred on the view. plusOf and collapseOf read
 * the view's private twidth by reflection to reach the buttons drawn beside a topic. Taps and long
 * presses move both the clock and the main looper forward, so timed gesture handling runs before
 * the next step. Static helpers open the main menu, return the latest dialog, build two-finger
 * events and search the view tree.
 */
package com.dortatix.drawmindmaps;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceManager;

import com.dortatix.drawmindmaps.data.Topic;
import com.dortatix.drawmindmaps.sketch.NetworkView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;

/** Test helpers: the user's gestures on the mind map and the dialogs they open. */
public class Screen {
    final Activity activity;
    final NetworkView network;

    Screen() throws Exception {
        activity = Start.launch();
        network = activity.findViewById(R.id.networkView1);
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    Topic root() {
        return network.getMindmap().main_topic;
    }

    /**
     * Maps a topic's absolute model position to view pixels as model times zoom, plus the map
     * offset, plus half the view size; e.g. x 100, zoom 2, bm_x 10 and width 1080 give 200 + 10 +
     * 540 = 750.
     */
    float[] at(Topic topic) {
        float zoom = network.getMindmap().zoom;
        return new float[] {
                topic.getAbsoluteX() * zoom + network.getMindmap().bm_x + network.getWidth() / 2f,
                topic.getAbsoluteY() * zoom + network.getMindmap().bm_y + network.getHeight() / 2f};
    }

    /** The "+" of the selected topic, where NetworkView draws it. */
    float[] plusOf(Topic topic) throws Exception {
        float[] p = at(topic);
        // A root has no parent and takes PI/2 (sin 1, cos about 0), so its "+" lies w straight to
        // the right; otherwise atan2(x, y) makes the offset (w·sin, w·cos) point the same way as
        // (topic.x, topic.y), e.g. x 3, y 4 gives (0.6w, 0.8w).
        double angle = topic.parent == null ? Math.PI / 2 : Math.atan2(topic.x, topic.y);
        // twidth is scaled by zoom, like the positions from at().
        float w = field("twidth") * network.getMindmap().zoom;
        return new float[] {(float) (p[0] + w * Math.sin(angle)), (float) (p[1] + w * Math.cos(angle))};
    }

    float[] collapseOf(Topic topic) throws Exception {
        float[] p = at(topic);
        // Mirrors plusOf on the opposite side; with no root case, x and y both 0 give atan2 0,
        // putting the point w straight above.
        double angle = Math.atan2(topic.x, topic.y);
        float w = field("twidth") * network.getMindmap().zoom;
        return new float[] {(float) (p[0] - w * Math.sin(angle)), (float) (p[1] - w * Math.cos(angle))};
    }

    float field(String name) throws Exception {
        // getDeclaredField sees only fields declared on NetworkView itself, not inherited ones,
        // and throws NoSuchFieldException for any other name.
        Field f = NetworkView.class.getDeclaredField(name);
        f.setAccessible(true);
        // Reflection boxes a primitive field, so any numeric field works and is widened to float.
        return ((Number) f.get(network)).floatValue();
    }

    void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0; the event goes straight to the
        // view, not through the window.
        network.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    void tap(float[] p) {
        touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
        touch(MotionEvent.ACTION_UP, p[0], p[1]);
        // 400 ms pass after the up, so delayed tap handling has run before the caller's next
        // gesture.
        idle(400);
    }

    void tap(Topic topic) {
        tap(at(topic));
    }

    /**
     * Sends only ACTION_DOWN and lets 1000 ms pass; no ACTION_UP follows, so the finger is still
     * down when this returns.
     */
    void longPress(float[] p) {
        touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
        idle(1000);
    }

    void idle(long ms) {
        // Moves the clock's wall time ms ahead, then runs main-looper tasks that fall due within
        // those ms.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + ms);
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Adds a child to the topic with a tap on its "+" (pref AddTopicSingleClick). */
    Topic addChild(Topic parent) throws Exception {
        // commit() writes synchronously, so the setting is in place before the taps below read it.
        prefs().edit().putBoolean("AddTopicSingleClick", true).commit();
        // The first tap selects the parent, since the "+" is drawn for the selected topic.
        tap(parent);
        tap(plusOf(parent));
        // Takes the last child as the new one; if the taps added nothing, an empty list throws
        // IndexOutOfBoundsException.
        return parent.children.get(parent.children.size() - 1);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        // Runs the work that the click posted to the main looper before the caller checks results.
        ShadowLooper.idleMainLooper();
    }

    /** Opens the main menu and picks the item with the given text. */
    public static void menu(Activity activity, String item) {
        activity.findViewById(R.id.btn_menu).performClick();
        ShadowLooper.idleMainLooper();
        // Takes the first ListView found depth-first in the latest dialog, which the menu button
        // is expected to have opened.
        android.widget.ListView list = find(dialog().getWindow().getDecorView(), android.widget.ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (item.equals(list.getAdapter().getItem(i).toString())) {
                // Uses a freshly made item view with position i and id i, as a real click on that
                // row would pass.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        // Fails the test, naming the missing item, when no row matches.
        throw new AssertionError("no menu item " + item);
    }

    static Dialog dialog() {
        // Null when no dialog has been shown in the current test.
        return ShadowDialog.getLatestDialog();
    }

    /** A two-finger event, the fingers half apart on either side of (x, y) on one line. */
    public static MotionEvent pinch(int action, float x, float y, float half) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The first pointer keeps the default id 0, so the two ids are 0 and 1.
        props[1].id = 1;
        MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
        a.x = x - half; a.y = y; b.x = x + half; b.y = y;
        long t = SystemClock.uptimeMillis();
        // Pointer count 2, meta and button state 0, precision 1 on both axes, and device, edge
        // flags, source and flags all 0; e.g. x 500, y 300, half 100 puts the fingers at (400,
        // 300) and (600, 300).
        return MotionEvent.obtain(t, t, action, 2, props, new MotionEvent.PointerCoords[] {a, b}, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Lets real time pass beyond the map's double-tap window, which it measures with the wall clock. */
    static void waitOutDoubleTap() throws InterruptedException {
        // Blocks real time; the 50 ms past the double-tap timeout puts the next tap clearly
        // outside the window.
        Thread.sleep(android.view.ViewConfiguration.getDoubleTapTimeout() + 50);
    }

    public static <T extends View> T find(View root, Class<T> cls) {
        // Returns the first match of a depth-first search, or null when there is none, since
        // casting null gives null.
        return cls.cast(StartTest.find(root, cls));
    }
}
