package com.dortatix.drawmindmaps;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dortatix.drawingsketch.VectorDrawableView;
import com.dortatix.drawmindmaps.data.Topic;

import org.robolectric.shadows.ShadowLooper;

/** Test helpers: the drawing board opened from a topic on the main screen, and strokes on it. */
public class DrawingBoard {
    public static Screen screen;
    public static Topic topic;

    /** Starts the app, adds a topic and opens its board with the edit button. */
    public static VectorDrawableView open() throws Exception {
        screen = new Screen();
        topic = screen.addChild(screen.root());
        return open(screen, topic);
    }

    static VectorDrawableView open(Screen s, Topic topic) throws Exception {
        s.tap(topic);
        s.click(R.id.btn_edit);
        Thread.sleep(300);
        s.idle(1000);
        return s.activity.findViewById(R.id.vectorView1);
    }

    public static void stroke(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
        ShadowLooper.idleMainLooper();
    }
}
