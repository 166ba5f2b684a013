package com.dortatix.drawingsketch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import java.util.Collections;
import java.util.List;

public class VectorDrawableView extends View {

    // ZOOM
    public interface DrawingBoardListener {
        void zoom_on(float factor);
        void zoom_off();
    }

    public interface ButtonBackclickListener {
        public void select();
    }

    public interface IGiveNewName {
        public String newName();
    }

    protected float zoom = 1;

    private List<Layer> vectorData;

    private DrawingBoardListener network_listener;

    private LayersLayout layersPanel;

    protected float draw_map_ratio;

    /**
     * Stores the visibility that was applied. Undo applies the opposite and redo reapplies it,
     * both without recording.
     */
    public class UndoLayerVisibility implements UndoAction {
        private final int index;
        private final boolean visible;

        UndoLayerVisibility(final int index, final boolean visible) {
            this.index = index;
            this.visible = visible;
        }

        @Override
        public void undo() {
            switchLayerVisibility(/*does not record*/false, index, !visible);
        }

        @Override
        public void redo() {
            switchLayerVisibility(/*does not record*/false, index, visible);
        }
    }

    public void switchLayerVisibility(boolean recordUndo, int index, boolean visible) {
        if (index < vectorData.size()) {
            // The drag selection is settled before the active layer's visibility changes.
            if (getActiveLayerIndex() == index)
                fix_drag_selection();
            final Layer layer = vectorData.get(index);
            layer.visible = visible;
            // When the change is recorded the layers panel is not refreshed here; only undo/redo
            // replays update the list.
            if (recordUndo)
                undoManager.addAction(new UndoLayerVisibility(index, visible));
            else
                if (layersPanel != null)
                layersPanel.updateList(vectorData);
            if (display_debug_info >= 5)
                Toast.makeText(context, "Layer " + (layer.visible ? "displayed" : "hidden") + ": " + layer.name, Toast.LENGTH_LONG).show();
            renderScreen();
        }
    }

    /**
     * Swaps the active layer with its neighbour above (up) or below (down). nextIdx is the lower
     * index of the pair.
     */
    private void moveLayer(boolean like_top) {
        final int currentIdx = getActiveLayerIndex();
        int nextIdx;
        if (like_top) {
            nextIdx = currentIdx;   // swap with the layer above
        } else {
            nextIdx = currentIdx - 1;   // swap with the layer below
        }
        // Both indices of the pair must exist, so the bottom layer cannot go down and the top
        // layer cannot go up.
        if (nextIdx < 0 || nextIdx + 1 >= vectorData.size()) {
            return;
        }
        final List<Layer> subList = vectorData.subList(nextIdx, nextIdx + 2);
        // Rotating a two-element view by -1 swaps the pair. The subList writes through to
        // vectorData.
        Collections.rotate(subList, -1);
        if (layersPanel != null) {
            layersPanel.updateList(vectorData);
            // The selection follows the moved layer to its new index.
            int activeIdx = currentIdx + (like_top ? 1 : -1);
            layersPanel.selectLayer(activeIdx);
        }
        renderScreen();
    }

    public void moveLayerUp() {
        moveLayer(true);
    }

    public void moveLayerDown() {
        moveLayer(false);
    }

    public class UndoMoveLayers implements UndoAction {
        private final int oldIndex;
        private final int newIndex;

        UndoMoveLayers(int oldIndex, int newIndex) {
            this.oldIndex = oldIndex;
            this.newIndex = newIndex;
        }

        @Override
        public void undo() {
            moveLayers(false, newIndex, oldIndex);
        }

        @Override
        public void redo() {
            moveLayers(false, oldIndex, newIndex);
        }
    }

    private void moveLayers(int oldIndex, int newIndex) {
        moveLayers(true, oldIndex, newIndex);
    }

    /**
     * Remove-then-insert means newIndex counts positions after the layer is taken out. The same
     * call with the indices swapped undoes it.
     */
    private void moveLayers(boolean fromkeyboard, int oldIndex, int newIndex) {
        // Only direct calls record undo. Undo and redo replay with false so they do not push new
        // actions.
        if (fromkeyboard) {
            undoManager.addAction(new UndoMoveLayers(oldIndex, newIndex));
        }
        int activeIndex = getActiveLayerIndex();
        Log.d("MyApp", String.format(Utils.LCLFMT, "layers %d --> %d /// %d", oldIndex, newIndex, activeIndex));
        final Layer layer = vectorData.get(oldIndex);
        vectorData.remove(oldIndex);
        vectorData.add(newIndex, layer);
        if (layersPanel != null) {
            if (oldIndex == activeIndex) {
                Log.d("MyApp", "active layer moved");
                layersPanel.selectLayer(newIndex);
            } else {
                // The moved layer passed the active one, so the active layer slides one place.
                // Example: old 1, new 3, active 2 leaves the active layer at 1.
                if (oldIndex < activeIndex && activeIndex <= newIndex) {
                    Log.d("MyApp", "layers moved through active layer down");
                    layersPanel.selectLayer(activeIndex - 1);
                } else
                if (newIndex <= activeIndex && activeIndex < oldIndex) {
                    Log.d("MyApp", "layers moved through active layer up");
                    layersPanel.selectLayer(activeIndex + 1);
                } else {
                    Log.d("MyApp", "layers moved on one side");
                }
            }
        }
        renderScreen();
    }

    /**
     * Uses the committed zoom, not interm_zoom, to choose the call. Only a zoom of exactly 1
     * reports zoom_off.
     */
    private void report_zoom_to_parent(float interm_zoom) {
        if (network_listener != null) {
            if (zoom != 1) {
                network_listener.zoom_on(interm_zoom);
            } else {
                network_listener.zoom_off();
            }
        }
    }

    // ---THE NETWORK
    public void setSketchEvents(DrawingBoardListener listener) {
        network_listener = listener;
    }

    // ---SKETCH INTERFACE---

    private Utils.ButtonCallbackListener selectionClearCallback = null;
    private Utils.ButtonCallbackListener cutCallback = null;
    private Utils.ButtonCallbackListener pasteCallback = null;
    private Utils.ButtonCallbackListener undoCallback = null;
    private Utils.ButtonCallbackListener redoCallback = null;

    public void setSelectionClearCallback(Utils.ButtonCallbackListener callbackSelectionClear) {
        this.selectionClearCallback = callbackSelectionClear;
    }

    public void setCutCallback(Utils.ButtonCallbackListener callbackCut) {
        this.cutCallback = callbackCut;
    }

    public void setPasteCallback(Utils.ButtonCallbackListener callbackPaste) {
        this.pasteCallback = callbackPaste;
    }

    public void setUndoCallback(Utils.ButtonCallbackListener callbackUndo) {
        this.undoCallback = callbackUndo;
    }

    public void setRedoCallback(Utils.ButtonCallbackListener callbackRedo) {
        this.redoCallback = callbackRedo;
    }

    /**
     * Each rule assigns the same field as its matching setter, so whichever was called last wins.
     */
    public EditPanel.EnableRule getEnableRuleCut() {
        return new EditPanel.EnableRule() {
            @Override
            public void setCallback(Utils.ButtonCallbackListener callback) {
                VectorDrawableView.this.cutCallback = callback;
            }
        };
    }

    public EditPanel.EnableRule getEnableRulePaste() {
        return new EditPanel.EnableRule() {
            @Override
            public void setCallback(Utils.ButtonCallbackListener callback) {
                VectorDrawableView.this.pasteCallback = callback;
            }
        };
    }

    public EditPanel.EnableRule getEnableRuleUndo() {
        return new EditPanel.EnableRule() {
            @Override
            public void setCallback(Utils.ButtonCallbackListener callback) {
                VectorDrawableView.this.undoCallback = callback;
            }
        };
    }

    public EditPanel.EnableRule getEnableRuleRedo() {
        return new EditPanel.EnableRule() {
            @Override
            public void setCallback(Utils.ButtonCallbackListener callback) {
                VectorDrawableView.this.redoCallback = callback;
            }
        };
    }

    public void set_pen_friendly(boolean friendly) {

    }

    // ---irregular

    ButtonBackclickListener selectionSwitchListener;
    public void setSelectionSwitchListener(ButtonBackclickListener listener) {
        selectionSwitchListener = listener;
    }

    protected Context context;

    /**
     * Dimensions are in screen coordinates and skip the first point of each stroke. They stay
     * infinite if no stroke has two points.
     */
    public void showInfo() {
        Rect rect = getScreenRect();
        RectF dimensions = new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
        int strokes_counter = 0;
        int lines_counter = 0;
        int lines_ok_counter = 0;
        Stroke stroke;
        for (Layer layer : vectorData) {
            strokes_counter += layer.strokes.size();
            // --- count lines
            for (int j = 0; j < layer.strokes.size(); j++) {
                stroke = layer.strokes.get(j);
                if (stroke.points.size() > 1) {
                    StrokePoint pprev = stroke.points.get(0);
                    StrokePoint ppoint;
                    float prevX = absolute_to_screen(pprev.x, bm_x, zoom, width);
                    float prevY = absolute_to_screen(pprev.y, bm_y, zoom, height);
                    float p = pprev.p;

                    for (int i = 1; i < stroke.points.size(); i++) {
                        ppoint = stroke.points.get(i);
                        float x = absolute_to_screen(ppoint.x, bm_x, zoom, width);
                        float y = absolute_to_screen(ppoint.y, bm_y, zoom, height);
                        // ---dimensions
                        if (dimensions.left > x) {
                            dimensions.left = x;
                        }
                        if (dimensions.right < x) {
                            dimensions.right = x;
                        }
                        if (dimensions.top > y) {
                            dimensions.top = y;
                        }
                        if (dimensions.bottom < y) {
                            dimensions.bottom = y;
                        }
                        p = ppoint.p;

                        // A segment counts as on screen when it crosses the view rectangle, even
                        // if both ends lie outside.
                        if (segmentCrossesRect(rect, prevX, prevY, x, y)) {
                            lines_ok_counter++;
                        }
                        // count how many lines are painted
                        lines_counter++;
                        prevX = x;
                        prevY = y;
                    }
                }
            }
        }
        String message = "";
        message += String.format(Utils.LCLFMT, "---file %s,\n", drawingName);
        message += String.format(Utils.LCLFMT, "strokes %d,\n", strokes_counter);
        message += String.format(Utils.LCLFMT, "lines: total %d, on screen %d\n", lines_counter, lines_ok_counter);
        message += String.format(Utils.LCLFMT, "---dimensions \n(%.2f, %.2f)\n(%.2f, %.2f)\n", dimensions.left, dimensions.top, dimensions.right, dimensions.bottom);
        message += String.format(Utils.LCLFMT, "---shift (%.0f, %.0f) zoom(%.4f)\n", bm_x, bm_y, zoom);
        message += String.format(Utils.LCLFMT, "screen (%d, %d)\n", width, height);
        DisplayMetrics metrics1 = context.getResources().getDisplayMetrics();
        message += String.format(Utils.LCLFMT, "dpi=%d ratio=%.2f\n", metrics1.densityDpi, draw_map_ratio);
        message += String.format(Utils.LCLFMT, "---layers %d,\n", vectorData.size());
        int layerNum = 1;
        for (Layer layer : vectorData) {
            message += String.format(Utils.LCLFMT, "%d [%s] %s %d %s\n", layerNum++, layer.name, layer.visible ? "visible" : "hidden", layer.strokes.size(), layer.equals(getActiveLayer()) ? "<<" : "");
        }
        new AlertDialog.Builder(context)
                .setTitle("Topic info")
                .setMessage(message)
                .create().show();
    }

    // ---IMAGE
    private void storeImage(Bitmap image) {

    }

    protected EmbeddedObject getSelectedEmbeddedObject()
    {
        return null;
    }

    protected boolean processDragEmbeddedObject(int mode, float x, float y, MotionEvent event)
    {
        return false;
    }

    protected EmbeddedObject isEmbeddedObjectDragged(float x, float y)
    {
        return null;
    }

    protected void repaintEmbeddedObjects(float interm_zoom, float zx, float zy) {

    }

    protected void dynamicRepaintEmbeddedObjects(float interm_zoom, float zx, float zy) {

    }


    protected boolean checkAnyEmbeddedObjectOnScreen(final PointF sketchPoint) {
        return false;
    }

    // ---VAR SELECTION
    private String drawingName = "points";

    private RectF selectionRect;
    private boolean selectionRectEmpty;
    private List<Stroke> selectedStrokes;

    private int display_debug_info;

    protected float bm_x;
    protected float bm_y;
    protected int width;
    protected int height;

    /**
     * Gives every stroke with tmpEraseId 0 a fresh id. The first pass scans all passed lists, so
     * new ids are unique across all of them. Example: existing ids 3 and 7 give a free id of 8,
     * and unnumbered strokes get 9, 10 and so on.
     */
    private void numerateStrokes(boolean clearMet, List<Stroke>... data) {
        int freeId = 0;
        for (final List<Stroke> strokes : data) {
            freeId = getINewId(freeId, strokes);
        }
        Stroke stroke;
        for (final List<Stroke> strokes : data) {
            for (int i = 0; i < strokes.size(); i++) {
                stroke = strokes.get(i);
                if (stroke.tmpEraseId == 0) {
                    stroke.tmpEraseId = ++freeId;
                }
                if (clearMet) {
                    stroke.tmpMetOnErase = false;    // clear erased
                }
            }
        }
    }

    /**
     * Returns a value at least as large as every tmpEraseId in the list, so the caller's
     * pre-increment always yields an unused id. Example: ids 4, 5 with freeId 0 give 5, and the
     * next new id is 6.
     */
    private int getINewId(int freeId, List<Stroke> strokes) {
        Stroke stroke;
        for (int i = 0; i < strokes.size(); i++) {
            stroke = strokes.get(i);
            if (freeId < stroke.tmpEraseId) {
                freeId = stroke.tmpEraseId + 1;
            }
        }
        return freeId;
    }

    private void removeById(List<Stroke> strokes, int id) {
        // Id 0 marks a stroke that was never numbered, so it is never used as a removal key.
        if (id != 0) {
            Stroke stroke;
            int i = 0;
            while (i < strokes.size()) {
                stroke = strokes.get(i);

                if (stroke.tmpEraseId == id) {
                    strokes.remove(stroke);     // do not change i because everything shifted
                } else {
                    i++;
                }
            }
        }
    }

    /**
     * Any current selection is settled before the active layer changes. The absolute rect is
     * mapped to screen space with the current pan and zoom.
     */
    private void makeSelection(Layer layer, RectF absRect, boolean selectStrokes) {
        fix_drag_selection();
        setActiveLayer(layer);
        selectionRect = absoluteToScreen(absRect);
        selectionRectEmpty = false;
        init_drag_selection(selectionRect, selectStrokes);
        setModeHard(3);
    }

    // remembers the ids of the selected strokes so the selection can be restored later
    private void saveSelection(List<Stroke> layerStrokes, List<Stroke> selected, List<Integer> savedIds) {
        // The layer and the selection are numbered together so that no selected stroke shares an
        // id with a layer stroke; restoreSelection matches by id alone.
        numerateStrokes(false, layerStrokes, selected);
        for (Stroke stroke : selected) {
            savedIds.add(stroke.tmpEraseId);
            Log.d("MyApp", "id " + String.valueOf(stroke.tmpEraseId));
        }
        Log.d("MyApp", "---to save total " + String.valueOf(savedIds.size()));
    }

    // moves the strokes with the saved ids from the layer back into the selection
    private void restoreSelection(Layer layer, RectF absRect, List<Integer> savedIds) {
        fix_drag_selection();
        setActiveLayer(layer);
        selectionRect = absoluteToScreen(absRect);
        selectionRectEmpty = false;
        selectedStrokes.clear();
        for (Integer id : savedIds) {
            for (int i = 0; i < layer.strokes.size(); i++) {
                Stroke stroke = layer.strokes.get(i);
                if (id.intValue() == stroke.tmpEraseId) {
                    selectedStrokes.add(stroke);
                    // Removing and then breaking at once keeps the shifted indices from skipping a
                    // stroke.
                    layer.strokes.remove(i);
                    Log.d("MyApp", "found id " + String.valueOf(stroke.tmpEraseId));
                    break;
                }
            }
        }
        Log.d("MyApp", "---to restore total " + String.valueOf(savedIds.size()));
        saveSelectionBitmap(selectionRect);
        feedbackSelectionButtons();
    }

    /*
         @ key mapping
     */

    private KeyMapping keyMapping;

    private void initKeymapping() {
        keyMapping = new KeyMapping();
        // move panel

        final float moveByCursorStep = 25.0f * getResources().getDisplayMetrics().density;

        keyMapping.addKey(1, "Up", KeyEvent.KEYCODE_DPAD_UP, 0, new KeyMapping.KeyAction() {
            @Override
            public void action() {
                // The pan adds straight to screen coordinates, so decreasing bm_y moves the
                // drawing up.
                bm_y -= moveByCursorStep;
                renderScreen();
            }
        });

        keyMapping.addKey(2, "", KeyEvent.KEYCODE_DPAD_DOWN, 0, new KeyMapping.KeyAction() {
            @Override
            public void action() {
                bm_y += moveByCursorStep;
                renderScreen();
            }
        });

        keyMapping.addKey(3, "", KeyEvent.KEYCODE_DPAD_LEFT, 0, new KeyMapping.KeyAction() {
            @Override
            public void action() {
                bm_x -= moveByCursorStep;
                renderScreen();
            }
        });

        keyMapping.addKey(4, "", KeyEvent.KEYCODE_DPAD_RIGHT, 0, new KeyMapping.KeyAction() {
            @Override
            public void action() {
                bm_x += moveByCursorStep;
                renderScreen();
            }
        });

        // zoom up

        keyMapping.addKey(5, "", KeyEvent.KEYCODE_EQUALS, 0, new KeyMapping.KeyAction() {
            @Override
            public void action() {
                // Zoom changes by a fixed factor, so one press of each zoom key returns to the
                // same zoom apart from float rounding.
                zoom *= 1.2f;
                renderScreen();
            }
        });

        // zoom down

        keyMapping.addKey(6, "", KeyEvent.KEYCODE_MINUS, 0, new KeyMapping.KeyAction() {
            @Override
            public void action() {
                zoom /= 1.2f;
                renderScreen();
            }
        });

    }

    public boolean processKeymapping(final KeyEvent event) {
        return keyMapping.processKeymapping(event);
    }

    // ---GRID COORDINATES
    private RectF screenToAbsolute(final RectF screenRect) {
        RectF rect = new RectF();
        rect.left = screen_to_absolute(screenRect.left, bm_x, zoom, width);
        rect.right = screen_to_absolute(screenRect.right, bm_x, zoom, width);
        rect.top = screen_to_absolute(screenRect.top, bm_y, zoom, height);
        rect.bottom = screen_to_absolute(screenRect.bottom, bm_y, zoom, height);
        return rect;
    }

    private RectF absoluteToScreen(RectF absRect) {
        RectF rect = new RectF();
        rect.left = absolute_to_screen(absRect.left, bm_x, zoom, width);
        rect.right = absolute_to_screen(absRect.right, bm_x, zoom, width);
        rect.top = absolute_to_screen(absRect.top, bm_y, zoom, height);
        rect.bottom = absolute_to_screen(absRect.bottom, bm_y, zoom, height);
        return rect;
    }

    private String gridIntToStr(int gridCoord) {
        return Integer.toString(gridCoord);
    }

    /**
     * Text that does not parse is passed to StrToInt with 0 as its default.
     */
    private int gridStrToInt(String textNum) {
        return Utils.StrToInt(textNum, 0);
    }

    // @SEND SYSTEM-WIDE
    public void sendSelectedStrokes(String packageName, String className) {
        if (!Utils.isPackageInstalled(packageName, context)) {
            Toast.makeText(context, "package " + packageName + " is not installed", Toast.LENGTH_LONG).show();
            return;
        }
        final List<Stroke> clipboardStrokes = Utils.clipboardStrokes;
        if (clipboardStrokes.size() == 0) {
            Toast.makeText(context, "no strokes to send", Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setPackage(packageName);
        intent.setClassName(packageName, packageName + className);
        intent.putExtra("Strokes", Stroke.writeStrokes(clipboardStrokes));
        // Must match the type that processIntent accepts.
        intent.setType("application/vectordrawingsketch-stream");
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
        ((Activity) context).startActivity(intent);
    }

    /**
     * Received strokes replace the clipboard contents. Any exception from parsing is caught and
     * shown as a toast rather than thrown.
     */
    public void processIntent(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();
        try {
            if (Intent.ACTION_SEND.equals(action) && type.equals("application/vectordrawingsketch-stream")){
                if (intent.hasExtra("Strokes")) {
                    byte[] bytess = intent.getByteArrayExtra("Strokes");

                    final List<Stroke> receivedStrokes = Stroke.readStrokes(bytess);
                    String message;

                    if (receivedStrokes.size() > 0) {
                        // ---get bounding box
                        RectF selRect = new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
                        RectF strokeRect;
                        for (Stroke stroke : receivedStrokes) {
                            strokeRect = stroke.getRect(null);
                            if (selRect.left > strokeRect.left) {
                                selRect.left = strokeRect.left;
                            }
                            if (selRect.right < strokeRect.right) {
                                selRect.right = strokeRect.right;
                            }
                            if (selRect.top > strokeRect.top) {
                                selRect.top = strokeRect.top;
                            }
                            if (selRect.bottom < strokeRect.bottom) {
                                selRect.bottom = strokeRect.bottom;
                            }
                        }
                        // ---add
                        Utils.clipboardSelectionRect = screenToAbsolute(selRect);
                        // The clipboard is emptied first so the received strokes are not appended
                        // to older ones.
                        Utils.clipboardStrokes.clear();
                        moveStrokes(receivedStrokes, Utils.clipboardStrokes, false);
                        // Tells the edit panel that there is now something to paste.
                        if (pasteCallback != null) {
                            pasteCallback.positive();
                        }
                        message = receivedStrokes.size() + " strokes copied to the clipboard";
                    } else {
                        message = "No strokes received";
                    }
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            }
        }
        catch (Exception e) {
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    public void loadStep2() {

    }

    /**
     * Screen = absolute * zoom + pan + half the display length. Example: absolute 10, zoom 2, pan
     * 5, width 100 gives 75.
     */
    protected static float absolute_to_screen(float absolute, float bm_coord, float zoom, float display_length) {
        return absolute * zoom + bm_coord + display_length / 2f;
    }

    /**
     * Solves absolute_to_screen for the pan, so base_absolute lands at the position given by the
     * first argument.
     */
    protected static float adjust_bm(float absolute, float base_absolute, float zoom, float display_length) {
        return absolute - base_absolute * zoom - display_length / 2f;
    }

    private double calcualte_mean_distance() {

        return 0;
    }


    // ---STROKE DRAWING

    protected static float screen_to_absolute(float screen_coord, float bm_coord, float zoom, float display_length) {
        // Inverse of absolute_to_screen, so zoom must be nonzero. Example: (75 - 5 - 50) / 2 = 10.
        return (screen_coord - bm_coord - display_length / 2f) / zoom;
    }

    /**
     * Linear in all three factors. Example: pressure 0.5, pen width 4, correction 1.5 give 3.
     */
    private static float pressureToWidth(float pressure, float pen_width, float correction) {
        return pressure * pen_width * correction;
    }

    protected UndoManager undoManager;
}
