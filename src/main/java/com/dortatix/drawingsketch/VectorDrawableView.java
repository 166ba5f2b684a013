/*
 * Implements an Android drawing surface that records pen, finger and eraser input as vector
 * strokes grouped in layers, and renders them into a cached screen bitmap that onDraw copies to
 * the view. Strokes are stored in drawing ("absolute") coordinates; bm_x, bm_y and zoom map them
 * to the screen, and every touch path (drawing, erasing, panning, pinch zoom, rubber-band
 * selection, move, scale, rotate) converts through those three fields. Selected strokes are
 * removed from the active layer into selectedStrokes and shown as a separate bitmap until
 * fix_drag_selection puts them back. Each edit pushes an UndoAction onto the inner UndoManager.
 * Drawings are saved as a JSON screen layout, a Kryo vector file and a PNG thumbnail, with
 * optional PNG, SVG and PDF export.
 */
package com.dortatix.drawingsketch;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import androidx.preference.PreferenceManager;

import com.dortatix.drawmindmaps.auxiliary.KeyMapping;
import com.dortatix.pentoolbar.ToolbarLayout;
import com.esotericsoftware.kryo.Kryo;
import com.goebl.simplify.PointExtractor;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;
import androidx.annotation.NonNull;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import androidx.appcompat.app.AlertDialog;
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
import android.graphics.pdf.PdfDocument;
import java.text.SimpleDateFormat;
import java.util.Date;
import android.graphics.Path;
import java.io.BufferedWriter;
import com.goebl.simplify.Simplify;
import java.util.Arrays;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import java.util.Collections;

public class VectorDrawableView extends View {

    public final static int MODE_NOTHING = 0;
    public final static int MODE_DRAWING = 1;
    public final static int MODE_DRAG_CANVAS = 2;
    public final static int MODE_DRAG_SELECTION = 4;
    public final static int MODE_SELECTION = 3;
    public final static int MODE_DRAG_OBJECT = 5;
    public final static int MODE_TRANSFORM_SELECTION = 6;
    public final static int MODE_ROTATE_SELECTION = 7;

    static final int RENDER_DEFAULT = 0;
    static final int RENDER_OUTLINE_PATH = 2;
    static final int RENDER_PATH = 3;
    static final int RENDER_PATH_PLUS = 4;
    static final int RENDER_PATH2 = 5;
    static final int RENDER_PATH2_WITH_DEBUG_LINES = 6;
    static final int RENDER_PATH3 = 7;

    public static final int CROSS_NO_INTERSECTION = 1;
    public static final int CROSS_BOTH_INSIDE = 2;
    public static final int CROSS_FIRST_INSIDE = 3;
    public static final int CROSS_SECOND_INSIDE = 4;
    public static final int CROSS_BOTH_OUTSIDE = 5;

    public static final int PEN_BUTTON_PRESSED_FIRST = 1;
    public static final int PEN_BUTTON_PRESSED_SECOND = 2;
    public final static int PEN_BUTTON_PRESSED_TIP = 3;
    public final static int PEN_BUTTON_PRESSED_NOTHING = 0;

    public final static int PEN_BUTTON_ACTION_LAST_ERASER = 1;
    public final static int PEN_BUTTON_ACTION_SELECTION = 2;
    public final static int PEN_BUTTON_ACTION_UNDO = 3;

    public static final int BKGRID_GRAPH_5MM = 2;
    public static final int BKGRID_GRAPH_10MM = 3;
    public static final int BKGRID_DOTS_5MM = 4;
    public static final int BKGRID_DOTS_10MM = 5;
    public static final int BKGRID_DOTS_ISOM_5MM = 6;
    public static final int BKGRID_RULED_10MM = 7;
    public static final int BKGRID_RULED_15_5MM = 8;

    public final static int ACTION_MC_UP = 1;
    public final static int ACTION_MC_DOWN = 2;
    public final static int ACTION_MC_LEFT = 3;
    public final static int ACTION_MC_RIGHT = 4;
    public final static int ACTION_MC_ZOOM_IN = 5;
    public final static int ACTION_MC_ZOOM_OUT = 6;

    /**
     * Shared by every instance and recreated in each init; its registration order fixes the class
     * ids written to and read from vector files, so it must stay the same for old files to load.
     */
    private static Kryo kryo;

    /**
     * Read from the "ExperimentalSVG" preference; when set, saveMain also writes an outline SVG
     * next to the drawing.
     */
    protected boolean EXPERIMENT_SVG;

    protected SharedPreferences prefs;

    /**
     * Reference position of the first finger for panning and pinch zoom; record_line also
     * overwrites it with the last pen point, which is harmless because a pan resets it on
     * ACTION_DOWN.
     */
    protected float last_x1, last_y1;
    /**
     * Second finger position of the two-finger zoom gesture.
     */
    private float last_x2, last_y2;
    /**
     * Offset in pixels of the drawing origin from the centre of the view: absolute_to_screen gives
     * x * zoom + bm_x + width / 2.
     */
    protected float bm_x, bm_y;
    /**
     * Display density factor; stored coordinates and pressures are multiplied by it on load and
     * divided by it on save.
     */
    protected float density_scale;
    protected Context context;

    private boolean staticGrid;
    int mode_before_drag_canvas;
    /**
     * Factor by which thumbnails are shrunk relative to the view, from the "DrawMapRatio"
     * preference, default 2.
     */
    protected float draw_map_ratio;
    /**
     * Circle radius in pixels: the "CircleRadius" preference in millimetres divided by
     * draw_map_ratio.
     */
    protected float radius;
    protected int width;
    protected int height;
    private int color_foreground;
    private int color_background;
    private int gridLineColor;
    /**
     * Pen button (1 or 2) that temporarily switched to the eraser or to selection mode, 3 when the
     * stylus eraser end did it, 0 when nothing is pending; the end of the eraser stroke or the
     * next touch outside the selection restores lastPen.
     */
    private int modeTemporaryChanged;

    private int color_eraser_outline;
    private int color_debug;

    /**
     * last_draw_t holds the time of the previous finger sample for the velocity estimate;
     * debug_update_delay holds the last render time in milliseconds for the debug text.
     */
    private long last_draw_t, debug_update_delay;
    /**
     * Smoothed finger speed from the previous sample, fed back into the 0.9/0.1 running average in
     * touchPen.
     */
    private double lastVelocity;

    /**
     * deviceDpi is the density of this display; drawingDpi is the value read from or written to
     * the screen layout file.
     */
    private int deviceDpi;
    private int drawingDpi;

    /**
     * paint_path draws strokes; paint_path_record is a copy that gets a CLEAR transfer mode while
     * the eraser is active, so lines drawn with it punch transparent holes in the screen bitmap.
     */
    private Paint paint_path, paint_path_record;

    private LayersLayout layersPanel;
    private Layer activeLayer;
    /**
     * Stroke being recorded between pen down and pen up; null when no stroke is in progress.
     */
    private Stroke curStroke;

    private String debug_text = "";
    private String debug_text1 = "";
    private Paint paint_background;
    private Paint paint_text;
    private Paint paint_debug_text;
    private Paint paint_debug_line;
    private Paint paint_grid_line;
    private Paint paint_outside_line;
    private Paint paint_debug_line2;
    private Paint paint_debug_line3;
    private Paint paint_debug_line4;
    private Paint paint_debug_fill;
    private Paint paint_debug_desaturate;
    private Paint paint_eraser_outline;
    private Paint paintEraser;
    private Paint paint_debug;
    private Paint paintDragRect;
    /**
     * Off-screen copy of the rendered drawing; renderV2 paints into it through screen_canvas and
     * onDraw only copies it, so strokes are not re-rendered on every frame.
     */
    private Bitmap screen_bm = null;
    //drawing related
    private Canvas screen_canvas;
    /**
     * Whole view area in pixels, used as the source rectangle when onDraw stretches screen_bm
     * during a pan.
     */
    private Rect screenRect;
    /**
     * Screen area to repaint while drawing or erasing.
     */
    private RectF dirtyRect;
    /**
     * Screen area changed by the current stroke or erase, repainted when it ends.
     */
    private RectF dirtyRect2;

    /**
     * Evaluated while width and height are still 0; onLayout sets both to their real values.
     */
    private int debug_text_left = width / 4;
    private int debug_text_bottom = height * 15 / 16;

    /**
     * True while the active tool is an eraser; touch events in drawing mode then go to touchEraser
     * instead of touchPen.
     */
    private boolean eraser_active = false;
    private int eraser_stroke_width = 4;
    /**
     * Previous pen point, used for the dirty area and the drawing velocity.
     */
    float last2_draw_x1;
    float last2_draw_y1;
    float last2_draw_p;

    /**
     * Canvas offset at the start of a drag or zoom gesture. Do not use last_x1 which are changed often during move.
     */
    float start_x1;
    float start_y1;
    float start_drag_selection_x1;
    float start_drag_selection_y1;
    double selectionRotateAngleStart;
    double selectionRotateAngleCur;

    /**
     * Counters printed in the debug text line.
     */
    int linesDrawn;
    int linesTotal;
    int strokesNumber;
    /**
     * Timestamp used by log to measure the time since its previous call; 0 means the timer has not
     * started.
     */
    long start_time = 0L;

    /**
     * Current interaction mode using the MODE_ values: 1 draw, 2 drag canvas, 3 select, 4 drag
     * selection, 6 scale selection, 7 rotate selection; the code compares it against the literal
     * numbers.
     */
    private int cur_mode = 1;
    /**
     * Set once a third finger touches during a pinch; every further event is swallowed until all
     * fingers lift.
     */
    boolean threeFingersDown = false;

    /**
     * Screen rectangle into which onDraw stretches screen_bm while the canvas is being dragged or
     * pinched; null outside such a gesture.
     */
    Rect dragCanvasRect;
    /**
     * Bitmap of the selected strokes drawn at selectionRect; rebuilt by saveSelectionBitmap and
     * released by extractSelection.
     */
    Bitmap selection_bm = null;

    /**
     * Read from preferences; when true, finished strokes keep every recorded point.
     */
    private boolean simplificationDisabled;
    /**
     * Simplification tolerance from preferences; record_line scales it by density_scale / 8 before
     * use.
     */
    private float simplificationTolerance;

    private Paint paint_sel_path;
    private Paint paint_sel_path2;
    /**
     * Width of the selection outline, 0.2 mm in pixels.
     */
    float selection_path_stroke_width;


    /**
     * Strokes currently selected; they are taken out of the active layer while selected and
     * returned by fix_drag_selection.
     */
    private List<Stroke> selectedStrokes;

    /**
     * Layers of the drawing; renderers walk them in list order, so later layers are painted over
     * earlier ones.
     */
    private List<Layer> vectorData;
    /**
     * Background pattern code using the BKGRID_ values; 0 draws no pattern.
     */
    private int backgroundPattern;
    /**
     * When true, the pattern is saved in and restored from each drawing's layout file instead of
     * coming only from preferences.
     */
    private boolean individualBackgroundPattern;
    private boolean invertedColors;

    /**
     * Eraser settings restored whenever a pen button or the stylus eraser end switches to the
     * eraser; persisted in preferences by setEraser.
     */
    private PenState lastEraser;

    protected float zoom = 1.0F;
    /**
     * Pending zoom factor of a pan or pinch gesture; it scales the preview rectangle and is
     * multiplied into zoom when the gesture ends.
     */
    private float zoom_corr;


    /**
     * Set when a load is requested before the view has a size; onLayout then runs the load.
     */
    private boolean loadDeferred = false;

    // ---VAR SELECTION
    private String drawingName = "points";
    private boolean saveDrawingNameInAnyCase;

    /**
     * Debug level from preferences; level 5 and above shows toasts and the debug text line.
     */
    private int display_debug_info;

    /**
     * Resource ids of sibling views from the layout attributes, resolved in onAttachedToWindow; -1
     * when not given.
     */
    private int editPanelID;
    private int layersPanelID;
    private int zoomDialID;
    private int toolbarID;

    /**
     * Icons drawn in the rotate and scale handles of a selection.
     */
    private Bitmap ic_scale, ic_rotate;
    /**
     * Half the side of a selection handle square: 2 mm in pixels, so each handle is 4 mm wide.
     */
    private float selManupSize;

    /**
     * eraserSoft cuts only the erased part out of a stroke; when false, any touched stroke is
     * removed completely. selectionHardMode selects only strokes lying fully in the rectangle.
     */
    private boolean eraserSoft;
    private boolean selectionHardMode;

    /**
     * selectionRect is the selection in screen pixels; selectionTransformedRect is the rectangle
     * being dragged out during a scale gesture.
     */
    private RectF selectionRect, selectionTransformedRect;
    /**
     * Corners of the rubber band while a selection rectangle is being drawn.
     */
    private PointF selectionStartPoint, selectionEndPoint;
    /**
     * Tracked apart from selectionRect, which can be empty while a selection is shown or hidden
     * during a pan.
     */
    private boolean selectionRectEmpty;


    /**
     * Tells the Simplify library how to read x and y from a StrokePoint.
     */
    private PointExtractor<StrokePoint> strokePointExtractor = new PointExtractor<StrokePoint>() {
        @Override
        public double getX(StrokePoint point) {
            return (double) point.x;
        }

        @Override
        public double getY(StrokePoint point) {
            return (double) point.y;
        }
    };

    /**
     * Renderer chosen by the "DebugRender" preference, using the RENDER_ values; 0 uses
     * renderFull.
     */
    private int debugRenderer;

    /**
     * Callbacks that enable (positive) or disable (negative) buttons in other views: cut, clear
     * selection, paste, undo and redo.
     */
    private Utils.ButtonCallbackListener cutCallback;

    // ---SKETCH INTERFACE---
    private Utils.ButtonCallbackListener selectionClearCallback;

    // ---irregular
    ButtonBackclickListener selectionSwitchListener;
    private Utils.ButtonCallbackListener pasteCallback;
    private Utils.ButtonCallbackListener undoCallback;
    private Utils.ButtonCallbackListener redoCallback;

    private boolean debugDrawStrokeRects;
    /**
     * Functions assigned to the two pen buttons: 1 eraser, 2 selection, 3 undo, 0 none.
     */
    private int penButtonFunction1;
    private int penButtonFunction2;

    /**
     * Pen button seen in the previous hover event, so undo fires only when a button goes from
     * released to pressed.
     */
    private int buttonPressedOnHover;
    /**
     * pen_friendly routes finger touches to pan and zoom and stylus touches to the active tool; it
     * is switched on automatically by the first stylus touch.
     */
    private boolean pen_friendly;
    /**
     * When set and not in pen mode, finger drawing varies stroke width with speed instead of
     * pressure.
     */
    private boolean vary_pen_size_finger;

    /**
     * Pen settings restored after a temporary eraser or selection switch ends.
     */
    private PenState lastPen;
    /**
     * Size of pen.
     */
    private int pen_width;
    /**
     * Width asked for by the toolbar; correctPenWidth truncates it into pen_width.
     */
    private float requestedPenWidth;


    /**
     * From the layout attribute; when true the view paints color_background under the drawing.
     */
    private boolean fillBackground;

    /**
     * Last hover or eraser position in screen pixels; pen_x -1 hides the eraser outline.
     */
    float pen_x, pen_y;

    /**
     * Undo records built at the start of an erase or selection drag and added to the undo manager
     * when the gesture ends.
     */
    private UndoErase undoEraser;
    private UndoMoveSelection undoMoveSelection;

    // ZOOM
    public interface DrawingBoardListener {
        /**
         * Receives the zoom level to show, where 1 is 100%.
         */
        void zoom_on(float scale);

        void zoom_off();
    }

    /**
     * Listener that shows or hides the zoom dial.
     */
    private DrawingBoardListener network_listener;

    /*
         @ key mapping
     */
    private KeyMapping keyMapping;

    /**
     * The three constructors differ only in what they pass to View; all of them run init.
     */
    public VectorDrawableView(Context context) {
        super(context);
        init(context, null);
    }


    public VectorDrawableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public VectorDrawableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Sets up all state the view needs before layout: style attributes, preferences, paints, the
     * Kryo serializer and default pen and eraser states. read_settings runs before
     * color_background and the paints are built because both read fields it fills.
     */
    protected void init(Context context, AttributeSet attrs) {
        this.context = context;
        undoManager = new UndoManager();

        TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.VectorDrawableView);
        // One attribute drives both the static grid, which suppresses the background pattern, and
        // the rule that save always remembers the drawing name.
        staticGrid = saveDrawingNameInAnyCase = a.getBoolean(R.styleable.VectorDrawableView_single_mindmap_topic, false);
        fillBackground = a.getBoolean(R.styleable.VectorDrawableView_fill_background, false);

        editPanelID = a.getResourceId(R.styleable.VectorDrawableView_editPanel, -1);
        layersPanelID = a.getResourceId(R.styleable.VectorDrawableView_layerPanel, -1);
        zoomDialID = a.getResourceId(R.styleable.VectorDrawableView_zoomDial, -1);
        toolbarID = a.getResourceId(R.styleable.VectorDrawableView_toolbarPanel, -1);

        // TypedArray must be recycled after use; its values have already been copied into fields.
        a.recycle();
        read_settings();
        // Without fill_background the view is transparent and shows what lies behind it; with it,
        // black or white follows the inverted-colour setting.
        this.color_background = this.fillBackground ?
                (this.invertedColors ? Color.BLACK : Color.WHITE) : Color.TRANSPARENT;
        bm_x = 0;
        bm_y = 0;

        vectorData = new ArrayList<>();
        selectedStrokes = new ArrayList<>();

        // Paints below are built as anonymous subclasses whose initializer blocks set their
        // properties.
        density_scale = getResources().getDisplayMetrics().density;
        // Text height of 6 points converted to pixels for the debug text.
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

        // Orange outline shown around the eraser square.
        final int color_eraser_outline = Color.HSVToColor(new float[]{33, .91f, .96f});
        paint_eraser_outline = new Paint() {{
            setColor(color_eraser_outline);
            setStyle(Style.STROKE);
            setStrokeWidth((float) Utils.convertMmToPixel(context, 0.2));
        }};

        // CLEAR transfer mode makes drawRect with this paint wipe pixels to transparent; renderV2
        // uses it to clear before repainting.
        paintEraser = new Paint();
        paintEraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        paint_debug_line = new Paint() {{
            setColor(color_debug);
            setStyle(Style.STROKE);
            setStrokeWidth(2);
        }};

        paint_grid_line = new Paint() {{
            setColor(gridLineColor);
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
        paint_debug_desaturate = new Paint() {{
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(cm);
            setColorFilter(cmcf);
        }};

        paint_path = new Paint() {{
            setColor(color_foreground);
            setPathEffect(null);
            setStrokeJoin(Paint.Join.ROUND);
            setStrokeCap(Paint.Cap.ROUND);
            setAntiAlias(true);

            setStyle(Style.FILL);
        }};
        // Starts with the same settings as paint_path; activatePenState later sets or removes its
        // CLEAR mode.
        paint_path_record = new Paint(paint_path);

        paint_debug = new Paint() {{
            setColor(color_debug);
            setStyle(Style.STROKE);
            setStrokeWidth(0);
            setAntiAlias(false);
            setTextSize(density_scale * 10);
        }};

        // Also stored in Utils.dpi for other classes.
        Utils.dpi = deviceDpi = getResources().getDisplayMetrics().densityDpi;
        drawingDpi = deviceDpi;
        kryo = new Kryo();
        kryo.register(ArrayList.class);
        kryo.register(Stroke.class, new Stroke.StrokeSerializer());
        kryo.register(StrokePoint.class);
        kryo.register(byte[].class);
        kryo.register(Layer.class, new Layer.LayerSerializer());
        // References are off, so a stroke reachable twice is written twice and nothing records
        // shared objects.
        kryo.setReferences(false);

        selectionRect = new RectF();
        selectionTransformedRect = new RectF();
        selectionStartPoint = new PointF();
        selectionEndPoint = new PointF();
        selectionRectEmpty = true;
        this.selection_bm = null;
        // Selection outline paints: paint_sel_path is dashed (1 mm dash, 2 mm gap),
        // paint_sel_path2 is solid with round joins.
        selection_path_stroke_width = (float) Utils.convertMmToPixel(getContext(), 0.2);
        final int color_sel_path = Color.HSVToColor(new float[]{276, .91f, .96f});
        paint_sel_path = new Paint() {{
            setColor(color_sel_path);
            setStyle(Style.STROKE);
            setStrokeWidth(selection_path_stroke_width);
            float len = (float) Utils.convertMmToPixel(getContext(), 1);
            float spaces = (float) Utils.convertMmToPixel(getContext(), 2);
            setPathEffect(new DashPathEffect(new float[]{len, spaces}, 0));
        }};
        paint_sel_path2 = new Paint() {{
            setColor(color_sel_path);
            setStyle(Style.STROKE);
            setStrokeJoin(Paint.Join.ROUND);
            setStrokeCap(Paint.Cap.ROUND);
            setStrokeWidth(selection_path_stroke_width);
        }};
        selManupSize = 2 * (float) Utils.convertMmToPixel(context, 1);

        // Negative value keeps the eraser outline hidden until a hover or move supplies a
        // position.
        pen_x = -1;

        loadDeferred = false;
        initKeymapping();
        layersPanel = null;
        ic_scale = Utils.Drawable2Bitmap(R.drawable.ic_scale, context);
        ic_rotate = Utils.Drawable2Bitmap(R.drawable.ic_rotate, context);
        eraserSoft = true;
        selectionHardMode = true;

        // Restores the eraser saved by setEraser; a null result is replaced by a default below.
        lastEraser = PenState.load(prefs);
        dirtyRect = new RectF();
        dirtyRect2 = new RectF();

        // Overrides the black set by read_settings.
        color_foreground = 1442775040;
        pen_width = 10;
        requestedPenWidth = pen_width;

        // lastPen is always null on a fresh view, so a pen with the current colour and width 10 is
        // created.
        if (lastEraser == null)
            lastEraser = new PenState(color_background, requestedPenWidth, true, false);
        if (lastPen == null)
            lastPen = new PenState(color_foreground, pen_width, false, false);
    }

    /**
     * Snapshot of a tool (colour, requested width, eraser flag, soft flag) that activatePenState
     * applies; the eraser state is stored as JSON in preferences under LastEraser.
     */
    static class PenState {
        final static String LAST_ERASER = "LastEraser";
        int color;
        float requestedWidth;
        boolean eraserActive;
        boolean eraserSoft;

        PenState(int color, float requestedWidth, boolean eraserActive, boolean soft) {
            this.color = color;
            this.requestedWidth = requestedWidth;
            this.eraserActive = eraserActive;
            eraserSoft = soft;
        }

        /**
         * Returns whatever Gson builds from the stored JSON; callers handle a null result.
         */
        public static PenState load(SharedPreferences pref) {
            return Utils.gson.fromJson(pref.getString(LAST_ERASER, ""), PenState.class);
        }

        /**
         * Serializes this state with Gson and writes it asynchronously with apply().
         */
        public void save(SharedPreferences pref) {
            pref.edit().putString(LAST_ERASER, Utils.gson.toJson(PenState.this)).apply();
        }
    }

    /**
     * Reloads all preference-based settings; safe to call again after the preferences change.
     */
    public void read_settings() {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        color_foreground = Color.BLACK;
        // Colours are inverted only when both the inversion preference and the dark theme are on.
        invertedColors = Utils.colorsShouldBeInverted(prefs) && Utils.isThemeDark(prefs);
        color_debug = Color.MAGENTA;
        // Values are stored as strings; Utils.StrToFloat returns the second argument (here 2) when
        // the text does not parse.
        draw_map_ratio = Utils.StrToFloat(prefs.getString("DrawMapRatio", "2"), 2);
        // Example: CircleRadius 20 mm and DrawMapRatio 2 give a radius of 10 mm in pixels.
        radius = (float) Utils.convertMmToPixel(context, Utils.StrToFloat(prefs.getString("CircleRadius", "20"), 20) / draw_map_ratio);
        display_debug_info = Utils.readDebugInfoLevel(prefs);
        readRenderer();

        // The undo limit is read from preferences on every call, so later actions are trimmed to
        // the new size.
        int undoManagerVectorSketchLimit = (int) Utils.StrToFloat(prefs.getString("UndoManagerVectorSketchLimit", "100"), 100);
        undoManager.setLimit(undoManagerVectorSketchLimit);

        pen_friendly = prefs.getBoolean("PenFriendly", false);
        vary_pen_size_finger = prefs.getBoolean("VaryPenSizeFinger", true);

        readBackgroundPattern();

        EXPERIMENT_SVG = prefs.getBoolean("ExperimentalSVG", false);

        // Pen buttons default to 1 (eraser) for the first button and 0 (nothing) for the second.
        penButtonFunction1 = Utils.StrToInt(prefs.getString("PenButtonFunction1", "1"), 1);
        penButtonFunction2 = Utils.StrToInt(prefs.getString("PenButtonFunction2", "0"), 0);

        debugDrawStrokeRects = prefs.getBoolean("DebugDrawStrokeRects", false);

        this.simplificationDisabled = prefs.getBoolean("SimplificationDisabled", false);
        this.simplificationTolerance = Utils.StrToFloat(prefs.getString("SimplificationTolerance", "1"), 1);

        // The grid colour reuses the "DefaultColor" preference, with light grey as fallback.
        this.gridLineColor = prefs.getInt("DefaultColor", Color.LTGRAY);
    }

    public void readBackgroundPattern() {
        individualBackgroundPattern = prefs.getBoolean("IndividualBackgroundPatterns", false);
        backgroundPattern = (int) Utils.StrToFloat(prefs.getString("BackgroundPattern", "0"), 0);
    }

    /**
     * Changing the renderer invalidates every cached stroke path, because the path-based renderers
     * only rebuild paths whose tmpCalculate flag is false.
     */
    public void readRenderer() {
        debugRenderer = Utils.IntToStr(prefs.getString("DebugRender", "0"));
        if (this.vectorData != null)
            for (Layer layer : this.vectorData) {
                for (Stroke stroke : layer.strokes)
                    stroke.tmpCalculate = false;
            }
    }

    /**
     * Checks for the layout file of the current drawing, which saveMain writes on each successful
     * save.
     */
    public boolean file_exists() {
        String lpath = Utils.getFilenameSuffix(drawingName, Utils.FILETYPE_LAYOUT);
        File afile = new File(lpath);
        return afile.exists();
    }

    /**
     * Connects the view to its siblings found by the ids from the layout attributes: edit panel,
     * layers panel, zoom dial and toolbar. Each is wired only when the found view has the expected
     * type, so any of them may be absent.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Activity a = (Activity) context;
        //--- find other elements of same layout
        View editPanel = a.findViewById(editPanelID);
        if (editPanel instanceof EditPanel) {
            EditPanel panel = (EditPanel) editPanel;
            // Button slots 1 to 4 get cut (with copy as second callback), paste, undo and redo;
            // each EnableRule lets the panel hand back the callback this view uses to enable or
            // disable that button.
            panel
                    .setCallbacks(1, this::cut, this::copy, getEnableRuleCut())
                    .setCallbacks(2, this::paste, null, getEnableRulePaste())
                    .setCallbacks(3, this::undo, null, getEnableRuleUndo())
                    .setCallbacks(4, this::redo, null, getEnableRuleRedo());
            // A clipboard filled by another view or intent enables the paste button straight away.
            if (Utils.clipboardStrokes.size() > 0 && this.pasteCallback != null)
                this.pasteCallback.positive();
        }

        View layers = a.findViewById(layersPanelID);
        if (layers instanceof LayersLayout) {
            LayersLayout layersPanel = (LayersLayout) layers;
            setLayersPanel(layersPanel);
        }

        View zoomDial = a.findViewById(zoomDialID);
        if (zoomDial instanceof TextView) {
            TextView zoomDial_ = (TextView) zoomDial;
            this.setSketchEvents(new DrawingBoardListener() {
                @Override
                public void zoom_on(float zoomLevel) {
                    if (zoomDial_.getVisibility() == View.GONE)
                        zoomDial_.setVisibility(View.VISIBLE);
                    // Levels below 1% keep two decimals: zoom 0.005 shows "0.50%", zoom 1.5 shows
                    // "150%".
                    final String format = zoomLevel < 0.01
                            ? "%.2f%%"
                            : "%.0f%%";
                    String s = String.format(format, zoomLevel * 100);
                    zoomDial_.setText(s);
                }

                @Override
                public void zoom_off() {
                    zoomDial_.setVisibility(View.GONE);
                }
            });

            // Sets the dial to the current zoom right away; a zoom of exactly 1 hides it.
            report_zoom_to_parent(this.zoom);
            //noinspection Convert2MethodRef
            zoomDial_.setOnClickListener(v -> action_reset_zoom());
        }
        View toolbar = a.findViewById(toolbarID);
        // Toolbar ids: 1 switches to selection mode, 2 to canvas dragging; other ids are ignored.
        if (toolbar instanceof ToolbarLayout) {
            toolbar2 = (ToolbarLayout) toolbar;
            toolbar2.setClickButtonsListener(new ToolbarLayout.ClickButtonsListener() {
                @Override
                public void setPen(int id, float width) {
                    VectorDrawableView.this.setPen(id, width);
                }

                @Override
                public void changePenOfSelection(int color, float width) {
                    VectorDrawableView.this.changePenOfSelection(color, width);
                }

                @Override
                public void setEraser(float width, boolean soft) {
                    VectorDrawableView.this.setEraser(width, soft);
                }

                @Override
                public void setMode(int id) {
                    switch (id) {
                        case 1:
                            VectorDrawableView.this.setMode(VectorDrawableView.MODE_SELECTION);
                            break;
                        case 2:
                            VectorDrawableView.this.setMode(MODE_DRAG_CANVAS);
                            break;

                    }
                }

                @Override
                public void setSelectionHardMode(boolean isHardMode) {
                    VectorDrawableView.this.setSelectionHardMode(isHardMode);
                }

                @Override
                public void clearSelection() {
                    VectorDrawableView.this.clearSelection();
                }
            });

            //noinspection Convert2MethodRef
            setSelectionSwitchListener(() -> toolbar2.clickToolButton(2));
            // The toolbar's selection-dependent buttons follow the selection: positive when
            // strokes are selected, negative when the selection is cleared.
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
            // Starts with those buttons disabled because nothing is selected yet.
            toolbar2.switchSelectionDependableButtons(false);
            toolbar2.selectActiveButton(false);


        }
    }

    /**
     * Toolbar found in onAttachedToWindow; the lambdas created there keep using it.
     */
    private ToolbarLayout toolbar2;

    // Notified when the view is switched into selection mode.
    public interface ButtonBackclickListener {
        void select();
    }

    /**
     * Created in init before read_settings, which sets its limit.
     */
    protected UndoManager undoManager;

    /**
     * Runs only when the view's bounds change: stores the size, recreates the screen bitmap if it
     * no longer matches, runs a deferred load and renders the whole screen.
     */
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

        // A 0-sized layout keeps the old bitmap; a new size drops it so init_bitmap allocates one
        // of the right size.
        if (screen_bm == null || (width > 0 && height > 0
                && (screen_bm.getWidth() != width || screen_bm.getHeight() != height))) {
            screen_bm = null;
            init_bitmap();
        }

        // loadMain returned early because width was 0; now that the size is known it can compute
        // screen positions.
        if (loadDeferred) {
            loadMain();
            loadStep2();
            loadDeferred = false;
        }
        debug_text_left = 0;
        debug_text_bottom = height * 15 / 16;
        renderScreen();
    }

    /**
     * Copies the cached screen bitmap to the view, then draws overlays (selection, eraser outline,
     * debug text) that are not part of the bitmap.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (screen_bm != null) {
            // While panning or pinching, the last rendered bitmap is stretched into dragCanvasRect
            // as a cheap preview; the real re-render happens when the gesture ends.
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

        // The selection is hidden while dragging the canvas, because touchOneFinger has already
        // drawn it into the screen bitmap.
        if (cur_mode != 2 && !selectionRectEmpty) {
            drawSelectionRect(canvas);
        }

        // Square outline of the eraser, with side pen_width * zoom, centred on the hover or touch
        // point.
        if (cur_mode == 1 && eraser_active && pen_x > 0) {
            float w = pressureToWidth(1, pen_width, zoom) / 2;
            canvas.drawRect(pen_x - w, pen_y - w, pen_x + w, pen_y + w, paint_eraser_outline);
        }

        if (display_debug_info >= 5) {
            canvas.drawText(debug_text, debug_text_left, debug_text_bottom, paint_debug_text);
        }
    }

    /**
     * Draws the floating selection bitmap with the transform of the active gesture, then the
     * guides: a rubber line and rectangles while scaling, two rays while rotating, otherwise the
     * dashed rectangle with its two handles.
     */
    private void drawSelectionRect(Canvas canvas) {
        try {
            // A failure here (such as a too large bitmap) is reported as a toast instead of
            // breaking onDraw.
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
            // Angle of the rectangle's diagonal from its bottom-left corner, negated so the ray
            // points up and right in screen coordinates; it is mirrored when the finger has moved
            // below or left of the selection.
            double selectionAngle = -Math.atan2(selectionRect.bottom - selectionRect.top, selectionRect.right - selectionRect.left);
            if (selectionTransformedRect.top > selectionRect.bottom) selectionAngle = -selectionAngle;
            if (selectionTransformedRect.right < selectionRect.left) selectionAngle = Math.PI - selectionAngle;
            // Twice the larger view dimension, so the ray always reaches past the edges of the
            // view.
            float len = Math.max(width, height) * 2;
            float startx = selectionRect.left;
            float starty = selectionRect.bottom;
            float endx = (float) (selectionRect.left + len * Math.cos(selectionAngle));
            float endy = (float) (selectionRect.bottom + len * Math.sin(selectionAngle));
            canvas.drawLine(startx, starty, endx, endy, paint_sel_path2);

            // The dragged rectangle can be inverted when the finger crosses the anchor, so it is
            // normalised before drawing.
            RectF transf_mat = getRightRect(selectionTransformedRect);
            canvas.drawRect(transf_mat, paint_sel_path);
            canvas.drawRect(selectionRect, paint_sel_path2);
            break;
        }
        // The solid ray shows the angle where the rotation started, the dashed ray the current
        // angle, both from the selection centre.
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
        // Handles appear only when strokes are selected: scale at the top-right corner, rotate at
        // the top-left.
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
     * Returns a copy with left <= right and top <= bottom, whatever the order of the input edges.
     */
    private RectF getRightRect(RectF p) {
        return new RectF(
            Math.min(p.left, p.right),
            Math.min(p.top, p.bottom),
            Math.max(p.left, p.right),
            Math.max(p.top, p.bottom)
            );
    }

    /**
     * Builds the rotation by (angleCur - angleStart). zoomed=true pivots on the rectangle centre
     * converted to drawing coordinates, for stroke points; otherwise the bitmap is first moved to
     * the rectangle's screen corner and then turned about its screen centre.
     */
    @NonNull
    private Matrix getRotationMatrix(boolean zoomed, double angleStart, double angleCur, RectF baseRect) {
        Matrix mat = new Matrix();
        if (zoomed) {
            mat.postRotate((float) Math.toDegrees(angleCur - angleStart),
                screen_to_absolute(baseRect.centerX(), bm_x, zoom, width),
                screen_to_absolute(baseRect.centerY(), bm_y, zoom, height)
                );
        } else {
            mat.postTranslate(baseRect.left, baseRect.top);
            mat.postRotate((float) Math.toDegrees(angleCur - angleStart),
                baseRect.centerX(),
                baseRect.centerY()
                );
        }
        return mat;
    }

    /**
     * Scale that maps r1's size onto r2's. For stroke points (zoomed=true) the pivot is r2's
     * bottom-left converted to drawing coordinates; for the selection bitmap it scales then moves
     * to r2's top-left. Example: r1 100..300 wide, r2 100..500 gives xscale 2.
     */
    @NonNull
    private Matrix getTransformMatrix(boolean zoomed, RectF r1, RectF r2) {
        Matrix mat = new Matrix();
        float xscale = (r2.right - r2.left) / (r1.right - r1.left);
        float yscale = (r2.bottom - r2.top) / (r1.bottom - r1.top);
        if (zoomed) {
            mat.postScale(xscale, yscale,
                screen_to_absolute(r2.left, bm_x, zoom, width),
                screen_to_absolute(r2.bottom, bm_y, zoom, height)
                );
        } else {
            mat.postScale(xscale, yscale);
            mat.postTranslate(r2.left, r2.top);
        }
        return mat;
    }

    /**
     * Multiplies the zoom by z, snapping to 1 within 1% and ignoring results below 0.01 or above
     * 10. bm is moved so the point at zoom_center relative to bm keeps its place, plus the extra
     * move.
     */
    private void zoom(float z, float zoom_center_x, float zoom_center_y, float move_x, float move_y) {
        float new_zoom = zoom * z;
        if (Math.abs(1 - new_zoom) < 0.01) new_zoom = 1;
        if (new_zoom < 0.01) return;
        if (new_zoom > 10) return;

        // Example: bm_x 0, zoom 1, centre 100, z 2: vz_x 100, bm_x becomes 0 - 200 + 100 = -100.
        float vz_x = -bm_x + zoom_center_x;
        float vz_y = -bm_y + zoom_center_y;

        bm_x = bm_x - vz_x * new_zoom / zoom + vz_x + move_x;
        bm_y = bm_y - vz_y * new_zoom / zoom + vz_y + move_y;
        zoom = new_zoom;
    }

    /**
     * Returns to 100% around the view centre, jumps to the first stroke of the active layer if
     * nothing remains visible, and rescales a shown selection to stay on its strokes.
     */
    public void action_reset_zoom() {
        float undoBmx = bm_x;
        float undoBmy = bm_y;
        float undoZoom = zoom;
        // Ratio from the old to the new zoom, used to rescale the selection rectangle; zoom 2
        // gives 0.5.
        zoom_corr = 1 / zoom;

        zoom_with_center(width / 2, height / 2, 1);
        report_zoom_to_parent(zoom);

        // bm = -point puts that point at the view centre, since point * 1 - point + width / 2 =
        // width / 2.
        if (!checkAnyStrokesOnScreen()) {
            PointF center = new PointF();
            centerScreen(center);
            bm_x = -center.x;
            bm_y = -center.y;
        }

        // The selection is re-placed from where the old top-left screen corner lands now: each
        // edge is scaled by zoom_corr and shifted by that position.
        if (!selectionRect.isEmpty() && (cur_mode == 3 || cur_mode == 4)) {
            float belam_x = screen_to_absolute(0, undoBmx, undoZoom, width);
            float belam_y = screen_to_absolute(0, undoBmy, undoZoom, height);

            float new_x = absolute_to_screen(belam_x, bm_x, zoom, width);
            float new_y = absolute_to_screen(belam_y, bm_y, zoom, height);
            // Example: zoom 2 to 1, corner now at 250, left edge 400: 250 + 400 * 0.5 = 450.
            selectionRect.left = new_x + selectionRect.left * zoom_corr;
            selectionRect.right = new_x + selectionRect.right * zoom_corr;
            selectionRect.top = new_y + selectionRect.top * zoom_corr;
            selectionRect.bottom = new_y + selectionRect.bottom * zoom_corr;
            // At an unchanged zoom the old bitmap still fits; otherwise it is regenerated at the
            // new size.
            if (zoom_corr != 1) saveSelectionBitmap(selectionRect);
        }
        renderScreen();
    }

    /**
     * Unlike the static absolute_to_screen, this ignores the half-view offset, so it gives
     * positions relative to the view centre.
     */
    private void absolute_to_screen(StrokePoint p, PointF out_p) {
        out_p.x = p.x * zoom + bm_x;
        out_p.y = p.y * zoom + bm_y;
    }

    /**
     * Shortcuts that pass this view's current bm, zoom and size to the static converters.
     */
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

    /**
     * Runs the undo pen-button function when a button is first pressed during hover, and tracks
     * the hover position for the eraser outline while the eraser is active.
     */
    @Override
    public boolean onHoverEvent(MotionEvent event) {
        // Undo fires on the transition from no button to a button, so holding the button does not
        // repeat it.
        int button = buttonPressed(event);
        if (button != 0 && this.buttonPressedOnHover == 0) {
            this.buttonPressedOnHover = button;
            if (checkButtonVsFunction(button, 3)) {
                undo();
                return true;
            }
        }
        this.buttonPressedOnHover = button;
        // Without an active eraser there is no outline to update, so the default handling applies.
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
            // -1 hides the outline when the pen leaves the screen.
            case MotionEvent.ACTION_HOVER_EXIT:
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
        // Button 1 is matched against the first pen button setting and button 2 against the
        // second; any other button number matches nothing.
        return (button == 1 && penButtonFunction1 == function) || (button == 2 && penButtonFunction2 == function);
    }

    /**
     * Entry point for all touches. Embedded objects get the first chance; in pen mode fingers
     * always pan or zoom and the stylus uses the active tool, otherwise every pointer follows
     * cur_mode.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The first stylus touch switches pen mode on permanently and saves it, so fingers stop
        // drawing from then on.
        if (!pen_friendly && event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
            prefs.edit().putBoolean("PenFriendly", true).apply();
            pen_friendly = true;
            Toast.makeText(context, R.string.toast_pen, Toast.LENGTH_LONG).show();
        }

        // Some devices report events with no pointers; nothing can be read from them.
        if (event.getPointerCount() == 0) return false;
        float x = event.getX();
        float y = event.getY();
        float pressure = event.getPressure();

        int action = event.getAction();

        if (processDragEmbeddedObject(action, x, y, event)) return true;

        if (pen_friendly) {
            // Only the first pointer's tool type decides the route.
            switch (event.getToolType(0)) {
            case MotionEvent.TOOL_TYPE_ERASER:
                // handled like the stylus
            case MotionEvent.TOOL_TYPE_STYLUS:
                // Some devices send stylus events with their own action codes; they are mapped to
                // the standard ones first.
                if (SPenSupport.isSPenSupported(context)) action = SPenSupport.convertSPenEventAction(action);

                if (action == MotionEvent.ACTION_DOWN) {
                    int button = buttonPressed(event);

                    // The stylus eraser end always switches temporarily to the last eraser, marked
                    // with button number 3.
                    if (event.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER) {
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
                        // A touch with no button ends a temporary selection switch, but only when
                        // it lands outside the selection so the selection can still be dragged.
                        case 0:
                            if (checkButtonVsFunction(modeTemporaryChanged, 2)) {
                                if (!selectionRect.contains(x, y)) {
                                    activatePenState(lastPen);
                                    modeTemporaryChanged = 0;
                                }
                            }
                        }
                    }
                }
                // Every event is consumed so nothing changes a hidden layer; the toast appears
                // once per touch, on ACTION_DOWN.
                if (!getActiveLayer().visible) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        Toast.makeText(context, "Active layer hidden", Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
                {
                    // Picks the selection sub-mode on ACTION_DOWN before dispatching, so handle
                    // taps start scaling or rotating.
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
                break;
            // Fingers in pen mode always pan or zoom, whatever the mode.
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

    /**
     * Saves the button before switching so the end of the eraser stroke knows to restore the pen;
     * does nothing if the eraser is already active.
     */
    private void activateTempEraser(int button) {
        if (!eraser_active && lastEraser != null) {
            modeTemporaryChanged = button;
            activatePenState(this.lastEraser);
        }
    }

    // maps the stylus button state to pen button 1 or 2, 0 if none is pressed
    private int buttonPressed(MotionEvent event) {
        // Stylus primary and secondary buttons both count as button 1; the tertiary button counts
        // as button 2.
        int eff = event.getButtonState() & MotionEvent.BUTTON_STYLUS_PRIMARY;
        if (eff > 0) return 1;

        eff = event.getButtonState() & MotionEvent.BUTTON_SECONDARY;
        if (eff > 0) return 1;

        eff = event.getButtonState() & MotionEvent.BUTTON_TERTIARY;
        if (eff > 0) return 2;
        return 0;
    }

    /**
     * On ACTION_DOWN in any selection mode, chooses the sub-mode by hit test in this order: scale
     * handle, rotate handle, inside the rectangle, elsewhere. The handles overlap the rectangle's
     * corners, so they must be tested first.
     */
    private void switchBetweenSelectionAndDragSelection(int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            if (cur_mode == 3 || cur_mode == 4
                || cur_mode == 6
                || cur_mode == 7) {

                if (!selectionRectEmpty && getSelectionManipRightRect().contains(x, y) && selectedStrokes.size() != 0) {
                    cur_mode = 6;
                } else if (!selectionRectEmpty && getSelectionManipLeftRect().contains(x, y) && selectedStrokes.size() != 0) {
                    cur_mode = 7;
                } else if (!selectionRectEmpty && selectionRect.contains(x, y)) {
                    cur_mode = 4;
                } else {
                    // A tap outside the selection from a drag, scale or rotate mode returns to
                    // rubber-band mode, where processSelection starts a new selection.
                    if (cur_mode == 4 || cur_mode == 6 || cur_mode == 7) {
                        cur_mode = 3;
                    }
                }
            }
        }
    }

    /**
     * Rotate handle: a square of side 2 * selManupSize centred on the top-left corner of the
     * selection.
     */
    @NonNull
    private RectF getSelectionManipLeftRect() {
        return new RectF(
            selectionRect.left - selManupSize,
            selectionRect.top - selManupSize,
            selectionRect.left + selManupSize,
            selectionRect.top + selManupSize
        );
    }

    /**
     * Scale handle: the same square centred on the top-right corner.
     */
    @NonNull
    private RectF getSelectionManipRightRect() {
        return new RectF(
            selectionRect.right - selManupSize,
            selectionRect.top - selManupSize,
            selectionRect.right + selManupSize,
            selectionRect.top + selManupSize
        );
    }

    /**
     * Two or more fingers go to pinch zoom, one finger to panning; after a third finger everything
     * is swallowed until the last finger lifts or the gesture is cancelled.
     */
    private boolean processDragCanvas(int action, float x, float y, MotionEvent event) {
        if (threeFingersDown) {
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

    /**
     * Moves the selection with the finger by applying each step's delta, and records one undo
     * entry for the whole drag on ACTION_UP.
     */
    private boolean processSelectionDrag(int action, float x, float y) {
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            start_drag_selection_x1 = x;
            start_drag_selection_y1 = y;
            // The undo entry stores the ids of the selected strokes now, so the same strokes can
            // be reselected later.
            undoMoveSelection = new UndoMoveSelection(x, y, getActiveLayer(), selectedStrokes);
            break;
        case MotionEvent.ACTION_MOVE:
        case MotionEvent.ACTION_UP:
            // Each event shifts by the distance from the previous event, then makes the current
            // point the new reference.
            shiftSelection(x - start_drag_selection_x1, y - start_drag_selection_y1);
            start_drag_selection_x1 = x;
            start_drag_selection_y1 = y;
            getActiveLayer();
            if (action == MotionEvent.ACTION_UP) {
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


    /**
     * Rubber-band selection: ACTION_DOWN returns any current selection to its layer and starts a
     * new rectangle, ACTION_MOVE resizes it, ACTION_UP takes the strokes inside it out of the
     * layer.
     */
    private boolean processSelection(int action, float x, float y) {
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            fix_drag_selection();
            selectionRectEmpty = false;
            selectionStartPoint.x = x;
            selectionStartPoint.y = y;
            selectionEndPoint.x = x;
            selectionEndPoint.y = y;
            break;
        case MotionEvent.ACTION_UP:
            // The undo entry is created before init_drag_selection, so it keeps the rectangle as
            // drawn, before a soft selection widens it.
            undoManager.addAction(new UndoSelect(getActiveLayer(), selectionRect, selectionHardMode));
            init_drag_selection(selectionRect, selectionHardMode);
            renderScreen();
            break;
        case MotionEvent.ACTION_MOVE:
            selectionEndPoint.x = x;
            selectionEndPoint.y = y;
            // Normalised so dragging up or left still gives a valid rectangle.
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

    /**
     * Undo of a rubber-band selection; the rectangle is kept in drawing coordinates so later pans
     * and zooms do not move it.
     */
    public class UndoSelect implements UndoAction {
        private final RectF lastSelectionRect;
        private final boolean selectionHardMode;
        private final Layer layer;

        public UndoSelect(Layer layer, RectF selectionRect, boolean selectionHardMode) {
            this.layer = layer;
            this.lastSelectionRect = screenToAbsolute(selectionRect);
            this.selectionHardMode = selectionHardMode;
        }

        @Override
        public void undo() {
            // Returns the selected strokes to the layer and clears the selection.
            fix_drag_selection();
        }

        @Override
        public void redo() {
            // Selects again with the stored rectangle and the hard-mode flag of the original
            // selection.
            makeSelection(layer, lastSelectionRect, selectionHardMode);
        }
    }

    /**
     * Scaling gesture from the top-right handle: the selection's left and bottom edges stay fixed
     * and the opposite corner follows the finger; ACTION_UP applies the scale to the strokes.
     */
    private boolean processSelectionTransform(final int phase, float x1, float y1) {
        switch (phase) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Left and bottom come from the selection, the top-right corner from the finger.
                selectionTransformedRect.set(selectionRect.left, y1, x1, selectionRect.bottom);
                invalidate();
                break;
            case MotionEvent.ACTION_UP: {
                // Recorded before the strokes change, so the undo entry holds the original
                // rectangle and stroke ids.
                undoManager.addAction(new UndoTransformSelection(getActiveLayer(), selectionRect, getRightRect(selectionTransformedRect), selectionTransformedRect, selectedStrokes));
                // zoomed=true gives a matrix in drawing coordinates, pivoting on the fixed
                // bottom-left corner.
                Matrix m = getTransformMatrix(true, selectionRect, selectionTransformedRect);

                transformSelectedStrokes(m);

                //transform selection rect
                selectionRect.set(getRightRect(selectionTransformedRect));
                //regenerate selection bitmap
                saveSelectionBitmap(selectionRect);
                // Returns to rubber-band mode; the selection stays and the next ACTION_DOWN picks
                // a sub-mode again.
                cur_mode = 3;
                renderScreen();
            }
            break;
            default:
                return false;
        }

        return true;
    }

    /**
     * Rotation gesture from the top-left handle: angles come from the finger's direction as seen
     * from the selection centre; ACTION_UP turns the strokes by the difference.
     */
    private boolean processSelectionRotate(final int phase, float x1, float y1) {
        switch (phase) {
            case MotionEvent.ACTION_DOWN: {
                selectionRotateAngleStart = selectionRotateAngleCur = Math.atan2(y1 - selectionRect.centerY(), x1 - selectionRect.centerX());
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                selectionRotateAngleCur = Math.atan2(y1 - selectionRect.centerY(), x1 - selectionRect.centerX());
                invalidate();
            }
            break;
            case MotionEvent.ACTION_UP: {
                // Copy of the rectangle before rotation, for the undo entry.
                RectF originRect = new RectF(selectionRect);
                Matrix m = getRotationMatrix(true, selectionRotateAngleStart, selectionRotateAngleCur, selectionRect);
                transformSelectedStrokes(m);

                // mapRect gives the axis-aligned bounds of the turned rectangle: a 200 x 100
                // rectangle turned 90 degrees becomes 100 x 200, and a 100 x 100 square turned 45
                // degrees becomes about 141 x 141, both around the same centre.
                m = new Matrix();
                m.postRotate((float) Math.toDegrees(selectionRotateAngleCur - selectionRotateAngleStart), selectionRect.centerX(), selectionRect.centerY());
                m.mapRect(selectionRect);

                //regenerate selection bitmap
                saveSelectionBitmap(selectionRect);

                // Recorded after the rotation so it holds both rectangles.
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

    /**
     * Changes the mode without returning the selection to its layer; entering mode 3 also tells
     * the toolbar to show the selection tool.
     */
    public void setModeHard(final int mode) {
        if (cur_mode != mode) {
            cur_mode = mode;
            if (cur_mode == 3 && selectionSwitchListener != null) {
                selectionSwitchListener.select();
            }
        }
    }

    /**
     * Leaving rubber-band or drag-selection mode returns the selected strokes to their layer
     * first; leaving modes 6 and 7 does not.
     */
    public void setMode(final int mode) {
        if (mode == cur_mode) {
            return;
        }

        if (cur_mode == 4 || cur_mode == 3) {
            fix_drag_selection();
            invalidate();
        }
        cur_mode = mode;
    }

    public void setSelectionHardMode(boolean mode) {
        selectionHardMode = mode;
    }

    /**
     * One-finger pan. ACTION_DOWN switches to mode 2 and freezes the screen; ACTION_MOVE only
     * moves the preview rectangle; ACTION_UP or CANCEL turns the final offset and zoom_corr into
     * new bm_x, bm_y and zoom and re-renders.
     */
    private boolean touchOneFinger(int action, float xx, float yy) {
        // A cancel ends the gesture at the last reference position instead of the reported one.
        if (action == MotionEvent.ACTION_CANCEL) {
            xx = last_x1;
            yy = last_y1;
        }
        // Preview origin: start_x1 is the origin when the finger was at last_x1, so the origin
        // moves with the finger.
        float x1 = xx - (last_x1 - start_x1);
        float y1 = yy - (last_y1 - start_y1);
        switch (action) {
            // Starting at 0 with zoom_corr 1 means the preview begins exactly over the view.
            case MotionEvent.ACTION_DOWN: {
                threeFingersDown = false;
                mode_before_drag_canvas = cur_mode;
                dragCanvasRect = new Rect(0, 0, width, height);
                cur_mode = 2;
                start_x1 = 0;
                start_y1 = 0;
                last_x1 = xx;
                last_y1 = yy;
                zoom_corr = 1;
                // A shown selection is painted into the screen bitmap so it moves with the
                // preview, then hidden from onDraw.
                if (!selectionRect.isEmpty() && (mode_before_drag_canvas == 3 || mode_before_drag_canvas == 4)) {
                    drawSelectionRect(screen_canvas);
                    selectionRectEmpty = true;
                }
            }
            return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // Drawing coordinate under the view's top-left corner before the move.
                float bmx = screen_to_absolute(0, bm_x, zoom, width);
                float bmy = screen_to_absolute(0, bm_y, zoom, height);

                // Places that point at the preview origin under the new zoom. Example: drag right
                // 50 px at zoom_corr 1, x1 = 50, bm_x grows by 50.
                bm_x = adjust_bm(x1, bmx, zoom * zoom_corr, width);
                bm_y = adjust_bm(y1, bmy, zoom * zoom_corr, height);
                zoom *= zoom_corr;
                report_zoom_to_parent(zoom);
                // Moves and scales the selection with the canvas, regenerating its bitmap only
                // when the zoom changed.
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
            // Only the stretched preview moves here; strokes are re-rendered when the gesture
            // ends.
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
     * Pinch zoom. The ratio of finger distances gives the zoom step and the midpoint between the
     * fingers stays anchored; step and origin are folded into zoom_corr and start_x1 when a finger
     * lifts, and applied by touchOneFinger when the gesture ends.
     */
    private boolean touchTwoFingers(MotionEvent event, float x1, float y1) {
        if (threeFingersDown) {
            return false;
        }
        float x2 = event.getX(1);
        float y2 = event.getY(1);

        // The mask strips the pointer index from ACTION_POINTER_DOWN and ACTION_POINTER_UP.
        int action = (event.getAction() & MotionEvent.ACTION_MASK);
        // A cancel reuses the last positions, so the step becomes 1 and the origin stays put.
        if (action == MotionEvent.ACTION_CANCEL) {
            x1 = last_x1;
            y1 = last_y1;
            x2 = last_x2;
            y2 = last_y2;
        }
        //calculate temprory result
        float zoom_corr_new = (float) (Math.hypot(x2 - x1, y2 - y1) / Math.hypot(last_x2 - last_x1, last_y2 - last_y1));

        // Keeps the total zoom between 0.1 and 100 by shrinking the step. Example: zoom 0.2 and
        // step 0.4 would give 0.08, so the step becomes 0.5.
        if ((this.zoom * zoom_corr) * zoom_corr_new < 0.1f) {
            zoom_corr_new = 0.1f / (this.zoom * zoom_corr);
        } else if ((this.zoom * zoom_corr) * zoom_corr_new > 100) {
            zoom_corr_new = 100 / (this.zoom * zoom_corr);
        }

        // The content under the old midpoint is moved to the new midpoint while scaling by the
        // total factor.
        float last_pic_center_x = (last_x2 + last_x1) / 2;
        float last_pic_center_y = (last_y2 + last_y1) / 2;
        float cur_pic_center_x = (x2 + x1) / 2;
        float cur_pic_center_y = (y2 + y1) / 2;
        float new_start_x1 = (float) (cur_pic_center_x - (last_pic_center_x - start_x1) * zoom_corr * zoom_corr_new);
        float new_start_y1 = (float) (cur_pic_center_y - (last_pic_center_y - start_y1) * zoom_corr * zoom_corr_new);
        // A third finger commits the current pinch, ends the gesture through touchOneFinger's
        // cancel path and ignores the rest.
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
            // Lifting a finger commits this step; the finger still down becomes the one-finger
            // reference, so panning continues from it.
            case MotionEvent.ACTION_POINTER_UP:
                start_x1 = new_start_x1;
                start_y1 = new_start_y1;
                zoom_corr *= zoom_corr_new;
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
            // Preview only: the screen bitmap is stretched into the new rectangle and the dial
            // shows the zoom it would have.
            case MotionEvent.ACTION_MOVE:
                dragCanvasRect = new Rect((int) new_start_x1, (int) new_start_y1, (int) (new_start_x1 + width * zoom_corr * zoom_corr_new),
                        (int) (new_start_y1 + height * zoom_corr * zoom_corr_new));
                report_zoom_to_parent(zoom * zoom_corr * zoom_corr_new);
                dynamicRepaintEmbeddedObjects(new_start_x1, new_start_y1, zoom_corr * zoom_corr_new);
                break;
            // When the second finger lands, start_x1 is rebased so that the move formula, with the
            // fingers still where they landed and a step of 1, gives the current one-finger
            // preview origin, so the preview does not jump.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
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

    /**
     * Eraser gesture: ACTION_DOWN snapshots the layer for undo, each ACTION_MOVE erases around
     * every sampled point, and ACTION_UP records the undo entry, re-renders the whole touched area
     * and ends a temporary eraser.
     */
    private boolean touchEraser(MotionEvent event, float x1, float y1, final int action) {

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // dirtyRect covers only the current step for quick repaints; dirtyRect2 grows over
                // the whole gesture for the final re-render.
                expandDirtyRect(x1, y1, 1.0f, true, dirtyRect);
                expandDirtyRect(x1, y1, 1.0f, true, dirtyRect2);
                undoEraser = new UndoErase(activeLayer);
            }
            return true;

            case MotionEvent.ACTION_UP: {
                pen_x = -1;

                // postProcessing works out which strokes changed before the entry is stored.
                if (undoEraser != null) {
                    undoEraser.postProcessing(activeLayer);
                    undoManager.addAction(undoEraser);
                    undoEraser = null;
                }
                Rect r = new Rect();
                dirtyRect2.roundOut(r);
                renderPartScreen(r);

                // A temporary eraser from a pen button or the stylus eraser end switches back to
                // the saved pen when the stroke ends.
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
                // Intermediate samples batched into this event are erased too, so fast moves leave
                // no gaps.
                for (int i = 0; i < t; i++) {//add all historical points to dirtyRect
                    float xi = event.getHistoricalX(i), yi = event.getHistoricalY(i);
                    expandDirtyRect(xi, yi, 1.0f, false, dirtyRect);
                    debug_eraser(xi, yi);
                }
                {
                    expandDirtyRect(x1, y1, 1.0f, false, dirtyRect);
                    expandDirtyRect(x1, y1, 1.0f, false, dirtyRect2);
                    debug_eraser(x1, y1);
                    // Only the area touched since the previous move is redrawn.
                    invalidate((int) dirtyRect.left, (int) dirtyRect.top, (int) dirtyRect.right, (int) dirtyRect.bottom);

                    // Resets dirtyRect to the current point so the next move starts its area here.
                    expandDirtyRect(x1, y1, 1.0f, true, dirtyRect);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Pen gesture: works out the pressure, records points through record_line and repaints the
     * changed area, fully re-rendering the stroke's area on ACTION_UP.
     */
    private boolean touchPen(MotionEvent event, float x1, float y1, float pressure, final int action) {
        // Finger drawing without a real pressure sensor uses speed instead: faster movement gives
        // a thinner line.
        if (!pen_friendly && vary_pen_size_finger) {
            double velocity;
            if (action == MotionEvent.ACTION_DOWN) {
                last_draw_t = System.currentTimeMillis();
                velocity = 5;
            } else {
                long curr_time_draw = System.currentTimeMillis();
                // Elapsed milliseconds divided by the samples in this event, to approximate the
                // time per sample.
                float period = (float) (curr_time_draw - last_draw_t) / (event.getHistorySize() + 1);
                last_draw_t = curr_time_draw;
                double v = Math.hypot(x1 - last2_draw_x1, y1 - last2_draw_y1);
                if (period != 0) {
                    v /= period;
                }
                // Running average weighted 0.9 old, 0.1 new, starting from 5 on ACTION_DOWN.
                velocity = 0.9 * lastVelocity + 0.1 * v;
            }
            // Pressure is 1 / speed capped at 1: a smoothed speed of 2 px/ms gives 0.5, anything
            // at or under 1 px/ms gives 1.
            pressure = (float) Math.min(1.0 / velocity, 1);
            lastVelocity = velocity;
        }
        
        switch (action) {
            // Starts the stroke; ACTION_DOWN has the value 0, which record_line treats as the
            // start.
            case MotionEvent.ACTION_DOWN: {
                record_line(x1, y1, pressure, action);
                expandDirtyRect(x1, y1, pressure, true, dirtyRect2);
                return true;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE: {
                // The repaint area runs from the last recorded point to the new one, including
                // each point's pen radius.
                expandDirtyRect(last2_draw_x1, last2_draw_y1, last2_draw_p, true, dirtyRect);
                expandDirtyRect(x1, y1, pressure, false, dirtyRect);
                int t = event.getHistorySize();
                for (int i = 0; i < t; i++) {//add all historical points to dirtyRect
                    float xi = event.getHistoricalX(i), yi = event.getHistoricalY(i);
                    // A stylus supplies its own pressure for each sample; finger input reuses the
                    // computed value.
                    float p = pen_friendly ? event.getHistoricalPressure(i) : pressure;
                    expandDirtyRect(xi, yi, p, false, dirtyRect);
                    record_line(xi, yi, p, action);
                }
                record_line(x1, y1, pressure, action); //x1, y1 in this case is actually new location. 
                expandDirtyRect(x1, y1, pressure, false, dirtyRect2);
                // The finished stroke is re-rendered properly over its whole area; during the move
                // only the live-drawn area is invalidated.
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
     * Erases within a square of side pen_width * zoom around (x1, y1) in the active layer. Hard
     * mode empties every touched stroke; soft mode clears the touched segment on screen and splits
     * or trims the stroke at the square's border.
     */
    private void debug_eraser(float x1, float y1) {
        float r = pressureToWidth(1.0f, pen_width, zoom) / 2;
        final Rect screenRect = new Rect((int) (x1 - r), (int) (y1 - r), (int) (x1 + r), (int) (y1 + r));
        // The square in drawing coordinates, for a cheap test before any screen conversion.
        RectF absRect = new RectF(screen_to_absolute(screenRect.left, bm_x, zoom, width), screen_to_absolute(screenRect.top, bm_y, zoom, height),
                screen_to_absolute(screenRect.right, bm_x, zoom, width), screen_to_absolute(screenRect.bottom, bm_y, zoom, height));
        PointF p1 = new PointF(), p2 = new PointF();
        Layer layer = getActiveLayer();
        // Strokes may be added after index (split parts) or removed at index while looping, so the
        // loop reads the size each time.
        for (int index = 0; index < layer.strokes.size(); index++) {
            Stroke stroke = layer.strokes.get(index);
            // Widened so the cleared line also covers anti-aliased edges.
            float strokeWidth = stroke.w * 1.5f;
            if (stroke.points.size() > 1) {
                StrokePoint point1 = stroke.points.get(0);
                float prex = point1.x, prey = point1.y;
                float prep = point1.p;
                for (int pos = 1; pos < stroke.points.size(); ++pos) {
                    StrokePoint point = stroke.points.get(pos);
                    float x = point.x, y = point.y;
                    // Skips segments lying wholly on the outer side of one edge of the square,
                    // which cannot touch it.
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
                    // Returns a CROSS_ code: 1 no touch, 2 both ends inside, 3 first end inside, 4
                    // second end inside, 5 passing through; the first end here is the previous
                    // point.
                    int fast_implementation_ret = segmentCrossesRectEraser(screenRect, sprex, sprey, sx, sy, p1, p2);

                    if (!eraserSoft) {
                        // remove the whole stroke
                        switch (fast_implementation_ret) {
                            case 1:
                                break;
                            default: {
                                // The stroke's points are cleared and its screen area repainted
                                // afterwards; the empty stroke is removed on a later call.
                                undoEraser.markDown(index, stroke, null);
                                RectF strokeRect = stroke.getRect(null);
                                RectF bms = absoluteToScreen(strokeRect);
                                final Rect innerRect = new Rect();
                                bms.roundOut(innerRect);
                                stroke.points.clear();
                                stroke.tmpCalculate = false;
                                // The repaint is posted to the UI thread and runs there after
                                // this erase step.
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        renderPartScreen(innerRect);
                                    }
                                });
                            }
                            break;
                        }

                    } //soft eraser: cut the erased part out of the stroke
                    else {
                        // In soft mode the CLEAR paint wipes the erased part from the screen
                        // bitmap at once; the stroke list is then changed to match.
                        switch (fast_implementation_ret) {
                            case 1:
                                break;
                            // Both ends inside: the segment goes; points from pos on move to a new
                            // stroke inserted after this one, so this stroke ends at point pos -
                            // 1.
                            case 2: {
                                draw_line2(screen_canvas, sprex, sprey, prep, sx, sy, point.p, strokeWidth, 0, paint_path_record, false, zoom);
                                Stroke ns = new Stroke(stroke.w, stroke.c);
                                movePoints(layer, ns, index, stroke, pos);
                                undoEraser.markDown(index, stroke, ns);
                            }
                            break;
                            // Previous point inside, current outside: the piece up to the border
                            // crossing is wiped and the rest continues from the border.
                            case 3: {
                                //draw line segment until enter the eraser area, and truncate stroke to end new stroke.
                                draw_line2(screen_canvas, sprex, sprey, prep, p2.x, p2.y, point.p, strokeWidth, 0, paint_path_record, false, zoom);
                                Stroke ns = null;
                                // At the start of a stroke the first point is moved to the border
                                // instead of splitting.
                                if (pos == 1) {
                                    StrokePoint stPoint = stroke.points.get(pos - 1);
                                    stPoint.x = screen_to_absolute(p2.x, bm_x, zoom, width);
                                    stPoint.y = screen_to_absolute(p2.y, bm_y, zoom, height);
                                } else {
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
                            // Previous point outside, current inside: wiped from the border
                            // crossing to the current point.
                            case 4: {
                                draw_line2(screen_canvas, p1.x, p1.y, prep, sx, sy, point.p, strokeWidth, 0, paint_path_record, false, zoom);
                                Stroke ns = null;
                                // At the end of a stroke the last point is moved back to the
                                // border.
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
                                    // This stroke now ends at the border point; the copy at the
                                    // front of the new stroke still lies inside and is erased when
                                    // the new stroke is reached in the outer loop.
                                    pos++;
                                    movePoints(layer, ns, index, stroke, pos);
                                }
                                undoEraser.markDown(index, stroke, ns);
                            }
                            break;
                            // Both ends outside with the segment crossing the square: cross1 is
                            // the crossing nearer the previous point and cross2 the farther one.
                            case 5: {
                                draw_line2(screen_canvas, p1.x, p1.y, prep, p2.x, p2.y, point.p, strokeWidth, 0, paint_path_record, false, zoom);
                                //innerly split 'stroke' to form a new 'stroke', insert it to the next position.
                                StrokePoint stPoint = stroke.points.get(pos - 1).copy();
                                stPoint.x = screen_to_absolute(p1.x, bm_x, zoom, width);
                                stPoint.y = screen_to_absolute(p1.y, bm_y, zoom, height);
                                stroke.points.add(pos, stPoint);
                                Stroke ns = new Stroke(stroke.w, stroke.c);
                                // After the insert, pos points again at the original current
                                // point; the new stroke begins at cross2 and takes that point and
                                // all after it.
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
                    // After a split this stroke has fewer points, so the inner loop ends at the
                    // next check.
                    prex = x;
                    prey = y;
                    prep = point.p;
                }
            } else {
                // Strokes with fewer than two points are removed; index-- keeps the next stroke
                // from being skipped.
                layer.strokes.remove(index);
                index--;
            }
        }
    }

    /**
     * Moves points from pos to the end of stroke into ns, removing them from stroke; both cached
     * outlines are invalidated. ns joins the layer right after stroke only if it has two or more
     * points.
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

    /**
     * Takes the strokes in rect out of the active layer, renders them into the selection bitmap
     * and enables the selection buttons.
     */
    private void init_drag_selection(RectF rect, boolean flag) {
        extractStrokesFromRect(rect, flag);
        saveSelectionBitmap(rect);
        feedbackSelectionButtons();
    }

    /**
     * Moves strokes touching rectF from the active layer into selectedStrokes. With full, every
     * segment must touch the rectangle; otherwise one is enough and rectF is widened to fit the
     * strokes.
     */
    private void extractStrokesFromRect(RectF rectF, boolean full) {
        Rect rect = new Rect();
        // Segment tests use integer screen coordinates, so the rectangle is rounded first.
        rectF.round(rect);

        // Any previous selection is dropped without being returned to the layer, so callers commit
        // it first.
        selectedStrokes.clear();
        Layer layer = getActiveLayer();
        int i = 0;
        while (i < layer.strokes.size()) {
            Stroke stroke = layer.strokes.get(i);
            if (stroke.points.size() > 1) {
                boolean all = true;
                boolean any = false;
                StrokePoint pointTmp = stroke.points.get(0);
                float prevX = absolute_to_screen(pointTmp.x, bm_x, zoom, width);
                float prevY = absolute_to_screen(pointTmp.y, bm_y, zoom, height);

                for (int j = 1; j < stroke.points.size(); j++) {
                    pointTmp = stroke.points.get(j);
                    float currentX = absolute_to_screen(pointTmp.x, bm_x, zoom, width);
                    float currentY = absolute_to_screen(pointTmp.y, bm_y, zoom, height);
                    if (segmentCrossesRect(rect, prevX, prevY, currentX, currentY)) {
                        any = true;
                    } else {
                        all = false;
                        // In full mode one segment outside rules the stroke out, so the rest need
                        // not be checked.
                        if (full) {
                            break;
                        }
                    }
                    prevX = currentX;
                    prevY = currentY;
                }

                // A selected stroke is removed at i, so i stays and the next stroke slides into
                // that place.
                if (all || (any && !full)) {
                    selectedStrokes.add(stroke);
                    layer.strokes.remove(i);
                    continue;
                }
            }
            i++;
        }

        if (selectedStrokes.size() == 0) {
            Toast.makeText(context, "Nothing selected", Toast.LENGTH_LONG).show();
        } else {
            // A soft selection can grab strokes that stick out, so the rectangle grows to their
            // screen bounds.
            if (!full) {
                RectF strokesRect = new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
                for (Stroke stroke : selectedStrokes) {
                    stroke.getRect(strokesRect);
                }
                strokesRect = absoluteToScreen(strokesRect);
                if (rectF.left > strokesRect.left) {
                    rectF.left = strokesRect.left;
                }
                if (rectF.right < strokesRect.right) {
                    rectF.right = strokesRect.right;
                }
                if (rectF.top > strokesRect.top) {
                    rectF.top = strokesRect.top;
                }
                if (rectF.bottom < strokesRect.bottom) {
                    rectF.bottom = strokesRect.bottom;
                }
            }
        }
    }

    /**
     * Renders the selected strokes into a bitmap the size of rectF, moved so rectF's corner is the
     * bitmap origin. A rectangle with no area keeps the previous bitmap.
     */
    private void saveSelectionBitmap(RectF rectF) {
        int width = (int) (rectF.right - rectF.left);
        int height = (int) (rectF.bottom - rectF.top);
        if (width <= 0 || height <= 0) {
            return;
        }
        try {
            // Allocation can fail for a very large selection; the error is shown as a toast and
            // the old bitmap stays.
            selection_bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(selection_bm);
            // debug=true draws every stroke in the debug colour, which makes the floating
            // selection stand out.
            drawSelectedStrokes(canvas, true, -rectF.left, -rectF.top);
        } catch (OutOfMemoryError e) {
            Toast.makeText(context, "Selection is too large? Memory error: " + e.toString(), Toast.LENGTH_LONG).show();
        } catch (Exception e2) {
            Toast.makeText(context, "Selection is too large? Other: " + e2.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Draws the selected strokes segment by segment at their screen positions plus an offset, in
     * the debug colour or each stroke's own colour.
     */
    private void drawSelectedStrokes(Canvas canvas, boolean debug, float offsetX, float offsetY) {
        for (Stroke stroke : selectedStrokes) {
            if (stroke.points.size() > 1) {
                StrokePoint pointTmp = stroke.points.get(0);
                float prevX = absolute_to_screen(pointTmp.x, bm_x, zoom, width);
                float prevY = absolute_to_screen(pointTmp.y, bm_y, zoom, height);
                float prevPressure = pointTmp.p;

                for (int i = 1; i < stroke.points.size(); i++) {
                    pointTmp = stroke.points.get(i);
                    float currentX = absolute_to_screen(pointTmp.x, bm_x, zoom, width);
                    float currentY = absolute_to_screen(pointTmp.y, bm_y, zoom, height);
                    draw_line2(canvas, prevX + offsetX, prevY + offsetY, prevPressure,
                            currentX + offsetX, currentY + offsetY, pointTmp.p,
                            stroke.w, debug ? this.color_debug : stroke.c,
                            paint_path, false, zoom);
                    prevX = currentX;
                    prevY = currentY;
                    prevPressure = pointTmp.p;
                }
            }
        }
    }

    /**
     * Applies the matrix to every point of every selected stroke in place, in drawing coordinates;
     * cached outlines are reset later by fix_drag_selection.
     */
    private void transformSelectedStrokes(Matrix matrix) {
        for (Stroke stroke : selectedStrokes) {
            float[] points = new float[stroke.points.size() * 2];
            for (int i = 0; i < stroke.points.size(); i++) {
                StrokePoint point = stroke.points.get(i);
                points[i * 2] = point.x;
                points[i * 2 + 1] = point.y;
            }
            // mapPoints works on the flat array of x, y pairs built above.
            matrix.mapPoints(points);
            for (int i = 0; i < stroke.points.size(); i++) {
                StrokePoint point = stroke.points.get(i);
                point.x = points[i * 2];
                point.y = points[i * 2 + 1];
            }
        }
    }

    /**
     * Deletes the selected strokes: the undo entry keeps them, the list is emptied without
     * returning them to the layer, and fix_drag_selection then only resets the selection state.
     */
    public void clearSelection() {
        undoManager.addAction(new UndoClearSelection(selectionRect, selectedStrokes));
        // clear selection should delete temporary strokes
        selectedStrokes.clear();
        while (selectedStrokes.size() > 0) {
            selectedStrokes.remove(0);
        }
        fix_drag_selection();
        invalidate();
    }

    /**
     * Both re-render the whole screen because any action may have changed strokes anywhere.
     */
    public void undo() {
        undoManager.undo();
        renderScreen();
    }

    public void redo() {
        undoManager.redo();
        renderScreen();
    }

    /**
     * Per-drawing view state stored as JSON next to the vector file; x and y are divided by
     * density_scale so they do not depend on the display.
     */
    public class ScreenLayout {
        public float x;
        public float y;
        public float zoom;
        public int drawingDpi;
        public int lastDeviceDpi;
        public String grid;
        public int selectedLayer;
    }

    /**
     * Undo of a cut: undo reselects the stored rectangle and pastes the clipboard back into it;
     * redo selects the layer and cuts again.
     */
    public class UndoCut implements UndoAction {
        private final RectF selectionRect;
        private final Layer layer;

        UndoCut(Layer layer, List<Stroke> strokes, RectF selectionRect) {
            this.layer = layer;
            // Kept in drawing coordinates, as makeSelection expects, so a pan or zoom before the
            // undo does not move this entry.
            this.selectionRect = screenToAbsolute(selectionRect);
        }

        @Override
        public void undo() {
            // Relies on the cut strokes still being in the clipboard.
            makeSelection(layer, selectionRect, selectionHardMode);
            paste(false);
        }

        @Override
        public void redo() {
            setActiveLayer(layer);
            cut(false);
        }
    }

    /**
     * Undo of a paste: undo selects the pasted area and cuts it back to the clipboard; redo pastes
     * again into the layer.
     */
    public class UndoPaste implements UndoAction {
        private final Layer layer;
        private  RectF selectionRect;

        UndoPaste(final Layer layer, final List<Stroke> strokes, final RectF selectionRect) {
            this.layer = layer;
            this.selectionRect = new RectF(selectionRect);
        }

        /**
         * paste calls this after centring, so undo and redo use where the strokes landed.
         */
        public void updateSelectionRect(RectF s){ selectionRect = new RectF(s);}

        @Override
        public void undo() {
            makeSelection(layer, selectionRect,selectionHardMode); // make selection
            cut(false);
        }

        @Override
        public void redo() {
            setActiveLayer(layer); // Select correct layer
            paste(false);
        }
    }

    /**
     * Asks before replacing a non-empty clipboard; cut(true) runs only on "Yes".
     */
    public void cut() {
        if (Utils.clipboardStrokes.size() > 0) {
            new AlertDialog.Builder(context)
                    .setTitle("Warning!")
                    .setMessage("Clipboard is not empty, \nwould you like to overwrite \ncurrent clipboard?")
                    .setPositiveButton("Yes", (dialog, which) -> cut(true))
                    .setNegativeButton("No", null)
                    .create()
                    .show();
        } else {
            cut(true);
        }
    }

    /**
     * Moves the selected strokes into the clipboard, removing them from the drawing, and saves the
     * selection rectangle in drawing coordinates for the next paste.
     */
    private void cut(boolean addToUndo) {
        if (selectedStrokes.size() > 0) {
            if (addToUndo) {
                undoManager.addAction(new UndoCut(getActiveLayer(), selectedStrokes, selectionRect));
            }

            // Kept in drawing coordinates so pasting after a pan or zoom restores the right size
            // and place.
            Utils.clipboardSelectionRect = screenToAbsolute(selectionRect);
            Utils.clipboardStrokes.clear();
            extractSelection(selectedStrokes, Utils.clipboardStrokes, true);

            if (pasteCallback != null) {
                pasteCallback.positive();
            }
            renderScreen();
        }
    }

    public void paste() {
        paste(true);
    }

    /**
     * Moves the clipboard strokes into a new selection, emptying the clipboard, and switches to
     * selection mode without committing. Only a user paste (addToUndo) centres it on the view.
     */
    private void paste(boolean addToUndo) {
        if (Utils.clipboardStrokes.size() > 0) {
            UndoPaste undoPaste = null;
            if (addToUndo) {
                undoPaste = new UndoPaste(getActiveLayer(), Utils.clipboardStrokes, Utils.clipboardSelectionRect);
                undoManager.addAction(undoPaste);
            }

            // Any current selection returns to its layer first, so the two do not merge.
            fix_drag_selection();
            moveStrokes(Utils.clipboardStrokes, selectedStrokes, true);
            selectionRect = absoluteToScreen(Utils.clipboardSelectionRect);
            // The clipboard is emptied by this move, so the paste button is disabled below.
            Utils.clipboardSelectionRect.setEmpty();
            selectionRectEmpty = false;
            // A new paste centres the selection on the view; undo and redo keep the stored
            // position. With width 1000 and a rectangle from 100 to 300, the centre is 200, so the
            // shift is 500 - 200 = 300. The undo entry is given the rectangle after centring, in drawing coordinates, so
            // undo and redo act on the pasted position.
            if (addToUndo) {
                shiftSelection(width / 2 - (selectionRect.left + (selectionRect.right - selectionRect.left) / 2), height / 2 - (selectionRect.top + (selectionRect.bottom - selectionRect.top) / 2));
                undoPaste.updateSelectionRect(screenToAbsolute(selectionRect));
            }
            saveSelectionBitmap(selectionRect);
            feedbackSelectionButtons();

            if (pasteCallback != null) {
                pasteCallback.negative();
            }

            // setModeHard keeps the pasted strokes selected; setMode would return them to the
            // layer.
            setModeHard(3);
            renderScreen();
        }
    }

    /**
     * Bounds of the selected strokes in screen pixels, widened by each point's pressure radius;
     * with no selected strokes the edges stay at their infinite start values.
     */
    private void calculateSelectionRect() {
        selectionRect.left = Float.POSITIVE_INFINITY;
        selectionRect.top = Float.POSITIVE_INFINITY;
        selectionRect.right = Float.NEGATIVE_INFINITY;
        selectionRect.bottom = Float.NEGATIVE_INFINITY;

        for (Stroke stroke : selectedStrokes) {
            for (StrokePoint point : stroke.points) {
                float currentX = absolute_to_screen(point.x, bm_x, zoom, width);
                float currentY = absolute_to_screen(point.y, bm_y, zoom, height);
                float pressureWidth = pressureToWidth(point.p, stroke.w, zoom);
                float left = currentX - pressureWidth;
                if (left < this.selectionRect.left) {
                    selectionRect.left = left;
                }
                float top = currentY - pressureWidth;
                if (top < this.selectionRect.top) {
                    selectionRect.top = top;
                }
                float right = currentX + pressureWidth;
                if (selectionRect.right < right) {
                    selectionRect.right = right;
                }
                float bottom = currentY + pressureWidth;
                if (selectionRect.bottom < bottom) {
                    selectionRect.bottom = bottom;
                }
            }
        }

        selectionRectEmpty = false;
    }

    /**
     * Enables the clear-selection and cut buttons when something is selected; disabling happens in
     * extractSelection.
     */
    private void feedbackSelectionButtons() {
        if (selectedStrokes.size() > 0) {
            if (selectionClearCallback != null) {
                selectionClearCallback.positive();
            }
            if (cutCallback != null) {
                cutCallback.positive();
            }
        }
    }

    /**
     * Re-renders the whole screen plus a margin of one pen width, then asks for a redraw.
     */
    private void renderScreen() {
        Rect rect = getScreenRect();
        renderV2(screen_canvas, true, rect);
        print_debug_info();
        invalidate();
    }

    /**
     * Re-renders only rect into the screen bitmap; postInvalidate asks for the redraw through the
     * UI thread's message queue.
     */
    private void renderPartScreen(Rect rect) {
        renderV2(screen_canvas, true, rect);
        postInvalidate(rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * Moves the selection rectangle by screen pixels and the strokes by the same distance in
     * drawing units. Example: 30 px at zoom 2 moves the points by 15.
     */
    private void shiftSelection(float shiftX, float shiftY) {
        selectionRect.left += shiftX;
        selectionRect.right += shiftX;
        selectionRect.top += shiftY;
        selectionRect.bottom += shiftY;
        shiftX /= zoom;
        shiftY /= zoom;
        for (Stroke stroke : selectedStrokes) {
            for (StrokePoint point : stroke.points) {
                point.x += shiftX;
                point.y += shiftY;
            }
        }
    }

    /**
     * Commits the selection: draws the strokes into the screen bitmap in their own colours, resets
     * their cached outlines because their points may have moved, and moves them back into the
     * active layer.
     */
    public void fix_drag_selection() {
        drawSelectedStrokes(screen_canvas, false, 0, 0);
        Layer fix_drag_layer = getActiveLayer();
        if (fix_drag_layer != null) {
            for (Stroke stroke : selectedStrokes) {
                stroke.tmpCalculate = false;
            }
            extractSelection(selectedStrokes, fix_drag_layer.strokes, true);
        }
    }

    /**
     * Moves or copies src into dest, then resets the selection: buttons disabled, bitmap released,
     * rectangle emptied.
     */
    private void extractSelection(List<Stroke> src, List<Stroke> dest, boolean move) {
        moveStrokes(src, dest, move);
        if (selectionClearCallback != null) {
            selectionClearCallback.negative();
        }
        if (cutCallback != null) {
            cutCallback.negative();
        }
        if (selection_bm != null) {
            selection_bm.recycle();
            selection_bm = null;
        }
        selectionRect.setEmpty();
        selectionRectEmpty = true;
    }

    /**
     * Move transfers the same objects and empties src; copy adds new Stroke copies and leaves src
     * unchanged.
     */
    private void moveStrokes(List<Stroke> src, List<Stroke> dest, boolean move) {
        if (move) {
            dest.addAll(src);
            src.clear();
        } else {
            for (int i = 0; i < src.size(); i++) {
                dest.add(new Stroke(src.get(i)));
            }
        }
    }

    public void repaint() {
        renderScreen();
    }

    /**
     * Starts an empty drawing, keeping the current name when an empty one is given. The view state
     * resets at once; the layer reset and render are posted to the UI thread so they run after the
     * caller returns.
     */
    public void clear(String drawingName) {
        if (!drawingName.equals("")) {
            this.drawingName = drawingName;
            if (this.display_debug_info >= 5) {
                Toast.makeText(context, "New " + this.drawingName, Toast.LENGTH_SHORT).show();
            }
        }
        this.bm_x = 0.0f;
        this.bm_y = 0;
        this.zoom = 1;
        this.drawingDpi = deviceDpi;
        this.post(new Runnable() {
            @Override
            public void run() {
                report_zoom_to_parent(zoom);
                vectorData.clear();
                addLayer(false, null, -1);
                renderScreen();
                repaintEmbeddedObjects(bm_x, bm_y, zoom);
            }
        });
    }

    /**
     * Renders the current view into a PNG in the public Pictures folder and offers to open it;
     * from Android N a FileProvider URI is used, since plain file URIs may not be passed to other
     * apps there.
     */
    public void savePNG() {
        final String dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        final String local_img_filename = dir + File.separator + Utils.getReverseDate() + ".png";
        final Bitmap bitmap;
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Without fill_background this colour is transparent, so the PNG keeps a transparent
        // background.
        canvas.drawColor(color_background);

        Rect rect = getScreenRect();

        renderV2(canvas, false, rect);
        saveBitmap(bitmap, local_img_filename);
        Utils.galleryAddPic(context, local_img_filename);
        Snackbar.make(this, "Image saved", Snackbar.LENGTH_LONG).setAction("Open", new OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = new File(local_img_filename);
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
                } else {
                    uri = Uri.fromFile(file);
                }
                Intent intent = new Intent().setAction(Intent.ACTION_VIEW).setDataAndType(uri, "image/*").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(Intent.createChooser(intent, "Complete Action using.."));
            }
        }).show();
    }

    public void test_action_outside_lines() {
        VectorDrawableView.this.debug_lines_to_center();
        print_debug_info();
        VectorDrawableView.this.invalidate();
    }

    public void test_action_zoom_save_thumb() {
        zoom_thumb();
        renderScreen();
    }

    /**
     * Shrinks the zoom by draw_map_ratio so the drawing that filled the view fits the top-left
     * (width / ratio) x (height / ratio) area. Example: ratio 2, width 1000, zoom 1, bm_x 0: zoom
     * 0.5, bm_x -250, and absolute 0 lands at 250, the centre of a 500-wide thumbnail.
     */
    private void zoom_thumb() {
        float new_zoom = 1f / draw_map_ratio;
        float center_x_of_screen = width / 2;
        float center_y_of_screen = height / 2;
        bm_x -= center_x_of_screen;
        bm_y -= center_y_of_screen;
        bm_x += center_x_of_screen * new_zoom;
        bm_y += center_y_of_screen * new_zoom;
        final float x_of_new_center = (width * new_zoom) / 2f;
        final float y_of_new_center = (height * new_zoom) / 2f;
        zoom_with_center(x_of_new_center, y_of_new_center, zoom * new_zoom);
    }

    /**
     * Changes the zoom while keeping the drawing point under the given screen point in place.
     */
    private void zoom_with_center(float center_x_of_screen, float center_y_of_screen, float new_zoom) {
        float x_of_center = screen_to_absolute(center_x_of_screen, bm_x, zoom, width);
        float y_of_center = screen_to_absolute(center_y_of_screen, bm_y, zoom, height);
        // Left top corners calculation by keeping center at the same place
        bm_x = adjust_bm(center_x_of_screen, x_of_center, new_zoom, width);
        bm_y = adjust_bm(center_y_of_screen, y_of_center, new_zoom, height);
        zoom = new_zoom;
    }

    /**
     * Reads a ScreenLayout from the drawing's layout JSON; the reader is closed even when parsing
     * fails.
     */
    public static ScreenLayout loadScreenLayout(String filename) throws IOException {
        filename = Utils.getFilenameSuffix(filename, Utils.FILETYPE_LAYOUT);

        BufferedReader reader = new BufferedReader(new FileReader(filename));
        try {
            return Utils.gson.fromJson(reader, ScreenLayout.class);
        } finally {
            reader.close();
        }
    }

    private static void saveScreenLayout(String filename, ScreenLayout screenLayout) throws IOException {
        filename = Utils.getFilenameSuffix(filename, Utils.FILETYPE_LAYOUT);

        Writer writer = new FileWriter(filename);
        try {
            Utils.gson.toJson(screenLayout, writer);
        } finally {
            writer.close();
        }
    }

    /**
     * Reads a vector file: a Kryo byte array header whose characters 10 to 13 hold the version,
     * then the data. Version "0002" holds a list of layers; any other holds one stroke list,
     * wrapped in a new layer.
     */
    private static List<Layer> loadVectorFile(String filename) throws FileNotFoundException {
        filename = Utils.getFilenameSuffix(filename, Utils.FILETYPE_VECTOR);

        Input input = new Input(new FileInputStream(filename));
        try {

        byte[] bytes = kryo.readObject(input, byte[].class);
        byte[] version_byte;
        version_byte = new byte[14];
        System.arraycopy(bytes, 0, version_byte, 0, version_byte.length);
        String versionString = "";
        try {
            versionString = new String(version_byte, "US-ASCII");
        } catch (UnsupportedEncodingException ignored) {
        }
        List<Layer> data_tmp;
        // The header starts with the 10 characters "VectorData", so the 4-character version is at
        // 10 to 14.
        if (versionString.substring(10, 14).equals("0002")) {
            data_tmp = kryo.readObject(input, ArrayList.class);
            // A file with an empty layer list still gets one layer, so there is always an active
            // layer.
            if (data_tmp.size() == 0) {
                data_tmp.add(new Layer());
            }
        } else {
            List<Stroke> strokes = kryo.readObject(input, ArrayList.class);
            data_tmp = new ArrayList<>();
            Layer layer = new Layer();
            data_tmp.add(layer);
            layer.strokes.addAll(strokes);
        }
        return data_tmp;
        } finally {
            input.close();
        }
    }

    /**
     * Writes the format read by loadVectorFile: a 128-byte header, zero padded after "VectorData"
     * and the version, then the data.
     */
    private static void saveVectorFile(String filename, List<Layer> data) throws IOException {
        filename = Utils.getFilenameSuffix(filename, Utils.FILETYPE_VECTOR);

        RandomAccessFile file = new RandomAccessFile(filename, "rw");
        Output output = new Output(new FileOutputStream(file.getFD()));
        try {

        final String version;
        // Only drawings with more than one layer use the layered format; a single layer is written
        // as its bare stroke list.
        if (data.size() > 1) {
            version = "0002";
        } else {
            version = "0001";
        }

        byte[] version_str_byte = ("VectorData" + version).getBytes("US-ASCII");
        byte[] version_byte = new byte[128];
        System.arraycopy(version_str_byte, 0, version_byte, 0, version_str_byte.length);
        kryo.writeObject(output, version_byte);

        if (version.equals("0002")) {
            kryo.writeObject(output, data);
        } else {
            // With no layers at all only the header is written.
            if (data.size() > 0) {
                List<Stroke> strokes = data.get(data.size() - 1).strokes;
                kryo.writeObject(output, strokes);
            }
        }

        } finally {
            try {
                output.close();
            } finally {
                file.close();
            }
        }
    }

    /**
     * Forwards every layers-panel request to the matching method of this view.
     */
    public void setLayersPanel(LayersLayout layersPanel) {
        this.layersPanel = layersPanel;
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
            public void selectLayerRequest(int layer) {
                setActiveLayer(layer);
            }

            @Override
            public void switchLayerVisibilityRequest(int layer, boolean on) {
                switchLayerVisibility(layer, on);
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
            public void moveLayersRequest(int from, int to) {
                moveLayers(from, to);
            }
        });
    }

    /**
     * Builds a square thumbnail, and an SVG if asked, from a drawing's files without a view. Any
     * failure is logged and the thumbnail skipped.
     */
    private static void batchGenerateOneThumb(String name, int size, Paint paint, float drawMapRatio, boolean export_SVG) {
        try {
            String thumbnailFile = Utils.getFilenameSuffix(name, Utils.FILETYPE_THUMBNAIL);
            String svgFile = Utils.getFilenameSuffix(name, Utils.FILETYPE_SVG);
            String layoutFile = Utils.getFilenameSuffix(name, Utils.FILETYPE_LAYOUT);
            String vectorFile = Utils.getFilenameSuffix(name, Utils.FILETYPE_VECTOR);
            // Both the layout and vector files must exist; otherwise the drawing is skipped
            // quietly.
            if (!new File(layoutFile).exists()) {
                Log.d("MyApp", "batch thumb - layout file is missing " + name);
                return;
            }
            if (!new File(vectorFile).exists()) {
                Log.d("MyApp", "batch thumb - vector file is missing " + name);
                return;
            }

            System.currentTimeMillis();
            VectorDrawableView.ScreenLayout layout = loadScreenLayout(name);
            // Factor from stored units to pixels at the saving device's density, with 160 dpi as
            // 1: 320 dpi gives 2.
            float sDpi = ((float) layout.lastDeviceDpi) / 160f;
            float zoom = layout.zoom;
            float zoomedBmX = layout.x * sDpi;
            float zoomedBmY = layout.y * sDpi;

            List<Layer> data = loadVectorFile(name);
            // Stored points are scaled the same way so they match the scaled offset.
            multiplyCoords(data, sDpi);

            // Example: size 400 and ratio 2 give remove_offset 100 and zoomed_size 100, the centre
            // of the shrunk area.
            float preview_zoom = zoom * (1f / drawMapRatio);
            float remove_offset = (1 - 1f / drawMapRatio) * size / 2;
            float zoomed_size = 1f / drawMapRatio * size / 2;
            float bm_x = zoomedBmX + remove_offset;
            float bm_y = zoomedBmY + remove_offset;

            // The drawing point under zoomed_size is kept there while the zoom changes to
            // preview_zoom.
            float modified_bm_x = screen_to_absolute(zoomed_size, bm_x, zoom, size);
            float modified_bm_y = screen_to_absolute(zoomed_size, bm_y, zoom, size);

            modified_bm_x = adjust_bm(zoomed_size, modified_bm_x, preview_zoom, size);
            modified_bm_y = adjust_bm(zoomed_size, modified_bm_y, preview_zoom, size);

            Rect rectScreen = new Rect(0, 0, size, size);
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            VectorDrawableView.renderFull(new Canvas(bitmap), false, rectScreen, data, modified_bm_x, modified_bm_y, preview_zoom, size, size, paint);
            saveBitmap(bitmap, thumbnailFile);

            if (export_SVG) {
                RectF svgRect = VectorDrawableView.getScreenRectAbsolute(modified_bm_x, modified_bm_y, preview_zoom,
                        size, size);
                VectorDrawableView.generateSVG2(new File(svgFile), data, svgRect);
            }
        } catch (Exception e) {
            Log.e("MyApp", "batch thumb - error: " + name + " - " + e.toString());
        }
    }

    /**
     * True when every layer is empty, including when there are no layers.
     */
    private boolean isSketchEmpty() {
        for (Layer item : vectorData) {
            if (item.strokes.size() > 0) {
                return false;
            }
        }
        return true;
    }

    // PNG is a lossless format, the compression factor (90) is ignored.
    private static void saveBitmap(Bitmap finalBitmap, String thumbnailFile) {
        // An empty filename means no target, so nothing is written.
        if (thumbnailFile.compareTo("") == 0)
            return;
        if (finalBitmap != null) {
            try {
                FileOutputStream out = new FileOutputStream(thumbnailFile);
                finalBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.close();
            } catch (FileNotFoundException e) {
                Log.e("MyApp", "File not found: " + e.getMessage());
            } catch (IOException e) {
                Log.e("MyApp", "Error accessing file: " + e.getMessage());
            }
        }
    }

    /**
     * Loads a drawing by name; loadStep2 is an empty hook.
     */
    public void load(String currentDrawingName) {
        preloadByName(currentDrawingName);
        loadStep2();
    }

    public void preloadByName(String currentDrawingName) {
        drawingName = currentDrawingName;
        loadMain();
    }

    /**
     * Without a name source the current drawingName is reloaded.
     */
    public void preloadLast(IGiveNewName giveNewName) {
        if (giveNewName != null)
            drawingName = prefs.getString("lastDrawing", giveNewName.newName());
        loadMain();
    }

    /**
     * Loads the layout and vector files of drawingName, or defers until the view has a size. Any
     * error starts a new empty drawing with the same name.
     */
    private void loadMain() {

        // Screen positions need the real width, so onLayout retries later.
        if (width == 0) { // view not measured yet
            loadDeferred = true;
            return;
        }

        Log.d("MyApp3", "loadMain " + drawingName);
        log("Load3 start", false);

        try {
            final ScreenLayout sl = loadScreenLayout(drawingName);
            zoom = sl.zoom;
            // Stored offsets are density-independent and are scaled to pixels here.
            bm_x = sl.x * density_scale;
            bm_y = sl.y * density_scale;
            drawingDpi = sl.drawingDpi;

            // Only with per-drawing patterns does the layout's grid field replace the preference.
            if (individualBackgroundPattern) {
                backgroundPattern = gridStrToInt(sl.grid);
            }

            vectorData = loadVectorFile(drawingName);

            // Points and pressures are scaled by density; saveMain divides them back before
            // writing.
            multiplyCoords(vectorData, density_scale);  // bring coordinates to the device DPI level
            activeLayer = null;

            // Posted to the UI thread: the undo history is cleared, the saved layer becomes
            // active, and the panel, zoom dial and screen are refreshed.
            this.post(() -> {
                undoManager.clear();
                setActiveLayer(sl.selectedLayer);
                correctPenWidth();
                if (layersPanel != null) {
                    layersPanel.updateList(vectorData);
                }
                report_zoom_to_parent(zoom);
                renderScreen();
                repaintEmbeddedObjects(bm_x, bm_y, zoom);
            });
        } catch (Exception e) {
            if (display_debug_info >= 5)
                Toast.makeText(context, "Load error " + e.toString(), Toast.LENGTH_SHORT).show();
            // Errors from either file (missing, unreadable, corrupt) end up here.
            clear(drawingName);
            return;
        }

        debug_text1 = "Load " + log("Load3 medium", true);
        log("Load3 end", true);
    }

    /**
     * Scales x, y and pressure of every point by the factor; the same call with the reciprocal
     * undoes it up to float rounding.
     */
    private static void multiplyCoords(List<Layer> vectorData, float density_scale) {
        for (Layer layer : vectorData) {
            for (Stroke stroke : layer.strokes) {
                for (StrokePoint point : stroke.points) {
                    point.x *= density_scale;
                    point.y *= density_scale;
                    // Pressure is scaled too, so line widths follow the density.
                    point.p *= density_scale;
                }
            }
        }
    }

    /**
     * Allocates the screen bitmap and its canvas only when none exists; onLayout clears it first
     * when the size changes.
     */
    private void init_bitmap() {
        if (screen_bm == null) {
            screen_bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            screen_canvas = new Canvas(screen_bm);
        }
        this.invalidate();
    }

    /**
     * True if any segment of a visible layer touches the padded screen rectangle.
     */
    private boolean checkAnyStrokesOnScreen() {
        Rect screen = getScreenRect();
        for (Layer layer : vectorData) {
            if (!layer.visible) {
                continue;
            }
            for (Stroke stroke : layer.strokes) {
                if (stroke.points.size() > 1) {
                    StrokePoint pPrevious = stroke.points.get(0);
                    float xs = absolute_to_screen(pPrevious.x, bm_x, zoom, width);
                    float ys = absolute_to_screen(pPrevious.y, bm_y, zoom, height);

                    for (int index = 1; index < stroke.points.size(); index++) {

                        StrokePoint point = stroke.points.get(index);
                        float xe = absolute_to_screen(point.x, bm_x, zoom, width);
                        float ye = absolute_to_screen(point.y, bm_y, zoom, height);
                        if (segmentCrossesRect(screen, xs, ys, xe, ye)) {
                            return true;
                        }
                        xs = xe;
                        ys = ye;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Writes the first point of the active layer's first stroke into retval; otherwise retval is
     * unchanged.
     */
    private void centerScreen(PointF retval) {
        Layer layer = getActiveLayer();
        if (layer.strokes.size() > 0) {
            Stroke stroke = layer.strokes.get(0);
            if (stroke.points.size() > 0) {
                StrokePoint point = stroke.points.get(0);
                retval.x = point.x;
                retval.y = point.y;
            }
        }
    }

    /**
     * Renders into canvas within rectScreen. With clear_background the area is wiped to
     * transparent and the pattern redrawn first; then the chosen renderer draws the strokes.
     */
    private void renderV2(Canvas canvas, boolean clear_background, Rect rectScreen) {

        //region update_screen_work
        log("Update screen start", false);
        if (canvas != null) {

            if (clear_background) {
                // The CLEAR paint resets pixels to transparent.
                canvas.drawRect(rectScreen, paintEraser);

                // The static grid setting skips the pattern in the view.
                if (!staticGrid) {
                    drawBackgroundGrid(canvas, bm_x, bm_y, zoom, rectScreen, backgroundPattern, width, height, context, paint_grid_line);
                }
            }

            // Renderers 5 and 6 use cached outlines built here, 7 uses outlines from Stroke, other
            // non-zero values go segment by segment; colours are inverted only for on-screen
            // rendering in dark mode.
            if (debugRenderer != 0) {
                switch (debugRenderer) {
                    case 5:
                    case 6:
                        renderSinglePath2(canvas, clear_background && invertedColors);
                        break;
                    case 7:
                        renderSinglePath3(canvas, clear_background && invertedColors);

                        if (debugDrawStrokeRects)
                            debugDrawStrokeRects(canvas);
                        break;
                    default:
                        renderSinglePath(canvas, clear_background && invertedColors, rectScreen);
                }
            } else {
                // The default renderer draws each segment as a tapered quad with round ends.
                renderFull(canvas, clear_background, rectScreen, vectorData, bm_x, bm_y, zoom, width, height, paint_path);
            }
        }
        debug_update_delay = log("Update screen end", true);
        //endregion
    }

    /**
     * Debug aid: links the centres of consecutive strokes' bounds and outlines each with a
     * rectangle and a circle.
     */
    private void debugDrawStrokeRects(Canvas canvas) {
        for (Layer layer : vectorData) {
            if (!layer.visible) {
                continue;
            }
            if (layer.strokes.size() > 0) {
                RectF topLeft = absoluteToScreen(layer.strokes.get(0).getRect(null));
                for (int index = 0; index < layer.strokes.size(); index++) {
                    RectF bottomRight = absoluteToScreen(layer.strokes.get(index).getRect(null));
                    canvas.drawLine(topLeft.centerX(), topLeft.centerY(), bottomRight.centerX(), bottomRight.centerY(), paint_debug_line);
                    canvas.drawRect(bottomRight, paint_debug_line);
                    canvas.drawCircle(bottomRight.centerX(), bottomRight.centerY(), 20, paint_debug_line);
                    topLeft = bottomRight;
                }
            }
        }
    }

    /**
     * Screen rectangle grown on all sides by pen_width * zoom, so strokes whose centre line is
     * just outside but whose width reaches in are still drawn.
     */
    @NonNull
    private Rect getScreenRect() {
        // compensate bounding box for pen width
        // this is not the thickness of the strokes
        int compWidth = (int) (pen_width * zoom);
        return new Rect((int) (0 - compWidth), (int) (0 - compWidth), (int) (width + compWidth), (int) (height + compWidth));
    }

    //region private static void renderFull
    private static void renderFull(Canvas canvas, boolean clear_bg, Rect rectScreen, List<Layer> vectorData, float bm_x, float bm_y,
                                   float zoom, int width, int height, Paint paint_path) {
        // Same mapping as absolute_to_screen: scale by zoom, then shift by bm and half the view
        // size.
        Matrix matrix = new Matrix();
        matrix.postScale(zoom, zoom);
        matrix.postTranslate(bm_x, bm_y);
        matrix.postTranslate(width / 2, height / 2);

        float[] pt1 = new float[2];
        float[] pt2 = new float[2];
        for (Layer layer : vectorData) {
            if (!layer.visible) {
                continue;
            }
            for (int strokeIndex = 0; strokeIndex < layer.strokes.size(); strokeIndex++) {
                Stroke stroke = layer.strokes.get(strokeIndex);
                if (stroke.points.size() > 1) {
                    // Colours are never inverted here, unlike the renderers that take a night-mode
                    // flag.
                    int color = Utils.getColor(stroke.c, false);
                    StrokePoint pPrevious = stroke.points.get(0);
                    matrix.mapPoints(pt1, new float[]{pPrevious.x, pPrevious.y});
                    float p1 = pPrevious.p;

                    for (int index = 1; index < stroke.points.size(); index++) {
                        StrokePoint point = stroke.points.get(index);
                        matrix.mapPoints(pt2, new float[]{point.x, point.y});
                        float p2 = point.p;
                        // Segments entirely outside rectScreen are skipped, so a partial re-render
                        // draws only what it needs.
                        if (segmentCrossesRect(rectScreen, pt1[0], pt1[1], pt2[0], pt2[1])) {
                            draw_line2(canvas, pt1[0], pt1[1], p1, pt2[0], pt2[1], p2, stroke.w, color, paint_path, !clear_bg, zoom);
                        }
                        pt1[0] = pt2[0];
                        pt1[1] = pt2[1];
                        p1 = p2;
                    }
                }
            }
        }
    }
    //endregion

    public String generateSVG(List<Layer> vectorData, RectF svgRect) { // absolute coordinates
        // Output size equals svgRect, and points are shifted so its top-left becomes the SVG
        // origin.
        float svgSize_x = svgRect.right - svgRect.left;
        float svgSize_y = svgRect.bottom - svgRect.top;
        float move_x = -svgRect.left;
        float move_y = -svgRect.top;

        String data = "";
        data += String.format(Utils.LCLFMT, "<svg xmlns=\"http://www.w3.org/2000/svg\" " +
                "width=\"%f\" height=\"%f\">\n", svgSize_x, svgSize_y);
        for (Layer layer : vectorData) {

            if (!layer.visible) {
                continue;
            }

            for (Stroke stroke : layer.strokes) {
                if (stroke.points.size() > 1) {
                    StrokePoint pFirst = stroke.points.get(0);
                    // Each stroke becomes an unfilled polyline with the stroke width and colour.
                    data += String.format(Utils.LCLFMT, "     <path stroke=\"%s\" stroke-width=\"%f\" fill=\"none\" d=\"", Utils.colorToHtml(stroke.c), stroke.w);
                    data += String.format(Utils.LCLFMT, "M%f,%f ", pFirst.x + move_x, pFirst.y + move_y);
                    // only every second point is written
                    for (int index = 1; index < stroke.points.size(); index += 2) {
                        StrokePoint p = stroke.points.get(index);
                        data += String.format(Utils.LCLFMT, "L%f,%f ", p.x + move_x, p.y + move_y);
                    }
                    data += "\" />\n";
                }
            }
        }
        data += "</svg>\n";
        return data;
    }

    /**
     * Drawing coordinates seen at the view's corners, for the given offset, zoom and size.
     */
    @NonNull
    private static RectF getScreenRectAbsolute(float bm_x, float bm_y, float zoom, int width, int height) {
        return new RectF(screen_to_absolute(0, bm_x, zoom, width),
                screen_to_absolute(0, bm_y, zoom, height),
                screen_to_absolute(width, bm_x, zoom, width),
                screen_to_absolute(height, bm_y, zoom, height));
    }
    /**
     * Square around the view centre with half-side 2 * radius * draw_map_ratio, in drawing
     * coordinates.
     */
    @NonNull
    private RectF getTopicRectAbsolute() {
        return new RectF(screen_to_absolute(width / 2 - radius * 2 * draw_map_ratio, bm_x, zoom, width),
                screen_to_absolute(height / 2 - radius * 2 * draw_map_ratio, bm_y, zoom, height),
                screen_to_absolute(width / 2 + radius * 2 * draw_map_ratio, bm_x, zoom, width),
                screen_to_absolute(height / 2 + radius * 2 * draw_map_ratio, bm_y, zoom, height));
    }
    /**
     * Writes the visible part of the drawing as an outline SVG, named by the current time, to the
     * output folder.
     */
    public void saveSVG() {
        File output = Utils.getOutputDir();
        String svgfilename = new SimpleDateFormat("yy-MM-dd_HH-mm-ss").format(new Date()) + ".svg";
        File svgfile = new File(output, svgfilename);
        generateSVG2(svgfile, vectorData, getScreenRectAbsolute(bm_x, bm_y, zoom, width, height));
        Toast.makeText(context, String.format(Utils.LCLFMT,"svg [%s] saved", svgfile.getAbsolutePath()), Toast.LENGTH_LONG).show();
    }
    /**
     * Writes the outline SVG next to the drawing's other files, covering the current view.
     */
    public void saveTopicSVG(String drawingName, List<Layer> vectorData) {    // experimental
        String svgTopicFilenameSuffix = Utils.getFilenameSuffix(drawingName, Utils.FILETYPE_SVG);
        File svgTopicFile = new File(svgTopicFilenameSuffix);
        generateSVG2(svgTopicFile, vectorData, getScreenRectAbsolute(bm_x, bm_y, zoom, width, height));
    }
    /**
     * Renders the current view into a one-page PDF the size of the view and offers to open it.
     */
    public void savePDF() {

        if (Build.VERSION.SDK_INT >= 19) {
            File output = Utils.getOutputDir();

            String filename = new SimpleDateFormat("yy-MM-dd_HH-mm-ss").format(new Date()) + ".pdf";
            File file = new File(output, filename);

            PdfDocument document = new PdfDocument();
            try {

                // create a page description
                PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(width, height, 1).create();

                // start a page
                PdfDocument.Page page = document.startPage(pageInfo);
                Canvas canvas = page.getCanvas();

                // Rendering without clearing draws no background pattern.
                renderV2(canvas,
                        false,
                        getScreenRect());

                // finish the page
                document.finishPage(page);

                FileOutputStream fos = new FileOutputStream(file);

                try {
                    document.writeTo(fos);
                } finally {
                    fos.close();
                }
                // close the document
                document.close();
            } catch (Exception e) {
                e.printStackTrace();
                // The document is closed on failure too; a second close there is reported and
                // ignored.
                try {
                    document.close();
                } catch (IllegalStateException e2) {
                    e2.printStackTrace();
                }
                Toast.makeText(context, "PDF export error " + e.toString(), Toast.LENGTH_LONG).show();
                return;
            }

            Snackbar.make(this, "PDF " + filename + " saved", Snackbar.LENGTH_LONG).setAction("Open", v -> {
                File file_to_open = new File(file.getAbsolutePath());
                Uri path;

                if (Build.VERSION.SDK_INT >= 24)
                    path = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file_to_open);
                else
                    path = Uri.fromFile(file_to_open);

                Intent pdfOpenIntent = new Intent().setAction(Intent.ACTION_VIEW).setDataAndType(path, "application/pdf").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(Intent.createChooser(pdfOpenIntent,"Complete Action using.."));
            }).show();

        } else {
            Toast.makeText(context, "Printing PDFs is not available before KitKat", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Supplies a name when no last drawing is stored.
     */
    public interface IGiveNewName {
        String newName();
    }

    /**
     * Copies the selection into the clipboard, then returns the original strokes to their layer,
     * so the drawing does not change.
     */
    public void copy() {
        if (selectedStrokes.size() > 0) {
            Utils.clipboardSelectionRect = screenToAbsolute(selectionRect);
            Utils.clipboardStrokes.clear();

            // move=false puts copies in the clipboard and leaves the selected strokes in place for
            // the commit below.
            extractSelection(selectedStrokes, Utils.clipboardStrokes, false);
            fix_drag_selection();
            if (pasteCallback != null)
                pasteCallback.positive();
            renderScreen();
            Toast.makeText(context, "Copy", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Commits any selection so its strokes are saved with their layer, then saves; the name is
     * remembered when something was written or the view is set to always remember it.
     */
    public void save(boolean toFiles) {
        fix_drag_selection();
        boolean vectorDataUpdated = saveMain();

        if (saveDrawingNameInAnyCase || vectorDataUpdated)
            prefs.edit().putString("lastDrawing", drawingName).apply();
    }

    /**
     * Writes the thumbnail, layout and vector files for drawingName and returns whether the vector
     * data was written. A new drawing with no strokes is not saved at all.
     */
    public boolean saveMain() {
        File input_vectorFile = new File(Utils.getFilenameSuffix(drawingName, Utils.FILETYPE_LAYOUT));

        if (!input_vectorFile.exists() && isSketchEmpty())       // do not save
            return false;

        log("Save3 start", false);

        // Without a screen bitmap the view has not been laid out and has nothing to save.
        if (screen_bm == null)
            return false;

        String thumbnailFilenameSuffix = Utils.getFilenameSuffix(drawingName, Utils.FILETYPE_THUMBNAIL);

        Utils.createParentDir(thumbnailFilenameSuffix);
        float zoom_change = 1f / draw_map_ratio;
        Bitmap preview_bm = Bitmap.createBitmap((int) (width * zoom_change), (int) (height * zoom_change),
                Bitmap.Config.ARGB_8888);
        Canvas finalCanvas = new Canvas(preview_bm);

        float store_bm_x = bm_x;
        float store_bm_y = bm_y;
        float store_zoom = zoom;
        // The thumbnail is rendered with a shrunk view, then bm_x, bm_y and zoom are restored.
        zoom_thumb();

        renderV2(finalCanvas,
                false,
                getScreenRect());
        bm_x = store_bm_x;
        bm_y = store_bm_y;
        zoom = store_zoom;

        saveBitmap(preview_bm, thumbnailFilenameSuffix);


        ScreenLayout sl = new ScreenLayout();
        // Layout values are divided by density_scale, matching the scaling in loadMain.
        sl.x = bm_x / density_scale;
        sl.y = bm_y / density_scale;
        sl.zoom = zoom;
        sl.drawingDpi = drawingDpi;
        sl.lastDeviceDpi = deviceDpi;
        sl.selectedLayer = getActiveLayerIndex();

        if (individualBackgroundPattern) {
            sl.grid = gridIntToStr(backgroundPattern);
        }

        try {
            saveScreenLayout(drawingName, sl);
        } catch (Exception e) {
            Log.d("MyApp", "Save ScreenLayout error " + e.toString());
        }

        try {
            // The divide and restore run around the write in try/finally, so the in-memory drawing
            // returns to screen scale even when writing fails.
            multiplyCoords(vectorData, 1f / density_scale);   // return coordinates to native DPI
            try {
                saveVectorFile(drawingName, vectorData);
            } finally {
                multiplyCoords(vectorData, density_scale);      // bring back to current DPI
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

    /**
     * Static entry that works out the thumbnail size from the preferences and builds the thumbnail
     * of one drawing.
     */
    public static void batchGenerateThumbs(Context context, String currentDrawingName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        double circle_radius_mm = Utils.StrToFloat(prefs.getString("CircleRadius", "20"), 20f);   // millimeters
        double density_scale = Utils.convertMmToPixel(context, 1);
        double circle_radius = density_scale * circle_radius_mm;    // pixels
        float draw_map_ratio = Utils.StrToFloat(prefs.getString("DrawMapRatio", "2"), 2);
        float topic_ratio = Utils.StrToFloat(prefs.getString("DrawingAreaRatio", "2.5"), 2.5f);
        boolean export_SVG = prefs.getBoolean("ExperimentalSVG", false);

        // Example: radius 20 mm at 10 px per mm is 200 px; 200 * 2 * 2.5 / 2 gives a 500-pixel
        // square.
        int previewSize = (int) ((float) circle_radius * 2f * topic_ratio / draw_map_ratio);

        // prepare empty paint for brushes
        Paint paint_path_s = new Paint() {{
            setPathEffect(null);
            setStrokeJoin(Join.ROUND);
            setStrokeCap(Cap.ROUND);
            setAntiAlias(true);
            setStyle(Style.FILL);
        }};

        batchGenerateOneThumb(currentDrawingName, previewSize, paint_path_s, draw_map_ratio, export_SVG);
    }

    /**
     * Draws the preference's background pattern onto a canvas of the given size, with the drawing
     * origin at the middle.
     */
    public static void drawBackgroundGrid2(Context context, Canvas canvas, int gridWidth, int gridHeight) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int pattern = Utils.StrToInt(prefs.getString("BackgroundPattern", "0"), 0);

        Paint paint_grid = new Paint() {{
            setColor(prefs.getInt("DefaultColor", context.getResources().getColor(R.color.backgroundGridColor)));
            setStyle(Style.STROKE);
            setStrokeWidth(2f);
            setAntiAlias(true);
        }};

        drawBackgroundGrid(canvas, 0, 0, 1, new Rect(0, 0, gridWidth, gridHeight), pattern, gridWidth, gridHeight, context, paint_grid);
    }
	
	
	// Background Grid/Rect
	private static void drawBackgroundGrid(Canvas canvas, float bm_x, float bm_y, float zoom, Rect redrawRect, int backgroundgrid, int width, int height, Context context, Paint paint) {
		// Patterns are skipped below 25% zoom, where the marks would crowd together.
		if (backgroundgrid != 0 && zoom >= 0.25) {
			// Screen position of the drawing origin; every pattern is aligned to it so it scrolls
			// with the drawing.
			final float start_x = absolute_to_screen(0, bm_x, zoom, width);
			float start_y = absolute_to_screen(0, bm_y, zoom, height);
			// Base spacing is 5 mm scaled by zoom; patterns 3, 5 and 7 double it to 10 mm.
			float plot_distance = (float)Utils.convertMmToPixel(context, 5) * zoom;
			if (backgroundgrid == 3 || backgroundgrid == 5 || backgroundgrid == 7) plot_distance *= 2;
			// plot_x is a grid index whose fraction aligns marks with the origin. Example: spacing
			// 30 and origin at 545 give a fraction of 545/30 % 1 = 0.17, so marks fall at 5, 35
			// and so on, and 5 + 18 * 30 = 545.
			float plot_x = (float)Math.floor((float)redrawRect.left / plot_distance) + (start_x / plot_distance % 1);
			float plot_y = (float)Math.floor((float)redrawRect.top / plot_distance) + (start_y / plot_distance % 1);
			while (plot_x * plot_distance < redrawRect.left) plot_x++;
			while (plot_y * plot_distance < redrawRect.top) plot_y++;
			
				
			if (backgroundgrid == 2 || backgroundgrid == 3) { // Grid
				paint.setStyle(Paint.Style.STROKE);
				final float start = (float)Utils.convertMmToPixel(context, 0.2);
				paint.setStrokeWidth(start * zoom);
				while (plot_x * plot_distance < redrawRect.right) {
					canvas.drawLine(plot_x * plot_distance, redrawRect.top, plot_x * plot_distance, redrawRect.bottom, paint);
					plot_x++;
				}
				while (plot_y * plot_distance < redrawRect.bottom) {
					canvas.drawLine(redrawRect.left, plot_y * plot_distance, redrawRect.right, plot_y * plot_distance, paint);
					plot_y++;
				}
            } else if (backgroundgrid == 4 || backgroundgrid == 5) { // Plots
            	// Patterns 4 and 5: dots of radius 0.25 mm at each grid point.
            	paint.setStyle(Paint.Style.FILL);
            	paint.setStrokeWidth(0);
            	final float start = (float)Utils.convertMmToPixel(context, 0.25);
				float plotwidth = start * zoom;
            	while (plot_x * plot_distance < redrawRect.right) {
					float column_y = plot_y;
					while (column_y * plot_distance < redrawRect.bottom) {
						canvas.drawCircle(plot_x * plot_distance, column_y * plot_distance, plotwidth, paint);
						column_y++;
					}
					plot_x++;
				}
            } else if (backgroundgrid == 6) { // Hexaplot
				// Pattern 6: two offset lattices of dots; columns are sqrt(3) times the spacing
				// apart, so with the half-step second lattice neighbouring dots are one spacing
				// apart.
				paint.setStyle(Paint.Style.FILL);
				paint.setStrokeWidth(0);
				final float start = (float)Utils.convertMmToPixel(context, 0.25);
				float plotwidth = start * zoom;
				float hexaplot_x_distance = (float)(2 * Math.sqrt(3d/4d) * plot_distance);
				float plot2_x = (float)Math.floor((float)redrawRect.left / hexaplot_x_distance) + (start_x / hexaplot_x_distance % 1);
				while (plot2_x * hexaplot_x_distance < redrawRect.left) plot2_x++;
				float column_x = plot2_x;
				while (column_x * hexaplot_x_distance < redrawRect.right) {
					float start_y2 = plot_y;
					while (start_y2 * plot_distance < redrawRect.bottom) {
						canvas.drawCircle(column_x * hexaplot_x_distance, start_y2 * plot_distance, plotwidth, paint);
						start_y2++;
					}
					column_x++;
				}
				// Second set of columns, shifted by half a step in both directions
				float start_y2 = plot_y - 0.5f;
				// The half-step lattice starts half a step back and moves forward one step if that
				// point is not below the top edge.
				if (!(start_y2*plot_distance > redrawRect.top)) start_y2 += 1;
				float start_x2 = plot2_x - 0.5f;
				if (!(start_x2*hexaplot_x_distance > redrawRect.left)) start_x2 += 1;
				while (start_x2 * hexaplot_x_distance < redrawRect.right) {
					start_y2 = plot_y - 0.5f;
					if (!(start_y2*plot_distance > redrawRect.top)) start_y2 += 1;
					while (start_y2 * plot_distance < redrawRect.bottom) {
						canvas.drawCircle(start_x2 * hexaplot_x_distance, start_y2 * plot_distance, plotwidth, paint);
						start_y2++;
					}
					start_x2++;
				}
            } else if (backgroundgrid == 7) { // Lines
            	// Pattern 7: horizontal lines only.
            	paint.setStyle(Paint.Style.STROKE);
				final float start = (float)Utils.convertMmToPixel(context, 0.2);
            	paint.setStrokeWidth(start * zoom);
            	while (plot_y * plot_distance < redrawRect.bottom) {
					canvas.drawLine(redrawRect.left, plot_y * plot_distance, redrawRect.right, plot_y * plot_distance, paint);
					plot_y++;
				}
            } else if (backgroundgrid == 8) { // Rects
            	// Pattern 8: pairs of lines every four steps (20 mm), the second line of each pair
            	// a quarter of that below the first.
            	plot_distance *= 4;
            	paint.setStyle(Paint.Style.STROKE);
				final float start = (float)Utils.convertMmToPixel(context, 0.2);
            	paint.setStrokeWidth(start * zoom);
            	// Row index of the first line of a pair inside the area, aligned to the origin.
            	start_y = (float)Math.floor((float)redrawRect.top / plot_distance) + (start_y / plot_distance % 1);
            	while (start_y * plot_distance < redrawRect.top) start_y++;
            	// The first lines of each pair are drawn from that row down.
            	float start_x2 = start_y;
            	while (start_x2 * plot_distance < redrawRect.bottom) {
            		canvas.drawLine(redrawRect.left, start_x2 * plot_distance, redrawRect.right, start_x2 * plot_distance, paint);
					start_x2 += 1;
				}
            	// Second line of each rect, a quarter step below the first
            	if (start_y * plot_distance - 3 * plot_distance / 4 > redrawRect.top)
            		start_x2 = start_y - 1;
            	else
            		start_x2 = start_y + 1;
            	// Starts one row earlier when the previous row's offset line still falls below the
            	// top edge, so it is not missed.
            	while (start_x2 * plot_distance < redrawRect.bottom) {
            		canvas.drawLine(redrawRect.left, start_x2 * plot_distance + plot_distance / 4, redrawRect.right, start_x2 * plot_distance + plot_distance / 4, paint);
					start_x2 += 1;
				}
            }
		}
	}
	
	
	// Vector Data
	// Draws each stroke segment by segment, only where the segments cross redrawRect
	private void renderSinglePath(Canvas canvas, boolean nightmode, Rect redrawRect) {
		// Renderers 2 to 4: builds a polygon along each run of consecutive segments that touch
		// redrawRect, from side points offset by each point's radius, and fills or outlines it
		// when the run ends.
		if (canvas == null) return;
		List<PointF> pathPoints_left = new ArrayList<PointF>();
		List<PointF> pathPoints_right = new ArrayList<PointF>();
		
		for(Layer layer : vectorData) {
			if (!layer.visible) continue;
			for(Stroke stroke : layer.strokes) {
				if (stroke.points.size() <= 1) continue;
				
				StrokePoint point = stroke.points.get(0);
				float x = absolute_to_screen(point.x, bm_x, zoom, width);
		        float y = absolute_to_screen(point.y, bm_y, zoom, height);
		        float pt_width = pressureToWidth(point.p, stroke.w, zoom);
				boolean path_running = false;
				
		        for(int i = 1; i < stroke.points.size(); i++) {
		        	StrokePoint previous_point = point;
		            point = stroke.points.get(i);
		            float x2 = absolute_to_screen(point.x, bm_x, zoom, width);
		            float y2 = absolute_to_screen(point.y, bm_y, zoom, height);
		            float pt_width2 = pressureToWidth(point.p, stroke.w, zoom);

					// A run starts at its first visible segment; each visible segment adds side
					// points for its end point.
					if (segmentCrossesRect(redrawRect, x, y, x2, y2)) {
						if (!path_running) {
							path_running = true;
							pathStartPoint(canvas, pathPoints_left, pathPoints_right, x, y, pt_width, x2, y2, pt_width2);
						}
						pathIntermediatePoint(canvas, pathPoints_left, pathPoints_right, x, y, pt_width, x2, y2, pt_width2);
					} else if (path_running) {
						// The run ends at the segment before this one, so its end points come from
						// the previous and current points.
						path_running = false;
						pathEndPoint(canvas, pathPoints_left, pathPoints_right, absolute_to_screen(previous_point.x, bm_x, zoom, width), absolute_to_screen(previous_point.y, bm_y, zoom, height), pressureToWidth(previous_point.p, stroke.w, zoom), x, y, pt_width, stroke.c, nightmode);
					}

					x = x2;
					y = y2;
					pt_width = pt_width2;
		        }

		        // A run still open at the last point is closed with the stroke's last segment.
		        if (path_running) {
		        	// Close the path that is still running at the end of the stroke
					StrokePoint previous_point = stroke.points.get(stroke.points.size()-2);
		        	float previous_x = absolute_to_screen(previous_point.x, bm_x, zoom, width);
		            float previous_y = absolute_to_screen(previous_point.y, bm_y, zoom, height);
		            float previous_width = pressureToWidth(previous_point.p, stroke.w, zoom);
		            previous_point = stroke.points.get(stroke.points.size()-1);
					pathEndPoint(canvas, pathPoints_left, pathPoints_right, previous_x, previous_y, previous_width, absolute_to_screen(previous_point.x, bm_x, zoom, width), absolute_to_screen(previous_point.y, bm_y, zoom, height), pressureToWidth(previous_point.p, stroke.w, zoom), stroke.c, nightmode);
		        }
			}
		}
	}
	
	// Builds and caches each stroke's outline path in absolute coordinates, then draws it transformed to the screen
	private void renderSinglePath2(Canvas canvas, boolean nightmode) {
		// Renderers 5 and 6: builds each stroke's outline once in drawing coordinates, caches it
		// in tmpPath, and draws a transformed copy. The cache is rebuilt only when tmpCalculate is
		// false.
		if (canvas == null) return;
		
		// Matrix equal to absolute_to_screen, applied to whole paths.
		Matrix transformationMatrix = new Matrix();
		transformationMatrix.postScale(zoom, zoom, 0, 0);
		transformationMatrix.postTranslate(bm_x + width / 2, bm_y + height / 2);

		// For each Layer and Stroke
		List<PointF> pathPoints_left = new ArrayList<PointF>();
		List<PointF> pathPoints_right = new ArrayList<PointF>();

		for(Layer layer : vectorData) {
			if (!layer.visible) continue;
			for (int i=0;i<layer.strokes.size();i++) {
				Stroke stroke = layer.strokes.get(i);
				if (stroke.points.size() <= 1) continue;

				if (!stroke.tmpCalculate) { // Only if there could be a Change
					calcNsAndPs(stroke);
					
					pathPoints_left.clear(); // Calc Points to use
					pathPoints_right.clear();
					
					// Widths here are pressure * stroke width in drawing units; the matrix applies
					// the zoom.
					float normalWidth = stroke.w;
					
					// Left top of the first point
					StrokePoint point = stroke.points.get(0);
					float newLineWidth = point.p * normalWidth;
					float normalAngle = point.na;
					
					// First outline point lies one width behind the first point, against its
					// outgoing direction, to cap the start.
					float npointX = point.x - (float)(newLineWidth * Math.cos(normalAngle));
					float npointY = point.y - (float)(newLineWidth * Math.sin(normalAngle));
					pathPoints_left.add(new PointF(npointX, npointY));

					// Points
					for (int i_points = 1; i_points < stroke.points.size(); i_points++) {
						// Each segment adds its start offsets (n1 left, n2 right) and end offsets
						// (p1 left, p2 right) from calcNsAndPs.
						StrokePoint point2 = stroke.points.get(i_points);
						
						// Add Points
						float pointX = point.n1.x; // N
						float pointY = point.n1.y; // N
						pathPoints_left.add(new PointF(pointX, pointY));
						pointX = point.n2.x; // N
						pointY = point.n2.y; // N
						pathPoints_right.add(new PointF(pointX, pointY));
						pointX = point2.p1.x; // t
						pointY = point2.p1.y; // t
						pathPoints_left.add(new PointF(pointX, pointY)); // t
						pointX = point2.p2.x; // t
						pointY = point2.p2.y; // t
						pathPoints_right.add(new PointF(pointX, pointY)); // t

						// Additional outline point on sharp turns
						if (Math.abs(point2.pa - point2.na) >= Math.PI / 2) {
							// A turn of 90 degrees or more adds a corner point on the outer side
							// of the turn, so the outline does not cut the corner.
							newLineWidth = point2.p * normalWidth; // set, base on the current Point
							if (point2.pa < point2.na - Math.PI) { // Turn left
								float angle = (float) ((float) ((point2.pa + point2.na + Math.PI) / 2) + Math.PI);
								npointX = point2.x + (float)(Math.cos(angle) * newLineWidth);
								npointY = point2.y + (float)(newLineWidth * Math.sin(angle));
								pathPoints_left.add(new PointF(npointX, npointY));
							} else { // Turn right
								float angle = (float) ((point2.pa + point2.na + Math.PI) / 2);
								npointX = point2.x - (float)(newLineWidth * Math.cos(angle));
								npointY = point2.y - (float)(newLineWidth * Math.sin(angle));
								pathPoints_right.add(new PointF(npointX, npointY));
							}
						}

						point = point2;
					}

					// Left side forward, then right side backward, closed into one polygon.
					stroke.tmpPath = new Path(); // Create Path
					PointF pathPointL = pathPoints_left.get(0);
					stroke.tmpPath.moveTo(pathPointL.x, pathPointL.y);
					for (int i_points = 1; i_points < pathPoints_left.size(); i_points++) { // Left Side
						pathPointL = pathPoints_left.get(i_points);
						stroke.tmpPath.lineTo(pathPointL.x, pathPointL.y);
					}
					for (int i_points = pathPoints_right.size()-1; i_points >= 0; i_points--) { // Right Side
						pathPointL = pathPoints_right.get(i_points);
						stroke.tmpPath.lineTo(pathPointL.x, pathPointL.y);
					}
					stroke.tmpPath.close();
					
					// Cached until the stroke is edited or the renderer changes.
					stroke.tmpCalculate = true;
				}
				
				if (stroke.tmpPath != null) {
					paint_path.setColor(Utils.getColor(stroke.c, nightmode));
					// The cached path is copied before transforming so it stays in drawing
					// coordinates.
					Path pathDraw = new Path(stroke.tmpPath);
					pathDraw.transform(transformationMatrix);
					canvas.drawPath(pathDraw, paint_path);
				}
			}

			
			// Render Point by Point
			if (debugRenderer == 6) {
				// Renderer 6 debug overlay: point radii, offset points and their links, angle
				// labels and corner points.
				for (int i=0;i<layer.strokes.size();i++) {
					Stroke stroke = layer.strokes.get(i);
					if (stroke.points.size() <= 1) continue;
					
					float pt_width = zoom * 0.5f;

					for(int i_points = 0; i_points < stroke.points.size(); i_points++) {
						StrokePoint point = stroke.points.get(i_points);
						float x = absolute_to_screen(point.x, bm_x, zoom, width);
						float y = absolute_to_screen(point.y, bm_y, zoom, height);
						canvas.drawCircle(x, y, pressureToWidth(point.p, stroke.w, zoom), paint_debug_line3);

						if (point.n1 != null && point.n2 != null) {
							canvas.drawCircle(absolute_to_screen(point.n1.x, bm_x, zoom, width), absolute_to_screen(point.n1.y, bm_y, zoom, height), pt_width, paint_debug_line2);
							canvas.drawLine(absolute_to_screen(point.n1.x, bm_x, zoom, width), absolute_to_screen(point.n1.y, bm_y, zoom, height), absolute_to_screen(point.n2.x, bm_x, zoom, width), absolute_to_screen(point.n2.y, bm_y, zoom, height), paint_debug_line4);
						}

						if (point.p1 != null && point.p2 != null) {
							canvas.drawCircle(absolute_to_screen(point.p1.x, bm_x, zoom, width), absolute_to_screen(point.p1.y, bm_y, zoom, height), pt_width, paint_debug_line2);
							canvas.drawLine(absolute_to_screen(point.p1.x, bm_x, zoom, width), absolute_to_screen(point.p1.y, bm_y, zoom, height), absolute_to_screen(point.p2.x, bm_x, zoom, width), absolute_to_screen(point.p2.y, bm_y, zoom, height), paint_debug_line4); // InternLine
						}
						
						if (point.n1 != null && point.n2 != null && point.p1 != null && point.p2 != null) {
							canvas.drawLine(absolute_to_screen(point.p1.x, bm_x, zoom, width), absolute_to_screen(point.p1.y, bm_y, zoom, height), absolute_to_screen(point.n1.x, bm_x, zoom, width), absolute_to_screen(point.n1.y, bm_y, zoom, height), paint_debug_line2);
							canvas.drawLine(absolute_to_screen(point.p2.x, bm_x, zoom, width), absolute_to_screen(point.p2.y, bm_y, zoom, height), absolute_to_screen(point.n2.x, bm_x, zoom, width), absolute_to_screen(point.n2.y, bm_y, zoom, height), paint_debug_line4);
						}

						canvas.drawText(String.format("%s _ %s _ %s / %s", Utils.printFloat(Math.toDegrees(point.pa), 0), Utils.printFloat(Math.toDegrees(point.na), 0), Utils.printFloat(Math.toDegrees(point.pa - point.na), 0), Math.abs(point.pa - point.na) >= Math.PI / 2 ? (point.pa < point.na - Math.PI ? "turn left" : "turn right") : "-"), x, y, paint_debug_text);

						if (Math.abs(point.pa - point.na) >= Math.PI / 2) { // Sharp turn: show the additional outline point
							float newLineWidth = point.p * stroke.w; // set, base on the current Point
							float angle = point.pa + point.na;
							angle = (float) ((angle + Math.PI) / 2);
							if (point.pa < point.na - Math.PI) angle = (float) (angle + Math.PI);
							float pointX = (float)(Math.cos(angle) * newLineWidth);
							float pointY = (float)(Math.sin(angle) * newLineWidth);
							canvas.drawCircle(absolute_to_screen(point.x + pointX, bm_x, zoom, width), absolute_to_screen(point.y + pointY, bm_y, zoom, height), pt_width, paint_debug_line2);
							
							canvas.drawText(String.format("%s / %s / %s / %s", Utils.printFloat(Math.toDegrees(angle), 0), Utils.printFloat(Math.toDegrees(newLineWidth), 0), Utils.printFloat(Math.toDegrees(pointX), 0), Utils.printFloat(Math.toDegrees(pointY), 0)), x, y + 50, paint_debug_text);
						}
					}
					
					StrokePoint point = stroke.points.get(0);
					float x = absolute_to_screen(point.x, bm_x, zoom, width);
					float y = absolute_to_screen(point.y, bm_y, zoom, height);
					float pos_x2;
					float pos_y2;
					for(int i_points = 1; i_points < stroke.points.size(); i_points++) {
						StrokePoint point2 = stroke.points.get(i_points);
						pos_x2 = absolute_to_screen(point2.x, bm_x, zoom, width);
						pos_y2 = absolute_to_screen(point2.y, bm_y, zoom, height);
						canvas.drawLine(x, y, pos_x2, pos_y2, paint_debug_line3); // Inside Line
						// Outside Line 1
						canvas.drawLine(absolute_to_screen(point.n1.x, bm_x, zoom, width), absolute_to_screen(point.n1.y, bm_y, zoom, height), absolute_to_screen(point2.p1.x, bm_x, zoom, width), absolute_to_screen(point2.p1.y, bm_y, zoom, height), paint_debug_line);
						// Outside Line 2
						canvas.drawLine(absolute_to_screen(point.n2.x, bm_x, zoom, width), absolute_to_screen(point.n2.y, bm_y, zoom, height), absolute_to_screen(point2.p2.x, bm_x, zoom, width), absolute_to_screen(point2.p2.y, bm_y, zoom, height), paint_debug_line);
						
						point = point2;
						x = pos_x2;
						y = pos_y2;
					}
				}
			}
		}
	}

	// Lets each stroke build its own outline path, then draws it transformed to the screen
	private void renderSinglePath3(Canvas canvas, boolean nightmode) {
		// Renderer 7: like renderer 5, except each Stroke builds its own outline through
		// calcPoints.
		if (canvas == null) return;

		Matrix transformationMatrix = new Matrix();
		transformationMatrix.postScale(zoom, zoom, 0, 0);
		transformationMatrix.postTranslate(bm_x + width / 2, bm_y + height / 2);

		for(Layer layer : vectorData) {
			if (!layer.visible) continue;
			for (int i=0;i<layer.strokes.size();i++) {
				Stroke stroke = layer.strokes.get(i);
				if (stroke.points.size() <= 1) continue;

				if (!stroke.tmpCalculate) { // Only if there could be a Change
					stroke.tmpPath = new Path();
					stroke.calcPoints(stroke.tmpPath);
					stroke.tmpCalculate = true;
				}

				if (stroke.tmpPath != null) {
					paint_path.setColor(Utils.getColor(stroke.c, nightmode));
					Path pathDraw = new Path(stroke.tmpPath);
					pathDraw.transform(transformationMatrix);
					canvas.drawPath(pathDraw, paint_path);
				}
			}
		}
	}

	// Calculates the path/normal angles and the outline points at both ends of each segment
	private static void calcNsAndPs(Stroke stroke) {
		// For each segment, stores its direction as the previous point's na and the current
		// point's pa, in [0, 2π), and the offset points at both ends: n1, n2 at the start and p1,
		// p2 at the end. The first point's pa and the last point's na are not set here.
		StrokePoint pre_point = stroke.points.get(0);
		float pre_x = pre_point.x;
		float pre_y = pre_point.y;
		float pre_width = pre_point.p * stroke.w;
		for(int i = 1; i < stroke.points.size(); i++) {
			StrokePoint point = stroke.points.get(i);
			float x = point.x;
			float y = point.y;
			float new_width = point.p * stroke.w;

			// Adding 2π and taking the remainder maps atan2's -π..π range into 0..2π.
			float pathAngle = (float) ((float) (Math.atan2(y - pre_y, x - pre_x) + 2*Math.PI) % (2*Math.PI));
			pre_point.na = pathAngle;
			point.pa = pathAngle;
			// Normal direction, a quarter turn from the segment direction.
			pathAngle = (float) (pathAngle - Math.PI / 2);

			// Add Point to Normals
			float z1 = (float) (pre_width * Math.cos(pathAngle));
			float z2 = (float) (pre_width * Math.sin(pathAngle));
			float z3 = (float) (new_width * Math.cos(pathAngle));
			float z4 = (float) (new_width * Math.sin(pathAngle));
			
			// Example: a segment heading right (angle 0) has normal -π/2, so n1 = (x, y + w) and
			// n2 = (x, y - w).
			pre_point.n1 = new PointF(pre_x - z1, pre_y - z2);
			pre_point.n2 = new PointF(pre_x + z1, pre_y + z2);
			point.p1 = new PointF(x - z3, y - z4);
			point.p2 = new PointF(x + z3, y + z4);
			
			pre_point = point;
			pre_x = x;
			pre_y = y;
			pre_width = new_width;
		}
	}


    // Writes every visible stroke as a filled outline path into an SVG file
    private static void generateSVG2(File file, List<Layer> layers, RectF rect) {
        // Writes each visible stroke as a filled outline path built the same way as renderer 5,
        // offset so rect's corner is the SVG origin. I/O errors are logged and the file may be
        // left incomplete.
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(file));
            float width = rect.right - rect.left;
            float height = rect.bottom - rect.top;
            float offset_x = -rect.left;
            float offset_y = -rect.top;
            writer.write(String.format(Utils.LCLFMT, "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"%f\" height=\"%f\">\n", width, height));

            List<PointF> svgPathPoints = new ArrayList<>();
            List<PointF> svgPathPoints2 = new ArrayList<>();

            for (Layer layer : layers) {
                if (!layer.visible)
                    continue;

                for (int j = 0; j < layer.strokes.size(); j++) {
                    Stroke stroke = layer.strokes.get(j);
                    if (stroke.points.size() <= 1)
                        continue;
                    // Offset points are computed only when the cached outline is marked invalid.
                    if (!stroke.tmpCalculate)
                        calcNsAndPs(stroke);
                    svgPathPoints.clear();
                    svgPathPoints2.clear();

                    int s = 0;
                    int e;
                    StrokePoint pointI = stroke.points.get(s);

                    float ww = pointI.p * stroke.w;

                    float angle = pointI.na;

                    float x = (float) (ww * Math.cos(angle));
                    float y = (float) (ww * Math.sin(angle));
                    // Start cap point one width behind the first point.
                    svgPathPoints.add(new PointF(pointI.x - x, pointI.y - y));
                    for (e = s + 1; e < stroke.points.size(); e++) {
                        StrokePoint pointJ = stroke.points.get(e);
                        svgPathPoints.add(new PointF(pointI.n1.x, pointI.n1.y));
                        svgPathPoints2.add(new PointF(pointI.n2.x, pointI.n2.y));
                        svgPathPoints.add(new PointF(pointJ.p1.x, pointJ.p1.y));
                        svgPathPoints2.add(new PointF(pointJ.p2.x, pointJ.p2.y));
                        // Same sharp-turn rule as renderSinglePath2: a corner point on the outer
                        // side when the turn is at least 90 degrees.
                        float dd = Math.abs(pointJ.pa - pointJ.na);
                        if (dd >= Math.PI / 2) {
                            // sharp turn: add an extra point on the outer side of the corner
                            ww = pointJ.p * stroke.w;
                            float pointJPa = pointJ.pa, pointJNa = pointJ.na;
                            float angle_tmp = (float) ((pointJPa + pointJNa + Math.PI) / 2);
                            if (pointJPa < pointJNa - Math.PI) {
                                float angle_opposite = (float) (angle_tmp + Math.PI);
                                x = (float) (ww * Math.cos(angle_opposite));
                                y = (float) (ww * Math.sin(angle_opposite));
                                svgPathPoints.add(new PointF(pointJ.x + x, pointJ.y + y));
                            } else {
                                x = (float) (ww * Math.cos(angle_tmp));
                                y = (float) (ww * Math.sin(angle_tmp));
                                svgPathPoints2.add(new PointF(pointJ.x - x, pointJ.y - y));
                            }
                        }
                        s = e;
                        pointI = pointJ;
                    }
                    // The outline is filled with the stroke colour and has no stroke line.
                    writer.write(String.format(Utils.LCLFMT, "     <path stroke=\"none\" fill=\"%s\" d=\"", Utils.colorToHtml(stroke.c)));
                    PointF pt = svgPathPoints.get(0);
                    writer.write(String.format(Utils.LCLFMT, "M%f,%f ", pt.x + offset_x, pt.y + offset_y));
                    for (int i = 1; i < svgPathPoints.size(); i++) {
                        pt = svgPathPoints.get(i);
                        writer.write(String.format(Utils.LCLFMT, "L%f,%f ", pt.x + offset_x, pt.y + offset_y));
                    }
                    for (int i = svgPathPoints2.size() - 1; i >= 0; i--) {
                        pt = svgPathPoints2.get(i);
                        writer.write(String.format(Utils.LCLFMT, "L%f,%f ", pt.x + offset_x, pt.y + offset_y));
                    }
                    writer.write( "z\" />\n" );
                }
            }

            writer.write("</svg>\n");
            // Closing a second time in finally has no effect on a closed writer.
            writer.close();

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


    /**
     * Starts a run: clears both sides and adds the side points of the first point, at radius ww
     * across the segment direction. Renderers 2 and 4 also prepend a cap point behind the start.
     */
    private void pathStartPoint(Canvas canvas, List<PointF> ptsLeft, List<PointF> ptsRight, float xm, float ym, float ww, float x0, float y0, float curPressure) {
        ptsLeft.clear();
        ptsRight.clear();
        float angle = (float) Math.atan2(y0 - ym, x0 - xm);
        // Perpendicular offset: (ww sin a, -ww cos a) is a quarter turn from the segment
        // direction.
        float x = (float) (ww * Math.sin(angle));
        float y = (float) (- ww * Math.cos(angle));

        float xr = xm + x;
        float yr = ym + y;
        float xl = xm - x;
        float yl = ym - y;
        ptsLeft.add(new PointF(xl, yl));
        ptsRight.add(new PointF(xr, yr));
        if (debugRenderer == 2) {
            canvas.drawText(Utils.printFloat(Math.toDegrees(angle), 0), xm, ym, paint_debug_text);
            canvas.drawCircle(xl, yl, zoom * 0.5f, paint_debug_line4);
            canvas.drawLine(xl, yl, xr, yr, paint_debug_line2);
            canvas.drawCircle(xm, ym, ww, paint_debug_line3);
        }
        if (debugRenderer == 4 || debugRenderer == 2) {
            ptsLeft.add(0, new PointF(xm + y, ym - x));
        }
    }

    /**
     * Adds side points for the segment's end. The caller passes the end point's radius last, in
     * ww. Renderers 2 and 4 then repair sharp bends.
     */
    private void pathIntermediatePoint(Canvas canvas, List<PointF> ptsLeft, List<PointF> ptsRight, float xm, float ym, float curPressure, float x0, float y0, float ww) {
        float angle = (float) Math.atan2(y0 - ym, x0 - xm);
        float x = (float) (ww * Math.sin(angle));
        float y = (float) (- ww * Math.cos(angle));

        float xr = x0 + x;
        float yr = y0 + y;
        float xl = x0 - x;
        float yl = y0 - y;

        ptsLeft.add(new PointF(xl, yl));
        ptsRight.add(new PointF(xr, yr));
        if (debugRenderer == 2) {
            float zoomSample = zoom * 0.5f;
            if (Utils.getLineIntersection(ptsLeft.get(ptsLeft.size() - 2).x, ptsLeft.get(ptsLeft.size() - 2).y, xl, yl,
                    ptsRight.get(ptsRight.size() - 2).x, ptsRight.get(ptsRight.size() - 2).y, xr, yr,
                    null))
                canvas.drawText("x", xl, yl, paint_debug_text);
            else
                canvas.drawCircle(xl, yl, zoomSample, paint_debug_line4);
            if (Math.hypot(x0 - ptsLeft.get(ptsLeft.size() - 2).x, y0 - ptsLeft.get(ptsLeft.size() - 2).y) < ww)
                canvas.drawCircle(ptsLeft.get(ptsLeft.size() - 2).x, ptsLeft.get(ptsLeft.size() - 2).y, zoomSample, paint_debug_line2);
            if (Math.hypot(x0 - ptsRight.get(ptsRight.size() - 2).x, y0 - ptsRight.get(ptsRight.size() - 2).y) < ww)
                canvas.drawCircle(ptsRight.get(ptsRight.size() - 2).x, ptsRight.get(ptsRight.size() - 2).y, zoomSample, paint_debug_line2);
        }
        // If the new left and right edges cross, swapped copies of the previous side points are
        // inserted; previous side points closer than ww to the new centre lie inside the stroke
        // and are dropped.
        if (debugRenderer == 4 || debugRenderer == 2) {
            float l1x = ptsLeft.get(ptsLeft.size() - 2).x;
            float l1y = ptsLeft.get(ptsLeft.size() - 2).y;
            float r1x = ptsRight.get(ptsRight.size() - 2).x;
            float r1y = ptsRight.get(ptsRight.size() - 2).y;
            // crossing edges: swap the previous left and right points
            if (Utils.getLineIntersection(l1x, l1y, xl, yl, r1x, r1y, xr, yr, null)) {
                ptsLeft.add(ptsLeft.size() - 1, new PointF(r1x, r1y));
                ptsRight.add(ptsRight.size() - 1, new PointF(l1x, l1y));
            }
            if (Math.hypot(x0 - ptsLeft.get(ptsLeft.size() - 2).x, y0 - ptsLeft.get(ptsLeft.size() - 2).y) < ww)
                ptsLeft.remove(ptsLeft.size() - 2);
            if (Math.hypot(x0 - ptsRight.get(ptsRight.size() - 2).x, y0 - ptsRight.get(ptsRight.size() - 2).y) < ww)
                ptsRight.remove(ptsRight.size() - 2);
        }
        if (debugRenderer == 2) {
            float zoomSample = zoom * 0.5f;
            canvas.drawLine(xl, yl, xr, yr, paint_debug_line2);
            canvas.drawLine(xm, ym, x0, y0, paint_debug_line3);
            canvas.drawCircle(x0, y0, ww, paint_debug_line3);
            canvas.drawCircle(x0 + y, y0 - x, zoomSample, paint_debug_line4);
            if (ptsLeft.size() >= 3 && ptsRight.size() >= 3) {
                float l1x = (ptsLeft.get(ptsLeft.size() - 3).x + ptsRight.get(ptsRight.size() - 3).x) / 2;
                float l1y = (ptsLeft.get(ptsLeft.size() - 3).y + ptsRight.get(ptsRight.size() - 3).y) / 2;
                canvas.drawText(Utils.printFloat(Math.toDegrees(angle - (float) Math.atan2(ym - l1y, xm - l1x)), 0), xm, ym, paint_debug_text);
            }
        }
    }


    /**
     * Adds the final side points and builds the polygon (left forward, right backward). Renderers
     * 3 and 4 fill it, 2 outlines it, others build it without drawing.
     */
    private void pathEndPoint(Canvas canvas, List<PointF> ptsLeft, List<PointF> ptsRight, float xm, float ym, float curPressure, float x0, float y0, float ww, int penColor, boolean antialiased) {
        float angle = (float) Math.atan2(y0 - ym, x0 - xm);
        float x = (float) (ww * Math.sin(angle));
        float y = (float) (- ww * Math.cos(angle));

        float xr = x0 + x;
        float yr = y0 + y;
        float xl = x0 - x;
        float yl = y0 - y;
        ptsLeft.add(new PointF(xl, yl));
        ptsRight.add(new PointF(xr, yr));
        if (debugRenderer == 2) {
            canvas.drawLine(xl, yl, xr, yr, paint_debug_line2);
            canvas.drawLine(xm, ym, x0, y0, paint_debug_line3);
            canvas.drawCircle(x0, y0, ww, paint_debug_line3);
        }

        Path path = new Path();
        PointF pt = ptsLeft.get(0);
        path.moveTo(pt.x, pt.y);
        for (int i = 1; i < ptsLeft.size(); i++) {
            pt = ptsLeft.get(i);
            path.lineTo(pt.x, pt.y);
        }
        for (int i = ptsRight.size() - 1; i >= 0; i--) {
            pt = ptsRight.get(i);
            path.lineTo(pt.x, pt.y);
        }
        path.close();
        if (debugRenderer == 3 || debugRenderer == 4) {
            // The antialiased argument is the night-mode flag from the caller and selects the
            // colour variant.
            paint_path.setColor(Utils.getColor(penColor, antialiased));
            canvas.drawPath(path, paint_path);
        } else if (debugRenderer == 2)
            canvas.drawPath(path, paint_debug_line);

    }

    /**
     * Debug drawing: for strokes whose ends both lie outside the central half of the view, finds
     * where the lines from the centre to those ends meet the frame, merges overlapping angle
     * ranges and traces each range along the frame.
     */
    private void debug_lines_to_center() {
        Rect tabNavBarRect = new Rect(width / 4, height / 4, width * 3 / 4, height * 3 / 4);
        screen_canvas.drawRect(tabNavBarRect, paint_debug_line);
        log("Test action", false);
        PointF center = new PointF(width / 2, height / 2);
        PointF pti = new PointF();
        PointF pte = new PointF();
        List<PointF> angles_pt = new ArrayList<>();

        for (Layer layer : vectorData) {
            if (!layer.visible)
                continue;
            for (int i = 0; i < layer.strokes.size(); i++) {
                Stroke stroke = layer.strokes.get(i);
                if (stroke.points.size() <= 1)
                    continue;
                boolean bi;
                boolean be;
                StrokePoint pts0 = stroke.points.get(0);
                float xi = absolute_to_screen(pts0.x, bm_x, zoom, width);
                float yi = absolute_to_screen(pts0.y, bm_y, zoom, height);
                // Point where the line from the centre to the end crosses the frame edge facing
                // that end.
                bi = checkIntersectionsFilter(tabNavBarRect, center, xi, yi, pti);
                screen_canvas.drawLine(center.x, center.y, xi, yi, paint_debug_line);
                StrokePoint ptse = stroke.points.get(stroke.points.size() - 1);
                float xe = absolute_to_screen(ptse.x, bm_x, zoom, width);
                float ye = absolute_to_screen(ptse.y, bm_y, zoom, height);
                be = checkIntersectionsFilter(tabNavBarRect, center, xe, ye, pte);
                screen_canvas.drawLine(center.x, center.y, xe, ye, paint_debug_line);

                if (bi && be) {
                    angles_pt.add(new PointF(pti.x, pti.y));
                    angles_pt.add(new PointF(pte.x, pte.y));
                }

            }
        }
        // order each pair by angle around the center
        for (int i = 0; i < angles_pt.size() - 1; i = i + 2) {
            // Each pair is ordered so the smaller angle comes first.
            PointF p1 = angles_pt.get(i);
            PointF p2 = angles_pt.get(i + 1);
            float angle1 = calcAngle(center, p1);
            float angle2 = calcAngle(center, p2);
            if (angle1 > angle2) {
                PointF p_tmp = new PointF();
                p_tmp.set(p1);
                p1.set(p2);
                p2.set(p_tmp);
            }
            screen_canvas.drawCircle(p1.x, p1.y, 10, paint_debug_line);
            screen_canvas.drawCircle(p2.x, p2.y, 10, paint_debug_line2);
        }
        // merge overlapping angle ranges
        for (int i = 0; i < angles_pt.size() - 1; i = i + 2) {
            // Later pairs overlapping this range are merged into it and removed; after a merge the
            // angles are recomputed and the same j is checked again.
            PointF p1 = angles_pt.get(i);
            PointF p2 = angles_pt.get(i + 1);
            float angle1 = calcAngle(center, p1);
            float angle2 = calcAngle(center, p2);
            for (int j = i + 2; j < angles_pt.size() - 1; ) {
                PointF p3 = angles_pt.get(j);
                PointF p4 = angles_pt.get(j + 1);
                float angle3 = calcAngle(center, p3);
                float angle4 = calcAngle(center, p4);

                boolean remove_it = false;
                if (angle1 <= angle3 && angle3 <= angle2) {
                    if (!(angle1 <= angle4 && angle4 <= angle2)) {
                        p2.set(p4);
                    }
                    remove_it = true;

                } else if (angle3 <= angle1 && angle1 <= angle4) {
                    if (angle3 <= angle2 && angle2 <= angle4) {
                        p1.set(p3);
                        p2.set(p4);
                    } else {
                        p1.set(p3);
                    }
                    remove_it = true;
                }
                if (remove_it) {
                    angle1 = calcAngle(center, p1);
                    angle2 = calcAngle(center, p2);
                    angles_pt.remove(j);
                    angles_pt.remove(j);
                    continue;
                }
                j = j + 2;
            }
        }
        Log.d("MyAoo", String.format("optimized size [%d]", angles_pt.size()));
        float angleTL = calcAngle(center, new PointF(tabNavBarRect.left, tabNavBarRect.top));
        float angleTR = calcAngle(center, new PointF(tabNavBarRect.right, tabNavBarRect.top));
        float angleBR = calcAngle(center, new PointF(tabNavBarRect.right, tabNavBarRect.bottom));
        float angleBL = calcAngle(center, new PointF(tabNavBarRect.left, tabNavBarRect.bottom));
        Log.d("MyApp", String.format("angles [%.2f, %.2f, %.2f, %.2f]", angleTL, angleTR, angleBR, angleBL));
        // Each range is drawn as line pieces from p1 through any frame corners within its angles
        // to p2.
        for (int i = 0; i < angles_pt.size() - 1; i = i + 2) {
            PointF p1 = angles_pt.get(i);
            PointF p2 = angles_pt.get(i + 1);
            float angle1 = calcAngle(center, p1);
            float angle2 = calcAngle(center, p2);
            Log.d("MyApp", String.format("angle12 [%.2f, %.2f]", angle1, angle2));
            List<Float> coords = new ArrayList<>();
            coords.add(p1.x);
            coords.add(p1.y);
            // drawLines takes point pairs, so each corner is added twice to chain the pieces: p1,
            // TL, TL, p2 draws p1 to TL and TL to p2.
            if (angle1 <= angleTL && angleTL <= angle2) {
                coords.add((float) tabNavBarRect.left);
                coords.add((float) tabNavBarRect.top);
                coords.add((float) tabNavBarRect.left);
                coords.add((float) tabNavBarRect.top);
            }
            if (angle1 <= angleTR && angleTR <= angle2) {
                coords.add((float) tabNavBarRect.right);
                coords.add((float) tabNavBarRect.top);
                coords.add((float) tabNavBarRect.right);
                coords.add((float) tabNavBarRect.top);
            }
            if (angle1 <= angleBR && angleBR <= angle2) {
                coords.add((float) tabNavBarRect.right);
                coords.add((float) tabNavBarRect.bottom);
                coords.add((float) tabNavBarRect.right);
                coords.add((float) tabNavBarRect.bottom);
            }
            if (angle1 <= angleBL && angleBL <= angle2) {
                coords.add((float) tabNavBarRect.left);
                coords.add((float) tabNavBarRect.bottom);
                coords.add((float) tabNavBarRect.left);
                coords.add((float) tabNavBarRect.bottom);
            }
            coords.add(p2.x);
            coords.add(p2.y);
            float[] f_arr = new float[coords.size()];
            for (int j = 0; j < coords.size(); j++)
                f_arr[j] = coords.get(j);
            screen_canvas.drawLines(f_arr, paint_outside_line);
        }
        long t = log("Test action", true);
        debug_text1 = "Test " + t;


    }

    /**
     * Undo of a drawn stroke: undo removes it from its layer, redo appends it again.
     */
    public class UndoStroke implements UndoAction {
        private final Layer layer;
        private final Stroke stroke;

        UndoStroke(Layer layer, Stroke stroke) {
            this.layer = layer;
            this.stroke = stroke;
        }

        @Override
        public void undo() {
            // The exact object may be gone after an erase undo or redo put copies in its place, so
            // the copy with the same tmpEraseId is removed instead.
            if (layer.strokes.indexOf(stroke) >= 0) {
                layer.strokes.remove(stroke);
            } else {
                // If the layer no longer holds this very stroke, look it up by its id.
                removeById(layer.strokes, stroke.tmpEraseId);
            }
        }

        @Override
        public void redo() {
            layer.strokes.add(stroke);
        }
    }

    /**
     * Undo of a layer deletion: undo puts the layer back at its old index, redo deletes the active
     * layer, which is the layer addLayer just made active.
     */
    public class UndoDeleteLayer implements UndoAction {
        private final List<Layer> vectorData;
        private final Layer layer;
        private final int index;

        UndoDeleteLayer(List<Layer> vectorData, Layer layer) {
            this.vectorData = vectorData;
            this.layer = layer;
            // Index captured before deleteLayer removes the layer.
            this.index = vectorData.indexOf(layer);
        }

        @Override
        public void undo() {
            VectorDrawableView.this.addLayer(false, layer, index);
        }

        @Override
        public void redo() {
            VectorDrawableView.this.deleteLayer(false);
        }
    }

    /**
     * Undo of adding a layer; undo deletes the active layer, which addLayer had made the new
     * layer.
     */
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

    /**
     * Tests the line from last_crossing_point to (cx2, cy2) against the frame edge facing the
     * point: top or bottom by y first, then left or right by x.
     */
    private boolean checkIntersectionsFilter(Rect rect, PointF last_crossing_point, float cx2, float cy2, PointF intersection_point) {
        boolean has_intersection = false;
        if (cy2 < rect.top) {
            has_intersection = checkIntersections(cx2, cy2, last_crossing_point,
                    rect.left, rect.top,
                    rect.right, rect.top,
                    intersection_point);
        } else if (cy2 > rect.bottom) {
            has_intersection = checkIntersections(cx2, cy2, last_crossing_point,
                    rect.left, rect.bottom,
                    rect.right, rect.bottom,
                    intersection_point);
        }
        if (!has_intersection) {
            if (cx2 < rect.left) {
                has_intersection = checkIntersections(cx2, cy2, last_crossing_point,
                        rect.left, rect.top,
                        rect.left, rect.bottom,
                        intersection_point);
            } else if (cx2 > rect.right) {
                has_intersection = checkIntersections(cx2, cy2, last_crossing_point,
                        rect.right, rect.top,
                        rect.right, rect.bottom,
                        intersection_point);
            }
        }
        return has_intersection;
    }

    /**
     * Wrapper that passes one frame edge to Utils.getLineIntersection.
     */
    private boolean checkIntersections(float cx2, float cy2, PointF last_crossing_point, float left, float top, float right, float top2, PointF intersection_point) {
        return Utils.getLineIntersection(
                last_crossing_point.x, last_crossing_point.y, cx2, cy2,
                left, top, right, top2,
                intersection_point);
    }

    /**
     * Strict test: points on an edge count as outside.
     */
    private boolean pointInsideRect(Rect r, PointF p) {
        return r.left < p.x && p.x < r.right && r.top < p.y && p.y < r.bottom;
    }


    /**
     * Direction from pB to pA, in radians in [0, 2π).
     */
    private float calcAngle(PointF pA, PointF pB) {
        float angle = (float) Math.atan2(pA.y - pB.y, pA.x - pB.x);
        if (angle < 0)
            angle += 2 * Math.PI;
        return angle;
    }


    /**
     * True only when an end point lies strictly inside the rectangle; a segment passing through
     * without an end inside returns false.
     */
    private boolean segmentCrossesRect(Rect rect, PointF pA, PointF pB) {
        return (rect.left < pA.x && pA.x < rect.right &&
                rect.top < pA.y && pA.y < rect.bottom) ||
                (rect.left < pB.x && pB.x < rect.right &&
                        rect.top < pB.y && pB.y < rect.bottom);
    }

    /**
     * Exact test. It rejects segments lying wholly on the outer side of one edge, accepts any
     * segment with an end inside (edges included), and otherwise checks the four edges for
     * crossings.
     */
    private static boolean segmentCrossesRect(Rect rect, float curx, float cury, float last_x1, float last_y1) {
        boolean ret = false;
        if (curx < rect.left && last_x1 < rect.left)
            ret = false;
        else if (rect.right < curx && rect.right < last_x1)
            ret = false;
        else if (cury < rect.top && last_y1 < rect.top)
            ret = false;
        else if (rect.bottom < cury && rect.bottom < last_y1)
            ret = false;
        else if ((rect.left <= curx && curx <= rect.right && rect.top <= cury && cury <= rect.bottom) ||
                 (rect.left <= last_x1 && last_x1 <= rect.right && rect.top <= last_y1 && last_y1 <= rect.bottom))
            ret = true;
        else if (Utils.getLineIntersection(curx, cury,  last_x1, last_y1,
                rect.left, rect.top, rect.right, rect.top, null) ||
                Utils.getLineIntersection(curx, cury,  last_x1, last_y1,
                        rect.left, rect.top, rect.left, rect.bottom, null) ||
                Utils.getLineIntersection(curx, cury,  last_x1, last_y1,
                        rect.left, rect.bottom, rect.right, rect.bottom, null) ||
                Utils.getLineIntersection(curx, cury,  last_x1, last_y1,
                        rect.right, rect.top, rect.right, rect.bottom, null))
            ret = true;
        return ret;
    }

    /**
     * Classifies a segment against the eraser square using the CROSS_ codes and fills the crossing
     * points that case needs: code 3 fills cross2, code 4 cross1, code 5 both.
     */
    private int segmentCrossesRectEraser(Rect rect, float curx, float cury, float last_x1, float last_y1, PointF cross1, PointF cross2) {
        boolean cur_inside = false, last_inside = false;
        if (curx < rect.left && last_x1 < rect.left)
            return 1;
        else if (rect.right < curx && rect.right < last_x1)
            return 1;
        else if (cury < rect.top && last_y1 < rect.top)
            return 1;
        else if (rect.bottom < cury && rect.bottom < last_y1)
            return 1;
        // Edges count as inside for both ends.
        if (rect.left <= curx && curx <= rect.right && rect.top <= cury && cury <= rect.bottom)
            cur_inside = true;
        if (rect.left <= last_x1 && last_x1 <= rect.right && rect.top <= last_y1 && last_y1 <= rect.bottom)
            last_inside = true;
        if (cur_inside && last_inside)
            return 2;
        else if (cur_inside) {
            segmentCrossesRectOnce(rect, curx,  cury,  last_x1, last_y1, cross2);
            return 3;
        }
        else if (last_inside) {
            segmentCrossesRectOnce(rect, curx,  cury,  last_x1, last_y1, cross1);
            return 4;
        }
        else if (segmentCrossesRectTwice(rect, curx,  cury,  last_x1, last_y1, cross1, cross2)) {
            return 5;
        }

        return 1;
    }

    /**
     * Stores in cross the first crossing found, trying top, left, bottom, then right.
     */
    private void segmentCrossesRectOnce(Rect rect, float curx, float cury, float last_x1, float last_y1, PointF cross) {
        if (Utils.getLineIntersection(curx, cury,  last_x1, last_y1,
                rect.left, rect.top, rect.right, rect.top, cross))
            return;
        if (Utils.getLineIntersection(curx, cury,  last_x1, last_y1,
                rect.left, rect.top, rect.left, rect.bottom, cross))
            return;
        if (Utils.getLineIntersection(curx, cury,  last_x1, last_y1,
                rect.left, rect.bottom, rect.right, rect.bottom, cross))
            return;
        Utils.getLineIntersection(curx, cury,  last_x1, last_y1,
                rect.right, rect.top, rect.right, rect.bottom, cross);
    }

    /**
     * Finds up to two edge crossings of a segment whose ends are both outside; the first one found
     * is always copied into cross1. After sorting, cross1 is the one nearer (curx, cury).
     */
    private boolean segmentCrossesRectTwice(Rect rect, float curx, float cury, float last_x1, float last_y1, PointF cross1, PointF cross2) {
        int cnt = 0;
        if (Utils.getLineIntersection(curx, cury,  last_x1, last_y1,
                rect.left, rect.top, rect.right, rect.top, cross1))
            cnt++;
        if (Utils.getLineIntersection(curx, cury,  last_x1, last_y1,
                rect.left, rect.top, rect.left, rect.bottom, cross2)) {
            if (cnt == 0)
                cross1.set(cross2);
            cnt++;
        }
        if (cnt < 2 && Utils.getLineIntersection(curx, cury,  last_x1, last_y1,
                rect.left, rect.bottom, rect.right, rect.bottom, cross2)) {
            if (cnt == 0)
                cross1.set(cross2);
            cnt++;
        }
        if (cnt < 2 && Utils.getLineIntersection(curx, cury,  last_x1, last_y1,
                rect.right, rect.top, rect.right, rect.bottom, cross2))
            cnt++;
        // With two crossings they are swapped when needed so the one nearer the first end comes
        // first.
        if (cnt > 0) {
            // sort: the crossing nearer to the current point comes first
            if (Math.hypot(curx - cross1.x, cury - cross1.y) >
                    Math.hypot(curx - cross2.x, cury - cross2.y)) {
                PointF tmp = new PointF();
                tmp.set(cross1);
                cross1.set(cross2);
                cross2.set(tmp);
            }
            return true;
        }
        return false;
    }

    private PointF getPoint(StrokePoint point) {
        return new PointF(absolute_to_screen(point.x, bm_x, zoom, width),
                absolute_to_screen(point.y, bm_y, zoom, height));
    }

    /**
     * Draws one stroke segment. Below 50% zoom it is a plain line twice the end radius wide;
     * otherwise a quad between the two ends' radii plus a circle at each end, so widths taper
     * smoothly and joins are round.
     */
    private static void draw_line2(Canvas c, float last_x1, float last_y1, float last_p, float curx, float cury, float cur_p, float penBlurWidth, int col, Paint p, boolean allow_blur, float zoom) {
        p.setColor(col);
        // Example: pressure 0.5, width 10 and zoom 2 give a radius of 10 px.
        if (zoom < 0.5) {
            p.setStrokeWidth(pressureToWidth(cur_p, penBlurWidth, zoom) * 2f);
            c.drawLine(last_x1, last_y1, curx, cury, p);
        } else {
            Path path = new Path();
            // Direction from the current point back to the previous one; the quad's corners sit at
            // each end's radius across it.
            double angle = Math.atan2(last_y1 - cury, last_x1 - curx);
            double ddx = pressureToWidth(cur_p, penBlurWidth, zoom);
            double ddx2 = pressureToWidth(last_p, penBlurWidth, zoom);

            // Quad joining the two end circles, offset perpendicular to the segment.
            double x1 = curx - ddx * Math.sin(angle);
            double y1 = cury + ddx * Math.cos(angle);
            double x2 = curx + ddx * Math.sin(angle);
            double y2 = cury - ddx * Math.cos(angle);
            double x3 = last_x1 + ddx2 * Math.sin(angle);
            double y3 = last_y1 - ddx2 * Math.cos(angle);
            double x4 = last_x1 - ddx2 * Math.sin(angle);
            double y4 = last_y1 + ddx2 * Math.cos(angle);
            path.moveTo((float) x1, (float) y1);
            path.lineTo((float) x2, (float) y2);
            path.lineTo((float) x3, (float) y3);
            path.lineTo((float) x4, (float) y4);
            path.close();
            c.drawPath(path, p);
            // Round caps make consecutive segments join without gaps.
            c.drawCircle(curx, cury, (float) ddx, p);
            c.drawCircle(last_x1, last_y1, (float) ddx2, p);
        }
    }


    /**
     * Adds one point to the stroke being drawn. state uses action codes: 0 starts a stroke, 1 ends
     * it and stores it in the active layer, others extend it; segments are drawn straight into the
     * screen bitmap.
     */
    private void record_line(float curx, float cury, float cur_p, int state) {
        if (state == 0) {
            // Line starts
            curStroke = new Stroke(pen_width, color_foreground);
        } else {
            // Segments are drawn at once for live feedback, with colours inverted in dark mode.
            draw_line2(screen_canvas, last2_draw_x1, last2_draw_y1, last2_draw_p, curx, cury, cur_p, pen_width, Utils.getColor(color_foreground, invertedColors), paint_path, true, zoom);
        }

        // The previous pen point, used to connect the next segment and for the dirty area.
        last2_draw_x1 = curx;
        last2_draw_y1 = cury;
        last2_draw_p = cur_p;

        // Points arriving after the stroke has ended have no stroke to join and are only drawn.
        if (curStroke != null) {
            curStroke.points.add(new StrokePoint(
                                    screen_to_absolute(curx, bm_x, zoom, width),
                                    screen_to_absolute(cury, bm_y, zoom, height),
                                    cur_p));

            // On pen up the stroke is simplified, added to the active layer and recorded for undo.
            if (state == 1) {
                // Example: tolerance 1 at density 2 gives 0.25 drawing units.
                float scaledTolerance = simplificationTolerance * density_scale / 8f;
                if (!simplificationDisabled) {
                    simplify(curStroke, (double) scaledTolerance);
                }
                Layer layer = getActiveLayer();
                layer.strokes.add(curStroke);
                undoManager.addAction(new UndoStroke(layer, curStroke));
                curStroke = null;
            }
        }

        last_x1 = curx;
        last_y1 = cury;
    }

    /**
     * Replaces the stroke's points with the Simplify library's reduced set, keeping the first and
     * last point.
     */
    private void simplify(Stroke curStroke, double tolerance) {
        Simplify<StrokePoint> simplify = new Simplify<StrokePoint>(new StrokePoint[0], strokePointExtractor);
        StrokePoint[] points = simplify.simplify(curStroke.points.toArray(new StrokePoint[0]), tolerance, false);
        curStroke.points.clear();
        curStroke.points.addAll(Arrays.asList(points));
    }

    /**
     * Grows mDirtyRect to cover the point's square of radius pressure * pen_width * zoom; with
     * first the rectangle is reset to that square.
     */
    private void expandDirtyRect(float curx, float cury, float cur_p, boolean first, RectF mDirtyRect) {
        float r = pressureToWidth(cur_p, pen_width, zoom);
        float x = curx - r;
        if (x < mDirtyRect.left || first) {
            mDirtyRect.left = x;
        }
        x = mDirtyRect.right;
        if (x < curx + r || first) {
            mDirtyRect.right = curx + r;
        }
        float y = cury - r;
        if (y < mDirtyRect.top || first) {
            mDirtyRect.top = y;
        }
        y = mDirtyRect.bottom;
        if (y < cury + r || first) {
            mDirtyRect.bottom = cury + r;
        }
    }


    /**
     * Makes a saved tool current: colour, width, eraser flags and the matching transfer mode, then
     * switches to drawing mode, which commits any selection.
     */
    private void activatePenState(PenState ps) {
        color_foreground = ps.color;
        requestedPenWidth = ps.requestedWidth;
        correctPenWidth();
        eraser_active = ps.eraserActive;
        eraserSoft = ps.eraserSoft;
        // The eraser's CLEAR transfer mode lets the soft eraser wipe pixels with the same line
        // drawing code.
        if (eraser_active)
            paint_path_record.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        else
            paint_path_record.setXfermode(null);
        setMode(1);
    }

    /**
     * Keeps the current soft or hard eraser choice so the next eraser switch keeps it.
     */
    public void setPen(int color, float width) {
        lastPen = new PenState(color, width, false, eraserSoft);
        activatePenState(lastPen);
    }

    /**
     * Records the old widths and colours, then changes every selected stroke.
     */
    public void changePenOfSelection(int color, float width) {
        undoManager.addAction(new UndoChangeColor(getActiveLayer(), selectedStrokes, color, width));
        for (Stroke s : selectedStrokes) {
            s.w = width;
            s.c = color;
        }
    }

    /**
     * Truncates the requested width: 2.7 becomes 2.
     */
    private void correctPenWidth() {
        pen_width = (int) requestedPenWidth;
    }

    /**
     * The eraser uses the background colour and is saved in preferences, so pen buttons reuse it
     * in later sessions.
     */
    public void setEraser(float width, boolean soft) {
        lastEraser = new PenState(color_background, width, true, soft);
        lastEraser.save(prefs);
        activatePenState(lastEraser);
    }

    /**
     * Builds the debug status line and invalidates only the area where onDraw prints it.
     */
    private void print_debug_info() {
        if (display_debug_info < 5) return;

        debug_text = String.format(Utils.LCLFMT, "bm[%.0f, %.0f, %.3f] d[%d] p[%d/%d/%d] %s",
                bm_x, bm_y, zoom, debug_update_delay,
                strokesNumber, linesDrawn, linesTotal, debug_text1);
        Rect bounds = new Rect();
        paint_text.getTextBounds(debug_text, 0, debug_text.length(), bounds);
        // Move to the place where the text is printed.
        bounds.top += debug_text_bottom;
        bounds.bottom += debug_text_bottom;
        bounds.left += debug_text_left;
        bounds.right += debug_text_left;

        invalidate(bounds);
    }

    /**
     * Euclidean distance between two points.
     */
    private double calculate_distance(double x1, double y1, double x2, double y2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Angle at (x2, y2) between the directions to the other two points, in degrees; atan2 takes x
     * first here, so angles are measured from the y axis.
     */
    private double angleBetween(double x1, double y1, double x2, double y2, double x3, double y3) {
        return Math.toDegrees(Math.atan2(x1 - x2, y1 - y2) - Math.atan2(x3 - x2, y3 - y2));
    }

    void log(String val) {
        log(val, true);
    }

    /**
     * Logs a message, optionally with the milliseconds since the previous call, and restarts the
     * timer, so each call measures one interval.
     */
    long log(String val, boolean show_elapsed) {
        final String LOG_TAG = "MyApp";
        long ret = 0;
        if (start_time == 0)
            start_time = System.currentTimeMillis();

        ret = System.currentTimeMillis() - start_time;
        if (show_elapsed)
            val = String.format(Utils.LCLFMT, "%s [%d]", val, ret);

        Log.d(LOG_TAG, val);

        start_time = System.currentTimeMillis();
        return ret;
    }

    /**
     * When no layer is active, the last layer becomes active; returns null only when there are no
     * layers.
     */
    private Layer getActiveLayer() {
        if (activeLayer == null && vectorData.size() > 0)
            activeLayer = vectorData.get(vectorData.size() - 1);
        return activeLayer;
    }

    /**
     * -1 when the active layer is not in the list.
     */
    private int getActiveLayerIndex() {
        return vectorData.indexOf(activeLayer);
    }

    private void setActiveLayer(Layer layer) {
        setActiveLayer(vectorData.indexOf(layer));
    }

    /**
     * Activates the layer at index, or the first layer when index is out of range. Changing layers
     * commits the selection so selected strokes return to the layer they came from.
     */
    private void setActiveLayer(int index) {
        if (vectorData.size() == 0) {
            activeLayer = null;
            return;
        }
        if (index < 0 || index >= vectorData.size())
            index = 0;
        int old_index = getActiveLayerIndex();
        if (old_index != index) {
            fix_drag_selection();
            invalidate();
            activeLayer = vectorData.get(index);
            if (display_debug_info >= 5 && vectorData.size() > 1)
                Toast.makeText(context, "Layer selected: " + getActiveLayer().name, Toast.LENGTH_LONG).show();
        }
        if (layersPanel != null)
            layersPanel.selectLayer(getActiveLayerIndex());
    }

    /**
     * Adds a new layer with undo.
     */
    public void addLayer() {
        addLayer(true, null, -1);
    }

    /**
     * Adds a layer: a new one after the active layer, or insertLayer at position (for undo and
     * redo). The added layer becomes active either way.
     */
    public void addLayer(boolean createUndoAction, Layer insertLayer, int position) {
        boolean newLayer = insertLayer == null;
        if (newLayer) {
            insertLayer = new Layer();
            int index = vectorData.indexOf(getActiveLayer());
            // A new layer goes right after the active one when that is neither first nor last;
            // otherwise at the end.
            if (index > 0 && index < vectorData.size() - 1) {
                vectorData.add(index + 1, insertLayer);
            } else {
                vectorData.add(insertLayer);
            }
            // Name is one above the highest "Layer N" number: "Layer 1" and "Layer 3" give "Layer
            // 4"; other names are ignored.
            int maxIndex = 0;
            for (Layer l : vectorData) {
                if (l.name.indexOf("Layer ") == 0) {
                    int idx = Utils.IntToStr(l.name.substring(6));
                    if (maxIndex < idx)
                        maxIndex = idx;
                }
            }
            insertLayer.name = "Layer " + (maxIndex + 1);
            if (createUndoAction) {
                undoManager.addAction(new UndoAddLayer(insertLayer, vectorData.indexOf(insertLayer)));
            }
        } else {
            vectorData.add(position, insertLayer);
        }

        setActiveLayer(vectorData.indexOf(insertLayer));
        if (display_debug_info >= 5 && vectorData.size() > 1)
            Toast.makeText(context, "Layer added and selected: " + insertLayer.name, Toast.LENGTH_LONG).show();
        if (layersPanel != null)
            layersPanel.updateList(vectorData);
    }

    /**
     * Deletes the active layer with undo.
     */
    public void deleteLayer() {
        deleteLayer(true);
    }

    /**
     * Removes the active layer unless it is the only one; the layer that moves into its index, or
     * the first layer when it was last, becomes active.
     */
    public void deleteLayer(boolean createUndoAction) {
        if (vectorData.size() > 1) {
            String name = getActiveLayer().name;
            if (createUndoAction) {
                undoManager.addAction(new UndoDeleteLayer(vectorData, getActiveLayer()));
            }

            int index = vectorData.indexOf(getActiveLayer());
            vectorData.remove(getActiveLayer());
            setActiveLayer(index);
            if (display_debug_info >= 5)
                Toast.makeText(context, "Layer deleted: " + name + ", Layer selected: " + getActiveLayer().name, Toast.LENGTH_LONG).show();

            renderScreen();
        } else
            Toast.makeText(context, "Last layer can't be deleted", Toast.LENGTH_LONG).show();
        if (layersPanel != null)
            layersPanel.updateList(vectorData);
    }

    /**
     * Moves to the next layer, wrapping to the first after the last, since out-of-range indexes
     * fall back to 0.
     */
    public void selectNextLayer() {
        int index = vectorData.indexOf(getActiveLayer());
        setActiveLayer(index + 1);
        if (display_debug_info >= 5 && vectorData.size() > 1)
            Toast.makeText(context, "Layer selected: " + getActiveLayer().name, Toast.LENGTH_LONG).show();
    }

    /**
     * Flips the visibility of the active layer and re-renders; no undo entry is added.
     */
    public void hideShowLayer() {
        activeLayer.visible = !activeLayer.visible;
        if (display_debug_info >= 5)
            Toast.makeText(context, "Layer " + (activeLayer.visible ? "displayed" : "hidden") + ": " + getActiveLayer().name, Toast.LENGTH_LONG).show();
        renderScreen();
    }

    public void switchLayerVisibility(int position, boolean visible) {
        switchLayerVisibility(true, position, visible);
    }

    /**
     * Undo of a visibility change, stored by layer index and applied without recording a new
     * entry.
     */
    public class UndoLayerVisibility implements UndoAction {
        private final int index;
        private final boolean visible;

        UndoLayerVisibility(final int index, final boolean visible) {
            this.index = index;
            this.visible = visible;
        }

        @Override
        public void undo() {
            switchLayerVisibility(/*does not record*/false, index, !visible);
        }

        @Override
        public void redo() {
            switchLayerVisibility(/*does not record*/false, index, visible);
        }
    }

    /**
     * Sets a layer's visibility. Hiding the active layer first commits its selection so the
     * selected strokes are hidden with it.
     */
    public void switchLayerVisibility(boolean recordUndo, int index, boolean visible) {
        if (index < vectorData.size()) {
            if (getActiveLayerIndex() == index)
                fix_drag_selection();
            final Layer layer = vectorData.get(index);
            layer.visible = visible;
            // Recorded changes come from the panel, which already shows them; undo and redo update
            // the panel list.
            if (recordUndo)
                undoManager.addAction(new UndoLayerVisibility(index, visible));
            else
                if (layersPanel != null)
                layersPanel.updateList(vectorData);
            if (display_debug_info >= 5)
                Toast.makeText(context, "Layer " + (layer.visible ? "displayed" : "hidden") + ": " + layer.name, Toast.LENGTH_LONG).show();
            renderScreen();
        }
    }

    /**
     * Swaps the active layer with the one above (like_top) or below. Example: [A, B, C] with B
     * active, moving up gives [A, C, B] and selects index 2.
     */
    private void moveLayer(boolean like_top) {
        final int currentIdx = getActiveLayerIndex();
        int nextIdx;
        if (like_top) {
            nextIdx = currentIdx;   // swap with the layer above
        } else {
            nextIdx = currentIdx - 1;   // swap with the layer below
        }
        // Nothing happens when the layer is already at that end.
        if (nextIdx < 0 || nextIdx + 1 >= vectorData.size()) {
            return;
        }
        // Turning a two-item sublist by one swaps the items inside vectorData itself.
        final List<Layer> subList = vectorData.subList(nextIdx, nextIdx + 2);
        Collections.rotate(subList, -1);
        if (layersPanel != null) {
            layersPanel.updateList(vectorData);
            int activeIdx = currentIdx + (like_top ? 1 : -1);
            layersPanel.selectLayer(activeIdx);
        }
        renderScreen();
    }

    public void moveLayerUp() {
        moveLayer(true);
    }

    public void moveLayerDown() {
        moveLayer(false);
    }


    /**
     * Undo of a drag-reorder in the layers panel: undo moves the layer back, redo moves it again,
     * both without recording.
     */
    public class UndoMoveLayers implements UndoAction {
        private final int oldIndex;
        private final int newIndex;

        UndoMoveLayers(int oldIndex, int newIndex) {
            this.oldIndex = oldIndex;
            this.newIndex = newIndex;
        }

        @Override
        public void undo() {
            VectorDrawableView.this.moveLayers(false, newIndex, oldIndex);
        }

        @Override
        public void redo() {
            VectorDrawableView.this.moveLayers(false, oldIndex, newIndex);
        }
    }

    private void moveLayers(int oldIndex, int newIndex) {
        moveLayers(true, oldIndex, newIndex);
    }

    /**
     * Moves one layer from oldIndex to newIndex and keeps the panel's highlight on the same active
     * layer, whose index shifts by one when the moved layer passes over it.
     */
    private void moveLayers(boolean fromkeyboard, int oldIndex, int newIndex) {
        if (fromkeyboard) {
            undoManager.addAction(new UndoMoveLayers(oldIndex, newIndex));
        }
        int activeIndex = getActiveLayerIndex();
        Log.d("MyApp", String.format(Utils.LCLFMT, "layers %d --> %d /// %d", oldIndex, newIndex, activeIndex));
        final Layer layer = vectorData.get(oldIndex);
        vectorData.remove(oldIndex);
        vectorData.add(newIndex, layer);
        if (layersPanel != null) {
            if (oldIndex == activeIndex) {
                Log.d("MyApp", "active layer moved");
                layersPanel.selectLayer(newIndex);
            } else {
                // Example: moving 0 to 2 with active 1 shifts the active layer down to 0.
                if (oldIndex < activeIndex && activeIndex <= newIndex) {
                    Log.d("MyApp", "layers moved through active layer down");
                    layersPanel.selectLayer(activeIndex - 1);
                } else
                if (newIndex <= activeIndex && activeIndex < oldIndex) {
                    Log.d("MyApp", "layers moved through active layer up");
                    layersPanel.selectLayer(activeIndex + 1);
                } else {
                    Log.d("MyApp", "layers moved on one side");
                }
            }
        }
        renderScreen();
    }

    /**
     * Whether the dial shows depends on the committed zoom field, while the number shown is the
     * argument.
     */
    private void report_zoom_to_parent(float interm_zoom) {
        if (network_listener != null) {
            if (zoom != 1) {
                network_listener.zoom_on(interm_zoom);
            } else {
                network_listener.zoom_off();
            }
        }
    }

    // ---THE NETWORK
    public void setSketchEvents(DrawingBoardListener listener) {
        network_listener = listener;
    }

    public void setSelectionClearCallback(Utils.ButtonCallbackListener callbackSelectionClear) {
        this.selectionClearCallback = callbackSelectionClear;
    }

    public void setCutCallback(Utils.ButtonCallbackListener callbackCut) {
        this.cutCallback = callbackCut;
    }

    public void setPasteCallback(Utils.ButtonCallbackListener callbackPaste) {
        this.pasteCallback = callbackPaste;
    }

    public void setUndoCallback(Utils.ButtonCallbackListener callbackUndo) {
        this.undoCallback = callbackUndo;
    }

    public void setRedoCallback(Utils.ButtonCallbackListener callbackRedo) {
        this.redoCallback = callbackRedo;
    }

    /**
     * The four EnableRule factories let the edit panel pass in the callbacks this view then calls
     * to enable or disable its buttons.
     */
    public EditPanel.EnableRule getEnableRuleCut() {
        return new EditPanel.EnableRule() {
            @Override
            public void setCallback(Utils.ButtonCallbackListener callback) {
                VectorDrawableView.this.cutCallback = callback;
            }
        };
    }

    public EditPanel.EnableRule getEnableRulePaste() {
        return new EditPanel.EnableRule() {
            @Override
            public void setCallback(Utils.ButtonCallbackListener callback) {
                VectorDrawableView.this.pasteCallback = callback;
            }
        };
    }

    public EditPanel.EnableRule getEnableRuleUndo() {
        return new EditPanel.EnableRule() {
            @Override
            public void setCallback(Utils.ButtonCallbackListener callback) {
                VectorDrawableView.this.undoCallback = callback;
            }
        };
    }

    public EditPanel.EnableRule getEnableRuleRedo() {
        return new EditPanel.EnableRule() {
            @Override
            public void setCallback(Utils.ButtonCallbackListener callback) {
                VectorDrawableView.this.redoCallback = callback;
            }
        };
    }

    public void set_pen_friendly(boolean friendly) {

    }
    public void setSelectionSwitchListener(ButtonBackclickListener listener) {
        selectionSwitchListener = listener;
    }

    /**
     * Shows a dialog with the file name, stroke and segment counts, the drawing's extent on
     * screen, view state, density and layer list.
     */
    public void showInfo() {
        Rect rect = getScreenRect();
        // Extent starts inverted and grows; points after the first of each stroke are included.
        RectF dimensions = new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
        int strokes_counter = 0;
        int lines_counter = 0;
        int lines_ok_counter = 0;
        Stroke stroke;
        for (Layer layer : vectorData) {
            strokes_counter += layer.strokes.size();
            // --- count lines
            for (int j = 0; j < layer.strokes.size(); j++) {
                stroke = layer.strokes.get(j);
                if (stroke.points.size() > 1) {
                    StrokePoint pprev = stroke.points.get(0);
                    StrokePoint ppoint;
                    float prevX = absolute_to_screen(pprev.x, bm_x, zoom, width);
                    float prevY = absolute_to_screen(pprev.y, bm_y, zoom, height);
                    float p = pprev.p;

                    for (int i = 1; i < stroke.points.size(); i++) {
                        ppoint = stroke.points.get(i);
                        float x = absolute_to_screen(ppoint.x, bm_x, zoom, width);
                        float y = absolute_to_screen(ppoint.y, bm_y, zoom, height);
                        // ---dimensions
                        if (dimensions.left > x) {
                            dimensions.left = x;
                        }
                        if (dimensions.right < x) {
                            dimensions.right = x;
                        }
                        if (dimensions.top > y) {
                            dimensions.top = y;
                        }
                        if (dimensions.bottom < y) {
                            dimensions.bottom = y;
                        }
                        p = ppoint.p;

                        // Counts segments that touch the padded screen rectangle.
                        if (segmentCrossesRect(rect, prevX, prevY, x, y)) {
                            lines_ok_counter++;
                        }
                        // count how many lines are painted
                        lines_counter++;
                        prevX = x;
                        prevY = y;
                    }
                }
            }
        }
        String message = "";
        message += String.format(Utils.LCLFMT, "---file %s,\n", drawingName);
        message += String.format(Utils.LCLFMT, "strokes %d,\n", strokes_counter);
        message += String.format(Utils.LCLFMT, "lines: total %d, on screen %d\n", lines_counter, lines_ok_counter);
        message += String.format(Utils.LCLFMT, "---dimensions \n(%.2f, %.2f)\n(%.2f, %.2f)\n", dimensions.left, dimensions.top, dimensions.right, dimensions.bottom);
        message += String.format(Utils.LCLFMT, "---shift (%.0f, %.0f) zoom(%.4f)\n", bm_x, bm_y, zoom);
        message += String.format(Utils.LCLFMT, "screen (%d, %d)\n", width, height);
        DisplayMetrics metrics1 = context.getResources().getDisplayMetrics();
        message += String.format(Utils.LCLFMT, "dpi=%d ratio=%.2f\n", metrics1.densityDpi, draw_map_ratio);
        message += String.format(Utils.LCLFMT, "---layers %d,\n", vectorData.size());
        int layerNum = 1;
        for (Layer layer : vectorData) {
            message += String.format(Utils.LCLFMT, "%d [%s] %s %d %s\n", layerNum++, layer.name, layer.visible ? "visible" : "hidden", layer.strokes.size(), layer.equals(getActiveLayer()) ? "<<" : "");
        }
        new AlertDialog.Builder(context)
                .setTitle("Topic info")
                .setMessage(message)
                .create().show();
    }

    // ---IMAGE
    private void storeImage(Bitmap image) {

    }

    /**
     * Hooks for embedded objects with empty defaults; subclasses can override them to take part in
     * touch handling and repainting.
     */
    protected EmbeddedObject getSelectedEmbeddedObject()
    {
        return null;
    }

    protected boolean processDragEmbeddedObject(int mode, float x, float y, MotionEvent event)
    {
        return false;
    }

    protected EmbeddedObject isEmbeddedObjectDragged(float x, float y)
    {
        return null;
    }

    protected void repaintEmbeddedObjects(float interm_zoom, float zx, float zy) {

    }

    protected void dynamicRepaintEmbeddedObjects(float interm_zoom, float zx, float zy) {

    }


    protected boolean checkAnyEmbeddedObjectOnScreen(final PointF sketchPoint) {
        return false;
    }

    /**
     * Gives every stroke without an id a new one above all existing ids in the given lists; with
     * clearMet it also clears the erase marks. Example: ids 0, 4 and 2 give a start of 5, so the
     * unnumbered stroke gets 6.
     */
    private void numerateStrokes(boolean clearMet, List<Stroke>... data) {
        // Id 0 means not yet numbered, so numbering starts above 0.
        int freeId = 0;
        for (final List<Stroke> strokes : data) {
            freeId = getINewId(freeId, strokes);
        }
        Stroke stroke;
        for (final List<Stroke> strokes : data) {
            for (int i = 0; i < strokes.size(); i++) {
                stroke = strokes.get(i);
                if (stroke.tmpEraseId == 0) {
                    stroke.tmpEraseId = ++freeId;
                }
                if (clearMet) {
                    stroke.tmpMetOnErase = false;    // clear erased
                }
            }
        }
    }

    /**
     * Returns the largest id + 1 if any id exceeds freeId; otherwise freeId unchanged.
     */
    private int getINewId(int freeId, List<Stroke> strokes) {
        Stroke stroke;
        for (int i = 0; i < strokes.size(); i++) {
            stroke = strokes.get(i);
            if (freeId < stroke.tmpEraseId) {
                freeId = stroke.tmpEraseId + 1;
            }
        }
        return freeId;
    }

    /**
     * Removes every stroke with the given id; id 0 matches nothing because 0 means unnumbered.
     */
    private void removeById(List<Stroke> strokes, int id) {
        if (id != 0) {
            Stroke stroke;
            int i = 0;
            while (i < strokes.size()) {
                stroke = strokes.get(i);

                if (stroke.tmpEraseId == id) {
                    // The next stroke slides into place i, so i is not advanced.
                    strokes.remove(stroke);     // do not change i because everything shifted
                } else {
                    i++;
                }
            }
        }
    }

    /**
     * Selects strokes in a rectangle given in drawing coordinates on the given layer, committing
     * any current selection first and leaving it active in selection mode.
     */
    private void makeSelection(Layer layer, RectF absRect, boolean selectStrokes) {
        fix_drag_selection();
        setActiveLayer(layer);
        selectionRect = absoluteToScreen(absRect);
        selectionRectEmpty = false;
        init_drag_selection(selectionRect, selectStrokes);
        setModeHard(3);
    }

    // remembers the ids of the selected strokes so the selection can be restored later
    private void saveSelection(List<Stroke> layerStrokes, List<Stroke> selected, List<Integer> savedIds) {
        // Gives ids to both lists so selected strokes can be found again after they return to the
        // layer.
        numerateStrokes(false, layerStrokes, selected);
        for (Stroke stroke : selected) {
            savedIds.add(stroke.tmpEraseId);
            Log.d("MyApp", "id " + String.valueOf(stroke.tmpEraseId));
        }
        Log.d("MyApp", "---to save total " + String.valueOf(savedIds.size()));
    }

    // moves the strokes with the saved ids from the layer back into the selection
    private void restoreSelection(Layer layer, RectF absRect, List<Integer> savedIds) {
        // Rebuilds a selection from saved ids: each matching stroke is taken out of the layer into
        // selectedStrokes, and the rectangle comes from drawing coordinates.
        fix_drag_selection();
        setActiveLayer(layer);
        selectionRect = absoluteToScreen(absRect);
        selectionRectEmpty = false;
        selectedStrokes.clear();
        for (Integer id : savedIds) {
            for (int i = 0; i < layer.strokes.size(); i++) {
                Stroke stroke = layer.strokes.get(i);
                if (id.intValue() == stroke.tmpEraseId) {
                    selectedStrokes.add(stroke);
                    layer.strokes.remove(i);
                    Log.d("MyApp", "found id " + String.valueOf(stroke.tmpEraseId));
                    break;
                }
            }
        }
        Log.d("MyApp", "---to restore total " + String.valueOf(savedIds.size()));
        saveSelectionBitmap(selectionRect);
        feedbackSelectionButtons();
    }

    private void initKeymapping() {
        keyMapping = new KeyMapping();
        // move panel

        final float moveByCursorStep = 25.0f * getResources().getDisplayMetrics().density;

        // Arrow keys pan by 25 dp per press; the bm change moves the drawing the same way on
        // screen.
        keyMapping.addKey(1, "Up", KeyEvent.KEYCODE_DPAD_UP, 0, new KeyMapping.KeyAction() {
            @Override
            public void action() {
                bm_y -= moveByCursorStep;
                renderScreen();
            }
        });

        keyMapping.addKey(2, "", KeyEvent.KEYCODE_DPAD_DOWN, 0, new KeyMapping.KeyAction() {
            @Override
            public void action() {
                bm_y += moveByCursorStep;
                renderScreen();
            }
        });

        keyMapping.addKey(3, "", KeyEvent.KEYCODE_DPAD_LEFT, 0, new KeyMapping.KeyAction() {
            @Override
            public void action() {
                bm_x -= moveByCursorStep;
                renderScreen();
            }
        });

        keyMapping.addKey(4, "", KeyEvent.KEYCODE_DPAD_RIGHT, 0, new KeyMapping.KeyAction() {
            @Override
            public void action() {
                bm_x += moveByCursorStep;
                renderScreen();
            }
        });

        // zoom up

        keyMapping.addKey(5, "", KeyEvent.KEYCODE_EQUALS, 0, new KeyMapping.KeyAction() {
            @Override
            public void action() {
                // Zoom keys scale by 1.2 without changing bm, so the screen point of the drawing
                // origin stays fixed.
                zoom *= 1.2f;
                renderScreen();
            }
        });

        // zoom down

        keyMapping.addKey(6, "", KeyEvent.KEYCODE_MINUS, 0, new KeyMapping.KeyAction() {
            @Override
            public void action() {
                zoom /= 1.2f;
                renderScreen();
            }
        });

    }

    /**
     * Returns what KeyMapping returns, which tells the caller whether the key was handled.
     */
    public boolean processKeymapping(final KeyEvent event) {
        return keyMapping.processKeymapping(event);
    }

    // ---GRID COORDINATES
    private RectF screenToAbsolute(final RectF screenRect) {
        // Converts a screen rectangle to drawing coordinates with the current view state;
        // absoluteToScreen does the reverse.
        RectF rect = new RectF();
        rect.left = screen_to_absolute(screenRect.left, bm_x, zoom, width);
        rect.right = screen_to_absolute(screenRect.right, bm_x, zoom, width);
        rect.top = screen_to_absolute(screenRect.top, bm_y, zoom, height);
        rect.bottom = screen_to_absolute(screenRect.bottom, bm_y, zoom, height);
        return rect;
    }

    private RectF absoluteToScreen(RectF absRect) {
        RectF rect = new RectF();
        rect.left = absolute_to_screen(absRect.left, bm_x, zoom, width);
        rect.right = absolute_to_screen(absRect.right, bm_x, zoom, width);
        rect.top = absolute_to_screen(absRect.top, bm_y, zoom, height);
        rect.bottom = absolute_to_screen(absRect.bottom, bm_y, zoom, height);
        return rect;
    }

    /**
     * Grid codes are stored as decimal text in the layout file; an unreadable value gives 0, no
     * pattern.
     */
    private String gridIntToStr(int gridCoord) {
        return Integer.toString(gridCoord);
    }

    private int gridStrToInt(String textNum) {
        return Utils.StrToInt(textNum, 0);
    }

    // @SEND SYSTEM-WIDE
    public void sendSelectedStrokes(String packageName, String className) {
        // Sends the clipboard strokes, serialized by Stroke.writeStrokes, to a named activity in
        // another installed package.
        if (!Utils.isPackageInstalled(packageName, context)) {
            Toast.makeText(context, "package " + packageName + " is not installed", Toast.LENGTH_LONG).show();
            return;
        }
        final List<Stroke> clipboardStrokes = Utils.clipboardStrokes;
        if (clipboardStrokes.size() == 0) {
            Toast.makeText(context, "no strokes to send", Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setPackage(packageName);
        // The class name is the package name followed by className.
        intent.setClassName(packageName, packageName + className);
        intent.putExtra("Strokes", Stroke.writeStrokes(clipboardStrokes));
        intent.setType("application/vectordrawingsketch-stream");
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
        ((Activity) context).startActivity(intent);
    }

    /**
     * Accepts strokes from another app: their combined bounds become the clipboard rectangle and
     * copies fill the clipboard for a later paste. Any error becomes a toast.
     */
    public void processIntent(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();
        try {
            if (Intent.ACTION_SEND.equals(action) && type.equals("application/vectordrawingsketch-stream")){
                if (intent.hasExtra("Strokes")) {
                    byte[] bytess = intent.getByteArrayExtra("Strokes");

                    final List<Stroke> receivedStrokes = Stroke.readStrokes(bytess);
                    String message;

                    if (receivedStrokes.size() > 0) {
                        // ---get bounding box
                        RectF selRect = new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
                        // Bounds are the union of each stroke's rectangle in drawing coordinates.
                        RectF strokeRect;
                        for (Stroke stroke : receivedStrokes) {
                            strokeRect = stroke.getRect(null);
                            if (selRect.left > strokeRect.left) {
                                selRect.left = strokeRect.left;
                            }
                            if (selRect.right < strokeRect.right) {
                                selRect.right = strokeRect.right;
                            }
                            if (selRect.top > strokeRect.top) {
                                selRect.top = strokeRect.top;
                            }
                            if (selRect.bottom < strokeRect.bottom) {
                                selRect.bottom = strokeRect.bottom;
                            }
                        }
                        // ---add
                        Utils.clipboardSelectionRect = selRect;
                        Utils.clipboardStrokes.clear();
                        // move=false copies the strokes, so the received list stays unchanged.
                        moveStrokes(receivedStrokes, Utils.clipboardStrokes, false);
                        if (pasteCallback != null) {
                            pasteCallback.positive();
                        }
                        message = receivedStrokes.size() + " strokes copied to the clipboard";
                    } else {
                        message = "No strokes received";
                    }
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            }
        }
        catch (Exception e) {
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    public void loadStep2() {

    }

    /**
     * Drawing-to-screen mapping: absolute * zoom + bm + display_length / 2. Example: width 1000,
     * zoom 2, bm_x 0: absolute 10 gives 520.
     */
    protected static float absolute_to_screen(float absolute, float bm_coord, float zoom, float display_length) {
        return absolute * zoom + bm_coord + display_length / 2f;
    }

    /**
     * bm that puts the drawing point base_absolute at screen position absolute, the inverse of
     * absolute_to_screen solved for bm.
     */
    protected static float adjust_bm(float absolute, float base_absolute, float zoom, float display_length) {
        return absolute - base_absolute * zoom - display_length / 2f;
    }

    private double calcualte_mean_distance() {

        return 0;
    }


    // ---STROKE DRAWING

    protected static float screen_to_absolute(float screen_coord, float bm_coord, float zoom, float display_length) {
        // Screen-to-drawing mapping, the inverse of absolute_to_screen: (520 - 0 - 500) / 2 gives
        // 10.
        return (screen_coord - bm_coord - display_length / 2f) / zoom;
    }

    /**
     * Radius in pixels: pressure * width * zoom.
     */
    private static float pressureToWidth(float pressure, float pen_width, float correction) {
        return pressure * pen_width * correction;
    }


    /**
     * Linear undo history: undoPostition points at the last applied action, and actions after it
     * can be redone until a new action is added.
     */
    public class UndoManager {
        /**
         * Actions in the order they were performed.
         */
        private ArrayList<UndoAction> actions = new ArrayList<UndoAction>();
        /**
         * -1 after everything has been undone.
         */
        private int undoPostition = 0;
        private int undoLimit = 100;

        /**
         * Drops the redo tail, appends the action, trims the oldest beyond the limit and points at
         * the new end. Example: [a, b, c] with position 0 and new d gives [a, d], position 1.
         */
        public void addAction(UndoAction newItem){
            while (actions.size() > 0 && undoPostition < actions.size()-1) {
                actions.remove(actions.size()-1);
            }
            actions.add(newItem);
            while (actions.size() > undoLimit) {
                actions.remove(0);
            }
            undoPostition = actions.size()-1;
            if(undoCallback!=null)
                undoCallback.positive();
            if(redoCallback!=null)
                redoCallback.negative();
        }
        /**
         * Reverts the action at the position, then, if the new current action is a selection edit,
         * restores that selection so the next undo acts on the right strokes; finally updates the
         * buttons.
         */
        public void undo (){
            if (canUndo()) {
                UndoAction item = actions.get(undoPostition);
                undoPostition--;
                item.undo();
                if (display_debug_info >= 5) {
                    String s = item.getClass().toString();
                    s = s.substring( s.indexOf("$"));
                    Toast.makeText(context,"undo "+s,Toast.LENGTH_SHORT).show();
                }

                // Rebuilding the selection here lets the next undo of a move, scale or rotate find
                // its strokes again.
                if(undoPostition>=0) {
                    UndoAction nextItem = actions.get(undoPostition);
                    if (nextItem instanceof UndoSelect)
                        ((UndoSelect) nextItem).redo();
                    else if (nextItem instanceof UndoMoveSelection)
                        ((UndoMoveSelection) nextItem).reselectBeforeUndo();
                    else if (nextItem instanceof UndoTransformSelection)
                        ((UndoTransformSelection) nextItem).reselectBeforeUndo();
                    else if (nextItem instanceof UndoRotateSelection)
                        ((UndoRotateSelection) nextItem).reselectBeforeUndo();
                }
            }
            if(!canUndo() && undoCallback!=null)
                undoCallback.negative();
            if(canRedo() && redoCallback!=null)
                redoCallback.positive();

        }
        /**
         * Steps forward and reapplies that action, then updates the buttons.
         */
        public void redo(){
            if(canRedo()) {
                undoPostition++;
                UndoAction item = actions.get(undoPostition);
                item.redo();
                if (display_debug_info >= 5) {
                    String s = item.getClass().toString();
                    s = s.substring( s.indexOf("$"));
                    Toast.makeText(context,"redo "+s,Toast.LENGTH_SHORT).show();
                }
            }
            if(!canRedo() && redoCallback!=null)
                redoCallback.negative();
            if(canUndo() && undoCallback!=null)
                undoCallback.positive();
        }

        public boolean canUndo() {
            return(actions.size() > 0 && undoPostition >= 0);
        }
        /**
         * True while actions exist after the current position.
         */
        public boolean canRedo() {
            return(undoPostition+1 <= actions.size()-1);
        }

        private UndoManager(){

        }

        public void setLimit(int limit) {
            undoLimit  = limit;
        }

        /**
         * Empties the history and disables both buttons.
         */
        public void clear() {
            actions.clear();
            if(undoCallback!=null)
                undoCallback.negative();
            if(redoCallback!=null)
                redoCallback.negative();
        }
    }

    /**
     * An undoable change; undo must put the drawing back as it was before, redo must apply the
     * change again.
     */
    public interface UndoAction {
        void undo();
        void redo();
    }

    /**
     * Undo of an erase gesture: keeps copies of the touched strokes from before and after, matched
     * by tmpEraseId, and swaps them on undo and redo.
     */
    public class UndoErase implements UndoAction {

        private Layer layer;
        /**
         * initialStrokes starts as copies of every stroke and is cut down to the touched ones;
         * finalStrokes gets copies of the touched strokes after erasing.
         */
        private List<Stroke> initialStrokes, finalStrokes;

        UndoErase(Layer layer) {
            this.layer = layer;

            initialStrokes = new ArrayList<>();
            finalStrokes = new ArrayList<>(); // Strokes will be added during postProcessing

            // Numbers the layer first so the copies can be matched to the live strokes, and clears
            // the erase marks.
            numerateStrokes(true, layer.strokes);
            for (Stroke s : layer.strokes)
                initialStrokes.add(new Stroke(s));

            Log.d("MyApp", String.format(Utils.LCLFMT,"UndoErase start %s, %s", layer.strokes.toString(), initialStrokes.toString()) );
        }

        @Override
        public void undo() {
            // Revert erasing
            for (Stroke s : finalStrokes)
                removeById(layer.strokes, s.tmpEraseId);
            // Touched strokes come back at the end of the layer, so they may change drawing order.
            layer.strokes.addAll(initialStrokes);
        }

        @Override
        public void redo() {
            // Redo erasing
            for (Stroke s : initialStrokes)
                removeById(layer.strokes, s.tmpEraseId);
            layer.strokes.addAll(finalStrokes);
        }

        // Marks the strokes as touched by the eraser
        public void markDown(int ind, Stroke dest, Stroke src) {
            // Marks the stroke, and the new stroke split from it, as touched.
            dest.tmpMetOnErase = true;
            if (src != null)
                src.tmpMetOnErase = true;
        }

        /**
         * Runs at the end of the gesture: numbers new split strokes, drops untouched strokes from
         * the snapshot and copies the touched ones as the final state.
         */
        public void postProcessing(Layer layer) {
            Log.d("MyApp", String.format(Utils.LCLFMT,"UndoErase end1: %s", layer.strokes.toString()));

            // Split strokes are still unnumbered and get new ids here.
            numerateStrokes(false, layer.strokes);

            Log.d("MyApp", String.format(Utils.LCLFMT,"UndoErase end2: %s", layer.strokes.toString()));

            // Remove all untouched strokes
            for (Stroke s : layer.strokes)
                if (!s.tmpMetOnErase)
                    removeById(initialStrokes, s.tmpEraseId);

            // Work out final strokes
            for (Stroke s : layer.strokes)
                if (s.tmpMetOnErase)
                    finalStrokes.add(new Stroke(s));

            Log.d("MyApp", String.format(Utils.LCLFMT,"UndoErase end3: %s, %s",  initialStrokes.toString(), finalStrokes.toString()));
        }
    }

    /**
     * Undo of a colour and width change on the selection; strokes are matched by tmpEraseId in
     * both the layer and the selection, since they may have moved between them.
     */
    public class UndoChangeColor implements UndoAction {

        private Layer layer;
        private List<Stroke> originalStrokes;
        private final int newColor;
        private float newWidth;

        UndoChangeColor(Layer layer, List<Stroke> strokes, int newColor, float newWidth) {
            this.layer = layer;
            originalStrokes = new ArrayList<>();
            this.newColor = newColor;
            this.newWidth = newWidth;

            // Numbers the layer and the selection so the copies of the old values can be matched
            // later.
            numerateStrokes(false, layer.strokes, strokes); // find and set up 'tmpEraseId'
            for (Stroke s : strokes)
                originalStrokes.add(new Stroke(s));
        }

        @Override
        public void undo() {
            // Revert changing of the colour
            for (Stroke s : originalStrokes)
                if (s.tmpEraseId != 0) {
                    applyPen(layer.strokes, s.tmpEraseId, s.w, s.c);
                    applyPen(selectedStrokes, s.tmpEraseId, s.w, s.c);
                }
        }

        private void applyPen(List<Stroke> strokes, int id, float w, int c) {
            for (Stroke ss : strokes)
                if (ss.tmpEraseId == id) {
                    ss.w = w;
                    ss.c = c;
                    ss.tmpCalculate = false;
                }
        }

        @Override
        public void redo() {
            // Redo changing of the colour
            for (Stroke s : originalStrokes)
                if (s.tmpEraseId != 0) {
                    applyPen(layer.strokes, s.tmpEraseId, newWidth, newColor);
                    applyPen(selectedStrokes, s.tmpEraseId, newWidth, newColor);
                }
            // Redo commits the selection afterwards, so the changed strokes return to the layer.
            fix_drag_selection();
        }
    }

    /**
     * Undo of deleting the selected strokes: undo makes them the selection again, redo deletes
     * them again.
     */
    public class UndoClearSelection implements UndoAction {

        private final RectF lastSelectionRect;
        private final List<Stroke> lastSelectedStrokes;

        /**
         * Rectangle in drawing coordinates and a copy of the list, since the live selection list
         * is emptied right after.
         */
        public UndoClearSelection(RectF lastSelectionRect, List<Stroke> lastSelectedStrokes) {
            this.lastSelectionRect = screenToAbsolute(lastSelectionRect);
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

    /**
     * Undo of dragging the selection, stored as the start and end finger positions in screen
     * pixels.
     */
    public class UndoMoveSelection implements UndoAction {
        private float start_x;
        private float start_y;
        private float end_x;
        private float end_y;
        private RectF lastSelectionRect;
        private final Layer layer;
        List<Integer> strokes;

        UndoMoveSelection(float start_x, float start_y, final Layer layer, final List<Stroke> strokesFrom) {
            this.start_x = start_x;
            this.start_y = start_y;
            this.layer = layer;

            strokes = new ArrayList<>();
            saveSelection(layer.strokes, strokesFrom, strokes);
        }

        /**
         * Called on ACTION_UP with the final position and rectangle.
         */
        public void setEndPoint(float x, float y, RectF selectionRect) {
            end_x = x;
            end_y = y;

            this.lastSelectionRect = screenToAbsolute(selectionRect);
        }

        @Override
        public void undo() {
            // Shifts back by the drag distance; the step is divided by the current zoom in
            // shiftSelection.
            shiftSelection(start_x - end_x, start_y - end_y);
        }

        /**
         * Called by UndoManager before this entry can be undone again; reselects the moved strokes
         * at their final rectangle.
         */
        void reselectBeforeUndo() {
            restoreSelection(layer, lastSelectionRect, strokes);
        }

        @Override
        public void redo() {
            shiftSelection(-start_x + end_x, -start_y + end_y);
        }
    }

    /**
     * Undo of a scale; the three rectangles are stored in drawing coordinates and turned into
     * screen rectangles when used.
     */
    public class UndoTransformSelection implements UndoAction {
        private final RectF originalSelectionRect;
        private final RectF transformationRect;

        private final RectF finalSelectionRect;
        private final Layer layer;
        List<Integer> strokes;

        public UndoTransformSelection(final Layer layer, final RectF lastSelectionRect, final RectF finalSelectionRect, final RectF transformationRect, List<Stroke> strokesFrom) {
            this.layer = layer;
            this.originalSelectionRect = screenToAbsolute(lastSelectionRect);
            this.finalSelectionRect = screenToAbsolute(finalSelectionRect);
            this.transformationRect = screenToAbsolute(transformationRect);

            strokes = new ArrayList<>();
            saveSelection(layer.strokes, strokesFrom, strokes);
        }

        @Override
        public void undo() {
            // Scales from the transformed size back to the original, pivoting on the shared
            // bottom-left corner.
            transformSelectedStrokes(getTransformMatrix(true, absoluteToScreen(transformationRect), absoluteToScreen(originalSelectionRect)));

            selectionRect.set(absoluteToScreen(originalSelectionRect));
            saveSelectionBitmap(selectionRect);
            renderScreen();
        }

        @Override
        public void redo() {
            transformSelectedStrokes(getTransformMatrix(true, absoluteToScreen(originalSelectionRect), absoluteToScreen(transformationRect)));

            selectionRect.set(absoluteToScreen(finalSelectionRect));
            saveSelectionBitmap(selectionRect);
            renderScreen();
        }

        /**
         * Reselects the scaled strokes at their final rectangle.
         */
        void reselectBeforeUndo() {
            restoreSelection(layer, finalSelectionRect, strokes);
        }
    }


    /**
     * Undo of a rotation by the stored start and end angles about the selection centre.
     */
    public class UndoRotateSelection implements UndoAction {
        private final double startAngle;
        private final double finishAngle;
        private final RectF originalSelectionRect;
        private final RectF finalSelectionRect;
        private final Layer layer;
        List<Integer> strokes;

        public UndoRotateSelection(final Layer layer, final double startAngle, final double finishAngle, RectF originalSelectionRect, RectF finalSelectionRect, List<Stroke> strokesFrom) {
            this.layer = layer;
            this.startAngle = startAngle;
            this.finishAngle = finishAngle;

            this.originalSelectionRect = screenToAbsolute(originalSelectionRect);
            this.finalSelectionRect = screenToAbsolute(finalSelectionRect);

            strokes = new ArrayList<>();
            saveSelection(layer.strokes, strokesFrom, strokes);
        }

        @Override
        public void undo() {
            // Turns by start - finish about the final rectangle's centre, which mapRect kept equal
            // to the original centre.
            transformSelectedStrokes(getRotationMatrix(true, finishAngle, startAngle, absoluteToScreen(finalSelectionRect)));

            selectionRect = absoluteToScreen(originalSelectionRect);
            saveSelectionBitmap(selectionRect);
            renderScreen();
        }

        @Override
        public void redo() {
            // Turns by the original angle again about the original centre.
            transformSelectedStrokes(getRotationMatrix(true, startAngle, finishAngle, absoluteToScreen(originalSelectionRect)));

            selectionRect = absoluteToScreen(finalSelectionRect);
            saveSelectionBitmap(selectionRect);
            renderScreen();
        }

        /**
         * Reselects the rotated strokes at their final rectangle.
         */
        void reselectBeforeUndo() {
            restoreSelection(layer, finalSelectionRect, strokes);
        }
    }

}
