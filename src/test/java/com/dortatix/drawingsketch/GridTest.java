/*
 * Renders the board with a chosen background pattern into a bitmap and checks that the empty board
 * draws more than one colour. The pattern is written to the default preferences before the board
 * opens, and the rendered bitmap is sampled on a three-pixel grid. The native graphics mode makes
 * drawing produce real pixels to count.
 */
package com.dortatix.drawingsketch;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import androidx.preference.PreferenceManager;

import com.dortatix.drawmindmaps.DrawingBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GridTest {

    /**
     * Returns how many different ARGB values appear among the sampled pixels; an empty board with
     * a plain background gives 1.
     */
    private static int distinctColours(String pattern) throws Exception {
        // commit, not apply, so the value is stored before the board reads it while opening.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("BackgroundPattern", pattern).commit();
        VectorDrawableView board = DrawingBoard.open();
        Bitmap bitmap = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
        board.draw(new Canvas(bitmap));
        java.util.Set<Integer> colours = new java.util.HashSet<>();
        // Every third pixel in each direction is sampled; a grid line narrower than the step could
        // fall between samples.
        for (int x = 0; x < bitmap.getWidth(); x += 3)
            for (int y = 0; y < bitmap.getHeight(); y += 3) colours.add(bitmap.getPixel(x, y));
        return colours.size();
    }

    /** With a graph-paper background the empty board shows grid lines. */
    @Test
    public void graphPaperBackground() throws Exception {
        int colours = distinctColours("2");
        assertTrue("grid colours " + colours, colours > 1);
    }
}
