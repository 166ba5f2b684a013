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

/**
 * View that turns layers of strokes into filled outlines. debugRenderer picks the mode: 3 and 4
 * fill with the stroke colour, 2 draws construction aids and the outline, and 2 and 4 also apply
 * the contour fixes in pathStartPoint and pathIntermediatePoint.
 */
public class VectorDrawableView2 extends View{
    private int debugRenderer;

    private Canvas screen_canvas;
    protected int width, height;
    protected float bm_x, bm_y;
    protected float zoom = 1;

    private List<Layer> vectorData;
    private Paint paint_path;
    private Paint paint_debug_line, paint_debug_line2, paint_debug_line3, paint_debug_line4;
    private Paint paint_debug_text;
    private Paint paint_outside_line;
    private String debug_text1 = "";
    /**
     * Writes visible strokes as one closed, filled SVG path each. Coordinates are shifted by
     * -rect.left and -rect.top so the rect's top-left becomes the SVG origin; e.g. rect
     * (100,50)-(500,350) gives a 400x300 image with (100,50) mapped to (0,0). An IOException is
     * only logged, so the caller gets no signal and the file may be partly written.
     */
    private static void generateSVG2(File file, List<Layer> vectorData, RectF rect)
        {
            try {
                BufferedWriter writer = new BufferedWriter(new FileWriter(file));
                float f_width = rect.right - rect.left;
                float f_height = rect.bottom - rect.top;
                float f_left = -rect.left;
                float f_top = -rect.top;
                // All numbers go through Utils.LCLFMT; SVG path data needs a dot as decimal
                // separator, so that locale must produce one.
                writer.write(String.format(Utils.LCLFMT, "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"%f\" height=\"%f\">\n",
                        f_width, f_height));
                List<PointF> list1 = new ArrayList<>();
                List<PointF> list2 = new ArrayList<>();
                float half_w_strk, half_w_strk_1;
                float angle;
                double angle_opposite;
                for (Layer layer: vectorData){
                    float v1, v2;
                    if (!layer.visible){continue;}
                    for (Stroke stroke : layer.strokes) {
                        // A single point has no direction to offset from, so it is skipped rather
                        // than exported.
                        if (stroke.points.size() <= 1){continue;}
                        // The n1/n2/p1/p2 side points and the pa/na angles read below come from
                        // calcNsAndPs; they must be filled before this loop runs.
                        if (!stroke.tmpCalculate){
                            VectorDrawableView2.calcNsAndPs(stroke);
                        }
                        list1.clear();
                        list2.clear();
                        StrokePoint p0 = stroke.points.get(0);
                        // p times w is used as half the stroke width at this point.
                        half_w_strk = p0.p*stroke.w;
                        v1 = (float)(half_w_strk * Math.cos(p0.na));
                        v2 = (float)(half_w_strk * Math.sin(p0.na));
                        // Only list1 gets a point at the stroke start.
                        list1.add(new PointF(p0.x-v1, p0.y-v2));
                        for (int i = 1; i < stroke.points.size(); i++){
                            StrokePoint p1=p0;
                            p0 = stroke.points.get(i);
                            list1.add(new PointF(p1.n1.x, p1.n1.y));
                            list2.add(new PointF(p1.n2.x, p1.n2.y));
                            list1.add(new PointF(p0.p1.x, p0.p1.y));
                            list2.add(new PointF(p0.p2.x, p0.p2.y));
                            // large turn at this point: add an extra contour point on one side
                            if (Math.abs(p0.pa - p0.na) >= Math.PI/2.0){
                                half_w_strk_1 = p0.p*stroke.w;
                                // Half-angle of the incoming and outgoing directions, turned by a
                                // quarter; e.g. pa=0, na=PI/2 gives 3PI/4. The extra point goes on
                                // the outer side of the turn so the contour does not cut the
                                // corner.
                                angle = (float)((p0.pa + p0.na + Math.PI) / 2.0);
                                // When pa lies more than PI below na, the angles straddle the
                                // wrap-around, the bisector points the other way, and the point
                                // belongs on list1 instead.
                                if (p0.pa < p0.na - Math.PI){
                                    angle_opposite = (float)(angle + Math.PI);
                                    v1 = (float)(Math.cos(angle_opposite) * half_w_strk_1);
                                    v2 = (float)(half_w_strk_1 * Math.sin(angle_opposite));
                                    list1.add(new PointF(p0.x+v1, p0.y+v2));
                                } else {
                                    v1 = (float)(Math.cos(angle) * half_w_strk_1);
                                    v2 = (float)(half_w_strk_1 * Math.sin(angle));
                                    list2.add(new PointF(p0.x-v1, p0.y-v2));
                                }
                            }

                        }
                        writer.write(String.format(Utils.LCLFMT, "     <path stroke=\"none\" fill=\"%s\" d=\"", Utils.colorToHtml(stroke.c)));
                        // list1 is never empty here, because the start point was added before the
                        // loop.
                        PointF tmp = list1.get(0);
                        writer.write(String.format(Utils.LCLFMT, "M%f,%f ", tmp.x+f_left,tmp.y+f_top));
                        // Forward along list1, then backward along list2, so the two sides join
                        // into one closed outline.
                        for (int i = 1; i < list1.size(); i++){
                            tmp = list1.get(i);
                            writer.write(String.format(Utils.LCLFMT, "L%f,%f ", tmp.x+f_left,tmp.y+f_top));
                        }
                        for (int i = list2.size()-1; i >= 0; i--){
                            tmp = list2.get(i);
                            writer.write(String.format(Utils.LCLFMT, "L%f,%f ", tmp.x+f_left,tmp.y+f_top));
                        }

                        writer.write("z\" />\n");
                    }
                }
                writer.write("</svg>\n");
                writer.close();
            } catch (IOException e) {
                Log.e("MyApp", "saveStrToFile error: " + e.getMessage());
            }
        }
        /**
         * Must run first for every stroke: it clears both lists, which are reused between strokes,
         * and seeds them with one point each. Side points sit perpendicular to the first segment;
         * e.g. direction 0 and half width 2 give left (x0, y0+2) and right (x0, y0-2).
         */
        private void pathStartPoint(Canvas screen, List<PointF> listLeft, List<PointF> listRight, float x0, float y0, float half_w_strk, float x1, float y1, float half_w_strk_1){
            listLeft.clear();
            listRight.clear();

            float px, py;
            float half_w_strk_sin, half_w_strk_cos;
            float a1;
            a1 = (float) (Math.atan2(y1 - y0, x1 - x0));
            half_w_strk_sin = (float)(half_w_strk * Math.sin(a1));
            half_w_strk_cos = (float)(-half_w_strk * Math.cos(a1));
            px = x0-half_w_strk_sin;
            py = y0-half_w_strk_cos;
            listLeft.add(new PointF(px, py));
            listRight.add(new PointF(x0+half_w_strk_sin, y0+half_w_strk_cos));
            if (debugRenderer == 2){
                screen.drawText(Utils.printFloat(Math.toDegrees(a1),0), x0, y0, paint_debug_text);
                screen.drawCircle(px, py, zoom*0.5f, paint_debug_line4);
                screen.drawLine(px, py, x0+half_w_strk_sin, y0+half_w_strk_cos, paint_debug_line2);
                screen.drawCircle(x0, y0, half_w_strk, paint_debug_line3);
            }
            if (    debugRenderer == 4 ||
                    debugRenderer == 2
            ){
                // Cap point half a width behind the start, opposite the first segment; with the
                // same example it is (x0-2, y0).
                listLeft.add(0, new PointF(x0+half_w_strk_cos, y0-half_w_strk_sin));
            }
        }
        /**
         * Adds the side points around (x1, y1), perpendicular to segment 0→1. Both lists must
         * already hold at least one point, since the checks below read index size-2.
         */
        private void pathIntermediatePoint(Canvas screen, List<PointF> listLeft, List<PointF> listRight, float x0, float y0, float half_w_strk_0, float x1, float y1, float half_w_strk){
            float px, py;
            float px2, py2;
            float prevX, prevY, prevX2, prevY2;
            float half_w_strk_sin, half_w_strk_cos;
            float a1, a2, a3;
            a1 = (float)(Math.atan2(y1 - y0, x1 - x0));
            half_w_strk_sin = (float)(Math.sin(a1) * half_w_strk);
            half_w_strk_cos = (float)(-half_w_strk * Math.cos(a1));
            px = x1-half_w_strk_sin;
            py = y1-half_w_strk_cos;
            px2 = x1+half_w_strk_sin;
            py2 = y1+half_w_strk_cos;
            listLeft.add(new PointF(px, py));
            listRight.add(new PointF(px2, py2));
            if (debugRenderer == 2){
                float r_d_p = zoom * 0.5f;
                // Marks where the fix below will fire: "x" if the new side segments cross, a dot
                // otherwise.
                if (Utils.getLineIntersection(
                    listLeft.get(listLeft.size()-2).x, listLeft.get(listLeft.size()-2).y,
                    px, py,
                    listRight.get(listRight.size()-2).x, listRight.get(listRight.size()-2).y,
                    px2, py2,
                    null)
                ){
                    screen.drawText("x", px, py, paint_debug_text);
                }
                else{
                    screen.drawCircle(px, py, r_d_p, paint_debug_line4);
                }
                if (Math.hypot(x1 - listLeft.get(listLeft.size()-2).x, y1 - listLeft.get(listLeft.size()-2).y) < half_w_strk) {
                    screen.drawCircle(listLeft.get(listLeft.size() - 2).x, listLeft.get(listLeft.size() - 2).y, r_d_p, paint_debug_line2);
                }
                if (Math.hypot(x1 - listRight.get(listRight.size()-2).x, y1 - listRight.get(listRight.size()-2).y) < half_w_strk) {
                    screen.drawCircle(listRight.get(listRight.size()-2).x, listRight.get(listRight.size()-2).y, r_d_p, paint_debug_line2);
                }
            }
            if (    debugRenderer == 4 ||
                    debugRenderer == 2
            ){
                prevX = listLeft.get(listLeft.size()-2).x;
                prevY = listLeft.get(listLeft.size()-2).y;
                prevX2 = listRight.get(listRight.size()-2).x;
                prevY2 = listRight.get(listRight.size()-2).y;
                // the two side segments cross: swap the previous side points
                if (Utils.getLineIntersection(
                    prevX, prevY,
                    px, py,
                    prevX2, prevY2,
                    px2, py2,
                    null)
                ){
                    listLeft.add(listLeft.size()-1, new PointF(prevX2, prevY2));
                    listRight.add(listRight.size()-1, new PointF(prevX, prevY));
                }
                // A previous side point lying closer than half a width to the current centre would
                // fold the edge inward, so it is dropped. After a swap, this tests the inserted
                // point.
                if (Math.hypot(x1 - listLeft.get(listLeft.size()-2).x, y1 - listLeft.get(listLeft.size()-2).y) < half_w_strk) {
                    listLeft.remove(listLeft.size()-2);
                }
                if (Math.hypot(x1 - listRight.get(listRight.size()-2).x, y1 - listRight.get(listRight.size()-2).y) < half_w_strk) {
                    listRight.remove(listRight.size()-2);
                }
            }
            if (debugRenderer == 2){
                float r_d_p = zoom * 0.5f;
                screen.drawLine(px, py, px2, py2, paint_debug_line2);
                screen.drawLine(x0, y0, x1, y1, paint_debug_line3);
                screen.drawCircle(x1, y1, half_w_strk, paint_debug_line3);
                screen.drawCircle(x1+half_w_strk_cos, y1-half_w_strk_sin, r_d_p, paint_debug_line4);
                // The angle label needs a point two steps back on both sides, so it only appears
                // from the third point on.
                if (listLeft.size() >= 3 && listRight.size() >= 3) {
                    a2 = y0 - (listLeft.get(listLeft.size() - 3).y + listRight.get(listRight.size() - 3).y) / 2f;
                    a3 = x0 - (listLeft.get(listLeft.size() - 3).x + listRight.get(listRight.size() - 3).x) / 2f;
                    screen.drawText(Utils.printFloat(Math.toDegrees(a1 - (float) Math.atan2(a2, a3)),0), x0, y0, paint_debug_text);
                }
            }
        }
        /**
         * Closes the outline: adds the last side points, then joins left forward and right
         * backward. listLeft must not be empty. Only modes 2, 3 and 4 draw the path; other values
         * build it and discard it.
         */
        private void pathEndPoint(Canvas screen, List<PointF> listLeft, List<PointF> listRight, float x0, float y0, float half_w_strk_0, float x1, float y1, float half_w_strk, int strokeColor, boolean colorVal){
            float px, py;
            float px2, py2;
            float half_w_strk_sin, half_w_strk_cos;
            float a1;
            a1 = (float)(Math.atan2(y1 - y0, x1 - x0));
            half_w_strk_sin = (float)(half_w_strk * Math.sin(a1));
            half_w_strk_cos = (float)(-half_w_strk * Math.cos(a1));
            px = x1-half_w_strk_sin;
            py = y1-half_w_strk_cos;
            px2 = x1+half_w_strk_sin;
            py2 = y1+half_w_strk_cos;
            listLeft.add(new PointF(px, py));
            listRight.add(new PointF(px2, py2));
            if (debugRenderer == 2){
                screen.drawLine(px, py, px2, py2, paint_debug_line2);
                screen.drawLine(x0, y0, x1, y1, paint_debug_line3);
                screen.drawCircle(x1, y1, half_w_strk, paint_debug_line3);
            }
            Path path = new Path();
            PointF tmp = listLeft.get(0);
            path.moveTo(tmp.x, tmp.y);
            for (int i = 1; i < listLeft.size(); i++){
                tmp = listLeft.get(i);
                path.lineTo(tmp.x, tmp.y);
            }
            for (int i = listRight.size()-1; i >= 0; i--){
                tmp = listRight.get(i);
                path.lineTo(tmp.x, tmp.y);
            }
            path.close();
            if (debugRenderer == 3 ||
                    debugRenderer == 4
            ){
                paint_path.setColor(Utils.getColor(strokeColor, colorVal));
                screen.drawPath(path, paint_path);
            }else if (debugRenderer == 2){
                screen.drawPath(path, paint_debug_line);
            }
        }
        private void debug_lines_to_center(){
            // Test rectangle of half the view size, centred; e.g. 800x600 gives
            // (200,150)-(600,450).
            Rect rect = new Rect(width/4, height/4, (width*3)/4, (height*3)/4);
            screen_canvas.drawRect(rect, paint_debug_line);
            log("Test action", false);
            PointF center = new PointF(width/2,height/2);
            float angleRectA1, angleRectA2, angleRectA3, angleRectA4;
            PointF corner, point_start = new PointF(), point_end = new PointF();
            PointF tmpPoint;
            boolean startPointInRect, endPointInRect;
            List<PointF> linesToDraw = new ArrayList<>();
            float angleLine1, angleLine2, angleLine3, angleLine4;
            boolean intersectionFound;
            for (Layer layer : vectorData) {
                if (!layer.visible) {
                    continue;
                }
                for (int i = 0; i < layer.strokes.size(); i++) {
                    Stroke stroke = layer.strokes.get(i);
                    if (stroke.points.size() <= 1) {
                        continue;
                    }
                    StrokePoint p0 = stroke.points.get(0);
                    corner = new PointF(
                            absolute_to_screen(p0.x, bm_x, zoom, width),
                            absolute_to_screen(p0.y, bm_y, zoom, height)
                    );
                    // point_start and point_end are reused between strokes. Their values are
                    // copied into new PointF objects before the next stroke overwrites them.
                    startPointInRect = checkIntersectionsFilter(rect, center, corner.x, corner.y, point_start);

                    // draw center line, from center point to stroke start point (in screen coordinates)
                    screen_canvas.drawLine(center.x, center.y, corner.x, corner.y, paint_debug_line);

                    p0 = stroke.points.get(stroke.points.size() - 1);
                    corner = new PointF(
                            absolute_to_screen(p0.x, bm_x, zoom, width),
                            absolute_to_screen(p0.y, bm_y, zoom, height)
                    );
                    endPointInRect = checkIntersectionsFilter(rect, center, corner.x, corner.y, point_end);

                    // draw center line, from center point to stroke end point (in screen coordinates)
                    screen_canvas.drawLine(center.x, center.y, corner.x, corner.y, paint_debug_line);

                    // A pair is kept only when both checks succeed. linesToDraw then holds pairs:
                    // start at even indices, end at the odd index after it.
                    if (startPointInRect && endPointInRect){
                        linesToDraw.add(new PointF(point_start.x, point_start.y));
                        linesToDraw.add(new PointF(point_end.x, point_end.y));
                    }

                }
            }

            // order each pair by angle around the center, swapping the points in place
            for (int i = 0; i + 1 < linesToDraw.size(); i+=2){
                // These are the list's own objects, so set() below reorders the pair inside
                // linesToDraw.
                point_start = linesToDraw.get(i);
                point_end = linesToDraw.get(i+1);
                angleRectA2 = calcAngle(center, point_start);
                angleRectA3 = calcAngle(center, point_end);
                if (angleRectA2 > angleRectA3){
                    tmpPoint = new PointF();
                    tmpPoint.set(point_start);
                    point_start.set(point_end);
                    point_end.set(tmpPoint);
                }
                screen_canvas.drawCircle(point_start.x, point_start.y, 10, paint_debug_line);
                screen_canvas.drawCircle(point_end.x, point_end.y, 10, paint_debug_line2);
            }
            // merge pairs whose angle ranges overlap
            for (int i = 0; i + 1 < linesToDraw.size(); i+=2){
                point_start = linesToDraw.get(i);
                point_end = linesToDraw.get(i+1);
                angleLine1 = calcAngle(center, point_start);
                angleLine2 = calcAngle(center, point_end);
                // inner only advances when nothing merged, because removing a pair shifts the next
                // pair into the same index.
                for (int inner = i+2; inner + 1 < linesToDraw.size(); ) {
                    intersectionFound = false;
                    angleLine3 = calcAngle(center, linesToDraw.get(inner));
                    angleLine4 = calcAngle(center, linesToDraw.get(inner+1));
                    if (angleLine1<=angleLine3 && angleLine3<=angleLine2){
                        if (!(angleLine1<=angleLine4 && angleLine4<=angleLine2)) {
                            point_end.set(linesToDraw.get(inner+1));
                        }
                        intersectionFound = true;
                    }else if(angleLine3<=angleLine1 && angleLine1<=angleLine4){
                        if (angleLine3<=angleLine2 && angleLine2<=angleLine4){
                            point_start.set(linesToDraw.get(inner));
                            point_end.set(linesToDraw.get(inner+1));
                        }else {
                            point_start.set(linesToDraw.get(inner));
                        }
                        intersectionFound = true;
                    }
                    // The outer pair was widened in place, so its angles are recomputed before the
                    // next comparison. Removing the same index twice drops both points of the
                    // merged pair.
                    if (intersectionFound){
                        angleLine1 = calcAngle(center, point_start);
                        angleLine2 = calcAngle(center, point_end);
                        linesToDraw.remove(inner);
                        linesToDraw.remove(inner);
                    } else {
                        inner += 2;
                    }
                }
            }
            Log.d("MyAoo", String.format("optimized size [%d]", linesToDraw.size()));
            angleRectA1 = calcAngle(center, new PointF(rect.left, rect.top));
            angleRectA2 = calcAngle(center, new PointF(rect.right, rect.top));
            angleRectA3 = calcAngle(center, new PointF(rect.right, rect.bottom));
            angleRectA4 = calcAngle(center, new PointF(rect.left, rect.bottom));
            Log.d("MyApp",
                String.format("angles [%.2f, %.2f, %.2f, %.2f]",
                 angleRectA1, angleRectA2, angleRectA3, angleRectA4
                 ));
            float[] results;
            // drawLines reads four floats per segment. Each corner inside the pair's angle range
            // is therefore added twice, to end one segment and start the next; e.g. start, one
            // corner, end gives 8 floats, 2 segments. Corners are appended in the fixed order
            // left-top, right-top, right-bottom, left-bottom.
            for (int i = 0; i + 1 < linesToDraw.size(); i+=2){
                point_start = linesToDraw.get(i);
                point_end = linesToDraw.get(i+1);
                angleLine1 = calcAngle(center, point_start);
                angleLine2 = calcAngle(center, point_end);
                Log.d("MyApp",
                String.format("angle12 [%.2f, %.2f]",
                 angleLine1, angleLine2
                 ));
                List<Float> pointsArray = new ArrayList<>();
                pointsArray.add(point_start.x);
                pointsArray.add(point_start.y);
                if (angleLine1<=angleRectA1 && angleRectA1<=angleLine2){
                    pointsArray.add((float) rect.left);pointsArray.add((float) rect.top);
                    pointsArray.add((float) rect.left);pointsArray.add((float) rect.top);
                }
                if (angleLine1<=angleRectA2 && angleRectA2<=angleLine2){
                    pointsArray.add((float) rect.right);pointsArray.add((float) rect.top);
                    pointsArray.add((float) rect.right);pointsArray.add((float) rect.top);
                }
                if (angleLine1<=angleRectA3 && angleRectA3<=angleLine2){
                    pointsArray.add((float) rect.right);pointsArray.add((float) rect.bottom);
                    pointsArray.add((float) rect.right);pointsArray.add((float) rect.bottom);
                }
                if (angleLine1<=angleRectA4 && angleRectA4<=angleLine2){
                    pointsArray.add((float) rect.left);pointsArray.add((float) rect.bottom);
                    pointsArray.add((float) rect.left);pointsArray.add((float) rect.bottom);
                }
                pointsArray.add(point_end.x);
                pointsArray.add(point_end.y);
                results = new float[pointsArray.size()];
                for (int k = 0; k < pointsArray.size(); k++){
                    results[k] = pointsArray.get(k);
                }
                screen_canvas.drawLines(results, paint_outside_line);
            }
            debug_text1 = "Test " + log("Test action", true);

        }
}
