package com.dortatix.drawingsketch;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VectorDrawableView extends View {
    private Paint paint_debug_line;
    private Paint paint_debug_line2;
    private Paint paint_debug_line3;
    private Paint paint_debug_line4;
    private Paint paint_debug_text;
    private Paint paint_outside_line;
    private Paint paint_path;
    private List<Layer> vectorData;
    protected int width;
    protected int height;
    private int debugRenderer;
    private Canvas screen_canvas;
    private String debug_text1 = "";

    protected float bm_x, bm_y;
    protected float zoom = 1.0f;


    // Writes every visible stroke as a filled outline path into an SVG file
    private static void generateSVG2(File file, List<Layer> layers, RectF rect) {
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            float width = rect.right - rect.left;
            float height = rect.bottom - rect.top;
            // Shifts every coordinate so that rect's top-left corner becomes the SVG origin. For
            // example, rect.left = 100 maps x = 150 to 50.
            float offset_x = -rect.left;
            float offset_y = -rect.top;
            writer.write(String.format(Utils.LCLFMT, "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"%f\" height=\"%f\">\n", width, height));

            List<PointF> svgPathPoints = new ArrayList<>();
            List<PointF> svgPathPoints2 = new ArrayList<>();

            for (Layer layer : layers) {
                if (!layer.visible)
                    continue;

                for (int j = 0; j < layer.strokes.size(); j++) {
                    Stroke stroke = layer.strokes.get(j);
                    // At least two points are needed to form a segment. Shorter strokes produce no
                    // path.
                    if (stroke.points.size() <= 1)
                        continue;
                    // The loop reads n1, n2, p1, p2, na and pa of each point, so they are prepared
                    // here unless tmpCalculate already marks them.
                    if (!stroke.tmpCalculate)
                        calcNsAndPs(stroke);
                    svgPathPoints.clear();
                    svgPathPoints2.clear();

                    int s = 0;
                    int e;
                    StrokePoint pointI = stroke.points.get(s);

                    float ww = pointI.p * stroke.w;

                    float angle = pointI.na;

                    float x = (float) (ww * Math.cos(angle));
                    float y = (float) (ww * Math.sin(angle));
                    // Only the first side gets a start point. The closing z returns to it from the
                    // reversed second side, so it joins the two sides.
                    svgPathPoints.add(new PointF(pointI.x - x, pointI.y - y));
                    for (e = s + 1; e < stroke.points.size(); e++) {
                        StrokePoint pointJ = stroke.points.get(e);
                        svgPathPoints.add(new PointF(pointI.n1.x, pointI.n1.y));
                        svgPathPoints2.add(new PointF(pointI.n2.x, pointI.n2.y));
                        svgPathPoints.add(new PointF(pointJ.p1.x, pointJ.p1.y));
                        svgPathPoints2.add(new PointF(pointJ.p2.x, pointJ.p2.y));
                        float dd = Math.abs(pointJ.pa - pointJ.na);
                        if (dd >= Math.PI / 2) {
                            // sharp turn: add an extra point on the outer side of the corner
                            ww = pointJ.p * stroke.w;
                            float pointJPa = pointJ.pa, pointJNa = pointJ.na;
                            // (pa + na + π) / 2 is the mean of the two angles turned by a quarter.
                            // For example pa = 0 and na = π/2 give dd = π/2, which counts as
                            // sharp, and angle_tmp = 3π/4, so the extra point is pointJ +
                            // ww·(0.707, −0.707).
                            float angle_tmp = (float) ((pointJPa + pointJNa + Math.PI) / 2);
                            // Both branches place the same point, pointJ − ww·dir(angle_tmp),
                            // because adding π flips the direction. Only the side list differs:
                            // when pa is more than π below na, the point goes to the first side
                            // instead of the second.
                            if (pointJPa < pointJNa - Math.PI) {
                                float angle_opposite = (float) (angle_tmp + Math.PI);
                                x = (float) (ww * Math.cos(angle_opposite));
                                y = (float) (ww * Math.sin(angle_opposite));
                                svgPathPoints.add(new PointF(pointJ.x + x, pointJ.y + y));
                            } else {
                                x = (float) (ww * Math.cos(angle_tmp));
                                y = (float) (ww * Math.sin(angle_tmp));
                                svgPathPoints2.add(new PointF(pointJ.x - x, pointJ.y - y));
                            }
                        }
                        s = e;
                        pointI = pointJ;
                    }
                    writer.write(String.format(Utils.LCLFMT, "     <path stroke=\"none\" fill=\"%s\" d=\"", Utils.colorToHtml(stroke.c)));
                    PointF pt = svgPathPoints.get(0);
                    writer.write(String.format(Utils.LCLFMT, "M%f,%f ", pt.x + offset_x, pt.y + offset_y));
                    for (int i = 1; i < svgPathPoints.size(); i++) {
                        pt = svgPathPoints.get(i);
                        writer.write(String.format(Utils.LCLFMT, "L%f,%f ", pt.x + offset_x, pt.y + offset_y));
                    }
                    // The second side is written in reverse so that the outline runs along one
                    // side and back along the other as one filled polygon.
                    for (int i = svgPathPoints2.size() - 1; i >= 0; i--) {
                        pt = svgPathPoints2.get(i);
                        writer.write(String.format(Utils.LCLFMT, "L%f,%f ", pt.x + offset_x, pt.y + offset_y));
                    }
                    writer.write( "z\" />\n" );
                }
            }

            writer.write("</svg>\n");
            writer.close();

        } catch (IOException e) {
            Log.e("MyApp", "saveStrToFile error: " + e.getMessage());
        }
    }


    private void pathStartPoint(Canvas canvas, List<PointF> ptsLeft, List<PointF> ptsRight, float xm, float ym, float ww, float x0, float y0, float curPressure) {
        // Clearing the lists starts a new outline, and the following intermediate and end calls
        // rely on it.
        ptsLeft.clear();
        ptsRight.clear();
        float angle = (float) Math.atan2(y0 - ym, x0 - xm);
        float x = (float) (ww * Math.sin(angle));
        float y = (float) (- ww * Math.cos(angle));

        float xr = xm + x;
        float yr = ym + y;
        float xl = xm - x;
        float yl = ym - y;
        ptsLeft.add(new PointF(xl, yl));
        ptsRight.add(new PointF(xr, yr));
        if (debugRenderer == 2) {
            canvas.drawText(Utils.printFloat(Math.toDegrees(angle), 0), xm, ym, paint_debug_text);
            canvas.drawCircle(xl, yl, zoom * 0.5f, paint_debug_line4);
            canvas.drawLine(xl, yl, xr, yr, paint_debug_line2);
            canvas.drawCircle(xm, ym, ww, paint_debug_line3);
        }
        if (debugRenderer == 4 || debugRenderer == 2) {
            // (xm + y, ym − x) lies ww behind the start point, against the direction of travel,
            // and forms the start cap. With angle 0 and ww = 2, the right point is (xm, ym − 2),
            // the left is (xm, ym + 2) and the cap tip is (xm − 2, ym).
            ptsLeft.add(0, new PointF(xm + y, ym - x));
        }
    }

    private void pathIntermediatePoint(Canvas canvas, List<PointF> ptsLeft, List<PointF> ptsRight, float xm, float ym, float curPressure, float x0, float y0, float ww) {
        float angle = (float) Math.atan2(y0 - ym, x0 - xm);
        // (x, y) is perpendicular to the segment from (xm, ym) to (x0, y0), with length ww. Unlike
        // the start point, the side points are offset from the new point (x0, y0).
        float x = (float) (ww * Math.sin(angle));
        float y = (float) (- ww * Math.cos(angle));

        float xr = x0 + x;
        float yr = y0 + y;
        float xl = x0 - x;
        float yl = y0 - y;

        ptsLeft.add(new PointF(xl, yl));
        ptsRight.add(new PointF(xr, yr));
        if (debugRenderer == 2) {
            float zoomSample = zoom * 0.5f;
            // Reading size() − 2 needs at least two points per side. This holds only when
            // pathStartPoint has run first for this outline.
            if (Utils.getLineIntersection(ptsLeft.get(ptsLeft.size() - 2).x, ptsLeft.get(ptsLeft.size() - 2).y, xl, yl,
                    ptsRight.get(ptsRight.size() - 2).x, ptsRight.get(ptsRight.size() - 2).y, xr, yr,
                    null))
                canvas.drawText("x", xl, yl, paint_debug_text);
            else
                canvas.drawCircle(xl, yl, zoomSample, paint_debug_line4);
            if (Math.hypot(x0 - ptsLeft.get(ptsLeft.size() - 2).x, y0 - ptsLeft.get(ptsLeft.size() - 2).y) < ww)
                canvas.drawCircle(ptsLeft.get(ptsLeft.size() - 2).x, ptsLeft.get(ptsLeft.size() - 2).y, zoomSample, paint_debug_line2);
            if (Math.hypot(x0 - ptsRight.get(ptsRight.size() - 2).x, y0 - ptsRight.get(ptsRight.size() - 2).y) < ww)
                canvas.drawCircle(ptsRight.get(ptsRight.size() - 2).x, ptsRight.get(ptsRight.size() - 2).y, zoomSample, paint_debug_line2);
        }
        if (debugRenderer == 4 || debugRenderer == 2) {
            float l1x = ptsLeft.get(ptsLeft.size() - 2).x;
            float l1y = ptsLeft.get(ptsLeft.size() - 2).y;
            float r1x = ptsRight.get(ptsRight.size() - 2).x;
            float r1y = ptsRight.get(ptsRight.size() - 2).y;
            // crossing edges: swap the previous left and right points
            if (Utils.getLineIntersection(l1x, l1y, xl, yl, r1x, r1y, xr, yr, null)) {
                ptsLeft.add(ptsLeft.size() - 1, new PointF(r1x, r1y));
                ptsRight.add(ptsRight.size() - 1, new PointF(l1x, l1y));
            }
            // This runs after the swap, so size() − 2 may be the point just inserted. A point
            // closer than ww to the new centre would sit inside the stroke and is dropped.
            if (Math.hypot(x0 - ptsLeft.get(ptsLeft.size() - 2).x, y0 - ptsLeft.get(ptsLeft.size() - 2).y) < ww)
                ptsLeft.remove(ptsLeft.size() - 2);
            if (Math.hypot(x0 - ptsRight.get(ptsRight.size() - 2).x, y0 - ptsRight.get(ptsRight.size() - 2).y) < ww)
                ptsRight.remove(ptsRight.size() - 2);
        }
        if (debugRenderer == 2) {
            float zoomSample = zoom * 0.5f;
            canvas.drawLine(xl, yl, xr, yr, paint_debug_line2);
            canvas.drawLine(xm, ym, x0, y0, paint_debug_line3);
            canvas.drawCircle(x0, y0, ww, paint_debug_line3);
            canvas.drawCircle(x0 + y, y0 - x, zoomSample, paint_debug_line4);
            if (ptsLeft.size() >= 3 && ptsRight.size() >= 3) {
                float l1x = (ptsLeft.get(ptsLeft.size() - 3).x + ptsRight.get(ptsRight.size() - 3).x) / 2;
                float l1y = (ptsLeft.get(ptsLeft.size() - 3).y + ptsRight.get(ptsRight.size() - 3).y) / 2;
                // The turn angle in degrees between the previous segment and the current one. The
                // previous segment starts at the midpoint of the third-last left and right points.
                canvas.drawText(Utils.printFloat(Math.toDegrees(angle - (float) Math.atan2(ym - l1y, xm - l1x)), 0), xm, ym, paint_debug_text);
            }
        }
    }


    private void pathEndPoint(Canvas canvas, List<PointF> ptsLeft, List<PointF> ptsRight, float xm, float ym, float curPressure, float x0, float y0, float ww, int penColor, boolean antialiased) {
        float angle = (float) Math.atan2(y0 - ym, x0 - xm);
        float x = (float) (ww * Math.sin(angle));
        float y = (float) (- ww * Math.cos(angle));

        float xr = x0 + x;
        float yr = y0 + y;
        float xl = x0 - x;
        float yl = y0 - y;
        ptsLeft.add(new PointF(xl, yl));
        ptsRight.add(new PointF(xr, yr));
        if (debugRenderer == 2) {
            canvas.drawLine(xl, yl, xr, yr, paint_debug_line2);
            canvas.drawLine(xm, ym, x0, y0, paint_debug_line3);
            canvas.drawCircle(x0, y0, ww, paint_debug_line3);
        }

        // The path runs along the left points forward and the right points backward. close() joins
        // the last right point to left[0]. When debugRenderer is not 2, 3 or 4, the path is built
        // but not drawn.
        Path path = new Path();
        PointF pt = ptsLeft.get(0);
        path.moveTo(pt.x, pt.y);
        for (int i = 1; i < ptsLeft.size(); i++) {
            pt = ptsLeft.get(i);
            path.lineTo(pt.x, pt.y);
        }
        for (int i = ptsRight.size() - 1; i >= 0; i--) {
            pt = ptsRight.get(i);
            path.lineTo(pt.x, pt.y);
        }
        path.close();
        // Modes 3 and 4 fill with the pen colour. Only modes 2 and 4 add the cap and the crossing
        // cleanup.
        if (debugRenderer == 3 || debugRenderer == 4) {
            paint_path.setColor(Utils.getColor(penColor, antialiased));
            canvas.drawPath(path, paint_path);
        } else if (debugRenderer == 2)
            canvas.drawPath(path, paint_debug_line);

    }

    private void debug_lines_to_center() {
        // A centred box half the view's size. With an 800×600 view it is (200, 150, 600, 450).
        Rect tabNavBarRect = new Rect(width / 4, height / 4, width * 3 / 4, height * 3 / 4);
        screen_canvas.drawRect(tabNavBarRect, paint_debug_line);
        log("Test action", false);
        PointF center = new PointF(width / 2, height / 2);
        PointF pti = new PointF();
        PointF pte = new PointF();
        List<PointF> angles_pt = new ArrayList<>();

        for (Layer layer : vectorData) {
            if (!layer.visible)
                continue;
            for (int i = 0; i < layer.strokes.size(); i++) {
                Stroke stroke = layer.strokes.get(i);
                if (stroke.points.size() <= 1)
                    continue;
                boolean bi;
                boolean be;
                StrokePoint pts0 = stroke.points.get(0);
                float xi = absolute_to_screen(pts0.x, bm_x, zoom, width);
                float yi = absolute_to_screen(pts0.y, bm_y, zoom, height);
                bi = checkIntersectionsFilter(tabNavBarRect, center, xi, yi, pti);
                screen_canvas.drawLine(center.x, center.y, xi, yi, paint_debug_line);
                StrokePoint ptse = stroke.points.get(stroke.points.size() - 1);
                float xe = absolute_to_screen(ptse.x, bm_x, zoom, width);
                float ye = absolute_to_screen(ptse.y, bm_y, zoom, height);
                be = checkIntersectionsFilter(tabNavBarRect, center, xe, ye, pte);
                screen_canvas.drawLine(center.x, center.y, xe, ye, paint_debug_line);

                // Ranges are kept in pairs at 2k and 2k+1, so angles_pt always has an even size.
                // pti and pte are reused, so their values are copied here.
                if (bi && be) {
                    angles_pt.add(new PointF(pti.x, pti.y));
                    angles_pt.add(new PointF(pte.x, pte.y));
                }

            }
        }
        // order each pair by angle around the center
        for (int i = 0; i < angles_pt.size() - 1; i = i + 2) {
            PointF p1 = angles_pt.get(i);
            PointF p2 = angles_pt.get(i + 1);
            float angle1 = calcAngle(center, p1);
            float angle2 = calcAngle(center, p2);
            // After this swap, every pair satisfies angle1 ≤ angle2, and the merge below depends
            // on that.
            if (angle1 > angle2) {
                PointF p_tmp = new PointF();
                p_tmp.set(p1);
                p1.set(p2);
                p2.set(p_tmp);
            }
            screen_canvas.drawCircle(p1.x, p1.y, 10, paint_debug_line);
            screen_canvas.drawCircle(p2.x, p2.y, 10, paint_debug_line2);
        }
        // merge overlapping angle ranges
        for (int i = 0; i < angles_pt.size() - 1; i = i + 2) {
            PointF p1 = angles_pt.get(i);
            PointF p2 = angles_pt.get(i + 1);
            float angle1 = calcAngle(center, p1);
            float angle2 = calcAngle(center, p2);
            // Any later range that overlaps the current one is absorbed into it. The current
            // range's angles are then recomputed, and j stays put because the removal shifts the
            // next pair into place.
            for (int j = i + 2; j < angles_pt.size() - 1; ) {
                PointF p3 = angles_pt.get(j);
                PointF p4 = angles_pt.get(j + 1);
                float angle3 = calcAngle(center, p3);
                float angle4 = calcAngle(center, p4);

                boolean remove_it = false;
                if (angle1 <= angle3 && angle3 <= angle2) {
                    if (!(angle1 <= angle4 && angle4 <= angle2)) {
                        p2.set(p4);
                    }
                    remove_it = true;

                } else if (angle3 <= angle1 && angle1 <= angle4) {
                    if (angle3 <= angle2 && angle2 <= angle4) {
                        p1.set(p3);
                        p2.set(p4);
                    } else {
                        p1.set(p3);
                    }
                    remove_it = true;
                }
                if (remove_it) {
                    angle1 = calcAngle(center, p1);
                    angle2 = calcAngle(center, p2);
                    // Removing at j twice deletes both points of the pair.
                    angles_pt.remove(j);
                    angles_pt.remove(j);
                    continue;
                }
                j = j + 2;
            }
        }
        Log.d("MyAoo", String.format("optimized size [%d]", angles_pt.size()));
        float angleTL = calcAngle(center, new PointF(tabNavBarRect.left, tabNavBarRect.top));
        float angleTR = calcAngle(center, new PointF(tabNavBarRect.right, tabNavBarRect.top));
        float angleBR = calcAngle(center, new PointF(tabNavBarRect.right, tabNavBarRect.bottom));
        float angleBL = calcAngle(center, new PointF(tabNavBarRect.left, tabNavBarRect.bottom));
        Log.d("MyApp", String.format("angles [%.2f, %.2f, %.2f, %.2f]", angleTL, angleTR, angleBR, angleBL));
        for (int i = 0; i < angles_pt.size() - 1; i = i + 2) {
            PointF p1 = angles_pt.get(i);
            PointF p2 = angles_pt.get(i + 1);
            float angle1 = calcAngle(center, p1);
            float angle2 = calcAngle(center, p2);
            Log.d("MyApp", String.format("angle12 [%.2f, %.2f]", angle1, angle2));
            List<Float> coords = new ArrayList<>();
            coords.add(p1.x);
            coords.add(p1.y);
            // Each corner of the box inside the range is added twice. drawLines takes separate
            // x0,y0,x1,y1 segments, so [p1, TL, TL, p2] draws p1–TL and TL–p2.
            if (angle1 <= angleTL && angleTL <= angle2) {
                coords.add((float) tabNavBarRect.left);
                coords.add((float) tabNavBarRect.top);
                coords.add((float) tabNavBarRect.left);
                coords.add((float) tabNavBarRect.top);
            }
            if (angle1 <= angleTR && angleTR <= angle2) {
                coords.add((float) tabNavBarRect.right);
                coords.add((float) tabNavBarRect.top);
                coords.add((float) tabNavBarRect.right);
                coords.add((float) tabNavBarRect.top);
            }
            if (angle1 <= angleBR && angleBR <= angle2) {
                coords.add((float) tabNavBarRect.right);
                coords.add((float) tabNavBarRect.bottom);
                coords.add((float) tabNavBarRect.right);
                coords.add((float) tabNavBarRect.bottom);
            }
            if (angle1 <= angleBL && angleBL <= angle2) {
                coords.add((float) tabNavBarRect.left);
                coords.add((float) tabNavBarRect.bottom);
                coords.add((float) tabNavBarRect.left);
                coords.add((float) tabNavBarRect.bottom);
            }
            coords.add(p2.x);
            coords.add(p2.y);
            float[] f_arr = new float[coords.size()];
            for (int j = 0; j < coords.size(); j++)
                f_arr[j] = coords.get(j);
            screen_canvas.drawLines(f_arr, paint_outside_line);
        }
        long t = log("Test action", true);
        debug_text1 = "Test " + t;


    }

}
