package com.dortatix.drawingsketch;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.Log;
import android.view.View;
import java.util.ArrayList;
import java.util.List;

public class VectorDrawableView2 extends View {

    private List<Layer> vectorData;
    protected int width, height;
    private Paint paint_path;
    private Paint paint_debug_text;
    private Paint paint_debug_line;
    private Paint paint_debug_line2;
    private Paint paint_debug_line3;
    private Paint paint_debug_line4;

    /**
     * Builds each visible stroke's outline polygon once, caches it on the stroke, and draws a
     * transformed copy. Debug mode 6 overlays centre lines, offset points and turn angles.
     */
    private void renderSinglePath2(Canvas canvas, boolean selected) {
        if(canvas == null)
            return;

        // Maps stroke coordinates to the screen: scale about the origin, then shift so the origin
        // sits at the view centre plus the pan offset. With zoom 2, width 800 and bm_x 10, x = 5
        // lands at 5*2 + 10 + 400 = 420.
        Matrix matrix = new Matrix();
        matrix.postScale(zoom, zoom, 0,0);
        matrix.postTranslate(bm_x + width/2, bm_y + height/2);

        List<PointF> ns1 = new ArrayList<PointF>();
        List<PointF> ns2 = new ArrayList<PointF>();

        for(Layer layer : vectorData) {
            if(!layer.visible)
                continue;

            for (int s = 0; s < layer.strokes.size(); s++) {
                Stroke stroke = (Stroke) layer.strokes.get(s);
                // A stroke needs at least two points to form a segment; calcNsAndPs and the
                // outline also read get(0).
                if(stroke.points.size() <= 1)
                    continue;

                // The outline is rebuilt only while tmpCalculate is false, so changes to the
                // points need that flag cleared.
                if (!stroke.tmpCalculate) {

                    calcNsAndPs(stroke);

                    ns1.clear();
                    ns2.clear();

                    StrokePoint fromPoint = (StrokePoint) stroke.points.get(0);
                    float radius = fromPoint.p * stroke.w;
                    float alpha = fromPoint.na;


                    // Start cap: one point behind the first point, against its outgoing direction.
                    // With na = 0 and radius 2 it sits 2 units to the left, giving the start a
                    // pointed tip.
                    float p1_x = fromPoint.x - (float) (radius * Math.cos(alpha));
                    float p1_y = fromPoint.y - (float) (radius * Math.sin(alpha));
                    ns1.add(new PointF(p1_x, p1_y));

                    // Each segment adds its start's outgoing offsets (n1/n2) and its end's
                    // incoming offsets (p1/p2). ns1 holds one side and ns2 the other.
                    for (int i = 1; i < stroke.points.size(); i++) {
                        StrokePoint p = stroke.points.get(i);

                        ns1.add(new PointF(fromPoint.n1.x, fromPoint.n1.y));
                        ns2.add(new PointF(fromPoint.n2.x, fromPoint.n2.y));

                        ns1.add(new PointF(p.p1.x, p.p1.y));
                        ns2.add(new PointF(p.p2.x, p.p2.y));

                        // sharp turn: add an extra outline point on the outer side
                        if (Math.abs(p.pa - p.na) >= Math.PI / 2) {
                            float radius2 = p.p * stroke.w;
                            float angle2 = (float) ((p.pa + p.na + Math.PI) / 2);
                            // The condition decides which side is outer. The shifted angle and the
                            // ns1 point are used when pa < na - PI; otherwise the point is
                            // mirrored through the centre onto ns2.
                            if (p.pa < p.na - Math.PI)
                                angle2 += Math.PI;

                            if(p.pa < p.na - Math.PI) {
                                ns1.add(new PointF(p.x + (float) (radius2 * Math.cos(angle2)), p.y + (float) (radius2 * Math.sin(angle2))));
                            } else {
                                ns2.add(new PointF(p.x - (float) (radius2 * Math.cos(angle2)), p.y - (float) (radius2 * Math.sin(angle2))));
                            }
                        }

                        fromPoint = p;
                    }



                    stroke.tmpPath = new Path();

                    PointF p = ns1.get(0);
                    stroke.tmpPath.moveTo(p.x, p.y);

                    for (int q = 1; q < ns1.size(); q++) {
                        PointF g1 = ns1.get(q);
                        stroke.tmpPath.lineTo(g1.x, g1.y);
                    }

                    // ns2 is walked backwards so the second side returns to the start and the
                    // polygon does not cross itself. The end has no cap point.
                    for (int q = ns2.size() - 1; q >= 0; q--) {
                        PointF g1 = ns2.get(q);
                        stroke.tmpPath.lineTo(g1.x, g1.y);
                    }

                    stroke.tmpPath.close();

                    stroke.tmpCalculate = true;
                }



                if(stroke.tmpPath != null) {

                    // A single Paint is shared, so its colour is reset for every stroke.
                    paint_path.setColor(Utils.getColor(stroke.c, selected));

                    // Transforming a copy keeps the cached path in stroke coordinates, so it stays
                    // valid when zoom or pan change.
                    Path transformedPath = new Path(stroke.tmpPath);
                    transformedPath.transform(matrix);

                    canvas.drawPath(transformedPath, paint_path);
                }


            }


            if(debugRenderer == 6) {
                float radius = 0.5f * zoom;

                for (int s = 0; s < layer.strokes.size(); s++) {
                    Stroke stroke = (Stroke) layer.strokes.get(s);
                    if (stroke.points.size() <= 1)
                        continue;

                    for (StrokePoint p : stroke.points) {
                        canvas.drawCircle(absolute_to_screen(p.x, bm_x, zoom, width), absolute_to_screen(p.y, bm_y, zoom, height), pressureToWidth(p.p, stroke.w, zoom), paint_debug_line3);

                        if (p.n1 != null && p.n2 != null) {
                            canvas.drawCircle(absolute_to_screen(p.n1.x, bm_x, zoom, width), absolute_to_screen(p.n1.y, bm_y, zoom, height), radius, paint_debug_line2);
                            canvas.drawLine(absolute_to_screen(p.n1.x, bm_x, zoom, width), absolute_to_screen(p.n1.y, bm_y, zoom, height), absolute_to_screen(p.n2.x, bm_x, zoom, width), absolute_to_screen(p.n2.y, bm_y, zoom, height), paint_debug_line4);
                        }

                        if (p.p1 != null && p.p2 != null) {
                            canvas.drawCircle(absolute_to_screen(p.p1.x, bm_x, zoom, width), absolute_to_screen(p.p1.y, bm_y, zoom, height), radius, paint_debug_line2);
                            canvas.drawLine(absolute_to_screen(p.p1.x, bm_x, zoom, width), absolute_to_screen(p.p1.y, bm_y, zoom, height), absolute_to_screen(p.p2.x, bm_x, zoom, width), absolute_to_screen(p.p2.y, bm_y, zoom, height), paint_debug_line4);
                        }

                        if (p.n1 != null && p.n2 != null && p.p1 != null && p.p2 != null) {
                            canvas.drawLine(
                                    absolute_to_screen(p.p1.x, bm_x, zoom, width), absolute_to_screen(p.p1.y, bm_y, zoom, height),
                                    absolute_to_screen(p.n1.x, bm_x, zoom, width), absolute_to_screen(p.n1.y, bm_y, zoom, height),
                                    paint_debug_line2);

                            canvas.drawLine(
                                    absolute_to_screen(p.p2.x, bm_x, zoom, width), absolute_to_screen(p.p2.y, bm_y, zoom, height),
                                    absolute_to_screen(p.n2.x, bm_x, zoom, width), absolute_to_screen(p.n2.y, bm_y, zoom, height),
                                    paint_debug_line4);
                        }


                        canvas.drawText(String.format("%s _ %s _ %s / %s",
                                Utils.printFloat(Math.toDegrees(p.pa), 0),
                                Utils.printFloat(Math.toDegrees(p.na), 0),
                                Utils.printFloat(Math.toDegrees(p.pa - p.na), 0),
                                Math.abs(p.pa - p.na) >= Math.PI / 2 ? (p.pa < p.na - Math.PI ? "turn left" : "turn right") : "-"
                                ), absolute_to_screen(p.x, bm_x, zoom, width), absolute_to_screen(p.y, bm_y, zoom, height), paint_debug_text);

                        if(Math.abs(p.pa - p.na) >= Math.PI / 2) {
                            float angle = (float)((p.pa + p.na + Math.PI) / 2);
                            if(p.pa < p.na - Math.PI)
                                angle += Math.PI;
                            float radius2 = p.p * stroke.w;
                            float px = (float)(radius2 * Math.cos(angle));
                            float py = (float)(radius2 * Math.sin(angle));

                            canvas.drawCircle(absolute_to_screen(p.x + px, bm_x, zoom, width), absolute_to_screen(p.y + py, bm_y, zoom, height), radius, paint_debug_line2);

                            canvas.drawText(String.format("%s / %s / %s / %s",
                                    Utils.printFloat(Math.toDegrees(angle), 0),
                                    Utils.printFloat(Math.toDegrees(radius2), 0),
                                    Utils.printFloat(Math.toDegrees(px), 0),
                                    Utils.printFloat(Math.toDegrees(py), 0)
                            ), absolute_to_screen(p.x, bm_x, zoom, width), 50 + absolute_to_screen(p.y, bm_y, zoom, height), paint_debug_text);
                        }
                    }

                    // Reads n1/n2 and p1/p2 without null checks, so every segment must already
                    // have them, as calcNsAndPs sets them.
                    StrokePoint prevPoint = (StrokePoint) stroke.points.get(0);
                    for (int i = 1; i < stroke.points.size(); i++) {
                        StrokePoint p = (StrokePoint) stroke.points.get(i);
                        float px = absolute_to_screen(prevPoint.x, bm_x, zoom, width);
                        float py = absolute_to_screen(prevPoint.y, bm_y, zoom, height);

                        canvas.drawLine(px, py, absolute_to_screen(p.x, bm_x, zoom, width), absolute_to_screen(p.y, bm_y, zoom, height), paint_debug_line3);
                        canvas.drawLine(absolute_to_screen(prevPoint.n1.x, bm_x, zoom, width), absolute_to_screen(prevPoint.n1.y, bm_y, zoom, height),
                                absolute_to_screen(p.p1.x, bm_x, zoom, width), absolute_to_screen(p.p1.y, bm_y, zoom, height),
                                paint_debug_line);
                        canvas.drawLine(absolute_to_screen(prevPoint.n2.x, bm_x, zoom, width), absolute_to_screen(prevPoint.n2.y, bm_y, zoom, height),
                                absolute_to_screen(p.p2.x, bm_x, zoom, width), absolute_to_screen(p.p2.y, bm_y, zoom, height),
                                paint_debug_line);

                        prevPoint = p;

                    }
                }
            }
        }
    }

    /**
     * Draws every visible stroke through renderStroke3 with no extra matrix. renderStroke3 skips
     * strokes with fewer than two points.
     */
    private void renderSinglePath3(Canvas canvas, boolean selected) {

        Log.i("MyApp", "renderSinglePath3");

        if(canvas == null)
            return;

        for(Layer layer : vectorData) {
            if(!layer.visible)
                continue;

            for (int s = 0; s < layer.strokes.size(); s++) {
                Stroke stroke = (Stroke) layer.strokes.get(s);
                paint_path.setColor(Utils.getColor(stroke.c, selected));
                renderStroke3(canvas, stroke, paint_path, null);
            }
        }
    }

    private void renderStroke3(Canvas canvas, Stroke stroke, Paint paint, Matrix matrix) {
        if (stroke.points.size() <= 1)
            return;

        if (!stroke.tmpCalculate) {
            stroke.tmpPath = new Path();
            stroke.calcPoints(stroke.tmpPath);
            stroke.tmpCalculate = true;
        }

        if(stroke.tmpPath == null)
            return;

        // Works on a copy so the cached path stays untransformed.
        Path renderPath = new Path(stroke.tmpPath);

        if(matrix == null) {
            renderPath.transform(matrixFine);
        } else {
            // matrixFine is applied first and the caller's matrix after it, because postConcat
            // appends.
            Matrix m = new Matrix(matrixFine);
            m.postConcat(matrix);
            renderPath.transform(m);
        }

        canvas.drawPath(renderPath,paint);
    }


    // Computes segment angles and the offset points on both sides of each segment end.
    private static void calcNsAndPs(Stroke stroke) {
        StrokePoint prevPoint = (StrokePoint)stroke.points.get(0);
        float prev_x = prevPoint.x;
        float prev_y = prevPoint.y;
        float prev_radius = prevPoint.p * stroke.w;

        for(int i = 1; i < stroke.points.size(); i++) {
            StrokePoint p = stroke.points.get(i);

            float curr_x = p.x;
            float curr_y = p.y;
            float curr_radius = p.p * stroke.w;

            // atan2 returns (-PI, PI]; adding 2PI and taking the remainder maps it into [0, 2PI).
            // For example, -PI/2 becomes 3PI/2.
            float p_angle = (float)(Math.atan2(curr_y - prev_y, curr_x - prev_x) + Math.PI * 2);
            p_angle = (float)(p_angle % (Math.PI * 2));

            prevPoint.na = p_angle;
            p.pa = p_angle;

            // The normal is the segment direction turned back by 90 degrees. n1/p1 and n2/p2 lie
            // on opposite sides at each end's own radius, so the width can change along the
            // segment.
            float n_angle = (float)(p_angle - Math.PI / 2);

            float x1 = (float)(prev_radius * Math.cos(n_angle));
            float y1 = (float)(prev_radius * Math.sin(n_angle));

            float x2 = (float)(curr_radius * Math.cos(n_angle));
            float y2 = (float)(curr_radius * Math.sin(n_angle));

            prevPoint.n1 = new PointF(prev_x - x1, prev_y - y1);
            prevPoint.n2 = new PointF(prev_x + x1, prev_y + y1);

            p.p1 = new PointF(curr_x - x2, curr_y - y2);
            p.p2 = new PointF(curr_x + x2, curr_y + y2);

            prevPoint = p;

            prev_x = curr_x;
            prev_y = curr_y;
            prev_radius = curr_radius;


        }
    }
    protected float bm_x, bm_y;
    protected float zoom = 1;
    protected Matrix matrixFine;
    private int debugRenderer;
}
