package com.dortatix.drawingsketch;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VectorDrawableView2 extends View {

//-----------------------------------------------------------------------------
// Camera transformations
protected Context context;
protected float bm_x; //! position on canvas (absolute coordinates)
protected float bm_y; //! position on canvas (absolute coordinates)
protected float zoom = 1.0f; //! zoom factor
protected int width;
protected int height;
private int pen_width;  //! initial pen width
private Canvas screen_canvas; //!< Component's canvas
private Paint paint_path; //!< Paint to draw paths
private Paint paint_path_record; //!< Paint to draw paths
private boolean selectionRectEmpty;
private RectF selectionRect; // area where selection is
private Paint paintSelectedStroke;
private Utils.ButtonCallbackListener selectionClearCallback;
private Utils.ButtonCallbackListener cutCallback;
private Utils.ButtonCallbackListener pasteCallback;
private int color_debug;
private int display_debug_info; //!< debug level, 5 and above shows info messages
private boolean eraserSoft;
private UndoErase undoEraser;
protected UndoManager undoManager;
//------------------------------------------------------------
// Global variables
    private List<Layer> vectorData;
    private List<Stroke> selectedStrokes;
    Bitmap selection_bm = null; //!< temporary bitmap for selection window
    private int deviceDpi; //! dpi reported by device
    private int drawingDpi; //! dpi of drawing
    private String drawingName = "points";

    // erases the parts of strokes on the active layer covered by the eraser
    private void debug_eraser(float xRaw, float yRaw) {
        // The eraser is the full pen width at pressure 1.0 for the current zoom, centred on the
        // touch point in screen pixels.
        float strokeWidth = pressureToWidth(1.0f, pen_width, zoom);
        Rect eraserRect = new Rect((int) (xRaw - strokeWidth / 2), (int) (yRaw - strokeWidth / 2), (int) (xRaw + strokeWidth / 2), (int) (yRaw + strokeWidth / 2));
        // The same square in drawing coordinates, so segments can be rejected cheaply before any
        // screen conversion.
        RectF eraserRectAbs = new RectF(screen_to_absolute(eraserRect.left, bm_x, zoom, width), screen_to_absolute(eraserRect.top, bm_y, zoom, height), screen_to_absolute(eraserRect.right, bm_x, zoom, width), screen_to_absolute(eraserRect.bottom, bm_y, zoom, height));
        PointF inside = new PointF();
        PointF outside = new PointF();
        Layer layer = getActiveLayer();
        // The index only advances at the end of a pass. Strokes with fewer than two points are
        // removed in place, so the next stroke slides into the same index.
        for (int si = 0; si < layer.strokes.size(); ) {
            Stroke stroke = layer.strokes.get(si);
            // Erased segments are redrawn 1.5 times the stroke width with color 0 through
            // paint_path_record. For example, w = 4 gives 6.
            float widthInt = stroke.w * 1.5f;
            if (stroke.points.size() > 1) {
                StrokePoint strokePoint = stroke.points.get(0);
                float xPrev = strokePoint.x;
                float yPrev = strokePoint.y;
                float pPrev = strokePoint.p;
                for (int pi = 1; pi < stroke.points.size(); ++pi) {
                    StrokePoint strokePointNext = stroke.points.get(pi);
                    float xNext = strokePointNext.x;
                    float yNext = strokePointNext.y;

                    // segments lying fully on one side of the eraser are skipped
                    if (!(xPrev < eraserRectAbs.left && xNext < eraserRectAbs.left)
                            && !(eraserRectAbs.right < xPrev && eraserRectAbs.right < xNext)
                            && !(yPrev < eraserRectAbs.top && yNext < eraserRectAbs.top)
                            && !(eraserRectAbs.bottom < yPrev && eraserRectAbs.bottom < yNext)) {

                        float x1 = absolute_to_screen(xPrev, bm_x, zoom, width);
                        float y1 = absolute_to_screen(yPrev, bm_y, zoom, height);
                        float x2 = absolute_to_screen(xNext, bm_x, zoom, width);
                        float y2 = absolute_to_screen(yNext, bm_y, zoom, height);
                        Stroke stroke2 = null;
                        // points where the segment crosses the eraser border
                        int intersect = segmentCrossesRectEraser(eraserRect, x1, y1, x2, y2, inside, outside);
                        if (!eraserSoft) {
                            // A hard eraser touching a stroke empties its whole point list. The
                            // empty stroke stays in the layer until a later eraser pass removes it
                            // through the fewer-than-two-points branch.
                            if (intersect != 1) { // cleans whole stroke
                                undoEraser.markDown(si, stroke, null);
                                // The screen bounds must be taken before the points are cleared,
                                // since they are the area that needs repainting.
                                RectF strokeRectScreen = absoluteToScreen(stroke.getRect(null));
                                Rect strokeRect = new Rect();
                                strokeRectScreen.roundOut(strokeRect);
                                stroke.points.clear();
                                stroke.tmpCalculate = false;
                                // Each hit starts a new single-thread executor. shutdown() lets
                                // its one task finish and then the thread ends. The repaint
                                // therefore runs off the UI thread, which is why renderPartScreen
                                // uses postInvalidate.
                                ExecutorService executor = Executors.newSingleThreadExecutor();
                                executor.execute(() -> {
                                    Log.i("MyApp", "debug_eraser");
                                    renderPartScreen(strokeRect);
                                });
                                executor.shutdown();
                            }
                        }
                        else {
                            switch (intersect) {
                                case 3: // mode Segmenting
                                    draw_line2(screen_canvas, x1, y1, pPrev, outside.x, outside.y, strokePointNext.p, widthInt, 0, paint_path_record, false, zoom);
                                    // The crossing lies on the first segment, so the stroke start
                                    // is moved to the crossing point and no split is needed.
                                    if (pi == 1) {
                                        StrokePoint strokePointPrev = stroke.points.get(pi - 1);
                                        strokePointPrev.x = screen_to_absolute(outside.x, bm_x, zoom, width);
                                        strokePointPrev.y = screen_to_absolute(outside.y, bm_y, zoom, height);
                                    } else {
                                        // The new stroke starts at the crossing point and takes
                                        // over the points from pi onward. The original keeps the
                                        // points before pi.
                                        stroke2 = new Stroke(stroke.w, stroke.c);
                                        StrokePoint strokePointInsert = stroke.points.get(pi - 1).copy();
                                        strokePointInsert.x = screen_to_absolute(outside.x, bm_x, zoom, width);
                                        strokePointInsert.y = screen_to_absolute(outside.y, bm_y, zoom, height);
                                        stroke2.points.add(strokePointInsert);
                                        // replace part of the stroke
                                        movePoints(layer, stroke2, si, stroke, pi);
                                    }
                                    // stroke2 may be null, or may hold too few points to have been
                                    // added to the layer.
                                    undoEraser.markDown(si, stroke, stroke2);
                                    break;
                                case 2: // mode Separating
                                    draw_line2(screen_canvas, x1, y1, pPrev, x2, y2, strokePointNext.p, widthInt, 0, paint_path_record, false, zoom);
                                    // The whole segment is erased: points from pi onward go to a
                                    // new stroke, and the original ends at pi-1.
                                    stroke2 = new Stroke(stroke.w, stroke.c);
                                    movePoints(layer, stroke2, si, stroke, pi);
                                    undoEraser.markDown(si, stroke, stroke2);
                                    break;
                                case 4: // mode Shorting
                                    draw_line2(screen_canvas, inside.x, inside.y, pPrev, x2, y2, strokePointNext.p, widthInt, 0, paint_path_record, false, zoom);
                                    // On the last segment the end point is pulled back to the
                                    // crossing instead of splitting.
                                    if (pi == stroke.points.size()-1) {
                                        StrokePoint strokePointPrev = stroke.points.get(pi);
                                        strokePointPrev.x = screen_to_absolute(inside.x, bm_x, zoom, width);
                                        strokePointPrev.y = screen_to_absolute(inside.y, bm_y, zoom, height);
                                    } else {
                                        stroke2 = new Stroke(stroke.w, stroke.c);
                                        StrokePoint strokePointInsert = stroke.points.get(pi).copy();
                                        // The new stroke starts with an unchanged copy of point
                                        // pi. The original point pi is then moved to the inside
                                        // crossing and becomes the original's last point.
                                        stroke2.points.add(strokePointInsert);

                                        StrokePoint strokePointPrev = stroke.points.get(pi);
                                        strokePointPrev.x = screen_to_absolute(inside.x, bm_x, zoom, width);
                                        strokePointPrev.y = screen_to_absolute(inside.y, bm_y, zoom, height);
                                        // replace part of the stroke
                                        ++pi;
                                        movePoints(layer, stroke2, si, stroke, pi);
                                    }
                                    undoEraser.markDown(si, stroke, stroke2);
                                    break;
                                case 5: // mode Segment_cutting
                                    draw_line2(screen_canvas, inside.x, inside.y, pPrev, outside.x, outside.y, strokePointNext.p, widthInt, 0, paint_path_record, false, zoom);
                                    StrokePoint strokePointPrev = stroke.points.get(pi - 1).copy();
                                    strokePointPrev.x = screen_to_absolute(inside.x, bm_x, zoom, width);
                                    strokePointPrev.y = screen_to_absolute(inside.y, bm_y, zoom, height);
                                    // A copy of point pi-1 placed at the inside crossing is
                                    // inserted at pi. This shifts the old point pi to pi+1.
                                    stroke.points.add(pi, strokePointPrev);

                                    stroke2 = new Stroke(stroke.w, stroke.c);
                                    // pi now points at the old next point. Its copy, moved to the
                                    // outside crossing, starts the new stroke, and the old point
                                    // follows it in the move.
                                    ++pi;
                                    StrokePoint strokePointInsert = stroke.points.get(pi).copy();
                                    strokePointInsert.x = screen_to_absolute(outside.x, bm_x, zoom, width);
                                    strokePointInsert.y = screen_to_absolute(outside.y, bm_y, zoom, height);
                                    stroke2.points.add(strokePointInsert);
                                    movePoints(layer, stroke2, si, stroke, pi);
                                    undoEraser.markDown(si, stroke, stroke2);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    pPrev = strokePointNext.p;
                    xPrev = xNext;
                    yPrev = yNext;
                }
                ++si;
            } else { // stroke with less than 2 points
                layer.strokes.remove(si);
            }
        }
    }

    /**
     * Parameter names are reversed relative to the call sites. Here stroke is the receiving new
     * stroke and stroke2 is the source. Points from index pi to the end move from stroke2 to
     * stroke.
     */
    private void movePoints(Layer layer, Stroke stroke, int si, Stroke stroke2, int pi) {
        stroke2.tmpCalculate = false;
        stroke.tmpCalculate = false;
        while (pi < stroke2.points.size()) {
            stroke.points.add(stroke2.points.get(pi));
            stroke2.points.remove(pi);
        }
        // A piece with a single point is not inserted into the layer.
        if(stroke.points.size() > 1)
            layer.strokes.add(si+1, stroke);
    }

    // selection window ---------------------------------------------

    /*! on selection complete / modify - takes the strokes inside the rect
    *  into the selection and creates the selection bitmap
    */
    private void init_drag_selection(RectF rect, boolean hard) {
        extractStrokesFromRect(rect, hard);
        saveSelectionBitmap(rect);
        feedbackSelectionButtons();
    }

    /**
     * Hard mode selects a stroke only if every segment crosses the rect. Soft mode selects it if
     * any segment does. Selected strokes leave the layer. Note that rect may be enlarged in place.
     */
    private void extractStrokesFromRect(RectF rect, boolean hard) {
        Rect new_rect = new Rect();
        rect.round(new_rect);
        selectedStrokes.clear();
        Layer layer = getActiveLayer();
        for (int si = 0; si < layer.strokes.size(); ) {
            boolean inside = true;
            boolean outside = true;
            Stroke stroke = layer.strokes.get(si);
            if (stroke.points.size() > 1) {
                StrokePoint strokePoint = stroke.points.get(0);
                float xPrev = absolute_to_screen(strokePoint.x,  bm_x, zoom, width);
                float yPrev = absolute_to_screen(strokePoint.y,  bm_y, zoom, height);
                for (int pi = 1; pi < stroke.points.size(); ++pi) {
                    StrokePoint strokePointNext = stroke.points.get(pi);
                    float x2 = absolute_to_screen(strokePointNext.x,  bm_x, zoom, width);
                    float y2 = absolute_to_screen(strokePointNext.y,  bm_y, zoom, height);
                    if (segmentCrossesRect(new_rect, xPrev, yPrev, x2, y2))
                        outside = false;
                    else {
                        if (hard) {
                            inside = false;
                            break;
                        }
                        inside = false;
                    }
                    xPrev = x2;
                    yPrev = y2;
                }
                // Strokes with fewer than two points are never selected.
                if (inside || (!outside && !hard)) {
                    selectedStrokes.add(stroke);
                    layer.strokes.remove(si);
                    continue; // the next stroke moved into this index
                }
            }
            ++si;
        }
        if(selectedStrokes.size() == 0) {
            Toast.makeText(context, "Nothing selected", Toast.LENGTH_LONG).show();
        }
        else if(!hard) {
            // fix new rect for soft rectangle
            RectF selRect = new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
            // getRect writes into selRect, so all selected strokes end up in one box.
            for (Stroke sel: selectedStrokes)
                sel.getRect(selRect);
            RectF selRectScreen = absoluteToScreen(selRect);
            // The rect is only ever widened, never shrunk, so the selection bitmap covers strokes
            // that stick out of the dragged area.
            if(rect.left > selRectScreen.left)
                rect.left = selRectScreen.left;
            if(rect.right < selRectScreen.right)
                rect.right = selRectScreen.right;
            if(rect.top > selRectScreen.top)
                rect.top = selRectScreen.top;
            if(rect.bottom < selRectScreen.bottom)
                rect.bottom = selRectScreen.bottom;
        }
    }

    private void saveSelectionBitmap(RectF rect) {
        // Float sizes are truncated. For example, a 0.7-pixel-wide rect gives 0 and no bitmap is
        // made.
        int widthInt = (int)(rect.right - rect.left);
        int heightInt = (int)(rect.bottom - rect.top);
        if (widthInt <= 0 || heightInt <= 0)
            return; // can not create zero or negative size bitmap
        try {
            selection_bm = Bitmap.createBitmap(widthInt, heightInt, Bitmap.Config.ARGB_8888);
            Canvas selection_canvas = new Canvas(selection_bm);
            // The negative offset moves the rect's top-left corner to the bitmap origin.
            drawSelectedStrokes(selection_canvas, true, -rect.left, -rect.top);
        } catch(OutOfMemoryError e) {
            Toast.makeText(context, "Selection is too large? Memory error: " + e.toString(), Toast.LENGTH_LONG).show();
        } catch(Exception e2) {
            Toast.makeText(context, "Selection is too large? Other: " + e2.toString(), Toast.LENGTH_LONG).show();
        }
    }

    private void drawSelectedStrokes(Canvas canvas, boolean addColor, float dx, float dy) {
        Matrix matrix = new Matrix();
        matrix.postTranslate(dx, dy);
        for (Stroke st: selectedStrokes) {
            // The highlight paint is drawn first, so the stroke in its own color lies on top of
            // it.
            if (addColor)
                renderStroke3(canvas, st, paintSelectedStroke, matrix);
            // paint_path is shared, so its color is left as the last stroke's color.
            paint_path.setColor(st.c);
            renderStroke3(canvas, st, paint_path, matrix);
        }
    }

    private void renderStroke0(Canvas canvas, Stroke stroke, boolean addColor, float dx, float dy) {
        int sz = stroke.points.size();
        if (sz > 1) {
            StrokePoint strokePoint = stroke.points.get(0);
            float xPrev = absolute_to_screen(strokePoint.x,  bm_x, zoom, width);
            float yPrev = absolute_to_screen(strokePoint.y,  bm_y, zoom, height);
            float pPrev = strokePoint.p;
            for (int pi = 1; pi < stroke.points.size(); ++pi){
                StrokePoint strokePointNext = stroke.points.get(pi);
                float x2 = absolute_to_screen(strokePointNext.x,  bm_x, zoom, width);
                float y2 = absolute_to_screen(strokePointNext.y,  bm_y, zoom, height);

                draw_line2(canvas, xPrev+dx, yPrev+dy, pPrev, x2+dx, y2+dy, strokePointNext.p, stroke.w, addColor? color_debug: stroke.c, paint_path, false, zoom);
                pPrev = strokePointNext.p;
                xPrev = x2;
                yPrev = y2;
            }
        }
    }

    private void transformSelectedStrokes(Matrix matrix) {
        for (Stroke st: selectedStrokes) { // maps the points of selected strokes through the matrix
            // mapPoints expects a flat x0,y0,x1,y1,... array. Pressure is left untouched.
            float[] arr = new float[st.points.size()*2];
            for(int i = 0; i < st.points.size(); ++i) {
                StrokePoint strokePoint = st.points.get(i);
                arr[i*2] = strokePoint.x;
                arr[i*2+1] = strokePoint.y;
            }
            matrix.mapPoints(arr);
            for(int i = 0; i < st.points.size(); ++i) {
                StrokePoint strokePoint = st.points.get(i);
                strokePoint.x = arr[i*2];
                strokePoint.y = arr[i*2+1];
            }
        }
    }

    public void clearSelection() {
        undoManager.addAction(new UndoClearSelection(selectionRect, selectedStrokes));
        // The selected strokes were already taken out of the layer, so clearing the list drops
        // them from the drawing. fix_drag_selection then only resets the rect, the bitmap and the
        // buttons.
        selectedStrokes.clear();
        while (selectedStrokes.size() > 0)
            selectedStrokes.remove(0);
        fix_drag_selection();
        invalidate();
    }

    public void undo() {
        undoManager.undo();
        renderScreen();
    }

    public void redo() {
        undoManager.redo();
        renderScreen();
    }

//----------------------------------------------------------------------------------
// Undo

/*! Undo cut makes selection from the strokes and calls paste to put them back
 */
public class UndoCut implements UndoAction {
    private final RectF selectionRect;
    private final Layer layer;

    UndoCut(Layer layer, List<Stroke> strokes, RectF selectionRect) {
        this.layer = layer;
        this.selectionRect = new RectF(selectionRect);
    }
    @Override
    public void undo() {
        // Re-selects the same area on the recorded layer and pastes the clipboard back into it.
        makeSelection(layer, selectionRect, selectionHardMode);
        paste(false);
    }
    @Override
    public void redo() {
        setActiveLayer(layer);
        cut(false);
    }
} // class VectorDrawableView2.UndoCut

public class UndoPaste implements UndoAction {
    private RectF selectionRect;
    private final Layer layer;

    UndoPaste(Layer layer, List<Stroke> stroke, RectF selectionRect) {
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
    public void updateSelectionRect(RectF rect) {
        // Set after a paste is centred, so undo selects where the strokes actually landed.
        selectionRect = new RectF(rect);
    }
} // class VectorDrawableView2.UndoPaste
//----------------------------------------------------------------------------------

    /*! cut the selection
     *  1. move strokes from screen to clipboard
     *  2. enable the paste button
     */
    public void cut() {
        cut(true);
    }

    private void cut(boolean addUndo) {
        if (selectedStrokes.size() > 0) {
            if(addUndo)
                undoManager.addAction(new UndoCut(getActiveLayer(), selectedStrokes, selectionRect));
            // Stored in drawing coordinates so a later paste lands correctly after panning or
            // zooming.
            Utils.clipboardSelectionRect = screenToAbsolute(selectionRect);
            // The clipboard holds only the latest cut.
            Utils.clipboardStrokes.clear();
            extractSelection(selectedStrokes, Utils.clipboardStrokes, true);

            if (pasteCallback != null)
                pasteCallback.positive();

            renderScreen();
        }
    }

    /*! paste previously copied (or cut) selection
     */
    public void paste() {
        paste(true);
    }

    private void paste(boolean addUndo) {
        if (Utils.clipboardStrokes.size() > 0) {
            UndoPaste undoPaste = null;
            if(addUndo) {
                undoPaste = new UndoPaste(getActiveLayer(), Utils.clipboardStrokes, Utils.clipboardSelectionRect);
                undoManager.addAction(undoPaste);
            }
            // Any current selection is committed to the layer before the clipboard strokes become
            // the selection.
            fix_drag_selection();
            moveStrokes(Utils.clipboardStrokes, selectedStrokes, true);
            selectionRect = absoluteToScreen(Utils.clipboardSelectionRect);
            Utils.clipboardSelectionRect.setEmpty();
            selectionRectEmpty = false;
            // center selection on drawing
            shiftSelection(width / 2 - (selectionRect.left+(selectionRect.right-selectionRect.left)/2), height / 2 - (selectionRect.top+(selectionRect.bottom-selectionRect.top)/2));
            // undoPaste is null when addUndo is false.
            if (addUndo)
                undoPaste.updateSelectionRect(screenToAbsolute(selectionRect));
            saveSelectionBitmap(selectionRect);
            feedbackSelectionButtons();
            if (pasteCallback != null)
                pasteCallback.negative();

            setModeHard(3);
            renderScreen();
        }
    }

    private void calculateSelectionRect() {
        selectionRect.left = Float.POSITIVE_INFINITY;
        selectionRect.top = Float.POSITIVE_INFINITY;
        selectionRect.right = -Float.POSITIVE_INFINITY;
        selectionRect.bottom = -Float.POSITIVE_INFINITY;

        for (Stroke st: selectedStrokes) {
            for (StrokePoint pt: st.points) {
                float px = absolute_to_screen(pt.x, bm_x, zoom, width);
                float py = absolute_to_screen(pt.y, bm_y, zoom, height);
                float width = pressureToWidth(pt.p, st.w, zoom);
                // Each point is padded by the full pressure width on every side.
                float topleft_x = px - width;
                float topleft_y = py - width;

                if (topleft_x < selectionRect.left)
                    selectionRect.left = topleft_x;
                if (topleft_y < selectionRect.top)
                    selectionRect.top = topleft_y;
                float bottomright_x = px + width;
                float bottomright_y = py + width;
                if (selectionRect.right < bottomright_x)
                    selectionRect.right = bottomright_x;
                if (selectionRect.bottom < bottomright_y)
                    selectionRect.bottom = bottomright_y;
            }
        }
        selectionRectEmpty = false;
    }

    /*! enables the selection buttons when strokes are selected
     */
    private void feedbackSelectionButtons() {
        // This only enables the buttons. Disabling happens in extractSelection.
        if (selectedStrokes.size() > 0) {
            if (selectionClearCallback != null)
                selectionClearCallback.positive();
            if (cutCallback != null)
                cutCallback.positive();
        }
    }

    private void renderScreen() {
        Rect rect = getScreenRect();
        renderV2(screen_canvas, true, rect);
        print_debug_info();
        invalidate();
    }

    private void renderPartScreen(Rect rect) {
        renderV2(screen_canvas, true, rect);
        Log.i("MyApp", "renderPartScreen " + rect);
        // postInvalidate is used because this is also called from the eraser's worker thread.
        postInvalidate(rect.left, rect.top, rect.right, rect.bottom);
    }

    private void shiftSelection(float shiftX, float shiftY) {
        selectionRect.left += shiftX;
        selectionRect.right += shiftX;
        selectionRect.top += shiftY;
        selectionRect.bottom += shiftY;
        // selectionRect is in screen pixels while points are in drawing units. For example, a
        // 340-pixel shift at zoom 2 moves the points by 170.
        float shiftXStroke = shiftX/zoom;
        float shiftYStroke = shiftY/zoom;
        for (Stroke st: selectedStrokes) {
            for(StrokePoint pt: st.points) {
                pt.x += shiftXStroke;
                pt.y += shiftYStroke;
            }
        }
    }

    /*! draws the selected strokes on the screen canvas and puts them
     *  back into the stroke list of the active layer
     */
    public void fix_drag_selection() {
        Layer layer = getActiveLayer();
        if (layer != null) {
            resetCalcStrokes(selectedStrokes);
            drawSelectedStrokes(screen_canvas, false, 0, 0);
            extractSelection(selectedStrokes, layer.strokes, true);
        }
    }

    private void resetCalcStrokes(List<Stroke> list) {
        for (Stroke st : list) {
            st.tmpCalculate = false;
        }
    }

    /*! used to put selection strokes into another list
     *  after this function selected strokes removed from screen
     */
    private void extractSelection(List<Stroke> strokes, List<Stroke> strokes2, boolean move) {
        moveStrokes(strokes, strokes2, move);
        if (selectionClearCallback != null)
            selectionClearCallback.negative();
        if (cutCallback != null)
            cutCallback.negative();
        if (selection_bm != null) {
            // The old bitmap is recycled before being dropped, since a new one is built for every
            // selection.
            selection_bm.recycle();
            selection_bm = null;
        }
        selectionRect.setEmpty();
        selectionRectEmpty = true;
    }

    private void moveStrokes(List<Stroke> strokes, List<Stroke> strokes2, boolean move) {
        if(move) {
            // With move set, the lists share the Stroke objects and the source ends up empty.
            // Otherwise new Stroke objects are built and the source is left unchanged.
            strokes2.addAll(strokes);
            strokes.clear();
        }
        else {
            for (int si = 0; si < strokes.size(); ++si) { // copies strokes into the second list
                Stroke stroke = strokes.get(si);
                Stroke strokeCopy = new Stroke(stroke);
                strokes2.add(strokeCopy);
            }
        }
    }

    // -------------------------------------------------------------------------------------------------------------------------------------------
    /** Draw all added stroke on the page
     */
    public void repaint() {
        renderScreen();
    }

    public void clear(String name) { // newDrawing
        // An empty name keeps the previous drawing name.
        if (!name.equals("")) {
            drawingName = name;
            if (display_debug_info >= 5)
                Toast.makeText(context, "New " + drawingName, Toast.LENGTH_SHORT).show();
        }
        retrieveMatrixValues();
        // A new drawing always starts at the device dpi.
        drawingDpi = deviceDpi;
        report_zoom_to_parent(zoom);
        vectorData.clear();
        // The layer list is never left empty, since other methods call getActiveLayer.
        addLayer(false, null, -1); // default empty layer
        renderScreen();
    }

}
