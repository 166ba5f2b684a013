package com.dortatix.drawingsketch;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.annotation.NonNull;
import java.util.List;

public class VectorDrawableView2 extends View {

    int mode_before_drag_canvas;
    private PointF selectionStartPoint;
    private PointF selectionEndPoint;
    private RectF selectionRect;
    private RectF selectionTransformedRect;
    private boolean selectionHardMode;
    private List<Stroke> selectedStrokes;
    private UndoMoveSelection undoMoveSelection;

    float pen_x;
    float pen_y;
    protected UndoManager undoManager;
    protected float bm_x;
    protected float bm_y;
    protected float zoom = 1.0f;
    protected int height;
    protected int width;
    // modes: 2 drag canvas, 3 selection, 4 move selection, 6 transform selection, 7 rotate selection
    private int cur_mode = 1;
    protected float last_x1, last_y1;
    float start_x1, start_y1;
    private float last_x2, last_y2;
    private float zoom_corr;
    protected ScaleGestureDetector mScaleDetector;
    protected GestureDetector mPanDetector;
    private String debug_text1="";
    boolean threeFingersDown = false;

    float start_drag_selection_x1, start_drag_selection_y1;

    private boolean selectionRectEmpty;
    Rect dragCanvasRect;
    protected Matrix matrixRough;
    private boolean vary_pen_size_finger;
    private long last_draw_t;
    private double lastVelocity;
    private Canvas screen_canvas;
    private RectF dirtyRect;
    private RectF dirtyRect2;
    float last2_draw_x1;
    float last2_draw_y1;
    float last2_draw_p;
    private float selManupSize;
    private Rect screenRect;

    private UndoErase undoEraser;
    private boolean pen_friendly=false;
    private int modeTemporaryChanged;
    private PenState lastPen;

    double selectionRotateAngleStart;
    double selectionRotateAngleCur;
    private Layer activeLayer;

    public class UndoSelect implements UndoAction {
        private final boolean selectionHardMode;
        private final Layer layer;
        private final RectF lastSelectionRect;

        public UndoSelect(Layer layer, RectF selectionRect, boolean selectionHardMode) {
            this.layer = layer;
            this.lastSelectionRect = screenToAbsolute(selectionRect);
            this.selectionHardMode = selectionHardMode;
        }

        @Override
        public void undo() {
            // Undo drops the selection with the same call used when a new selection starts.
            fix_drag_selection();
        }

        @Override
        public void redo() {
            makeSelection(layer, lastSelectionRect, selectionHardMode);
        }
    }

    private int buttonPressed(MotionEvent event) {
        // Stylus primary and secondary both map to 1, and tertiary maps to 2. When several buttons
        // are held, the first match in this order wins.
        if ((event.getButtonState() & MotionEvent.BUTTON_STYLUS_PRIMARY) > 0) {
            return 1;
        } else if ((event.getButtonState() & MotionEvent.BUTTON_SECONDARY) > 0) {
            return 1;
        } else if ((event.getButtonState() & MotionEvent.BUTTON_TERTIARY) > 0) {
            return 2;
        } else {
            return 0;
        }
    }

    private void switchBetweenSelectionAndDragSelection(int phase, float new_x1, float new_y1) {
        // Only phase 0 (ACTION_DOWN) chooses the sub-mode. A touch outside the selection falls
        // back to mode 3.
        if (phase == 0) {
            if (cur_mode == 3
                    || cur_mode == 4
                    || cur_mode == 6
                    || cur_mode == 7) {
                // Hit-test order matters: the right handle (transform) and the left handle
                // (rotate) sit on the top corners inside the rectangle's reach, so they are
                // checked before the interior (move). The handles work only when at least one
                // stroke is selected.
                if (!selectionRectEmpty && getSelectionManipRightRect().contains(new_x1, new_y1) && selectedStrokes.size() != 0) {
                    cur_mode = 6;
                } else if (!selectionRectEmpty && getSelectionManipLeftRect().contains(new_x1, new_y1) && selectedStrokes.size() != 0) {
                    cur_mode = 7;
                } else if (!selectionRectEmpty && selectionRect.contains(new_x1, new_y1)) {
                    cur_mode = 4;
                } else {
                    if (cur_mode == 4
                            || cur_mode == 6
                            || cur_mode == 7) {
                        cur_mode = 3;
                    }
                }
            }
        }
    }

    @NonNull
    private RectF getSelectionManipLeftRect() {
        // The handle is a square of side 2 * selManupSize centred on the top-left corner.
        return new RectF(selectionRect.left - selManupSize, selectionRect.top - selManupSize, selectionRect.left + selManupSize, selectionRect.top + selManupSize);
    }

    @NonNull
    private RectF getSelectionManipRightRect() {
        // The handle is a square of side 2 * selManupSize centred on the top-right corner.
        return new RectF(selectionRect.right - selManupSize, selectionRect.top - selManupSize, selectionRect.right + selManupSize, selectionRect.top + selManupSize);
    }

    private boolean processDragCanvas(int phase, float x, float y, MotionEvent event) {
        mPanDetector.onTouchEvent(event);
        mScaleDetector.onTouchEvent(event);
        retrieveMatrixValues();
        report_zoom_to_parent(zoom);

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                mode_before_drag_canvas = cur_mode;
                if (cur_mode != 2)
                    cur_mode = 2;
                if (!selectionRect.isEmpty() && (mode_before_drag_canvas == 3 || mode_before_drag_canvas == 4)) {
                    drawSelectionRect(screen_canvas);
                    selectionRectEmpty = true;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (!selectionRect.isEmpty() && (mode_before_drag_canvas == 3 || mode_before_drag_canvas == 4)) {
                    matrixRough.mapRect(selectionRect);
                    saveSelectionBitmap(selectionRect);
                    selectionRectEmpty = false;
                }
                // During ACTION_POINTER_UP the lifting pointer is still counted, so a count of 1
                // means the last finger is leaving. Only then is the earlier mode restored.
                if (event.getPointerCount() == 1 || (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL) {
                    cur_mode = mode_before_drag_canvas;
                }
                Rect rect = getScreenRect();
                renderV2(screen_canvas, true, rect);
                renderFine();
        }
        return true;
    }

    private boolean processSelectionDrag(int phase, float x, float y) {

        switch (phase) {
            case MotionEvent.ACTION_DOWN:
                start_drag_selection_x1 = x;
                start_drag_selection_y1 = y;
                undoMoveSelection = new UndoMoveSelection(x, y, getActiveLayer(), selectedStrokes);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // The anchor moves to the current point after every event, so each shift is the
                // delta since the previous event, not since touch-down.
                shiftSelection(x - start_drag_selection_x1, y - start_drag_selection_y1);
                resetCalcStrokes(selectedStrokes);
                // The undo record made on DOWN is committed once on UP. The null check covers an
                // UP without a matching DOWN.
                if (phase == MotionEvent.ACTION_UP && undoMoveSelection != null) {
                    undoMoveSelection.setEndPoint(x, y, selectionRect);
                    undoManager.addAction(undoMoveSelection);
                    undoMoveSelection = null;
                }
                start_drag_selection_x1 = x;
                start_drag_selection_y1 = y;
                break;
            case MotionEvent.ACTION_CANCEL:
            default:
                return false;
        }
        invalidate();
        return true;
    }

    private boolean processSelection(int phase, float x, float y) {
        switch (phase) {
            case MotionEvent.ACTION_DOWN:
                fix_drag_selection();
                selectionRectEmpty = false;
                selectionStartPoint.x = x;
                selectionStartPoint.y = y;
                selectionEndPoint.x = x;
                selectionEndPoint.y = y;
                break;
            case MotionEvent.ACTION_UP:
                // The undo record is made before init_drag_selection. UndoSelect stores the
                // rectangle in absolute coordinates, so redo still works after a pan or zoom.
                undoManager.addAction(new UndoSelect(getActiveLayer(), selectionRect, selectionHardMode));
                init_drag_selection(selectionRect, selectionHardMode);
                renderScreen();
                break;
            case MotionEvent.ACTION_MOVE:
                selectionEndPoint.x = x;
                selectionEndPoint.y = y;
                // min/max normalise the rectangle so it stays valid when dragging up or left.
                selectionRect.set(Math.min(selectionStartPoint.x, selectionEndPoint.x), Math.min(selectionStartPoint.y, selectionEndPoint.y), Math.max(selectionStartPoint.x, selectionEndPoint.x), Math.max(selectionStartPoint.y, selectionEndPoint.y));
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
            default:
                return false;
        }
        return true;
    }

    private boolean processSelectionTransform(int phase, float x, float y) {
        switch (phase) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Only the top and right edges follow the finger; the left and bottom edges stay
                // fixed.
                selectionTransformedRect.set(selectionRect.left, y, x, selectionRect.bottom);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // The undo record and the stroke transform both use the old selectionRect, so they
                // must run before it is overwritten.
                undoManager.addAction(new UndoTransformSelection(getActiveLayer(), selectionRect, getRightRect(selectionTransformedRect), selectionTransformedRect, selectedStrokes));
                transformSelectedStrokes(getTransformMatrix(true, selectionRect, selectionTransformedRect));
                selectionRect.set(getRightRect(selectionTransformedRect));
                resetCalcStrokes(selectedStrokes);
                saveSelectionBitmap(selectionRect);
                cur_mode = 3;
                renderScreen();
                break;
            case MotionEvent.ACTION_CANCEL:
            default:
                return false;
        }
        return true;
    }

    private boolean processSelectionRotate(int phase, float x, float y) {
        switch (phase) {
            case MotionEvent.ACTION_DOWN:
                // The angle is in radians, measured from the selection centre.
                selectionRotateAngleStart = selectionRotateAngleCur = Math.atan2(y - selectionRect.centerY(), x - selectionRect.centerX());
                break;
            case MotionEvent.ACTION_UP: {
                // mapRect changes selectionRect in place, so the rectangle before rotation is
                // copied for undo.
                RectF stableRect = new RectF(selectionRect);
                // The strokes rotate about the current centre, so this runs before selectionRect
                // is replaced by the rotated bounding box.
                transformSelectedStrokes(getRotationMatrix(true, selectionRotateAngleStart, selectionRotateAngleCur, selectionRect));
                Matrix matrixRotate = new Matrix();
                matrixRotate.postRotate(
                        (float) Math.toDegrees(selectionRotateAngleCur - selectionRotateAngleStart),
                        selectionRect.centerX(),
                        selectionRect.centerY());
                // mapRect gives the axis-aligned bounds of the rotated rectangle, which are larger
                // than the original for angles that are not multiples of 90 degrees.
                matrixRotate.mapRect(selectionRect);
                resetCalcStrokes(selectedStrokes);
                saveSelectionBitmap(selectionRect);
                undoManager.addAction(new UndoRotateSelection(getActiveLayer(), selectionRotateAngleStart, selectionRotateAngleCur, stableRect, selectionRect, selectedStrokes));
                cur_mode = 3;
                renderScreen();
                break;
            }
            case MotionEvent.ACTION_MOVE:
                selectionRotateAngleCur = Math.atan2(y - selectionRect.centerY(), x - selectionRect.centerX());
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
            default:
                return false;
        }
        return true;
    }
    /**
     * Unlike setMode, this does not commit a floating selection. It notifies the listener when
     * entering selection mode (3).
     */
    public void setModeHard(int new_mode) {
        if (this.cur_mode != new_mode) {
            cur_mode = new_mode;
            if (cur_mode == 3)
                if (selectionSwitchListener != null)
                    selectionSwitchListener.select();
        }
    }
    public void setMode(int new_mode) {
        if (new_mode == cur_mode)
            return;
        // Leaving selection or move-selection mode commits the floating selection first.
        if (cur_mode == 4 || cur_mode == 3) {
            fix_drag_selection();
            invalidate();
        }
        cur_mode = new_mode;
    }

    public void setSelectionHardMode(boolean hardMode) {
        selectionHardMode = hardMode;
    }

    public interface ButtonBackclickListener{
        void select();
    }

    ButtonBackclickListener selectionSwitchListener;

    private boolean touchOneFinger(int phase, float x, float y) {
        // On cancel, x equals last_x1, so new_x1 equals start_x1 and only the offset already
        // stored is committed.
        if (phase == MotionEvent.ACTION_CANCEL) {
            x = last_x1;
            y = last_y1;
        }
        // new_x1 is the screen offset of the dragged canvas: the finger position minus the
        // finger's distance from the offset at the anchor. For example, start 0, anchor 100 and
        // finger 130 give an offset of 30.
        float new_x1 = x - (last_x1 - start_x1);
        float new_y1 = y - (last_y1 - start_y1);
        switch (phase) {
            case MotionEvent.ACTION_DOWN: {
                threeFingersDown = false;
                mode_before_drag_canvas = cur_mode;
                dragCanvasRect = new Rect(0,0,width,height);
                cur_mode = 2;
                start_x1 = 0;
                start_y1 = 0;
                last_x1 = x;
                last_y1 = y;
                zoom_corr = 1.0f;
                // The selection is hidden while the canvas is dragged, and the UP/CANCEL branch
                // shows it again.
                if (!selectionRect.isEmpty() && (mode_before_drag_canvas == 3 || mode_before_drag_canvas == 4)) {
                    drawSelectionRect(screen_canvas);
                    selectionRectEmpty = true;
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // These are computed with the old zoom, so they must come before zoom is
                // multiplied by zoom_corr.
                float old_zoom_x = screen_to_absolute(0, bm_x, zoom, width);
                float old_zoom_y = screen_to_absolute(0, bm_y, zoom, height);
                bm_x = adjust_bm(new_x1, old_zoom_x, zoom * zoom_corr, width);//new X position
                bm_y = adjust_bm(new_y1, old_zoom_y, zoom * zoom_corr, height);
                zoom *= zoom_corr;
                report_zoom_to_parent(zoom);
                if (!selectionRect.isEmpty() && (mode_before_drag_canvas == 3 || mode_before_drag_canvas == 4)) {
                    // The selection rectangle is in screen coordinates, so it gets the same scale
                    // and shift as the canvas. Its bitmap is captured again only when the scale
                    // changed.
                    selectionRect.left = selectionRect.left * zoom_corr + new_x1;
                    selectionRect.right = selectionRect.right * zoom_corr + new_x1;
                    selectionRect.top = selectionRect.top * zoom_corr + new_y1;
                    selectionRect.bottom = selectionRect.bottom * zoom_corr + new_y1;
                    if (zoom_corr != 1) {
                        saveSelectionBitmap(selectionRect);
                    }
                    selectionRectEmpty = false;
                }

                cur_mode = mode_before_drag_canvas;
                debug_text1 = "";
                dragCanvasRect =null;
                renderScreen();
                return true;
            case MotionEvent.ACTION_MOVE:
                dragCanvasRect = new Rect((int) new_x1,
                        (int) new_y1,
                        (int) (new_x1 + width * zoom_corr),
                        (int) (new_y1 + height * zoom_corr));
                dynamicRepaintEmbeddedObjects(new_x1, new_y1, zoom_corr);
                invalidate();
                return true;
            default:
                return false;
        }
    }

    private boolean touchTwoFingers(MotionEvent event, float x, float y) {
        if (threeFingersDown)
            return false;

        float new_x1;
        float new_y1;
        float x2_new = event.getX(1);
        float y2_new = event.getY(1);
        // On cancel, the last recorded positions are used, so the gesture ends where it last was
        // drawn.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL) {
            x = last_x1;
            y = last_y1;
            x2_new = last_x2;
            y2_new = last_y2;
        }
        float zoom_dist = (float) (Math.hypot(x2_new - x, y2_new - y) / Math.hypot(last_x2 - last_x1, last_y2 - last_y1));
        // Keeps the combined zoom (zoom * zoom_corr * zoom_dist) within 0.1 to 100. For example,
        // zoom 50 and a finger spread ratio of 3 would give 150, so zoom_dist becomes 100 / 50 =
        // 2.
        if (zoom * zoom_corr * zoom_dist < 0.1f)
            zoom_dist = 0.1f / (zoom * zoom_corr);
        else if (zoom * zoom_corr * zoom_dist > 100.0f)
            zoom_dist = 100.0f / (zoom * zoom_corr);

        float mid_last_x = (last_x2 + last_x1) / 2;
        float mid_last_y = (last_y2 + last_y1) / 2;
        float mid_new_x = (x2_new + x) / 2;
        float mid_new_y = (y2_new + y) / 2;

        // The canvas point that was under the old finger midpoint stays under the new midpoint
        // while scaling. For example, start 0, mid_last 100, zoom_corr 1, zoom_dist 2 and mid_new
        // 100 give new_x1 = 100 - 200 = -100.
        new_x1 = mid_new_x - (mid_last_x - start_x1) * zoom_corr * zoom_dist;
        new_y1 = mid_new_y - (mid_last_y - start_y1) * zoom_corr * zoom_dist;

        // A third finger commits the pan and zoom so far through a one-finger cancel.
        // threeFingersDown then makes later two-finger events return false until the next
        // one-finger ACTION_DOWN clears it.
        if (event.getPointerCount() > 2) {
            threeFingersDown = true;

            start_x1 = new_x1;
            start_y1 = new_y1;
            zoom_corr *= zoom_dist;

            touchOneFinger(MotionEvent.ACTION_CANCEL, last_x1, last_y1);
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                start_x1 = new_x1;
                start_y1 = new_y1;
                zoom_corr *= zoom_dist;

                // When pointer 0 lifts, the finger left down is pointer 1, so its position becomes
                // the one-finger anchor. This assumes exactly two pointers were down.
                if (event.getActionIndex() == 0) {
                    last_x1 = x2_new;
                    last_y1 = y2_new;
                } else {
                    last_x1 = x;
                    last_y1 = y;
                }
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL)
                    touchOneFinger(MotionEvent.ACTION_CANCEL, last_x1, last_y1);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN:
                // The new anchor is chosen so that the next MOVE with unchanged fingers (zoom_dist
                // 1) gives new_x1 equal to the one-finger offset x - (last_x1 - start_x1). This
                // keeps the canvas from jumping when the second finger lands.
                if (event.getActionIndex() == 1) {
                    start_x1 = (x - (last_x1 - start_x1) - mid_new_x + zoom_corr * mid_new_x) / zoom_corr;
                    start_y1 = (y - (last_y1 - start_y1) - mid_new_y + zoom_corr * mid_new_y) / zoom_corr;
                } else {
                    start_x1 = (x2_new - (last_x1 - start_x1) - mid_new_x + zoom_corr * mid_new_x) / zoom_corr;
                    start_y1 = (y2_new - (last_y1 - start_y1) - mid_new_y + zoom_corr * mid_new_y) / zoom_corr;
                }
                last_x1 = x;
                last_y1 = y;
                last_x2 = x2_new;
                last_y2 = y2_new;
                break;
            case MotionEvent.ACTION_MOVE:
                dragCanvasRect = new Rect((int) new_x1,
                        (int) new_y1,
                        (int) (new_x1 + width * zoom_corr * zoom_dist),
                        (int) (new_y1 + height * zoom_corr * zoom_dist));
                report_zoom_to_parent(zoom * zoom_corr * zoom_dist);
                dynamicRepaintEmbeddedObjects(new_x1, new_y1, zoom_corr * zoom_dist);
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    private boolean touchEraser(MotionEvent event, float x, float y, int phase) {
        int i;
        switch (phase) {
            case MotionEvent.ACTION_DOWN:
                expandDirtyRect(x, y, 1, true, dirtyRect);
                expandDirtyRect(x, y, 1, true, dirtyRect2);
                undoEraser = new UndoErase(activeLayer);
                return true;
            case MotionEvent.ACTION_MOVE:
                pen_x = x;
                pen_y = y;
                i = event.getHistorySize();
                for (int h = 0; h < i; h++) {
                    float hx = event.getHistoricalX(h);
                    float hy = event.getHistoricalY(h);
                    expandDirtyRect(hx, hy, 1, false, dirtyRect);
                    debug_eraser(hx, hy);
                }
                expandDirtyRect(x, y, 1, false, dirtyRect);
                expandDirtyRect(x, y, 1, false, dirtyRect2);
                debug_eraser(x, y);
                Log.i("MyApp", "touchEraser");
                invalidate((int) dirtyRect.left, (int) dirtyRect.top, (int) dirtyRect.right, (int) dirtyRect.bottom);
                // Seeds dirtyRect again with the current point after invalidating, so the next
                // move's region starts here.
                expandDirtyRect(x, y, 1, true, dirtyRect);
                return true;
            case MotionEvent.ACTION_UP:
                pen_x = -1;
                if(undoEraser!=null) {
                    undoEraser.postProcessing(activeLayer);
                    undoManager.addAction(undoEraser);
                    undoEraser = null;
                }
                Rect vRect = new Rect();
                dirtyRect2.roundOut(vRect);
                renderPartScreen(vRect);
                // An eraser switched on temporarily by a button or by the stylus eraser end
                // returns to the saved pen when the stroke ends.
                if(checkButtonVsFunction(modeTemporaryChanged,1) || event.getToolType(0)==MotionEvent.TOOL_TYPE_ERASER) {
                    modeTemporaryChanged = 0;
                    activatePenState(lastPen);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
            default:
                return false;
        }
    }
    private boolean touchPen(MotionEvent event, float x, float y, float p, int phase) {
        int i;
        if (!pen_friendly && vary_pen_size_finger) {
            //calculate velocity
            double velocity;
            if (phase == MotionEvent.ACTION_DOWN) {
                last_draw_t = System.currentTimeMillis();
                velocity = 5.0;
            } else {
                long t = System.currentTimeMillis();
                // Elapsed time is shared evenly among the batched history samples and the current
                // one, giving time per sample.
                float dt = (float) (t - last_draw_t)/(event.getHistorySize() + 1);
                last_draw_t = t;
                velocity = Math.hypot(x - last2_draw_x1, y - last2_draw_y1);
                // Two events in the same millisecond leave the distance undivided rather than
                // dividing by zero.
                if(dt!=0)
                    velocity /= dt;
                // Exponential smoothing: 10% of the new speed plus 90% of the previous one.
                velocity *= 0.1;
                velocity += 0.9 * lastVelocity;
            }
            lastVelocity = velocity;
            // Faster strokes draw thinner. A velocity of 4 gives a pressure of 0.25, and any
            // velocity of 1 or less gives 1. A zero velocity gives infinity, which min caps at 1.
            // The 5.0 set on touch-down starts a stroke at 0.2.
            p = (float) Math.min(1 / velocity, 1.0);
        }
        switch (phase) {
            case MotionEvent.ACTION_DOWN:
                record_line(x,y,p,phase,false);
                expandDirtyRect(x, y, p, true, dirtyRect2);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                // dirtyRect covers only this move for the partial invalidate, while dirtyRect2
                // grows over the whole stroke and is repainted once on UP.
                expandDirtyRect(last2_draw_x1, last2_draw_y1, last2_draw_p, true, dirtyRect);
                expandDirtyRect(x, y, p, false, dirtyRect);
                i = event.getHistorySize();
                for (int h = 0; h < i; h++) {
                    float hx = event.getHistoricalX(h);
                    float hy = event.getHistoricalY(h);
                    float hp;
                    // A pen-friendly device keeps each sample's own pressure. Otherwise the
                    // computed p is reused for every history sample.
                    if (pen_friendly)
                        hp = event.getHistoricalPressure(h);
                    else
                        hp = p;
                    expandDirtyRect(hx, hy, hp, false, dirtyRect);
                    record_line(hx,hy,hp,phase,false);
                }
                record_line(x,y,p,phase,true);
                expandDirtyRect(x, y, p, false, dirtyRect2);
                if (phase == MotionEvent.ACTION_UP) {
                    Rect vRect = new Rect();
                    dirtyRect2.roundOut(vRect);
                    renderPartScreen(vRect);
                } else
                    invalidate((int) dirtyRect.left, (int) dirtyRect.top, (int) dirtyRect.right, (int) dirtyRect.bottom);
                return true;
            case MotionEvent.ACTION_CANCEL:
            default:
                return false;
        }
    }

}
