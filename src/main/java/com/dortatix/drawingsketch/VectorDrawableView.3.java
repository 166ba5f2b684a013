package com.dortatix.drawingsketch;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VectorDrawableView extends View {
    // Notified when the view is switched into selection mode.
    public interface ButtonBackclickListener {
        void select();
    }

    protected UndoManager undoManager;
    protected int width;
    protected int height;

    private Paint paint_path_record;
    private Canvas screen_canvas;
    protected float zoom = 1.0f;
    protected float bm_x;
    protected float bm_y;
    /**
     * Current interaction mode.
     */
    private int cur_mode = 1;
    boolean threeFingersDown = false;
    Rect dragCanvasRect;
    int mode_before_drag_canvas;
    private float zoom_corr;
    private String debug_text1 = "";
    /**
     * Screen area to repaint while drawing or erasing.
     */
    private RectF dirtyRect;

    /**
     * Screen area changed by the current stroke or erase, repainted when it ends.
     */
    private RectF dirtyRect2;

    /**
     * Previous pen point, used for the dirty area and the drawing velocity.
     */
    float last2_draw_x1;
    float last2_draw_y1;
    float last2_draw_p;

    /**
     * Size of pen.
     */
    private int pen_width;

    /**
     * Canvas offset at the start of a drag or zoom gesture. Do not use last_x1 which are changed often during move.
     */
    float start_x1, start_y1;
    float pen_x, pen_y;
    protected float last_x1;
    protected float last_y1;

    private Layer activeLayer;
    private UndoErase undoEraser;
    private boolean eraserSoft;
    private boolean pen_friendly, vary_pen_size_finger;
    private long last_draw_t;//last timepoint when line has been drawn. It is used to calculate line width when 'vary_pen_size_finger' is set.
    private double lastVelocity;
    private int modeTemporaryChanged;
    private PenState lastPen;

    private RectF selectionRect;
    private RectF selectionTransformedRect;
    private boolean selectionRectEmpty;
    private List<Stroke> selectedStrokes;

    private boolean processSelectionTransform(final int phase, float x1, float y1) {
        switch (phase) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Dragging moves the top-right corner: left and bottom stay fixed, while the
                // finger sets top and right.
                selectionTransformedRect.set(selectionRect.left, y1, x1, selectionRect.bottom);
                invalidate();
                break;
            case MotionEvent.ACTION_UP: {
                // The undo step and the matrix are built from selectionRect before it is
                // overwritten with the transformed rect below.
                undoManager.addAction(new UndoTransformSelection(getActiveLayer(), selectionRect, getRightRect(selectionTransformedRect), selectionTransformedRect, selectedStrokes));
                Matrix m = getTransformMatrix(true, selectionRect, selectionTransformedRect);

                transformSelectedStrokes(m);

                //transform selection rect
                selectionRect.set(getRightRect(selectionTransformedRect));
                //regenerate selection bitmap
                saveSelectionBitmap(selectionRect);
                cur_mode = 3;
                renderScreen();
            }
            break;
            default:
                return false;
        }

        return true;
    }

    double selectionRotateAngleStart, selectionRotateAngleCur;

    private boolean processSelectionRotate(final int phase, float x1, float y1) {
        switch (phase) {
            case MotionEvent.ACTION_DOWN: {
                // Angles are measured about the selection center in radians. Only the difference
                // between start and current is applied.
                selectionRotateAngleStart = selectionRotateAngleCur = Math.atan2(y1 - selectionRect.centerY(), x1 - selectionRect.centerX());
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                selectionRotateAngleCur = Math.atan2(y1 - selectionRect.centerY(), x1 - selectionRect.centerX());
                invalidate();
            }
            break;
            case MotionEvent.ACTION_UP: {
                // Copy the unrotated rect for the undo step. mapRect below replaces selectionRect
                // with the bounding box of the rotated one, so a 100 x 50 rect turned 90° becomes
                // 50 x 100.
                RectF originRect = new RectF(selectionRect);
                // The stroke matrix is built from the rect before it is mapped below.
                Matrix m = getRotationMatrix(true, selectionRotateAngleStart, selectionRotateAngleCur, selectionRect);
                transformSelectedStrokes(m);

                m = new Matrix();
                m.postRotate((float) Math.toDegrees(selectionRotateAngleCur - selectionRotateAngleStart), selectionRect.centerX(), selectionRect.centerY());
                m.mapRect(selectionRect);

                //regenerate selection bitmap
                saveSelectionBitmap(selectionRect);

                undoManager.addAction(new UndoRotateSelection(getActiveLayer(), selectionRotateAngleStart, selectionRotateAngleCur, originRect, selectionRect, selectedStrokes));
                cur_mode = 3;
                renderScreen();
            }
            break;
            default:
                return false;
        }

        return true;
    }

    ButtonBackclickListener selectionSwitchListener;

    /**
     * Sets the mode without the clean-up that setMode does. The listener is told only when the
     * mode actually changes to 3.
     */
    public void setModeHard(final int mode) {
        if (cur_mode != mode) {
            cur_mode = mode;
            if (cur_mode == 3 && selectionSwitchListener != null) {
                selectionSwitchListener.select();
            }
        }
    }

    public void setMode(final int mode) {
        if (mode == cur_mode) {
            return;
        }

        // fix_drag_selection runs while cur_mode still holds the old mode.
        if (cur_mode == 4 || cur_mode == 3) {
            fix_drag_selection();
            invalidate();
        }
        cur_mode = mode;
    }

    private boolean selectionHardMode;

    public void setSelectionHardMode(boolean mode) {
        selectionHardMode = mode;
    }

    private boolean touchOneFinger(int action, float xx, float yy) {
        // A cancel replays the last known position, so the canvas is committed where the gesture
        // left it.
        if (action == MotionEvent.ACTION_CANCEL) {
            xx = last_x1;
            yy = last_y1;
        }
        // Drag offset relative to the gesture start. A down at 100 sets last_x1 = 100 and start_x1
        // = 0, so a move to 130 gives x1 = 130 - (100 - 0) = 30.
        float x1 = xx - (last_x1 - start_x1);
        float y1 = yy - (last_y1 - start_y1);
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                threeFingersDown = false;
                // Remember the mode so the up or cancel branch can restore it after the temporary
                // mode 2.
                mode_before_drag_canvas = cur_mode;
                dragCanvasRect = new Rect(0, 0, width, height);
                cur_mode = 2;
                start_x1 = 0;
                start_y1 = 0;
                last_x1 = xx;
                last_y1 = yy;
                zoom_corr = 1;
                // During the drag the selection frame is drawn into the screen canvas and flagged
                // empty. The up branch clears the flag again.
                if (!selectionRect.isEmpty() && (mode_before_drag_canvas == 3 || mode_before_drag_canvas == 4)) {
                    drawSelectionRect(screen_canvas);
                    selectionRectEmpty = true;
                }
            }
            return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // Read the absolute position of the screen origin while zoom still holds its old
                // value. zoom is multiplied by zoom_corr only afterwards.
                float bmx = screen_to_absolute(0, bm_x, zoom, width);
                float bmy = screen_to_absolute(0, bm_y, zoom, height);

                bm_x = adjust_bm(x1, bmx, zoom * zoom_corr, width);
                bm_y = adjust_bm(y1, bmy, zoom * zoom_corr, height);
                zoom *= zoom_corr;
                report_zoom_to_parent(zoom);
                // The selection rectangle is kept in screen coordinates, so it gets the same scale
                // and shift as the canvas. Its bitmap is rebuilt only when the scale changed.
                if (!selectionRect.isEmpty() && (mode_before_drag_canvas == 3 || mode_before_drag_canvas == 4)) {
                    selectionRect.left = selectionRect.left * zoom_corr + x1;
                    selectionRect.right = x1 + selectionRect.right * zoom_corr;
                    selectionRect.top = selectionRect.top * zoom_corr + y1;
                    selectionRect.bottom = y1 + selectionRect.bottom * zoom_corr;
                    if (zoom_corr != 1) {
                        saveSelectionBitmap(selectionRect);
                    }
                    selectionRectEmpty = false;
                }
                cur_mode = mode_before_drag_canvas;
                debug_text1 = "";
                dragCanvasRect = null;
                renderScreen();
            }
            return true;
            case MotionEvent.ACTION_MOVE:
                dragCanvasRect = new Rect((int) x1, (int) y1, (int) (x1 + width * zoom_corr), (int) (y1 + height * zoom_corr));
                this.dynamicRepaintEmbeddedObjects(x1, y1, zoom_corr);
                invalidate();
                return true;
            default:
                return false;
        }
    }

    /**
     * Second finger position of the two-finger zoom gesture.
     */
    private float last_x2, last_y2;

    /**
     * Two-finger pan and zoom. The change builds up in zoom_corr and start_x1/start_y1. zoom
     * itself is only changed in touchOneFinger's up or cancel branch.
     */
    private boolean touchTwoFingers(MotionEvent event, float x1, float y1) {
        if (threeFingersDown) {
            return false;
        }
        float x2 = event.getX(1);
        float y2 = event.getY(1);

        int action = (event.getAction() & MotionEvent.ACTION_MASK);
        if (action == MotionEvent.ACTION_CANCEL) {
            x1 = last_x1;
            y1 = last_y1;
            x2 = last_x2;
            y2 = last_y2;
        }
        //calculate temprory result
        float zoom_corr_new = (float) (Math.hypot(x2 - x1, y2 - y1) / Math.hypot(last_x2 - last_x1, last_y2 - last_y1));

        // Keep the total zoom (zoom * zoom_corr * zoom_corr_new) within 0.1..100. With zoom 2,
        // zoom_corr 1 and a ratio of 0.04, the product 0.08 is too small, so the ratio becomes 0.1
        // / 2 = 0.05.
        if ((this.zoom * zoom_corr) * zoom_corr_new < 0.1f) {
            zoom_corr_new = 0.1f / (this.zoom * zoom_corr);
        } else if ((this.zoom * zoom_corr) * zoom_corr_new > 100) {
            zoom_corr_new = 100 / (this.zoom * zoom_corr);
        }

        float last_pic_center_x = (last_x2 + last_x1) / 2;
        float last_pic_center_y = (last_y2 + last_y1) / 2;
        float cur_pic_center_x = (x2 + x1) / 2;
        float cur_pic_center_y = (y2 + y1) / 2;
        // Scale the canvas about the fingers' midpoint, so the point under the old midpoint ends
        // up under the new one. With offset 0, old midpoint 200, new midpoint 210 and scale 2, the
        // new offset is 210 - 200 * 2 = -190.
        float new_start_x1 = (float) (cur_pic_center_x - (last_pic_center_x - start_x1) * zoom_corr * zoom_corr_new);
        float new_start_y1 = (float) (cur_pic_center_y - (last_pic_center_y - start_y1) * zoom_corr * zoom_corr_new);
        // A third finger commits the pinch so far and ends the gesture through a cancel.
        // threeFingersDown then makes further two-finger events return false until the next
        // single-finger down.
        if (event.getPointerCount() > 2) {
            threeFingersDown = true;
            start_x1 = new_start_x1;
            start_y1 = new_start_y1;
            zoom_corr *= zoom_corr_new;
            touchOneFinger(MotionEvent.ACTION_CANCEL, last_x1, last_y1);
        }

        switch (action) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                start_x1 = new_start_x1;
                start_y1 = new_start_y1;
                zoom_corr *= zoom_corr_new;
                // The lifted finger decides which one stays as the single-finger reference. If
                // pointer 0 went up, pointer 1 (x2, y2) carries on the drag.
                if (event.getActionIndex() == 0) {
                    last_x1 = x2;
                    last_y1 = y2;
                } else {
                    last_x1 = x1;
                    last_y1 = y1;
                }
                if (action == MotionEvent.ACTION_CANCEL) {
                    touchOneFinger(action, last_x1, last_y1);
                }

                break;
            case MotionEvent.ACTION_MOVE:
                dragCanvasRect = new Rect((int) new_start_x1, (int) new_start_y1, (int) (new_start_x1 + width * zoom_corr * zoom_corr_new),
                        (int) (new_start_y1 + height * zoom_corr * zoom_corr_new));
                report_zoom_to_parent(zoom * zoom_corr * zoom_corr_new);
                dynamicRepaintEmbeddedObjects(new_start_x1, new_start_y1, zoom_corr * zoom_corr_new);
                break;
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // start_x1/start_y1 are rebased on the finger that was already down. They must be
                // computed before last_x1/last_y1 are overwritten below, because the formula reads
                // the old values.
                if (event.getActionIndex() == 1) {
                    start_x1 = (float) ((x1 - (last_x1 - start_x1) - cur_pic_center_x + cur_pic_center_x * zoom_corr) / zoom_corr);
                    start_y1 = (float) ((y1 - (last_y1 - start_y1) - cur_pic_center_y + cur_pic_center_y * zoom_corr) / zoom_corr);
                } else {
                    start_x1 = (float) ((x2 - (last_x1 - start_x1) - cur_pic_center_x + cur_pic_center_x * zoom_corr) / zoom_corr);
                    start_y1 = (float) ((y2 - (last_y1 - start_y1) - cur_pic_center_y + cur_pic_center_y * zoom_corr) / zoom_corr);
                }
                last_x1 = x1;
                last_y1 = y1;
                last_x2 = x2;
                last_y2 = y2;
                break;
            default:
                return false;
        }

        invalidate();
        return true;
    }

    private boolean touchEraser(MotionEvent event, float x1, float y1, final int action) {

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                expandDirtyRect(x1, y1, 1.0f, true, dirtyRect);
                expandDirtyRect(x1, y1, 1.0f, true, dirtyRect2);
                undoEraser = new UndoErase(activeLayer);
            }
            return true;

            case MotionEvent.ACTION_UP: {
                pen_x = -1;

                // One undo step is filed per erase gesture, after its post-processing.
                if (undoEraser != null) {
                    undoEraser.postProcessing(activeLayer);
                    undoManager.addAction(undoEraser);
                    undoEraser = null;
                }
                Rect r = new Rect();
                dirtyRect2.roundOut(r);
                renderPartScreen(r);

                // Eraser mode is left again when it was switched on only by a held button or by a
                // stylus eraser tip, and the saved pen is restored.
                if (checkButtonVsFunction(modeTemporaryChanged, 1) || event.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER) {
                    modeTemporaryChanged = 0;
                    activatePenState(lastPen);
                }
            }
            return true;
            case MotionEvent.ACTION_MOVE: {
                this.pen_x = x1;
                this.pen_y = y1;
                int t = event.getHistorySize();
                for (int i = 0; i < t; i++) {//add all historical points to dirtyRect
                    float xi = event.getHistoricalX(i), yi = event.getHistoricalY(i);
                    expandDirtyRect(xi, yi, 1.0f, false, dirtyRect);
                    debug_eraser(xi, yi);
                }
                {
                    // The current point is added to both areas and the screen is invalidated for
                    // dirtyRect. dirtyRect is then restarted at this point for the next move,
                    // while dirtyRect2 keeps the area of the whole erase for the repaint on up.
                    expandDirtyRect(x1, y1, 1.0f, false, dirtyRect);
                    expandDirtyRect(x1, y1, 1.0f, false, dirtyRect2);
                    debug_eraser(x1, y1);
                    invalidate((int) dirtyRect.left, (int) dirtyRect.top, (int) dirtyRect.right, (int) dirtyRect.bottom);

                    expandDirtyRect(x1, y1, 1.0f, true, dirtyRect);
                }
            }
            return true;
        }
        return false;
    }

    private boolean touchPen(MotionEvent event, float x1, float y1, float pressure, final int action) {
        // For finger input with size variation, pressure comes from speed instead of the sensor.
        // Speed is smoothed as 0.9 old + 0.1 new, and pressure = min(1 / speed, 1). A down starts
        // at speed 5, giving pressure 0.2. Moving 20 px in 4 ms with one historical sample gives a
        // per-sample period of 2 ms, v = 10, speed 5.5 and pressure of about 0.18.
        if (!pen_friendly && vary_pen_size_finger) {
            double velocity;
            if (action == MotionEvent.ACTION_DOWN) {
                last_draw_t = System.currentTimeMillis();
                velocity = 5;
            } else {
                long curr_time_draw = System.currentTimeMillis();
                float period = (float) (curr_time_draw - last_draw_t) / (event.getHistorySize() + 1);
                last_draw_t = curr_time_draw;
                double v = Math.hypot(x1 - last2_draw_x1, y1 - last2_draw_y1);
                // When no time has passed, the raw distance is used as the speed. A speed of 0
                // gives 1 / 0 = infinity, which min caps at pressure 1.
                if (period != 0) {
                    v /= period;
                }
                velocity = 0.9 * lastVelocity + 0.1 * v;
            }
            pressure = (float) Math.min(1.0 / velocity, 1);
            lastVelocity = velocity;
        }
        
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                record_line(x1, y1, pressure, action);
                expandDirtyRect(x1, y1, pressure, true, dirtyRect2);
                return true;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE: {
                // dirtyRect restarts at the previous point on each event, so only the new segment
                // is invalidated. dirtyRect2 keeps growing over the whole stroke and is repainted
                // in full on up.
                expandDirtyRect(last2_draw_x1, last2_draw_y1, last2_draw_p, true, dirtyRect);
                expandDirtyRect(x1, y1, pressure, false, dirtyRect);
                int t = event.getHistorySize();
                // Historical samples are recorded before the current one so the stroke keeps the
                // event's time order. Only pen-friendly input uses their own pressure.
                for (int i = 0; i < t; i++) {//add all historical points to dirtyRect
                    float xi = event.getHistoricalX(i), yi = event.getHistoricalY(i);
                    float p = pen_friendly ? event.getHistoricalPressure(i) : pressure;
                    expandDirtyRect(xi, yi, p, false, dirtyRect);
                    record_line(xi, yi, p, action);
                }
                record_line(x1, y1, pressure, action); //x1, y1 in this case is actually new location. 
                expandDirtyRect(x1, y1, pressure, false, dirtyRect2);
                if (action == MotionEvent.ACTION_UP) {
                    Rect r = new Rect();
                    dirtyRect2.roundOut(r);
                    renderPartScreen(r);
                } else {
                    invalidate((int) dirtyRect.left, (int) dirtyRect.top, (int) dirtyRect.right, (int) dirtyRect.bottom);
                }
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Erases against a square around the eraser point whose side is the pen width at pressure 1.
     * Segments are tested in absolute coordinates and cut in screen coordinates. With eraserSoft
     * off, any touched stroke is emptied. With it on, the touched part is cut out and the tail
     * becomes a new stroke inserted right after the original, so the outer loop visits that tail
     * next in the same pass.
     */
    private void debug_eraser(float x1, float y1) {
        float r = pressureToWidth(1.0f, pen_width, zoom) / 2;
        final Rect screenRect = new Rect((int) (x1 - r), (int) (y1 - r), (int) (x1 + r), (int) (y1 + r));
        RectF absRect = new RectF(screen_to_absolute(screenRect.left, bm_x, zoom, width), screen_to_absolute(screenRect.top, bm_y, zoom, height),
                screen_to_absolute(screenRect.right, bm_x, zoom, width), screen_to_absolute(screenRect.bottom, bm_y, zoom, height));
        PointF p1 = new PointF(), p2 = new PointF();
        Layer layer = getActiveLayer();
        for (int index = 0; index < layer.strokes.size(); index++) {
            Stroke stroke = layer.strokes.get(index);
            float strokeWidth = stroke.w * 1.5f;
            if (stroke.points.size() > 1) {
                StrokePoint point1 = stroke.points.get(0);
                float prex = point1.x, prey = point1.y;
                float prep = point1.p;
                for (int pos = 1; pos < stroke.points.size(); ++pos) {
                    StrokePoint point = stroke.points.get(pos);
                    float x = point.x, y = point.y;
                    // Skip segments whose two ends lie on the same outer side of the eraser
                    // square, since they cannot touch it.
                    if (prex < absRect.left && x < absRect.left || absRect.right < prex && absRect.right < x || prey < absRect.top && y < absRect.top
                            || absRect.bottom < prey && absRect.bottom < y) {
                        prex = x;
                        prey = y;
                        prep = point.p;
                        continue;
                    }
                    //the segment may overlap the eraser area
                    float sprex = absolute_to_screen(prex, bm_x, zoom, width);
                    float sprey = absolute_to_screen(prey, bm_y, zoom, height);

                    float sx = absolute_to_screen(x, bm_x, zoom, width);
                    float sy = absolute_to_screen(y, bm_y, zoom, height);
                    int fast_implementation_ret = segmentCrossesRectEraser(screenRect, sprex, sprey, sx, sy, p1, p2);

                    // Result 1 means no overlap and leaves the stroke as it is.
                    if (!eraserSoft) {
                        // remove the whole stroke
                        switch (fast_implementation_ret) {
                            case 1:
                                break;
                            default: {
                                undoEraser.markDown(index, stroke, null);
                                // The stroke's bounds are read before its points are cleared.
                                RectF strokeRect = stroke.getRect(null);
                                RectF bms = absoluteToScreen(strokeRect);
                                final Rect innerRect = new Rect();
                                bms.roundOut(innerRect);
                                stroke.points.clear();
                                stroke.tmpCalculate = false;
                                // The repaint runs on its own single-thread executor. shutdown
                                // lets the queued task finish and then ends the thread.
                                ExecutorService executor = Executors.newSingleThreadExecutor();
                                executor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        renderPartScreen(innerRect);
                                    }
                                });
                                executor.shutdown();
                            }
                            break;
                        }

                    } //soft eraser: cut the erased part out of the stroke
                    else {
                        switch (fast_implementation_ret) {
                            case 1:
                                break;
                            // Both ends are covered: the stroke keeps the points before pos and
                            // the rest move to a new stroke.
                            case 2: {
                                draw_line2(screen_canvas, sprex, sprey, prep, sx, sy, point.p, strokeWidth, 0, paint_path_record, false, zoom);
                                Stroke ns = new Stroke(stroke.w, stroke.c);
                                movePoints(layer, ns, index, stroke, pos);
                                undoEraser.markDown(index, stroke, ns);
                            }
                            break;
                            case 3: {
                                //draw line segment until enter the eraser area, and truncate stroke to end new stroke.
                                draw_line2(screen_canvas, sprex, sprey, prep, p2.x, p2.y, point.p, strokeWidth, 0, paint_path_record, false, zoom);
                                Stroke ns = null;
                                // The first segment has nothing to keep before p2, so the first
                                // point is pulled to p2 instead of splitting.
                                if (pos == 1) {
                                    StrokePoint stPoint = stroke.points.get(pos - 1);
                                    stPoint.x = screen_to_absolute(p2.x, bm_x, zoom, width);
                                    stPoint.y = screen_to_absolute(p2.y, bm_y, zoom, height);
                                } else {
                                    // The new stroke starts at p2 with a copy of the previous
                                    // point and then takes the points from pos on. The original
                                    // ends at pos - 1.
                                    ns = new Stroke(stroke.w, stroke.c);
                                    StrokePoint stPoint = stroke.points.get(pos - 1).copy();
                                    stPoint.x = screen_to_absolute(p2.x, bm_x, zoom, width);
                                    stPoint.y = screen_to_absolute(p2.y, bm_y, zoom, height);
                                    ns.points.add(stPoint);
                                    movePoints(layer, ns, index, stroke, pos);
                                }
                                undoEraser.markDown(index, stroke, ns);
                            }
                            break;
                            case 4: {
                                draw_line2(screen_canvas, p1.x, p1.y, prep, sx, sy, point.p, strokeWidth, 0, paint_path_record, false, zoom);
                                Stroke ns = null;
                                // On the last segment the final point is pulled to p1 and nothing
                                // is split off.
                                if (pos == stroke.points.size() - 1) {
                                    StrokePoint stPoint = stroke.points.get(pos);
                                    stPoint.x = screen_to_absolute(p1.x, bm_x, zoom, width);
                                    stPoint.y = screen_to_absolute(p1.y, bm_y, zoom, height);
                                } else {
                                    ns = new Stroke(stroke.w, stroke.c);
                                    //copy point pos of 'stroke' to 'ns', then move the original to the eraser border
                                    StrokePoint stPoint = stroke.points.get(pos).copy();
                                    ns.points.add(stPoint);
                                    stPoint = stroke.points.get(pos);
                                    stPoint.x = screen_to_absolute(p1.x, bm_x, zoom, width);
                                    stPoint.y = screen_to_absolute(p1.y, bm_y, zoom, height);
                                    // The original keeps point pos, moved to p1, so the tail
                                    // starts after it. The new stroke starts with the unmoved
                                    // copy.
                                    pos++;
                                    movePoints(layer, ns, index, stroke, pos);
                                }
                                undoEraser.markDown(index, stroke, ns);
                            }
                            break;
                            case 5: {
                                draw_line2(screen_canvas, p1.x, p1.y, prep, p2.x, p2.y, point.p, strokeWidth, 0, paint_path_record, false, zoom);
                                //innerly split 'stroke' to form a new 'stroke', insert it to the next position.
                                StrokePoint stPoint = stroke.points.get(pos - 1).copy();
                                stPoint.x = screen_to_absolute(p1.x, bm_x, zoom, width);
                                stPoint.y = screen_to_absolute(p1.y, bm_y, zoom, height);
                                stroke.points.add(pos, stPoint);
                                Stroke ns = new Stroke(stroke.w, stroke.c);
                                pos++;
                                stPoint = stroke.points.get(pos).copy();
                                stPoint.x = screen_to_absolute(p2.x, bm_x, zoom, width);
                                stPoint.y = screen_to_absolute(p2.y, bm_y, zoom, height);
                                ns.points.add(stPoint);
                                movePoints(layer, ns, index, stroke, pos);
                                undoEraser.markDown(index, stroke, ns);
                            }
                            break;
                        }
                    }
                    prex = x;
                    prey = y;
                    prep = point.p;
                }
            } else {
                // Strokes with fewer than two points, including ones emptied by the hard eraser,
                // are dropped here. index-- keeps the following stroke from being skipped.
                layer.strokes.remove(index);
                index--;
            }
        }
    }

    /**
     * Moves points pos..end from stroke to the end of ns. Removing at i and stepping i back keeps
     * i on the next remaining point. The tail is inserted at index + 1.
     */
    private void movePoints(Layer layer, Stroke ns, int index, Stroke stroke, int pos) {
        ns.tmpCalculate = false;
        stroke.tmpCalculate = false;
        for (int i = pos; i < stroke.points.size(); ++i) {
            ns.points.add(stroke.points.get(i));
            stroke.points.remove(i);
            --i;
        }
        if (ns.points.size() > 1) {// otherwise there are no points added into ns
            layer.strokes.add(index + 1, ns);
        }
    }

    private void init_drag_selection(RectF rect, boolean flag) {
        extractStrokesFromRect(rect, flag);
        saveSelectionBitmap(rect);
        feedbackSelectionButtons();
    }

}
