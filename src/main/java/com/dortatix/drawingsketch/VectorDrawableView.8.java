package com.dortatix.drawingsketch;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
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

public class VectorDrawableView extends View {

    private int display_debug_info = 0;
    private String debug_text = "";

    private List<Layer> vectorData;

    private Canvas screen_canvas;

    private int pen_width;
    private int color_foreground;
    private int color_background;

    protected float bm_x, bm_y;
    protected float zoom = 1.f;

    int linesDrawn;
    int linesTotal;
    int strokesNumber;

    protected float last_x1, last_y1;

    float last2_draw_x1, last2_draw_y1, last2_draw_p;
    private Stroke curStroke;
    private boolean eraser_active = false;
    private boolean eraserSoft = false;
    private boolean invertedColors = false;
    private float requestedPenWidth;
    private PenState lastPen;
    private PenState lastEraser;
    private float simplificationTolerance;
    private boolean simplificationDisabled;

    private Paint paint_text;
    private Paint paint_path;
    private Paint paint_path_record;

    protected int width;
    protected int height;
    private int debug_text_bottom = height * 15 / 16, debug_text_left = width / 4;

    protected Context context;
    protected SharedPreferences prefs;

    protected float density_scale;

    protected UndoManager undoManager;

    private Layer activeLayer;
    private LayersLayout layersPanel;

    private List<Stroke> selectedStrokes;

    private PointExtractor<StrokePoint> strokePointExtractor = new PointExtractor<StrokePoint>() {
        @Override
        public double getX(StrokePoint point) {
            return point.x;
        }

        @Override
        public double getY(StrokePoint point) {
            return point.y;
        }
    };

    public class UndoStroke implements UndoAction {
        private final Layer layer;
        private final Stroke stroke;

        UndoStroke(Layer layer, Stroke stroke) {
            this.layer = layer;
            this.stroke = stroke;
        }

        @Override
        public void undo() {
            // Undo and redo add and remove this same Stroke object, so redo after undo puts back
            // the exact stroke the layer held before.
            if (layer.strokes.indexOf(stroke) >= 0) {
                layer.strokes.remove(stroke);
            } else {
                // If the layer no longer holds this very stroke, look it up by its id.
                removeById(layer.strokes, stroke.tmpEraseId);
            }
        }

        @Override
        public void redo() {
            layer.strokes.add(stroke);
        }
    }

    public class UndoDeleteLayer implements UndoAction {
        private final List<Layer> vectorData;
        private final Layer layer;
        private final int index;

        UndoDeleteLayer(List<Layer> vectorData, Layer layer) {
            this.vectorData = vectorData;
            this.layer = layer;
            index = vectorData.indexOf(layer);
        }

        @Override
        public void undo() {
            // Re-inserts at the index captured in the constructor; deleteLayer builds this action
            // before removing the layer, so the index is the layer's old slot.
            addLayer(false, layer, index);
        }

        @Override
        public void redo() {
            deleteLayer(false);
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
            // Removes whichever layer is active; addLayer selects the inserted layer, so this
            // relies on that layer still being active when undo runs.
            deleteLayer(false);
        }

        @Override
        public void redo() {
            addLayer(false, layer, index);
        }
    }

    static class PenState {
        /**
         * The key name matches its use: setEraser is the only shown caller of save, so only the
         * eraser state is persisted.
         */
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

        public static PenState load(SharedPreferences preferences) {
            return Utils.gson.fromJson(preferences.getString(LAST_ERASER, ""), PenState.class);
        }

        public void save(SharedPreferences preferences) {
            preferences.edit().putString(LAST_ERASER, Utils.gson.toJson(this)).apply();
        }
    }

    /**
     * Tests the horizontal edge on the side the point lies beyond first, and checks a vertical
     * edge only when that finds no crossing; the segment runs from last_crossing_point to (cx2,
     * cy2).
     */
    private boolean checkIntersectionsFilter(Rect rect, PointF last_crossing_point, float cx2, float cy2, PointF intersection_point) {
        boolean has_intersection = false;
        if (cy2 < rect.top) {
            has_intersection = checkIntersections(cx2, cy2, last_crossing_point,
                    rect.left, rect.top,
                    rect.right, rect.top,
                    intersection_point);
        } else if (cy2 > rect.bottom) {
            has_intersection = checkIntersections(cx2, cy2, last_crossing_point,
                    rect.left, rect.bottom,
                    rect.right, rect.bottom,
                    intersection_point);
        }
        if (!has_intersection) {
            if (cx2 < rect.left) {
                has_intersection = checkIntersections(cx2, cy2, last_crossing_point,
                        rect.left, rect.top,
                        rect.left, rect.bottom,
                        intersection_point);
            } else if (cx2 > rect.right) {
                has_intersection = checkIntersections(cx2, cy2, last_crossing_point,
                        rect.right, rect.top,
                        rect.right, rect.bottom,
                        intersection_point);
            }
        }
        return has_intersection;
    }

    /**
     * The last four coordinates are just the second segment's endpoints; for vertical edges they
     * are passed as (left, top, left, bottom).
     */
    private boolean checkIntersections(float cx2, float cy2, PointF last_crossing_point, float left, float top, float right, float top2, PointF intersection_point) {
        return Utils.getLineIntersection(
                last_crossing_point.x, last_crossing_point.y, cx2, cy2,
                left, top, right, top2,
                intersection_point);
    }

    /**
     * Strict comparisons, so a point exactly on an edge counts as outside.
     */
    private boolean pointInsideRect(Rect r, PointF p) {
        return r.left < p.x && p.x < r.right && r.top < p.y && p.y < r.bottom;
    }


    /**
     * Angle of the vector from pB to pA, in radians within [0, 2π). Example: pA=(0,-1), pB=(0,0)
     * gives atan2(-1,0) = -π/2, which becomes 3π/2.
     */
    private float calcAngle(PointF pA, PointF pB) {
        float angle = (float) Math.atan2(pA.y - pB.y, pA.x - pB.x);
        if (angle < 0)
            angle += 2 * Math.PI;
        return angle;
    }


    /**
     * True only when an endpoint lies strictly inside; a segment passing through with both ends
     * outside returns false.
     */
    private boolean segmentCrossesRect(Rect rect, PointF pA, PointF pB) {
        return (rect.left < pA.x && pA.x < rect.right &&
                rect.top < pA.y && pA.y < rect.bottom) ||
                (rect.left < pB.x && pB.x < rect.right &&
                        rect.top < pB.y && pB.y < rect.bottom);
    }

    /**
     * First rejects segments whose ends both lie beyond the same side, then accepts an end inside,
     * edges included, and finally tests each edge for a crossing.
     */
    private static boolean segmentCrossesRect(Rect rect, float curx, float cury, float last_x1, float last_y1) {
        boolean ret = false;
        if (curx < rect.left && last_x1 < rect.left)
            ret = false;
        else if (rect.right < curx && rect.right < last_x1)
            ret = false;
        else if (cury < rect.top && last_y1 < rect.top)
            ret = false;
        else if (rect.bottom < cury && rect.bottom < last_y1)
            ret = false;
        else if ((rect.left <= curx && curx <= rect.right && rect.top <= cury && cury <= rect.bottom) ||
                 (rect.left <= last_x1 && last_x1 <= rect.right && rect.top <= last_y1 && last_y1 <= rect.bottom))
            ret = true;
        else if (Utils.getLineIntersection(curx, cury,  last_x1, last_y1,
                rect.left, rect.top, rect.right, rect.top, null) ||
                Utils.getLineIntersection(curx, cury,  last_x1, last_y1,
                        rect.left, rect.top, rect.left, rect.bottom, null) ||
                Utils.getLineIntersection(curx, cury,  last_x1, last_y1,
                        rect.left, rect.bottom, rect.right, rect.bottom, null) ||
                Utils.getLineIntersection(curx, cury,  last_x1, last_y1,
                        rect.right, rect.top, rect.right, rect.bottom, null))
            ret = true;
        return ret;
    }

    /**
     * Return codes: 1 no overlap, 2 both ends inside, 3 only the current end inside with the
     * crossing in cross2, 4 only the last end inside with the crossing in cross1, 5 passing
     * through with both crossings set.
     */
    private int segmentCrossesRectEraser(Rect rect, float curx, float cury, float last_x1, float last_y1, PointF cross1, PointF cross2) {
        boolean cur_inside = false, last_inside = false;
        if (curx < rect.left && last_x1 < rect.left)
            return 1;
        else if (rect.right < curx && rect.right < last_x1)
            return 1;
        else if (cury < rect.top && last_y1 < rect.top)
            return 1;
        else if (rect.bottom < cury && rect.bottom < last_y1)
            return 1;
        if (rect.left <= curx && curx <= rect.right && rect.top <= cury && cury <= rect.bottom)
            cur_inside = true;
        if (rect.left <= last_x1 && last_x1 <= rect.right && rect.top <= last_y1 && last_y1 <= rect.bottom)
            last_inside = true;
        if (cur_inside && last_inside)
            return 2;
        else if (cur_inside) {
            segmentCrossesRectOnce(rect, curx,  cury,  last_x1, last_y1, cross2);
            return 3;
        }
        else if (last_inside) {
            segmentCrossesRectOnce(rect, curx,  cury,  last_x1, last_y1, cross1);
            return 4;
        }
        else if (segmentCrossesRectTwice(rect, curx,  cury,  last_x1, last_y1, cross1, cross2)) {
            return 5;
        }

        return 1;
    }

    /**
     * Takes the first edge hit in the order top, left, bottom, right; if no edge is hit, cross is
     * left as it was.
     */
    private void segmentCrossesRectOnce(Rect rect, float curx, float cury, float last_x1, float last_y1, PointF cross) {
        if (Utils.getLineIntersection(curx, cury,  last_x1, last_y1,
                rect.left, rect.top, rect.right, rect.top, cross))
            return;
        if (Utils.getLineIntersection(curx, cury,  last_x1, last_y1,
                rect.left, rect.top, rect.left, rect.bottom, cross))
            return;
        if (Utils.getLineIntersection(curx, cury,  last_x1, last_y1,
                rect.left, rect.bottom, rect.right, rect.bottom, cross))
            return;
        Utils.getLineIntersection(curx, cury,  last_x1, last_y1,
                rect.right, rect.top, rect.right, rect.bottom, cross);
    }

    /**
     * The first hit always ends up in cross1 and a second hit in cross2; the edges are checked in
     * the order top, left, bottom, right.
     */
    private boolean segmentCrossesRectTwice(Rect rect, float curx, float cury, float last_x1, float last_y1, PointF cross1, PointF cross2) {
        int cnt = 0;
        if (Utils.getLineIntersection(curx, cury,  last_x1, last_y1,
                rect.left, rect.top, rect.right, rect.top, cross1))
            cnt++;
        if (Utils.getLineIntersection(curx, cury,  last_x1, last_y1,
                rect.left, rect.top, rect.left, rect.bottom, cross2)) {
            if (cnt == 0)
                cross1.set(cross2);
            cnt++;
        }
        if (cnt < 2 && Utils.getLineIntersection(curx, cury,  last_x1, last_y1,
                rect.left, rect.bottom, rect.right, rect.bottom, cross2)) {
            if (cnt == 0)
                cross1.set(cross2);
            cnt++;
        }
        if (cnt < 2 && Utils.getLineIntersection(curx, cury,  last_x1, last_y1,
                rect.right, rect.top, rect.right, rect.bottom, cross2))
            cnt++;
        if (cnt > 0) {
            // sort: the crossing nearer to the current point comes first
            if (Math.hypot(curx - cross1.x, cury - cross1.y) >
                    Math.hypot(curx - cross2.x, cury - cross2.y)) {
                PointF tmp = new PointF();
                tmp.set(cross1);
                cross1.set(cross2);
                cross2.set(tmp);
            }
            return true;
        }
        return false;
    }

    /**
     * Maps a stored absolute point to screen coordinates using the current pan, zoom and view
     * size.
     */
    private PointF getPoint(StrokePoint point) {
        return new PointF(absolute_to_screen(point.x, bm_x, zoom, width),
                absolute_to_screen(point.y, bm_y, zoom, height));
    }

    private static void draw_line2(Canvas c, float last_x1, float last_y1, float last_p, float curx, float cury, float cur_p, int penBlurWidth, int col, Paint p, boolean allow_blur, float zoom) {
        // Sets the color on the shared Paint on every call, so the paint keeps the last color
        // drawn.
        p.setColor(col);
        // Below half zoom a plain line is drawn with the full width, twice the pressure radius;
        // above that, a quad and two end circles give round caps and a width that follows
        // pressure.
        if (zoom < 0.5) {
            p.setStrokeWidth(pressureToWidth(cur_p, penBlurWidth, zoom) * 2f);
            c.drawLine(last_x1, last_y1, curx, cury, p);
        } else {
            Path path = new Path();
            // The offsets (sin, -cos) are perpendicular to the segment. Example: a horizontal
            // segment has angle 0, so its corners sit at (curx, cury ± ddx).
            double angle = Math.atan2(last_y1 - cury, last_x1 - curx);
            double ddx = pressureToWidth(cur_p, penBlurWidth, zoom);
            double ddx2 = pressureToWidth(last_p, penBlurWidth, zoom);

            // Quad joining the two end circles, offset perpendicular to the segment.
            double x1 = curx - ddx * Math.sin(angle);
            double y1 = cury + ddx * Math.cos(angle);
            double x2 = curx + ddx * Math.sin(angle);
            double y2 = cury - ddx * Math.cos(angle);
            double x3 = last_x1 + ddx2 * Math.sin(angle);
            double y3 = last_y1 - ddx2 * Math.cos(angle);
            double x4 = last_x1 - ddx2 * Math.sin(angle);
            double y4 = last_y1 + ddx2 * Math.cos(angle);
            path.moveTo((float) x1, (float) y1);
            path.lineTo((float) x2, (float) y2);
            path.lineTo((float) x3, (float) y3);
            path.lineTo((float) x4, (float) y4);
            path.close();
            c.drawPath(path, p);
            c.drawCircle(curx, cury, (float) ddx, p);
            c.drawCircle(last_x1, last_y1, (float) ddx2, p);
        }
    }


    /**
     * state 0 starts a stroke without drawing, since no previous point exists yet; any other state
     * draws from the previous point, and state 1 also ends the stroke.
     */
    private void record_line(float curx, float cury, float cur_p, int state) {
        if (state == 0) {
            // Line starts
            curStroke = new Stroke(pen_width, color_foreground);
        } else {
            draw_line2(screen_canvas, last2_draw_x1, last2_draw_y1, last2_draw_p, curx, cury, cur_p, pen_width, Utils.getColor(color_foreground, invertedColors), paint_path, true, zoom);
        }

        last2_draw_x1 = curx;
        last2_draw_y1 = cury;
        last2_draw_p = cur_p;

        // Without a preceding state 0 the segment is drawn but not recorded.
        if (curStroke != null) {
            // Points are stored in absolute coordinates so the stroke stays valid after panning or
            // zooming.
            curStroke.points.add(new StrokePoint(
                                    screen_to_absolute(curx, bm_x, zoom, width),
                                    screen_to_absolute(cury, bm_y, zoom, height),
                                    cur_p));

            if (state == 1) {
                // Example: tolerance 4 at density 2 gives 4 * 2 / 8 = 1.0.
                float scaledTolerance = simplificationTolerance * density_scale / 8f;
                if (!simplificationDisabled) {
                    simplify(curStroke, (double) scaledTolerance);
                }
                Layer layer = getActiveLayer();
                layer.strokes.add(curStroke);
                // The stroke joins the layer before its undo action is registered, and curStroke
                // is cleared so later points cannot reach a finished stroke.
                undoManager.addAction(new UndoStroke(layer, curStroke));
                curStroke = null;
            }
        }

        last_x1 = curx;
        last_y1 = cury;
    }

    private void simplify(Stroke curStroke, double tolerance) {
        Simplify<StrokePoint> simplify = new Simplify<StrokePoint>(new StrokePoint[0], strokePointExtractor);
        StrokePoint[] points = simplify.simplify(curStroke.points.toArray(new StrokePoint[0]), tolerance, false);
        // Replaces the list contents in place, so anything holding this points list sees the
        // reduced list.
        curStroke.points.clear();
        curStroke.points.addAll(Arrays.asList(points));
    }

    /**
     * Grows the rect to cover a circle of pressure radius around the point; first=true resets it
     * to that circle. Example: (100, 50) with r = 5 gives left 95, right 105, top 45, bottom 55.
     */
    private void expandDirtyRect(float curx, float cury, float cur_p, boolean first, RectF mDirtyRect) {
        float r = pressureToWidth(cur_p, pen_width, zoom);
        float x = curx - r;
        if (x < mDirtyRect.left || first) {
            mDirtyRect.left = x;
        }
        x = mDirtyRect.right;
        if (x < curx + r || first) {
            mDirtyRect.right = curx + r;
        }
        float y = cury - r;
        if (y < mDirtyRect.top || first) {
            mDirtyRect.top = y;
        }
        y = mDirtyRect.bottom;
        if (y < cury + r || first) {
            mDirtyRect.bottom = cury + r;
        }
    }


    private void activatePenState(PenState ps) {
        color_foreground = ps.color;
        requestedPenWidth = ps.requestedWidth;
        // Must follow the assignment of requestedPenWidth, which it reads.
        correctPenWidth();
        eraser_active = ps.eraserActive;
        eraserSoft = ps.eraserSoft;
        // CLEAR makes recorded eraser strokes wipe pixels instead of painting the background
        // color.
        if (eraser_active)
            paint_path_record.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        else
            paint_path_record.setXfermode(null);
        setMode(1);
    }

    public void setPen(int color, float width) {
        // Carries over the current soft flag even though this state is not an eraser.
        lastPen = new PenState(color, width, false, eraserSoft);
        activatePenState(lastPen);
    }

    public void changePenOfSelection(int color, float width) {
        // Built while the selected strokes still hold their old width and color.
        undoManager.addAction(new UndoChangeColor(getActiveLayer(), selectedStrokes, color, width));
        for (Stroke s : selectedStrokes) {
            s.w = width;
            s.c = color;
        }
    }

    private void correctPenWidth() {
        // Truncates toward zero: 2.9 becomes 2.
        pen_width = (int) requestedPenWidth;
    }

    public void setEraser(float width, boolean soft) {
        lastEraser = new PenState(color_background, width, true, soft);
        lastEraser.save(prefs);
        activatePenState(lastEraser);
    }

    private void print_debug_info() {
        // Only debug level 5 and above shows this text.
        if (display_debug_info < 5) return;

        debug_text = String.format(Utils.LCLFMT, "bm[%.0f, %.0f, %.3f] d[%d] p[%d/%d/%d] %s",
                bm_x, bm_y, zoom, debug_update_delay,
                strokesNumber, linesDrawn, linesTotal, debug_text1);
        Rect bounds = new Rect();
        paint_text.getTextBounds(debug_text, 0, debug_text.length(), bounds);
        // Move to the place where the text is printed.
        bounds.top += debug_text_bottom;
        bounds.bottom += debug_text_bottom;
        bounds.left += debug_text_left;
        bounds.right += debug_text_left;

        // Redraws only the text area instead of the whole view.
        invalidate(bounds);
    }

    private double calculate_distance(double x1, double y1, double x2, double y2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        return Math.sqrt(dx * dx + dy * dy);
    }

    private double angleBetween(double x1, double y1, double x2, double y2, double x3, double y3) {
        // Degrees, not normalized, so the result can fall anywhere in (-360, 360).
        return Math.toDegrees(Math.atan2(x1 - x2, y1 - y2) - Math.atan2(x3 - x2, y3 - y2));
    }

    private String debug_text1 = "";
    private long debug_update_delay;
    long start_time = 0;

    void log(String val) {
        log(val, true);
    }

    long log(String val, boolean show_elapsed) {
        final String LOG_TAG = "MyApp";
        long ret = 0;
        if (start_time == 0)
            start_time = System.currentTimeMillis();

        ret = System.currentTimeMillis() - start_time;
        if (show_elapsed)
            val = String.format(Utils.LCLFMT, "%s [%d]", val, ret);

        Log.d(LOG_TAG, val);

        // Resetting here makes each reported time the gap since the previous log call; the first
        // call reports 0.
        start_time = System.currentTimeMillis();
        return ret;
    }

    private Layer getActiveLayer() {
        // Defaults to the top, last layer; stays null when there are no layers.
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
        // Out-of-range indexes, including -1 from indexOf on a missing layer, select layer 0.
        if (index < 0 || index >= vectorData.size())
            index = 0;
        int old_index = getActiveLayerIndex();
        if (old_index != index) {
            // Runs before activeLayer changes, so it acts on the old layer.
            fix_drag_selection();
            invalidate();
            activeLayer = vectorData.get(index);
            if (display_debug_info >= 5 && vectorData.size() > 1)
                Toast.makeText(context, "Layer selected: " + getActiveLayer().name, Toast.LENGTH_LONG).show();
        }
        // The panel is synced even when the index did not change.
        if (layersPanel != null)
            layersPanel.selectLayer(getActiveLayerIndex());
    }

    public void addLayer() {
        addLayer(true, null, -1);
    }

    public void addLayer(boolean createUndoAction, Layer insertLayer, int position) {
        boolean newLayer = insertLayer == null;
        if (newLayer) {
            insertLayer = new Layer();
            int index = vectorData.indexOf(getActiveLayer());
            // The new layer goes right above the active one only when that one is neither first
            // nor last; otherwise it is appended on top.
            if (index > 0 && index < vectorData.size() - 1) {
                vectorData.add(index + 1, insertLayer);
            } else {
                vectorData.add(insertLayer);
            }
            // Names the layer after the highest "Layer N" number. Example: "Layer 2" and "Layer 5"
            // give "Layer 6".
            int maxIndex = 0;
            for (Layer l : vectorData) {
                if (l.name.indexOf("Layer ") == 0) {
                    int idx = Utils.IntToStr(l.name.substring(6));
                    if (maxIndex < idx)
                        maxIndex = idx;
                }
            }
            insertLayer.name = "Layer " + (maxIndex + 1);
            if (createUndoAction) {
                undoManager.addAction(new UndoAddLayer(insertLayer, vectorData.indexOf(insertLayer)));
            }
        } else {
            // The restore path used by undo and redo: it inserts at the given position and
            // registers no new undo action.
            vectorData.add(position, insertLayer);
        }

        setActiveLayer(vectorData.indexOf(insertLayer));
        if (display_debug_info >= 5 && vectorData.size() > 1)
            Toast.makeText(context, "Layer added and selected: " + insertLayer.name, Toast.LENGTH_LONG).show();
        if (layersPanel != null)
            layersPanel.updateList(vectorData);
    }

    public void deleteLayer() {
        deleteLayer(true);
    }

    public void deleteLayer(boolean createUndoAction) {
        // At least one layer always remains.
        if (vectorData.size() > 1) {
            String name = getActiveLayer().name;
            if (createUndoAction) {
                undoManager.addAction(new UndoDeleteLayer(vectorData, getActiveLayer()));
            }

            int index = vectorData.indexOf(getActiveLayer());
            vectorData.remove(getActiveLayer());
            // Selects the layer that moved into the freed slot; if the top layer was deleted, the
            // out-of-range index falls back to layer 0.
            setActiveLayer(index);
            if (display_debug_info >= 5)
                Toast.makeText(context, "Layer deleted: " + name + ", Layer selected: " + getActiveLayer().name, Toast.LENGTH_LONG).show();

            renderScreen();
        } else
            Toast.makeText(context, "Last layer can't be deleted", Toast.LENGTH_LONG).show();
        if (layersPanel != null)
            layersPanel.updateList(vectorData);
    }

    public void selectNextLayer() {
        int index = vectorData.indexOf(getActiveLayer());
        // From the top layer, index + 1 is out of range and wraps to layer 0.
        setActiveLayer(index + 1);
        if (display_debug_info >= 5 && vectorData.size() > 1)
            Toast.makeText(context, "Layer selected: " + getActiveLayer().name, Toast.LENGTH_LONG).show();
    }

    public void hideShowLayer() {
        activeLayer.visible = !activeLayer.visible;
        if (display_debug_info >= 5)
            Toast.makeText(context, "Layer " + (activeLayer.visible ? "displayed" : "hidden") + ": " + getActiveLayer().name, Toast.LENGTH_LONG).show();
        renderScreen();
    }

    public void switchLayerVisibility(int position, boolean visible) {
        switchLayerVisibility(true, position, visible);
    }
}
