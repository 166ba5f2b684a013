/*
 * Stars two topics on the main screen, then opens the favourites activity through a long press on
 * the star button. The test first checks the two favourites drawn on that board. It then taps one,
 * jumps back to its source topic on the main screen, and finally deletes that favourite from a
 * second favourites activity. The main activity and FavActivity are driven by hand: the intent
 * captured from the long press builds both FavActivity instances, and the FavActivity's result is
 * fed back into the main activity. Private fields of the board and its embedded objects are read
 * by reflection to find where to tap.
 */
package com.dortatix.drawmindmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.dortatix.drawmindmaps.data.Topic;
import com.dortatix.drawmindmaps.sketch.VectorSketchWithEmbeddedObjects;
import com.dortatix.drawmindmaps.ui.FavActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    /**
     * A favourite is stored as "img_" plus the topic id plus the JSON suffix, in a "_favs" folder
     * beside the map folders under the root path.
     */
    private static File favFile(Topic topic) {
        return new File(Utils.getRootPath() + "_favs", "img_" + topic.id + Utils.SUFFIX_JSON);
    }

    /**
     * getDeclaredField finds only fields declared on exactly cls, not inherited ones. That is why
     * callers pass VectorDrawableView for zoom and bm_x, but VectorSketchWithEmbeddedObjects for
     * embeddedObjects.
     */
    private static Object get(Object o, Class<?> cls, String name) throws Exception {
        java.lang.reflect.Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** A starred topic shows on the favourites board, leads back to its source topic, and can be removed. */
    @Test
    public void starBoardJumpBackRemove() throws Exception {
        // Committed before the Screen is created, so the setting is already stored when the
        // activity starts.
        Screen.prefs().edit().putBoolean("FunctionStar", true).commit();
        Screen s = new Screen();
        Topic a = s.addChild(s.root());
        // The assertion that follows shows that the click stars the topic just added, a.
        s.click(R.id.btn_mark_fav);
        assertEquals(s.activity.getString(R.string.toast_fav_added), ShadowToast.getTextOfLatestToast());
        assertTrue(favFile(a).exists());
        Topic b = s.addChild(s.root());
        s.click(R.id.btn_mark_fav);

        s.activity.findViewById(R.id.btn_mark_fav).performLongClick();
        // The long press starts FavActivity for a result. This intent is kept because it builds
        // both FavActivity instances and matches the result when it is delivered back.
        Intent started = shadowOf(s.activity).getNextStartedActivityForResult().intent;
        // Pausing the main activity mirrors what the system does when another activity comes to
        // the front; it is resumed once the result has arrived.
        Start.controller.pause();
        assertEquals(FavActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<FavActivity> fav = Robolectric.buildActivity(FavActivity.class, started).setup();
        ShadowLooper.idleMainLooper();
        VectorSketchWithEmbeddedObjects board = fav.get().findViewById(R.id.vectorView2);
        ViewGroup parent = (ViewGroup) board.getParent();
        int topics = 0;
        View marked = null;
        // Only children that contain a topicImg count as favourites. Each one's margins must lie
        // inside the board's width and height, so none is placed off screen.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child.findViewById(R.id.topicImg) == null) continue;
            topics++;
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
            assertTrue("favourite on screen", lp.leftMargin >= 0 && lp.topMargin >= 0
                    && lp.leftMargin < board.getWidth() && lp.topMargin < board.getHeight());
            // The favourite whose selection shape is visible is the one belonging to the
            // long-pressed topic; it is the one tapped below.
            if (child.findViewById(R.id.topicShapeSelected).getVisibility() == View.VISIBLE) marked = child;
        }
        assertEquals(2, topics);
        assertNotNull("the long-pressed topic's favourite is marked", marked);

        // a tap selects it; the backward button leads to its topic on the main screen
        Object eo = null;
        // Finds the embedded object whose "view" field is the marked child view, so that its board
        // coordinates can be read.
        for (Object o : (java.util.List<?>) get(board, VectorSketchWithEmbeddedObjects.class, "embeddedObjects"))
            if (get(o, o.getClass(), "view") == marked) eo = o;
        float zoom = (Float) get(board, com.dortatix.drawingsketch.VectorDrawableView.class, "zoom");
        // Converts the object's centre from board units to view pixels: centre times zoom, plus
        // the bm_x offset, plus half the view width. For example, x 100 and width 40 at zoom 1
        // with bm_x 0 on an 800-pixel board give (100 + 20) * 1 + 0 + 400 = 520.
        float x = ((Float) get(eo, eo.getClass(), "x") + (Float) get(eo, eo.getClass(), "width") / 2) * zoom
                + (Float) get(board, com.dortatix.drawingsketch.VectorDrawableView.class, "bm_x") + board.getWidth() / 2f;
        float y = ((Float) get(eo, eo.getClass(), "y") + (Float) get(eo, eo.getClass(), "height") / 2) * zoom
                + (Float) get(board, com.dortatix.drawingsketch.VectorDrawableView.class, "bm_y") + board.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        // A DOWN and an UP 50 ms apart at the same point make a tap.
        board.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        board.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
        Object selected = get(board, VectorSketchWithEmbeddedObjects.class, "selectedEmbeddedObject");
        // The selected object's "object" field holds a FavTopic. Its ownId is the id of the topic
        // the favourite came from, which is what the main screen must select.
        String source = ((Topic.FavTopic) get(selected, selected.getClass(), "object")).ownId;
        fav.get().findViewById(R.id.btn_jump_backward).performClick();
        assertTrue(fav.get().isFinishing());
        // Delivers FavActivity's result intent to the main activity, keyed by the same intent that
        // started it.
        shadowOf(s.activity).receiveResult(started, Activity.RESULT_OK, shadowOf(fav.get()).getResultIntent());
        Start.controller.resume();
        assertEquals(source, s.network.get_selected_id());

        // A fresh FavActivity is built from the same intent. The earlier x and y are reused, which
        // relies on the favourite being laid out in the same place again.
        ActivityController<FavActivity> again = Robolectric.buildActivity(FavActivity.class, started).setup();
        board = again.get().findViewById(R.id.vectorView2);
        board.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        board.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
        again.get().findViewById(R.id.btn_trash).performClick();
        // The files are checked only after the pause.
        again.pause();
        // The source id decides which of a and b was removed, so the test holds whichever
        // favourite ended up marked.
        Topic removed = source.equals(a.id) ? a : b, kept = removed == a ? b : a;
        assertFalse(favFile(removed).exists());
        assertTrue(favFile(kept).exists());
    }
}
