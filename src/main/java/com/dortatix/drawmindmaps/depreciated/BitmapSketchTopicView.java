/*
 * Implements a bitmap-backed freehand sketch surface for a topic. Touch events are routed by
 * cur_mode to one of three behaviours: pressure- or velocity-shaped ink strokes, a dashed lasso
 * selection that can be lifted and dragged, or a drag of the whole canvas. Strokes are rasterised
 * into the off-screen screen_bm through screen_canvas. onDraw then composites a white fill, the
 * shared background image, screen_bm at the current drag offset, the lifted selection and the
 * lasso outline. setMode bakes any pending selection or canvas offset back into screen_bm before a
 * new mode takes effect. preload and save move the picture to and from PNG files, and loading runs
 * on background threads that draw into screen_bm under a lock on that bitmap, the same lock onDraw
 * takes.
 */
package com.dortatix.drawmindmaps.depreciated;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.dortatix.drawmindmaps.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Single-touch sketch view: one pointer at a time feeds the current mode, and any second finger
 * aborts the gesture by switching to MODE_NONE.
 */
public class BitmapSketchTopicView extends View implements SketchTopicView {

    /**
     * ARGB ink colour used by draw_line2; 0xFF000000 is opaque black until setPen replaces it.
     */
    private int color_foreground = 0xFF000000;

    //UI
    private Paint paint_debug_rect;
    /**
     * Stroke paint for ink. Its transfer mode is switched between normal drawing and CLEAR by
     * setPen and setEraser.
     */
    private Paint paint_path;
    /**
     * Filled paint that takes the topic colour from read_settings; it is also reused as the plain
     * paint for every bitmap blit.
     */
    private Paint paint_circle;
    private Paint paint_text;
    /**
     * Dashed lasso paint. init_drag_selection temporarily switches it to FILL with CLEAR and
     * restores STROKE afterwards.
     */
    private Paint paint_sel_path;
    private int width;
    private int height;
    private float debug_text_left;
    private float debug_text_bottom;
    private int color_debug_text;
    private int display_debug_info;
    private int color_connector;
    private int color_usual_topic;
    private int color_external_topic;
    private boolean hotzone_activated;
    private boolean smooth_drawing_curves;
    private boolean vary_pen_size_finger;

    //Interface
    private Canvas screen_canvas;
    /**
     * Full stroke half-width in pixels at pressure 1; the drawn radius is pressure times this
     * value.
     */
    private float pen_width;
    /**
     * Distance a finger may wander before a pending long press is cancelled; read_settings sets it
     * to 1 mm in pixels.
     */
    private float longclick_threshold;
    private float large_radius;
    /**
     * Divisor for the saved thumbnail and multiplier when that thumbnail is loaded back, for
     * example 4 shrinks 1080 px to 270 px.
     */
    private float draw_map_ratio;
    /**
     * Low-pass state for finger velocity, carried from one draw_line call to the next.
     */
    private double lastVelocity;
    private int densityDpi;

    //Interface (persisted in prefs for temporary saves)
    private boolean topic_is_external;
    /**
     * Flags and name written by save_prefs on a temporary save and read back by
     * preload(IGiveNewName).
     */
    private boolean topic_is_parent;
    private String img_filename;

    //drawing
    private RectF dirtyRect = new RectF();
    /**
     * End point and pressure of the last point handed to draw_line; draw_line skips a point
     * identical to these and starts the next segment here.
     */
    private float last_draw_x1;
    private float last_draw_y1;
    private float last_draw_p;

    // (need these additional variables for velocity-drawing/Bezier-curves
    private float last2_draw_x1;
    private float last2_draw_y1;
    private float last2_draw_p;
    private long last_draw_t;

    //re-draw color-access optimization
    private Bitmap screen_bm = null;

    //drag canvas
    private float bm_x = 0;
    /**
     * Offset at which onDraw shows screen_bm while the canvas is dragged; finish_canvas_drag bakes
     * it into the pixels and resets it to 0.
     */
    private float bm_y = 0;
    private float start_drag_canvas_x1;
    private float start_drag_canvas_y1;
    private float long_click_start_x;
    private float long_click_start_y;

    //preloading (preset values before canvas is ready)
    private boolean load_tmp = false;
    /**
     * Set once a load has drawn or finished; until then onDraw does not show screen_bm.
     */
    private boolean load_complete = false;

    //re-draw rect optimization
    private List<RectF> debug_dirty_rects = new ArrayList<>();

    //debugging
    private String debug_text = "";

    //persistence
    private SharedPreferences prefs;

    private Context context;
    private boolean layout_initialized = false;
    private boolean use_usual_load = false;

    // A hint to user that long click is registered.
    private final Handler handler = new Handler();
    /**
     * Latest touch position; the long-press runnable starts its lasso here.
     */
    private float last_x1;
    private float last_y1;
    /**
     * Posted on finger DOWN in pen-friendly mode and cancelled by movement or UP. When it fires,
     * it vibrates, leaves the current mode through setMode and starts a new lasso at the last
     * touch point.
     */
    private Runnable mLongPressed = new Runnable() {
        public void run() {
            Utils.vibrate(context);
            setMode(MODE_SELECTION);
            init_selection(last_x1, last_y1);
        }
    };

    //other
    private boolean pen_friendly = false;

    //Modes
    private int cur_mode = MODE_DRAWING;
    /**
     * Modes are plain ints compared in onTouchEvent. MODE_NONE matches no case there, so touches
     * are ignored until another mode is set.
     */
    private final static int MODE_NONE = 0;
    private final static int MODE_DRAWING = 1;
    private final static int MODE_DRAFTING = 2;
    private final static int MODE_SELECTION = 3;
    private final static int MODE_SELECTION_DRAG = 4;

    //Selection
    private Path selection_path;
    /**
     * Pixels lifted out of screen_bm for the current drag, positioned at slbm_x, slbm_y. A null
     * value means nothing is lifted.
     */
    private Bitmap selection_bitmap = null;
    private float slbm_x;
    private float slbm_y;
    private float start_drag_selection_x1;
    private float start_drag_selection_y1;
    private Matrix moveMatrix = new Matrix();
    /**
     * Hit-test mask the size of the view: pixels inside the closed lasso are non-zero, which
     * switch_selection_to_drag uses to decide whether a DOWN grabs the selection.
     */
    private Bitmap lookup = null;
    /**
     * True only between lasso UP and the next reset of the path; a DOWN inside the lasso is
     * treated as a drag only while this is set.
     */
    private boolean selection_path_closed;



    public BitmapSketchTopicView(Context context) {
        super(context);
        init(context);
    }

    public BitmapSketchTopicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BitmapSketchTopicView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    /**
     * Builds all paints once, converting millimetre and point sizes to pixels with Utils, then
     * loads preferences. read_settings must run last because it writes into paint_circle and
     * paint_path created here.
     */
    private void init(Context context) {
        this.context = context;

        densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        color_debug_text = Color.MAGENTA;

        paint_path = new Paint(){ {
            setColor(Color.BLACK);
            setPathEffect(null);
            setStrokeJoin(Paint.Join.ROUND);
            setStrokeCap(Paint.Cap.ROUND);
            setAntiAlias(true);
        } };

        paint_circle = new Paint(){ {
            setStyle(Paint.Style.FILL);
            setStrokeWidth(0);
        } };

        selection_path = new Path();
        // The lasso dash pattern is 1 mm drawn, 2 mm gap, with a 0.2 mm stroke, so it looks the
        // same on any density.
        final float selection_path_stroke_width = (float)Utils.convertMmToPixel(getContext(), 0.2);
        final float selection_path_dash1 = (float)Utils.convertMmToPixel(getContext(), 1);
        final float selection_path_dash2 = (float)Utils.convertMmToPixel(getContext(), 2);
        paint_sel_path = new Paint(){ {
            setColor(color_debug_text);
            setStyle(Paint.Style.STROKE);
            setPathEffect(new DashPathEffect(new float[]{selection_path_dash1, selection_path_dash2}, 0.f));
            setStrokeJoin(Paint.Join.ROUND);
            setStrokeCap(Paint.Cap.ROUND);
            setStrokeWidth(selection_path_stroke_width);
        }};

        final float text_size = Utils.convertPtToPixel(getContext(), 7);
        paint_text = new Paint(){ {
            setColor(color_debug_text);
            setStyle(Paint.Style.STROKE);
            setStrokeWidth(0);
            setTextSize(text_size);
        }};

        paint_debug_rect = new Paint(){ {
            setColor(color_debug_text);
            setStyle(Paint.Style.STROKE);
            setStrokeWidth(2);
        }};

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        read_settings();
    }

    /**
     * Re-reads user preferences. Numeric settings are stored as strings and parsed with a
     * fallback, for example a missing or unparsable PenSize gives 1 mm. Because setPen is called
     * here, reading settings also puts the view back into MODE_DRAWING.
     */
    public void read_settings() {
        draw_map_ratio = Utils.StrToFloat(prefs.getString("DrawMapRatio", "4"), 4);
        large_radius = (float)Utils.convertMmToPixel(getContext(), Utils.StrToFloat(prefs.getString("CircleRadius", "20"), 20));
        longclick_threshold = (float)Utils.convertMmToPixel(getContext(), 1);
        color_connector = prefs.getInt("DefaultColor", Color.LTGRAY);
        color_usual_topic = color_connector;
        color_external_topic = prefs.getInt("ExternalColor", Color.CYAN);
        paint_circle.setColor(color_usual_topic);
        // Pen width is converted from millimetres to whole pixels here, so widths under one pixel
        // become 0.
        setPen(color_foreground, (int)Utils.convertMmToPixel(context, Utils.StrToFloat(prefs.getString("PenSize", "1"), 1)));

        display_debug_info = Utils.readDebugInfoLevel(prefs);
        smooth_drawing_curves = prefs.getBoolean("SmoothDrawingCurves", true);
        vary_pen_size_finger = prefs.getBoolean("VaryPenSizeFinger", true);
    }








    /**
     * Changes mode while cleaning up the old one. Leaving a selection mode draws any lifted pixels
     * back and clears the lasso. Leaving MODE_DRAFTING bakes the canvas offset. Asking for the
     * current mode does nothing, so nothing is baked in that case.
     */
    public void setMode(int new_mode) {
        if (new_mode == cur_mode) return;

        //fix selection
        if (cur_mode == MODE_SELECTION_DRAG || cur_mode == MODE_SELECTION) {
            RectF selection_rect = new RectF();
            // Bounds must be taken before fix_drag_selection, which resets the path; afterwards
            // they give the area to repaint.
            selection_path.computeBounds(selection_rect, false);
            fix_drag_selection();
            invalidate((int)selection_rect.left, (int)selection_rect.top, (int)selection_rect.right, (int)selection_rect.bottom);
        }

        //fix canvas drag
        if (cur_mode == MODE_DRAFTING) {
            finish_canvas_drag();
        }

        cur_mode = new_mode;
    }

    /**
     * Selecting a pen removes any CLEAR mode so strokes paint colour again, then switches to
     * drawing.
     */
    public void setPen(int color, float size) {
        color_foreground = color;
        pen_width = size;
        paint_path.setXfermode(null);
        setMode(MODE_DRAWING);
    }

    /**
     * CLEAR makes strokes reset pixels to transparent in screen_bm, so the white fill and
     * background image in onDraw show through.
     */
    public void setEraser(float size) {
        pen_width = size;
        paint_path.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        setMode(MODE_DRAWING);
    }

    /**
     * Records the view size only when the layout changed. If preload ran before the first layout,
     * the deferred bitmap creation and load happen here with the size now known.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!changed) return;
        width = right - left;
        height = bottom - top;
        layout_initialized = true;
        if (use_usual_load) {
            use_usual_load = false;
            init_bitmap();
            load(load_tmp);
        }
        debug_text_left = 0;
        // Debug text sits at 14/16 of the height, for example y = 1680 for a 1920 px view.
        debug_text_bottom = height * 14 / 16;
    }

    /**
     * Creates the drawing bitmap once, at the view size. It needs width and height from onLayout,
     * and later calls keep the existing bitmap even if the size changed.
     */
    public void init_bitmap() {
        if (screen_bm == null) {
            screen_bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            screen_canvas = new Canvas(screen_bm);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //draw back image as background if needed
        canvas.drawColor(Color.WHITE);
        // Utils.back_bm is assigned by a background thread in preload, so it is drawn under a lock
        // on the bitmap object, centred in the view at its own pixel size.
        if (Utils.back_bm != null) {
            synchronized (Utils.back_bm) {
                canvas.drawBitmap(Utils.back_bm, new Rect(0, 0, Utils.back_bm.getWidth(), Utils.back_bm.getHeight()),
                        new RectF(width / 2 - Utils.back_bm.getWidth() / 2, height / 2 - Utils.back_bm.getHeight() / 2,
                                width / 2 + Utils.back_bm.getWidth() / 2, height / 2 + Utils.back_bm.getHeight() / 2)
                        , paint_circle);
            }
        }

        //draw user-drawn-content
        Bitmap bm = screen_bm;
        // screen_bm is read into a local and locked because load threads erase and redraw it under
        // the same lock.
        if (bm != null && load_complete) {
            synchronized (bm) {
                canvas.drawBitmap(screen_bm, bm_x, bm_y, paint_circle);
            }
        }

        //draw selection
        if (selection_bitmap != null) {
            canvas.drawBitmap(selection_bitmap, slbm_x, slbm_y, paint_circle);
        }

        //draw selection path (if it is not empty)
        if (!selection_path.isEmpty()) {
            canvas.drawPath(selection_path, paint_sel_path);
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        final float touchx = event.getX();
        final float touchy = event.getY();
        float touchp = event.getPressure();

        last_x1 = touchx;
        last_y1 = touchy;

        //no changes for many-finger-movements
        if (event.getPointerCount() > 1) {
            handler.removeCallbacks(mLongPressed);
            setMode(MODE_NONE);
            return false;
        }

        //only basic down/move/up movements are handled
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                break;
            default:
                handler.removeCallbacks(mLongPressed);
                return false;
        }

        //if pen_friendly is enabled, the tool type decides between drawing and dragging
        if (pen_friendly) {
            if (action == MotionEvent.ACTION_DOWN) {
                // Only the first pointer's tool type is checked. A stylus always draws, while a
                // finger drags the canvas unless a lasso is in progress.
                if (event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
                    setMode(MODE_DRAWING);
                }
                else if (event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER && cur_mode != MODE_SELECTION) {
                    setMode(MODE_DRAFTING);
                }
            }

            if (event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER) {
                process_long_click(action, touchx, touchy);
            }
        }

        // Runs before the mode dispatch so that a DOWN inside a closed lasso is handled as a drag
        // start in the same event.
        switch_selection_to_drag(action, touchx, touchy);

        switch (cur_mode) {
            case MODE_DRAWING:
                process_drawing(event, touchx, touchy, touchp);
                break;
            case MODE_SELECTION:
                process_selection(action, touchx, touchy);
                break;
            case MODE_SELECTION_DRAG:
                process_selection_drag(action, touchx, touchy);
                break;
            case MODE_DRAFTING:
                process_drag_canvas(action, touchx, touchy);
                break;
        }

        // always return true so that we warranty that all the touch events are delegated to us
        return true;
    }

    /**
     * Long-press detection for fingers. DOWN schedules mLongPressed after the system long-press
     * timeout and stores the start point. A move farther than longclick_threshold from that point,
     * or an UP, cancels it.
     */
    private void process_long_click(int action, float x1, float y1) {
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                if (Utils.calculate_distance(x1, y1, long_click_start_x, long_click_start_y) > longclick_threshold) {
                    handler.removeCallbacks(mLongPressed);
                }
                break;
            case MotionEvent.ACTION_DOWN:
                handler.postDelayed(mLongPressed, ViewConfiguration.getLongPressTimeout());
                long_click_start_x = x1;
                long_click_start_y = y1;
            break;
            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(mLongPressed);
                break;
        }
    }

    /**
     * Called on every event, but it acts only on a DOWN while a closed, non-empty lasso exists. A
     * hit in the lookup mask starts a drag. A miss discards the lasso, and in pen-friendly mode
     * also hands the gesture to canvas dragging.
     */
    private void switch_selection_to_drag(int action, float x1, float y1) {
        //touching inside a closed selection starts dragging it
        if (cur_mode == MODE_SELECTION && selection_path_closed && !selection_path.isEmpty() && action == MotionEvent.ACTION_DOWN) {
            // Touch coordinates are truncated to ints to index the mask; any non-zero pixel means
            // inside.
            if (lookup.getPixel((int)x1, (int)y1) != 0) {
                cur_mode = MODE_SELECTION_DRAG;
            }
            else {
                selection_path.reset();

                if (pen_friendly) {
                    cur_mode = MODE_DRAFTING;
                }
            }
        }
    }

    /**
     * Moves the view of screen_bm by the distance from the DOWN point. For example, DOWN at
     * (100,100) and MOVE to (130,90) gives bm_x = 30 and bm_y = -10.
     */
    private void process_drag_canvas(int action, float x1, float y1) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                init_drag_canvas(x1, y1);
                break;
            case MotionEvent.ACTION_MOVE:
                bm_x = x1 - start_drag_canvas_x1;
                bm_y = y1 - start_drag_canvas_y1;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                finish_canvas_drag();
                break;
        }
    }

    private void finish_canvas_drag() {
        if (screen_bm == null) return;
        // A copy is needed because screen_bm is erased before being redrawn at the offset. Content
        // shifted past the bitmap edges is not kept.
        Bitmap tmb = Bitmap.createBitmap(screen_bm);
        screen_bm.eraseColor(Color.TRANSPARENT);
        screen_canvas.drawBitmap(tmb, bm_x, bm_y, paint_circle);

        reset_canvas_drag();

        invalidate();
    }

    private void reset_canvas_drag() {
        bm_y = bm_x = 0;
    }

    private void init_drag_canvas(float x1, float y1) {
        start_drag_canvas_x1 = x1;
        start_drag_canvas_y1 = y1;
    }

    /**
     * On DOWN, a hotzone tap consumes the whole gesture. Otherwise the first point only seeds the
     * stroke state. MOVE and UP draw the batched historical points and then the current point, and
     * repaint just the touched region.
     */
    private void process_drawing(MotionEvent event, float x1, float y1, float pressure) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {

                process_hotzones(x1, y1);
                if (hotzone_activated) break;

                draw_line(x1, y1, pressure, 0, false, false);

                last_draw_t = System.currentTimeMillis();
                break;
            }
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP: {
                if (hotzone_activated) break;

                long cur_t = System.currentTimeMillis();
                // Elapsed time is shared evenly across the batched samples plus the current one.
                // For example, 30 ms with 2 historical samples gives 10 ms per segment.
                float delta_t = (float) (cur_t - last_draw_t) / (event.getHistorySize() + 1);
                last_draw_t = cur_t;

                // Start tracking the dirty region.
                expandDirtyRect(last_draw_x1, last_draw_y1, last_draw_p, true);
                expandDirtyRect(x1, y1, pressure, false);

                // When the hardware tracks events faster than they are delivered, the
                // event will contain a history of those skipped points.
                final int historySize = event.getHistorySize();
                for (int i = 0; i < historySize; i++) {
                    float historicalX = event.getHistoricalX(i);
                    float historicalY = event.getHistoricalY(i);
                    float historicalpressure = event.getHistoricalPressure(i);
                    draw_line(historicalX, historicalY, historicalpressure, delta_t, true, true);
                    expandDirtyRect(historicalX, historicalY, historicalpressure, false);
                }

                draw_line(x1, y1, pressure, delta_t, true, false);

                invalidate((int) dirtyRect.left, (int) dirtyRect.top, (int) dirtyRect.right, (int) dirtyRect.bottom);

                break;
            }
        }
    }

    /**
     * Corner zones are height/16 square, for example 120 px on a 1920 px tall view. Only the
     * bottom-right zone does anything, and only at debug level 3 or more, where it repaints and
     * blocks drawing for that gesture.
     */
    private void process_hotzones(float x1, float y1) {
        hotzone_activated = false;
        final int hotzxy = height / 16;
        if (x1 < hotzxy && y1 < hotzxy) {
            //top left hotzone: nothing
        } else if (x1 < hotzxy && height - hotzxy < y1) {
            //debug text hotzone
        } else if (width - hotzxy < x1 && height - hotzxy < y1) {
            //debug rects hotzone
            if (display_debug_info >= 3) {
                invalidate();
                hotzone_activated = true;
            }
        }
    }


    /**
     * Builds the lasso from raw touch points. UP closes the path and builds the hit-test mask, and
     * the whole view is repainted on every event to redraw the dashed outline.
     */
    private void process_selection(int action, float x1, float y1) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                init_selection(x1, y1);
                break;
            case MotionEvent.ACTION_MOVE:
                selection_path.lineTo(x1, y1);
                break;
            case MotionEvent.ACTION_UP:
                selection_path.close();
                reset_bm_detect_selection();
                selection_path_closed = true;
                break;
        }

        invalidate();
    }

    /**
     * Any earlier lifted selection is drawn back into screen_bm before a new lasso is started.
     */
    private void init_selection(float x1, float y1) {
        fix_drag_selection();
        selection_path_closed = false;
        selection_path.reset();
        selection_path.moveTo(x1, y1);
    }

    /**
     * On DOWN, the pixels under the lasso are lifted once and the grab offset from the lasso's
     * top-left is stored. MOVE and UP place the lifted bitmap so that offset is kept, and shift
     * the path to match. UP rebuilds the mask, so a later DOWN hit-tests the moved lasso.
     */
    private void process_selection_drag(int action, float x1, float y1) {
        RectF r = new RectF();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                selection_path.computeBounds(r, true);
                init_drag_selection(r);
                slbm_x = r.left;
                slbm_y = r.top;
                // For example, lasso bounds starting at (200,300) grabbed at (250,320) give an
                // offset of (50,20), so a move to (400,400) places the bitmap at (350,380).
                start_drag_selection_x1 = x1 - r.left;
                start_drag_selection_y1 = y1 - r.top;
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                slbm_x = x1 - start_drag_selection_x1;
                slbm_y = y1 - start_drag_selection_y1;

                //drag also selection path
                selection_path.computeBounds(r, true);
                // After init_drag_selection the path sits near the origin, so translating by the
                // new position minus its current bounds puts its top-left at slbm_x, slbm_y.
                moveMatrix.setTranslate(slbm_x - r.left, slbm_y - r.top);
                selection_path.transform(moveMatrix);

                if (action == MotionEvent.ACTION_UP) {
                    reset_bm_detect_selection();

                    if (!pen_friendly) {
                        cur_mode = MODE_SELECTION;
                    }
                    else {
                        // In pen-friendly mode the dropped pixels are baked straight away and the
                        // finger goes back to canvas dragging. Otherwise the lasso stays live for
                        // another drag.
                        fix_drag_selection();
                        cur_mode = MODE_DRAFTING;
                    }
                }
                break;
        }

        invalidate();
    }

    /**
     * Lifts the lasso's pixels only on the first drag of a selection. It copies the bounding box
     * of screen_bm, clears the lasso shape from screen_bm, then clears everything outside the
     * shape in the copy. The paint is returned to its stroke style at the end.
     */
    private void init_drag_selection(RectF r) {
        if (selection_bitmap != null) return;

        selection_bitmap = Bitmap.createBitmap((int)(r.right - r.left), (int)(r.bottom - r.top),
                Bitmap.Config.ARGB_8888);
        Canvas c2 = new Canvas(selection_bitmap);
        c2.drawBitmap(screen_bm, -(int)r.left, -(int)r.top, null);
        paint_sel_path.setStyle(Paint.Style.FILL);

        paint_sel_path.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        //clear the original bitmap
        selection_path.setFillType(Path.FillType.EVEN_ODD);
        screen_canvas.drawPath(selection_path, paint_sel_path);

        //move selection path
        moveMatrix.setTranslate(- r.left, - r.top);
        selection_path.transform(moveMatrix);

        //draw it in a new bitmap
        selection_path.setFillType(Path.FillType.INVERSE_EVEN_ODD);
        c2.drawPath(selection_path, paint_sel_path);

        //reset to normal
        paint_sel_path.setStyle(Paint.Style.STROKE);
        paint_sel_path.setXfermode(null);
    }

    public void fix_drag_selection() {
        if (selection_bitmap != null) {
            //copy it to the virtual canvas
            screen_canvas.drawBitmap(selection_bitmap, slbm_x, slbm_y, paint_circle);

            selection_bitmap = null;
        }
        selection_path_closed = false;
        selection_path.reset();
    }

    public void repaint() {
        invalidate();
    }

    /**
     * Rebuilds the hit-test mask from the current lasso as a solid fill without anti-aliasing, so
     * edge pixels are either fully inside or fully outside. A fresh bitmap is allocated each time.
     */
    private void reset_bm_detect_selection() {
        lookup = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        lookup.eraseColor(Color.TRANSPARENT);
        Canvas c = new Canvas(lookup);
        Paint f = new Paint();
        f.setAntiAlias(false);
        f.setStyle(Paint.Style.FILL);
        f.setColor(Color.BLACK);
        selection_path.setFillType(Path.FillType.EVEN_ODD);
        c.drawPath(selection_path, f);
    }


    /**
     * Turns one input point into ink. For a finger with pen-size variation on, the pressure is
     * replaced by the inverse of a smoothed speed. Long segments in velocity mode are split into
     * quadratic Bezier pieces before draw_line2 rasterises them. Only non-velocity calls reset the
     * curve state and record the start.
     */
    private void draw_line(float x1, float y1, float p1, float delta_t, boolean velocity_based, boolean ignore_ends) {
        if (last_draw_x1 == x1 && last_draw_y1 == y1 && last_draw_p == p1) return;//skip lines that are the same point

        //calculate velocity
        if (!pen_friendly && vary_pen_size_finger) {
            // With no speed available, the velocity of 5 yields a width factor of 1/5 = 0.2. This
            // applies to the first point of each stroke.
            double velocity = 5;
            if (velocity_based) {
                double distance_from_last_stroke = Math.hypot(x1 - last_draw_x1, y1 - last_draw_y1);
                velocity = distance_from_last_stroke;
                if (delta_t != 0) {
                    velocity = distance_from_last_stroke / delta_t;
                }
                //low-pass filter:
                velocity = lastVelocity * 0.9 + velocity * 0.1;
            }
            //don't allow higher than 1 ... as per documentation MotionEvent.getPressure
            p1 = (float) Math.min(1.0 / velocity, 1.0);
            lastVelocity = velocity;
        }

        //calculate bezier curves
        if (p0 == null || !velocity_based) {
            //line init
            p0 = new MyPoint3(x1, y1);
        }

        // The control point continues the direction from the previous segment's tangent tip u
        // through the segment start. It lies 0.3 of the segment length beyond the start, which
        // keeps joins between segments smooth.
        if (velocity_based) {
            PointF u = new PointF(p0.x + p0.dx, p0.y + p0.dy);
            MyPoint3 ep1 = new MyPoint3(last_draw_x1, last_draw_y1);
            MyPoint3 ep2 = new MyPoint3(x1, y1);
            //calculate p0 dx,dy
            double angle = Math.atan2(ep1.y - u.y, ep1.x - u.x);
            double distance = Math.hypot(ep2.x - ep1.x, ep2.y - ep1.y);
            float sub_parts = 4;

            ep1.dx = (float) (Math.cos(angle) * distance * 0.3f);
            ep1.dy = (float) (Math.sin(angle) * distance * 0.3f);

            //create control point for end point
            PointF c2 = new PointF(ep1.x + ep1.dx, ep1.y + ep1.dy);
            // Segments shorter than 50 px, or any segment when smoothing is off, go straight to
            // draw_line2.
            if (distance < 50 || !smooth_drawing_curves) {
                //short lines are drawn straight
                draw_line2(x1, y1, p1, velocity_based, ignore_ends, false);
            } else {
                // Steps of 0.25 are exact in float, so t takes 0, 0.25, 0.5, 0.75 and 1, giving
                // five curve points. Pressure is interpolated linearly along them.
                for (float t = 0; t <= 1; t += 1. / sub_parts) {
                    float xl = (1 - t) * (1 - t) * ep1.x + 2 * (1 - t) * t * c2.x + t * t * ep2.x;
                    float yl = (1 - t) * (1 - t) * ep1.y + 2 * (1 - t) * t * c2.y + t * t * ep2.y;
                    float pl = last_draw_p + (p1 - last_draw_p) * t;
                    draw_line2(xl, yl, pl, velocity_based, ignore_ends, (t != 0 && t != 1));
                }
            }

            // The start of this segment, with its tangent, becomes p0 for the next call.
            p0 = ep1;
        } else {
            // A stroke start only sets the origin for draw_line2's next quad; nothing is drawn.
            last2_draw_x1 = x1;
            last2_draw_y1 = y1;
            last2_draw_p = p1;
        }

        last_draw_x1 = x1;
        last_draw_y1 = y1;
        last_draw_p = p1;
    }

    //this is where the ink pixels on the canvas are set
    private void draw_line2(float x1, float y1, float p1, boolean velocity_based, boolean ignore_ends, boolean inner_point) {
        // Draws from the last2 point to (x1,y1) as a quadrilateral whose half-widths are pressure
        // times pen_width at each end, plus a filled circle at each end for round caps. In either
        // mode, the end point becomes the start of the next piece.
        if (velocity_based) {
            paint_path.setColor(color_foreground);

            Path s = new Path();
            // Angle of the segment; sin and cos of it give the perpendicular offsets for the two
            // edges at each end.
            double angle = Math.atan2(last2_draw_y1 - y1, last2_draw_x1 - x1);

            // For example, pressure 0.5 with pen_width 10 gives a 5 px half-width and a 10 px wide
            // line at that end.
            double rr = p1 * pen_width;
            double rr0 = last2_draw_p * pen_width;
            double x1l = x1 - rr * Math.sin(angle);
            double y1l = y1 + rr * Math.cos(angle);
            double x1r = x1 + rr * Math.sin(angle);
            double y1r = y1 - rr * Math.cos(angle);
            double x0l = last2_draw_x1 + rr0 * Math.sin(angle);
            double y0l = last2_draw_y1 - rr0 * Math.cos(angle);
            double x0r = last2_draw_x1 - rr0 * Math.sin(angle);
            double y0r = last2_draw_y1 + rr0 * Math.cos(angle);

            s.moveTo((float)x1l, (float)y1l);
            s.lineTo((float) x1r, (float) y1r);
            s.lineTo((float) x0l, (float) y0l);
            s.lineTo((float) x0r, (float) y0r);
            s.close();
            screen_canvas.drawPath(s, paint_path);
            //draw round stroke ends as we can't get it into one path (no single path can contain 2 unconnected arcs
            screen_canvas.drawCircle(x1, y1, (float) rr, paint_path);
            screen_canvas.drawCircle(last2_draw_x1, last2_draw_y1, (float) rr0, paint_path);
        }
        last2_draw_x1 = x1;
        last2_draw_y1 = y1;
        last2_draw_p = p1;
    }

    private void expandDirtyRect(float x1, float y1, float p1, boolean reset) {
        // Expand or reset the dirty rectangle to force redraw with profile
        float r = p1 * pen_width;
        // Grows dirtyRect to include a disc of radius pressure times pen_width around the point,
        // or replaces it when reset is set. For example, (100,100) with radius 5 covers 95..105 on
        // both axes.
        float left = x1 - r;
        if (left < dirtyRect.left || reset) dirtyRect.left = left;
        if (dirtyRect.right < (x1 + r) || reset) dirtyRect.right = x1 + r;
        float top = y1 - r;
        if (top < dirtyRect.top || reset) dirtyRect.top = top;
        if (dirtyRect.bottom < (y1 + r) || reset) dirtyRect.bottom = y1 + r;
    }


    //START saving data    ///////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void save(final boolean tmp) {
        // A temporary save also persists name and flags to prefs so preload(IGiveNewName) can
        // restore them. Suffix 4 is the image shrunk by draw_map_ratio, e.g. 1080x1920 at ratio 4
        // gives 270x480; suffix 3 is full size and written from a copy on a background thread, and a
        // final save then releases the bitmap.
        if (screen_bm == null) return;

        // A temporary save stores the name and flags first so a later preload can find the temp
        // files.
        if (tmp) save_prefs();

        String local_img_filename = Utils.getFilenameSuffix(img_filename, Utils.FILETYPE_THUMBNAIL);
        if (tmp) local_img_filename = Utils.get_temp_file(local_img_filename);
        String local_img_filename_small = Utils.getFilenameSuffix(img_filename, Utils.FILETYPE_BITMAP);
        if (tmp) local_img_filename_small = Utils.get_temp_file(local_img_filename_small);

        //scale down by the draw/map ratio
        double tmp_adjust_bm_drawing_ratio = 1.f / draw_map_ratio;
        // Scaling is nearest-neighbour because the filter flag is false, and the sizes are
        // truncated to whole pixels.
        Bitmap resized1 = Bitmap.createScaledBitmap(screen_bm, (int)(screen_bm.getWidth() * tmp_adjust_bm_drawing_ratio), (int)(screen_bm.getHeight() * tmp_adjust_bm_drawing_ratio), false);
        save(resized1, local_img_filename);
        resized1.recycle();

        // The screen density is stored alongside the image so that load can rescale on a device
        // with a different density.
        Utils.savePNGMeta(img_filename, densityDpi);

        //save the full bitmap in the background
        final String local_img_filename_small2 = local_img_filename_small;
        // Copying lets the background write proceed while screen_bm keeps changing or is released
        // by free_resources just below.
        final Bitmap save_bm = screen_bm.copy(Bitmap.Config.ARGB_8888, false);
        new Thread(new Runnable() {
            public void run() {
                save(save_bm, local_img_filename_small2);
                if (save_bm != null) save_bm.recycle();
            }
        }).start();
        if (!tmp) {
            free_resources();
        }

        adjustOrientationBack();
    }

    /**
     * Writes one PNG. An empty name or a null bitmap is skipped, and every failure is logged
     * rather than thrown, so callers never learn whether the write succeeded.
     */
    private void save(final Bitmap bmi, String local_img_filename2) {
        if (local_img_filename2.compareTo("") == 0) return;
        Bitmap bm = bmi;
        if (bm == null) return;
        try {
            FileOutputStream out;
            out = new FileOutputStream(local_img_filename2);
            /* Compress bitmap */
            if (!bm.compress(Bitmap.CompressFormat.PNG, 90, out)) {
                Log.e("MyApp", "Could not write image: " + local_img_filename2);
            }
            /* Flush the bitmap out to file */
            out.close();
        } catch (FileNotFoundException e) {
            Log.e("MyApp", "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.e("MyApp", "Could not write image: " + e.getMessage());
        }
    }

    //END saving data    ///////////////////////////////////////////////////////////////////////////////////////


    //START loading data    ///////////////////////////////////////////////////////////////////////////////////////

    private void load(final boolean tmp) {
        // Loads on a worker thread. A temp load tries the temp thumbnail and then the temp full
        // image, and deletes both files whatever the result. If the full-size temp image did not
        // decode, or this is not a temp load, the regular files are loaded instead. Each inner
        // load clears screen_bm before drawing, so the last successful file decides the picture.
        new Thread(new Runnable() {
            public void run() {
                String local_img_filename;
                boolean load_ok = false;
                if (tmp) {
                    local_img_filename = Utils.getFilenameSuffix(img_filename, Utils.FILETYPE_THUMBNAIL);
                    local_img_filename = Utils.get_temp_file(local_img_filename);
                    load(local_img_filename, draw_map_ratio);

                    String local_img_filename_small = Utils.getFilenameSuffix(img_filename, Utils.FILETYPE_BITMAP);
                    local_img_filename_small = Utils.get_temp_file(local_img_filename_small);
                    load_ok = load(local_img_filename_small, 1.f);

                    new File(local_img_filename).delete();
                    new File(local_img_filename_small).delete();
                    load_tmp = false;
                }
                if (!load_ok) {
                    local_img_filename = Utils.getFilenameSuffix(img_filename, Utils.FILETYPE_THUMBNAIL);
                    load(local_img_filename, draw_map_ratio);
                    local_img_filename = Utils.getFilenameSuffix(img_filename, Utils.FILETYPE_BITMAP);
                    load(local_img_filename, 1.f);
                }
                // Set even when no file loaded, so onDraw shows the (possibly empty) bitmap from
                // then on.
                load_complete = true;
            }
        }).start();
    }

    /**
     * Decodes a file and draws it centred into screen_bm, scaled by screen density over stored
     * density times factor. For example, a thumbnail saved at 320 dpi loaded at 480 dpi with
     * factor 4 is enlarged 1.5 * 4 = 6 times. It returns true only when the file decoded.
     */
    private boolean load(String filename, float factor) {
        Bitmap bm;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bm = BitmapFactory.decodeFile(filename, options);

        // screen_bm must already exist; the lock matches onDraw, so the screen never shows a
        // half-erased bitmap.
        synchronized (screen_bm) {
            // The bitmap is cleared even if decoding failed, so a missing file leaves an empty
            // canvas.
            screen_bm.eraseColor(Color.TRANSPARENT);
            if (bm != null) {
                //density the bitmap was stored with (PNG metadata)
                int graphics_ratio = Utils.loadPNGMeta(img_filename, densityDpi);
                final float actual_inverse_ratio = (float) densityDpi / graphics_ratio;
                // when reading a bitmap at a certain size on a low density device and then upscaling it to a higher density device, you get blurry pictures
                screen_canvas.drawBitmap(bm, new Rect(0, 0, bm.getWidth(), bm.getHeight())
                        , new RectF(width / 2 - actual_inverse_ratio * factor * bm.getWidth() / 2, height / 2 - actual_inverse_ratio * factor * bm.getHeight() / 2
                                , width / 2 + actual_inverse_ratio * factor * bm.getWidth() / 2, height / 2 + actual_inverse_ratio * factor * bm.getHeight() / 2)
                        , paint_circle);
                load_complete = true;

                //make sure the change actually shows
                this.postInvalidate();

                bm.recycle();
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * The canvas is detached from the bitmap before recycling so neither is left pointing at freed
     * pixels. Drawing afterwards needs init_bitmap again.
     */
    private void free_resources() {
        if (screen_canvas != null) {
            screen_canvas.setBitmap(null);
            screen_canvas = null;
        }
        if (screen_bm != null) {
            screen_bm.recycle();
            screen_bm = null;
        }
    }

    // END loading data    ///////////////////////////////////////////////////////////////////////////////////////



    @Override
    public void preload(String img_filename2, boolean topic_is_external2, boolean topic_is_parent2) {
        // Passing null to the overload keeps these values instead of reading the ones stored by
        // save_prefs.
        img_filename = img_filename2;
        topic_is_external = topic_is_external2;
        topic_is_parent = topic_is_parent2;
        preload(null);
    }

    /**
     * With a naming tool, the name and flags come from the last temporary save, falling back to a
     * freshly generated name, and the temp files are preferred on load. Loading is deferred to
     * onLayout if the view has no size yet. Otherwise only the regular full-size image is loaded
     * on a new thread.
     */
    public void preload(final SketchTopicView.IGiveNewName newNameTool) {

        if (newNameTool != null) {
            load_tmp = true;
            img_filename = prefs.getString("sketch_img_filename", newNameTool.newName());
            topic_is_external = prefs.getBoolean("sketch_topic_is_external", false);
            topic_is_parent = prefs.getBoolean("sketch_topic_is_parent", false);
        }

        reset_canvas_drag();

        //load image shown behind (so we don't need new threads for every redraw)
        if (Utils.back_bm == null) {
            new Thread(new Runnable() {
                public void run() {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Utils.back_bm = BitmapFactory.decodeFile(Utils.getInternalPath(Utils.PATH_BACK_IMG, context), options);
                }
            }).start();
        }

        // Without a size, init_bitmap cannot create the bitmap, so onLayout takes over the load.
        if (!layout_initialized) {
            use_usual_load = true;
            return;
        }

        final String filename = Utils.getFilenameSuffix(img_filename, Utils.FILETYPE_BITMAP);
        adjustOrientation(filename);
        new Thread(new Runnable() {
            public void run() {
                init_bitmap();
                load(filename, 1.f);
                load_complete = true;
            }
        }).start();
    }



    @Override
    public boolean file_exists() {
        final String filename = Utils.getFilenameSuffix(img_filename, Utils.FILETYPE_BITMAP);
        // Checks only the full-size image file, not the thumbnail or temp files.
        File test = new File(filename);
        return test.exists();
    }

    @Override
    public void set_pen_friendly(boolean pen_friendly) {
        this.pen_friendly = pen_friendly;
    }






    //START fix device orientation != canvas orientation ///////////////////////////////////////////////////////////////////////////////////////

    private void adjustOrientation(String img_filename) {
    }

    private void adjustOrientationBack() {
    }

    // END fix device orientation != canvas orientation ///////////////////////////////////////////////////////////////////////////////////////


    @Override
    public void clearSelection() {

    }

    @Override
    public void changePenOfSelection(int newColor, float multiply) {

    }

    /**
     * Curve point: position plus a tangent offset (dx, dy). In draw_line, adding the offset to the
     * position gives the tip used to aim the next control point.
     */
    class MyPoint3 {
        float x, y, dx, dy;
        public MyPoint3(float x, float y) {
            this.x = x; this.y = y;
        }
    }
    /**
     * Start of the previous curve segment. It is replaced by a fresh point at every stroke start,
     * so a new stroke never bends toward an old one.
     */
    private MyPoint3 p0 = null;

    /**
     * apply() updates the in-memory preferences at once and writes them to disk asynchronously, so
     * a preload that follows in the same process sees the new values.
     */
    private void save_prefs() {
        prefs.edit().putString("sketch_img_filename", img_filename)
                .putBoolean("sketch_topic_is_external", topic_is_external)
                .putBoolean("sketch_topic_is_parent", topic_is_parent)
                .apply();
    }

    /**
     * Shown only at debug level 5 or more. It formats the canvas drag offset and repaints just the
     * area the text occupies.
     */
    private void print_debug_info() {
        if (display_debug_info < 5) return;
        debug_text = String.format(Utils.LCLFMT, "%.0f, %.0f", bm_x, bm_y);

        Rect bounds = new Rect();
        paint_text.getTextBounds(debug_text, 0, debug_text.length(), bounds);
        // getTextBounds measures relative to the baseline origin, so the box is shifted to where
        // the text is placed before invalidating.
        bounds.top += debug_text_bottom;
        bounds.bottom += debug_text_bottom;
        bounds.left += debug_text_left;
        bounds.right += debug_text_left;
        invalidate(bounds);
    }



}
