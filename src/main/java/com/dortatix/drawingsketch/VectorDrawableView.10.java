package com.dortatix.drawingsketch;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.List;

public class VectorDrawableView extends View {

    private List<Layer> vectorData;
    private boolean selectionRectEmpty;
    private RectF selectionRect;

    protected Context context;
    private Utils.ButtonCallbackListener undoCallback;
    private Utils.ButtonCallbackListener redoCallback;

    private List<Stroke> selectedStrokes;
    private boolean selectionHardMode;
    private boolean eraserSoft;

    public interface ButtonBackclickListener {
        void select();
    }

    public interface DrawingBoardListener {
        void zoom_on(float zoom);
        void zoom_off();
    }

    private int display_debug_info;


    public class UndoManager {
        private ArrayList<UndoAction> actions = new ArrayList<UndoAction>();
        private int undoPostition = 0;
        private int undoLimit = 100;

        public void addAction(UndoAction newItem){
            // Drop every entry after the current position, so a new action after some undos
            // discards the redo branch. For example, with 5 actions and position 2, indices 4 and
            // 3 are removed, the new item becomes index 3 and the position moves to 3.
            while (actions.size() > 0 && undoPostition < actions.size()-1) {
                actions.remove(actions.size()-1);
            }
            actions.add(newItem);
            // Oldest entries go first. A lower limit set through setLimit only trims the list on
            // the next addAction.
            while (actions.size() > undoLimit) {
                actions.remove(0);
            }
            undoPostition = actions.size()-1;
            if(undoCallback!=null)
                undoCallback.positive();
            if(redoCallback!=null)
                redoCallback.negative();
        }
        public void undo (){
            if (canUndo()) {
                UndoAction item = actions.get(undoPostition);
                // The position always points at the last applied action, so it is moved back
                // before undoing. After the first action is undone it is -1.
                undoPostition--;
                item.undo();
                if (display_debug_info >= 5) {
                    String s = item.getClass().toString();
                    // Every UndoAction here is an inner class, so its name contains "$". A name
                    // without it would give indexOf -1 and make substring throw.
                    s = s.substring( s.indexOf("$"));
                    Toast.makeText(context,"undo "+s,Toast.LENGTH_SHORT).show();
                }

                // The position now points at the action still in effect. Re-applying its selection
                // puts the selection back in the state that action left, because the undone action
                // may have changed or cleared it.
                if(undoPostition>=0) {
                    UndoAction nextItem = actions.get(undoPostition);
                    if (nextItem instanceof UndoSelect)
                        ((UndoSelect) nextItem).redo();
                    else if (nextItem instanceof UndoMoveSelection)
                        ((UndoMoveSelection) nextItem).reselectBeforeUndo();
                    else if (nextItem instanceof UndoTransformSelection)
                        ((UndoTransformSelection) nextItem).reselectBeforeUndo();
                    else if (nextItem instanceof UndoRotateSelection)
                        ((UndoRotateSelection) nextItem).reselectBeforeUndo();
                }
            }
            if(!canUndo() && undoCallback!=null)
                undoCallback.negative();
            if(canRedo() && redoCallback!=null)
                redoCallback.positive();

        }
        public void redo(){
            if(canRedo()) {
                undoPostition++;
                UndoAction item = actions.get(undoPostition);
                item.redo();
                if (display_debug_info >= 5) {
                    String s = item.getClass().toString();
                    s = s.substring( s.indexOf("$"));
                    Toast.makeText(context,"redo "+s,Toast.LENGTH_SHORT).show();
                }
            }
            if(!canRedo() && redoCallback!=null)
                redoCallback.negative();
            if(canUndo() && undoCallback!=null)
                undoCallback.positive();
        }

        public boolean canUndo() {
            return(actions.size() > 0 && undoPostition >= 0);
        }
        public boolean canRedo() {
            // Redo is possible only while there is an entry after the current position.
            return(undoPostition+1 <= actions.size()-1);
        }

        private UndoManager(){

        }

        public void setLimit(int limit) {
            undoLimit  = limit;
        }

        public void clear() {
            // Both buttons are disabled, because no action is left to undo or redo.
            actions.clear();
            if(undoCallback!=null)
                undoCallback.negative();
            if(redoCallback!=null)
                redoCallback.negative();
        }
    }

    public interface UndoAction {
        void undo();
        void redo();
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
            // Undo moves the layer back by swapping source and destination.
            VectorDrawableView.this.moveLayers(false, newIndex, oldIndex);
        }

        @Override
        public void redo() {
            VectorDrawableView.this.moveLayers(false, oldIndex, newIndex);
        }
    }

    public class UndoLayerVisibility implements UndoAction {
        private final int index;
        private final boolean visible;

        UndoLayerVisibility(int index, boolean visible) {
            this.index = index;
            this.visible = visible;
        }

        @Override
        public void undo() {
            // The stored value is the visibility after the change, so undo applies its opposite.
            VectorDrawableView.this.switchLayerVisibility(false, index, !visible);
        }

        @Override
        public void redo() {
            VectorDrawableView.this.switchLayerVisibility(false, index, visible);
        }
    }

    public class UndoDeleteLayer implements UndoAction {
        private final List<Layer> vectorData;
        private final Layer layer;
        private final int index;

        /**
         * The index is looked up here, so this must be created while the layer is still in
         * vectorData. Otherwise indexOf gives -1.
         */
        UndoDeleteLayer(List<Layer> vectorData, Layer layer) {
            this.vectorData = vectorData;
            this.layer = layer;
            this.index = vectorData.indexOf(layer);
        }

        @Override
        public void undo() {
            VectorDrawableView.this.addLayer(false, layer, index);
        }

        @Override
        public void redo() {
            VectorDrawableView.this.deleteLayer(false);
        }
    }

    public class UndoAddLayer implements UndoAction {
        private final Layer layer;
        private final int index;

        UndoAddLayer(Layer layer, int i) {
            this.layer = layer;
            this.index = i;
        }

        @Override
        public void undo() {
            VectorDrawableView.this.deleteLayer(false);
        }

        @Override
        public void redo() {
            VectorDrawableView.this.addLayer(false,layer,index);
        }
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
            if (layer.strokes.indexOf(stroke) >= 0) {
                layer.strokes.remove(stroke);
            } else {
                // The same stroke object may no longer be in the layer, because erase undo/redo
                // puts back copies. Those copies keep tmpEraseId, so the stroke is found by id
                // instead.
                removeById(layer.strokes, stroke.tmpEraseId);
            }
        }

        @Override
        public void redo() {
            layer.strokes.add(stroke);
        }
    }

    public class UndoErase implements UndoAction {

        private Layer layer;
        private List<Stroke> initialStrokes, finalStrokes;

        /**
         * This must be built before erasing starts. It numbers the layer's strokes and copies them
         * as they were, so postProcessing can later match them by tmpEraseId.
         */
        UndoErase(Layer layer) {
            this.layer = layer;

            initialStrokes = new ArrayList<>();
            finalStrokes = new ArrayList<>(); // Strokes will be added during postProcessing

            numerateStrokes(true, layer.strokes);
            for (Stroke s : layer.strokes)
                initialStrokes.add(new Stroke(s));

            Log.d("MyApp", String.format(Utils.LCLFMT,"UndoErase start %s, %s", layer.strokes.toString(), initialStrokes.toString()) );
        }

        @Override
        public void undo() {
            // Revert erasing
            for (Stroke s : finalStrokes)
                removeById(layer.strokes, s.tmpEraseId);
            // Restored strokes are appended, so they end up after the untouched strokes, not in
            // their old positions.
            layer.strokes.addAll(initialStrokes);
        }

        @Override
        public void redo() {
            // Redo erasing
            for (Stroke s : initialStrokes)
                removeById(layer.strokes, s.tmpEraseId);
            layer.strokes.addAll(finalStrokes);
        }

        // Marks the strokes as touched by the eraser
        public void markDown(int ind, Stroke dest, Stroke src) {
            dest.tmpMetOnErase = true;
            if (src != null)
                src.tmpMetOnErase = true;
        }

        /**
         * Call this once erasing has finished. Copies of strokes the eraser never touched are
         * dropped from initialStrokes, so undo and redo only swap touched strokes. For example,
         * with A, B and C where only B was touched, initialStrokes keeps only B's copy.
         */
        public void postProcessing(Layer layer) {
            Log.d("MyApp", String.format(Utils.LCLFMT,"UndoErase end1: %s", layer.strokes.toString()));

            numerateStrokes(false, layer.strokes);

            Log.d("MyApp", String.format(Utils.LCLFMT,"UndoErase end2: %s", layer.strokes.toString()));

            // Remove all untouched strokes
            for (Stroke s : layer.strokes)
                if (!s.tmpMetOnErase)
                    removeById(initialStrokes, s.tmpEraseId);

            // Work out final strokes
            for (Stroke s : layer.strokes)
                if (s.tmpMetOnErase)
                    finalStrokes.add(new Stroke(s));

            Log.d("MyApp", String.format(Utils.LCLFMT,"UndoErase end3: %s, %s",  initialStrokes.toString(), finalStrokes.toString()));
        }
    }

    public class UndoChangeColor implements UndoAction {

        private Layer layer;
        private List<Stroke> originalStrokes;
        private final int newColor;
        private float newWidth;

        UndoChangeColor(Layer layer, List<Stroke> strokes, int newColor, float newWidth) {
            this.layer = layer;
            originalStrokes = new ArrayList<>();
            this.newColor = newColor;
            this.newWidth = newWidth;

            // Originals are matched by tmpEraseId rather than by reference, so the colour can be
            // restored even when stroke objects were swapped for copies.
            numerateStrokes(false, layer.strokes, strokes); // find and set up 'tmpEraseId'
            for (Stroke s : strokes)
                originalStrokes.add(new Stroke(s));
        }

        @Override
        public void undo() {
            // Revert changing of the colour
            for (Stroke s : originalStrokes)
                if (s.tmpEraseId != 0)
                    for (Stroke ss : layer.strokes)
                        if (ss.tmpEraseId == s.tmpEraseId) {
                            ss.w = s.w;
                            ss.c = s.c;
                        }
        }

        @Override
        public void redo() {
            // Redo changing of the colour
            for (Stroke s : selectedStrokes) {
                s.w = newWidth;
                s.c = newColor;
            }
            fix_drag_selection();
        }
    }

    public class UndoClearSelection implements UndoAction {

        private final RectF lastSelectionRect;
        private final List<Stroke> lastSelectedStrokes;

        public UndoClearSelection(RectF lastSelectionRect, List<Stroke> lastSelectedStrokes) {
            // The rectangle is kept in absolute coordinates so it still fits after the view is
            // zoomed or panned. The stroke list is copied so later changes to the live selection
            // don't alter it.
            this.lastSelectionRect = screenToAbsolute(lastSelectionRect);
            this.lastSelectedStrokes = new ArrayList<>();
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
        private final RectF lastSelectionRect;
        private final boolean selectionHardMode;
        private final Layer layer;

        public UndoSelect(Layer layer, RectF selectionRect, boolean selectionHardMode) {
            this.layer = layer;
            // Stored in absolute coordinates, so redo rebuilds the same area whatever the zoom or
            // pan is by then.
            this.lastSelectionRect = screenToAbsolute(selectionRect);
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
        private float start_x;
        private float start_y;
        private float end_x;
        private float end_y;
        private RectF lastSelectionRect;
        private final Layer layer;
        List<Integer> strokes;

        UndoMoveSelection(float start_x, float start_y, final Layer layer, final List<Stroke> strokesFrom) {
            this.start_x = start_x;
            this.start_y = start_y;
            this.layer = layer;

            strokes = new ArrayList<>();
            // Strokes are recorded as a list of integers in the layer, so the selection can be
            // rebuilt later even if the selection list changes.
            saveSelection(layer.strokes, strokesFrom, strokes);
        }

        /**
         * This must be called when the drag ends and before any undo, redo or reselectBeforeUndo.
         * Until then the end point is 0,0 and lastSelectionRect is null.
         */
        public void setEndPoint(float x, float y, RectF selectionRect) {
            end_x = x;
            end_y = y;

            this.lastSelectionRect = screenToAbsolute(selectionRect);
        }

        @Override
        public void undo() {
            // For example, start (10,20) and end (40,25) give a shift of (-30,-5) here and (30,5)
            // in redo.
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
        private final RectF originalSelectionRect;
        private final RectF transformationRect;

        private final RectF finalSelectionRect;
        private final Layer layer;
        List<Integer> strokes;

        public UndoTransformSelection(final Layer layer, final RectF lastSelectionRect, final RectF finalSelectionRect, final RectF transformationRect, List<Stroke> strokesFrom) {
            this.layer = layer;
            this.originalSelectionRect = screenToAbsolute(lastSelectionRect);
            this.finalSelectionRect = screenToAbsolute(finalSelectionRect);
            this.transformationRect = screenToAbsolute(transformationRect);

            strokes = new ArrayList<>();
            saveSelection(layer.strokes, strokesFrom, strokes);
        }

        @Override
        public void undo() {
            // The rectangles are converted to screen coordinates only now, so the current zoom and
            // pan apply. Undo maps the transformed rectangle back onto the original one.
            transformSelectedStrokes(getTransformMatrix(true, absoluteToScreen(transformationRect), absoluteToScreen(originalSelectionRect)));

            selectionRect.set(absoluteToScreen(originalSelectionRect));
            saveSelectionBitmap(selectionRect);
            renderScreen();
        }

        @Override
        public void redo() {
            transformSelectedStrokes(getTransformMatrix(true, absoluteToScreen(originalSelectionRect), absoluteToScreen(transformationRect)));

            selectionRect.set(absoluteToScreen(finalSelectionRect));
            saveSelectionBitmap(selectionRect);
            renderScreen();
        }

        void reselectBeforeUndo() {
            restoreSelection(layer, finalSelectionRect, strokes);
        }
    }


    public class UndoRotateSelection implements UndoAction {
        private final double startAngle;
        private final double finishAngle;
        private final RectF originalSelectionRect;
        private final RectF finalSelectionRect;
        private final Layer layer;
        List<Integer> strokes;

        public UndoRotateSelection(final Layer layer, final double startAngle, final double finishAngle, RectF originalSelectionRect, RectF finalSelectionRect, List<Stroke> strokesFrom) {
            this.layer = layer;
            this.startAngle = startAngle;
            this.finishAngle = finishAngle;

            this.originalSelectionRect = screenToAbsolute(originalSelectionRect);
            this.finalSelectionRect = screenToAbsolute(finalSelectionRect);

            strokes = new ArrayList<>();
            saveSelection(layer.strokes, strokesFrom, strokes);
        }

        @Override
        public void undo() {
            // Undo rotates back from finishAngle to startAngle around the final rectangle. Redo
            // rotates forward around the original rectangle.
            transformSelectedStrokes(getRotationMatrix(true, finishAngle, startAngle, absoluteToScreen(finalSelectionRect)));

            selectionRect = absoluteToScreen(originalSelectionRect);
            saveSelectionBitmap(selectionRect);
            renderScreen();
        }

        @Override
        public void redo() {
            transformSelectedStrokes(getRotationMatrix(true, startAngle, finishAngle, absoluteToScreen(originalSelectionRect)));

            selectionRect = absoluteToScreen(finalSelectionRect);
            saveSelectionBitmap(selectionRect);
            renderScreen();
        }

        void reselectBeforeUndo() {
            restoreSelection(layer, finalSelectionRect, strokes);
        }
    }

    public class UndoCut implements UndoAction {
        private final Layer layer;
        private final RectF selectionRect;

        UndoCut(final Layer layer, final List<Stroke> strokes, final RectF selectionRect) {
            this.layer = layer;
            this.selectionRect = new RectF(selectionRect);
        }

        @Override
        public void undo() {
            // The cut region is selected again so that paste puts the strokes back into it.
            makeSelection(layer, selectionRect,selectionHardMode); // make selection
            paste(false);
        }

        @Override
        public void redo() {
            // The layer must be active before cut, because cut works on the active layer.
            setActiveLayer(layer); // Select correct layer
            cut(false);
        }

    }

    public class UndoPaste implements UndoAction {
        private final Layer layer;
        private  RectF selectionRect;

        UndoPaste(final Layer layer, final List<Stroke> strokes, final RectF selectionRect) {
            this.layer = layer;
            this.selectionRect = new RectF(selectionRect);
        }

        /**
         * Replaces the region that undo selects and cuts. A copy is stored so later changes to the
         * caller's rectangle don't leak in.
         */
        public void updateSelectionRect(RectF s){ selectionRect = new RectF(s);}

        @Override
        public void undo() {
            // Undoing a paste selects the pasted region and cuts it out again.
            makeSelection(layer, selectionRect,selectionHardMode); // make selection
            cut(false);
        }

        @Override
        public void redo() {
            setActiveLayer(layer); // Select correct layer
            paste(false);
        }
    }

    static class PenState {

        static final String LAST_ERASER = "LastEraser";
        int color;
        float requestedWidth;
        boolean eraserActive;
        boolean eraserSoft;


        PenState(int col, float requestedWidth, boolean active, boolean soft) {
            color = col;
            this.requestedWidth = requestedWidth;
            eraserActive = active;
            eraserSoft = soft;
        }

        public static PenState load(SharedPreferences pref) {
            // With nothing saved the default is an empty string, which Gson parses to null.
            // Callers must handle a null PenState.
            return Utils.gson.fromJson(pref.getString(LAST_ERASER, ""), PenState.class);
        }

        public void save(SharedPreferences pref) {
            // The whole pen state is stored as one JSON string under LAST_ERASER. apply() writes
            // it in the background.
            pref.edit().putString(LAST_ERASER, Utils.gson.toJson(PenState.this)).apply();
        }

    }

    public class ScreenLayout{
        public float zoom ;
        public float x;
        public float y;
        public int selectedLayer;
        public String grid;
        public int lastDeviceDpi;
        public int drawingDpi;
    }
}
