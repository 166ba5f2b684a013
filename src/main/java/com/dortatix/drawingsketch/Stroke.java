/*
 * Holds one drawn stroke as a width, a color and an ordered list of sampled points, turns those
 * points into an outline Path, and stores strokes as JSON or bytes. calcPoints drops crowded
 * points and has each StrokePoint compute side offsets from its neighbours. It then adds turn
 * angles, end caps and joins, and walks one side forward and the other back to close the polygon.
 * calcPoints2 builds a cheaper open outline and caches per-point results through the calculated
 * flag. Gson and Kryo both persist only each point's x, y and p, and Kryo also keeps width and
 * color.
 */
package com.dortatix.drawingsketch;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class Stroke {
    /**
     * Stroke width; each point's p times this gives that point's half-width r.
     */
    float w;
    int c;

    /**
     * Kept in drawing order, because every outline step reads neighbours by index.
     */
    List<StrokePoint> points;

    /**
     * Working state marked transient, so Gson leaves it out; StrokeSerializer never writes it
     * either.
     */
    transient Path tmpPath;
    transient boolean tmpCalculate = false;
    transient int tmpEraseId;
    transient boolean tmpMetOnErase;

    Stroke(float strokeWidth, int color) {
        this.w = strokeWidth;
        this.c = color;

        points = new ArrayList<>();
    }

    /**
     * Deep copy: each point is rebuilt from x, y and p only, so computed offsets and flags start
     * fresh, and tmpPath is not carried over.
     */
    Stroke(Stroke s) {
        this(s.w, s.c);
        tmpMetOnErase = s.tmpMetOnErase;
        tmpEraseId = s.tmpEraseId;
        for (StrokePoint p: s.points) {
            points.add(p.copy());
        }
    }


    /**
     * Draws an unclosed outline: forward along each point's mp1 previous-facing offset, through
     * the last centre, then back along the mp2 offsets.
     */
    public void calcPoints2(Path path) {
        if (points.size() > 0) {
            // Points 1 and 2 have fewer than three predecessors, so their direction comes from the
            // point just before them.
            for (int i = 1; i < 3 && i < points.size(); i++) {
                StrokePoint p1 = points.get(i - 1);
                StrokePoint p2 = points.get(i);
                // The calculated flag caches results, so on repeated calls only newly appended
                // points are computed; point 0 is never computed here.
                if (!p2.calculated) {
                    p2.calc(p1, true, w);
                    p2.calculated = true;
                }
            }
            // From index 3 on, the direction is taken from the point three places back, which
            // spans a longer chord than adjacent samples.
            for (int i = 3; i < points.size(); i++) {
                StrokePoint p1 = points.get(i - 3);
                StrokePoint p2 = points.get(i);
                if (!p2.calculated) {
                    p2.calc(p1, true, w);
                    p2.calculated = true;
                }
            }

            // The caller's Path is reused, so old segments must be cleared first.
            path.reset();
            // BEGIN
            StrokePoint p = points.get(0);
            path.moveTo(p.x, p.y);
            // BODY
            for (int i = 0; i < points.size(); i++) {
                p = points.get(i);
                path.lineTo(p.x + p.mp1.xp, p.y + p.mp1.yp);
            }
            // END
            path.lineTo(p.x, p.y);

            // SECOND HALF
            // BODY
            for (int i = points.size() - 1; i >= 0; i--) {
                p = points.get(i);
                path.lineTo(p.x + p.mp2.xp, p.y + p.mp2.yp);
            }
        }
    }

    
    /**
     * Builds a closed polygon around the stroke, recomputing every kept point on each call.
     */
    public void calcPoints(Path path) {
        if (points.size() > 0) {
            // This local list shadows the field and holds only kept points, so every later step
            // ignores skipped ones.
            List<StrokePoint> points = new ArrayList<>();
            StrokePoint p0 = this.points.get(0);
            points.add(p0);
            for (int i = 1; i < this.points.size(); i++) {
                StrokePoint p1 = this.points.get(i);
                // A point is skipped when it lies within the previous kept point's radius; with p
                // = 2 and w = 3 the radius is 6, so a point 5 away is dropped.
                p1.skip = Math.hypot(p1.x - p0.x, p1.y - p0.y) <= p0.getR(w);
                if (!p1.skip) {
                    points.add(p1);
                    p0 = p1;
                }
            }

            // For each pair, the earlier point gets next-facing offsets and the later gets
            // previous-facing ones. Interior points get both, and a ends as the direction to the
            // next point.
            for (int i = 1; i < points.size(); i++) {
                StrokePoint p1 = points.get(i - 1);
                StrokePoint p2 = points.get(i);
                p1.calc(p2, false, w);
                p2.calc(p1, true, w);
            }

            PointF rTmp = new PointF();
            for (int i = 1; i < points.size() - 1; i++) {
                StrokePoint p1 = points.get(i - 1);
                StrokePoint p2 = points.get(i);
                StrokePoint p3 = points.get(i + 1);
                // Intersects the offset edge arriving at p2 with the edge leaving it; a hit
                // becomes that side's join point.
                if (Utils.getLineIntersection(p1.x + p1.mp1.xn, p1.y + p1.mp1.yn,
                        p2.x + p2.mp1.xp, p2.y + p2.mp1.yp,
                        p2.x + p2.mp1.xn, p2.y + p2.mp1.yn,
                        p3.x + p3.mp1.xp, p3.y + p3.mp1.yp, rTmp)) {
                    // Copied because rTmp is reused on every iteration.
                    p2.mp1.outsideIntersection = Utils.copyPointF(rTmp);
                } else {
                    p2.mp1.outsideIntersection = null;
                }

                if (Utils.getLineIntersection(p1.x + p1.mp2.xn, p1.y + p1.mp2.yn,
                        p2.x + p2.mp2.xp, p2.y + p2.mp2.yp,
                        p2.x + p2.mp2.xn, p2.y + p2.mp2.yn,
                        p3.x + p3.mp2.xp, p3.y + p3.mp2.yp, rTmp)) {
                    p2.mp2.outsideIntersection = Utils.copyPointF(rTmp);
                } else {
                    p2.mp2.outsideIntersection = null;
                }
            }

            // ad is the turn angle, wrapped into about ±π: with a = 3.0 then -3.0, the raw -6.0
            // becomes about 0.28.
            for (int i = 1; i < points.size(); i++) {
                StrokePoint p1 = points.get(i - 1);
                StrokePoint p2 = points.get(i);
                p2.ad = p2.a - p1.a;
                if ((double) p2.ad > Math.PI) {
                    p2.ad = (float) (p2.ad - 2 * Math.PI);
                } else if ((double) p2.ad < - Math.PI) {
                    p2.ad = (float) (p2.ad + 2 * Math.PI);
                }
            }

            // Caps need a computed direction, so they are only added when at least two points were
            // kept.
            if (points.size() > 1) {
                points.get(0).calcFirst(w);
                points.get(points.size() - 1).calcLast(w);
            }

            for (StrokePoint p: points) {
                p.mp1.calcMiddlePoint(p.getR(w));
                p.mp2.calcMiddlePoint(p.getR(w));
            }
            List<PointF> l1 = new ArrayList<>();
            List<PointF> l2 = new ArrayList<>();
            // l1 collects side mp1 and l2 side mp2; the end points always contribute three
            // offsets, forming the caps.
            for (int i = 0; i < points.size(); i++) {
                StrokePoint p = points.get(i);
                // Where ad ≥ 0, both offsets are kept, with the bisector added once the turn
                // reaches π/2. Otherwise a single point is used: the edge intersection, or the
                // bisector if there is none.
                if (p.ad >= 0 || i == 0 || i == points.size() - 1) {
                    l1.add(new PointF(p.x + p.mp1.xp, p.y + p.mp1.yp));
                    if (p.ad >= (double) Math.PI / 2 || i == 0 || i == points.size() - 1) {
                        l1.add(new PointF(p.x + p.mp1.xm, p.y + p.mp1.ym));
                    }
                    l1.add(new PointF(p.x + p.mp1.xn, p.y + p.mp1.yn));
                } else {
                    if (p.mp1.outsideIntersection == null) {
                        l1.add (new PointF(p.x + p.mp1.xm, p.y + p.mp1.ym));
                    } else {
                        l1.add(Utils.copyPointF(p.mp1.outsideIntersection));
                    }
                }

                if (p.ad <= 0 || i == 0 || i == points.size() - 1) {
                    l2.add(new PointF(p.x + p.mp2.xp, p.y + p.mp2.yp));
                    if (p.ad <= - (double) Math.PI / 2 || i == 0 || i == points.size() - 1) {
                        l2.add(new PointF(p.x + p.mp2.xm, p.y + p.mp2.ym));
                    }
                    l2.add(new PointF(p.x + p.mp2.xn, p.y + p.mp2.yn));
                } else {
                    if (p.mp2.outsideIntersection == null) {
                        l2.add (new PointF(p.x + p.mp2.xm, p.y + p.mp2.ym));
                    } else {
                        l2.add(Utils.copyPointF(p.mp2.outsideIntersection));
                    }
                }
            }

            // l1 runs forward and l2 backward, so closing the path joins the two sides at the
            // caps.
            path.reset();
            // BEGIN
            PointF p = l1.get(0);
            path.moveTo(p.x, p.y);
            // BODY
            for (int i = 1; i < l1.size(); i++) {
                p = l1.get(i);
                path.lineTo(p.x, p.y);
            }
            // END
            for (int i = l2.size() - 1; i >= 0; i--) {
                p = l2.get(i);
                path.lineTo(p.x, p.y);
            }
            path.close();
        }
    }

    @Override
    public String toString() {
        return String.format(Utils.LCLFMT, "%d %s %d", tmpEraseId, tmpMetOnErase ? "+" : "-", points.size());
    }

    /**
     * Grows rect by a square of half-width p·w around each point, so passing the same rect for
     * several strokes yields their union. A null rect starts inverted at ±infinity, which comes
     * back unchanged when there are no points.
     */
    public RectF getRect(RectF rect) {
        if (rect == null) {
            rect = new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
        }

        for (StrokePoint p: points) {
            float r = p.p * w;
            float l = p.x - r;
            float t = p.y - r;
            float ri = p.x + r;
            float b = p.y + r;
            if (l < rect.left) {
                rect.left = l;
            }
            if (rect.right < ri) {
                rect.right = ri;
            }
            if (t < rect.top) {
                rect.top = t;
            }
            if (rect.bottom < b) {
                rect.bottom = b;
            }
        }

        return rect;
    }

    /**
     * Only x, y and p appear in the JSON, since Gson skips transient fields by default.
     */
    public String getPoints() {
        return new Gson().toJson(points);
    }

    /**
     * Replaces the whole list; the new points carry no computed outline data.
     */
    void setPoints(String points) {
        this.points = new Gson().fromJson(points, new TypeToken<ArrayList<StrokePoint>>() {}.getType());
    }

    /**
     * Writes width, color, then the point list; read must consume them in the same order.
     */
    public static class StrokeSerializer extends Serializer<Stroke> {

        @Override
        public void write(Kryo kryo, Output output, Stroke object) {
            output.writeFloat(object.w);
            output.writeInt(object.c);
            kryo.writeObject(output, object.points);
        }

        @Override
        public Stroke read(Kryo kryo, Input input, Class<Stroke> type) {
            float strokeWidth = input.readFloat();
            int color = input.readInt();
            Stroke stroke = new Stroke(strokeWidth, color);
            stroke.points = kryo.readObject(input, ArrayList.class);
            return stroke;
        }
    }
    
    /**
     * Must register the same classes in the same order as writeStrokes, since Kryo assigns
     * registration ids in that order.
     */
    public static List<Stroke> readStrokes(byte[] data) {
        Kryo kryo = new Kryo();
        kryo.register(ArrayList.class);
        kryo.register(Stroke.class, new StrokeSerializer());
        kryo.register(StrokePoint.class);
        // With reference tracking off, each object is written in full wherever it appears.
        kryo.setReferences(false);
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        Input input = new Input(is);
        List<Stroke> strokes = kryo.readObject(input, ArrayList.class);
        input.close();
        return strokes;
    }

    static byte[] writeStrokes(List<Stroke> strokes) {
        Kryo kryo = new Kryo();
        kryo.register(ArrayList.class);
        kryo.register(Stroke.class, new StrokeSerializer());
        kryo.register(StrokePoint.class);
        kryo.setReferences(false);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        Output output = new Output(os);
        kryo.writeObject(output, strokes);
        output.close();
        return os.toByteArray();
    }

    /**
     * Interleaved layout: points (1,2) and (3,4) give [1, 2, 3, 4].
     */
    public float[] getArrayCoords() {
        float[] result = new float[2 * points.size()];
        for (int i = 0; i < points.size(); i++) {
            StrokePoint p = points.get(i);
            result[2 * i] = p.x;
            result[2 * i + 1] = p.y;
        }
        return result;
    }


    public void setArrayCoords(float[] arrayCoords) {
        // An array shorter than two entries per point is ignored entirely; extra entries are left
        // unused.
        if (arrayCoords.length >= 2 * points.size()) {
            for (int i = 0; i < points.size(); i++) {
                StrokePoint p = points.get(i);
                p.x = arrayCoords[2 * i];
                p.y = arrayCoords[2 * i + 1];
            }
        }
    }

    /**
     * Scales every half-width. Points already marked calculated keep their old offsets in
     * calcPoints2, while calcPoints recomputes them.
     */
    public void scaleRadius(float mul) {
        for (StrokePoint p: points) {
            p.p *= mul;
        }
    }

}
