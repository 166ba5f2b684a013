package com.dortatix.drawingsketch;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Pens that report their own action codes while their side button is held: 211 for down, 212
 * for up and 213 for move. Devices that have such a pen declare the feature below.
 */
public class SPenSupport {
    private static final String FEATURE_SPEN = "com.sec.feature.spen_usp";
    private static final int SPEN_ACTION_DOWN = 211;
    private static final int SPEN_ACTION_UP = 212;
    private static final int SPEN_ACTION_MOVE = 213;

    public static boolean isSPenSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(FEATURE_SPEN);
    }

    /** Maps the pen's own codes to ACTION_DOWN, ACTION_UP and ACTION_MOVE; any other stays. */
    public static int convertSPenEventAction(int action) {
        switch (action) {
            case SPEN_ACTION_DOWN:
                return MotionEvent.ACTION_DOWN;
            case SPEN_ACTION_UP:
                return MotionEvent.ACTION_UP;
            case SPEN_ACTION_MOVE:
                return MotionEvent.ACTION_MOVE;
            default:
                return action;
        }
    }
}
