package com.dortatix.drawingsketch;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.List;

public class VectorDrawableView2 extends View {

    public class ScreenLayout {
        public float x;
        public float y;
        public float zoom;
        public String grid;
        public int selectedLayer;
        public int lastDeviceDpi;
        public int drawingDpi;
    }

    static class PenState {
        int color;
        float requestedWidth;
        boolean eraserActive;
        boolean eraserSoft;

        static final String LAST_ERASER = "LastEraser";

        PenState(int newColor, float requestedWidth, boolean eraserActive, boolean eraserSoft) {
            this.color = newColor;
            this.requestedWidth = requestedWidth;
            this.eraserActive = eraserActive;
            this.eraserSoft = eraserSoft;
        }

        public static PenState load(SharedPreferences sharedPref) {
            // Reads and writes under the same LastEraser key as save(). With nothing stored, the
            // empty default is handed to Gson.
            String lastEraserJson = sharedPref.getString(LAST_ERASER, "");
            return Utils.gson.fromJson(lastEraserJson, PenState.class);
        }

        public void save(SharedPreferences sharedPref) {
            String state = Utils.gson.toJson(this);
            // apply() writes the preferences in the background without blocking the caller.
            sharedPref.edit().putString(LAST_ERASER, state).apply();
        }
    }

    protected Context context;
    private List<Layer> vectorData;
    private List<Stroke> selectedStrokes;
    private RectF selectionRect;
    private boolean selectionRectEmpty;
    private boolean selectionHardMode;
    protected Matrix matrixRough;
    protected Matrix matrixFine;
    private Utils.ButtonCallbackListener undoCallback;
    private Utils.ButtonCallbackListener redoCallback;
    private int display_debug_info;
    private boolean eraserSoft;
    float lastFocusX;
    float lastFocusY;

    public class UndoManager {
        private ArrayList<UndoAction> actions = new ArrayList<>();
        private int undoPostition = 0;
        private int undoLimit = 100;

        private UndoManager() {
        }

        public void addAction(UndoAction action) {
            // Drops every action after undoPostition so a new action discards the redo history.
            // When everything was undone (position -1), this empties the list.
            while (actions.size() > 0 && undoPostition < actions.size() - 1) {
                actions.remove(actions.size() - 1);
            }
            actions.add(action);
            // If more actions recorded, than limit, then cut the oldest ones
            while (actions.size() > undoLimit) {
                actions.remove(0);
            }
            undoPostition = actions.size() - 1;
            if (undoCallback != null)
                undoCallback.positive();
            if (redoCallback != null)
                redoCallback.negative();
        }

        public void undo() {
            if (canUndo()) {
                UndoAction action = actions.get(undoPostition);
                undoPostition--;
                action.undo();
                if (display_debug_info >= 5) {
                    String err = action.getClass().toString();
                    // The text starts at the first "$", showing just the nested class part of the
                    // name.
                    Toast.makeText(context, "undo " + err.substring(err.indexOf("$")), Toast.LENGTH_SHORT).show();
                }
                // After undoing, the selection recorded by the now-current entry is restored, so
                // the next undo acts on the strokes and rectangle that entry recorded.
                if (undoPostition >= 0) {
                    UndoAction actionn = actions.get(undoPostition);
                    if (actionn instanceof UndoSelect) {
                        ((UndoSelect) actionn).redo();
                    } else if (actionn instanceof UndoMoveSelection) {
                        ((UndoMoveSelection) actionn).reselectBeforeUndo();
                    } else if (actionn instanceof UndoTransformSelection) {
                        ((UndoTransformSelection) actionn).reselectBeforeUndo();
                    } else if (actionn instanceof UndoRotateSelection) {
                        ((UndoRotateSelection) actionn).reselectBeforeUndo();
                    }
                }
            }
            if (!canUndo() && undoCallback != null)
                undoCallback.negative();
            if (canRedo() && redoCallback != null)
                redoCallback.positive();
        }

        public void redo() {
            if (canRedo()) {
                undoPostition++;
                UndoAction action = actions.get(undoPostition);
                action.redo();
                if (display_debug_info >= 5) {
                    String err = action.getClass().toString();
                    Toast.makeText(context, "redo " + err.substring(err.indexOf("$")), Toast.LENGTH_SHORT).show();
                }
            }
            if (!canRedo() && redoCallback != null)
                redoCallback.negative();
            if (canUndo() && undoCallback != null)
                undoCallback.positive();
        }

        public boolean canUndo() {
            return actions.size() > 0 && undoPostition >= 0;
        }

        public boolean canRedo() {
            // True only when an entry exists after undoPostition. With an empty list this is
            // false, because undo() never moves the position below -1.
            return undoPostition + 1 <= actions.size() - 1;
        }

        public void setLimit(int limit) {
            undoLimit = limit;
        }

        /**
         * undoPostition is not reset here; canUndo() and canRedo() are false for an empty list,
         * and addAction() recomputes the position.
         */
        public void clear() {
            actions.clear();
            if (undoCallback != null)
                undoCallback.negative();
            if (redoCallback != null)
                redoCallback.negative();
        }
    }

    public interface UndoAction {
        void undo();

        void redo();
    }

    public class UndoStroke implements UndoAction {
        private final Layer layer;
        private final Stroke stroke;

        UndoStroke(Layer layer, Stroke stroke) {
            this.layer = layer;
            this.stroke = stroke;
        }

        @Override
        public void undo() {
            // UndoErase undo/redo puts copies back into the layer, so the original instance may
            // already have been replaced.
            if (layer.strokes.indexOf(stroke) >= 0) {
                layer.strokes.remove(stroke);
            } else {
                // The stroke instance is no longer in the layer, so remove it by its id
                removeById(layer.strokes, stroke.tmpEraseId);
            }
        }

        @Override
        public void redo() {
            layer.strokes.add(stroke);
        }
    }

    public class UndoChangeColor implements UndoAction {
        private Layer layer;
        private List<Stroke> originalStrokes;
        private final int newColor;
        private float newWidth;

        UndoChangeColor(Layer layer, List<Stroke> selectedStrokes, int color, float requestedWidth) {
            this.layer = layer;
            originalStrokes = new ArrayList<>();
            newColor = color;
            newWidth = requestedWidth;
            numerateStrokes(false, layer.strokes, selectedStrokes);
            // Copies keep the width and colour as they were before the change, for undo.
            for (Stroke s : selectedStrokes) {
                originalStrokes.add(new Stroke(s));
            }
        }

        @Override
        public void undo() {
            // Snapshots with tmpEraseId 0 are skipped; the others restore the old width and colour
            // to the layer stroke with the same id.
            for (Stroke stroke : originalStrokes) {
                if (stroke.tmpEraseId != 0) {
                    for (Stroke lstroke : layer.strokes) {
                        if (lstroke.tmpEraseId == stroke.tmpEraseId) {
                            lstroke.w = stroke.w;
                            lstroke.c = stroke.c;
                        }
                    }
                }
            }
        }

        @Override
        public void redo() {
            // Works on the view's current selection, not on the strokes captured in the
            // constructor.
            for (Stroke stroke : selectedStrokes) {
                stroke.w = newWidth;
                stroke.c = newColor;
            }
            fix_drag_selection();
        }
    }

    public class UndoClearSelection implements UndoAction {
        private final RectF lastSelectionRect;
        private final List<Stroke> lastSelectedStrokes;

        public UndoClearSelection(RectF selectionRect, List<Stroke> lastSelectedStrokes) {
            // Rectangles are kept in absolute coordinates so undo still lands right after the view
            // has been panned or zoomed; they are mapped back to screen coordinates when used.
            lastSelectionRect = screenToAbsolute(selectionRect);
            this.lastSelectedStrokes = new ArrayList<>();
            // Copied because the view's selection list is cleared and reused later.
            this.lastSelectedStrokes.addAll(lastSelectedStrokes);
        }

        @Override
        public void undo() {
            selectedStrokes.addAll(lastSelectedStrokes);
            selectionRect = absoluteToScreen(lastSelectionRect);
            selectionRectEmpty = false;
            saveSelectionBitmap(selectionRect);
            feedbackSelectionButtons();
            setModeHard(3);
        }

        @Override
        public void redo() {
            selectedStrokes.clear();
            fix_drag_selection();
        }
    }

    public class UndoSelect implements UndoAction {
        private final Layer layer;
        private final RectF lastSelectionRect;
        private final boolean selectionHardMode;

        public UndoSelect(Layer layer, RectF selectionRect, boolean selectionHardMode) {
            this.layer = layer;
            lastSelectionRect = screenToAbsolute(selectionRect);
            this.selectionHardMode = selectionHardMode;
        }

        @Override
        public void undo() {
            fix_drag_selection();
        }

        @Override
        public void redo() {
            makeSelection(layer, lastSelectionRect, selectionHardMode);
        }
    }

    public class UndoMoveSelection implements UndoAction {
        private final Layer layer;
        List<Integer> strokes;
        private float start_x;
        private float start_y;
        private float end_x;
        private float end_y;
        private RectF lastSelectionRect;

        UndoMoveSelection(float x, float y, Layer layer, List<Stroke> selectedStrokes) {
            start_x = x;
            start_y = y;
            this.layer = layer;
            strokes = new ArrayList<>();
            saveSelection(layer.strokes, selectedStrokes, strokes);
        }

        /**
         * lastSelectionRect is only set here, so this must be called before reselectBeforeUndo()
         * can restore the selection.
         */
        public void setEndPoint(float x, float y, RectF render_rect) {
            end_x = x;
            end_y = y;
            lastSelectionRect = screenToAbsolute(render_rect);
        }

        @Override
        public void undo() {
            // Shifts by the opposite of the move. Example: start (10, 20), end (40, 5) gives (-30,
            // 15) on undo and (30, -15) on redo.
            shiftSelection(start_x - end_x, start_y - end_y);
        }

        void reselectBeforeUndo() {
            restoreSelection(layer, lastSelectionRect, strokes);
        }

        @Override
        public void redo() {
            shiftSelection(-start_x + end_x, -start_y + end_y);
        }
    }

    public class UndoTransformSelection implements UndoAction {
        private final Layer layer;
        private final RectF originalSelectionRect;
        private final RectF finalSelectionRect;
        private final RectF transformationRect;
        List<Integer> strokes;

        public UndoTransformSelection(Layer layer, RectF originalSelectionRect, RectF finalSelectionRect, RectF transformationRect, List<Stroke> selectedStrokes) {
            this.layer = layer;
            this.originalSelectionRect = screenToAbsolute(originalSelectionRect);
            this.finalSelectionRect = screenToAbsolute(finalSelectionRect);
            this.transformationRect = screenToAbsolute(transformationRect);
            strokes = new ArrayList<>();
            saveSelection(layer.strokes, selectedStrokes, strokes);
        }

        @Override
        public void undo() {
            // Maps the transformed rectangle back onto the original one. redo() maps in the
            // opposite direction.
            Matrix matrix = getTransformMatrix(true, absoluteToScreen(transformationRect), absoluteToScreen(originalSelectionRect));
            transformSelectedStrokes(matrix);
            selectionRect.set(absoluteToScreen(originalSelectionRect));
            saveSelectionBitmap(selectionRect);
            renderScreen();
        }

        @Override
        public void redo() {
            Matrix matrix = getTransformMatrix(true, absoluteToScreen(originalSelectionRect), absoluteToScreen(transformationRect));
            transformSelectedStrokes(matrix);
            selectionRect.set(absoluteToScreen(finalSelectionRect));
            saveSelectionBitmap(selectionRect);
            renderScreen();
        }

        void reselectBeforeUndo() {
            restoreSelection(layer, finalSelectionRect, strokes);
        }
    }

    public class UndoRotateSelection implements UndoAction {
        private final Layer layer;
        private final double startAngle;
        private final double finishAngle;
        private final RectF originalSelectionRect;
        private final RectF finalSelectionRect;
        List<Integer> strokes;

        public UndoRotateSelection(Layer layer, double startAngle, double finishAngle, RectF originalSelectionRect, RectF finalSelectionRect, List<Stroke> selectedStrokes) {
            this.layer = layer;
            this.startAngle = startAngle;
            this.finishAngle = finishAngle;
            this.originalSelectionRect = screenToAbsolute(originalSelectionRect);
            this.finalSelectionRect = screenToAbsolute(finalSelectionRect);
            strokes = new ArrayList<>();
            saveSelection(layer.strokes, selectedStrokes, strokes);
        }

        @Override
        public void undo() {
            // Rotates from the finish angle back to the start angle around the final rectangle.
            // redo() rotates start to finish around the original one.
            Matrix matrix = getRotationMatrix(true, finishAngle, startAngle, absoluteToScreen(finalSelectionRect));
            transformSelectedStrokes(matrix);
            selectionRect = absoluteToScreen(originalSelectionRect);
            saveSelectionBitmap(selectionRect);
            renderScreen();
        }

        @Override
        public void redo() {
            Matrix matrix = getRotationMatrix(true, startAngle, finishAngle, absoluteToScreen(originalSelectionRect));
            transformSelectedStrokes(matrix);
            selectionRect = absoluteToScreen(finalSelectionRect);
            saveSelectionBitmap(selectionRect);
            renderScreen();
        }

        void reselectBeforeUndo() {
            restoreSelection(layer, finalSelectionRect, strokes);
        }
    }

    public class UndoAddLayer implements UndoAction {
        private final Layer layer;
        private final int index;

        UndoAddLayer(Layer layer, int index) {
            this.layer = layer;
            this.index = index;
        }

        @Override
        public void undo() {
            deleteLayer(false);
        }

        @Override
        public void redo() {
            addLayer(false, layer, index);
        }
    }

    public class UndoDeleteLayer implements UndoAction {
        private final List<Layer> vectorData;
        private final Layer layer;
        private final int index;

        /**
         * The index is read here, so this must be built while the layer is still in vectorData;
         * afterwards indexOf would give -1.
         */
        UndoDeleteLayer(List<Layer> vectorData, Layer layer) {
            this.vectorData = vectorData;
            this.layer = layer;
            index = vectorData.indexOf(layer);
        }

        @Override
        public void undo() {
            addLayer(false, layer, index);
        }

        @Override
        public void redo() {
            deleteLayer(false);
        }
    }

    public class UndoErase implements UndoAction {
        private Layer layer;
        private List<Stroke> initialStrokes;
        private List<Stroke> finalStrokes;

        /**
         * Numbers the strokes and snapshots copies of them all before erasing starts;
         * postProcessing() later trims the snapshot to what actually changed.
         */
        UndoErase(Layer layer) {
            this.layer = layer;
            initialStrokes = new ArrayList<>();
            finalStrokes = new ArrayList<>();
            numerateStrokes(true, layer.strokes);
            for (Stroke stroke : layer.strokes) {
                initialStrokes.add(new Stroke(stroke));
            }
            Log.d("MyApp", String.format(Utils.LCLFMT, "UndoErase start %s, %s", layer.strokes.toString(), initialStrokes.toString()));
        }

        @Override
        public void undo() {
            // Strokes touched by the eraser are swapped by tmpEraseId. Re-added copies are
            // appended, so they end up at the end of the layer's stroke list.
            for (Stroke full : finalStrokes) {
                removeById(layer.strokes, full.tmpEraseId);
            }
            layer.strokes.addAll(initialStrokes);
        }

        @Override
        public void redo() {
            for (Stroke full : initialStrokes) {
                removeById(layer.strokes, full.tmpEraseId);
            }
            layer.strokes.addAll(finalStrokes);
        }

        public void markDown(int id, Stroke original, Stroke clip) {
            original.tmpMetOnErase = true;
            if (clip != null)
                clip.tmpMetOnErase = true;
        }

        /**
         * Must run once erasing has finished and before any undo. Untouched strokes are matched to
         * their snapshot by tmpEraseId and dropped from initialStrokes. Strokes erased completely
         * are no longer in the layer, so they stay in initialStrokes and undo brings them back.
         */
        public void postProcessing(Layer layer) {
            Log.d("MyApp", String.format(Utils.LCLFMT, "UndoErase end1: %s", layer.strokes.toString()));
            numerateStrokes(false, layer.strokes);
            Log.d("MyApp", String.format(Utils.LCLFMT, "UndoErase end2: %s", layer.strokes.toString()));
            for (Stroke clipStroke : layer.strokes) {
                if (!clipStroke.tmpMetOnErase) {
                    removeById(initialStrokes, clipStroke.tmpEraseId);
                }
            }
            // Only strokes the eraser met, whether originals or clipped pieces, are recorded as
            // the result to restore on redo.
            for (Stroke clipStroke : layer.strokes) {
                if (clipStroke.tmpMetOnErase) {
                    finalStrokes.add(new Stroke(clipStroke));
                }
            }
            Log.d("MyApp", String.format(Utils.LCLFMT, "UndoErase end3: %s, %s", initialStrokes.toString(), finalStrokes.toString()));
        }
    }

    public class UndoCut implements UndoAction {
        private final Layer layer;
        private final RectF selectionRect;

        UndoCut(Layer layer, List<Stroke> selectedStrokes, RectF selectionRect) {
            this.layer = layer;
            this.selectionRect = new RectF(selectionRect);
        }

        @Override
        public void undo() {
            // Uses the view's current selectionHardMode, not the mode in effect when the cut was
            // recorded.
            makeSelection(layer, selectionRect, selectionHardMode);
            paste(false);
        }

        @Override
        public void redo() {
            setActiveLayer(layer);
            cut(false);
        }
    }

    public class UndoPaste implements UndoAction {
        private final Layer layer;
        private RectF selectionRect;

        UndoPaste(Layer layer, List<Stroke> selectedStrokes, RectF selectionRect) {
            this.layer = layer;
            this.selectionRect = new RectF(selectionRect);
        }

        @Override
        public void undo() {
            makeSelection(layer, selectionRect, selectionHardMode);
            cut(false);
        }

        @Override
        public void redo() {
            setActiveLayer(layer);
            paste(false);
        }

        /**
         * Replaced with the paste destination so undo selects the strokes where they landed.
         */
        public void updateSelectionRect(RectF pasteDestination) {
            selectionRect = new RectF(pasteDestination);
        }
    }

    public class UndoLayerVisibility implements UndoAction {
        private final int index;
        private final boolean visible;

        /**
         * visible is the state after the change; undo applies its opposite.
         */
        UndoLayerVisibility(int index, boolean visible) {
            this.index = index;
            this.visible = visible;
        }

        @Override
        public void undo() {
            switchLayerVisibility(false, index, !visible);
        }

        @Override
        public void redo() {
            switchLayerVisibility(false, index, visible);
        }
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
            // Undo moves the layer from newIndex back to oldIndex.
            moveLayers(false, newIndex, oldIndex);
        }

        @Override
        public void redo() {
            moveLayers(false, oldIndex, newIndex);
        }
    }

    private class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            lastFocusX = detector.getFocusX();
            lastFocusY = detector.getFocusY();

            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float[] nine = new float[9];
            matrixFine.getValues(nine);
            // Only MSCALE_X is read, since zoom is applied equally on both axes.
            float scaleX = nine[Matrix.MSCALE_X];
            float scaleFactor = detector.getScaleFactor();
            float finScale = scaleX * scaleFactor;
            // Keep the zoom between 0.1 and 10
            if (finScale < 0.1f)
                scaleFactor = 0.1f / scaleX;
            // Example: current scale 8 with factor 1.5 would give 12, so the factor becomes 10 / 8
            // = 1.25.
            if (10 < finScale)
                scaleFactor = 10f / scaleX;
            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();
            Matrix transformationMatrix = new Matrix();
            // Translating the focus to the origin, scaling, then translating back makes the zoom
            // happen around the fingers' focus point.
            transformationMatrix.postTranslate(-focusX, -focusY);
            transformationMatrix.postScale(scaleFactor, scaleFactor);
            transformationMatrix.postTranslate(focusX, focusY);
            // Both matrices get the same change so they stay in step.
            matrixFine.postConcat(transformationMatrix);
            matrixRough.postConcat(transformationMatrix);


            lastFocusX = focusX;
            lastFocusY = focusY;
            renderRough();
            return true;
        }
    }

    private class PanListener
            extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX/Y is the previous position minus the current one, so it is negated to make
            // the content follow the finger.
            matrixFine.postTranslate(-distanceX, -distanceY);
            matrixRough.postTranslate(-distanceX, -distanceY);
            renderRough();
            return true;
        }
    }

    protected class TargetXYZ {
        /**
         * Starts as no zoom and no offset.
         */
        public float zoom = 1;
        public float x = 0;
        public float y = 0;

        public TargetXYZ() {
        }
    }


    public interface DrawingBoardListener {
        void zoom_on(float pivotX);

        void zoom_off();
    }

    public interface ButtonBackclickListener {
        void select();
    }
}
