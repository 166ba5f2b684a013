package com.dortatix.drawingsketch;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import com.goebl.simplify.PointExtractor;
import com.goebl.simplify.Simplify;
import java.util.Arrays;
import java.util.List;

public class VectorDrawableView2 extends View {
    private boolean simplificationDisabled;

    protected UndoManager undoManager;
    private Paint paint_path;
    private Paint paint_path_record;

//--- screen display vars

    protected int width;
    protected int height;
    protected float density_scale;
    protected Matrix matrixFine;

//--- debug vars

    private int display_debug_info = 0; // level 0 (no debug), 5 - show debug info
    private int debug_text_left = width / 4;
    private int debug_text_bottom = height * 15 / 16;
    private String debug_text = "";
    private String debug_text1 = "";
    private long debug_update_delay;
    int linesTotal;
    int strokesNumber;
    int linesDrawn;

//--- drawing and eraser vars

    private int pen_width;
    private boolean eraser_active = false;
    private int color_background;
    private int color_foreground;

    protected float bm_x;
    protected float bm_y;
    protected float zoom = 1.0f;

    protected float last_x1;
    protected float last_y1;
    float last2_draw_x1;
    float last2_draw_y1;
    float last2_draw_p;

    private Paint paint_text;
    private Canvas sketchCanvas;
    private List<Layer> vectorData;
    private List<Stroke> selectedStrokes;
    private Stroke curStroke;
    private Layer activeLayer;

//--- misc junk

    protected Context context;

    protected SharedPreferences prefs;

    static class PenState {
        static final String LAST_ERASER = "LastEraser";

        int color;
        float requestedWidth;
        boolean eraserActive;
        boolean eraserSoft;

        PenState(int color, float requestedWidth, boolean eraserActive, boolean eraserSoft) {
            this.color = color;
            this.requestedWidth = requestedWidth;
            this.eraserActive = eraserActive;
            this.eraserSoft = eraserSoft;
        }

        public static PenState load(SharedPreferences sp) {
            // When nothing is stored, the default "" makes Gson return null, so callers get null
            // rather than a pen state.
            return Utils.gson.fromJson(sp.getString(LAST_ERASER, ""), PenState.class);
        }

        public void save(SharedPreferences sp) {
            sp.edit().putString(LAST_ERASER, Utils.gson.toJson(this)).apply();
        }
    }

    private float requestedPenWidth;
    private boolean eraserSoft;
    private PenState lastEraser;
    private PenState lastPen;
    private LayersLayout layersPanel;

    /**
     * Tests only the edges facing the outside point (x2, y2): first the top or bottom edge, then
     * the left or right edge if that misses. The crossing lands in pos. Returns false when (x2,
     * y2) lies within both spans of the rectangle.
     */
    private boolean checkIntersectionsFilter(Rect rect, PointF p1, float x2, float y2, PointF pos) {
        boolean found;
        if (y2 < rect.top) {
            found = checkIntersections(x2, y2, p1, rect.left, rect.top, rect.right, rect.top, pos);
        } else if (y2 > rect.bottom) {
            found = checkIntersections(x2, y2, p1, rect.left, rect.bottom, rect.right, rect.bottom, pos);
        } else {
            found = false;
        }
        if (!found) {
            if (x2 < rect.left) {
                found = checkIntersections(x2, y2, p1, rect.left, rect.top, rect.left, rect.bottom, pos);
            } else if (x2 > rect.right) {
                found = checkIntersections(x2, y2, p1, rect.right, rect.top, rect.right, rect.bottom, pos);
            }
        }
        return found;
    }

    private boolean checkIntersections(float x1, float y1, PointF p1, float x3, float y3, float x4, float y4, PointF pos) {
        return Utils.getLineIntersection(
                p1.x, p1.y,
                x1, y1,
                x3, y3,
                x4, y4,
                pos);
    }

    /**
     * Comparisons are strict, so a point on an edge counts as outside here, unlike in the
     * inclusive segment tests.
     */
    private boolean pointInsideRect(Rect rect, PointF p) {
        return rect.left < p.x && p.x < rect.right &&
                rect.top < p.y && p.y < rect.bottom;
    }

    /**
     * Gives the direction from p2 to p1, moved from atan2's (-π, π] range to [0, 2π). Example: p1
     * = (0,-1) and p2 = (0,0) give -π/2, which is returned as 3π/2.
     */
    private float calcAngle(PointF p1, PointF p2) {
        float d = (float) Math.atan2(p1.y - p2.y, p1.x - p2.x);
        return d < 0 ? (float) (d + 2 * Math.PI) : d;
    }

    private boolean segmentCrossesRect(Rect rect, PointF p1, PointF p2) {
        return rect.left < p1.x && p1.x < rect.right &&
                rect.top < p1.y && p1.y < rect.bottom ||
                rect.left < p2.x && p2.x < rect.right &&
                        rect.top < p2.y && p2.y < rect.bottom;
    }

    /**
     * Passes null as the position because only a yes/no answer is needed. A segment touching an
     * edge counts as crossing.
     */
    private static boolean segmentCrossesRect(Rect rect, float p1x, float p1y, float p2x, float p2y) {
        // Check if segment lies entirely on one side of the rectangle
        if ((p1x < rect.left && p2x < rect.left) || (rect.right < p1x && rect.right < p2x) ||
            (p1y < rect.top && p2y < rect.top) || (rect.bottom < p1y && rect.bottom < p2y))
            return false;
        // Check if rectangle includes any segment end point
        if (rect.left <= p1x && p1x <= rect.right && rect.top <= p1y  && p1y <= rect.bottom ||
            rect.left <= p2x && p2x <= rect.right && rect.top <= p2y  && p2y <= rect.bottom)
            return true;
        // Check intersections with rectangle lines: top, left, bottom, right in that order
        return Utils.getLineIntersection(p1x, p1y, p2x, p2y, rect.left, rect.top, rect.right, rect.top, null) ||
               Utils.getLineIntersection(p1x, p1y, p2x, p2y, rect.left, rect.top, rect.left, rect.bottom, null) ||
               Utils.getLineIntersection(p1x, p1y, p2x, p2y, rect.left, rect.bottom, rect.right, rect.bottom, null) ||
               Utils.getLineIntersection(p1x, p1y, p2x, p2y, rect.right, rect.top, rect.right, rect.bottom, null);
    }

    /**
     * Classifies a segment against the eraser rectangle. 1: no overlap. 2: both ends inside, with
     * edges counting as inside. 3: p1 inside, and pos2 gets the exit point. 4: p2 inside, and pos1
     * gets the entry point. 5: the segment passes through, and pos1 and pos2 get the entry and
     * exit points in order from p1.
     */
    private int segmentCrossesRectEraser(Rect rect, float p1x, float p1y, float p2x, float p2y, PointF pos1, PointF pos2) {
        // Check if segment lies entirely on one side of the rectangle
        if ((p1x < rect.left && p2x < rect.left) || (rect.right < p1x && rect.right < p2x) ||
            (p1y < rect.top && p2y < rect.top) || (rect.bottom < p1y && rect.bottom < p2y))
            return 1;
        // Check if rectangle includes any segment end point
        boolean inside_p1 = rect.left <= p1x && p1x <= rect.right && rect.top <= p1y  && p1y <= rect.bottom;
        boolean inside_p2 = rect.left <= p2x && p2x <= rect.right && rect.top <= p2y  && p2y <= rect.bottom;
        if (inside_p1 && inside_p2)
            return 2;
        if (inside_p1) {
            // remove first point (p1)  keep second point (p2)
            segmentCrossesRectOnce(rect, p1x, p1y, p2x, p2y, pos2);
            return 3;
        }
        if (inside_p2) {
            // remove end point (p2)   keep first point (p1)
            segmentCrossesRectOnce(rect, p1x, p1y, p2x, p2y, pos1);
            return 4;
        }
        if (segmentCrossesRectTwice(rect, p1x, p1y, p2x, p2y, pos1, pos2))
            return 5;

        return 1;
    }

    /**
     * Writes into pos the first crossing found, trying top, left, bottom, then right. With one end
     * inside, a single edge crossing is expected.
     */
    private void segmentCrossesRectOnce(Rect rect, float p1x, float p1y, float p2x, float p2y, PointF pos) {
        if (!Utils.getLineIntersection(p1x, p1y, p2x, p2y, rect.left, rect.top, rect.right, rect.top, pos) &&
            !Utils.getLineIntersection(p1x, p1y, p2x, p2y, rect.left, rect.top, rect.left, rect.bottom, pos) &&
            !Utils.getLineIntersection(p1x, p1y, p2x, p2y, rect.left, rect.bottom, rect.right, rect.bottom, pos)) {
            Utils.getLineIntersection(p1x, p1y, p2x, p2y, rect.right, rect.top, rect.right, rect.bottom, pos);
        }
    }

    /**
     * Finds where a segment with both ends outside the rectangle crosses its edges, testing top,
     * left, bottom, right and stopping after two hits. A hit written to pos2 is copied to pos1
     * when it is the first one, so pos1 holds the first crossing found. Returns true when any edge
     * is hit.
     */
    private boolean segmentCrossesRectTwice(Rect rect, float p1x, float p1y, float p2x, float p2y, PointF pos1, PointF pos2) {
        int cnt = 0;
        if (Utils.getLineIntersection(p1x, p1y, p2x, p2y, rect.left, rect.top, rect.right, rect.top, pos1)) {
            cnt++;
        }
        if (Utils.getLineIntersection(p1x, p1y, p2x, p2y, rect.left, rect.top, rect.left, rect.bottom, pos2)) {
            if (cnt == 0) {
                pos1.set(pos2);
            }
            cnt++;
        }
        if (cnt < 2 && Utils.getLineIntersection(p1x, p1y, p2x, p2y, rect.left, rect.bottom, rect.right, rect.bottom, pos2)) {
            if (cnt == 0) {
                pos1.set(pos2);
            }
            cnt++;
        }
        if (cnt < 2 && Utils.getLineIntersection(p1x, p1y, p2x, p2y, rect.right, rect.top, rect.right, rect.bottom, pos2)) {
            cnt++;
        }

        // Orders the crossings along the segment: pos1 ends up nearer p1, pos2 nearer p2.
        if (cnt > 0) {
            if (Math.hypot((double) (p1x - pos1.x), (double) (p1y - pos1.y)) > Math.hypot((double) (p1x - pos2.x), (double) (p1y - pos2.y))) {
                PointF tmp = new PointF();
                tmp.set(pos1);
                pos1.set(pos2);
                pos2.set(tmp);
            }
            return true;
        }
        return false;
    }

    private PointF getPoint(StrokePoint p) {
        return new PointF(
        absolute_to_screen(p.x, bm_x, zoom, width),
        absolute_to_screen(p.y, bm_y, zoom, height));
    }

//--- Undo

    public class UndoStroke implements UndoAction {
        private final Stroke stroke;
        private final Layer layer;

        UndoStroke(Layer layer, Stroke stroke) {
            this.layer = layer;
            this.stroke = stroke;
        }

        @Override
        public void undo() {
            // If the layer no longer holds this exact stroke object, removal falls back to the
            // stroke's tmpEraseId.
            if (layer.strokes.indexOf(stroke) >= 0)
                layer.strokes.remove(stroke);
            else
                removeById(layer.strokes, stroke.tmpEraseId);
        }

        @Override
        public void redo() {
            // Appends to the end of the layer, not at the stroke's former position.
            layer.strokes.add(stroke);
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
            // Deletes the active layer, so this relies on the added layer still being the active
            // one.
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

        UndoDeleteLayer(List<Layer> vectorData, Layer layer) {

            this.vectorData = vectorData;
            this.layer = layer;
            // The index must be taken here, before the layer is removed from the list.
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

    private static void drawLine3(Canvas canvas, Stroke s, Paint paint, Matrix matrix) {
        Path path = new Path();
        s.calcPoints2(path);
        path.transform(matrix);
        paint.setColor(s.c);
        // The path holds the stroke from its first point, so the previous rendering must be
        // cleared or it would stay underneath.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawPath(path, paint);
    }

    private static void draw_line2(Canvas canvas, float x1, float y1, float p1, float x2, float y2, float p2,
                                   float pen_width, int color, Paint drawPaint, boolean drawCircles, float zoom)
    {
        drawPaint.setColor(color);
        // Below half zoom no tapered outline is built. A plain line twice the radius wide is drawn
        // instead.
        if (zoom < 0.5) {
            // very small, one pixel
            drawPaint.setStrokeWidth(pressureToWidth(p2, pen_width, zoom)*2);
            canvas.drawLine(x1, y1, x2, y2, drawPaint);
        } else {
            Path path = new Path();
            // Each end is offset by its own radius perpendicular to the segment direction. The
            // four corners are visited in an order that keeps the polygon from crossing itself.
            // Example: (x1,y1)=(10,0) and (x2,y2)=(0,0) give alpha 0 and corners (0,r2), (0,-r2),
            // (10,-r1), (10,r1).
            double alpha = Math.atan2(y1-y2, x1-x2);
            double r2 = pressureToWidth(p2, pen_width, zoom);
            double r1 = pressureToWidth(p1, pen_width, zoom);
            double sx2a = x2 - r2 * Math.sin(alpha);
            double sy2a = y2 + r2 * Math.cos(alpha);
            double sx2b = x2 + r2 * Math.sin(alpha);
            double sy2b = y2 - r2 * Math.cos(alpha);
            double sx1a = x1 + r1 * Math.sin(alpha);
            double sy1a = y1 - r1 * Math.cos(alpha);
            double sx1b = x1 - r1 * Math.sin(alpha);
            double sy1b = y1 + r1 * Math.cos(alpha);
            path.moveTo((float)sx2a, (float)sy2a);
            path.lineTo((float)sx2b, (float)sy2b);
            path.lineTo((float)sx1a, (float)sy1a);
            path.lineTo((float)sx1b, (float)sy1b);
            path.close();
            canvas.drawPath(path, drawPaint);
            // Round caps at both ends cover the joints between consecutive segments of different
            // width.
            canvas.drawCircle(x2, y2, (float) r2, drawPaint);
            canvas.drawCircle(x1, y1, (float) r1, drawPaint);
        }
    }

    /**
     * Phase 0 starts a stroke with the current pen, phase 1 ends it, and any other value adds a
     * point. Points are stored in absolute coordinates, so a stroke does not depend on pan or
     * zoom. Without a preceding phase 0, curStroke is null and the point is dropped, though
     * last_x1 and last_y1 still move.
     */
    private void record_line(float x2, float y2, float pressure, int phase, boolean drawingNow) {
        if (phase == 0) {
            curStroke = new Stroke(pen_width, color_foreground);
        }

        last2_draw_x1 = x2;
        last2_draw_y1 = y2;
        last2_draw_p = pressure;
        if (curStroke != null) {
            curStroke.points.add(new StrokePoint(
                    screen_to_absolute(x2, bm_x, zoom, width),
                    screen_to_absolute(y2, bm_y, zoom, height),
                    pressure));

            // While drawing, the whole stroke is re-rendered on the temporary canvas. On phase 1
            // that canvas is only cleared.
            if (phase != 1) {
                if (drawingNow) {
                    drawLine3(sketchCanvas, curStroke, paint_path, matrixFine);
                }
            } else {
                sketchCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            }

            if (phase == 1) {
                // The tolerance is in absolute units and scales with density. For example, density
                // 3 gives 0.1875.
                float tolerance = density_scale / 16f;
                if (!simplificationDisabled) {
                    simplify(curStroke, tolerance);
                }
                final Layer activeLayer = getActiveLayer();
                activeLayer.strokes.add(curStroke);
                // The stroke joins the layer before its undo action is recorded. Clearing
                // curStroke makes later points be ignored until the next phase 0.
                undoManager.addAction(new UndoStroke(activeLayer, curStroke));
                curStroke = null;
            }
        }
        last_x1 = x2;
        last_y1 = y2;
    }

    private void simplify(Stroke stroke, double tolerance) {
        // The empty array only supplies the element type for the result. Passing false lets the
        // library run its quick radial-distance pass before Douglas-Peucker.
        StrokePoint[] newPoints = new Simplify<StrokePoint>(new StrokePoint[0], strokePointExtractor)
                .simplify((StrokePoint[]) stroke.points.toArray(new StrokePoint[0]), tolerance, false);
        stroke.points.clear();
        stroke.points.addAll(Arrays.asList(newPoints));
    }

    private PointExtractor<StrokePoint> strokePointExtractor = new PointExtractor<StrokePoint>() {
        @Override
        public double getX(StrokePoint strokePoint) {
            return strokePoint.x;
        }

        @Override
        public double getY(StrokePoint strokePoint) {
            return strokePoint.y;
        }
    };

    /**
     * Grows dirtyRect to cover the pen radius around the point. firstPoint resets the rectangle to
     * just that point. Example: a first point at x=100, y=50 with radius 5 gives left 95, right
     * 105, top 45, bottom 55.
     */
    private void expandDirtyRect(float x, float y, float pressure, boolean firstPoint, RectF dirtyRect) {
        final float penExtension = pressureToWidth(pressure, pen_width, zoom);
        if (x - penExtension < dirtyRect.left || firstPoint) {
            dirtyRect.left = x - penExtension;
        }
        if (dirtyRect.right < x + penExtension || firstPoint) {
            dirtyRect.right = x + penExtension;
        }
        if (y - penExtension < dirtyRect.top || firstPoint) {
            dirtyRect.top = y - penExtension;
        }
        if (dirtyRect.bottom < y + penExtension || firstPoint) {
            dirtyRect.bottom = y + penExtension;
        }
    }

    private void activatePenState(PenState penState) {
        color_foreground = penState.color;
        requestedPenWidth = penState.requestedWidth;
        // Must come after requestedPenWidth is assigned, because pen_width is derived from it.
        correctPenWidth();

        eraser_active = penState.eraserActive;
        eraserSoft = penState.eraserSoft;

        // CLEAR makes the recording paint erase pixels instead of painting in a color.
        if (eraser_active) {
            paint_path_record.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            paint_path_record.setXfermode(null);
        }

        setMode(1);
    }

    public void setPen(int color, float penWidth) {
        lastPen = new PenState(color, penWidth, false, eraserSoft);
        activatePenState(lastPen);
    }

    public void changePenOfSelection(int color, float strokeWidth) {
        // Recorded before the loop, while the selected strokes still hold their old color and
        // width.
        undoManager.addAction(new UndoChangeColor(getActiveLayer(), selectedStrokes, color, strokeWidth));
        for (Stroke s: selectedStrokes) {
            s.w = strokeWidth;
            s.c = color;
        }
    }

    private void correctPenWidth() {
        // Truncates toward zero: 2.7 becomes 2.
        pen_width = (int) requestedPenWidth;
    }

    public void setEraser(float eraserWidth, boolean soft) {
        lastEraser = new PenState(color_background, eraserWidth, true, soft);
        // Only the eraser state is written to preferences here.
        lastEraser.save(prefs);
        activatePenState(lastEraser);
    }

    private void print_debug_info() {
        if (display_debug_info < 5) return;

        debug_text = String.format(Utils.LCLFMT, "bm[%.0f, %.0f, %.3f] d[%d] p[%d/%d/%d] %s", bm_x, bm_y, zoom, debug_update_delay, strokesNumber, linesDrawn, linesTotal, debug_text1);

        // getTextBounds measures from the text origin, so the bounds are shifted to where the text
        // is drawn and only that area is invalidated.
        Rect bounds = new Rect();
        paint_text.getTextBounds(debug_text, 0, debug_text.length(), bounds);
        bounds.top += debug_text_bottom;
        bounds.bottom += debug_text_bottom;
        bounds.left += debug_text_left;
        bounds.right += debug_text_left;
        invalidate(bounds);
    }

    // return distance between two points
    private double calculate_distance(double x1, double y1, double x2, double y2) {
        double dx = x2-x1;
        double dy = y2-y1;
        double dist_sq = dx*dx+dy*dy;
        return Math.sqrt(dist_sq);
    }

    private double angleBetween( double x1, double y1, double x2, double y2, double x3, double y3) {
        double angle1 = Math.atan2( x1 - x2, y1 - y2);
        double angle2 = Math.atan2(x3 - x2, y3 - y2);
        return Math.toDegrees( angle1 - angle2);
    }

//--- profiling / logging

    void log(String msg) {
        log(msg, true);
    }

    long start_time = 0;

    /**
     * The first call reports 0. Every call resets the timer, so the delay is the time since the
     * previous call.
     */
    long log(String msg, boolean showDelta) {
        if (start_time == 0)
            start_time = System.currentTimeMillis();

        long delay = System.currentTimeMillis() - start_time;
        Log.d("MyApp", showDelta ? String.format(Utils.LCLFMT, "%s [%d]", msg, delay) : msg);
        start_time = System.currentTimeMillis();

        return delay;
    }

    /**
     * With no active layer, the last one is chosen. The result stays null when there are no
     * layers.
     */
    private Layer getActiveLayer() {
        if (activeLayer == null && vectorData.size() > 0)
                activeLayer = vectorData.get(vectorData.size() - 1);
        return activeLayer;
    }

    private int getActiveLayerIndex() {
        return vectorData.indexOf(activeLayer);
    }

    private void setActiveLayer(Layer layer) {
        setActiveLayer(vectorData.indexOf(layer));
    }

    private void setActiveLayer(int index) {
        if (vectorData.size() == 0) {
            activeLayer = null;
            return;
        }
        // Out-of-range indexes fall back to the first layer, so stepping past the last layer wraps
        // to index 0.
        if (index < 0 || index >= vectorData.size()) {
            index = 0;
        }
        // Drag selection is settled and the view invalidated only when the layer actually changes.
        // The panel is updated either way.
        if (getActiveLayerIndex() != index) {
            fix_drag_selection();
            invalidate();
            activeLayer = vectorData.get(index);
            if (display_debug_info >= 5 && vectorData.size() > 1) {
                Toast.makeText(context, "Layer selected: " + getActiveLayer().name, Toast.LENGTH_LONG).show();
            }
        }
        if (layersPanel != null)
            layersPanel.selectLayer(getActiveLayerIndex());
    }

    public void addLayer() {
        addLayer(true, null, -1);
    }

    public void addLayer(boolean recordUndo, Layer layer, int index) {
        if (layer == null) {
            layer = new Layer();
            int activeLayerIdx = vectorData.indexOf(getActiveLayer());
            // A new layer goes right after the active one only when that layer is neither first
            // nor last. Otherwise it is appended.
            if (0 < activeLayerIdx && activeLayerIdx < vectorData.size() - 1)
                vectorData.add(activeLayerIdx + 1, layer);  // Insert layer in the middle
            else
                vectorData.add(layer);  // Append layer in the end

            // The new name is one above the highest number following the six-character "Layer "
            // prefix. Example: "Layer 1" and "Layer 4" give "Layer 5".
            int maxIdx = 0;
            for (Layer l : vectorData) {
                if (l.name.indexOf("Layer ") == 0) {
                    int idx = Utils.IntToStr(l.name.substring(6));
                    if (maxIdx < idx) {
                        maxIdx = idx;
                    }
                }
            }
            layer.name = "Layer " + (maxIdx + 1);
            if (recordUndo)
                undoManager.addAction(new UndoAddLayer(layer, vectorData.indexOf(layer)));
        } else {
            // On the undo and redo path, the given layer is put back at its stored index, keeping
            // its name and recording no undo.
            vectorData.add(index, layer);
        }
        setActiveLayer(vectorData.indexOf(layer));
        if (display_debug_info >= 5 && vectorData.size() > 1) {
            Toast.makeText(context, "Layer added and selected: " + layer.name, Toast.LENGTH_LONG).show();
        }
        if (layersPanel != null)
            layersPanel.updateList(vectorData);
    }

    public void deleteLayer() {
        deleteLayer(true);
    }

    public void deleteLayer(boolean recordUndo) {
        // At least one layer always remains.
        if (vectorData.size() > 1) {
            final String deletedLayerName = getActiveLayer().name;
            if (recordUndo)
                undoManager.addAction(new UndoDeleteLayer(vectorData, getActiveLayer()));
            int idx = vectorData.indexOf(getActiveLayer());
            vectorData.remove(getActiveLayer());
            // The same index now points to the layer that followed. If the last layer was deleted,
            // the index is out of range and the first layer is selected.
            setActiveLayer(idx);
            if (display_debug_info >= 5) {
                String msg = "Layer deleted: " + deletedLayerName + ", Layer selected: " + getActiveLayer().name;
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
            renderScreen();
        } else {
            Toast.makeText(context, "Last layer can't be deleted", Toast.LENGTH_LONG).show();
        }
        if (layersPanel != null)
            layersPanel.updateList(vectorData);
    }

    public void selectNextLayer() {
        int idx = vectorData.indexOf(getActiveLayer());
        setActiveLayer(idx + 1);
        if (display_debug_info >= 5 && vectorData.size() > 1) {
            Toast.makeText(context, "Layer selected: " + getActiveLayer().name, Toast.LENGTH_LONG).show();
        }
    }

    public void hideShowLayer() {
        activeLayer.visible = !activeLayer.visible;
        if (display_debug_info >= 5) {
            Toast.makeText(context, "Layer " + (activeLayer.visible ? "displayed" : "hidden") + ": " + getActiveLayer().name, Toast.LENGTH_LONG).show();
        }
        renderScreen();
    }

    public void switchLayerVisibility(int layerIdx, boolean visible) {
        switchLayerVisibility(true, layerIdx, visible);
    }
}
