package com.dortatix.drawingsketch;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import java.util.ArrayList;
import java.util.List;

public class VectorDrawableView2 extends View {
    private final Object object = new Object();
    private List<Layer> vectorData;
    private boolean staticGrid;

    protected Context context;
    protected int width, height;
    protected float bm_x, bm_y;
    protected float zoom = 1f;
    private Paint paint_path;
    private Paint paint_grid_line;
    private Paint paint_debug_line;
    private int backgroundPattern = 0;
    // 0: plain, no grid
    // 2: squares 5mm, lines
    // 3: squares 10mm, lines
    // 4: squares 5mm, dots
    // 5: squares 10mm, dots
    // 6: hexagonal dots
    // 7: rows 10mm apart
    // 8: pairs of rows, repeated every fourth spacing
    private int pen_width;
    private boolean invertedColors = false;
    private int debugRenderer = 0;
    private boolean debugDrawStrokeRects = false;

    private void renderV2(Canvas canvas, boolean erase, Rect screenRect) {
        if (canvas != null) {
            // All drawing happens under the same lock as any other code that synchronizes on
            // object.
            synchronized (object) {
                // draw background (transparent)
                if (erase) {
                    Log.i("MyApp", "drawColor TRANSPARENT" + screenRect);
                    // CLEAR mode is needed to wipe existing pixels. A transparent colour with the
                    // default blend mode would leave the canvas unchanged.
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    // When staticGrid is set, no grid is drawn here.
                    if (!staticGrid) {
                        drawBackgroundGrid(canvas, bm_x, bm_y, zoom, screenRect, backgroundPattern, width, height, context, paint_grid_line);
                    }
                }
                switch (debugRenderer) {
                    case 0:
                        renderFull(canvas, erase, screenRect, vectorData, bm_x, bm_y, zoom, width, height, paint_path);
                        break;
                    case 5:
                    case 6:
                        // These renderers get no clip rectangle, and they get erase only when
                        // colours are inverted.
                        renderSinglePath2(canvas, erase && invertedColors);
                        break;
                    case 7:
                        renderSinglePath3(canvas, erase && invertedColors);
                        if (debugDrawStrokeRects)
                            debugDrawStrokeRects(canvas);
                        break;
                    default:
                        // This covers every debugRenderer value other than 0, 5, 6 and 7.
                        renderSinglePath(canvas, erase && invertedColors, screenRect);
                        break;
                }
            }
        }
    }

    private void debugDrawStrokeRects(Canvas canvas) {
        for (Layer layer : vectorData) {
            if (layer.visible && layer.strokes.size() > 0) {
                RectF rect0 = absoluteToScreen(layer.strokes.get(0).getRect(null));
                RectF rect1;
                for (int i = 0; i < layer.strokes.size(); i++) {
                    rect1 = absoluteToScreen(layer.strokes.get(i).getRect(null));
                    // On the first pass rect0 and rect1 are the same stroke, so the connecting
                    // line has zero length.
                    canvas.drawLine(rect0.centerX(), rect0.centerY(), rect1.centerX(), rect1.centerY(), paint_debug_line);
                    canvas.drawRect(rect1, paint_debug_line);
                    canvas.drawCircle(rect1.centerX(), rect1.centerY(), 20, paint_debug_line);
                    rect0 = rect1;
                }
            }
        }
    }

    @NonNull
    private Rect getScreenRect() {
        // The view bounds are widened by the scaled pen width on each side. Strokes whose centre
        // line runs just outside the view still reach into it and stay drawn. For example,
        // pen_width 10 and zoom 2 give left and top of -20.
        return new Rect((int) (0 - pen_width * zoom), (int) (0 - pen_width * zoom),
                (int) (width + pen_width * zoom), (int) (height + pen_width * zoom));
    }

    private static void renderFull(Canvas canvas, boolean erase, Rect screenRect, List<Layer> vectorData, float bm_x, float bm_y, float zoom, int width, int height, Paint paint) {
        // Scale comes before translation, so screen = absolute * zoom + bm.
        Matrix matrix = new Matrix();
        matrix.postScale(zoom, zoom);
        matrix.postTranslate(bm_x, bm_y);
        float p1, p2;
        float[] pArro0 = new float[2];
        float[] pArro1 = new float[2];
        for (Layer layer : vectorData) {
            if (!layer.visible) {
                continue;
            }

            for (int i = 0; i < layer.strokes.size(); i++) {
                Stroke stroke = layer.strokes.get(i);
                // Strokes with fewer than two points have no segment and produce nothing.
                if (stroke.points.size() > 1) {
                    int color = Utils.getColor(stroke.c, false);
                    StrokePoint p0 = stroke.points.get(0);
                    matrix.mapPoints(pArro0, new float[]{p0.x, p0.y});
                    p1 = p0.p;
                    for (int j = 1; j < stroke.points.size(); j++) {
                        StrokePoint pab = stroke.points.get(j);
                        matrix.mapPoints(pArro1, new float[]{pab.x, pab.y});
                        p2 = pab.p;
                        // Segments entirely outside screenRect are skipped. The rest of the stroke
                        // is still walked.
                        if (segmentCrossesRect(screenRect, pArro0[0], pArro0[1], pArro1[0], pArro1[1])) {
                            draw_line2(canvas,
                                    pArro0[0], pArro0[1], p1,
                                    pArro1[0], pArro1[1], p2,
                                    stroke.w, color, paint, !erase, zoom);
                        }
                        // The mapped end point and its pressure become the next segment's start,
                        // so each point is mapped only once.
                        pArro0[0] = pArro1[0];
                        pArro0[1] = pArro1[1];
                        p1 = p2;
                    }
                }
            }
        }
    }

    /**
     * Draw background grid
     *
     * @param context  App context
     * @param canvas   Canvas to draw
     * @param canvas_w Canvas width
     * @param canvas_h Canvas height
     */
    public static void drawBackgroundGrid2(Context context, Canvas canvas, int canvas_w, int canvas_h) {
        /* Determine current background pattern */
        int backgroundPattern = Utils.StrToInt(PreferenceManager.getDefaultSharedPreferences(context).getString("BackgroundPattern", "0"), 0);
        Paint paint = new Paint() {
            {
                setColor(context.getResources().getColor(R.color.backgroundGridColor));
                setStyle(Paint.Style.STROKE);
                setStrokeWidth(2f);
                setAntiAlias(true);
            }
        };
        // The drawing origin is at the canvas corner with zoom 1, and the whole canvas is the
        // region.
        drawBackgroundGrid(canvas, 0, 0, 1, new Rect(0, 0, canvas_w, canvas_h), backgroundPattern, canvas_w, canvas_h, context, paint);
    }

    /**
     * Draw the background grid according to user settings.
     *
     * @param canvas            Canvas to draw
     * @param bm_x              x position of the bitmap
     * @param bm_y              y position of the bitmap
     * @param zoom              zoom factor
     * @param screenRect        Region rectangle
     * @param backgroundPattern background pattern to render.
     * @param canvas_w          Canvas width
     * @param canvas_h          Canvas height
     * @param context           App context
     * @param paint             Paint with initial parameters
     */
    private static void drawBackgroundGrid(Canvas canvas, float bm_x, float bm_y, float zoom,
                                           Rect screenRect, int backgroundPattern,
                                           int canvas_w, int canvas_h, Context context, Paint paint) {
        // The negated comparison also returns when zoom is NaN. Below a quarter zoom no grid is
        // drawn at all.
        if ((backgroundPattern == 0) || !(zoom >= 0.25))
            // 0: plain, no grid
            return;

        float x0 = absolute_to_screen(0, bm_x, zoom, canvas_w);
        float y0 = absolute_to_screen(0, bm_y, zoom, canvas_h);
        // Spacing is in screen pixels, so it grows with zoom. Patterns 3, 5 and 7 double it to
        // 10mm.
        float delta = (float) Utils.convertMmToPixel(context, 5) * zoom;
        // Patterns 3, 5 and 7 use 10mm spacing.
        if ((backgroundPattern == 3) || (backgroundPattern == 5) || (backgroundPattern == 7)) {
            /* Increase distance to 10mm */
            delta *= 2;
        }
        // This starts the grid at a position congruent to x0 modulo delta near screenRect.left, so
        // lines stay anchored to the drawing origin while panning. Java's % keeps the sign of x0,
        // so the result may lie left of the border. For example, delta 20, x0 -35 and left 0 give
        // -15, and the loop below corrects it to 5.
        float x = (float) Math.floor((float) screenRect.left / delta) + (x0 / delta) % 1;
        x *= delta;
        float y = (float) Math.floor((float) screenRect.top / delta) + (y0 / delta) % 1;
        y *= delta;
        while (x < screenRect.left) x += delta;
        while (y < screenRect.top) y += delta;

        float radius;
        float deltaX;
        float y_;
        float delta_;

        switch (backgroundPattern) {
            case 2:
                /* 5mm grid lines */
            case 3:
                /* 10mm grid lines */
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth((float) Utils.convertMmToPixel(context, 0.2) * zoom);
                for (; x < screenRect.right; x += delta)
                    canvas.drawLine(x, screenRect.top, x, screenRect.bottom, paint);
                for (; y < screenRect.bottom; y += delta)
                    canvas.drawLine(screenRect.left, y, screenRect.right, y, paint);
                break;
            case 4:
                /* 5mm grid dots */
            case 5:
                /* 10mm grid dots */
                paint.setStyle(Paint.Style.FILL);
                // Dots are filled circles, so the stroke width is not used.
                paint.setStrokeWidth(0);
                radius = (float) Utils.convertMmToPixel(context, 0.25) * zoom;
                for (; x < screenRect.right; x += delta)
                    for (y_ = y; y_ < screenRect.bottom; y_ += delta)
                        canvas.drawCircle(x, y_, radius, paint);
                break;
            case 6:
                /* hexagonal grid dots */
                paint.setStyle(Paint.Style.FILL);
                paint.setStrokeWidth(0);
                radius = (float) Utils.convertMmToPixel(context, 0.25) * zoom;
                // horizontal spacing of the columns
                deltaX = (float) (2.0 * Math.sqrt(0.75) * delta);
                // Columns are re-aligned to x0 using the wider column spacing. y keeps its row
                // phase.
                x = (float) Math.floor((float) screenRect.left / deltaX) + (x0 / deltaX) % 1;
                x *= deltaX;
                while (x < screenRect.left) x += deltaX;
                // x is at the left border
                float x1 = x;
                for (; x < screenRect.right; x += deltaX) {
                    for (y_ = y; y_ < screenRect.bottom; y_ += delta)
                        canvas.drawCircle(x, y_, radius, paint);
                }
                // additional points, shifted by half the spacing in both directions
                delta_ = delta / 2;
                // The shifted lattice starts half a step before the first primary dot if that
                // still lies inside the region, otherwise half a step after.
                if (y - delta_ > screenRect.top)
                    y_ = y - delta_;
                else
                    y_ = y + delta_;
                if (x1 - deltaX / 2 > screenRect.left)
                    x1 = x1 - deltaX / 2;
                else
                    x1 = x1 + deltaX / 2;
                for (x = x1; x < screenRect.right; x += deltaX) {
                    for (y = y_; y < screenRect.bottom; y += delta) {
                        canvas.drawCircle(x, y, radius, paint);
                    }
                }
                break;
            case 7:
                /* rows */
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth((float) Utils.convertMmToPixel(context, 0.2) * zoom);
                for (; y < screenRect.bottom; y += delta)
                    canvas.drawLine(screenRect.left, y, screenRect.right, y, paint);
                break;
            case 8:
                /* Pairs of lines one spacing apart, repeated every fourth spacing */
                delta *= 4;
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth((float) Utils.convertMmToPixel(context, 0.2) * zoom);
                y = (float) Math.floor((float) screenRect.top / delta) + (y0 / delta) % 1;
                y *= delta;
                while (y < screenRect.top) y += delta;
                y_ = y;
                while (y_ < screenRect.bottom) {
                    canvas.drawLine(screenRect.left, y_, screenRect.right, y_, paint);
                    y_ += delta;
                }
                // The second line of the pair that begins one period earlier falls at y - 3/4
                // period. That pair is started only if that line is still inside the region.
                if (y - 3 * delta / 4 > screenRect.top)
                    y_ = y - delta;
                else
                    y_ = y + delta;
                for (; y_ < screenRect.bottom; y_ += delta) {
                    y = y_ + delta / 4;
                    canvas.drawLine(screenRect.left, y, screenRect.right, y, paint);
                }
            default:
                break;
        }
    }

    /**
     * Render all visible strokes as paths, skipping segments outside the clip region.
     *
     * @param canvas     Canvas to render to
     * @param screenRect Clip region
     */
    private void renderSinglePath(Canvas canvas, boolean erase, Rect screenRect) {
        if (canvas == null) return;
        float px1, py1, pw1, px2, py2, pw2;
        // These buffers are shared by all strokes and layers. They are handed to each path helper
        // in turn.
        List<PointF> pringFwd = new ArrayList<>(), pringBck = new ArrayList<>();
        for (Layer layer : vectorData) {
            if (!layer.visible) continue;
            for (Stroke oStroke : layer.strokes) {
                // This guarantees that index size() - 2 is valid when the path is closed after the
                // loop.
                if (oStroke.points.size() <= 1) continue;
                boolean hasStartPoint = false;
                StrokePoint p;
                /* Get first point and its width */
                p = oStroke.points.get(0);
                px1 = absolute_to_screen(p.x, bm_x, zoom, width);
                py1 = absolute_to_screen(p.y, bm_y, zoom, height);
                pw1 = pressureToWidth(p.p, oStroke.w, zoom);
                for (int i = 1; i < oStroke.points.size(); i++) {
                    p = oStroke.points.get(i);
                    px2 = absolute_to_screen(p.x, bm_x, zoom, width);
                    py2 = absolute_to_screen(p.y, bm_y, zoom, height);
                    pw2 = pressureToWidth(p.p, oStroke.w, zoom);
                    // A stroke may be split into several paths. A new path opens at the first
                    // segment that meets the region, and the open path closes when a segment
                    // misses it.
                    if (segmentCrossesRect(screenRect, px1, py1, px2, py2)) {
                        /* Draw or continue path */
                        if (!hasStartPoint) {
                            pathStartPoint(canvas, pringFwd, pringBck, px1, py1, pw1, px2, py2, pw2);
                            hasStartPoint = true;
                        }
                        pathIntermediatePoint(canvas, pringFwd, pringBck, px1, py1, pw1, px2, py2, pw2);
                    } else {
                        /* Stop path */
                        if (hasStartPoint) {
                            // The path is closed at point i-1, the last point before the segment
                            // that misses the region.
                            p = oStroke.points.get(i - 1);
                            pathEndPoint(canvas, pringFwd, pringBck,
                                    absolute_to_screen(p.x, bm_x, zoom, width),
                                    absolute_to_screen(p.y, bm_y, zoom, height),
                                    pressureToWidth(p.p, oStroke.w, zoom),
                                    px1, py1, pw1, oStroke.c, erase);
                            hasStartPoint = false;
                        }
                    }

                    px1 = px2;
                    py1 = py2;
                    pw1 = pw2;
                }

                // A path still open at the end is closed using the final two points of the stroke.
                if (hasStartPoint) {
                    p = oStroke.points.get(oStroke.points.size() - 2);
                    px1 = absolute_to_screen(p.x, bm_x, zoom, width);
                    py1 = absolute_to_screen(p.y, bm_y, zoom, height);
                    pw1 = pressureToWidth(p.p, oStroke.w, zoom);

                    p = oStroke.points.get(oStroke.points.size() - 1);
                    px2 = absolute_to_screen(p.x, bm_x, zoom, width);
                    py2 = absolute_to_screen(p.y, bm_y, zoom, height);
                    pw2 = pressureToWidth(p.p, oStroke.w, zoom);

                    /* Stop path */
                    pathEndPoint(canvas, pringFwd, pringBck, px1, py1, pw1, px2, py2, pw2, oStroke.c, erase);
                }
            }
        }
    }

}
