package com.dortatix.drawingsketch;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.dortatix.pentoolbar.ToolbarLayout;
import java.util.List;

public class VectorDrawableView2 extends View {

    private Bitmap ic_rotate, ic_scale;
    private List<Stroke> selectedStrokes;
    private int layersPanelID;
    private int editPanelID;
    private int zoomDialID;
    private int toolbarID;
    private ToolbarLayout toolbar2;
    private Utils.ButtonCallbackListener pasteCallback;
    private int color_background;
    private boolean fillBackground;
    private Bitmap sketchBitmap;
    private Bitmap screen_bm = null;
    private boolean eraser_active = false;
    private boolean pen_friendly;
    private int pen_width;
    float pen_x;
    float pen_y;
    private int penButtonFunction1;
    private int penButtonFunction2;
    private int modeTemporaryChanged;
    private Paint paint_debug_text;
    private Paint paint_eraser_outline;
    private Paint paint_sel_path;
    private Paint paint_sel_path2;
    private Paint paint_text;
    double selectionRotateAngleCur;
    double selectionRotateAngleStart;

    private String debug_text = "";
    private int buttonPressedOnHover;

    /**
     * Saved as JSON under a single key, LAST_ERASER, whichever instance calls save.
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
            return Utils.gson.fromJson(prefs.getString(LAST_ERASER, ""), PenState.class);
        }

        public void save(SharedPreferences prefs) {
            prefs.edit().putString(LAST_ERASER, Utils.gson.toJson(PenState.this)).apply();
        }
    }

    private PenState lastEraser;
    private PenState lastPen;

    Bitmap selection_bm = null;

    private void drawSelectionRect(Canvas canvas) {

        try {
            if (selection_bm != null) {
                switch (cur_mode) {
                    case 7: // selection rotate
                        canvas.drawBitmap(selection_bm,
                                getRotationMatrix(false, selectionRotateAngleStart, selectionRotateAngleCur, selectionRect), paint_text);
                        break;
                    case 6: // selection transform
                        canvas.drawBitmap(selection_bm,
                                getTransformMatrix(false, selectionRect, selectionTransformedRect), paint_text);
                        break;
                    default:
                        canvas.drawBitmap(selection_bm, selectionRect.left, selectionRect.top, paint_text);
                }

            }
        } catch (Exception e) {
            Toast.makeText(context, "Selection too large? " + e.toString(), Toast.LENGTH_LONG).show();
        }
        switch (cur_mode) {
            case 7:
                // Twice the larger view side, so the guide line runs past the screen edge from any
                // center inside the view.
                float r = 2 * Math.max(width, height);
                canvas.drawLine(selectionRect.centerX(), selectionRect.centerY(),
                        selectionRect.centerX() + r * (float) Math.cos(selectionRotateAngleStart),
                        selectionRect.centerY() + r * (float) Math.sin(selectionRotateAngleStart),
                        paint_sel_path2);
                canvas.drawLine(selectionRect.centerX(), selectionRect.centerY(),
                        selectionRect.centerX() + r * (float) Math.cos(selectionRotateAngleCur), selectionRect.centerY() + r * (float) Math.sin(selectionRotateAngleCur),
                        paint_sel_path);
                break;
            case 6:
                // Sets the guide along the rectangle's diagonal from its bottom-left corner. The
                // sign is flipped because screen y grows downward, so the line points up and to
                // the right.
                double angle = Math.atan2(selectionRect.bottom - selectionRect.top, selectionRect.right - selectionRect.left);
                angle = -angle;
                // When the corner is dragged below or left of the original rectangle, the
                // direction is mirrored so the guide follows the flipped rectangle.
                if (selectionTransformedRect.top > selectionRect.bottom) angle = -angle;
                if (selectionTransformedRect.right < selectionRect.left) angle = Math.PI - angle;
                float r1 = 2 * Math.max(width, height);

                canvas.drawLine(selectionRect.left, selectionRect.bottom,
                        selectionRect.left + r1 * (float) Math.cos(angle),
                        selectionRect.bottom + r1 * (float) Math.sin(angle),
                        paint_sel_path2);
                canvas.drawRect(getRightRect(selectionTransformedRect), paint_sel_path);
                canvas.drawRect(selectionRect, paint_sel_path2);
                break;
            default:
                canvas.drawRect(selectionRect, paint_sel_path);
                // The scale and rotate handles appear only when some strokes are selected.
                if (selectedStrokes.size() != 0) {
                    canvas.drawRect(getSelectionManipRightRect(), paint_sel_path2);
                    canvas.drawRect(getSelectionManipLeftRect(), paint_sel_path2);
                    canvas.drawBitmap(ic_scale, new Rect(0, 0, ic_scale.getWidth(), ic_scale.getHeight()), getSelectionManipRightRect(), paint_sel_path2);
                    canvas.drawBitmap(ic_rotate, new Rect(0, 0, ic_rotate.getWidth(), ic_rotate.getHeight()), getSelectionManipLeftRect(), paint_sel_path2);
                }
        }
    }

    /**
     * The transformed rectangle can have left > right or top > bottom after a drag past the
     * opposite edge. This rebuilds it with sorted edges so the outline is drawn as a normal
     * rectangle.
     */
    private RectF getRightRect(RectF selectionTransformedRect) {
        return new RectF(Math.min(selectionTransformedRect.left, selectionTransformedRect.right),
                Math.min(selectionTransformedRect.top, selectionTransformedRect.bottom),
                Math.max(selectionTransformedRect.left, selectionTransformedRect.right),
                Math.max(selectionTransformedRect.top, selectionTransformedRect.bottom));
    }

    /**
     * Angles are in radians and only their difference matters; it is converted to degrees for
     * Matrix.
     */
    @NonNull
    private Matrix getRotationMatrix(boolean absolute, double a1, double a2, RectF rect) {
        Matrix matrix = new Matrix();
        if (absolute)
            matrix.postRotate((float) Math.toDegrees(a2 - a1), screen_to_absolute(rect.centerX(), bm_x, zoom, width), screen_to_absolute(rect.centerY(), bm_y, zoom, height));
        else {
            // Moves the bitmap to the rectangle's top-left first, so the rotation pivots on the
            // rectangle's center in screen coordinates.
            matrix.postTranslate(rect.left, rect.top);
            matrix.postRotate((float) Math.toDegrees(a2 - a1), rect.centerX(), rect.centerY());
        }
        return matrix;
    }

    /**
     * Scale factors are the ratio of b's size to a's. A zero-width or zero-height a gives an
     * infinite or NaN factor.
     */
    @NonNull
    private Matrix getTransformMatrix(boolean absolute, RectF a, RectF b) {
        Matrix matrix = new Matrix();
        float sx = (b.right - b.left) / (a.right - a.left);
        float sy = (b.bottom - b.top) / (a.bottom - a.top);
        if (absolute) {
            // In absolute mode the scale pivots on b's bottom-left corner, converted to absolute
            // coordinates.
            matrix.postScale(sx, sy, screen_to_absolute(b.left, bm_x, zoom, width), screen_to_absolute(b.bottom, bm_y, zoom, height));
        } else {
            // Scaling comes before translating so that b's top-left offset is not itself scaled.
            matrix.postScale(sx, sy);
            matrix.postTranslate(b.left, b.top);
        }
        return matrix;
    }

    protected SharedPreferences prefs;

    public interface DrawingBoardListener {
        void zoom_on(float zoomLevel);

        void zoom_off();
    }

    protected Context context;

    private void zoom(float ratio, float x, float y, float dx, float dy) {
        float newZoom = zoom * ratio;
        if (Math.abs(1f - newZoom) < 0.01) newZoom = 1f;
        if (newZoom < 0.01)
            return;
        if (newZoom > 10)
            return;
        float mx = x - bm_x,
                my = y - bm_y;
        // keep the point (x, y) fixed on screen while zooming
        bm_x += mx - mx * newZoom / zoom;
        bm_y += my - my * newZoom / zoom;
        // The pan offset is added after the zoom correction, so it moves the view in unscaled
        // screen pixels.
        bm_x+=dx;
        bm_y+=dy;
        zoom = newZoom;
    }

    protected int width, height;

    private int cur_mode = 1;
    private Rect screenRect;

    /**
     * width and height are still 0 when fields initialize, so these start at 0 until onLayout sets
     * them.
     */
    private int debug_text_left = width / 4;
    private int debug_text_bottom = height * 15 / 16;
    protected Matrix matrixRough, matrixFine;
    private int display_debug_info;

    private final Object object = new Object();

    protected float bm_x;
    protected float bm_y;
    protected float zoom = 1f;

    private RectF selectionRect, selectionTransformedRect;
    private boolean selectionRectEmpty;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        Activity activity = (Activity) context;

        View editPanel = activity.findViewById(editPanelID);
        if (editPanel instanceof EditPanel) {
            ((EditPanel) editPanel)
                    .setCallbacks(1,
                            () -> cut(),
                            () -> copy(),
                            getEnableRuleCut())
                    .setCallbacks(2,
                            () -> paste(),
                            null,
                            getEnableRulePaste())
                    .setCallbacks(3,
                            () -> undo(),
                            null,
                            getEnableRuleUndo())
                    .setCallbacks(4,
                            () -> redo(),
                            null,
                            getEnableRuleRedo());
            // Paste starts enabled when strokes are already on the clipboard at attach time.
            if (Utils.clipboardStrokes.size() > 0 && pasteCallback != null) {
                pasteCallback.positive();
            }
        }

        View layersPanel = activity.findViewById(layersPanelID);
        if (layersPanel instanceof LayersLayout) {
            setLayersPanel((LayersLayout) layersPanel);
        }

        View zoomDial = activity.findViewById(zoomDialID);
        if (zoomDial instanceof TextView) {
            TextView zoomDialTextView = (TextView) zoomDial;
            setSketchEvents(new DrawingBoardListener() {
                @Override
                public void zoom_on(float zoomlevel) {
                    if (zoomDialTextView.getVisibility() == View.GONE) {
                        zoomDialTextView.setVisibility(View.VISIBLE);
                    }
                    String f;
                    // Below 1%, two decimals are used so the label does not round to 0%. For
                    // example, 0.005 shows as 0.50%.
                    if (zoomlevel < 0.01)
                        f = String.format("%.2f%%", zoomlevel * 100);
                    else
                        f = String.format("%.0f%%", zoomlevel * 100);
                    zoomDialTextView.setText(f);
                }

                @Override
                public void zoom_off() {
                    zoomDialTextView.setVisibility(View.GONE);
                }
            });
            report_zoom_to_parent(zoom);

            zoomDialTextView.setOnClickListener(v -> action_reset_zoom());

        }

        View toolbar = activity.findViewById(toolbarID);
        if (toolbar instanceof ToolbarLayout) {
            toolbar2 = (ToolbarLayout) toolbar;
            toolbar2.setClickButtonsListener(new ToolbarLayout.ClickButtonsListener() {
                @Override
                public void setPen(int pen_index, float requestedWidth) {
                    VectorDrawableView2.this.setPen(pen_index, requestedWidth);
                }

                @Override
                public void changePenOfSelection(int color, float requestedWidth) {
                    VectorDrawableView2.this.changePenOfSelection(color, requestedWidth);
                }

                @Override
                public void setEraser(float requestedWidth, boolean hard_mode) {
                    VectorDrawableView2.this.setEraser(requestedWidth, hard_mode);
                }

                @Override
                public void setMode(int mode) {
                    // Toolbar mode 1 maps to selection (3) and toolbar mode 2 to canvas dragging
                    // (2). Other values are ignored.
                    switch (mode) {
                        case 1:
                            VectorDrawableView2.this.setMode(3);
                            break;
                        case 2:
                            VectorDrawableView2.this.setMode(2);
                            break;
                    }
                }

                @Override
                public void setSelectionHardMode(boolean checked) {
                    VectorDrawableView2.this.setSelectionHardMode(checked);
                }

                @Override
                public void clearSelection() {
                    VectorDrawableView2.this.clearSelection();
                }
            });
            setSelectionSwitchListener(() -> toolbar2.clickToolButton(2));
            setSelectionClearCallback(new Utils.ButtonCallbackListener() {
                @Override
                public void positive() {
                    toolbar2.switchSelectionDependableButtons(true);
                }

                @Override
                public void negative() {
                    toolbar2.switchSelectionDependableButtons(false);
                }
            });
            toolbar2.switchSelectionDependableButtons(false);
            toolbar2.selectActiveButton(false);
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only a size change recomputes dimensions. The screen bitmap is created once, on the
        // first layout when it is still null.
        if (!changed)
            return;
        width = right - left;
        height = bottom - top;
        screenRect = new Rect(0, 0, width, height);
        if (screen_bm == null) {
            init_bitmap();
        }
        debug_text_left = 0;
        debug_text_bottom = height * 15 / 16;
        renderScreen();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (screen_bm != null) {
            repaintEmbeddedObjects(bm_x, bm_y, zoom);
            if (fillBackground) {
                canvas.drawColor(color_background);
            }
            // The bitmap is drawn while holding the shared lock object, so any other code holding
            // that lock cannot change it mid-draw.
            synchronized (object) {
                canvas.drawBitmap(screen_bm, matrixRough, null);
            }
        }
        if (cur_mode == 1) {
            if (sketchBitmap != null)
                    canvas.drawBitmap(sketchBitmap, 0, 0, null);
        }
        // The selection outline is shown in every mode except canvas dragging (mode 2).
        if (cur_mode != 2) {
            if (!selectionRectEmpty) {
                drawSelectionRect(canvas);
            }
        }

        // outline of the eraser under a hovering pen
        if(cur_mode == 1 && eraser_active) {
            // pen_x is set to -1 when the hover leaves, which hides the outline. The size uses
            // full pressure (1).
            if (pen_x > 0) {
                float dim = pressureToWidth(1, pen_width, zoom);
                canvas.drawRect(pen_x-dim/2, pen_y-dim/2, pen_x+dim/2, pen_y+dim/2, paint_eraser_outline);
            }
        }
        if (display_debug_info >= 5)
            canvas.drawText(debug_text, debug_text_left, debug_text_bottom, paint_debug_text);
    }

    public void action_reset_zoom() {
        Matrix inverse = new Matrix();
        // The inverse must be taken before matrixFine is changed below, because matrixFine is
        // modified in place.
        matrixFine.invert(inverse);
        Matrix m = new Matrix();
        if (zoom != 1.f) {
            float[] values = new float[9];
            matrixFine.getValues(values);
            // Scaling by the reciprocal of the current scale returns it to 1, pivoting on the
            // screen center. For example, a scale of 2 gives z = 0.5. A zero scale is treated as 1
            // to avoid dividing by zero.
            float z = (values[0] != 0) ? 1 / values[0] : 1.f;
            m.postTranslate(-width/2, -height/2);
            m.postScale(z, z);
            m.postTranslate(width/2, height/2);
        } else {
            // Already at 100%, so a second tap jumps to the target zoom and offset that
            // getTargetXYZ supplies.
            matrixFine.reset();
            TargetXYZ ddd = getTargetXYZ();
            m.postScale(ddd.zoom, ddd.zoom);
            m.postTranslate(ddd.x, ddd.y);
        }
        matrixFine.postConcat(m);
        inverse.postConcat(m);
        retrieveMatrixValues();
        report_zoom_to_parent(zoom);
        if (!selectionRect.isEmpty()) {
            // The selection rectangle is remapped and its bitmap re-captured only while selecting
            // or dragging a selection.
            if (cur_mode == 3 || cur_mode == 4) {

                inverse.mapRect(selectionRect);
                saveSelectionBitmap(selectionRect);
            }
        }
        renderFine();
        renderScreen();
    }

    protected class TargetXYZ {
        public float zoom = 1f;
        public float x = 0f;
        public float y = 0f;

        public TargetXYZ() {}
    }

    protected TargetXYZ getTargetXYZ() {
        return new TargetXYZ();
    }

    private void animateZoom(float target_zoom) {
        float[] values = new float[9];
        matrixFine.getValues(values);
        ValueAnimator va = ValueAnimator.ofFloat(0, 1);

        // Start values are captured once, because every frame resets matrixFine and rebuilds it
        // from them.
        float startZoom = values[Matrix.MSCALE_X];
        float zx = values[Matrix.MTRANS_X];
        float zy = values[Matrix.MTRANS_Y];

        va.setDuration(250);
        va.addUpdateListener(valueAnimator -> {
            float f = (float) valueAnimator.getAnimatedValue();
            float cur_zoom = startZoom + f * (target_zoom - startZoom);
            Log.i("MyApp", "addUpdateListener " + f + " " + cur_zoom);
            matrixFine.reset();
            matrixFine.postScale(cur_zoom, cur_zoom);
            // The translation moves linearly toward 0 while the scale moves linearly toward
            // target_zoom. Translating after scaling keeps the offset in screen pixels.
            matrixFine.postTranslate(zx + f * (0-zx), zy + f * (0-zy));
            retrieveMatrixValues();
            report_zoom_to_parent(zoom);
            renderFine();
            renderScreen();
        });
        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
            }
        });
        va.start();
    }

    private void absolute_to_screen(StrokePoint absolute, PointF screen) {
        // For example, bm_x = -100, zoom = 2 and absolute x = 100 give screen x 100.
        screen.x = bm_x + zoom * absolute.x;
        screen.y = bm_y + zoom * absolute.y;
    }

    protected float absoluteXTToScreen(float absolute_x) {
        return absolute_to_screen(absolute_x, bm_x, zoom, width);
    }

    protected float absoluteYToScreen(float absolute_y) {
        return absolute_to_screen(absolute_y, bm_y, zoom, height);
    }

    protected float screenXToAbsolute(float screen_x) {
        return screen_to_absolute(screen_x, bm_x, zoom, width);
    }

    protected float screenYToAbsolute(float screen_y) {
        return screen_to_absolute(screen_y, bm_y, zoom, height);
    }

    @Override
    public boolean onHoverEvent(MotionEvent ev) {

        int cur_button = buttonPressed(ev);
        // Undo fires only on the transition from no button to a button, so holding the button down
        // does not repeat it.
        if (cur_button != 0 && buttonPressedOnHover == 0) {
            buttonPressedOnHover = cur_button;
            if (checkButtonVsFunction(cur_button, 3)) {
                undo();
                return true;
            }
        }
        // Stored on every hover event so that releasing the button re-arms the check above.
        buttonPressedOnHover = cur_button;

        if (eraser_active) {
            int action = ev.getAction();
            switch (action) {
                case MotionEvent.ACTION_HOVER_ENTER:
                    pen_x = ev.getX(); pen_y = ev.getY();
                    break;
                case MotionEvent.ACTION_HOVER_EXIT:
                    pen_x = -1;
                    break;
                case MotionEvent.ACTION_HOVER_MOVE:
                    pen_x = ev.getX(); pen_y = ev.getY();
                    break;
                default:
                    return super.onHoverEvent(ev);
            }
            Log.i("MyApp", "onHoverEvent");
            invalidate();
            return true;
        } else {
            return super.onHoverEvent(ev);
        }
    }

    private boolean checkButtonVsFunction(int button, int function) {
        return (button == 1 && penButtonFunction1 == function) || (button == 2 && penButtonFunction2 == function);
    }

    protected void pause() {
        save(true);
        if (toolbar2 != null)
            toolbar2.saveToolbarState();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The first stylus touch permanently switches to pen-friendly mode and saves it in prefs.
        if (!pen_friendly && event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
            prefs.edit().putBoolean("PenFriendly", true).apply();
            pen_friendly = true;
            Toast.makeText(context, R.string.toast_pen, Toast.LENGTH_LONG).show();
        }

        if (event.getPointerCount() == 0)
            return false;
        float xPos = event.getX();
        float yPos = event.getY();
        float pressure = event.getPressure();

        int action = event.getAction();

        if (processDragEmbeddedObject(action, xPos, yPos, event))
            return true;

        if (pen_friendly) {
            // fingers drag the canvas, only pen and eraser tools draw
            switch (event.getToolType(0)) {
                case MotionEvent.TOOL_TYPE_STYLUS:
                case MotionEvent.TOOL_TYPE_ERASER:
                    ;
                    break;

                case MotionEvent.TOOL_TYPE_FINGER:
                    // In pen-friendly mode fingers only drag the canvas and mouse input is
                    // ignored. Mode 2 is therefore never reached on this path.
                    return processDragCanvas(action, xPos, yPos, event);
                case MotionEvent.TOOL_TYPE_MOUSE:
                    return false;
                default:
                    return false;
            }

            if (SPenSupport.isSPenSupported(context)) {
                // Some pens report their own action codes. They are mapped to standard ones before
                // the ACTION_DOWN checks below.
                action = SPenSupport.convertSPenEventAction(action);
            }
            if (action == MotionEvent.ACTION_DOWN) {
                int key_event = buttonPressed(event);
                if (event.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER) {
                    // The tool's eraser end counts as key 3, recorded as the trigger of the
                    // temporary eraser.
                    activateTempEraser(3);
                } else {
                    switch (key_event) {
                        case 1:
                        case 2:
                            if (checkButtonVsFunction(key_event, 1)) {
                                activateTempEraser(key_event);
                            } else if (checkButtonVsFunction(key_event, 2)) {
                                modeTemporaryChanged = key_event;
                                setMode(3);
                            }
                            break;
                        case 0:
                            // When selection mode was entered temporarily through a button with
                            // function 2, a button-less tap outside the selection restores the
                            // last pen.
                            if (checkButtonVsFunction(modeTemporaryChanged, 2)) {
                                if (!selectionRect.contains(xPos, yPos)) {
                                    activatePenState(lastPen);
                                    modeTemporaryChanged = 0;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

            // Nothing is drawn on a hidden layer. The event is still consumed, and the toast is
            // shown only on the initial down.
            if (!getActiveLayer().visible) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Toast.makeText(context, "Active layer hidden", Toast.LENGTH_LONG).show();
                }
                return true;
            }
            switchBetweenSelectionAndDragSelection(action, xPos, yPos);

            if (cur_mode == 1) {
                if (eraser_active)
                    return touchEraser(event, xPos, yPos, action);
                else
                    return touchPen(event, xPos, yPos, pressure, action);
            } else if (cur_mode == 3) {
                return processSelection(action, xPos, yPos);
            } else if (cur_mode == 4) {
                return processSelectionDrag(action, xPos, yPos);
            } else if (cur_mode == 6) {
                return processSelectionTransform(action, xPos, yPos);
            } else if (cur_mode == 7) {
                return processSelectionRotate(action, xPos, yPos);
            }
        } else {
            switchBetweenSelectionAndDragSelection(action, xPos, yPos);

            if (cur_mode == 1) {
                if (eraser_active)
                    return touchEraser(event, xPos, yPos, event.getAction());
                else
                    return touchPen(event, xPos, yPos, pressure, event.getAction());
            } else if (cur_mode == 3) {
                return processSelection(action, xPos, yPos);
            } else if (cur_mode == 4) {
                return processSelectionDrag(action, xPos, yPos);
            } else if (cur_mode == 2) {
                return processDragCanvas(action, xPos, yPos, event);
            } else if (cur_mode == 6) {
                return processSelectionTransform(action, xPos, yPos);
            } else if (cur_mode == 7) {
                return processSelectionRotate(action, xPos, yPos);
            }
        }
        return false;
    }

    /**
     * Switches only when not already erasing and a previous eraser exists. It remembers which
     * button triggered it.
     */
    private void activateTempEraser(int key_event) {
        if (!eraser_active) {
            if (lastEraser != null) {
                modeTemporaryChanged = key_event;
                activatePenState(lastEraser);
            }
        }
    }

}
