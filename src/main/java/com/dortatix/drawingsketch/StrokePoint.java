/*
 * Stores one sampled point: a position, and a factor p that times the stroke width gives the
 * half-width r. It also holds transient working data filled in while a Stroke builds its outline.
 * calc turns the direction to a neighbour into perpendicular offsets for two sides, mp1 and mp2,
 * and calcFirst and calcLast add end caps. calcMiddlePoint then bisects each side's two offset
 * angles.
 */
package com.dortatix.drawingsketch;

import android.graphics.PointF;

import java.io.Serializable;
import java.util.Random;

public class StrokePoint implements Serializable {

    static final long serialVersionUID = -1714871107364973460L;

    float x = 0;
    float y = 0;
    float p = 0;

    transient public boolean skip;

    transient PointF p1;
    transient PointF p2;
    transient PointF n1;
    transient PointF n2;

    transient float a;
    transient float ad;

    transient float na;
    transient float pa;

    transient StrokeMiddlePoint mp1 = new StrokeMiddlePoint();
    transient StrokeMiddlePoint mp2 = new StrokeMiddlePoint();

    transient public boolean calculated = false;

    /**
     * One side of the outline at this point: p fields face the previous point, n fields face the
     * next, and m is their bisector, all as offsets from the centre.
     */
    class StrokeMiddlePoint {

        public PointF outsideIntersection;

        float xm;
        float ym;
        float xp;
        float yp;
        float xn;
        float yn;

        float am;
        float ap;
        float an;
        float ad;

        /**
         * Example: an = 3 and ap = -3 average to 0, which lies more than π/2 from both, so π is
         * added to give the real bisector near ±π.
         */
        public void calcMiddlePoint(float r) {
            // AVRAGE 1
            am = (an + ap) / 2;
            ad = ap - an;

            if (Math.abs(ap - am) > Math.PI / 2 || Math.abs(an - am) > Math.PI / 2) {
                am += Math.PI;
            }

            if ((double) ad > Math.PI) {
                ad = (float) (ad - 2 * Math.PI);
            } else if ((double) ad < - Math.PI) {
                ad = (float) (ad + 2 * Math.PI);
            }

            xm = (float) (r * Math.cos(am));
            ym = (float) (r * Math.sin(am));
        }

    }

    StrokePoint(float x, float y, float p) {
        this();
        this.x = x;
        this.y = y;
        this.p = p;
    }

    StrokePoint() {}


    /**
     * Example with r = 2 at the origin: next point (10,0) gives mp1 n-offset (0,-2), and previous
     * point (-10,0) gives mp1 p-offset (0,-2). So mp1 stays on one side of the travel line and mp2
     * on the other.
     */
    void calc(StrokePoint p, boolean isPositive, float strokeWidth) {
        a = (float) (Math.atan2(p.y - y, p.x - x));
        int sign = isPositive ? 1 : -1;
        double r = getR(strokeWidth);
        float xPositive = (float) (r * Math.cos(a + sign * Math.PI / 2));
        float yPositive = (float) (r * Math.sin(a + sign * Math.PI / 2));
        float xNegative = (float) (r * Math.cos(a - sign * Math.PI / 2));
        float yNegative = (float) (r * Math.sin(a - sign * Math.PI / 2));

        if (sign == 1) {
            mp1.xp = xPositive;
            mp1.yp = yPositive;
            mp1.ap = (float) (a + sign * Math.PI / 2);
            mp2.xp = xNegative;
            mp2.yp = yNegative;
            mp2.ap = (float) (a - sign * Math.PI / 2);
        } else {
            mp1.xn = xPositive;
            mp1.yn = yPositive;
            mp1.an = (float) (a + sign * Math.PI / 2);
            mp2.xn = xNegative;
            mp2.yn = yNegative;
            mp2.an = (float) (a - sign * Math.PI / 2);
        }
    }

    /**
     * Random point with x in [500,1100), y in [500,2000) and p in [50,250).
     */
    static StrokePoint createRandom() {
        StrokePoint strokePoint = new StrokePoint();
        Random random = new Random();
        strokePoint.x = random.nextFloat() * 600 + 500;
        strokePoint.y = random.nextFloat() * 1500 + 500;
        strokePoint.p = random.nextFloat() * 200 + 50;
        return strokePoint;
    }

    public float getR(float strokeWidth) {
        return p * strokeWidth;
    }

    /**
     * The first point only has next-facing angles, whose average is the direction of travel;
     * adding π points both p-offsets straight backward, forming the start cap.
     */
    public void calcFirst(float strokeWidth) {
        mp1.ap = mp2.ap = (float) ((mp1.an + mp2.an) / 2 + Math.PI);
        mp1.xp = mp2.xp = (float) (getR(strokeWidth) * Math.cos(mp1.ap));
        mp1.yp = mp2.yp = (float) (getR(strokeWidth) * Math.sin(mp1.ap));
    }

    /**
     * Mirrors calcFirst: the averaged previous-facing angles plus π point forward past the last
     * point.
     */
    public void calcLast(float strokeWidth) {
        mp1.an = mp2.an = (float) ((mp1.ap + mp2.ap) / 2 + Math.PI);
        mp1.xn = mp2.xn = (float) (getR(strokeWidth) * Math.cos(mp1.an));
        mp1.yn = mp2.yn = (float) (getR(strokeWidth) * Math.sin(mp1.an));
    }

    /**
     * Copies only the persistent fields, so transient offsets and flags start fresh.
     */
    public StrokePoint copy() {
        return new StrokePoint(x, y, p);
    }

    public static PointF copyPointF(PointF p) {
        PointF newP = new PointF();
        newP.x = p.x;
        newP.y = p.y;
        return newP;
    }

    @Override
    public String toString() {
        return String.format(Utils.LCLFMT, "(%.2f, %.2f) _ %.2f", x, y, p);
    }
}
