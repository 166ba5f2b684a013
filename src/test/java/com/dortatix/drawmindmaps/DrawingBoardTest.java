/*
 * Checks that strokes drawn on a topic's board are written to disk when the board is closed,
 * whether by the system back key or by the board's own back button. Each test builds its own
 * Screen and topic and opens the board through DrawingBoard.open. It then checks that the board's
 * holder is hidden again and that the topic's files exist.
 */
package com.dortatix.drawmindmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dortatix.drawingsketch.VectorDrawableView;
import com.dortatix.drawmindmaps.data.Topic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DrawingBoardTest {

    /** The system back button closes the board too, and keeps what was drawn. */
    @Test
    public void systemBackKeepsStrokes() throws Exception {
        Screen s = new Screen();
        Topic topic = s.addChild(s.root());
        // The stroke runs from (50,50) to (150,150) and is dispatched straight to the view that
        // open returns, so it lands on the board and not on the map behind it.
        DrawingBoard.stroke(DrawingBoard.open(s, topic), 50, 50, 150, 150);
        s.activity.onBackPressed();
        s.idle(1000);
        assertEquals(View.INVISIBLE, s.activity.findViewById(R.id.fragment1_holder).getVisibility());
        // The base name is built for the bitmap file type, and getFilenameSuffix then turns it
        // into the vector file's path. The same pattern is used in the next test.
        String base = Utils.getFilenameBase(s.root().id, topic.id, Utils.FILETYPE_BITMAP, false);
        assertTrue(new File(Utils.getFilenameSuffix(base, Utils.FILETYPE_VECTOR)).exists());
    }

    /** A topic's board opens, takes strokes, saves them on back and shows them on the topic. */
    @Test
    public void drawAndCloseSavesAndShowsThumb() throws Exception {
        Screen s = new Screen();
        Topic topic = s.addChild(s.root());
        VectorDrawableView board = DrawingBoard.open(s, topic);
        // The holder must be visible before drawing; the check after closing then shows a real
        // change from VISIBLE to INVISIBLE.
        assertEquals(View.VISIBLE, s.activity.findViewById(R.id.fragment1_holder).getVisibility());
        DrawingBoard.stroke(board, 50, 50, 150, 150);
        DrawingBoard.stroke(board, 50, 150, 150, 50);
        s.click(R.id.btn_drawing_back2);
        s.idle(1000);

        String base = Utils.getFilenameBase(s.root().id, topic.id, Utils.FILETYPE_BITMAP, false);
        // The path itself is the assertion message, so a failure names the file that is missing.
        for (int type : new int[] {Utils.FILETYPE_VECTOR, Utils.FILETYPE_LAYOUT, Utils.FILETYPE_THUMBNAIL})
            assertTrue(Utils.getFilenameSuffix(base, type), new File(Utils.getFilenameSuffix(base, type)).exists());
        assertEquals(View.INVISIBLE, s.activity.findViewById(R.id.fragment1_holder).getVisibility());
        assertNotNull(topic.bitmap);
    }
}
