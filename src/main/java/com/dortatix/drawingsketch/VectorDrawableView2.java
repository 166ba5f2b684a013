/*
 * A drawing View that keeps pen and finger strokes as point lists in drawing coordinates, grouped
 * into layers, with a splitting eraser, rectangle selection that moves, scales and rotates, a
 * clipboard, undo/redo, and export to Kryo vector files, PNG, SVG and PDF. onTouchEvent dispatches
 * by cur_mode to pen, eraser, selection or canvas-drag handlers. Those handlers change vectorData
 * or selectedStrokes, then redraw the offscreen screen_bm that onDraw blits. matrixFine maps
 * drawing to screen coordinates, and retrieveMatrixValues must follow each change so bm_x, bm_y
 * and zoom agree with it. Selected strokes leave their layer until fix_drag_selection returns
 * them.
 */
package com.dortatix.drawingsketch;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import androidx.preference.PreferenceManager;

import com.dortatix.drawmindmaps.auxiliary.KeyMapping;
import com.dortatix.pentoolbar.ToolbarLayout;
import com.esotericsoftware.kryo.Kryo;
import com.goebl.simplify.PointExtractor;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import android.content.Intent;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import androidx.core.content.FileProvider;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.android.material.snackbar.Snackbar;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import android.graphics.Path;
import java.io.BufferedWriter;
import com.goebl.simplify.Simplify;
import java.util.Arrays;
import android.view.KeyEvent;
import androidx.appcompat.app.AlertDialog;
import java.util.Collections;

/**
 * Protected hooks such as renderRough, renderFine, getTargetXYZ and the embedded-object methods
 * near the end are empty or return defaults here. The view calls them at fixed points, and a
 * subclass can override them to add behaviour without touching the touch and render paths.
 */
public class VectorDrawableView2 extends View {

    /**
     * Values of cur_mode. Most of the code compares cur_mode with the plain numbers 1 to 7 rather
     * than these names, so changing a value here would not change those comparisons.
     */
    static public final int MODE_NOTHING = 0;
    static public final int MODE_DRAWING = 1;

    static public final int MODE_DRAG_CANVAS = 2;

    static public final int MODE_SELECTION = 3;

    static public final int MODE_DRAG_SELECTION = 4;

    static public final int MODE_DRAG_OBJECT = 5;

    static public final int MODE_TRANSFORM_SELECTION = 6;

    static public final int MODE_ROTATE_SELECTION = 7;

    // crossing states
    static public final int CROSS_NO_INTERSECTION = 1;
    /**
     * segmentCrossesRectEraser returns these numbers as literals and debug_eraser switches on
     * them. 2 means both segment ends lie inside the eraser square, 3 only the first end, 4 only
     * the second end, 5 neither end but the segment passes through, and 1 no contact.
     */
    static public final int CROSS_BOTH_INSIDE = 2;
    static public final int CROSS_FIRST_INSIDE = 3;
    static public final int CROSS_SECOND_INSIDE = 4;
    static public final int CROSS_BOTH_OUTSIDE = 5;

    // pen button pressed
    public static final int PEN_BUTTON_PRESSED_NOTHING = 0;
    /**
     * buttonPressed returns 0, 1 or 2. The tip value 3 is not produced there, but
     * activateTempEraser receives 3 for an eraser tool, and checkButtonVsFunction never matches 3.
     */
    public static final int PEN_BUTTON_PRESSED_FIRST = 1;
    public static final int PEN_BUTTON_PRESSED_SECOND = 2;
    public static final int PEN_BUTTON_PRESSED_TIP = 3;
    /**
     * Values for the PenButtonFunction1 and PenButtonFunction2 preferences, compared through
     * checkButtonVsFunction. 1 switches to the stored eraser until the stroke ends, 2 switches to
     * selection mode, and 3 (checked while hovering) runs undo.
     */
    public static final int PEN_BUTTON_ACTION_LAST_ERASER = 1;
    public static final int PEN_BUTTON_ACTION_SELECTION = 2;
    public static final int PEN_BUTTON_ACTION_UNDO = 3;
    /**
     * Background pattern numbers, matching the cases of drawBackgroundGrid. 0 draws nothing, and a
     * zoom below 0.25 also suppresses every pattern.
     */
    public static final int BKGRID_GRAPH_5MM = 2;
    public static final int BKGRID_GRAPH_10MM = 3;
    public static final int BKGRID_DOTS_5MM = 4;
    public static final int BKGRID_DOTS_10MM = 5;
    public static final int BKGRID_DOTS_ISOM_5MM = 6;
    public static final int BKGRID_RULED_10MM = 7;
    public static final int BKGRID_RULED_15_5MM = 8;
    /**
     * Ids given to keyMapping.addKey in initKeymapping: 1 to 4 pan with the arrow keys, 5 and 6
     * zoom with the equals and minus keys.
     */
    public static final int ACTION_MC_UP = 1;
    public static final int ACTION_MC_DOWN = 2;
    public static final int ACTION_MC_LEFT = 3;
    public static final int ACTION_MC_RIGHT = 4;
    public static final int ACTION_MC_ZOOM_IN = 5;
    public static final int ACTION_MC_ZOOM_OUT = 6;
    /**
     * Values of debugRenderer, read from the DebugRender preference (default 7). renderV2 picks
     * renderFull for 0, renderSinglePath2 for 5 and 6, renderSinglePath3 for 7 and
     * renderSinglePath for anything else. The path helpers also branch on 2, 3 and 4.
     */
    static final int RENDER_DEFAULT = 0;
    static final int RENDER_OUTLINE_PATH = 2;
    static final int RENDER_PATH = 3;
    static final int RENDER_PATH_PLUS = 4;
    static final int RENDER_PATH2 = 5;
    static final int RENDER_PATH2_WITH_DEBUG_LINES = 6;
    static final int RENDER_PATH3 = 7;
    /**
     * Static, so every instance shares it, and each init replaces it with a fresh one. The static
     * loadVectorFile and saveVectorFile, and therefore batchGenerateThumbs, need a view to have
     * been constructed first.
     */
    private static Kryo kryo;
    /**
     * Lock held by onDraw while it blits screen_bm and by renderV2 while it draws into a canvas,
     * so the two never run at the same time.
     */
    private final Object object = new Object();
//--- debug vars
    private int display_debug_info;
//--- screen display vars
    protected int width;
    protected int height;
    /**
     * Screen position of the drawing origin and the scale, copied from matrixFine by
     * retrieveMatrixValues. A drawing point x appears at x * zoom + bm_x: with zoom 2 and bm_x
     * 100, x = 10 lands at 120.
     */
    protected float bm_x, bm_y;
    protected float zoom = 1.0f;
    /**
     * Topic circle radius in pixels: the CircleRadius preference in millimetres divided by
     * draw_map_ratio. getTopicRectAbsolute uses it.
     */
    protected float radius;
    protected float draw_map_ratio;
    /**
     * Display density. Saved files hold coordinates divided by it, and loading multiplies them
     * back, so stored values are density-independent.
     */
    protected float density_scale;
    // base point for drawing
    protected float last_x1, last_y1;
//-----------------------------------------------------------------------------
// Camera transformations
    protected Context context;
    /**
     * Default shared preferences, fetched in read_settings. init must run read_settings before
     * anything reads prefs, such as PenState.load.
     */
    protected SharedPreferences prefs;
    /**
     * Hover or eraser position in screen pixels, used for the eraser outline. -1 hides the outline
     * because onDraw draws it only when pen_x > 0.
     */
    float pen_x, pen_y;       // pen coordinate.
    /**
     * Gesture detectors fed by processDragCanvas. PanListener and ScaleListener apply their
     * results to both matrixFine and matrixRough.
     */
    protected GestureDetector mPanDetector;
    protected ScaleGestureDetector mScaleDetector;
    /**
     * matrixFine maps drawing coordinates to screen pixels for stroke paths and rectangle
     * conversion. matrixRough receives the same pan and scale steps, and onDraw draws screen_bm
     * through it, so the last rendered image follows a gesture before the next full render.
     */
    protected Matrix matrixFine;
    protected Matrix matrixRough;
    protected UndoManager undoManager;
    /**
     * Screen rectangle the drawing covers during a finger drag. touchOneFinger and touchTwoFingers
     * set it, and it is cleared to null when the drag ends.
     */
    Rect dragCanvasRect;
    /**
     * last2_draw_* hold the last point passed to record_line; touchPen uses them for the speed
     * estimate and as the first corner of dirtyRect. lastFocusX/Y hold the scale gesture focus.
     */
    float last2_draw_x1, last2_draw_y1, last2_draw_p, lastFocusX, lastFocusY;
    /**
     * When true, saveMain also writes an SVG of the visible area beside the vector file.
     */
    protected boolean EXPERIMENT_SVG;
    /**
     * Scale gathered by a finger pinch since the drag began; on release touchOneFinger multiplies
     * zoom by it.
     */
    private float zoom_corr;
//------------------------------------------------------------
// Global variables
    private List<Layer> vectorData;
    /**
     * May be null; getActiveLayer then picks the last layer of vectorData.
     */
    private Layer activeLayer;
    /**
     * Overlay holding the stroke being drawn. record_line redraws the whole stroke into it on each
     * event and clears it when the stroke ends. onDraw shows it only in drawing mode.
     */
    private Bitmap sketchBitmap;
    private Canvas sketchCanvas;
    /**
     * Receives zoom_on with the current zoom whenever report_zoom_to_parent runs.
     */
    private DrawingBoardListener network_listener;
    private String debug_text1 = "";
    /**
     * Offscreen bitmap with the rendered grid and layers, sized to the view, and screen_canvas
     * draws into it. onLayout nulls the bitmap when the size changes so init_bitmap builds a new
     * one.
     */
    private Bitmap screen_bm = null;
    private Canvas screen_canvas;
    /**
     * Whole view rectangle, reset on each layout change.
     */
    private Rect screenRect;
    /**
     * dirtyRect covers the area touched by the current move event and is invalidated each time.
     * dirtyRect2 grows over the whole stroke or erase gesture and is rendered again on ACTION_UP.
     */
    private RectF dirtyRect, dirtyRect2;
    private String debug_text = "";
    private Paint paint_text;
    private Paint paint_debug_text;
    /**
     * Outline of the eraser square drawn under a hovering or erasing pen.
     */
    private Paint paint_eraser_outline;
    // color for eraser preview
    private int color_eraser_outline;
    /**
     * CLEAR transfer mode makes the pixels this paint covers transparent.
     */
    private Paint paintEraser; /* paintEraser to get transparent canvas*/
    /**
     * Fill paint for strokes. Its colour is set before each stroke is drawn, so any code drawing
     * with it must set the colour first.
     */
    private Paint paint_path;
    private Paint paint_debug_fill;
    private Paint paint_debug_line;
    private Paint paint_debug_line2;
    private Paint paint_debug_line3;
    private Paint paint_debug_line4;
    /**
     * Dashed paint for the selection frame. paint_sel_path2 is the solid variant used for handles
     * and rotation guides.
     */
    private Paint paint_sel_path;
    private Paint paint_sel_path2;
    private Paint paint_background;
    /**
     * Outline paint that draws a highlight around each selected stroke inside the selection
     * bitmap.
     */
    private Paint paintSelectedStroke; /* used for highlighted strokes*/
    private Paint paintDragRect;
    private Paint paint_debug_desaturate;
    private Paint paint_grid_line;
    /**
     * Copy of paint_path used by debug_eraser. activatePenState gives it a CLEAR transfer mode
     * while the eraser is active, so lines drawn with it punch holes into screen_bm.
     */
    private Paint paint_path_record;

    private Paint paint_outside_line;
    private Paint paint_debug;
    /**
     * True while the active tool is an eraser; touches then go to touchEraser instead of touchPen.
     */
    private boolean eraser_active = false;
    /**
     * Position of the debug text line; onLayout sets both values from the view height.
     */
    private int debug_text_left = width / 4;
    private int debug_text_bottom = height * 15 / 16;

    private int eraser_stroke_width = 4;
    private boolean loadDeferred = false;
    /**
     * color_background stays 0 (fully transparent) unless the fill_background attribute is set. In
     * that case it is black or white depending on invertedColors.
     */
    private int color_foreground, color_background;
    /**
     * Icons drawn inside the scale handle (right) and the rotate handle (left).
     */
    private Bitmap ic_scale, ic_rotate;
    // modes: 2 drag canvas, 3 selection, 4 move selection, 6 transform selection, 7 rotate selection
    private int cur_mode = MODE_DRAWING;
    /**
     * Screen density dpi; clear resets drawingDpi to it.
     */
    private int deviceDpi;
    private int drawingDpi;
    private int debugRenderer;
    /**
     * Set once a third finger joins a pinch. touchTwoFingers then ignores further events until
     * touchOneFinger sees a new ACTION_DOWN.
     */
    boolean threeFingersDown = false;
    /**
     * Counters shown in the debug text line by print_debug_info.
     */
    int strokesNumber, linesDrawn, linesTotal;
    /**
     * Snapshot of the selected strokes, as big as selectionRect. onDraw draws it at the
     * rectangle's top-left, scaled or rotated during handle drags. extractSelection recycles it.
     */
    Bitmap selection_bm = null;
    /**
     * Angles in radians from the selection centre to the touch. The start angle is measured with
     * atan2 when the rotate gesture begins, the current one on each move.
     */
    double selectionRotateAngleStart, selectionRotateAngleCur;
    /**
     * Time of the last pen event in milliseconds, for the finger speed estimate.
     */
    private long last_draw_t;
    /**
     * When true and renderer 7 is active, renderV2 also draws each stroke's bounds and links their
     * centres in list order.
     */
    private boolean debugDrawStrokeRects;
    /**
     * Set from the single_mindmap_topic attribute together with saveDrawingNameInAnyCase. When
     * true, renderV2 does not draw the background grid.
     */
    private boolean staticGrid;
    /**
     * Base path of the drawing; Utils.getFilenameSuffix derives the layout, vector, SVG and
     * thumbnail file names from it.
     */
    private String drawingName = "points";
    private ToolbarLayout toolbar2;
    /**
     * Button state from the previous hover event. Undo fires only when it goes from 0 to a button
     * mapped to function 3, so holding the button does not repeat it.
     */
    private int buttonPressedOnHover;
    /**
     * Smoothed finger speed from the previous event, weighted 0.9 against 0.1 for the new sample.
     */
    private double lastVelocity;
    private boolean invertedColors;
    /**
     * Pattern number for drawBackgroundGrid, from the BackgroundPattern preference.
     */
    private int backgroundPattern;
    private boolean individualBackgroundPattern;
    /**
     * Width chosen in the toolbar; correctPenWidth copies it into pen_width as an int.
     */
    private float requestedPenWidth;
    ButtonBackclickListener selectionSwitchListener;
    private KeyMapping keyMapping;
    /**
     * From the fill_background attribute; when true, onDraw paints color_background under the
     * screen bitmap.
     */
    private boolean fillBackground;
    /**
     * Which trigger switched the tool temporarily: 1 or 2 for a pen button, 3 for an eraser tool,
     * 0 for none. touchEraser and the touch-down handling use it to return to lastPen.
     */
    private int modeTemporaryChanged;
    /**
     * When true, save stores the drawing name as lastDrawing even if saveMain wrote nothing.
     */
    private boolean saveDrawingNameInAnyCase;

    /**
     * Set on the first stylus touch and kept in the PenFriendly preference. While true, only
     * stylus and eraser tools draw, and finger touches pan and zoom.
     */
    private boolean pen_friendly;
    private boolean simplificationDisabled;
    /**
     * When true, touchPen replaces the finger's pressure with a value derived from its speed.
     */
    private boolean vary_pen_size_finger; // vary pen size when drawing with a finger
    /**
     * True cuts only the covered pieces out of strokes; false empties every stroke the eraser
     * touches.
     */
    private boolean eraserSoft;
    /**
     * Tool states restored after a temporary switch. setEraser also stores lastEraser in
     * preferences.
     */
    private PenState lastEraser;
    private PenState lastPen;
    /**
     * record_line creates it on ACTION_DOWN and adds it to the active layer on ACTION_UP; it is
     * null between strokes.
     */
    private Stroke curStroke;  // current stroke
    private long debug_update_delay;
    private int zoomDialID;
    float selection_path_stroke_width;
    int mode_before_drag_canvas; // mode before we dragCanvas
    /**
     * During a finger drag, the screen offset of the drawing relative to where the drag began.
     */
    float start_x1, start_y1;
    /**
     * Touch position at the previous drag event. Each move shifts the selection by the difference
     * from it, then this is moved to the new point.
     */
    float start_drag_selection_x1, start_drag_selection_y1;
    /**
     * Selection bounds in screen pixels. selectionTransformedRect is the live rectangle while the
     * scale handle is dragged: its left and bottom stay on selectionRect, and the finger sets top
     * and right.
     */
    private RectF selectionRect;
    private RectF selectionTransformedRect;
    /**
     * Tracked separately from selectionRect.isEmpty(). A canvas drag sets it true but keeps the
     * rectangle, so the selection can be shown again when the drag ends.
     */
    private boolean selectionRectEmpty; // true if no selection
    /**
     * Hard mode selects only strokes whose every segment touches the rectangle. Soft mode takes
     * strokes with any such segment and then widens the rectangle to cover them.
     */
    private boolean selectionHardMode;
    /**
     * Pending undo entry for a selection drag, created on ACTION_DOWN and pushed on ACTION_UP.
     */
    private UndoMoveSelection undoMoveSelection;
    /**
     * Half the side of the square handles at the selection's top corners: 2 mm in pixels.
     */
    private float selManupSize;
    /**
     * Corners of the rubber band while a new selection is drawn.
     */
    private PointF selectionStartPoint;
    private PointF selectionEndPoint;
    /**
     * Strokes taken out of the active layer while selected. They are in no layer's list until
     * fix_drag_selection or a cut moves them on.
     */
    private List<Stroke> selectedStrokes;

    /**
     * Lets Simplify read x and y from StrokePoint objects.
     */
    private PointExtractor<StrokePoint> strokePointExtractor = new PointExtractor<StrokePoint>() {

        @Override
        public double getX(StrokePoint point) {
            return point.x;
        }

        @Override
        public double getY(StrokePoint point) {
            return point.y;
        }

    };
    /**
     * Resource ids of sibling views, from layout attributes. onAttachedToWindow looks them up in
     * the activity; -1 means none was given.
     */
    private int editPanelID;
    private int layersPanelID;
    private int toolbarID;
    private LayersLayout layersPanel;
    private Utils.ButtonCallbackListener selectionClearCallback;
    /**
     * Undo entry for the current erase gesture, created on ACTION_DOWN and completed on ACTION_UP.
     */
    private UndoErase undoEraser;
    /**
     * Listeners from the edit panel. positive is called when the action becomes possible, negative
     * when it no longer is.
     */
    private Utils.ButtonCallbackListener cutCallback;
    private Utils.ButtonCallbackListener pasteCallback;
    // 0: plain, no grid
    // 2: squares 5mm, lines
    // 3: squares 10mm, lines
    // 4: squares 5mm, dots
    // 5: squares 10mm, dots
    // 6: hexagonal dots
    // 7: rows 10mm apart
    // 8: pairs of rows, repeated every fourth spacing
    private int pen_width;
    /**
     * Colour for debug drawing and text.
     */
    private int color_debug;
    /**
     * Functions assigned to pen buttons 1 and 2 from preferences, defaults 1 and 0. See the
     * PEN_BUTTON_ACTION_* values.
     */
    private int penButtonFunction1;
    private int penButtonFunction2;
    /**
     * Timestamp of the previous log call, 0 before the first call.
     */
    long start_time = 0;
    private Utils.ButtonCallbackListener undoCallback;
    private Utils.ButtonCallbackListener redoCallback;
    /**
     * Second finger position at the previous two-finger event.
     */
    private float last_x2, last_y2;

    /**
     * setModeHard calls select when the mode becomes selection. onAttachedToWindow uses it to
     * press the toolbar's selection button.
     */
    public static interface ButtonBackclickListener {
        public void select();
    }

    /**
     * zoom_on gets the zoom factor, where 1 is unscaled. The version set up in onAttachedToWindow
     * shows it as a percentage on the zoom dial.
     */
    public interface DrawingBoardListener {
        public void zoom_off();

        public void zoom_on(float ratio);
    }

    /**
     * Snapshot of a tool: colour, requested width, whether it erases and whether erasing is soft.
     * It is stored as JSON under the LastEraser key.
     */
    static class PenState {
        static final String LAST_ERASER = "LastEraser";

        PenState(int penColor, float requestedWidth, boolean eraserActive, boolean eraserSoft) {
            color = penColor;
            this.requestedWidth = requestedWidth;
            this.eraserActive = eraserActive;
            this.eraserSoft = eraserSoft;
        }

        int color;
        float requestedWidth;
        boolean eraserActive;
        boolean eraserSoft;

        /**
         * Returns null when nothing usable is stored; init then builds a default eraser.
         */
        public static PenState load(SharedPreferences prefs) {
            String json = prefs.getString(LAST_ERASER, "");
            PenState state = Utils.gson.fromJson(json, PenState.class);
            return state;
        }

        /**
         * apply writes asynchronously, so the value may reach disk after this returns.
         */
        public void save(SharedPreferences prefs) {
            String json = Utils.gson.toJson(this);
            prefs.edit().putString(LAST_ERASER, json).apply();
        }

    }

    /**
     * onScroll gets the scroll distance as previous minus current position. A finger moving 30 px
     * right gives dx1 = -30, and both matrices move the drawing +30 with it.
     */
    private class PanListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx1, float dy1) {
            matrixFine.postTranslate(-dx1, -dy1);
            matrixRough.postTranslate(-dx1, -dy1);
            renderRough();
            return true;
        }
    }

    public VectorDrawableView2(Context context) {
        super(context);
        init(context, null);
    }

    public VectorDrawableView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public VectorDrawableView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Order matters here. undoManager must exist before read_settings sets its limit.
     * read_settings must run before invertedColors decides color_background. vectorData and the
     * matrices must exist before the drawing is cleared at the end of setup.
     */
    protected void init(Context context, AttributeSet attrs) {
        this.context = context;
        undoManager = new UndoManager();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VectorDrawableView2);
        // One attribute drives both flags: a single-topic view draws no grid and always records
        // its drawing name on save.
        staticGrid = saveDrawingNameInAnyCase = a.getBoolean(R.styleable.VectorDrawableView2_single_mindmap_topic, false);
        fillBackground = a.getBoolean(R.styleable.VectorDrawableView2_fill_background, false);
        editPanelID = a.getResourceId(R.styleable.VectorDrawableView2_editPanel, -1);
        layersPanelID = a.getResourceId(R.styleable.VectorDrawableView2_layerPanel, -1);
        zoomDialID = a.getResourceId(R.styleable.VectorDrawableView2_zoomDial, -1);
        toolbarID = a.getResourceId(R.styleable.VectorDrawableView2_toolbarPanel, -1);
        a.recycle();

        read_settings();

        if (fillBackground)
            color_background = invertedColors ? Color.BLACK : Color.WHITE;
        else
            color_background = 0;

        bm_x = 0;
        bm_y = 0;
        vectorData = new ArrayList<>();
        selectedStrokes = new ArrayList<>();

        density_scale = getResources().getDisplayMetrics().density;

        final float text_size = Utils.convertPtToPixel(getContext(), 6);

        paint_text = new Paint() {{
            setColor(color_foreground);
            setTextSize(text_size);
        }};

        paint_debug_text = new Paint() {{
            setColor(color_debug);
            setStyle(Style.FILL);
            setTextSize(text_size);
        }};

        final int eraserOutlineColor = Color.HSVToColor(new float[]{33, 0.91f, 0.96f});
        paint_eraser_outline = new Paint() {{
            setColor(eraserOutlineColor);
            setStyle(Style.STROKE);
            setStrokeWidth((float) Utils.convertMmToPixel(context, 0.2));
        }};

        paintEraser = new Paint();
        paintEraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        paint_debug_line = new Paint() {{
            setColor(color_debug);
            setStyle(Style.STROKE);
            setStrokeWidth(2);
        }};

        paint_grid_line = new Paint() {{
            setColor(getResources().getColor(R.color.backgroundGridColor));
            setStyle(Style.STROKE);
            setStrokeWidth(2);
            setAntiAlias(true);
        }};

        paint_outside_line = new Paint() {{
            setColor(color_debug);
            setStyle(Style.STROKE);
            setStrokeWidth((float) Utils.convertMmToPixel(context, 1));
        }};

        paint_debug_line2 = new Paint() {{
            setColor(Color.BLUE);
            setStyle(Style.STROKE);
            setStrokeWidth(2);
        }};

        paint_debug_line3 = new Paint() {{
            setColor(Color.LTGRAY);
            setStyle(Style.STROKE);
            setStrokeWidth(2);
        }};

        paint_debug_line4 = new Paint() {{
            setColor(Color.parseColor("#aa0000"));
            setStyle(Style.STROKE);
            setStrokeWidth(2);
        }};

        paint_debug_fill = new Paint() {{
            setColor(Color.CYAN);
            setStyle(Style.FILL);
            setStrokeWidth(0);
        }};

        paint_background = new Paint() {{
            setColor(color_background);
            setStyle(Style.FILL);
            setStrokeWidth(0);
        }};

        // grayscale filter
        paint_debug_desaturate = new Paint() {{
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            setColorFilter(new ColorMatrixColorFilter(matrix));
        }};

        paint_path = new Paint() {{
            setColor(color_foreground);
            setPathEffect(null);
            setStrokeJoin(Join.ROUND);
            setStrokeCap(Cap.ROUND);
            setAntiAlias(true);
            setStyle(Style.FILL);
        }};

        // A separate copy, because activatePenState changes this paint's transfer mode while
        // paint_path must keep drawing normally.
        paint_path_record = new Paint(paint_path);

        paint_debug = new Paint() {{
            setColor(color_debug);
            setStyle(Style.STROKE);
            setStrokeWidth(0);
            setAntiAlias(false);
            setTextSize(density_scale * 10);
        }};

        // Utils.dpi is static and shared by every view.
        Utils.dpi = getResources().getDisplayMetrics().densityDpi;
        drawingDpi = deviceDpi = getResources().getDisplayMetrics().densityDpi;

        // Kryo numbers registered classes in registration order, so the order and set of these
        // calls must stay the same for existing vector files to load. setReferences(false) writes
        // repeated objects in full each time.
        kryo = new Kryo();
        kryo.register(ArrayList.class);
        kryo.register(Stroke.class, new Stroke.StrokeSerializer());
        kryo.register(StrokePoint.class);
        kryo.register(byte[].class);
        kryo.register(Layer.class, new Layer.LayerSerializer());
        kryo.setReferences(false);

        selectionRect = new RectF();
        selectionTransformedRect = new RectF();
        selectionStartPoint = new PointF();
        selectionEndPoint = new PointF();
        selectionRectEmpty = true;
        selection_bm = null;

        // Selection line width: 0.2 mm in pixels.
        selection_path_stroke_width = (float) Utils.convertMmToPixel(getContext(), 0.2);
        final int color_sel_path = Color.HSVToColor(new float[]{276, 0.91f, 0.96f});

        paint_sel_path = new Paint() {{
            setColor(color_sel_path);
            setStyle(Style.STROKE);
            setStrokeWidth(selection_path_stroke_width);
            float dashOn = (float) Utils.convertMmToPixel(getContext(), 1);
            float dashOff = (float) Utils.convertMmToPixel(getContext(), 2);
            setPathEffect(new DashPathEffect(new float[]{dashOn, dashOff}, 0));
        }};

        paint_sel_path2 = new Paint() {{
            setColor(color_sel_path);
            setStyle(Style.STROKE);
            setStrokeJoin(Join.ROUND);
            setStrokeCap(Cap.ROUND);
            setStrokeWidth(selection_path_stroke_width);
        }};

        paintSelectedStroke = new Paint() {{
            setColor(color_sel_path);
            setStyle(Style.STROKE);
            setStrokeWidth(selection_path_stroke_width);
        }};

        // 1 mm in pixels, doubled; the handles are squares twice this size, 4 mm across.
        selManupSize = (float) Utils.convertMmToPixel(context, 1) * 2;

        pen_x = -1;
        loadDeferred = false;

        initKeymapping();

        layersPanel = null;

        ic_scale = Utils.Drawable2Bitmap(R.drawable.ic_scale, context);
        ic_rotate = Utils.Drawable2Bitmap(R.drawable.ic_rotate, context);

        eraserSoft = true;
        selectionHardMode = true;

        // Needs prefs, which read_settings filled above.
        lastEraser = PenState.load(prefs);

        dirtyRect = new RectF();
        dirtyRect2 = new RectF();

        // Both matrices start as identity, so retrieveMatrixValues gives bm_x = bm_y = 0 and zoom
        // = 1 until a gesture changes them.
        matrixFine = new Matrix();
        matrixRough = new Matrix();

        // The detectors do nothing until processDragCanvas passes events to them.
        mPanDetector = new GestureDetector(context, new PanListener());
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());

        // new drawing named after the current date and time
        clear(context.getFilesDir().getAbsolutePath() + File.separator
                + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()));

        // These replace the black foreground set in read_settings and seed the default lastPen.
        // Paints created above keep the colour they were built with.
        color_foreground = 0x55FF0000;
        pen_width = 10;
        requestedPenWidth = pen_width;

        // Defaults used when no eraser was saved, and always for lastPen, which init never loads.
        // Both take the width just set.
        if (lastEraser == null)
            lastEraser = new PenState(color_background, pen_width, true, false);
        if (lastPen == null)
            lastPen = new PenState(color_foreground, pen_width, false, false);
    }

    /**
     * Reloads every preference the view uses. When a toolbar is attached, it also initialises the
     * toolbar again.
     */
    public void read_settings() {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        color_foreground = Color.BLACK;
        // Colours invert only if the preference asks for it and the theme is dark.
        invertedColors = Utils.colorsShouldBeInverted(prefs) && Utils.isThemeDark(prefs);
        color_debug = Color.MAGENTA;

        // Preferences are strings, and Utils.StrToFloat falls back to the given default. With
        // CircleRadius 20 and DrawMapRatio 2, the radius is 10 mm in pixels.
        draw_map_ratio = Utils.StrToFloat(prefs.getString("DrawMapRatio", "2"), 2);
        radius = (float) Utils.convertMmToPixel(context,
                Utils.StrToFloat(prefs.getString("CircleRadius", "20"), 20) / draw_map_ratio);

        display_debug_info = Utils.readDebugInfoLevel(prefs);
        readRenderer();

        // The new limit applies on the next addAction, which then trims history longer than it.
        int undoLimit = (int) Utils.StrToFloat(prefs.getString("UndoManagerVectorSketchLimit", "100"), 100);
        undoManager.setLimit(undoLimit);

        pen_friendly = prefs.getBoolean("PenFriendly", false);
        vary_pen_size_finger = prefs.getBoolean("VaryPenSizeFinger", true);

        readBackgroundPattern();

        EXPERIMENT_SVG = prefs.getBoolean("ExperimentalSVG", false);

        // Defaults: button 1 switches to the temporary eraser, button 2 does nothing.
        penButtonFunction1 = Utils.StrToInt(prefs.getString("PenButtonFunction1", "1"), 1);
        penButtonFunction2 = Utils.StrToInt(prefs.getString("PenButtonFunction2", "0"), 0);

        debugDrawStrokeRects = prefs.getBoolean("DebugDrawStrokeRects", false);
        simplificationDisabled = prefs.getBoolean("SimplificationDisabled", false);

        if (toolbar2 != null)
            toolbar2.initToolbar();
    }

    /**
     * Reads the grid pattern number that renderV2 passes to drawBackgroundGrid.
     */
    public void readBackgroundPattern() {
        individualBackgroundPattern = prefs.getBoolean("IndividualBackgroundPatterns", false);
        backgroundPattern = (int) Utils.StrToFloat(prefs.getString("BackgroundPattern", "0"), 0);
    }

    /**
     * Cached stroke paths depend on the renderer, so changing it resets them on every layer.
     * During init vectorData is still null, so nothing is reset.
     */
    public void readRenderer() {
        debugRenderer = Utils.IntToStr(prefs.getString("DebugRender", "7"));

        // cached stroke shapes depend on the renderer
        if (vectorData != null)
            for (Layer layer : vectorData)
                resetCalcStrokes(layer.strokes);
    }

    /**
     * Checks the layout file, not the vector file.
     */
    public boolean file_exists() {
        String fileName = Utils.getFilenameSuffix(drawingName, Utils.FILETYPE_LAYOUT);
        return new File(fileName).exists();
    }

    /**
     * Draws the selection bitmap and its frame in screen coordinates. In mode 7 the bitmap is
     * rotated about the selection centre, in mode 6 it is stretched into selectionTransformedRect,
     * and otherwise it is placed unchanged at the top-left.
     */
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
            // Any exception from drawing the bitmap is shown as a toast, and the frame below is
            // still drawn.
            Toast.makeText(context, "Selection too large? " + e.toString(), Toast.LENGTH_LONG).show();
        }
        switch (cur_mode) {
            case 7:
                // The rays are twice the larger view side long, so from any centre inside the view
                // they reach past its edge.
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
                // Guide along the selection's diagonal from its bottom-left corner. The angle is
                // negated because screen y grows downward: a 200 x 100 selection gives about -26.6
                // degrees, up and to the right. The two checks flip it when the dragged corner
                // crosses below or left of the selection.
                double angle = Math.atan2(selectionRect.bottom - selectionRect.top, selectionRect.right - selectionRect.left);
                angle = -angle;
                if (selectionTransformedRect.top > selectionRect.bottom) angle = -angle;
                if (selectionTransformedRect.right < selectionRect.left) angle = Math.PI - angle;
                float r1 = 2 * Math.max(width, height);

                canvas.drawLine(selectionRect.left, selectionRect.bottom,
                        selectionRect.left + r1 * (float) Math.cos(angle),
                        selectionRect.bottom + r1 * (float) Math.sin(angle),
                        paint_sel_path2);
                // The live rectangle is normalised first, because dragging past the fixed corner
                // makes its right smaller than its left or its top larger than its bottom.
                canvas.drawRect(getRightRect(selectionTransformedRect), paint_sel_path);
                canvas.drawRect(selectionRect, paint_sel_path2);
                break;
            default:
                canvas.drawRect(selectionRect, paint_sel_path);
                // Handles appear only when strokes were actually selected, matching
                // switchBetweenSelectionAndDragSelection, which ignores handle hits otherwise.
                if (selectedStrokes.size() != 0) {
                    canvas.drawRect(getSelectionManipRightRect(), paint_sel_path2);
                    canvas.drawRect(getSelectionManipLeftRect(), paint_sel_path2);
                    canvas.drawBitmap(ic_scale, new Rect(0, 0, ic_scale.getWidth(), ic_scale.getHeight()), getSelectionManipRightRect(), paint_sel_path2);
                    canvas.drawBitmap(ic_rotate, new Rect(0, 0, ic_rotate.getWidth(), ic_rotate.getHeight()), getSelectionManipLeftRect(), paint_sel_path2);
                }
        }
    }

    /**
     * Returns the same rectangle with sides ordered, so (10, 50, 5, 20) becomes (5, 20, 10, 50).
     * It is needed because a scale drag past the pinned corner inverts selectionTransformedRect.
     */
    private RectF getRightRect(RectF selectionTransformedRect) {
        return new RectF(Math.min(selectionTransformedRect.left, selectionTransformedRect.right),
                Math.min(selectionTransformedRect.top, selectionTransformedRect.bottom),
                Math.max(selectionTransformedRect.left, selectionTransformedRect.right),
                Math.max(selectionTransformedRect.top, selectionTransformedRect.bottom));
    }

    /**
     * Rotation by a2 - a1 radians. With absolute false it places and rotates the selection bitmap
     * in screen space: translate to the rectangle's top-left, then rotate about its centre. With
     * absolute true it rotates about the centre converted to drawing coordinates, for mapping
     * stored stroke points.
     */
    @NonNull
    private Matrix getRotationMatrix(boolean absolute, double a1, double a2, RectF rect) {
        Matrix matrix = new Matrix();
        if (absolute)
            matrix.postRotate((float) Math.toDegrees(a2 - a1), screen_to_absolute(rect.centerX(), bm_x, zoom, width), screen_to_absolute(rect.centerY(), bm_y, zoom, height));
        else {
            matrix.postTranslate(rect.left, rect.top);
            matrix.postRotate((float) Math.toDegrees(a2 - a1), rect.centerX(), rect.centerY());
        }
        return matrix;
    }

    /**
     * Scales rectangle a into b with sx = width(b) / width(a); a 100 px wide a and a 150 px wide b
     * give 1.5. Absolute mode scales about b's left-bottom corner in drawing coordinates, which
     * stays put because the live rectangle shares that corner with the selection. Screen mode
     * scales the bitmap and moves it to b's top-left.
     */
    @NonNull
    private Matrix getTransformMatrix(boolean absolute, RectF a, RectF b) {
        Matrix matrix = new Matrix();
        float sx = (b.right - b.left) / (a.right - a.left);
        float sy = (b.bottom - b.top) / (a.bottom - a.top);
        if (absolute) {
            matrix.postScale(sx, sy, screen_to_absolute(b.left, bm_x, zoom, width), screen_to_absolute(b.bottom, bm_y, zoom, height));
        } else {
            matrix.postScale(sx, sy);
            matrix.postTranslate(b.left, b.top);
        }
        return matrix;
    }

    /**
     * Multiplies zoom by ratio while keeping screen point (x, y) over the same drawing point, then
     * pans by (dx, dy). Results within 1% of 1 snap to 1. Results below 0.01 or above 10 are
     * rejected and nothing changes.
     */
    private void zoom(float ratio, float x, float y, float dx, float dy) {
        float newZoom = zoom * ratio;
        if (Math.abs(1f - newZoom) < 0.01) newZoom = 1f;
        if (newZoom < 0.01)
            return;
        if (newZoom > 10)
            return;
        // With zoom 1, bm_x 0, ratio 2 and x = 100, mx is 100 and bm_x becomes -100, so drawing
        // point 100 stays at 100 * 2 - 100 = 100.
        float mx = x - bm_x,
                my = y - bm_y;
        // keep the point (x, y) fixed on screen while zooming
        bm_x += mx - mx * newZoom / zoom;
        bm_y += my - my * newZoom / zoom;
        bm_x+=dx;
        bm_y+=dy;
        zoom = newZoom;
    }

    /**
     * Wires this view to sibling panels found by id in the hosting activity; the cast requires
     * context to be an Activity. Each panel is optional and is skipped when its id finds nothing
     * or a view of another type.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        Activity activity = (Activity) context;

        View editPanel = activity.findViewById(editPanelID);
        // Each EnableRule stores the panel's listener in cutCallback, pasteCallback, undoCallback
        // or redoCallback. This view later calls positive or negative on it as the action becomes
        // possible or not.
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
            // Strokes already in the shared clipboard, from another view or an earlier cut, make
            // paste available at once.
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
            // Below 1% the dial shows two decimals: zoom 0.005 reads 0.50% and zoom 1.5 reads
            // 150%. The dial is made visible on the first report.
            setSketchEvents(new DrawingBoardListener() {
                @Override
                public void zoom_on(float zoomlevel) {
                    if (zoomDialTextView.getVisibility() == View.GONE) {
                        zoomDialTextView.setVisibility(View.VISIBLE);
                    }
                    String f;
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
            // Shows the current zoom right away instead of waiting for the first gesture.
            report_zoom_to_parent(zoom);

            // Tapping the dial resets the zoom.
            zoomDialTextView.setOnClickListener(v -> action_reset_zoom());

        }

        // Toolbar buttons drive the pen, eraser, mode and selection options through the listener
        // below.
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

                // Toolbar mode 1 selects rectangle selection (3) and mode 2 canvas dragging (2);
                // other values are ignored.
                @Override
                public void setMode(int mode) {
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
            // When setModeHard enters selection mode, toolbar button 2 is clicked so the toolbar
            // shows it.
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
            // Nothing is selected yet, so selection-dependent buttons start switched off.
            toolbar2.switchSelectionDependableButtons(false);
            toolbar2.selectActiveButton(false);
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only a size change recomputes dimensions. The screen bitmaps are made again when the
        // size differs from theirs.
        if (!changed)
            return;
        width = right - left;
        height = bottom - top;
        screenRect = new Rect(0, 0, width, height);
        // A zero width or height keeps an existing bitmap. screen_bm is nulled first because
        // init_bitmap only creates bitmaps when it is null.
        if (screen_bm == null || (width > 0 && height > 0
                && (screen_bm.getWidth() != width || screen_bm.getHeight() != height))) {
            screen_bm = null;
            init_bitmap();
        }
        // The debug text goes at the left edge, 15/16 of the way down: 960 px in a 1024 px tall
        // view.
        debug_text_left = 0;
        debug_text_bottom = height * 15 / 16;
        // A new bitmap starts empty, so the whole drawing is rendered into it.
        renderScreen();
    }

    /**
     * Draw order: optional background, the rendered layers through matrixRough, the in-progress
     * stroke in drawing mode, the selection unless the canvas is being dragged, the eraser
     * outline, then debug text.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (screen_bm != null) {
            repaintEmbeddedObjects(bm_x, bm_y, zoom);
            if (fillBackground) {
                canvas.drawColor(color_background);
            }
            // Holds the lock so renderV2 cannot draw into screen_bm during the blit.
            synchronized (object) {
                canvas.drawBitmap(screen_bm, matrixRough, null);
            }
        }
        if (cur_mode == 1) {
            if (sketchBitmap != null)
                    canvas.drawBitmap(sketchBitmap, 0, 0, null);
        }
        // While the canvas is dragged, the selection has already been drawn into screen_bm and its
        // overlay is hidden.
        if (cur_mode != 2) {
            if (!selectionRectEmpty) {
                drawSelectionRect(canvas);
            }
        }

        // outline of the eraser under a hovering pen
        if(cur_mode == 1 && eraser_active) {
            if (pen_x > 0) {
                // The square's side equals the full-pressure stroke width: pen_width 10 at zoom 2
                // gives a 20 px square centred on the pen, the same square debug_eraser uses.
                float dim = pressureToWidth(1, pen_width, zoom);
                canvas.drawRect(pen_x-dim/2, pen_y-dim/2, pen_x+dim/2, pen_y+dim/2, paint_eraser_outline);
            }
        }
        if (display_debug_info >= 5)
            canvas.drawText(debug_text, debug_text_left, debug_text_bottom, paint_debug_text);
    }

    /**
     * Toggles between unscaled and a target view. When zoom is not 1, it scales about the view
     * centre by 1 / current scale, so zoom becomes 1 and the centre stays put. When zoom is
     * already 1, it resets matrixFine and applies getTargetXYZ, which is identity unless a
     * subclass overrides it.
     */
    public void action_reset_zoom() {
        // inverse undoes the old transform. After postConcat it maps old screen positions to new
        // ones, which is used to move the selection rectangle.
        Matrix inverse = new Matrix();
        matrixFine.invert(inverse);
        Matrix m = new Matrix();
        if (zoom != 1.f) {
            float[] values = new float[9];
            matrixFine.getValues(values);
            // Guards against a zero scale. Example: scale 2 in a 1000 px wide view gives z = 0.5;
            // the centre 500 stays, and screen x 1000 moves to 750.
            float z = (values[0] != 0) ? 1 / values[0] : 1.f;
            m.postTranslate(-width/2, -height/2);
            m.postScale(z, z);
            m.postTranslate(width/2, height/2);
        } else {
            matrixFine.reset();
            TargetXYZ target = getTargetXYZ();
            m.postScale(target.zoom, target.zoom);
            m.postTranslate(target.x, target.y);
        }
        matrixFine.postConcat(m);
        inverse.postConcat(matrixFine);
        // bm_x, bm_y and zoom must be refreshed before the zoom report and any coordinate
        // conversion.
        retrieveMatrixValues();
        report_zoom_to_parent(zoom);
        if (!selectionRect.isEmpty()) {
            // Only an idle or dragged selection is carried over; its bitmap is rebuilt at the new
            // size.
            if (cur_mode == 3 || cur_mode == 4) {

                inverse.mapRect(selectionRect);
                saveSelectionBitmap(selectionRect);
            }
        }
        renderFine();
        renderScreen();
    }

    /**
     * Target scale and offset for action_reset_zoom; the defaults give the identity transform.
     */
    protected class TargetXYZ {
        public float zoom = 1;
        public float x = 0;
        public float y = 0;

        public TargetXYZ() {
        }
    }

    protected TargetXYZ getTargetXYZ() {
        return new TargetXYZ();
    }

    /**
     * Animates matrixFine over 250 ms from the current scale to target_zoom while the translation
     * slides to 0. Each frame rebuilds the matrix, refreshes bm_x, bm_y and zoom, and renders
     * again. Halfway from scale 1 to 3, the scale is 2.
     */
    private void animateZoom(float target_zoom) {
        float[] values = new float[9];
        matrixFine.getValues(values);
        ValueAnimator va = ValueAnimator.ofFloat(0, 1);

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

    /**
     * Same formula as the static absolute_to_screen, written into screen.
     */
    private void absolute_to_screen(StrokePoint absolute, PointF screen) {
        screen.x = bm_x + zoom * absolute.x;
        screen.y = bm_y + zoom * absolute.y;
    }

    /**
     * Wrappers around the static helpers using the current bm_x, bm_y and zoom.
     */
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

    /**
     * Tracks pen buttons while hovering and, with the eraser active, the pen position for the
     * outline. Hover enter and move store the position and repaint, exit sets -1 to hide it, and
     * other hover actions go to the default handling.
     */
    @Override
    public boolean onHoverEvent(MotionEvent ev) {

        int cur_button = buttonPressed(ev);
        // Acts only on the press edge, while buttonPressedOnHover still holds 0 from the previous
        // event. A button mapped to function 3 undoes once and consumes the event.
        if (cur_button != 0 && buttonPressedOnHover == 0) {
            buttonPressedOnHover = cur_button;
            if (checkButtonVsFunction(cur_button, 3)) {
                undo();
                return true;
            }
        }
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

    /**
     * True when button 1 or 2 has the given function in preferences. Any other button value,
     * including 0 and 3, never matches.
     */
    private boolean checkButtonVsFunction(int button, int function) {
        return (button == 1 && penButtonFunction1 == function) || (button == 2 && penButtonFunction2 == function);
    }

    /**
     * Saves the drawing, then the toolbar state when a toolbar is attached.
     */
    protected void pause() {
        save(true);
        if (toolbar2 != null)
            toolbar2.saveToolbarState();
    }

    /**
     * Entry point for touches. Embedded objects get the first chance. Then a pen-friendly path or
     * a finger-drawing path picks a handler by cur_mode, and each handler returns whether it used
     * the event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The first stylus touch turns on pen-friendly mode for good, through the PenFriendly
        // preference, and tells the user.
        if (!pen_friendly && event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
            prefs.edit().putBoolean("PenFriendly", true).apply();
            pen_friendly = true;
            Toast.makeText(context, R.string.toast_pen, Toast.LENGTH_LONG).show();
        }

        // x, y and pressure below come from the first pointer.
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
                // Stylus and eraser tools continue to the drawing code below, fingers pan and
                // zoom, and mice and other tools are not handled.
                case MotionEvent.TOOL_TYPE_STYLUS:
                case MotionEvent.TOOL_TYPE_ERASER:
                    ;
                    break;

                case MotionEvent.TOOL_TYPE_FINGER:
                    return processDragCanvas(action, xPos, yPos, event);
                case MotionEvent.TOOL_TYPE_MOUSE:
                    return false;
                default:
                    return false;
            }

            // SPenSupport may remap the action code before it is compared below.
            if (SPenSupport.isSPenSupported(context)) {
                action = SPenSupport.convertSPenEventAction(action);
            }
            // On touch-down, pen buttons and the eraser tool can switch the tool for this stroke.
            // A button mapped to function 1 activates the stored eraser and function 2 enters
            // selection mode. The eraser tool always activates the eraser, passing 3.
            if (action == MotionEvent.ACTION_DOWN) {
                int key_event = buttonPressed(event);
                if (event.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER) {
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
                            // After a button-triggered selection, a plain touch outside the
                            // selection returns to the last pen and ends the temporary mode. A
                            // touch inside keeps the selection for dragging.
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

            // In pen-friendly mode a hidden active layer blocks all handling. The toast is shown
            // only on ACTION_DOWN, so the moves of the same gesture stay quiet.
            if (!getActiveLayer().visible) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Toast.makeText(context, "Active layer hidden", Toast.LENGTH_LONG).show();
                }
                return true;
            }
            // Must run before dispatch. On ACTION_DOWN it picks drag, scale or rotate from where
            // the touch lands, and the handler below follows that mode for the whole gesture.
            switchBetweenSelectionAndDragSelection(action, xPos, yPos);

            // Mode 2 is not listed here because finger touches already went to processDragCanvas;
            // a stylus in mode 2 reaches return false.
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
            // Finger drawing: the same dispatch, plus canvas dragging in mode 2. Here action
            // equals event.getAction(), since no remapping happened.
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
     * Switches to the stored eraser only when not erasing already, and records the trigger so
     * touchEraser can return to lastPen on ACTION_UP.
     */
    private void activateTempEraser(int key_event) {
        if (!eraser_active) {
            if (lastEraser != null) {
                modeTemporaryChanged = key_event;
                activatePenState(lastEraser);
            }
        }
    }

    /**
     * Undo entry for a new rubber-band selection. undo puts the selected strokes back into the
     * layer, and redo selects again with the stored rectangle. UndoManager.undo also calls redo to
     * restore this selection after undoing a later action.
     */
    public class UndoSelect implements UndoAction {
        private final boolean selectionHardMode;
        private final Layer layer;
        private final RectF lastSelectionRect;

        public UndoSelect(Layer layer, RectF selectionRect, boolean selectionHardMode) {
            this.layer = layer;
            // Stored in drawing coordinates so it still matches the strokes after panning or
            // zooming.
            this.lastSelectionRect = screenToAbsolute(selectionRect);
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

    /**
     * Stylus primary and mouse secondary both count as button 1, tertiary as button 2. They are
     * checked in that order, so a combination reports the first match.
     */
    private int buttonPressed(MotionEvent event) {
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
        if (phase == 0) {
            if (cur_mode == 3
                    || cur_mode == 4
                    || cur_mode == 6
                    || cur_mode == 7) {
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
        return new RectF(selectionRect.left - selManupSize, selectionRect.top - selManupSize, selectionRect.left + selManupSize, selectionRect.top + selManupSize);
    }

    @NonNull
    private RectF getSelectionManipRightRect() {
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
                shiftSelection(x - start_drag_selection_x1, y - start_drag_selection_y1);
                resetCalcStrokes(selectedStrokes);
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
                undoManager.addAction(new UndoSelect(getActiveLayer(), selectionRect, selectionHardMode));
                init_drag_selection(selectionRect, selectionHardMode);
                renderScreen();
                break;
            case MotionEvent.ACTION_MOVE:
                selectionEndPoint.x = x;
                selectionEndPoint.y = y;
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
                selectionTransformedRect.set(selectionRect.left, y, x, selectionRect.bottom);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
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
                selectionRotateAngleStart = selectionRotateAngleCur = Math.atan2(y - selectionRect.centerY(), x - selectionRect.centerX());
                break;
            case MotionEvent.ACTION_UP: {
                RectF stableRect = new RectF(selectionRect);
                transformSelectedStrokes(getRotationMatrix(true, selectionRotateAngleStart, selectionRotateAngleCur, selectionRect));
                Matrix matrixRotate = new Matrix();
                matrixRotate.postRotate(
                        (float) Math.toDegrees(selectionRotateAngleCur - selectionRotateAngleStart),
                        selectionRect.centerX(),
                        selectionRect.centerY());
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
        if (cur_mode == 4 || cur_mode == 3) {
            fix_drag_selection();
            invalidate();
        }
        cur_mode = new_mode;
    }

    public void setSelectionHardMode(boolean hardMode) {
        selectionHardMode = hardMode;
    }

    private boolean touchOneFinger(int phase, float x, float y) {
        if (phase == MotionEvent.ACTION_CANCEL) {
            x = last_x1;
            y = last_y1;
        }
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
                if (!selectionRect.isEmpty() && (mode_before_drag_canvas == 3 || mode_before_drag_canvas == 4)) {
                    drawSelectionRect(screen_canvas);
                    selectionRectEmpty = true;
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                float old_zoom_x = screen_to_absolute(0, bm_x, zoom, width);
                float old_zoom_y = screen_to_absolute(0, bm_y, zoom, height);
                bm_x = adjust_bm(new_x1, old_zoom_x, zoom * zoom_corr, width);//new X position
                bm_y = adjust_bm(new_y1, old_zoom_y, zoom * zoom_corr, height);
                zoom *= zoom_corr;
                report_zoom_to_parent(zoom);
                if (!selectionRect.isEmpty() && (mode_before_drag_canvas == 3 || mode_before_drag_canvas == 4)) {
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
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL) {
            x = last_x1;
            y = last_y1;
            x2_new = last_x2;
            y2_new = last_y2;
        }
        float zoom_dist = (float) (Math.hypot(x2_new - x, y2_new - y) / Math.hypot(last_x2 - last_x1, last_y2 - last_y1));
        if (zoom * zoom_corr * zoom_dist < 0.1f)
            zoom_dist = 0.1f / (zoom * zoom_corr);
        else if (zoom * zoom_corr * zoom_dist > 100.0f)
            zoom_dist = 100.0f / (zoom * zoom_corr);

        float mid_last_x = (last_x2 + last_x1) / 2;
        float mid_last_y = (last_y2 + last_y1) / 2;
        float mid_new_x = (x2_new + x) / 2;
        float mid_new_y = (y2_new + y) / 2;

        new_x1 = mid_new_x - (mid_last_x - start_x1) * zoom_corr * zoom_dist;
        new_y1 = mid_new_y - (mid_last_y - start_y1) * zoom_corr * zoom_dist;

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
                float dt = (float) (t - last_draw_t)/(event.getHistorySize() + 1);
                last_draw_t = t;
                velocity = Math.hypot(x - last2_draw_x1, y - last2_draw_y1);
                if(dt!=0)
                    velocity /= dt;
                velocity *= 0.1;
                velocity += 0.9 * lastVelocity;
            }
            lastVelocity = velocity;
            p = (float) Math.min(1 / velocity, 1.0);
        }
        switch (phase) {
            case MotionEvent.ACTION_DOWN:
                record_line(x,y,p,phase,false);
                expandDirtyRect(x, y, p, true, dirtyRect2);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                expandDirtyRect(last2_draw_x1, last2_draw_y1, last2_draw_p, true, dirtyRect);
                expandDirtyRect(x, y, p, false, dirtyRect);
                i = event.getHistorySize();
                for (int h = 0; h < i; h++) {
                    float hx = event.getHistoricalX(h);
                    float hy = event.getHistoricalY(h);
                    float hp;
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

    // erases the parts of strokes on the active layer covered by the eraser
    private void debug_eraser(float xRaw, float yRaw) {
        float strokeWidth = pressureToWidth(1.0f, pen_width, zoom);
        Rect eraserRect = new Rect((int) (xRaw - strokeWidth / 2), (int) (yRaw - strokeWidth / 2), (int) (xRaw + strokeWidth / 2), (int) (yRaw + strokeWidth / 2));
        RectF eraserRectAbs = new RectF(screen_to_absolute(eraserRect.left, bm_x, zoom, width), screen_to_absolute(eraserRect.top, bm_y, zoom, height), screen_to_absolute(eraserRect.right, bm_x, zoom, width), screen_to_absolute(eraserRect.bottom, bm_y, zoom, height));
        PointF inside = new PointF();
        PointF outside = new PointF();
        Layer layer = getActiveLayer();
        for (int si = 0; si < layer.strokes.size(); ) {
            Stroke stroke = layer.strokes.get(si);
            float widthInt = stroke.w * 1.5f;
            if (stroke.points.size() > 1) {
                StrokePoint strokePoint = stroke.points.get(0);
                float xPrev = strokePoint.x;
                float yPrev = strokePoint.y;
                float pPrev = strokePoint.p;
                for (int pi = 1; pi < stroke.points.size(); ++pi) {
                    StrokePoint strokePointNext = stroke.points.get(pi);
                    float xNext = strokePointNext.x;
                    float yNext = strokePointNext.y;

                    // segments lying fully on one side of the eraser are skipped
                    if (!(xPrev < eraserRectAbs.left && xNext < eraserRectAbs.left)
                            && !(eraserRectAbs.right < xPrev && eraserRectAbs.right < xNext)
                            && !(yPrev < eraserRectAbs.top && yNext < eraserRectAbs.top)
                            && !(eraserRectAbs.bottom < yPrev && eraserRectAbs.bottom < yNext)) {

                        float x1 = absolute_to_screen(xPrev, bm_x, zoom, width);
                        float y1 = absolute_to_screen(yPrev, bm_y, zoom, height);
                        float x2 = absolute_to_screen(xNext, bm_x, zoom, width);
                        float y2 = absolute_to_screen(yNext, bm_y, zoom, height);
                        Stroke stroke2 = null;
                        // points where the segment crosses the eraser border
                        int intersect = segmentCrossesRectEraser(eraserRect, x1, y1, x2, y2, inside, outside);
                        if (!eraserSoft) {
                            if (intersect != 1) { // cleans whole stroke
                                undoEraser.markDown(si, stroke, null);
                                RectF strokeRectScreen = absoluteToScreen(stroke.getRect(null));
                                Rect strokeRect = new Rect();
                                strokeRectScreen.roundOut(strokeRect);
                                stroke.points.clear();
                                stroke.tmpCalculate = false;
                                // The repaint is posted to the UI thread, so it runs after this
                                // eraser pass and never alongside changes to the stroke lists.
                                post(() -> {
                                    Log.i("MyApp", "debug_eraser");
                                    renderPartScreen(strokeRect);
                                });
                            }
                        }
                        else {
                            switch (intersect) {
                                case 3: // mode Segmenting
                                    draw_line2(screen_canvas, x1, y1, pPrev, outside.x, outside.y, strokePointNext.p, widthInt, 0, paint_path_record, false, zoom);
                                    if (pi == 1) {
                                        StrokePoint strokePointPrev = stroke.points.get(pi - 1);
                                        strokePointPrev.x = screen_to_absolute(outside.x, bm_x, zoom, width);
                                        strokePointPrev.y = screen_to_absolute(outside.y, bm_y, zoom, height);
                                    } else {
                                        stroke2 = new Stroke(stroke.w, stroke.c);
                                        StrokePoint strokePointInsert = stroke.points.get(pi - 1).copy();
                                        strokePointInsert.x = screen_to_absolute(outside.x, bm_x, zoom, width);
                                        strokePointInsert.y = screen_to_absolute(outside.y, bm_y, zoom, height);
                                        stroke2.points.add(strokePointInsert);
                                        // replace part of the stroke
                                        movePoints(layer, stroke2, si, stroke, pi);
                                    }
                                    undoEraser.markDown(si, stroke, stroke2);
                                    break;
                                case 2: // mode Separating
                                    draw_line2(screen_canvas, x1, y1, pPrev, x2, y2, strokePointNext.p, widthInt, 0, paint_path_record, false, zoom);
                                    stroke2 = new Stroke(stroke.w, stroke.c);
                                    movePoints(layer, stroke2, si, stroke, pi);
                                    undoEraser.markDown(si, stroke, stroke2);
                                    break;
                                case 4: // mode Shorting
                                    draw_line2(screen_canvas, inside.x, inside.y, pPrev, x2, y2, strokePointNext.p, widthInt, 0, paint_path_record, false, zoom);
                                    if (pi == stroke.points.size()-1) {
                                        StrokePoint strokePointPrev = stroke.points.get(pi);
                                        strokePointPrev.x = screen_to_absolute(inside.x, bm_x, zoom, width);
                                        strokePointPrev.y = screen_to_absolute(inside.y, bm_y, zoom, height);
                                    } else {
                                        stroke2 = new Stroke(stroke.w, stroke.c);
                                        StrokePoint strokePointInsert = stroke.points.get(pi).copy();
                                        stroke2.points.add(strokePointInsert);

                                        StrokePoint strokePointPrev = stroke.points.get(pi);
                                        strokePointPrev.x = screen_to_absolute(inside.x, bm_x, zoom, width);
                                        strokePointPrev.y = screen_to_absolute(inside.y, bm_y, zoom, height);
                                        // replace part of the stroke
                                        ++pi;
                                        movePoints(layer, stroke2, si, stroke, pi);
                                    }
                                    undoEraser.markDown(si, stroke, stroke2);
                                    break;
                                case 5: // mode Segment_cutting
                                    draw_line2(screen_canvas, inside.x, inside.y, pPrev, outside.x, outside.y, strokePointNext.p, widthInt, 0, paint_path_record, false, zoom);
                                    StrokePoint strokePointPrev = stroke.points.get(pi - 1).copy();
                                    strokePointPrev.x = screen_to_absolute(inside.x, bm_x, zoom, width);
                                    strokePointPrev.y = screen_to_absolute(inside.y, bm_y, zoom, height);
                                    stroke.points.add(pi, strokePointPrev);

                                    stroke2 = new Stroke(stroke.w, stroke.c);
                                    ++pi;
                                    StrokePoint strokePointInsert = stroke.points.get(pi).copy();
                                    strokePointInsert.x = screen_to_absolute(outside.x, bm_x, zoom, width);
                                    strokePointInsert.y = screen_to_absolute(outside.y, bm_y, zoom, height);
                                    stroke2.points.add(strokePointInsert);
                                    movePoints(layer, stroke2, si, stroke, pi);
                                    undoEraser.markDown(si, stroke, stroke2);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    pPrev = strokePointNext.p;
                    xPrev = xNext;
                    yPrev = yNext;
                }
                ++si;
            } else { // stroke with less than 2 points
                layer.strokes.remove(si);
            }
        }
    }

    private void movePoints(Layer layer, Stroke stroke, int si, Stroke stroke2, int pi) {
        stroke2.tmpCalculate = false;
        stroke.tmpCalculate = false;
        while (pi < stroke2.points.size()) {
            stroke.points.add(stroke2.points.get(pi));
            stroke2.points.remove(pi);
        }
        if(stroke.points.size() > 1)
            layer.strokes.add(si+1, stroke);
    }

    // selection window ---------------------------------------------

    /*! on selection complete / modify - takes the strokes inside the rect
    *  into the selection and creates the selection bitmap
    */
    private void init_drag_selection(RectF rect, boolean hard) {
        extractStrokesFromRect(rect, hard);
        saveSelectionBitmap(rect);
        feedbackSelectionButtons();
    }

    private void extractStrokesFromRect(RectF rect, boolean hard) {
        Rect new_rect = new Rect();
        rect.round(new_rect);
        selectedStrokes.clear();
        Layer layer = getActiveLayer();
        for (int si = 0; si < layer.strokes.size(); ) {
            boolean inside = true;
            boolean outside = true;
            Stroke stroke = layer.strokes.get(si);
            if (stroke.points.size() > 1) {
                StrokePoint strokePoint = stroke.points.get(0);
                float xPrev = absolute_to_screen(strokePoint.x,  bm_x, zoom, width);
                float yPrev = absolute_to_screen(strokePoint.y,  bm_y, zoom, height);
                for (int pi = 1; pi < stroke.points.size(); ++pi) {
                    StrokePoint strokePointNext = stroke.points.get(pi);
                    float x2 = absolute_to_screen(strokePointNext.x,  bm_x, zoom, width);
                    float y2 = absolute_to_screen(strokePointNext.y,  bm_y, zoom, height);
                    if (segmentCrossesRect(new_rect, xPrev, yPrev, x2, y2))
                        outside = false;
                    else {
                        if (hard) {
                            inside = false;
                            break;
                        }
                        inside = false;
                    }
                    xPrev = x2;
                    yPrev = y2;
                }
                if (inside || (!outside && !hard)) {
                    selectedStrokes.add(stroke);
                    layer.strokes.remove(si);
                    continue; // the next stroke moved into this index
                }
            }
            ++si;
        }
        if(selectedStrokes.size() == 0) {
            Toast.makeText(context, "Nothing selected", Toast.LENGTH_LONG).show();
        }
        else if(!hard) {
            // fix new rect for soft rectangle
            RectF selRect = new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
            for (Stroke sel: selectedStrokes)
                sel.getRect(selRect);
            RectF selRectScreen = absoluteToScreen(selRect);
            if(rect.left > selRectScreen.left)
                rect.left = selRectScreen.left;
            if(rect.right < selRectScreen.right)
                rect.right = selRectScreen.right;
            if(rect.top > selRectScreen.top)
                rect.top = selRectScreen.top;
            if(rect.bottom < selRectScreen.bottom)
                rect.bottom = selRectScreen.bottom;
        }
    }

    private void saveSelectionBitmap(RectF rect) {
        int widthInt = (int)(rect.right - rect.left);
        int heightInt = (int)(rect.bottom - rect.top);
        if (widthInt <= 0 || heightInt <= 0)
            return; // can not create zero or negative size bitmap
        try {
            selection_bm = Bitmap.createBitmap(widthInt, heightInt, Bitmap.Config.ARGB_8888);
            Canvas selection_canvas = new Canvas(selection_bm);
            drawSelectedStrokes(selection_canvas, true, -rect.left, -rect.top);
        } catch(OutOfMemoryError e) {
            Toast.makeText(context, "Selection is too large? Memory error: " + e.toString(), Toast.LENGTH_LONG).show();
        } catch(Exception e2) {
            Toast.makeText(context, "Selection is too large? Other: " + e2.toString(), Toast.LENGTH_LONG).show();
        }
    }

    private void drawSelectedStrokes(Canvas canvas, boolean addColor, float dx, float dy) {
        Matrix matrix = new Matrix();
        matrix.postTranslate(dx, dy);
        for (Stroke st: selectedStrokes) {
            if (addColor)
                renderStroke3(canvas, st, paintSelectedStroke, matrix);
            paint_path.setColor(st.c);
            renderStroke3(canvas, st, paint_path, matrix);
        }
    }

    private void renderStroke0(Canvas canvas, Stroke stroke, boolean addColor, float dx, float dy) {
        int sz = stroke.points.size();
        if (sz > 1) {
            StrokePoint strokePoint = stroke.points.get(0);
            float xPrev = absolute_to_screen(strokePoint.x,  bm_x, zoom, width);
            float yPrev = absolute_to_screen(strokePoint.y,  bm_y, zoom, height);
            float pPrev = strokePoint.p;
            for (int pi = 1; pi < stroke.points.size(); ++pi){
                StrokePoint strokePointNext = stroke.points.get(pi);
                float x2 = absolute_to_screen(strokePointNext.x,  bm_x, zoom, width);
                float y2 = absolute_to_screen(strokePointNext.y,  bm_y, zoom, height);

                draw_line2(canvas, xPrev+dx, yPrev+dy, pPrev, x2+dx, y2+dy, strokePointNext.p, stroke.w, addColor? color_debug: stroke.c, paint_path, false, zoom);
                pPrev = strokePointNext.p;
                xPrev = x2;
                yPrev = y2;
            }
        }
    }

    private void transformSelectedStrokes(Matrix matrix) {
        for (Stroke st: selectedStrokes) { // maps the points of selected strokes through the matrix
            float[] arr = new float[st.points.size()*2];
            for(int i = 0; i < st.points.size(); ++i) {
                StrokePoint strokePoint = st.points.get(i);
                arr[i*2] = strokePoint.x;
                arr[i*2+1] = strokePoint.y;
            }
            matrix.mapPoints(arr);
            for(int i = 0; i < st.points.size(); ++i) {
                StrokePoint strokePoint = st.points.get(i);
                strokePoint.x = arr[i*2];
                strokePoint.y = arr[i*2+1];
            }
        }
    }

    public void clearSelection() {
        undoManager.addAction(new UndoClearSelection(selectionRect, selectedStrokes));
        selectedStrokes.clear();
        while (selectedStrokes.size() > 0)
            selectedStrokes.remove(0);
        fix_drag_selection();
        invalidate();
    }

    public void undo() {
        undoManager.undo();
        renderScreen();
    }

    public void redo() {
        undoManager.redo();
        renderScreen();
    }

//----------------------------------------------------------------------------------
// Undo

/*! Undo cut makes selection from the strokes and calls paste to put them back
 */
public class UndoCut implements UndoAction {
    private final RectF selectionRect;
    private final Layer layer;

    UndoCut(Layer layer, List<Stroke> strokes, RectF selectionRect) {
        this.layer = layer;
        this.selectionRect = screenToAbsolute(selectionRect);
    }
    @Override
    public void undo() {
        makeSelection(layer, selectionRect, selectionHardMode);
        paste(false);
    }
    @Override
    public void redo() {
        setActiveLayer(layer);
        cut(false);
    }
} // class VectorDrawableView2.UndoCut

public class UndoPaste implements UndoAction {
    private RectF selectionRect;
    private final Layer layer;

    UndoPaste(Layer layer, List<Stroke> stroke, RectF selectionRect) {
        this.layer = layer;
        this.selectionRect = new RectF(selectionRect);
    }
    @Override
    public void undo() {
        makeSelection(layer, selectionRect, selectionHardMode);
        cut(false);
    }
    @Override
    public void redo() {
        setActiveLayer(layer);
        paste(false);
    }
    public void updateSelectionRect(RectF rect) {
        selectionRect = new RectF(rect);
    }
} // class VectorDrawableView2.UndoPaste
//----------------------------------------------------------------------------------

    /*! cut the selection
     *  1. move strokes from screen to clipboard
     *  2. enable the paste button
     */
    public void cut() {
        cut(true);
    }

    private void cut(boolean addUndo) {
        if (selectedStrokes.size() > 0) {
            if(addUndo)
                undoManager.addAction(new UndoCut(getActiveLayer(), selectedStrokes, selectionRect));
            Utils.clipboardSelectionRect = screenToAbsolute(selectionRect);
            Utils.clipboardStrokes.clear();
            extractSelection(selectedStrokes, Utils.clipboardStrokes, true);

            if (pasteCallback != null)
                pasteCallback.positive();

            renderScreen();
        }
    }

    /*! paste previously copied (or cut) selection
     */
    public void paste() {
        paste(true);
    }

    private void paste(boolean addUndo) {
        if (Utils.clipboardStrokes.size() > 0) {
            UndoPaste undoPaste = null;
            if(addUndo) {
                undoPaste = new UndoPaste(getActiveLayer(), Utils.clipboardStrokes, Utils.clipboardSelectionRect);
                undoManager.addAction(undoPaste);
            }
            fix_drag_selection();
            moveStrokes(Utils.clipboardStrokes, selectedStrokes, true);
            selectionRect = absoluteToScreen(Utils.clipboardSelectionRect);
            Utils.clipboardSelectionRect.setEmpty();
            selectionRectEmpty = false;
            // A new paste is centred on the drawing; undo and redo keep the stored position.
            // undoPaste is null when addUndo is false.
            if (addUndo) {
                shiftSelection(width / 2 - (selectionRect.left+(selectionRect.right-selectionRect.left)/2), height / 2 - (selectionRect.top+(selectionRect.bottom-selectionRect.top)/2));
                undoPaste.updateSelectionRect(screenToAbsolute(selectionRect));
            }
            saveSelectionBitmap(selectionRect);
            feedbackSelectionButtons();
            if (pasteCallback != null)
                pasteCallback.negative();

            setModeHard(3);
            renderScreen();
        }
    }

    private void calculateSelectionRect() {
        selectionRect.left = Float.POSITIVE_INFINITY;
        selectionRect.top = Float.POSITIVE_INFINITY;
        selectionRect.right = -Float.POSITIVE_INFINITY;
        selectionRect.bottom = -Float.POSITIVE_INFINITY;

        for (Stroke st: selectedStrokes) {
            for (StrokePoint pt: st.points) {
                float px = absolute_to_screen(pt.x, bm_x, zoom, width);
                float py = absolute_to_screen(pt.y, bm_y, zoom, height);
                float width = pressureToWidth(pt.p, st.w, zoom);
                float topleft_x = px - width;
                float topleft_y = py - width;

                if (topleft_x < selectionRect.left)
                    selectionRect.left = topleft_x;
                if (topleft_y < selectionRect.top)
                    selectionRect.top = topleft_y;
                float bottomright_x = px + width;
                float bottomright_y = py + width;
                if (selectionRect.right < bottomright_x)
                    selectionRect.right = bottomright_x;
                if (selectionRect.bottom < bottomright_y)
                    selectionRect.bottom = bottomright_y;
            }
        }
        selectionRectEmpty = false;
    }

    /*! enables the selection buttons when strokes are selected
     */
    private void feedbackSelectionButtons() {
        if (selectedStrokes.size() > 0) {
            if (selectionClearCallback != null)
                selectionClearCallback.positive();
            if (cutCallback != null)
                cutCallback.positive();
        }
    }

    private void renderScreen() {
        Rect rect = getScreenRect();
        renderV2(screen_canvas, true, rect);
        print_debug_info();
        invalidate();
    }

    private void renderPartScreen(Rect rect) {
        renderV2(screen_canvas, true, rect);
        Log.i("MyApp", "renderPartScreen " + rect);
        // postInvalidate also works when called off the UI thread.
        postInvalidate(rect.left, rect.top, rect.right, rect.bottom);
    }

    private void shiftSelection(float shiftX, float shiftY) {
        selectionRect.left += shiftX;
        selectionRect.right += shiftX;
        selectionRect.top += shiftY;
        selectionRect.bottom += shiftY;
        float shiftXStroke = shiftX/zoom;
        float shiftYStroke = shiftY/zoom;
        for (Stroke st: selectedStrokes) {
            for(StrokePoint pt: st.points) {
                pt.x += shiftXStroke;
                pt.y += shiftYStroke;
            }
        }
    }

    /*! draws the selected strokes on the screen canvas and puts them
     *  back into the stroke list of the active layer
     */
    public void fix_drag_selection() {
        Layer layer = getActiveLayer();
        if (layer != null) {
            resetCalcStrokes(selectedStrokes);
            drawSelectedStrokes(screen_canvas, false, 0, 0);
            extractSelection(selectedStrokes, layer.strokes, true);
        }
    }

    private void resetCalcStrokes(List<Stroke> list) {
        for (Stroke st : list) {
            st.tmpCalculate = false;
        }
    }

    /*! used to put selection strokes into another list
     *  after this function selected strokes removed from screen
     */
    private void extractSelection(List<Stroke> strokes, List<Stroke> strokes2, boolean move) {
        moveStrokes(strokes, strokes2, move);
        if (selectionClearCallback != null)
            selectionClearCallback.negative();
        if (cutCallback != null)
            cutCallback.negative();
        if (selection_bm != null) {
            selection_bm.recycle();
            selection_bm = null;
        }
        selectionRect.setEmpty();
        selectionRectEmpty = true;
    }

    private void moveStrokes(List<Stroke> strokes, List<Stroke> strokes2, boolean move) {
        if(move) {
            strokes2.addAll(strokes);
            strokes.clear();
        }
        else {
            for (int si = 0; si < strokes.size(); ++si) { // copies strokes into the second list
                Stroke stroke = strokes.get(si);
                Stroke strokeCopy = new Stroke(stroke);
                strokes2.add(strokeCopy);
            }
        }
    }

    // -------------------------------------------------------------------------------------------------------------------------------------------
    /** Draw all added stroke on the page
     */
    public void repaint() {
        renderScreen();
    }

    public void clear(String name) { // newDrawing
        if (!name.equals("")) {
            drawingName = name;
            if (display_debug_info >= 5)
                Toast.makeText(context, "New " + drawingName, Toast.LENGTH_SHORT).show();
        }
        retrieveMatrixValues();
        drawingDpi = deviceDpi;
        report_zoom_to_parent(zoom);
        vectorData.clear();
        addLayer(false, null, -1); // default empty layer
        renderScreen();
    }
    public class ScreenLayout {
        public float x;
        public float y;
        public float zoom;
        public String grid;
        public int lastDeviceDpi;

        public int drawingDpi;
        public int selectedLayer;
    }

    public static interface IGiveNewName {
        String newName();
    }

    // ----------- utils methods

    @NonNull
    private static RectF getScreenRectAbsolute(float bm_x, float bm_y, float zoom, int width, int height) {
        RectF rect = new RectF(
            screen_to_absolute(0f, bm_x, zoom, width), screen_to_absolute(0f, bm_y, zoom, height),
            screen_to_absolute(width, bm_x, zoom, width), screen_to_absolute(height, bm_y, zoom, height)
        );
        return rect;
    }

    @NonNull
    private RectF getTopicRectAbsolute() {
        RectF rect = new RectF(
            screen_to_absolute(width / 2 - radius * 2 * draw_map_ratio, bm_x, zoom, width),
            screen_to_absolute(height / 2 - radius * 2 * draw_map_ratio, bm_y, zoom, height),
            screen_to_absolute(width / 2 + radius * 2 * draw_map_ratio, bm_x, zoom, width),
            screen_to_absolute(height / 2 + radius * 2 * draw_map_ratio, bm_y, zoom, height)
            );
        return rect;
    }

    public void savePNG() {
        String local_img_filename = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()
                + File.separator + Utils.getReverseDate() + ".png";
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color_background);
        renderV2(canvas, false, getScreenRect());
        saveBitmap(bitmap, local_img_filename);
        Utils.galleryAddPic(context, local_img_filename);
        final VectorDrawableView2 view = this;
        Snackbar.make(this, "Image saved", Snackbar.LENGTH_LONG).setAction("Open", v -> {
            File file = new File(local_img_filename);
            Uri uri = (Build.VERSION.SDK_INT >= 24) ? FileProvider.getUriForFile(view.context, view.context.getPackageName() + ".provider", file) : Uri.fromFile(file);
            Intent viewIntent = new Intent().setAction(Intent.ACTION_VIEW).setDataAndType(uri, "image/*").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            view.context.startActivity(Intent.createChooser(viewIntent, "Complete Action using.."));
        }).show();
    }

    public void test_action_outside_lines() {
        debug_lines_to_center();
        print_debug_info();
        invalidate();
    }

    public void test_action_zoom_save_thumb() {
        zoom_thumb();
        renderScreen();
    }

    private void zoom_thumb() {
        float ratio2 = 1 / draw_map_ratio;
        float center_x = width / 2;
        float center_y = height / 2;
        bm_x = bm_x - center_x + center_x*ratio2;
        bm_y = bm_y - center_y + center_y*ratio2;
        zoom_with_center(width*ratio2/2f, height*ratio2/2f, zoom*ratio2);
    }

    private void zoom_with_center(float zoom_center_x, float zoom_center_y, float new_zoom) {
        float x_scaled = screen_to_absolute(zoom_center_x, bm_x, zoom, width);
        float y_scaled = screen_to_absolute(zoom_center_y, bm_y, zoom, height);
        bm_x = adjust_bm(zoom_center_x, x_scaled, new_zoom, width);
        bm_y = adjust_bm(zoom_center_y, y_scaled, new_zoom, height);
        zoom = new_zoom;
    }

    public static ScreenLayout loadScreenLayout(String drawingName) throws IOException {
        String filenameOnDisk = Utils.getFilenameSuffix(drawingName, Utils.FILETYPE_LAYOUT);
        final BufferedReader reader = new BufferedReader(new FileReader(filenameOnDisk));
        try {
            return Utils.gson.fromJson(reader, ScreenLayout.class);
        } finally {
            reader.close();
        }
    }

    private static void saveScreenLayout(String drawingName, ScreenLayout layout) throws IOException {
        String filenameOnDisk = Utils.getFilenameSuffix(drawingName, Utils.FILETYPE_LAYOUT);
        Writer writer = new FileWriter(filenameOnDisk);
        try {
            Utils.gson.toJson(layout, writer);
        } finally {
            writer.close();
        }
    }

    private static List<Layer> loadVectorFile(String drawingName) throws FileNotFoundException {
        String filenameOnDisk = Utils.getFilenameSuffix(drawingName, Utils.FILETYPE_VECTOR);
        Input input = new Input(new FileInputStream(filenameOnDisk));
        try {
        byte[] bufferFile = kryo.readObject(input, byte[].class);
        byte[] bufferHeader = new byte[14];
        System.arraycopy(bufferFile, 0, bufferHeader, 0, bufferHeader.length);
        String bufferAscii;
        try {
            bufferAscii = new String(bufferHeader, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            bufferAscii = "";
        }

        final List<Layer> list;
        if (bufferAscii.substring(10, 14).equals("0002")) {
            // new way - list of layers
            list = kryo.readObject(input, ArrayList.class);
            if (list.size() == 0) {
                list.add(new Layer());
            }
        } else {
            final List<Stroke> strl = kryo.readObject(input, ArrayList.class);
            // switch to list of layers
            list = new ArrayList<>();
            Layer lx = new Layer();
            list.add(lx);
            // backward-compatibility
            lx.strokes.addAll(strl);
        }
        return list;
        } finally {
            input.close();
        }
    }

    private static void saveVectorFile(String drawingName, List<Layer> list) throws IOException {
        String filenameOnDisk = Utils.getFilenameSuffix(drawingName, Utils.FILETYPE_VECTOR);
        RandomAccessFile raf = new RandomAccessFile(filenameOnDisk, "rw");
        Output output = new Output(new FileOutputStream(raf.getFD()));
        try {
        final String version = list.size() > 1 ? "0002" : "0001";
        String bufferAscii = "VectorData" + version;
        byte[] bufferHeader = bufferAscii.getBytes("US-ASCII");
        byte[] bufferFile = new byte[128];
        System.arraycopy(bufferHeader, 0, bufferFile, 0, bufferHeader.length);
        kryo.writeObject(output, bufferFile);
        if (version.equals("0002")) {
            kryo.writeObject(output, list);
        } else {
            if (list.size() > 0) {
                // backward-compatibility
                final List<Stroke> strl = list.get(list.size() - 1).strokes;
                kryo.writeObject(output, strl);
            }
        }
        } finally {
            try {
                output.close();
            } finally {
                raf.close();
            }
        }
    }


    public void setLayersPanel(LayersLayout newLayersPanel) {
        layersPanel = newLayersPanel;
        layersPanel.setListener(new LayersLayout.LayerPanelInterface() {
            @Override
            public void addLayerRequest() {
                addLayer();
            }

            @Override
            public void deleteLayerRequest() {
                deleteLayer();
            }

            @Override
            public void selectLayerRequest(int selectedLayer) {
                setActiveLayer(selectedLayer);
            }

            @Override
            public void switchLayerVisibilityRequest(int selectedLayer, boolean newState) {
                switchLayerVisibility(selectedLayer, newState);
            }

            @Override
            public void infoRequest() {
                showInfo();
            }


            @Override
            public void moveLayerUpRequest() {
                moveLayerUp();
            }

            @Override
            public void moveLayerDownRequest() {
                moveLayerDown();
            }

            @Override
            public void moveLayersRequest(int selectedLayer1, int selectedLayer2) {
                moveLayers(selectedLayer1, selectedLayer2);
            }
        });
    }

    public String generateSVG(List<Layer> layersList, RectF r) {
        float width = r.right - r.left;
        float height = r.bottom - r.top;
        float bm_x = -r.left;
        float bm_y = -r.top;

        final String svgHeader = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"%f\" height=\"%f\">\n";
        String svgFooter = "</svg>\n";
        String s = String.format(Utils.LCLFMT, svgHeader, width, height);
        for (Layer layer : layersList) {
            if (layer.visible == false) {continue;}
            for (Stroke st : layer.strokes) {
                if (st.points.size() <= 1) {continue;}
                StrokePoint prev = st.points.get(0);
                s += String.format(Utils.LCLFMT, "     <path stroke=\"%s\" stroke-width=\"%f\" fill=\"none\" d=\"", Utils.colorToHtml(st.c), st.w);
                s += String.format(Utils.LCLFMT, "M%f,%f ", prev.x + bm_x, prev.y + bm_y);
                // every second point is written
                for (int i = 1; i < st.points.size(); i += 2) {
                    StrokePoint sp2 = st.points.get(i);
                    s += String.format(Utils.LCLFMT, "L%f,%f ", sp2.x + bm_x, sp2.y + bm_y);
                }
                s += "\" />\n";
            }
        }
        s += svgFooter;
        return s;
    }

    public void saveSVG() {
        File path = Utils.getOutputDir();
        String sDateTime = new SimpleDateFormat("yy-MM-dd_HH-mm-ss").format(new Date());
        String filename = sDateTime + ".svg";

        File file = new File(path, filename);
        generateSVG2(file, vectorData, getScreenRectAbsolute(bm_x, bm_y, zoom, width, height));
        String msg = String.format(Utils.LCLFMT, "svg [%s] saved", file.getAbsolutePath());
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public void saveTopicSVG(String drawingName, List<Layer> vectorData2) {
        String filenameSvgOnDisk = Utils.getFilenameSuffix(drawingName, Utils.FILETYPE_SVG);
        generateSVG2(new File(filenameSvgOnDisk), vectorData2, getScreenRectAbsolute(bm_x, bm_y, zoom, width, height));
    }

    public void savePDF() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File path = Utils.getOutputDir();
            String sDateTime = new SimpleDateFormat("yy-MM-dd_HH-mm-ss").format(new Date());
            String filename = sDateTime + ".pdf";
            File file = new File(path, filename);
            PdfDocument document = new PdfDocument();
            try {
                PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(width, height, 1).create();
                PdfDocument.Page page = document.startPage(pageInfo);
                renderCanvas(page.getCanvas());
                renderV2(page.getCanvas(), false, getScreenRect());
                document.finishPage(page);
                FileOutputStream out = new FileOutputStream(file);
                try {
                    document.writeTo(out);
                } finally {
                    out.close();
                }
                document.close();
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    document.close();
                } catch (IllegalStateException e2) {
                    e2.printStackTrace();
                }
                Toast.makeText(context, "PDF " + filename + " not saved: " + e.toString(), Toast.LENGTH_LONG).show();
                return;
            }
            String msg = "PDF " + filename + " saved";
            final VectorDrawableView2 view = this;
            Snackbar.make(this, msg, Snackbar.LENGTH_LONG).setAction("Open", v -> {
                File file2 = new File(file.getAbsolutePath());
                Uri uri2 = (Build.VERSION.SDK_INT >= 24) ? FileProvider.getUriForFile(view.context, view.context.getPackageName() + ".provider", file2) : Uri.fromFile(file2);
                Intent sendIntent = new Intent().setAction(Intent.ACTION_VIEW).setDataAndType(uri2, "application/pdf").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                view.context.startActivity(Intent.createChooser(sendIntent, "Complete Action using.."));
            }).show();
        } else {
            String msg = "Printing PDFs is not available before KitKat";
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
    }

    public void copy() {
        if (selectedStrokes.size() > 0) {
            Utils.clipboardSelectionRect = screenToAbsolute(this.selectionRect);
            Utils.clipboardStrokes.clear();
            extractSelection(selectedStrokes, Utils.clipboardStrokes, false);
            fix_drag_selection();
            if (pasteCallback != null) {
                pasteCallback.positive();
            }
            renderScreen();
            Toast.makeText(context, "Copy", Toast.LENGTH_SHORT).show();
        }
    }


    public void save(boolean manual) {
        fix_drag_selection();

        boolean ok = saveMain();
        if (saveDrawingNameInAnyCase || ok) {
            prefs.edit().putString("lastDrawing", drawingName).apply();
        }
    }

    public boolean saveMain() {
        String filenameOnDisk1 = Utils.getFilenameSuffix(drawingName, Utils.FILETYPE_LAYOUT);
        if (!new File(filenameOnDisk1).exists()) {
            if (isSketchEmpty()) {
                return false;
            }
        }

        log("Save3 start", false);

        if (screen_bm == null) {
            return false;
        }

        try {
            multiplyCoords(vectorData, 1.0f / density_scale);
            try {
                saveVectorFile(drawingName, vectorData);
            } finally {
                multiplyCoords(vectorData, density_scale);
            }

            if (EXPERIMENT_SVG) {
                saveTopicSVG(drawingName, vectorData);
            }
        } catch (Exception e) {
            Log.d("MyApp", "Save VectorFile error " + e.toString());
            return false;
        }

        log("Save3 end", true);
        return true;
    }


    public static void batchGenerateThumbs(Context context, String drawingName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final double density_scale = Utils.convertMmToPixel(context, 1.0);
        double radius = Utils.StrToFloat(prefs.getString("CircleRadius", "20"), 20);
        radius = radius * density_scale;
        final float draw_map_ratio = Utils.StrToFloat(prefs.getString("DrawMapRatio", "2"), 2);
        final float drawing_area_ratio = Utils.StrToFloat(prefs.getString("DrawingAreaRatio", "2.5"), 2.5f);
        boolean experiment_svg = prefs.getBoolean("ExperimentalSVG", false);

        int deviceWidth = (int) ((float) radius * 2 * drawing_area_ratio / draw_map_ratio);

        Paint paint = new Paint() {{
            setPathEffect(null);
            setStrokeJoin(Paint.Join.ROUND);
            setStrokeCap(Paint.Cap.ROUND);
            setAntiAlias(true);
            setStyle(Style.FILL);
        }};
        VectorDrawableView2.batchGenerateOneThumb(drawingName, deviceWidth, paint, draw_map_ratio, experiment_svg);
    }

    private static void batchGenerateOneThumb(String drawingName, int deviceWidth, Paint paint, float draw_map_ratio, boolean experiment_svg) {
        try {
            String filenameOnDiskThumb = Utils.getFilenameSuffix(drawingName, Utils.FILETYPE_THUMBNAIL);
            String filenameOnDiskSvg = Utils.getFilenameSuffix(drawingName, Utils.FILETYPE_SVG);
            String filenameLayout = Utils.getFilenameSuffix(drawingName, Utils.FILETYPE_LAYOUT);
            String filenameVector = Utils.getFilenameSuffix(drawingName, Utils.FILETYPE_VECTOR);

            if (!new File(filenameLayout).exists()) {
                Log.d("MyApp", "batch thumb - layout file is missing " + drawingName);
                return;
            }
            if (!new File(filenameVector).exists()) {
                Log.d("MyApp", "batch thumb - vector file is missing " + drawingName);
                return;
            }

            long time1 = System.currentTimeMillis();
            ScreenLayout screenLayout = loadScreenLayout(drawingName);
            float density_scale = screenLayout.lastDeviceDpi / 160f;


            float scale = screenLayout.zoom;
            float bm_x = screenLayout.x * density_scale;
            float bm_y = screenLayout.y * density_scale;
            final List<Layer> vectorData = loadVectorFile(drawingName);
            multiplyCoords(vectorData, density_scale);
            {
                float ratio2 = 1 / draw_map_ratio;
                bm_x = bm_x + deviceWidth * (1 - ratio2) / 2f;
                bm_y = bm_y + deviceWidth * (1 - ratio2) / 2f;
                float zoom_center_x = deviceWidth * ratio2 / 2f;
                float zoom_center_y = deviceWidth * ratio2 / 2f;
                float new_zoom = scale * ratio2;
                bm_x = adjust_bm(zoom_center_x, screen_to_absolute(zoom_center_x, bm_x, scale, deviceWidth), new_zoom, deviceWidth);
                bm_y = adjust_bm(zoom_center_y, screen_to_absolute(zoom_center_y, bm_y, scale, deviceWidth), new_zoom, deviceWidth);
                scale = new_zoom;
            }
            Rect rectScreen = new Rect(0, 0, deviceWidth, deviceWidth);
            Bitmap imTopic = Bitmap.createBitmap(deviceWidth, deviceWidth, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(imTopic);
            renderFull(canvas, false, rectScreen, vectorData, bm_x, bm_y, scale, deviceWidth, deviceWidth, paint);
            saveBitmap(imTopic, filenameOnDiskThumb);

            if (experiment_svg) {
                RectF screenRect = getScreenRectAbsolute(bm_x, bm_y, scale, deviceWidth, deviceWidth);
                generateSVG2(new File(filenameOnDiskSvg), vectorData, screenRect);
            }
        } catch (Exception e) {
            Log.e("MyApp", "batch thumb - error: " + drawingName + " - " + e.toString());
        }
    }

    private boolean isSketchEmpty() {
        for (Layer layer : vectorData) {
            if (layer.strokes.size() > 0) {
                return false;
            }
        }
        return true;
    }

    private static void saveBitmap(Bitmap bitmap, String imageFile) {
        if (imageFile.compareTo("") == 0) {
            return;
        }
        if (bitmap == null) {
            return;
        }

        try {
            FileOutputStream out = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
        } catch (FileNotFoundException e) {
            Log.e("MyApp", "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.e("MyApp", "Error accessing file: " + e.getMessage());
        }
    }

    public void load(String point_name) {
        preloadByName(point_name);
        loadStep2();
    }

    public void preloadByName(String new_drawingName) {
        drawingName = new_drawingName;
        loadMain();
    }

    public void preloadLast(IGiveNewName onMissing) {
        if (onMissing != null) {
            drawingName = prefs.getString("lastDrawing", onMissing.newName());
        }
        loadMain();
    }

    private void loadMain() {
        log("Load3 start", false);
        try {
            retrieveMatrixValues();
            vectorData = loadVectorFile(drawingName);
            multiplyCoords(vectorData, density_scale);
            activeLayer = null;

            final VectorDrawableView2 view = this;
            view.post( () -> {
                view.undoManager.clear();
                view.setActiveLayer(0);
                view.correctPenWidth();
                if (view.layersPanel != null) {
                    view.layersPanel.updateList(view.vectorData);
                }
                view.report_zoom_to_parent(view.zoom);
                view.renderScreen();
            }
        );
        } catch (Exception e) {
            if (display_debug_info >= 5) {
                Toast.makeText(context, "Load error " + e.toString(), Toast.LENGTH_SHORT).show();
            }
            clear(drawingName);
            retrieveMatrixValues();
            return;
        }
        debug_text1 = "Load " + log("Load3 medium", true);

        log("Load3 end", true);
    }

    protected void retrieveMatrixValues() {
        float[] mVals = new float[9];
        matrixFine.getValues(mVals);
        bm_x = mVals[Matrix.MTRANS_X];
        bm_y = mVals[Matrix.MTRANS_Y];
        zoom = mVals[Matrix.MSCALE_X];
    }

    private static void multiplyCoords(List<Layer> vectorData, float density_scale) {
        for (Layer layer : vectorData) {
            for (Stroke st : layer.strokes) {
                for (StrokePoint sp : st.points) {
                    sp.x *= density_scale;
                    sp.y *= density_scale;
                    sp.p *= density_scale;
                }
            }
        }
    }


    private void init_bitmap() {
        log("Init bitmap start");

        if (screen_bm == null) {
            screen_bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            screen_canvas = new Canvas(screen_bm);
            sketchBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            sketchCanvas = new Canvas(sketchBitmap);
        }

        log("Init bitmap end");
        invalidate();
    }

    private boolean checkAnyStrokesOnScreen() {
        final Rect rectScreen = getScreenRect();
        for (Layer layer : vectorData) {
            if (layer.visible == false) {continue;}
            for (Stroke st : layer.strokes) {
                if (st.points.size() <= 1) {
                    continue;
                }
                final StrokePoint sp = st.points.get(0);
                float xp = absolute_to_screen(sp.x, this.bm_x, this.zoom, width);
                float yp = absolute_to_screen(sp.y, this.bm_y, this.zoom, height);
                for (int i = 1; i < st.points.size(); i++) {
                    final StrokePoint spNext = st.points.get(i);
                    float xc = absolute_to_screen(spNext.x, this.bm_x, this.zoom, width);
                    float yc = absolute_to_screen(spNext.y, this.bm_y, this.zoom, height);
                    if (segmentCrossesRect(rectScreen, xp, yp, xc, yc)) {
                        return true;
                    }
                    xp = xc;
                    yp = yc;
                }
            }
        }
        return false;
    }

    private void centerScreen(PointF centerScreen) {
        Layer activeLayer = getActiveLayer();
        if (activeLayer.strokes.size() > 0) {
            Stroke stroke =  activeLayer.strokes.get(0);
            if (stroke.points.size() > 0) {
                StrokePoint pointAbs = stroke.points.get(0);
                centerScreen.x = 1 * pointAbs.x;
                centerScreen.y = 1 * pointAbs.y;
            }
        }
    }

    private void renderV2(Canvas canvas, boolean erase, Rect screenRect) {
        if (canvas != null) {
            synchronized (object) {
                // draw background (transparent)
                if (erase) {
                    Log.i("MyApp", "drawColor TRANSPARENT" + screenRect);
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    if (!staticGrid) {
                        drawBackgroundGrid(canvas, bm_x, bm_y, zoom, screenRect, backgroundPattern, width, height, context, paint_grid_line);
                    }
                }
                switch (debugRenderer) {
                    case 0:
                        renderFull(canvas, erase, screenRect, vectorData, bm_x, bm_y, zoom, width, height, paint_path);
                        break;
                    case 5:
                    case 6:
                        renderSinglePath2(canvas, erase && invertedColors);
                        break;
                    case 7:
                        renderSinglePath3(canvas, erase && invertedColors);
                        if (debugDrawStrokeRects)
                            debugDrawStrokeRects(canvas);
                        break;
                    default:
                        renderSinglePath(canvas, erase && invertedColors, screenRect);
                        break;
                }
            }
        }
    }

    private void debugDrawStrokeRects(Canvas canvas) {
        for (Layer layer : vectorData) {
            if (layer.visible && layer.strokes.size() > 0) {
                RectF rect0 = absoluteToScreen(layer.strokes.get(0).getRect(null));
                RectF rect1;
                for (int i = 0; i < layer.strokes.size(); i++) {
                    rect1 = absoluteToScreen(layer.strokes.get(i).getRect(null));
                    canvas.drawLine(rect0.centerX(), rect0.centerY(), rect1.centerX(), rect1.centerY(), paint_debug_line);
                    canvas.drawRect(rect1, paint_debug_line);
                    canvas.drawCircle(rect1.centerX(), rect1.centerY(), 20, paint_debug_line);
                    rect0 = rect1;
                }
            }
        }
    }

    @NonNull
    private Rect getScreenRect() {
        return new Rect((int) (0 - pen_width * zoom), (int) (0 - pen_width * zoom),
                (int) (width + pen_width * zoom), (int) (height + pen_width * zoom));
    }

    private static void renderFull(Canvas canvas, boolean erase, Rect screenRect, List<Layer> vectorData, float bm_x, float bm_y, float zoom, int width, int height, Paint paint) {
        Matrix matrix = new Matrix();
        matrix.postScale(zoom, zoom);
        matrix.postTranslate(bm_x, bm_y);
        float p1, p2;
        float[] pArro0 = new float[2];
        float[] pArro1 = new float[2];
        for (Layer layer : vectorData) {
            if (!layer.visible) {
                continue;
            }

            for (int i = 0; i < layer.strokes.size(); i++) {
                Stroke stroke = layer.strokes.get(i);
                if (stroke.points.size() > 1) {
                    int color = Utils.getColor(stroke.c, false);
                    StrokePoint p0 = stroke.points.get(0);
                    matrix.mapPoints(pArro0, new float[]{p0.x, p0.y});
                    p1 = p0.p;
                    for (int j = 1; j < stroke.points.size(); j++) {
                        StrokePoint pab = stroke.points.get(j);
                        matrix.mapPoints(pArro1, new float[]{pab.x, pab.y});
                        p2 = pab.p;
                        if (segmentCrossesRect(screenRect, pArro0[0], pArro0[1], pArro1[0], pArro1[1])) {
                            draw_line2(canvas,
                                    pArro0[0], pArro0[1], p1,
                                    pArro1[0], pArro1[1], p2,
                                    stroke.w, color, paint, !erase, zoom);
                        }
                        pArro0[0] = pArro1[0];
                        pArro0[1] = pArro1[1];
                        p1 = p2;
                    }
                }
            }
        }
    }

    /**
     * Draw background grid
     *
     * @param context  App context
     * @param canvas   Canvas to draw
     * @param canvas_w Canvas width
     * @param canvas_h Canvas height
     */
    public static void drawBackgroundGrid2(Context context, Canvas canvas, int canvas_w, int canvas_h) {
        /* Determine current background pattern */
        int backgroundPattern = Utils.StrToInt(PreferenceManager.getDefaultSharedPreferences(context).getString("BackgroundPattern", "0"), 0);
        Paint paint = new Paint() {
            {
                setColor(context.getResources().getColor(R.color.backgroundGridColor));
                setStyle(Paint.Style.STROKE);
                setStrokeWidth(2f);
                setAntiAlias(true);
            }
        };
        drawBackgroundGrid(canvas, 0, 0, 1, new Rect(0, 0, canvas_w, canvas_h), backgroundPattern, canvas_w, canvas_h, context, paint);
    }

    /**
     * Draw the background grid according to user settings.
     *
     * @param canvas            Canvas to draw
     * @param bm_x              x position of the bitmap
     * @param bm_y              y position of the bitmap
     * @param zoom              zoom factor
     * @param screenRect        Region rectangle
     * @param backgroundPattern background pattern to render.
     * @param canvas_w          Canvas width
     * @param canvas_h          Canvas height
     * @param context           App context
     * @param paint             Paint with initial parameters
     */
    private static void drawBackgroundGrid(Canvas canvas, float bm_x, float bm_y, float zoom,
                                           Rect screenRect, int backgroundPattern,
                                           int canvas_w, int canvas_h, Context context, Paint paint) {
        if ((backgroundPattern == 0) || !(zoom >= 0.25))
            // 0: plain, no grid
            return;

        float x0 = absolute_to_screen(0, bm_x, zoom, canvas_w);
        float y0 = absolute_to_screen(0, bm_y, zoom, canvas_h);
        float delta = (float) Utils.convertMmToPixel(context, 5) * zoom;
        if ((backgroundPattern == 3) || (backgroundPattern == 5) || (backgroundPattern == 7)) {
            /* Increase distance to 10mm */
            delta *= 2;
        }
        float x = (float) Math.floor((float) screenRect.left / delta) + (x0 / delta) % 1;
        x *= delta;
        float y = (float) Math.floor((float) screenRect.top / delta) + (y0 / delta) % 1;
        y *= delta;
        while (x < screenRect.left) x += delta;
        while (y < screenRect.top) y += delta;

        float radius;
        float deltaX;
        float y_;
        float delta_;

        switch (backgroundPattern) {
            case 2:
                /* 5mm grid lines */
            case 3:
                /* 10mm grid lines */
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth((float) Utils.convertMmToPixel(context, 0.2) * zoom);
                for (; x < screenRect.right; x += delta)
                    canvas.drawLine(x, screenRect.top, x, screenRect.bottom, paint);
                for (; y < screenRect.bottom; y += delta)
                    canvas.drawLine(screenRect.left, y, screenRect.right, y, paint);
                break;
            case 4:
                /* 5mm grid dots */
            case 5:
                /* 10mm grid dots */
                paint.setStyle(Paint.Style.FILL);
                paint.setStrokeWidth(0);
                radius = (float) Utils.convertMmToPixel(context, 0.25) * zoom;
                for (; x < screenRect.right; x += delta)
                    for (y_ = y; y_ < screenRect.bottom; y_ += delta)
                        canvas.drawCircle(x, y_, radius, paint);
                break;
            case 6:
                /* hexagonal grid dots */
                paint.setStyle(Paint.Style.FILL);
                paint.setStrokeWidth(0);
                radius = (float) Utils.convertMmToPixel(context, 0.25) * zoom;
                // horizontal spacing of the columns
                deltaX = (float) (2.0 * Math.sqrt(0.75) * delta);
                x = (float) Math.floor((float) screenRect.left / deltaX) + (x0 / deltaX) % 1;
                x *= deltaX;
                while (x < screenRect.left) x += deltaX;
                // x is at the left border
                float x1 = x;
                for (; x < screenRect.right; x += deltaX) {
                    for (y_ = y; y_ < screenRect.bottom; y_ += delta)
                        canvas.drawCircle(x, y_, radius, paint);
                }
                // additional points, shifted by half the spacing in both directions
                delta_ = delta / 2;
                if (y - delta_ > screenRect.top)
                    y_ = y - delta_;
                else
                    y_ = y + delta_;
                if (x1 - deltaX / 2 > screenRect.left)
                    x1 = x1 - deltaX / 2;
                else
                    x1 = x1 + deltaX / 2;
                for (x = x1; x < screenRect.right; x += deltaX) {
                    for (y = y_; y < screenRect.bottom; y += delta) {
                        canvas.drawCircle(x, y, radius, paint);
                    }
                }
                break;
            case 7:
                /* rows */
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth((float) Utils.convertMmToPixel(context, 0.2) * zoom);
                for (; y < screenRect.bottom; y += delta)
                    canvas.drawLine(screenRect.left, y, screenRect.right, y, paint);
                break;
            case 8:
                /* Pairs of lines one spacing apart, repeated every fourth spacing */
                delta *= 4;
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth((float) Utils.convertMmToPixel(context, 0.2) * zoom);
                y = (float) Math.floor((float) screenRect.top / delta) + (y0 / delta) % 1;
                y *= delta;
                while (y < screenRect.top) y += delta;
                y_ = y;
                while (y_ < screenRect.bottom) {
                    canvas.drawLine(screenRect.left, y_, screenRect.right, y_, paint);
                    y_ += delta;
                }
                if (y - 3 * delta / 4 > screenRect.top)
                    y_ = y - delta;
                else
                    y_ = y + delta;
                for (; y_ < screenRect.bottom; y_ += delta) {
                    y = y_ + delta / 4;
                    canvas.drawLine(screenRect.left, y, screenRect.right, y, paint);
                }
            default:
                break;
        }
    }

    /**
     * Render all visible strokes as paths, skipping segments outside the clip region.
     *
     * @param canvas     Canvas to render to
     * @param screenRect Clip region
     */
    private void renderSinglePath(Canvas canvas, boolean erase, Rect screenRect) {
        if (canvas == null) return;
        float px1, py1, pw1, px2, py2, pw2;
        List<PointF> pringFwd = new ArrayList<>(), pringBck = new ArrayList<>();
        for (Layer layer : vectorData) {
            if (!layer.visible) continue;
            for (Stroke oStroke : layer.strokes) {
                if (oStroke.points.size() <= 1) continue;
                boolean hasStartPoint = false;
                StrokePoint p;
                /* Get first point and its width */
                p = oStroke.points.get(0);
                px1 = absolute_to_screen(p.x, bm_x, zoom, width);
                py1 = absolute_to_screen(p.y, bm_y, zoom, height);
                pw1 = pressureToWidth(p.p, oStroke.w, zoom);
                for (int i = 1; i < oStroke.points.size(); i++) {
                    p = oStroke.points.get(i);
                    px2 = absolute_to_screen(p.x, bm_x, zoom, width);
                    py2 = absolute_to_screen(p.y, bm_y, zoom, height);
                    pw2 = pressureToWidth(p.p, oStroke.w, zoom);
                    if (segmentCrossesRect(screenRect, px1, py1, px2, py2)) {
                        /* Draw or continue path */
                        if (!hasStartPoint) {
                            pathStartPoint(canvas, pringFwd, pringBck, px1, py1, pw1, px2, py2, pw2);
                            hasStartPoint = true;
                        }
                        pathIntermediatePoint(canvas, pringFwd, pringBck, px1, py1, pw1, px2, py2, pw2);
                    } else {
                        /* Stop path */
                        if (hasStartPoint) {
                            p = oStroke.points.get(i - 1);
                            pathEndPoint(canvas, pringFwd, pringBck,
                                    absolute_to_screen(p.x, bm_x, zoom, width),
                                    absolute_to_screen(p.y, bm_y, zoom, height),
                                    pressureToWidth(p.p, oStroke.w, zoom),
                                    px1, py1, pw1, oStroke.c, erase);
                            hasStartPoint = false;
                        }
                    }

                    px1 = px2;
                    py1 = py2;
                    pw1 = pw2;
                }

                if (hasStartPoint) {
                    p = oStroke.points.get(oStroke.points.size() - 2);
                    px1 = absolute_to_screen(p.x, bm_x, zoom, width);
                    py1 = absolute_to_screen(p.y, bm_y, zoom, height);
                    pw1 = pressureToWidth(p.p, oStroke.w, zoom);

                    p = oStroke.points.get(oStroke.points.size() - 1);
                    px2 = absolute_to_screen(p.x, bm_x, zoom, width);
                    py2 = absolute_to_screen(p.y, bm_y, zoom, height);
                    pw2 = pressureToWidth(p.p, oStroke.w, zoom);

                    /* Stop path */
                    pathEndPoint(canvas, pringFwd, pringBck, px1, py1, pw1, px2, py2, pw2, oStroke.c, erase);
                }
            }
        }
    }

    private void renderSinglePath2(Canvas canvas, boolean selected) {
        if(canvas == null)
            return;

        Matrix matrix = new Matrix();
        matrix.postScale(zoom, zoom, 0,0);
        matrix.postTranslate(bm_x + width/2, bm_y + height/2);

        List<PointF> ns1 = new ArrayList<PointF>();
        List<PointF> ns2 = new ArrayList<PointF>();

        for(Layer layer : vectorData) {
            if(!layer.visible)
                continue;

            for (int s = 0; s < layer.strokes.size(); s++) {
                Stroke stroke = (Stroke) layer.strokes.get(s);
                if(stroke.points.size() <= 1)
                    continue;

                if (!stroke.tmpCalculate) {

                    calcNsAndPs(stroke);

                    ns1.clear();
                    ns2.clear();

                    StrokePoint fromPoint = (StrokePoint) stroke.points.get(0);
                    float radius = fromPoint.p * stroke.w;
                    float alpha = fromPoint.na;


                    float p1_x = fromPoint.x - (float) (radius * Math.cos(alpha));
                    float p1_y = fromPoint.y - (float) (radius * Math.sin(alpha));
                    ns1.add(new PointF(p1_x, p1_y));

                    for (int i = 1; i < stroke.points.size(); i++) {
                        StrokePoint p = stroke.points.get(i);

                        ns1.add(new PointF(fromPoint.n1.x, fromPoint.n1.y));
                        ns2.add(new PointF(fromPoint.n2.x, fromPoint.n2.y));

                        ns1.add(new PointF(p.p1.x, p.p1.y));
                        ns2.add(new PointF(p.p2.x, p.p2.y));

                        // sharp turn: add an extra outline point on the outer side
                        if (Math.abs(p.pa - p.na) >= Math.PI / 2) {
                            float radius2 = p.p * stroke.w;
                            float angle2 = (float) ((p.pa + p.na + Math.PI) / 2);
                            if (p.pa < p.na - Math.PI)
                                angle2 += Math.PI;

                            if(p.pa < p.na - Math.PI) {
                                ns1.add(new PointF(p.x + (float) (radius2 * Math.cos(angle2)), p.y + (float) (radius2 * Math.sin(angle2))));
                            } else {
                                ns2.add(new PointF(p.x - (float) (radius2 * Math.cos(angle2)), p.y - (float) (radius2 * Math.sin(angle2))));
                            }
                        }

                        fromPoint = p;
                    }



                    stroke.tmpPath = new Path();

                    PointF p = ns1.get(0);
                    stroke.tmpPath.moveTo(p.x, p.y);

                    for (int q = 1; q < ns1.size(); q++) {
                        PointF g1 = ns1.get(q);
                        stroke.tmpPath.lineTo(g1.x, g1.y);
                    }

                    for (int q = ns2.size() - 1; q >= 0; q--) {
                        PointF g1 = ns2.get(q);
                        stroke.tmpPath.lineTo(g1.x, g1.y);
                    }

                    stroke.tmpPath.close();

                    stroke.tmpCalculate = true;
                }



                if(stroke.tmpPath != null) {

                    paint_path.setColor(Utils.getColor(stroke.c, selected));

                    Path transformedPath = new Path(stroke.tmpPath);
                    transformedPath.transform(matrix);

                    canvas.drawPath(transformedPath, paint_path);
                }


            }


            if(debugRenderer == 6) {
                float radius = 0.5f * zoom;

                for (int s = 0; s < layer.strokes.size(); s++) {
                    Stroke stroke = (Stroke) layer.strokes.get(s);
                    if (stroke.points.size() <= 1)
                        continue;

                    for (StrokePoint p : stroke.points) {
                        canvas.drawCircle(absolute_to_screen(p.x, bm_x, zoom, width), absolute_to_screen(p.y, bm_y, zoom, height), pressureToWidth(p.p, stroke.w, zoom), paint_debug_line3);

                        if (p.n1 != null && p.n2 != null) {
                            canvas.drawCircle(absolute_to_screen(p.n1.x, bm_x, zoom, width), absolute_to_screen(p.n1.y, bm_y, zoom, height), radius, paint_debug_line2);
                            canvas.drawLine(absolute_to_screen(p.n1.x, bm_x, zoom, width), absolute_to_screen(p.n1.y, bm_y, zoom, height), absolute_to_screen(p.n2.x, bm_x, zoom, width), absolute_to_screen(p.n2.y, bm_y, zoom, height), paint_debug_line4);
                        }

                        if (p.p1 != null && p.p2 != null) {
                            canvas.drawCircle(absolute_to_screen(p.p1.x, bm_x, zoom, width), absolute_to_screen(p.p1.y, bm_y, zoom, height), radius, paint_debug_line2);
                            canvas.drawLine(absolute_to_screen(p.p1.x, bm_x, zoom, width), absolute_to_screen(p.p1.y, bm_y, zoom, height), absolute_to_screen(p.p2.x, bm_x, zoom, width), absolute_to_screen(p.p2.y, bm_y, zoom, height), paint_debug_line4);
                        }

                        if (p.n1 != null && p.n2 != null && p.p1 != null && p.p2 != null) {
                            canvas.drawLine(
                                    absolute_to_screen(p.p1.x, bm_x, zoom, width), absolute_to_screen(p.p1.y, bm_y, zoom, height),
                                    absolute_to_screen(p.n1.x, bm_x, zoom, width), absolute_to_screen(p.n1.y, bm_y, zoom, height),
                                    paint_debug_line2);

                            canvas.drawLine(
                                    absolute_to_screen(p.p2.x, bm_x, zoom, width), absolute_to_screen(p.p2.y, bm_y, zoom, height),
                                    absolute_to_screen(p.n2.x, bm_x, zoom, width), absolute_to_screen(p.n2.y, bm_y, zoom, height),
                                    paint_debug_line4);
                        }


                        canvas.drawText(String.format("%s _ %s _ %s / %s",
                                Utils.printFloat(Math.toDegrees(p.pa), 0),
                                Utils.printFloat(Math.toDegrees(p.na), 0),
                                Utils.printFloat(Math.toDegrees(p.pa - p.na), 0),
                                Math.abs(p.pa - p.na) >= Math.PI / 2 ? (p.pa < p.na - Math.PI ? "turn left" : "turn right") : "-"
                                ), absolute_to_screen(p.x, bm_x, zoom, width), absolute_to_screen(p.y, bm_y, zoom, height), paint_debug_text);

                        if(Math.abs(p.pa - p.na) >= Math.PI / 2) {
                            float angle = (float)((p.pa + p.na + Math.PI) / 2);
                            if(p.pa < p.na - Math.PI)
                                angle += Math.PI;
                            float radius2 = p.p * stroke.w;
                            float px = (float)(radius2 * Math.cos(angle));
                            float py = (float)(radius2 * Math.sin(angle));

                            canvas.drawCircle(absolute_to_screen(p.x + px, bm_x, zoom, width), absolute_to_screen(p.y + py, bm_y, zoom, height), radius, paint_debug_line2);

                            canvas.drawText(String.format("%s / %s / %s / %s",
                                    Utils.printFloat(Math.toDegrees(angle), 0),
                                    Utils.printFloat(Math.toDegrees(radius2), 0),
                                    Utils.printFloat(Math.toDegrees(px), 0),
                                    Utils.printFloat(Math.toDegrees(py), 0)
                            ), absolute_to_screen(p.x, bm_x, zoom, width), 50 + absolute_to_screen(p.y, bm_y, zoom, height), paint_debug_text);
                        }
                    }

                    StrokePoint prevPoint = (StrokePoint) stroke.points.get(0);
                    for (int i = 1; i < stroke.points.size(); i++) {
                        StrokePoint p = (StrokePoint) stroke.points.get(i);
                        float px = absolute_to_screen(prevPoint.x, bm_x, zoom, width);
                        float py = absolute_to_screen(prevPoint.y, bm_y, zoom, height);

                        canvas.drawLine(px, py, absolute_to_screen(p.x, bm_x, zoom, width), absolute_to_screen(p.y, bm_y, zoom, height), paint_debug_line3);
                        canvas.drawLine(absolute_to_screen(prevPoint.n1.x, bm_x, zoom, width), absolute_to_screen(prevPoint.n1.y, bm_y, zoom, height),
                                absolute_to_screen(p.p1.x, bm_x, zoom, width), absolute_to_screen(p.p1.y, bm_y, zoom, height),
                                paint_debug_line);
                        canvas.drawLine(absolute_to_screen(prevPoint.n2.x, bm_x, zoom, width), absolute_to_screen(prevPoint.n2.y, bm_y, zoom, height),
                                absolute_to_screen(p.p2.x, bm_x, zoom, width), absolute_to_screen(p.p2.y, bm_y, zoom, height),
                                paint_debug_line);

                        prevPoint = p;

                    }
                }
            }
        }
    }

    private void renderSinglePath3(Canvas canvas, boolean selected) {

        Log.i("MyApp", "renderSinglePath3");

        if(canvas == null)
            return;

        for(Layer layer : vectorData) {
            if(!layer.visible)
                continue;

            for (int s = 0; s < layer.strokes.size(); s++) {
                Stroke stroke = (Stroke) layer.strokes.get(s);
                paint_path.setColor(Utils.getColor(stroke.c, selected));
                renderStroke3(canvas, stroke, paint_path, null);
            }
        }
    }

    private void renderStroke3(Canvas canvas, Stroke stroke, Paint paint, Matrix matrix) {
        if (stroke.points.size() <= 1)
            return;

        if (!stroke.tmpCalculate) {
            stroke.tmpPath = new Path();
            stroke.calcPoints(stroke.tmpPath);
            stroke.tmpCalculate = true;
        }

        if(stroke.tmpPath == null)
            return;

        Path renderPath = new Path(stroke.tmpPath);

        if(matrix == null) {
            renderPath.transform(matrixFine);
        } else {
            Matrix m = new Matrix(matrixFine);
            m.postConcat(matrix);
            renderPath.transform(m);
        }

        canvas.drawPath(renderPath,paint);
    }


    // Computes segment angles and the offset points on both sides of each segment end.
    private static void calcNsAndPs(Stroke stroke) {
        StrokePoint prevPoint = (StrokePoint)stroke.points.get(0);
        float prev_x = prevPoint.x;
        float prev_y = prevPoint.y;
        float prev_radius = prevPoint.p * stroke.w;

        for(int i = 1; i < stroke.points.size(); i++) {
            StrokePoint p = stroke.points.get(i);

            float curr_x = p.x;
            float curr_y = p.y;
            float curr_radius = p.p * stroke.w;

            float p_angle = (float)(Math.atan2(curr_y - prev_y, curr_x - prev_x) + Math.PI * 2);
            p_angle = (float)(p_angle % (Math.PI * 2));

            prevPoint.na = p_angle;
            p.pa = p_angle;

            float n_angle = (float)(p_angle - Math.PI / 2);

            float x1 = (float)(prev_radius * Math.cos(n_angle));
            float y1 = (float)(prev_radius * Math.sin(n_angle));

            float x2 = (float)(curr_radius * Math.cos(n_angle));
            float y2 = (float)(curr_radius * Math.sin(n_angle));

            prevPoint.n1 = new PointF(prev_x - x1, prev_y - y1);
            prevPoint.n2 = new PointF(prev_x + x1, prev_y + y1);

            p.p1 = new PointF(curr_x - x2, curr_y - y2);
            p.p2 = new PointF(curr_x + x2, curr_y + y2);

            prevPoint = p;

            prev_x = curr_x;
            prev_y = curr_y;
            prev_radius = curr_radius;


        }
    }
    private static void generateSVG2(File file, List<Layer> vectorData, RectF rect)
        {
            BufferedWriter writer = null;
            try {
                writer = new BufferedWriter(new FileWriter(file));
                float f_width = rect.right - rect.left;
                float f_height = rect.bottom - rect.top;
                float f_left = -rect.left;
                float f_top = -rect.top;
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
                        if (stroke.points.size() <= 1){continue;}
                        if (!stroke.tmpCalculate){
                            VectorDrawableView2.calcNsAndPs(stroke);
                        }
                        list1.clear();
                        list2.clear();
                        StrokePoint p0 = stroke.points.get(0);
                        half_w_strk = p0.p*stroke.w;
                        v1 = (float)(half_w_strk * Math.cos(p0.na));
                        v2 = (float)(half_w_strk * Math.sin(p0.na));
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
                                angle = (float)((p0.pa + p0.na + Math.PI) / 2.0);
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
                        PointF tmp = list1.get(0);
                        writer.write(String.format(Utils.LCLFMT, "M%f,%f ", tmp.x+f_left,tmp.y+f_top));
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
            } catch (IOException e) {
                Log.e("MyApp", "saveStrToFile error: " + e.getMessage());
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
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
                listLeft.add(0, new PointF(x0+half_w_strk_cos, y0-half_w_strk_sin));
            }
        }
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
                if (listLeft.size() >= 3 && listRight.size() >= 3) {
                    a2 = y0 - (listLeft.get(listLeft.size() - 3).y + listRight.get(listRight.size() - 3).y) / 2f;
                    a3 = x0 - (listLeft.get(listLeft.size() - 3).x + listRight.get(listRight.size() - 3).x) / 2f;
                    screen.drawText(Utils.printFloat(Math.toDegrees(a1 - (float) Math.atan2(a2, a3)),0), x0, y0, paint_debug_text);
                }
            }
        }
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

                    if (startPointInRect && endPointInRect){
                        linesToDraw.add(new PointF(point_start.x, point_start.y));
                        linesToDraw.add(new PointF(point_end.x, point_end.y));
                    }

                }
            }

            // order each pair by angle around the center, swapping the points in place
            for (int i = 0; i + 1 < linesToDraw.size(); i+=2){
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

    private boolean checkIntersectionsFilter(Rect rect, PointF p1, float x2, float y2, PointF pos) {
        boolean found;
        if (y2 < rect.top) {
            found = checkIntersections(x2, y2, p1, rect.left, rect.top, rect.right, rect.top, pos);
        } else if (y2 > rect.bottom) {
            found = checkIntersections(x2, y2, p1, rect.left, rect.bottom, rect.right, rect.bottom, pos);
        } else {
            found = false;
        }
        if (!found) {
            if (x2 < rect.left) {
                found = checkIntersections(x2, y2, p1, rect.left, rect.top, rect.left, rect.bottom, pos);
            } else if (x2 > rect.right) {
                found = checkIntersections(x2, y2, p1, rect.right, rect.top, rect.right, rect.bottom, pos);
            }
        }
        return found;
    }

    private boolean checkIntersections(float x1, float y1, PointF p1, float x3, float y3, float x4, float y4, PointF pos) {
        return Utils.getLineIntersection(
                p1.x, p1.y,
                x1, y1,
                x3, y3,
                x4, y4,
                pos);
    }

    private boolean pointInsideRect(Rect rect, PointF p) {
        return rect.left < p.x && p.x < rect.right &&
                rect.top < p.y && p.y < rect.bottom;
    }

    private float calcAngle(PointF p1, PointF p2) {
        float d = (float) Math.atan2(p1.y - p2.y, p1.x - p2.x);
        return d < 0 ? (float) (d + 2 * Math.PI) : d;
    }

    private boolean segmentCrossesRect(Rect rect, PointF p1, PointF p2) {
        return rect.left < p1.x && p1.x < rect.right &&
                rect.top < p1.y && p1.y < rect.bottom ||
                rect.left < p2.x && p2.x < rect.right &&
                        rect.top < p2.y && p2.y < rect.bottom;
    }

    private static boolean segmentCrossesRect(Rect rect, float p1x, float p1y, float p2x, float p2y) {
        // Check if segment lies entirely on one side of the rectangle
        if ((p1x < rect.left && p2x < rect.left) || (rect.right < p1x && rect.right < p2x) ||
            (p1y < rect.top && p2y < rect.top) || (rect.bottom < p1y && rect.bottom < p2y))
            return false;
        // Check if rectangle includes any segment end point
        if (rect.left <= p1x && p1x <= rect.right && rect.top <= p1y  && p1y <= rect.bottom ||
            rect.left <= p2x && p2x <= rect.right && rect.top <= p2y  && p2y <= rect.bottom)
            return true;
        // Check intersections with rectangle lines: top, left, bottom, right in that order
        return Utils.getLineIntersection(p1x, p1y, p2x, p2y, rect.left, rect.top, rect.right, rect.top, null) ||
               Utils.getLineIntersection(p1x, p1y, p2x, p2y, rect.left, rect.top, rect.left, rect.bottom, null) ||
               Utils.getLineIntersection(p1x, p1y, p2x, p2y, rect.left, rect.bottom, rect.right, rect.bottom, null) ||
               Utils.getLineIntersection(p1x, p1y, p2x, p2y, rect.right, rect.top, rect.right, rect.bottom, null);
    }

    private int segmentCrossesRectEraser(Rect rect, float p1x, float p1y, float p2x, float p2y, PointF pos1, PointF pos2) {
        // Check if segment lies entirely on one side of the rectangle
        if ((p1x < rect.left && p2x < rect.left) || (rect.right < p1x && rect.right < p2x) ||
            (p1y < rect.top && p2y < rect.top) || (rect.bottom < p1y && rect.bottom < p2y))
            return 1;
        // Check if rectangle includes any segment end point
        boolean inside_p1 = rect.left <= p1x && p1x <= rect.right && rect.top <= p1y  && p1y <= rect.bottom;
        boolean inside_p2 = rect.left <= p2x && p2x <= rect.right && rect.top <= p2y  && p2y <= rect.bottom;
        if (inside_p1 && inside_p2)
            return 2;
        if (inside_p1) {
            // remove first point (p1)  keep second point (p2)
            segmentCrossesRectOnce(rect, p1x, p1y, p2x, p2y, pos2);
            return 3;
        }
        if (inside_p2) {
            // remove end point (p2)   keep first point (p1)
            segmentCrossesRectOnce(rect, p1x, p1y, p2x, p2y, pos1);
            return 4;
        }
        if (segmentCrossesRectTwice(rect, p1x, p1y, p2x, p2y, pos1, pos2))
            return 5;

        return 1;
    }

    private void segmentCrossesRectOnce(Rect rect, float p1x, float p1y, float p2x, float p2y, PointF pos) {
        if (!Utils.getLineIntersection(p1x, p1y, p2x, p2y, rect.left, rect.top, rect.right, rect.top, pos) &&
            !Utils.getLineIntersection(p1x, p1y, p2x, p2y, rect.left, rect.top, rect.left, rect.bottom, pos) &&
            !Utils.getLineIntersection(p1x, p1y, p2x, p2y, rect.left, rect.bottom, rect.right, rect.bottom, pos)) {
            Utils.getLineIntersection(p1x, p1y, p2x, p2y, rect.right, rect.top, rect.right, rect.bottom, pos);
        }
    }

    private boolean segmentCrossesRectTwice(Rect rect, float p1x, float p1y, float p2x, float p2y, PointF pos1, PointF pos2) {
        int cnt = 0;
        if (Utils.getLineIntersection(p1x, p1y, p2x, p2y, rect.left, rect.top, rect.right, rect.top, pos1)) {
            cnt++;
        }
        if (Utils.getLineIntersection(p1x, p1y, p2x, p2y, rect.left, rect.top, rect.left, rect.bottom, pos2)) {
            if (cnt == 0) {
                pos1.set(pos2);
            }
            cnt++;
        }
        if (cnt < 2 && Utils.getLineIntersection(p1x, p1y, p2x, p2y, rect.left, rect.bottom, rect.right, rect.bottom, pos2)) {
            if (cnt == 0) {
                pos1.set(pos2);
            }
            cnt++;
        }
        if (cnt < 2 && Utils.getLineIntersection(p1x, p1y, p2x, p2y, rect.right, rect.top, rect.right, rect.bottom, pos2)) {
            cnt++;
        }

        if (cnt > 0) {
            if (Math.hypot((double) (p1x - pos1.x), (double) (p1y - pos1.y)) > Math.hypot((double) (p1x - pos2.x), (double) (p1y - pos2.y))) {
                PointF tmp = new PointF();
                tmp.set(pos1);
                pos1.set(pos2);
                pos2.set(tmp);
            }
            return true;
        }
        return false;
    }

    private PointF getPoint(StrokePoint p) {
        return new PointF(
        absolute_to_screen(p.x, bm_x, zoom, width),
        absolute_to_screen(p.y, bm_y, zoom, height));
    }

//--- Undo

    public class UndoStroke implements UndoAction {
        private final Stroke stroke;
        private final Layer layer;

        UndoStroke(Layer layer, Stroke stroke) {
            this.layer = layer;
            this.stroke = stroke;
        }

        @Override
        public void undo() {
            if (layer.strokes.indexOf(stroke) >= 0)
                layer.strokes.remove(stroke);
            else
                removeById(layer.strokes, stroke.tmpEraseId);
        }

        @Override
        public void redo() {
            layer.strokes.add(stroke);
        }
    }

    public class UndoAddLayer implements UndoAction {
        private final Layer layer;
        private final int index;

        UndoAddLayer(Layer layer, int index) {
            this.layer = layer;
            this.index = index;
        }

        @Override
        public void undo() {
            deleteLayer(false);
        }

        @Override
        public void redo() {
            addLayer(false, layer, index);
        }
    }

    public class UndoDeleteLayer implements UndoAction {
        private final List<Layer> vectorData;
        private final Layer layer;
        private final int index;

        UndoDeleteLayer(List<Layer> vectorData, Layer layer) {
            this.vectorData = vectorData;
            this.layer = layer;
            index = vectorData.indexOf(layer);
        }

        @Override
        public void undo() {
            addLayer(false, layer, index);
        }

        @Override
        public void redo() {
            deleteLayer(false);
        }
    }

    private static void drawLine3(Canvas canvas, Stroke s, Paint paint, Matrix matrix) {
        Path path = new Path();
        s.calcPoints2(path);
        path.transform(matrix);
        paint.setColor(s.c);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawPath(path, paint);
    }

    private static void draw_line2(Canvas canvas, float x1, float y1, float p1, float x2, float y2, float p2,
                                   float pen_width, int color, Paint drawPaint, boolean drawCircles, float zoom)
    {
        drawPaint.setColor(color);
        if (zoom < 0.5) {
            // very small, one pixel
            drawPaint.setStrokeWidth(pressureToWidth(p2, pen_width, zoom)*2);
            canvas.drawLine(x1, y1, x2, y2, drawPaint);
        } else {
            Path path = new Path();
            double alpha = Math.atan2(y1-y2, x1-x2);
            double r2 = pressureToWidth(p2, pen_width, zoom);
            double r1 = pressureToWidth(p1, pen_width, zoom);
            double sx2a = x2 - r2 * Math.sin(alpha);
            double sy2a = y2 + r2 * Math.cos(alpha);
            double sx2b = x2 + r2 * Math.sin(alpha);
            double sy2b = y2 - r2 * Math.cos(alpha);
            double sx1a = x1 + r1 * Math.sin(alpha);
            double sy1a = y1 - r1 * Math.cos(alpha);
            double sx1b = x1 - r1 * Math.sin(alpha);
            double sy1b = y1 + r1 * Math.cos(alpha);
            path.moveTo((float)sx2a, (float)sy2a);
            path.lineTo((float)sx2b, (float)sy2b);
            path.lineTo((float)sx1a, (float)sy1a);
            path.lineTo((float)sx1b, (float)sy1b);
            path.close();
            canvas.drawPath(path, drawPaint);
            canvas.drawCircle(x2, y2, (float) r2, drawPaint);
            canvas.drawCircle(x1, y1, (float) r1, drawPaint);
        }
    }

    private void record_line(float x2, float y2, float pressure, int phase, boolean drawingNow) {
        if (phase == 0) {
            curStroke = new Stroke(pen_width, color_foreground);
        }

        last2_draw_x1 = x2;
        last2_draw_y1 = y2;
        last2_draw_p = pressure;
        if (curStroke != null) {
            curStroke.points.add(new StrokePoint(
                    screen_to_absolute(x2, bm_x, zoom, width),
                    screen_to_absolute(y2, bm_y, zoom, height),
                    pressure));

            if (phase != 1) {
                if (drawingNow) {
                    drawLine3(sketchCanvas, curStroke, paint_path, matrixFine);
                }
            } else {
                sketchCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            }

            if (phase == 1) {
                float tolerance = density_scale / 16f;
                if (!simplificationDisabled) {
                    simplify(curStroke, tolerance);
                }
                final Layer activeLayer = getActiveLayer();
                activeLayer.strokes.add(curStroke);
                undoManager.addAction(new UndoStroke(activeLayer, curStroke));
                curStroke = null;
            }
        }
        last_x1 = x2;
        last_y1 = y2;
    }

    private void simplify(Stroke stroke, double tolerance) {
        StrokePoint[] newPoints = new Simplify<StrokePoint>(new StrokePoint[0], strokePointExtractor)
                .simplify((StrokePoint[]) stroke.points.toArray(new StrokePoint[0]), tolerance, false);
        stroke.points.clear();
        stroke.points.addAll(Arrays.asList(newPoints));
    }

    private void expandDirtyRect(float x, float y, float pressure, boolean firstPoint, RectF dirtyRect) {
        final float penExtension = pressureToWidth(pressure, pen_width, zoom);
        if (x - penExtension < dirtyRect.left || firstPoint) {
            dirtyRect.left = x - penExtension;
        }
        if (dirtyRect.right < x + penExtension || firstPoint) {
            dirtyRect.right = x + penExtension;
        }
        if (y - penExtension < dirtyRect.top || firstPoint) {
            dirtyRect.top = y - penExtension;
        }
        if (dirtyRect.bottom < y + penExtension || firstPoint) {
            dirtyRect.bottom = y + penExtension;
        }
    }

    private void activatePenState(PenState penState) {
        color_foreground = penState.color;
        requestedPenWidth = penState.requestedWidth;
        correctPenWidth();

        eraser_active = penState.eraserActive;
        eraserSoft = penState.eraserSoft;

        if (eraser_active) {
            paint_path_record.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            paint_path_record.setXfermode(null);
        }

        setMode(1);
    }

    public void setPen(int color, float penWidth) {
        lastPen = new PenState(color, penWidth, false, eraserSoft);
        activatePenState(lastPen);
    }

    public void changePenOfSelection(int color, float strokeWidth) {
        undoManager.addAction(new UndoChangeColor(getActiveLayer(), selectedStrokes, color, strokeWidth));
        for (Stroke s: selectedStrokes) {
            s.w = strokeWidth;
            s.c = color;
        }
    }

    private void correctPenWidth() {
        pen_width = (int) requestedPenWidth;
    }

    public void setEraser(float eraserWidth, boolean soft) {
        lastEraser = new PenState(color_background, eraserWidth, true, soft);
        lastEraser.save(prefs);
        activatePenState(lastEraser);
    }

    private void print_debug_info() {
        if (display_debug_info < 5) return;

        debug_text = String.format(Utils.LCLFMT, "bm[%.0f, %.0f, %.3f] d[%d] p[%d/%d/%d] %s", bm_x, bm_y, zoom, debug_update_delay, strokesNumber, linesDrawn, linesTotal, debug_text1);

        Rect bounds = new Rect();
        paint_text.getTextBounds(debug_text, 0, debug_text.length(), bounds);
        bounds.top += debug_text_bottom;
        bounds.bottom += debug_text_bottom;
        bounds.left += debug_text_left;
        bounds.right += debug_text_left;
        invalidate(bounds);
    }

    // return distance between two points
    private double calculate_distance(double x1, double y1, double x2, double y2) {
        double dx = x2-x1;
        double dy = y2-y1;
        double dist_sq = dx*dx+dy*dy;
        return Math.sqrt(dist_sq);
    }

    private double angleBetween( double x1, double y1, double x2, double y2, double x3, double y3) {
        double angle1 = Math.atan2( x1 - x2, y1 - y2);
        double angle2 = Math.atan2(x3 - x2, y3 - y2);
        return Math.toDegrees( angle1 - angle2);
    }

//--- profiling / logging

    void log(String msg) {
        log(msg, true);
    }

    long log(String msg, boolean showDelta) {
        if (start_time == 0)
            start_time = System.currentTimeMillis();

        long delay = System.currentTimeMillis() - start_time;
        Log.d("MyApp", showDelta ? String.format(Utils.LCLFMT, "%s [%d]", msg, delay) : msg);
        start_time = System.currentTimeMillis();

        return delay;
    }

    private Layer getActiveLayer() {
        if (activeLayer == null && vectorData.size() > 0)
                activeLayer = vectorData.get(vectorData.size() - 1);
        return activeLayer;
    }

    private int getActiveLayerIndex() {
        return vectorData.indexOf(activeLayer);
    }

    private void setActiveLayer(Layer layer) {
        setActiveLayer(vectorData.indexOf(layer));
    }

    private void setActiveLayer(int index) {
        if (vectorData.size() == 0) {
            activeLayer = null;
            return;
        }
        if (index < 0 || index >= vectorData.size()) {
            index = 0;
        }
        if (getActiveLayerIndex() != index) {
            fix_drag_selection();
            invalidate();
            activeLayer = vectorData.get(index);
            if (display_debug_info >= 5 && vectorData.size() > 1) {
                Toast.makeText(context, "Layer selected: " + getActiveLayer().name, Toast.LENGTH_LONG).show();
            }
        }
        if (layersPanel != null)
            layersPanel.selectLayer(getActiveLayerIndex());
    }

    public void addLayer() {
        addLayer(true, null, -1);
    }

    public void addLayer(boolean recordUndo, Layer layer, int index) {
        if (layer == null) {
            layer = new Layer();
            int activeLayerIdx = vectorData.indexOf(getActiveLayer());
            if (0 < activeLayerIdx && activeLayerIdx < vectorData.size() - 1)
                vectorData.add(activeLayerIdx + 1, layer);  // Insert layer in the middle
            else
                vectorData.add(layer);  // Append layer in the end

            int maxIdx = 0;
            for (Layer l : vectorData) {
                if (l.name.indexOf("Layer ") == 0) {
                    int idx = Utils.IntToStr(l.name.substring(6));
                    if (maxIdx < idx) {
                        maxIdx = idx;
                    }
                }
            }
            layer.name = "Layer " + (maxIdx + 1);
            if (recordUndo)
                undoManager.addAction(new UndoAddLayer(layer, vectorData.indexOf(layer)));
        } else {
            vectorData.add(index, layer);
        }
        setActiveLayer(vectorData.indexOf(layer));
        if (display_debug_info >= 5 && vectorData.size() > 1) {
            Toast.makeText(context, "Layer added and selected: " + layer.name, Toast.LENGTH_LONG).show();
        }
        if (layersPanel != null)
            layersPanel.updateList(vectorData);
    }

    public void deleteLayer() {
        deleteLayer(true);
    }

    public void deleteLayer(boolean recordUndo) {
        if (vectorData.size() > 1) {
            final String deletedLayerName = getActiveLayer().name;
            if (recordUndo)
                undoManager.addAction(new UndoDeleteLayer(vectorData, getActiveLayer()));
            int idx = vectorData.indexOf(getActiveLayer());
            vectorData.remove(getActiveLayer());
            setActiveLayer(idx);
            if (display_debug_info >= 5) {
                String msg = "Layer deleted: " + deletedLayerName + ", Layer selected: " + getActiveLayer().name;
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
            renderScreen();
        } else {
            Toast.makeText(context, "Last layer can't be deleted", Toast.LENGTH_LONG).show();
        }
        if (layersPanel != null)
            layersPanel.updateList(vectorData);
    }

    public void selectNextLayer() {
        int idx = vectorData.indexOf(getActiveLayer());
        setActiveLayer(idx + 1);
        if (display_debug_info >= 5 && vectorData.size() > 1) {
            Toast.makeText(context, "Layer selected: " + getActiveLayer().name, Toast.LENGTH_LONG).show();
        }
    }

    public void hideShowLayer() {
        activeLayer.visible = !activeLayer.visible;
        if (display_debug_info >= 5) {
            Toast.makeText(context, "Layer " + (activeLayer.visible ? "displayed" : "hidden") + ": " + getActiveLayer().name, Toast.LENGTH_LONG).show();
        }
        renderScreen();
    }

    public void switchLayerVisibility(int layerIdx, boolean visible) {
        switchLayerVisibility(true, layerIdx, visible);
    }


     public class UndoLayerVisibility implements UndoAction {

        private final int index;
        private final boolean visible;

        UndoLayerVisibility(int index, boolean visible) {
            this.index = index;
            this.visible = visible;
        }


        @Override
        public void undo() {
            switchLayerVisibility(false, index,!visible);
        }

        @Override
        public void redo() {
            switchLayerVisibility(false, index,visible);
        }
    }

    public void switchLayerVisibility(boolean newAction, int index, boolean visible) {
        if(index<vectorData.size()) {

            if(getActiveLayerIndex()==index) {
                fix_drag_selection();
            }

            Layer layer = vectorData.get(index);
            layer.visible = visible;

            if(newAction) {
                undoManager.addAction(new UndoLayerVisibility(index, visible));
            } else {
                if(layersPanel!=null) {
                    layersPanel.updateList(vectorData);
                }
            }
            if(display_debug_info>=5) {
                Toast.makeText(context, "Layer " + ((layer.visible)?"displayed":"hidden") + ": " + layer.name, Toast.LENGTH_LONG ).show();
            }

            renderScreen();
        }
    }

    private void moveLayer(boolean doThemUp) {
        int activeIndex = getActiveLayerIndex();

        int index = doThemUp?0:-1;

        int i = activeIndex+index;
        if(0<=i && i+1 < vectorData.size()) {
            Collections.rotate(vectorData.subList(i,i+2), -1);

            if(layersPanel!=null) {
                layersPanel.updateList(vectorData);

                int newIndex = activeIndex + (doThemUp ? 1 : -1);
                layersPanel.selectLayer(newIndex);
            }

            renderScreen();
        }
    }

    public void moveLayerUp() {
        moveLayer(true);
    }

    public void moveLayerDown() {
        moveLayer(false);
    }

    public class UndoMoveLayers implements UndoAction {
        private final int oldIndex;
        private final int newIndex;

        UndoMoveLayers(int oldIndex, int newIndex) {
            this.oldIndex = oldIndex;
            this.newIndex = newIndex;
        }

        @Override
        public void undo() {
            moveLayers(false, newIndex, oldIndex);
        }

        @Override
        public void redo() {
            moveLayers(false, oldIndex, newIndex);
        }
    }

    private void moveLayers(int fromIndex, int toIndex) {
        moveLayers(true, fromIndex, toIndex);
    }

    private void moveLayers(boolean newAction, int fromIndex, int toIndex) {
        if(newAction) {
            undoManager.addAction(new UndoMoveLayers(fromIndex, toIndex));
        }
        int activeIndex = getActiveLayerIndex();

        Log.d("MyApp", String.format(Utils.LCLFMT, "layers %d --> %d /// %d", fromIndex, toIndex, activeIndex));

        Layer layer = vectorData.get(fromIndex);
        vectorData.remove(fromIndex);
        vectorData.add(toIndex, layer);

        if(layersPanel != null) {
            if(fromIndex == activeIndex) {
                Log.d("MyApp", "active layer moved");
                layersPanel.selectLayer(toIndex);
            }
            else
            if(fromIndex < activeIndex && activeIndex <= toIndex) {
                Log.d("MyApp", "layers moved through active layer down");
                layersPanel.selectLayer(activeIndex - 1);
            }
            else
            if(toIndex <= activeIndex && activeIndex < fromIndex) {
                Log.d("MyApp", "layers moved through active layer up");
                layersPanel.selectLayer(activeIndex + 1);
            }
            else {
                Log.d("MyApp", "layers moved on one side");
            }

        }

        renderScreen();
    }
    protected void report_zoom_to_parent(float new_zoom) {
        if(network_listener!=null) {
            network_listener.zoom_on(new_zoom);
        }
    }

    public void setSketchEvents(DrawingBoardListener listener) {
        this.network_listener = listener;
    }

    public void setSelectionClearCallback(Utils.ButtonCallbackListener listener) {
        this.selectionClearCallback = listener;
    }
    public void setCutCallback(Utils.ButtonCallbackListener listener) {
        this.cutCallback = listener;
    }
    public void setPasteCallback(Utils.ButtonCallbackListener listener) {
        this.pasteCallback = listener;
    }
    public void setUndoCallback(Utils.ButtonCallbackListener listener) {
        this.undoCallback = listener;
    }
    public void setRedoCallback(Utils.ButtonCallbackListener listener) {
        this.redoCallback = listener;
    }
    public EditPanel.EnableRule getEnableRuleCut() {return new EditPanel.EnableRule() {
        @Override
        public void setCallback(Utils.ButtonCallbackListener listener) {
            cutCallback = listener;
        }
    };}
    public EditPanel.EnableRule getEnableRulePaste() {return (listener) -> pasteCallback = listener;}
    public EditPanel.EnableRule getEnableRuleUndo() {return new EditPanel.EnableRule() {
        @Override
        public void setCallback(Utils.ButtonCallbackListener listener) {
            undoCallback = listener;
        }
    };}
    public EditPanel.EnableRule getEnableRuleRedo() {return new EditPanel.EnableRule() {
        @Override
        public void setCallback(Utils.ButtonCallbackListener listener) {
            redoCallback = listener;
        }
    };}

    public void setSelectionSwitchListener(final ButtonBackclickListener listener) {
        selectionSwitchListener = listener;
    }


    public void showInfo() {

        Rect screen = getScreenRect();

        RectF contentRect = new RectF(Float.POSITIVE_INFINITY,
                Float.POSITIVE_INFINITY,
                Float.NEGATIVE_INFINITY,
                Float.NEGATIVE_INFINITY);
        int nPoints = 0;
        int nPointsOnScreen = 0;
        int strokes = 0;

        for (Layer layer : vectorData) {
            strokes+=layer.strokes.size();
            for (Stroke stroke : layer.strokes) {
                if (stroke.points.size() > 1) {
                    StrokePoint pt0 = stroke.points.get(0);
                    float x0 = absolute_to_screen(pt0.x, bm_x, zoom, width);
                    float y0 = absolute_to_screen(pt0.y, bm_y, zoom, height);
                    float p0 = pt0.p;

                    for (int i = 1; i < stroke.points.size(); ++i) {
                        StrokePoint pt1 = stroke.points.get(i);
                        float x1 = absolute_to_screen(pt1.x, bm_x, zoom, width);
                        float y1 = absolute_to_screen(pt1.y, bm_y, zoom, height);
                        if(contentRect.left>x1) contentRect.left=x1;
                        if(contentRect.right<x1) contentRect.right=x1;
                        if(contentRect.top>y1) contentRect.top=y1;
                        if(contentRect.bottom<y1) contentRect.bottom=y1;

                        float p1 = pt1.p;

                        if (segmentCrossesRect(screen, x0, y0, x1, y1)) nPointsOnScreen++;
                        nPoints++;

                        x0=x1;
                        y0=y1;
                    }
                }
            }
        }
        String info="";
        info+=String.format(Utils.LCLFMT, "---file %s,\n", drawingName);
        info+=String.format(Utils.LCLFMT, "strokes %d,\n", strokes);
        info+=String.format(Utils.LCLFMT, "lines: total %d, on screen %d\n", nPoints, nPointsOnScreen);
        info+=String.format(Utils.LCLFMT, "---dimensions \n(%.2f, %.2f)\n(%.2f, %.2f)\n", contentRect.left, contentRect.top, contentRect.right, contentRect.bottom);
        info+=String.format(Utils.LCLFMT, "---shift (%.0f, %.0f) zoom(%.4f)\n", bm_x, bm_y, zoom);
        info+=String.format(Utils.LCLFMT, "screen (%d, %d)\n", width,height);
        info+=String.format(Utils.LCLFMT, "dpi=%d ratio=%.2f\n", context.getResources().getDisplayMetrics().densityDpi, draw_map_ratio);
        info+=String.format(Utils.LCLFMT, "---layers %d,\n", vectorData.size());
        int i=1;
        for (Layer layer : vectorData) {
            info+=String.format(Utils.LCLFMT, "%d [%s] %s %d %s\n", i++, layer.name, (layer.visible)?"visible":"hidden", layer.strokes.size(), layer.equals(getActiveLayer()) ? "<<" : "");
        }

        AlertDialog dlg = new AlertDialog.Builder(context)
                .setTitle("Topic info")
                .setMessage(info)
                .create();
        dlg.show();
    }


    private void numerateStrokes(boolean fromZero, List<Stroke> ... data)
    {
        int n=0;
        for (int i = 0; i < data.length; i++) {
            n=getINewId(n, data[i]);
        }

        for (int i = 0; i < data.length; i++) {
            for (Stroke stroke : data[i]) {
                if (stroke.tmpEraseId ==0) {
                    n++;
                    stroke.tmpEraseId = n;
                }
                if (fromZero) {
                    stroke.tmpMetOnErase = false;
                }
            }
        }
    }

    private int getINewId(int n, List<Stroke> data) {
        for(Stroke stroke : data) {
            if(n<stroke.tmpEraseId) {
                n = stroke.tmpEraseId+1;
            }
        }
        return n;
    }

    private void removeById(List<Stroke> buffer, int n)
    {
        if(n!=0) {
            for (int i = 0; i < buffer.size(); ) {
                Stroke stroke = buffer.get(i);
                if (stroke.tmpEraseId == n) {
                    buffer.remove(stroke);
                } else {
                    i++;
                }
            }
        }
    }

    private void makeSelection(Layer layer, RectF selectedRect, boolean cancel_hitory) {
        fix_drag_selection();

        setActiveLayer(layer);

        selectionRect = absoluteToScreen(selectedRect);
        selectionRectEmpty = false;

        init_drag_selection(selectionRect, cancel_hitory);


        setModeHard(3);
    }

    private void saveSelection(List<Stroke> stayData, List<Stroke> newData, List<Integer> ids) {
        numerateStrokes(false, stayData, newData);
        for (Stroke el : newData) {
            ids.add(el.tmpEraseId);
        }
    }

    private void restoreSelection(Layer layer, RectF selectionRectAbsolute, List<Integer> ids) {
        fix_drag_selection();

        setActiveLayer(layer);

        selectionRect = absoluteToScreen(selectionRectAbsolute);
        selectionRectEmpty = false;

        selectedStrokes.clear();
        for(Integer id : ids) {
            for(int i=0; i<layer.strokes.size(); ++i) {
                Stroke stroke = layer.strokes.get(i);
                if(id==stroke.tmpEraseId) {
                    selectedStrokes.add(stroke);
                    layer.strokes.remove(i);
                    Log.d("MyApp", "found id "+String.valueOf(stroke.tmpEraseId));
                    break;
                }
            }
        }
        Log.d("MyApp", "---to restore total "+String.valueOf(ids.size()));

        saveSelectionBitmap(selectionRect);
        feedbackSelectionButtons();
    }


    private RectF screenToAbsolute(RectF rectScreen) {
        RectF rectAbs = new RectF();
        rectAbs.left = screen_to_absolute(rectScreen.left, bm_x, zoom, width);
        rectAbs.right = screen_to_absolute(rectScreen.right, bm_x, zoom, width);
        rectAbs.top = screen_to_absolute(rectScreen.top, bm_y, zoom, height);
        rectAbs.bottom = screen_to_absolute(rectScreen.bottom, bm_y, zoom, height);
        return rectAbs;
    }

    private RectF absoluteToScreen(RectF rect) {
        RectF rectScreen = new RectF();
        matrixFine.mapRect(rectScreen, rect);
        return rectScreen;
    }

    private String gridIntToStr(int n) {
        return Integer.toString(n);
    }
    private int gridStrToInt(String s) {
        return Utils.StrToInt(s, 0);
    }

    public void sendSelectedStrokes(String packageName, String className) {
        if (!Utils.isPackageInstalled(packageName, context)){
            Toast.makeText(context, "package " + packageName + " is not installed", Toast.LENGTH_LONG ).show();
            return;
        }

        List<Stroke> clipboardStrokes = Utils.clipboardStrokes;
        if(clipboardStrokes.size()==0) {
            Toast.makeText(context, "no strokes to send", Toast.LENGTH_LONG ).show();
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setPackage(packageName);
        intent.setClassName(packageName, packageName+className);
        intent.putExtra("Strokes", Stroke.writeStrokes(clipboardStrokes));
        intent.setType("application/vectordrawingsketch-stream");
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
        ((Activity) context).startActivity(intent);
    }

    public void processIntent(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();

        String toast="";
        try {
            if (Intent.ACTION_SEND.equals(action) && type.equals("application/vectordrawingsketch-stream") && intent.hasExtra("Strokes")) {
                List<Stroke> strokes = Stroke.readStrokes(intent.getByteArrayExtra("Strokes"));
                if (strokes.size() > 0) {
                    RectF rect = new RectF(Float.POSITIVE_INFINITY,Float.POSITIVE_INFINITY,Float.NEGATIVE_INFINITY,Float.NEGATIVE_INFINITY);
                    for(Stroke stroke : strokes) {
                        RectF strokeRect = stroke.getRect(null);
                        if(rect.left>strokeRect.left) rect.left=strokeRect.left;
                        if(rect.right<strokeRect.right) rect.right=strokeRect.right;
                        if(rect.top>strokeRect.top) rect.top=strokeRect.top;
                        if(rect.bottom<strokeRect.bottom) rect.bottom=strokeRect.bottom;
                    }
                    // The union of the stroke bounds is already in drawing coordinates, like the
                    // strokes themselves.
                    Utils.clipboardSelectionRect = rect;

                    Utils.clipboardStrokes.clear();
                    moveStrokes(strokes, Utils.clipboardStrokes, false);
                    if(pasteCallback!=null) {
                        pasteCallback.positive();
                    }
                    toast=strokes.size() + " strokes copied to the clipboard";
                } else {
                    toast="No strokes received";
                }
                Toast.makeText(context, toast, Toast.LENGTH_LONG ).show();
            }
        } catch (Exception e) {
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG ).show();

        }
    }

    public void DEBUGexportSketch() {
        saveMain();
        String fin = Utils.getFilenameSuffix(drawingName, Utils.FILETYPE_VECTOR);
        try {
            Utils.copyFileUsingStream(new File(fin), new File(Utils.getOutputDir(), new File(fin).getName()));
            Toast.makeText(context, "Export finished "+new File(fin).getName(), Toast.LENGTH_LONG ).show();
        } catch(IOException e) {
            Toast.makeText(context, "Export failed "+e.toString(), Toast.LENGTH_LONG ).show();
        }
    }

    public void DEBUGimportSketch(String importFileName) {
        String fin = Utils.getFilenameSuffix(drawingName, Utils.FILETYPE_VECTOR);
        String fout = fin;
        new File(fout).delete();
        try {
            Utils.copyFileUsingStream(new File(importFileName), new File(fout));
            loadMain();
            Toast.makeText(context, "Import finished "+new File(fout).getName(), Toast.LENGTH_LONG ).show();
        } catch(IOException e) {
            Toast.makeText(context, "Import failed "+e.toString(), Toast.LENGTH_LONG ).show();
        }
    }

    private static float pressureToWidth(float fp, float scale, float radius) {
        return fp * scale * radius;
    }


    private void initKeymapping() {
        keyMapping=new KeyMapping();
        final float delta = getResources().getDisplayMetrics().density*25;
        keyMapping.addKey(1, "Up", KeyEvent.KEYCODE_DPAD_UP,0, new KeyMapping.KeyAction() {
            @Override
            public void action() {
                matrixFine.postTranslate(0, -delta);
                retrieveMatrixValues();
                renderScreen();
            }
        });
        keyMapping.addKey(2, "", KeyEvent.KEYCODE_DPAD_DOWN,0, new KeyMapping.KeyAction() {
            @Override
            public void action() {
                matrixFine.postTranslate(0, delta);
                retrieveMatrixValues();
                renderScreen();
            }
        });
        keyMapping.addKey(3, "", KeyEvent.KEYCODE_DPAD_LEFT,0, new KeyMapping.KeyAction() {
            @Override
            public void action() {
                matrixFine.postTranslate(-delta, 0);
                retrieveMatrixValues();
                renderScreen();
            }
        });
        keyMapping.addKey(4, "", KeyEvent.KEYCODE_DPAD_RIGHT,0, new KeyMapping.KeyAction() {
            @Override
            public void action() {
                matrixFine.postTranslate(delta, 0);
                retrieveMatrixValues();
                renderScreen();
            }
        });
        keyMapping.addKey(5, "", KeyEvent.KEYCODE_EQUALS,0, new KeyMapping.KeyAction() {
            @Override
            public void action() {
                matrixFine.postScale(1.2F, 1.2F, bm_x, bm_y);
                retrieveMatrixValues();
                renderScreen();
            }
        });
        keyMapping.addKey(6, "", KeyEvent.KEYCODE_MINUS,0, new KeyMapping.KeyAction() {
            @Override
            public void action() {
                matrixFine.postScale(1 / 1.2F, 1 / 1.2F, bm_x, bm_y);
                retrieveMatrixValues();
                renderScreen();
            }
        });
    }

    public boolean processKeymapping(KeyEvent event) {
        return keyMapping.processKeymapping(event);
    }


    protected static float adjust_bm(float x, float bm_x, float zoom, float screenSize) {
        return x - bm_x * zoom - screenSize / 2.0F;
    }


    protected static float absolute_to_screen(float x, float bm_x, float zoom, float width0d2) {
        return x * zoom + bm_x;
    }

    protected static float screen_to_absolute(float x, float bm_x, float zoom, float width0d2) {
        return (x-bm_x) / zoom;
    }




    private double calcualte_mean_distance() {
        double d = 0;

        return d;
    }


    private void storeImage(Bitmap bmp) {
    }

    protected EmbeddedObject getSelectedEmbeddedObject() {
        return null;
    }

    protected void repaintEmbeddedObjects(float bm_x, float bm_y, float zoom) {

    }

    protected void dynamicRepaintEmbeddedObjects(float bm_x, float bm_y, float zoom) {
    }

    protected EmbeddedObject isEmbeddedObjectDragged(float x, float y) {
        return null;
    }

    protected boolean checkAnyEmbeddedObjectOnScreen(PointF p) {
        return false;
    }

    protected boolean processDragEmbeddedObject(int e_action, float x, float y, MotionEvent event) {
        return false;
    }

    public void loadStep2() {
    }

    protected void renderCanvas(Canvas canvas) {
    }

    protected void renderRough() {}
    protected void renderFine() {}


    public void set_pen_friendly(boolean b) {

    }

    public class UndoManager {
        private ArrayList<UndoAction> actions = new ArrayList<>();
        private int undoPostition = 0;
        private int undoLimit = 100;

        private UndoManager() {
        }

        public void addAction(UndoAction action) {
            while (actions.size() > 0 && undoPostition < actions.size() - 1) {
                actions.remove(actions.size() - 1);
            }
            actions.add(action);
            // If more actions recorded, than limit, then cut the oldest ones
            while (actions.size() > undoLimit) {
                actions.remove(0);
            }
            undoPostition = actions.size() - 1;
            if (undoCallback != null)
                undoCallback.positive();
            if (redoCallback != null)
                redoCallback.negative();
        }

        public void undo() {
            if (canUndo()) {
                UndoAction action = actions.get(undoPostition);
                undoPostition--;
                action.undo();
                if (display_debug_info >= 5) {
                    String err = action.getClass().toString();
                    Toast.makeText(context, "undo " + err.substring(err.indexOf("$")), Toast.LENGTH_SHORT).show();
                }
                if (undoPostition >= 0) {
                    UndoAction actionn = actions.get(undoPostition);
                    if (actionn instanceof UndoSelect) {
                        ((UndoSelect) actionn).redo();
                    } else if (actionn instanceof UndoMoveSelection) {
                        ((UndoMoveSelection) actionn).reselectBeforeUndo();
                    } else if (actionn instanceof UndoTransformSelection) {
                        ((UndoTransformSelection) actionn).reselectBeforeUndo();
                    } else if (actionn instanceof UndoRotateSelection) {
                        ((UndoRotateSelection) actionn).reselectBeforeUndo();
                    }
                }
            }
            if (!canUndo() && undoCallback != null)
                undoCallback.negative();
            if (canRedo() && redoCallback != null)
                redoCallback.positive();
        }

        public void redo() {
            if (canRedo()) {
                undoPostition++;
                UndoAction action = actions.get(undoPostition);
                action.redo();
                if (display_debug_info >= 5) {
                    String err = action.getClass().toString();
                    Toast.makeText(context, "redo " + err.substring(err.indexOf("$")), Toast.LENGTH_SHORT).show();
                }
            }
            if (!canRedo() && redoCallback != null)
                redoCallback.negative();
            if (canUndo() && undoCallback != null)
                undoCallback.positive();
        }

        public boolean canUndo() {
            return actions.size() > 0 && undoPostition >= 0;
        }

        public boolean canRedo() {
            return undoPostition + 1 <= actions.size() - 1;
        }

        public void setLimit(int limit) {
            undoLimit = limit;
        }

        public void clear() {
            actions.clear();
            if (undoCallback != null)
                undoCallback.negative();
            if (redoCallback != null)
                redoCallback.negative();
        }
    }

    public interface UndoAction {
        void undo();

        void redo();
    }

    public class UndoChangeColor implements UndoAction {
        private Layer layer;
        private List<Stroke> originalStrokes;
        private final int newColor;
        private float newWidth;

        UndoChangeColor(Layer layer, List<Stroke> selectedStrokes, int color, float requestedWidth) {
            this.layer = layer;
            originalStrokes = new ArrayList<>();
            newColor = color;
            newWidth = requestedWidth;
            numerateStrokes(false, layer.strokes, selectedStrokes);
            for (Stroke s : selectedStrokes) {
                originalStrokes.add(new Stroke(s));
            }
        }

        @Override
        public void undo() {
            // Snapshots with tmpEraseId 0 are skipped; the others restore the old width and colour
            // to the stroke with the same id, on the layer or still selected.
            for (Stroke stroke : originalStrokes) {
                if (stroke.tmpEraseId != 0) {
                    applyPen(layer.strokes, stroke.tmpEraseId, stroke.w, stroke.c);
                    applyPen(selectedStrokes, stroke.tmpEraseId, stroke.w, stroke.c);
                }
            }
        }

        private void applyPen(List<Stroke> strokes, int id, float w, int c) {
            for (Stroke lstroke : strokes) {
                if (lstroke.tmpEraseId == id) {
                    lstroke.w = w;
                    lstroke.c = c;
                    lstroke.tmpCalculate = false;
                }
            }
        }

        @Override
        public void redo() {
            // Works on the strokes captured in the constructor, matched by id.
            for (Stroke stroke : originalStrokes) {
                if (stroke.tmpEraseId != 0) {
                    applyPen(layer.strokes, stroke.tmpEraseId, newWidth, newColor);
                    applyPen(selectedStrokes, stroke.tmpEraseId, newWidth, newColor);
                }
            }
            fix_drag_selection();
        }
    }

    public class UndoClearSelection implements UndoAction {
        private final RectF lastSelectionRect;
        private final List<Stroke> lastSelectedStrokes;

        public UndoClearSelection(RectF selectionRect, List<Stroke> lastSelectedStrokes) {
            lastSelectionRect = screenToAbsolute(selectionRect);
            this.lastSelectedStrokes = new ArrayList<>();
            this.lastSelectedStrokes.addAll(lastSelectedStrokes);
        }

        @Override
        public void undo() {
            selectedStrokes.addAll(lastSelectedStrokes);
            selectionRect = absoluteToScreen(lastSelectionRect);
            selectionRectEmpty = false;
            saveSelectionBitmap(selectionRect);
            feedbackSelectionButtons();
            setModeHard(3);
        }

        @Override
        public void redo() {
            selectedStrokes.clear();
            fix_drag_selection();
        }
    }

    public class UndoMoveSelection implements UndoAction {
        private final Layer layer;
        List<Integer> strokes;
        private float start_x;
        private float start_y;
        private float end_x;
        private float end_y;
        private RectF lastSelectionRect;

        UndoMoveSelection(float x, float y, Layer layer, List<Stroke> selectedStrokes) {
            start_x = x;
            start_y = y;
            this.layer = layer;
            strokes = new ArrayList<>();
            saveSelection(layer.strokes, selectedStrokes, strokes);
        }

        public void setEndPoint(float x, float y, RectF render_rect) {
            end_x = x;
            end_y = y;
            lastSelectionRect = screenToAbsolute(render_rect);
        }

        @Override
        public void undo() {
            shiftSelection(start_x - end_x, start_y - end_y);
        }

        void reselectBeforeUndo() {
            restoreSelection(layer, lastSelectionRect, strokes);
        }

        @Override
        public void redo() {
            shiftSelection(-start_x + end_x, -start_y + end_y);
        }
    }

    public class UndoTransformSelection implements UndoAction {
        private final Layer layer;
        private final RectF originalSelectionRect;
        private final RectF finalSelectionRect;
        private final RectF transformationRect;
        List<Integer> strokes;

        public UndoTransformSelection(Layer layer, RectF originalSelectionRect, RectF finalSelectionRect, RectF transformationRect, List<Stroke> selectedStrokes) {
            this.layer = layer;
            this.originalSelectionRect = screenToAbsolute(originalSelectionRect);
            this.finalSelectionRect = screenToAbsolute(finalSelectionRect);
            this.transformationRect = screenToAbsolute(transformationRect);
            strokes = new ArrayList<>();
            saveSelection(layer.strokes, selectedStrokes, strokes);
        }

        @Override
        public void undo() {
            Matrix matrix = getTransformMatrix(true, absoluteToScreen(transformationRect), absoluteToScreen(originalSelectionRect));
            transformSelectedStrokes(matrix);
            selectionRect.set(absoluteToScreen(originalSelectionRect));
            saveSelectionBitmap(selectionRect);
            renderScreen();
        }

        @Override
        public void redo() {
            Matrix matrix = getTransformMatrix(true, absoluteToScreen(originalSelectionRect), absoluteToScreen(transformationRect));
            transformSelectedStrokes(matrix);
            selectionRect.set(absoluteToScreen(finalSelectionRect));
            saveSelectionBitmap(selectionRect);
            renderScreen();
        }

        void reselectBeforeUndo() {
            restoreSelection(layer, finalSelectionRect, strokes);
        }
    }

    public class UndoRotateSelection implements UndoAction {
        private final Layer layer;
        private final double startAngle;
        private final double finishAngle;
        private final RectF originalSelectionRect;
        private final RectF finalSelectionRect;
        List<Integer> strokes;

        public UndoRotateSelection(Layer layer, double startAngle, double finishAngle, RectF originalSelectionRect, RectF finalSelectionRect, List<Stroke> selectedStrokes) {
            this.layer = layer;
            this.startAngle = startAngle;
            this.finishAngle = finishAngle;
            this.originalSelectionRect = screenToAbsolute(originalSelectionRect);
            this.finalSelectionRect = screenToAbsolute(finalSelectionRect);
            strokes = new ArrayList<>();
            saveSelection(layer.strokes, selectedStrokes, strokes);
        }

        @Override
        public void undo() {
            Matrix matrix = getRotationMatrix(true, finishAngle, startAngle, absoluteToScreen(finalSelectionRect));
            transformSelectedStrokes(matrix);
            selectionRect = absoluteToScreen(originalSelectionRect);
            saveSelectionBitmap(selectionRect);
            renderScreen();
        }

        @Override
        public void redo() {
            Matrix matrix = getRotationMatrix(true, startAngle, finishAngle, absoluteToScreen(originalSelectionRect));
            transformSelectedStrokes(matrix);
            selectionRect = absoluteToScreen(finalSelectionRect);
            saveSelectionBitmap(selectionRect);
            renderScreen();
        }

        void reselectBeforeUndo() {
            restoreSelection(layer, finalSelectionRect, strokes);
        }
    }

    public class UndoErase implements UndoAction {
        private Layer layer;
        private List<Stroke> initialStrokes;
        private List<Stroke> finalStrokes;

        UndoErase(Layer layer) {
            this.layer = layer;
            initialStrokes = new ArrayList<>();
            finalStrokes = new ArrayList<>();
            numerateStrokes(true, layer.strokes);
            for (Stroke stroke : layer.strokes) {
                initialStrokes.add(new Stroke(stroke));
            }
            Log.d("MyApp", String.format(Utils.LCLFMT, "UndoErase start %s, %s", layer.strokes.toString(), initialStrokes.toString()));
        }

        @Override
        public void undo() {
            for (Stroke full : finalStrokes) {
                removeById(layer.strokes, full.tmpEraseId);
            }
            layer.strokes.addAll(initialStrokes);
        }

        @Override
        public void redo() {
            for (Stroke full : initialStrokes) {
                removeById(layer.strokes, full.tmpEraseId);
            }
            layer.strokes.addAll(finalStrokes);
        }

        public void markDown(int id, Stroke original, Stroke clip) {
            original.tmpMetOnErase = true;
            if (clip != null)
                clip.tmpMetOnErase = true;
        }

        public void postProcessing(Layer layer) {
            Log.d("MyApp", String.format(Utils.LCLFMT, "UndoErase end1: %s", layer.strokes.toString()));
            numerateStrokes(false, layer.strokes);
            Log.d("MyApp", String.format(Utils.LCLFMT, "UndoErase end2: %s", layer.strokes.toString()));
            for (Stroke clipStroke : layer.strokes) {
                if (!clipStroke.tmpMetOnErase) {
                    removeById(initialStrokes, clipStroke.tmpEraseId);
                }
            }
            for (Stroke clipStroke : layer.strokes) {
                if (clipStroke.tmpMetOnErase) {
                    finalStrokes.add(new Stroke(clipStroke));
                }
            }
            Log.d("MyApp", String.format(Utils.LCLFMT, "UndoErase end3: %s, %s", initialStrokes.toString(), finalStrokes.toString()));
        }
    }

    private class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            lastFocusX = detector.getFocusX();
            lastFocusY = detector.getFocusY();

            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float[] nine = new float[9];
            matrixFine.getValues(nine);
            float scaleX = nine[Matrix.MSCALE_X];
            float scaleFactor = detector.getScaleFactor();
            float finScale = scaleX * scaleFactor;
            // Keep the zoom between 0.1 and 10
            if (finScale < 0.1f)
                scaleFactor = 0.1f / scaleX;
            if (10 < finScale)
                scaleFactor = 10f / scaleX;
            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();
            Matrix transformationMatrix = new Matrix();
            transformationMatrix.postTranslate(-focusX, -focusY);
            transformationMatrix.postScale(scaleFactor, scaleFactor);
            transformationMatrix.postTranslate(focusX, focusY);
            matrixFine.postConcat(transformationMatrix);
            matrixRough.postConcat(transformationMatrix);


            lastFocusX = focusX;
            lastFocusY = focusY;
            renderRough();
            return true;
        }
    }

}
