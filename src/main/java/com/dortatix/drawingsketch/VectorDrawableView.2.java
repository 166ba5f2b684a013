package com.dortatix.drawingsketch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import java.util.List;

public class VectorDrawableView extends View {

    /**
     * Screen position = absolute * zoom + bm_x (and likewise for y with bm_y), as
     * absolute_to_screen below computes.
     */
    protected float bm_x;
    protected float bm_y;
    protected float zoom = 1f;
    // 1 draw, 2 drag canvas, 3 select, 4 drag selection, 6 scale selection, 7 rotate selection
    private int cur_mode = 1;
    protected int width;
    protected int height;
    private int color_background;
    private boolean fillBackground;

    private Paint paint_text;
    private Paint paint_eraser_outline;
    protected Context context;
    private int display_debug_info;
    private Paint paint_background;
    private List<Stroke> selectedStrokes;
    protected SharedPreferences prefs;
    private boolean pen_friendly;
    private RectF selectionRect;
    private boolean selectionRectEmpty;
    private RectF selectionTransformedRect;
    private Paint paint_debug_text;
    private String debug_text = "";
    private Bitmap screen_bm = null;
    private boolean eraser_active = false;
    private Paint paint_sel_path;
    private Paint paint_sel_path2;
    private PointF selectionStartPoint;
    /**
     * width and height are still 0 when field initialisers run, so both start at 0 until onLayout
     * assigns real values.
     */
    private int debug_text_left = width / 4;
    private int debug_text_bottom = height * 15 / 16;
    private boolean loadDeferred = false;
    private boolean selectionHardMode;
    private Rect screenRect;
    Rect dragCanvasRect;
    private Bitmap ic_rotate;
    private Bitmap ic_scale;
    private float selManupSize;
    protected UndoManager undoManager;
    private UndoMoveSelection undoMoveSelection;
    private int buttonPressedOnHover;
    float start_drag_selection_x1;
    float start_drag_selection_y1;
    private int penButtonFunction1;
    private int penButtonFunction2;
    private PointF selectionEndPoint;
    private int modeTemporaryChanged;
    private PenState lastEraser;
    private PenState lastPen;
    boolean threeFingersDown = false;
    Bitmap selection_bm = null;

    /**
     * A pen configuration that can be stored as JSON in preferences. save and load always use the
     * LastEraser key, whatever state is saved.
     */
    static class PenState {

        static final String LAST_ERASER = "LastEraser";

        int color;
        float requestedWidth;

        boolean eraserActive;

        boolean eraserSoft;

        PenState(int color, float requestedWidth, boolean eraserActive, boolean eraserSoft) {
            this.color = color;
            this.requestedWidth = requestedWidth;
            this.eraserActive = eraserActive;
            this.eraserSoft = eraserSoft;
        }

        public static PenState load(SharedPreferences prefs) {
            String json = prefs.getString(LAST_ERASER, "");
            return Utils.gson.fromJson(json, PenState.class);
        }

        public void save(SharedPreferences prefs) {
            prefs.edit().putString(LAST_ERASER, Utils.gson.toJson(this)).apply();
        }
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!changed) {
            return;
        }
        Log.d("MyApp3", "onLayout");

        width = right - left;
        height = bottom - top;

        screenRect = new Rect(0, 0, width, height);

        if (screen_bm == null) {
            init_bitmap();
        }

        if (loadDeferred) {
            loadMain();
            loadStep2();
            loadDeferred = false;
        }
        debug_text_left = 0;
        debug_text_bottom = height * 15 / 16;
        renderScreen();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (screen_bm != null) {
            // While panning, the cached screen bitmap is stretched into dragCanvasRect instead of
            // being re-rendered. The background is filled only under that rect.
            if (cur_mode == 2 && dragCanvasRect != null) {
                if (fillBackground) {
                    canvas.drawRect(dragCanvasRect, paint_background);
                }
                canvas.drawBitmap(screen_bm, screenRect, dragCanvasRect, null);
            } else {
                if (fillBackground) {
                    canvas.drawColor(color_background);
                }
                canvas.drawBitmap(screen_bm, 0, 0, null);
            }
        }

        if (cur_mode != 2 && !selectionRectEmpty) {
            drawSelectionRect(canvas);
        }

        // The eraser outline is a square of the full eraser width centred on the hover position.
        if (cur_mode == 1 && eraser_active && pen_x > 0) {
            float w = pressureToWidth(1, pen_width, zoom) / 2;
            canvas.drawRect(pen_x - w, pen_y - w, pen_x + w, pen_y + w, paint_eraser_outline);
        }

        if (display_debug_info >= 5) {
            canvas.drawText(debug_text, debug_text_left, debug_text_bottom, paint_debug_text);
        }
    }

    private void drawSelectionRect(Canvas canvas) {
        try {
            if (selection_bm != null) {
                switch (cur_mode) {
                case 6: {
                    Matrix transf_mat = getTransformMatrix(false, selectionRect, selectionTransformedRect);
                    canvas.drawBitmap(selection_bm, transf_mat, paint_text);
                    break;
                }
                case 7: {
                    Matrix transf_mat = getRotationMatrix(false, selectionRotateAngleStart, selectionRotateAngleCur, selectionRect);
                    canvas.drawBitmap(selection_bm, transf_mat, paint_text);
                    break;
                }
                default: {
                    canvas.drawBitmap(selection_bm, selectionRect.left, selectionRect.top, paint_text);
                    break;
                }
                }
            }
        } catch (Exception e) {
            Toast.makeText(context, "Selection too large? " + e.toString(), Toast.LENGTH_LONG).show();
        }

        switch (cur_mode) {
        case 6: {
            // Screen y grows downward, so the angle is negated to run the guide line from the
            // bottom-left corner through the top-right corner.
            double selectionAngle = -Math.atan2(selectionRect.bottom - selectionRect.top, selectionRect.right - selectionRect.left);
            // Mirrors the guide when the scaled rect is dragged below or left of the original, so
            // the line follows the handle.
            if (selectionTransformedRect.top > selectionRect.bottom) selectionAngle = -selectionAngle;
            if (selectionTransformedRect.right < selectionRect.left) selectionAngle = Math.PI - selectionAngle;
            // Twice the larger screen side guarantees the line runs past the view edge from any
            // start point inside it.
            float len = Math.max(width, height) * 2;
            float startx = selectionRect.left;
            float starty = selectionRect.bottom;
            float endx = (float) (selectionRect.left + len * Math.cos(selectionAngle));
            float endy = (float) (selectionRect.bottom + len * Math.sin(selectionAngle));
            canvas.drawLine(startx, starty, endx, endy, paint_sel_path2);

            RectF transf_mat = getRightRect(selectionTransformedRect);
            canvas.drawRect(transf_mat, paint_sel_path);
            canvas.drawRect(selectionRect, paint_sel_path2);
            break;
        }
        case 7: {
            float len = Math.max(width, height) * 2;

            float startx = selectionRect.centerX();
            float starty = selectionRect.centerY();
            float endx = (float) (selectionRect.centerX() + len * Math.cos(selectionRotateAngleStart));
            float endy = (float) (selectionRect.centerY() + len * Math.sin(selectionRotateAngleStart));

            canvas.drawLine(startx, starty, endx, endy, paint_sel_path2);

            startx = selectionRect.centerX();
            starty = selectionRect.centerY();
            endx = (float) (selectionRect.centerX() + len * Math.cos(selectionRotateAngleCur));
            endy = (float) (selectionRect.centerY() + len * Math.sin(selectionRotateAngleCur));

            canvas.drawLine(startx, starty, endx, endy, paint_sel_path);
            break;
        }
        default: {
            canvas.drawRect(selectionRect, paint_sel_path);
            if (selectedStrokes.size() != 0) {
                canvas.drawRect(getSelectionManipRightRect(), paint_sel_path2);
                canvas.drawRect(getSelectionManipLeftRect(), paint_sel_path2);
                Rect src = new Rect(0,0,ic_scale.getWidth(), ic_scale.getHeight());
                canvas.drawBitmap(ic_scale, src, getSelectionManipRightRect(), paint_sel_path2);
                src = new Rect(0,0,ic_rotate.getWidth(), ic_rotate.getHeight());
                canvas.drawBitmap(ic_rotate, src, getSelectionManipLeftRect(), paint_sel_path2);
            }
            break;
        }
        }
    }

    /**
     * Normalises a rect whose corners may be swapped by a mirrored scale. Example: (10, 50, 0, 20)
     * becomes (0, 20, 10, 50).
     */
    private RectF getRightRect(RectF p) {
        return new RectF(
            Math.min(p.left, p.right),
            Math.min(p.top, p.bottom),
            Math.max(p.left, p.right),
            Math.max(p.top, p.bottom)
            );
    }

    @NonNull
    private Matrix getRotationMatrix(boolean zoomed, double angleStart, double angleCur, RectF baseRect) {
        Matrix mat = new Matrix();
        if (zoomed) {
            mat.postRotate((float) Math.toDegrees(angleCur - angleStart),
                screen_to_absolute(baseRect.centerX(), bm_x, zoom, width),
                screen_to_absolute(baseRect.centerY(), bm_y, zoom, height)
                );
        } else {
            // The selection bitmap is drawn at its own origin, so it is first moved to the rect's
            // top-left and then rotated about the rect centre.
            mat.postTranslate(baseRect.left, baseRect.top);
            mat.postRotate((float) Math.toDegrees(angleCur - angleStart),
                baseRect.centerX(),
                baseRect.centerY()
                );
        }
        return mat;
    }

    @NonNull
    private Matrix getTransformMatrix(boolean zoomed, RectF r1, RectF r2) {
        Matrix mat = new Matrix();
        // r1 must have non-zero width and height. Example: r1 100 wide and r2 150 wide gives
        // xscale 1.5.
        float xscale = (r2.right - r2.left) / (r1.right - r1.left);
        float yscale = (r2.bottom - r2.top) / (r1.bottom - r1.top);
        if (zoomed) {
            // The zoomed variant pivots on r2's bottom-left corner in absolute coordinates, the
            // anchor the scale guide line starts from.
            mat.postScale(xscale, yscale,
                screen_to_absolute(r2.left, bm_x, zoom, width),
                screen_to_absolute(r2.bottom, bm_y, zoom, height)
                );
        } else {
            // Scaling first and translating after keeps the offset unscaled.
            mat.postScale(xscale, yscale);
            mat.postTranslate(r2.left, r2.top);
        }
        return mat;
    }

    private void zoom(float z, float zoom_center_x, float zoom_center_y, float move_x, float move_y) {
        float new_zoom = zoom * z;
        // Snaps to exactly 1 within 1%. A result outside 0.01..10 is rejected, leaving bm_x, bm_y
        // and zoom unchanged.
        if (Math.abs(1 - new_zoom) < 0.01) new_zoom = 1;
        if (new_zoom < 0.01) return;
        if (new_zoom > 10) return;

        float vz_x = -bm_x + zoom_center_x;
        float vz_y = -bm_y + zoom_center_y;

        // Keeps the point under the zoom centre fixed, plus the pan offset. Example: bm_x 0,
        // centre 100, zoom 1 to 2 gives vz_x 100 and bm_x -100, so absolute 100 still maps to 100
        // * 2 - 100 = 100 on screen.
        bm_x = bm_x - vz_x * new_zoom / zoom + vz_x + move_x;
        bm_y = bm_y - vz_y * new_zoom / zoom + vz_y + move_y;
        zoom = new_zoom;
    }

    private float zoom_corr;

    public void action_reset_zoom() {
        // The old offset and zoom must be captured before zoom_with_center changes them. The
        // selection is remapped from them below.
        float undoBmx = bm_x;
        float undoBmy = bm_y;
        float undoZoom = zoom;
        zoom_corr = 1 / zoom;

        zoom_with_center(width / 2, height / 2, 1);
        report_zoom_to_parent(zoom);

        if (!checkAnyStrokesOnScreen()) {
            PointF center = new PointF();
            centerScreen(center);
            bm_x = -center.x;
            bm_y = -center.y;
        }

        if (!selectionRect.isEmpty() && (cur_mode == 3 || cur_mode == 4)) {
            float belam_x = screen_to_absolute(0, undoBmx, undoZoom, width);
            float belam_y = screen_to_absolute(0, undoBmy, undoZoom, height);

            float new_x = absolute_to_screen(belam_x, bm_x, zoom, width);
            float new_y = absolute_to_screen(belam_y, bm_y, zoom, height);
            // The selection is kept in screen coordinates. It is moved to where the old screen
            // origin now lands and scaled by zoom_corr. Example: old zoom 2 gives zoom_corr 0.5,
            // so a 100 px wide selection becomes 50 px wide.
            selectionRect.left = new_x + selectionRect.left * zoom_corr;
            selectionRect.right = new_x + selectionRect.right * zoom_corr;
            selectionRect.top = new_y + selectionRect.top * zoom_corr;
            selectionRect.bottom = new_y + selectionRect.bottom * zoom_corr;
            // The cached selection bitmap only needs recapturing when the scale actually changed.
            if (zoom_corr != 1) saveSelectionBitmap(selectionRect);
        }
        renderScreen();
    }

    private void absolute_to_screen(StrokePoint p, PointF out_p) {
        out_p.x = p.x * zoom + bm_x;
        out_p.y = p.y * zoom + bm_y;
    }

    protected float absoluteXTToScreen(float absolute) {
        return absolute_to_screen(absolute, bm_x, zoom, width);
    }

    protected float absoluteYToScreen(float absolute) {
        return absolute_to_screen(absolute, bm_y, zoom, height);
    }

    protected float screenXToAbsolute(float screen) {
        return screen_to_absolute(screen, bm_x, zoom, width);
    }

    protected float screenYToAbsolute(float screen) {
        return screen_to_absolute(screen, bm_y, zoom, height);
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        int button = buttonPressed(event);
        // Acts only on the transition from no button to a button, so holding the button fires undo
        // once. buttonPressedOnHover is updated on every event for that reason.
        if (button != 0 && this.buttonPressedOnHover == 0) {
            this.buttonPressedOnHover = button;
            if (checkButtonVsFunction(button, 3)) {
                undo();
                return true;
            }
        }
        this.buttonPressedOnHover = button;
        if (!eraser_active) return super.onHoverEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_HOVER_ENTER:
                pen_x = event.getX();
                pen_y = event.getY();
                break;
            case MotionEvent.ACTION_HOVER_MOVE:
                pen_x = event.getX();
                pen_y = event.getY();
                break;
            case MotionEvent.ACTION_HOVER_EXIT:
                // -1 hides the eraser outline, because onDraw draws it only while pen_x > 0.
                pen_x = -1;
                break;
            default:
                return super.onHoverEvent(event);
        }
        invalidate();
        return true;
    }

    // pen button functions: 1 eraser, 2 selection, 3 undo
    private boolean checkButtonVsFunction(int button, int function) {
        // Button 0 never matches any function.
        return (button == 1 && penButtonFunction1 == function) || (button == 2 && penButtonFunction2 == function);
    }

    float pen_x;
    float pen_y;
    private int pen_width;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The first stylus touch switches pen-friendly mode on permanently and persists it. From
        // then on fingers only pan and zoom.
        if (!pen_friendly && event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
            prefs.edit().putBoolean("PenFriendly", true).apply();
            pen_friendly = true;
            Toast.makeText(context, R.string.toast_pen, Toast.LENGTH_LONG).show();
        }

        if (event.getPointerCount() == 0) return false;
        float x = event.getX();
        float y = event.getY();
        float pressure = event.getPressure();

        int action = event.getAction();

        if (processDragEmbeddedObject(action, x, y, event)) return true;

        if (pen_friendly) {
            switch (event.getToolType(0)) {
            // Falls through on purpose, so the eraser end of a stylus takes the stylus path.
            case MotionEvent.TOOL_TYPE_ERASER:
                // handled like the stylus
            case MotionEvent.TOOL_TYPE_STYLUS:
                if (SPenSupport.isSPenSupported(context)) action = SPenSupport.convertSPenEventAction(action);

                if (action == MotionEvent.ACTION_DOWN) {
                    int button = buttonPressed(event);

                    if (event.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER) {
                        // 3 marks a temporary eraser from the eraser tool rather than from button
                        // 1 or 2.
                        activateTempEraser(3);
                    } else {
                        switch (button) {
                        case 1:
                        case 2:
                            if (checkButtonVsFunction(button, 1)) {
                                activateTempEraser(button);
                            } else if (checkButtonVsFunction(button, 2)) {
                                modeTemporaryChanged = button;
                                setMode(3);
                            }
                            break;
                        case 0:
                            // After a button-triggered selection, a plain pen tap outside the
                            // selection restores the last pen. A tap inside keeps selecting so the
                            // selection can still be dragged.
                            if (checkButtonVsFunction(modeTemporaryChanged, 2)) {
                                if (!selectionRect.contains(x, y)) {
                                    activatePenState(lastPen);
                                    modeTemporaryChanged = 0;
                                }
                            }
                        }
                    }
                }
                if (!getActiveLayer().visible) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        Toast.makeText(context, "Active layer hidden", Toast.LENGTH_LONG).show();
                    }
                    // Stylus input is consumed on a hidden layer, so nothing is drawn or selected
                    // on it.
                    return true;
                }
                {
                    switchBetweenSelectionAndDragSelection(action, x, y);
                    switch (cur_mode) {
                    case 1:
                        if (eraser_active) {
                            return touchEraser(event, x, y, action);
                        } else {
                            return touchPen(event, x, y, pressure, action);
                        }
                    case 3:
                        return processSelection(action, x, y);
                    case 4:
                        return processSelectionDrag(action, x, y);
                    case 6:
                        return processSelectionTransform(action, x, y);
                    case 7:
                        return processSelectionRotate(action, x, y);
                    }
                }
                // Mode 2 has no stylus handling here and falls out to return false.
                break;
            case MotionEvent.TOOL_TYPE_FINGER:
                return processDragCanvas(action, x, y, event);
            }
            return false;
        } else {
            switchBetweenSelectionAndDragSelection(action, x, y);
            switch (cur_mode) {
            case 1:
                if (eraser_active) {
                    return touchEraser(event, x, y, event.getAction());
                } else {
                    return touchPen(event, x, y, pressure, event.getAction());
                }
            case 2:
                return processDragCanvas(action, x, y, event);
            case 3:
                return processSelection(action, x, y);
            case 4:
                return processSelectionDrag(action, x, y);
            case 6:
                return processSelectionTransform(action, x, y);
            case 7:
                return processSelectionRotate(action, x, y);
            }
        }
        return false;
    }

    private void activateTempEraser(int button) {
        // Does nothing if the eraser is already on or no eraser state exists yet.
        // modeTemporaryChanged remembers which button caused the switch.
        if (!eraser_active && lastEraser != null) {
            modeTemporaryChanged = button;
            activatePenState(this.lastEraser);
        }
    }

    // maps the stylus button state to pen button 1 or 2, 0 if none is pressed
    private int buttonPressed(MotionEvent event) {
        // Primary stylus and secondary buttons both count as pen button 1, and tertiary counts as
        // 2. Checks run in that order, so 1 wins when several are held.
        int eff = event.getButtonState() & MotionEvent.BUTTON_STYLUS_PRIMARY;
        if (eff > 0) return 1;

        eff = event.getButtonState() & MotionEvent.BUTTON_SECONDARY;
        if (eff > 0) return 1;

        eff = event.getButtonState() & MotionEvent.BUTTON_TERTIARY;
        if (eff > 0) return 2;
        return 0;
    }

    private void switchBetweenSelectionAndDragSelection(int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            if (cur_mode == 3 || cur_mode == 4
                || cur_mode == 6
                || cur_mode == 7) {

                // Hit-test priority on touch-down: scale handle, then rotate handle, then the
                // inside of the selection for dragging. The handles only count when strokes are
                // selected. A miss goes back to mode 3 to start a new rectangle.
                if (!selectionRectEmpty && getSelectionManipRightRect().contains(x, y) && selectedStrokes.size() != 0) {
                    cur_mode = 6;
                } else if (!selectionRectEmpty && getSelectionManipLeftRect().contains(x, y) && selectedStrokes.size() != 0) {
                    cur_mode = 7;
                } else if (!selectionRectEmpty && selectionRect.contains(x, y)) {
                    cur_mode = 4;
                } else {
                    if (cur_mode == 4 || cur_mode == 6 || cur_mode == 7) {
                        cur_mode = 3;
                    }
                }
            }
        }
    }

    @NonNull
    private RectF getSelectionManipLeftRect() {
        // A square of side 2 * selManupSize centred on the top-left corner, so half of it lies
        // outside the selection.
        return new RectF(
            selectionRect.left - selManupSize,
            selectionRect.top - selManupSize,
            selectionRect.left + selManupSize,
            selectionRect.top + selManupSize
        );
    }

    @NonNull
    private RectF getSelectionManipRightRect() {
        return new RectF(
            selectionRect.right - selManupSize,
            selectionRect.top - selManupSize,
            selectionRect.right + selManupSize,
            selectionRect.top + selManupSize
        );
    }

    double selectionRotateAngleStart;
    double selectionRotateAngleCur;

    private boolean processDragCanvas(int action, float x, float y, MotionEvent event) {
        if (threeFingersDown) {
            // && binds tighter than ||, so ACTION_CANCEL ends the three-finger state at any
            // pointer count, while ACTION_UP ends it only when the last finger lifts. Until then
            // every event is swallowed so leftover fingers neither pan nor zoom.
            if (event.getPointerCount() == 1 && action == MotionEvent.ACTION_UP
             || action == MotionEvent.ACTION_CANCEL) {
                threeFingersDown = false;
            }
            return true;
        } else {
            if (event.getPointerCount() > 1) {
                return touchTwoFingers(event, x, y);
            } else {
                return touchOneFinger(action, x, y);
            }
        }
    }

    private boolean processSelectionDrag(int action, float x, float y) {
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            start_drag_selection_x1 = x;
            start_drag_selection_y1 = y;
            undoMoveSelection = new UndoMoveSelection(x, y, getActiveLayer(), selectedStrokes);
            break;
        case MotionEvent.ACTION_MOVE:
        case MotionEvent.ACTION_UP:
            // Shifts by the delta since the previous event, so the start point is reset after each
            // shift. ACTION_UP applies its final delta before the move is recorded.
            shiftSelection(x - start_drag_selection_x1, y - start_drag_selection_y1);
            start_drag_selection_x1 = x;
            start_drag_selection_y1 = y;
            getActiveLayer();
            if (action == MotionEvent.ACTION_UP) {
                // Null when no ACTION_DOWN started this drag, so a stray ACTION_UP records no undo
                // entry.
                if (undoMoveSelection != null) {
                    undoMoveSelection.setEndPoint(x, y, selectionRect);
                    undoManager.addAction(undoMoveSelection);
                    undoMoveSelection = null;
                }
            }
            break;
        default:
            return false;
        }
        invalidate();
        return true;
    }


    private boolean processSelection(int action, float x, float y) {
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            // Commits any pending dragged selection before a new rectangle starts. Start and end
            // both begin at the touch point, so the rect stays degenerate until the first move.
            fix_drag_selection();
            selectionRectEmpty = false;
            selectionStartPoint.x = x;
            selectionStartPoint.y = y;
            selectionEndPoint.x = x;
            selectionEndPoint.y = y;
            break;
        case MotionEvent.ACTION_UP:
            // The undo entry is created from the rect before init_drag_selection runs on it.
            undoManager.addAction(new UndoSelect(getActiveLayer(), selectionRect, selectionHardMode));
            init_drag_selection(selectionRect, selectionHardMode);
            renderScreen();
            break;
        case MotionEvent.ACTION_MOVE:
            selectionEndPoint.x = x;
            selectionEndPoint.y = y;
            // Normalised from the two corners so any drag direction yields a valid rect.
            selectionRect.set(
                Math.min(selectionStartPoint.x, selectionEndPoint.x),
                Math.min(selectionStartPoint.y, selectionEndPoint.y),
                Math.max(selectionStartPoint.x, selectionEndPoint.x),
                Math.max(selectionStartPoint.y, selectionEndPoint.y)
            );
            invalidate();
            break;
        default:
            return false;
        }
        return true;
    }

    public class UndoSelect implements UndoAction {

        private final Layer layer;
        private final RectF lastSelectionRect;
        private final boolean selectionHardMode;

        public UndoSelect(Layer layer, RectF lastSelectionRect, boolean selectionHardMode) {
            this.layer = layer;
            // Stored in absolute coordinates so redo selects the same strokes after a pan or zoom.
            this.lastSelectionRect = screenToAbsolute(lastSelectionRect);
            this.selectionHardMode = selectionHardMode;
        }

        @Override
        public void undo() {
            fix_drag_selection();
        }

        @Override
        public void redo() {
            makeSelection(layer, lastSelectionRect, selectionHardMode);
        }
    }
}
