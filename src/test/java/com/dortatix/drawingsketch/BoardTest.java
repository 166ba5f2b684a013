/*
 * Drives the drawing board opened by DrawingBoard.open through real view clicks and synthetic
 * drags, and reads its private vectorData, selectedStrokes and selectionRect fields by reflection
 * to check the result. The static Utils.clipboardStrokes is shared across tests, so it is emptied
 * before each one. Tools are chosen with click, which prefers the copy of a button inside
 * editPanel2 and then runs pending main-looper work. Where a selection may still be floating,
 * tests call fix_drag_selection before counting strokes.
 */
package com.dortatix.drawingsketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.preference.PreferenceManager;

import com.dortatix.drawmindmaps.DrawingBoard;
import com.dortatix.drawmindmaps.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.xdty.preference.colorpicker.ColorPickerSwatch;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The drawing board's jobs, run from the main screen's topic. */
@RunWith(RobolectricTestRunner.class)
public class BoardTest {
    /**
     * The board's context, cast to reach views and preferences of the screen that hosts it.
     */
    private Activity activity;
    private VectorDrawableView board;

    @Before
    public void open() throws Exception {
        // The clipboard is static and outlives a test, so exact clipboard counts below depend on
        // this clear.
        Utils.clipboardStrokes.clear();
        board = DrawingBoard.open();
        activity = (Activity) board.getContext();
    }

    @SuppressWarnings("unchecked")
    private List<Layer> layers() throws Exception {
        // The field holds the board's live list, so the returned layers reflect every later change
        // without being fetched again.
        Field f = VectorDrawableView.class.getDeclaredField("vectorData");
        f.setAccessible(true);
        return (List<Layer>) f.get(board);
    }

    private List<Stroke> strokes() throws Exception {
        List<Stroke> all = new ArrayList<>();
        // Strokes are flattened in layer order, so an index into the result counts through the
        // bottom layer first.
        for (Layer layer : layers()) all.addAll(layer.strokes);
        return all;
    }

    private void click(int id) {
        // A button found inside editPanel2 wins over one with the same id elsewhere; the looper is
        // idled so clicks that post their work take effect before the next assert.
        View panel = activity.findViewById(R.id.editPanel2).findViewById(id);
        (panel != null ? panel : activity.findViewById(id)).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void stroke(float x0, float y0, float x1, float y1) {
        DrawingBoard.stroke(board, x0, y0, x1, y1);
    }

    /** The hard eraser removes a crossed stroke; the soft one cuts it in two. */
    @Test
    public void erasers() throws Exception {
        // Two horizontal strokes from x 40 to 240, at y 100 and y 200.
        stroke(40, 100, 240, 100);
        stroke(40, 200, 240, 200);
        assertEquals(2, strokes().size());

        click(R.id.toolEraser1);
        // A vertical drag at x 140 from y 60 to 140 crosses only the stroke at y 100, so the hard
        // eraser takes the count from 2 to 1.
        stroke(140, 60, 140, 140);
        assertEquals(1, strokes().size());

        // The long click switches that eraser to soft mode, stored under the EraserSoft0
        // preference.
        activity.findViewById(R.id.toolEraser1).performLongClick();
        assertEquals("Soft Eraser", ShadowToast.getTextOfLatestToast());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("EraserSoft0", false));
        click(R.id.toolEraser1);
        // This drag crosses the remaining stroke at y 200; the soft eraser leaves two pieces,
        // taking the count from 1 to 2.
        stroke(140, 160, 140, 240);
        assertEquals(2, strokes().size());
    }

    /** A selection rectangle takes the strokes inside it; they are recoloured, move, cut, paste and undo. */
    @Test
    public void selectionCutPasteUndo() throws Exception {
        // A short stroke at y 100 spanning x 40 to 100, and one at y 200 spanning x 200 to 260.
        stroke(40, 100, 100, 100);
        stroke(200, 200, 260, 200);
        click(R.id.toolSelection);
        // The rectangle from (20, 80) to (120, 120) holds the first stroke and misses the second,
        // so one stroke is selected.
        stroke(20, 80, 120, 120);
        Field sel = VectorDrawableView.class.getDeclaredField("selectedStrokes");
        sel.setAccessible(true);
        assertEquals(1, ((List<?>) sel.get(board)).size());

        click(R.id.toolChangeColor);
        ((android.view.ViewGroup) activity.findViewById(R.id.toolsGroupPens)).getChildAt(2).performClick();
        int recoloured = 0;
        for (Stroke stroke : strokes())
            if (stroke.c == activity.getResources().getIntArray(R.array.default_pen_colors)[2]) recoloured++;
        assertEquals(1, recoloured);
        // The selection is made again after the colour change before it is dragged.
        click(R.id.toolSelection);
        stroke(20, 80, 120, 120);

        float before = ((List<Stroke>) sel.get(board)).get(0).points.get(0).x;
        // A drag that starts at (70, 100), on the selected stroke, moves the selection, so its
        // first point's x changes.
        stroke(70, 100, 90, 110);
        assertNotEquals(before, ((List<Stroke>) sel.get(board)).get(0).points.get(0).x);

        float moved = ((List<Stroke>) sel.get(board)).get(0).points.get(0).x;
        // The cut leaves one stroke on the clipboard and one on the board.
        click(R.id.btn_cut);
        assertEquals(1, Utils.clipboardStrokes.size());
        assertEquals(1, strokes().size());
        // Undoing the cut puts the stroke back where it was cut from.
        click(R.id.btn_undo);
        assertEquals(moved, ((List<Stroke>) sel.get(board)).get(0).points.get(0).x, 0.01f);
        // Redo repeats the cut, putting the stroke back on the clipboard.
        click(R.id.btn_redo);
        assertEquals(1, Utils.clipboardStrokes.size());
        // Pasting here empties the clipboard, per the assert.
        click(R.id.btn_paste);
        assertEquals(0, Utils.clipboardStrokes.size());
        // The pasted stroke is only counted as part of the layers once the floating selection is
        // fixed into them.
        board.fix_drag_selection();
        assertEquals(2, strokes().size());

        // Undo and redo of the paste move the count between 1 and 2, each checked after fixing the
        // selection.
        click(R.id.btn_undo);
        board.fix_drag_selection();
        assertEquals(1, strokes().size());
        click(R.id.btn_redo);
        board.fix_drag_selection();
        assertEquals(2, strokes().size());
    }

    /** Layers are added, hidden, selected and deleted from the panel; the last one stays. */
    @Test
    public void layersPanel() throws Exception {
        // The layers toolbar starts hidden and the switch shows it.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layersToolbar).getVisibility());
        click(R.id.layersPanelSwitch);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layersToolbar).getVisibility());
        // After adding a layer, the next stroke lands in layers().get(1), so the new layer becomes
        // the one drawn on.
        click(R.id.addLayer);
        assertEquals(2, layers().size());
        stroke(40, 100, 240, 100);
        assertEquals(1, layers().get(1).strokes.size());

        ListView list = activity.findViewById(R.id.layersListview);
        // Giving the list a size lets the adapter build rows inside it.
        list.measure(0, 0);
        list.layout(0, 0, 400, 400);
        // Row 1 of the list controls layers().get(0): the list shows layers top first, the reverse
        // of vectorData.
        View bottom = list.getAdapter().getView(1, null, list);
        ((CheckBox) bottom.findViewById(R.id.layerDisplayed)).setChecked(false);
        assertFalse(layers().get(0).visible);
        // Clicking row 0, which is the top layer, makes that layer the selected one again.
        list.getAdapter().getView(0, null, list).performClick();

        Layer top = layers().get(1);
        ((LayersLayout.LayersAdapter) list.getAdapter()).shift(0, 1);
        assertSame(top, layers().get(0));
        click(R.id.btn_undo);
        assertSame(top, layers().get(1));

        click(R.id.deleteLayer);
        assertEquals(1, layers().size());
        // A second delete leaves one layer, because the last layer is never removed.
        click(R.id.deleteLayer);
        assertEquals(1, layers().size());
    }

    /** A pen is picked, recoloured from the palette, and its width set in the width dialog. */
    @Test
    public void penToolbar() throws Exception {
        android.view.ViewGroup pens = activity.findViewById(R.id.toolsGroupPens);
        // Pen 1 draws in default_pen_colors[1] until recoloured.
        pens.getChildAt(1).performClick();
        stroke(40, 100, 240, 100);
        int[] colors = activity.getResources().getIntArray(R.array.default_pen_colors);
        assertEquals(colors[1], strokes().get(0).c);

        pens.getChildAt(1).performLongClick();
        ShadowLooper.idleMainLooper();
        // The palette dialog is found by its fragment tag; clicking its first swatch stores a new
        // colour under PenColor1 that later strokes use.
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("color_dialog_test");
        com.dortatix.drawmindmaps.Screen.find(dialog.getDialog().getWindow().getDecorView(), ColorPickerSwatch.class).performClick();
        int picked = PreferenceManager.getDefaultSharedPreferences(activity).getInt("PenColor1", 0);
        assertNotEquals(colors[1], picked);
        stroke(40, 200, 240, 200);
        assertEquals(picked, strokes().get(1).c);

        // The pen preview opens the width dialog; dragging its seek bar from 10% to 90% of its
        // width makes the third stroke wider than the second.
        activity.findViewById(R.id.toolPenPreview).performClick();
        ShadowLooper.idleMainLooper();
        SeekBar width = ShadowDialog.getLatestDialog().findViewById(R.id.dialogThicknessSeekbar);
        DrawingBoard.stroke(width, width.getWidth() * 0.1f, width.getHeight() / 2f, width.getWidth() * 0.9f, width.getHeight() / 2f);
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();
        stroke(40, 300, 240, 300);
        assertTrue(strokes().get(2).w > strokes().get(1).w);
    }

    /** Strokes sent by another app to the panned board land in its clipboard and paste inside their frame. */
    @Test
    @SuppressWarnings("unchecked")
    public void strokesFromAnotherApp() throws Exception {
        // Two strokes are copied as the payload, and the board is then panned so bm_x moves at
        // least 1 away from 0.
        stroke(40, 100, 240, 100);
        stroke(40, 200, 240, 200);
        List<Stroke> sent = new ArrayList<>(strokes());
        click(R.id.toolDragCanvas);
        stroke(100, 100, 300, 250);
        assertNotEquals(0f, board.bm_x, 1f);
        // The MIME type and the "Strokes" byte extra built by Stroke.writeStrokes form what the
        // board accepts from another app; newIntent hands it to the running screen.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("application/vectordrawingsketch-stream")
                .putExtra("Strokes", Stroke.writeStrokes(sent));
        com.dortatix.drawmindmaps.Start.controller.newIntent(intent);
        assertEquals(2, Utils.clipboardStrokes.size());
        assertEquals("2 strokes copied to the clipboard", ShadowToast.getTextOfLatestToast());
        click(R.id.btn_paste);
        Field sel = VectorDrawableView.class.getDeclaredField("selectedStrokes"), rect = VectorDrawableView.class.getDeclaredField("selectionRect");
        sel.setAccessible(true);
        rect.setAccessible(true);
        // The frame is copied and widened by 1 on each side for rounding. Each pasted stroke's
        // rectangle goes from board to view units as value * zoom + bm + half the view size; with
        // zoom 1, bm_x 30 and width 400, a left edge at 10 lands at 240.
        android.graphics.RectF frame = new android.graphics.RectF((android.graphics.RectF) rect.get(board));
        frame.inset(-1, -1);
        for (Stroke stroke : (List<Stroke>) sel.get(board)) {
            android.graphics.RectF r = stroke.getRect(null);
            assertTrue("pasted stroke inside its frame", frame.contains(r.left * board.zoom + board.bm_x + board.getWidth() / 2f,
                    r.top * board.zoom + board.bm_y + board.getHeight() / 2f, r.right * board.zoom + board.bm_x + board.getWidth() / 2f,
                    r.bottom * board.zoom + board.bm_y + board.getHeight() / 2f));
        }
        // After the paste is fixed in, the two original and two pasted strokes make 4.
        board.fix_drag_selection();
        assertEquals(4, strokes().size());
    }

    /** With the move tool a pinch zooms the board and shows the zoom dial; a tap resets it. */
    @Test
    public void zoomDialReset() throws Exception {
        // The drag tool is needed for a two-finger gesture to zoom rather than draw.
        click(R.id.toolDragCanvas);
        long t = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 150, 0));
        // Pointer index 1 is shifted into the pointer-down and pointer-up actions to mark the
        // second finger; the board's zoom must move away from 1 for the dial to appear.
        board.dispatchTouchEvent(com.dortatix.drawmindmaps.Screen.pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 150, 50));
        board.dispatchTouchEvent(com.dortatix.drawmindmaps.Screen.pinch(MotionEvent.ACTION_MOVE, 150, 150, 100));
        board.dispatchTouchEvent(com.dortatix.drawmindmaps.Screen.pinch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 150, 100));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 150, 0));
        // Runs posted work so the dial's visibility is updated before it is read.
        ShadowLooper.idleMainLooper();
        android.widget.TextView dial = activity.findViewById(R.id.tv_zoom_reset);
        assertEquals(View.VISIBLE, dial.getVisibility());
        assertNotEquals(1f, board.zoom, 0.01f);
        // A tap on the dial sets the zoom back to exactly 1.
        dial.performClick();
        assertEquals(1f, board.zoom, 0f);
    }

    /** Debug menu item 19 sends the clipboard's strokes to the drawing app. */
    @Test
    public void sendClipboardOut() throws Exception {
        stroke(40, 100, 240, 100);
        click(R.id.toolSelection);
        stroke(20, 80, 260, 120);
        // A long click on cut still leaves the one selected stroke on the clipboard.
        activity.findViewById(R.id.editPanel2).findViewById(R.id.btn_cut).performLongClick();
        assertEquals(1, Utils.clipboardStrokes.size());

        // Installs a package under that name so the debug item finds an app to send to.
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = "com.dortatix.vectordrawing";
        org.robolectric.Shadows.shadowOf(activity.getPackageManager()).installPackage(info);
        // DebugInfo2 is set to 3 before the debug menu item is sought.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("DebugInfo2", "3").commit();
        com.dortatix.drawmindmaps.Screen.menu(activity, "DEBUG - Send clipboard to vectord");
        // The started intent targets MainActivity of that package, and its "Strokes" bytes decode
        // back to the one clipboard stroke.
        Intent sent = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("com.dortatix.vectordrawing.MainActivity", sent.getComponent().getClassName());
        assertEquals(1, Stroke.readStrokes(sent.getByteArrayExtra("Strokes")).size());
    }
}
