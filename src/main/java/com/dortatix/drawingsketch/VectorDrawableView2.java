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

import com.dortatix.pentoolbar.ToolbarLayout;
import com.esotericsoftware.kryo.Kryo;
import com.goebl.simplify.PointExtractor;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A custom View that draws layers of vector strokes. Panning uses a GestureDetector and zooming
 * uses a ScaleGestureDetector, each acting on the fine and rough matrices.
 */
public class VectorDrawableView2 extends View {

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
    static public final int CROSS_BOTH_INSIDE = 2;
    static public final int CROSS_FIRST_INSIDE = 3;
    static public final int CROSS_SECOND_INSIDE = 4;
    static public final int CROSS_BOTH_OUTSIDE = 5;

    // pen button pressed
    public static final int PEN_BUTTON_PRESSED_NOTHING = 0;
    public static final int PEN_BUTTON_PRESSED_FIRST = 1;
    public static final int PEN_BUTTON_PRESSED_SECOND = 2;
    public static final int PEN_BUTTON_PRESSED_TIP = 3;
    public static final int PEN_BUTTON_ACTION_LAST_ERASER = 1;
    public static final int PEN_BUTTON_ACTION_SELECTION = 2;
    public static final int PEN_BUTTON_ACTION_UNDO = 3;
    public static final int BKGRID_GRAPH_5MM = 2;
    public static final int BKGRID_GRAPH_10MM = 3;
    public static final int BKGRID_DOTS_5MM = 4;
    public static final int BKGRID_DOTS_10MM = 5;
    public static final int BKGRID_DOTS_ISOM_5MM = 6;
    public static final int BKGRID_RULED_10MM = 7;
    public static final int BKGRID_RULED_15_5MM = 8;
    public static final int ACTION_MC_UP = 1;
    public static final int ACTION_MC_DOWN = 2;
    public static final int ACTION_MC_LEFT = 3;
    public static final int ACTION_MC_RIGHT = 4;
    public static final int ACTION_MC_ZOOM_IN = 5;
    public static final int ACTION_MC_ZOOM_OUT = 6;
    static final int RENDER_DEFAULT = 0;
    static final int RENDER_OUTLINE_PATH = 2;
    static final int RENDER_PATH = 3;
    static final int RENDER_PATH_PLUS = 4;
    static final int RENDER_PATH2 = 5;
    static final int RENDER_PATH2_WITH_DEBUG_LINES = 6;
    static final int RENDER_PATH3 = 7;
    private static Kryo kryo;
    private final Object object = new Object();
    private int display_debug_info;
    protected int width;
    protected int height;
    protected float bm_x, bm_y;
    protected float zoom = 1.0f;
    protected float radius;
    protected float draw_map_ratio;
    protected float density_scale;
    // base point for drawing
    protected float last_x1, last_y1;
    protected Context context;
    protected SharedPreferences prefs;
    float pen_x, pen_y;       // pen coordinate.
    protected GestureDetector mPanDetector;
    protected ScaleGestureDetector mScaleDetector;
    protected Matrix matrixFine;
    protected Matrix matrixRough;
    protected UndoManager undoManager;
    Rect dragCanvasRect;
    float last2_draw_x1, last2_draw_y1, last2_draw_p, lastFocusX, lastFocusY;
    protected boolean EXPERIMENT_SVG;
    private float zoom_corr;
    private List<Layer> vectorData;
    private Layer activeLayer;
    private Bitmap sketchBitmap;
    private Canvas sketchCanvas;
    private DrawingBoardListener network_listener;
    private String debug_text1 = "";
    private Bitmap screen_bm = null;
    private Canvas screen_canvas;
    private Rect screenRect;
    private RectF dirtyRect, dirtyRect2;
    private String debug_text = "";
    private Paint paint_text;
    private Paint paint_debug_text;
    private Paint paint_eraser_outline;
    // color for eraser preview
    private int color_eraser_outline;
    private Paint paintEraser; /* paintEraser to get transparent canvas*/
    private Paint paint_path;
    private Paint paint_debug_fill;
    private Paint paint_debug_line;
    private Paint paint_debug_line2;
    private Paint paint_debug_line3;
    private Paint paint_debug_line4;
    private Paint paint_sel_path;
    private Paint paint_sel_path2;
    private Paint paint_background;
    private Paint paintSelectedStroke; /* used for highlighted strokes*/
    private Paint paintDragRect;
    private Paint paint_debug_desaturate;
    private Paint paint_grid_line;
    private Paint paint_path_record;

    private Paint paint_outside_line;
    private Paint paint_debug;
    private boolean eraser_active = false;
    private int debug_text_left = width / 4;
    private int debug_text_bottom = height * 15 / 16;

    private int eraser_stroke_width = 4;
    private boolean loadDeferred = false;
    private int color_foreground, color_background;
    private Bitmap ic_scale, ic_rotate;
    private int cur_mode = MODE_DRAWING;
    private int deviceDpi;
    private int drawingDpi;
    private int debugRenderer;
    boolean threeFingersDown = false;
    int strokesNumber, linesDrawn, linesTotal;
    Bitmap selection_bm = null;
    double selectionRotateAngleStart, selectionRotateAngleCur;
    private long last_draw_t;
    private boolean debugDrawStrokeRects;
    private boolean staticGrid;
    private String drawingName = "points";
    private ToolbarLayout toolbar2;
    private int buttonPressedOnHover;
    private double lastVelocity;
    private boolean invertedColors;
    private int backgroundPattern;
    private boolean individualBackgroundPattern;
    private float requestedPenWidth;
    ButtonBackclickListener selectionSwitchListener;
    private KeyMapping keyMapping;
    private boolean fillBackground;
    private int modeTemporaryChanged;
    private boolean saveDrawingNameInAnyCase;

    private boolean pen_friendly;
    private boolean simplificationDisabled;
    private boolean vary_pen_size_finger; // vary pen size when drawing with a finger
    private boolean eraserSoft;
    private PenState lastEraser;
    private PenState lastPen;
    private Stroke curStroke;  // current stroke
    private long debug_update_delay;
    private int zoomDialID;
    float selection_path_stroke_width;
    int mode_before_drag_canvas; // mode before we dragCanvas
    float start_x1, start_y1;
    float start_drag_selection_x1, start_drag_selection_y1;
    private RectF selectionRect;
    private RectF selectionTransformedRect;
    private boolean selectionRectEmpty; // true if no selection
    private boolean selectionHardMode;
    private UndoMoveSelection undoMoveSelection;
    private float selManupSize;
    private PointF selectionStartPoint;
    private PointF selectionEndPoint;
    private List<Stroke> selectedStrokes;

    /**
     * Exposes StrokePoint coordinates as doubles to the simplification library.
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
    private int editPanelID;
    private int layersPanelID;
    private int toolbarID;
    private LayersLayout layersPanel;
    private Utils.ButtonCallbackListener selectionClearCallback;
    private UndoErase undoEraser;
    private Utils.ButtonCallbackListener cutCallback;
    private Utils.ButtonCallbackListener pasteCallback;
    private int pen_width;
    private int color_debug;
    private int penButtonFunction1;
    private int penButtonFunction2;
    long start_time = 0;
    private Utils.ButtonCallbackListener undoCallback;
    private Utils.ButtonCallbackListener redoCallback;
    private float last_x2, last_y2;

    public static interface ButtonBackclickListener {
        public void select();
    }

    public interface DrawingBoardListener {
        public void zoom_off();

        public void zoom_on(float ratio);
    }

    static class PenState {
        /**
         * Every PenState is saved under this one key, so each save replaces the previous state.
         */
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
         * Returns null when no state has been saved under the key.
         */
        public static PenState load(SharedPreferences prefs) {
            String json = prefs.getString(LAST_ERASER, "");
            PenState state = Utils.gson.fromJson(json, PenState.class);
            return state;
        }

        public void save(SharedPreferences prefs) {
            String json = Utils.gson.toJson(this);
            // apply() writes in the background, so a read immediately afterwards from another
            // process may not see it.
            prefs.edit().putString(LAST_ERASER, json).apply();
        }

    }

    private class PanListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx1, float dy1) {
            // onScroll reports the distance as previous minus current position, so negating it
            // moves the content with the finger. Both matrices get the same shift so they stay
            // aligned.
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
     * Shared by all constructors. The order of steps matters, as noted below; attrs may be null
     * when the view is created from code.
     */
    protected void init(Context context, AttributeSet attrs) {
        this.context = context;
        undoManager = new UndoManager();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VectorDrawableView2);
        // One attribute sets both flags. Both are false when the attribute is absent.
        staticGrid = saveDrawingNameInAnyCase = a.getBoolean(R.styleable.VectorDrawableView2_single_mindmap_topic, false);
        fillBackground = a.getBoolean(R.styleable.VectorDrawableView2_fill_background, false);
        // Each panel ID is -1 when its attribute is not set in the layout.
        editPanelID = a.getResourceId(R.styleable.VectorDrawableView2_editPanel, -1);
        layersPanelID = a.getResourceId(R.styleable.VectorDrawableView2_layerPanel, -1);
        zoomDialID = a.getResourceId(R.styleable.VectorDrawableView2_zoomDial, -1);
        toolbarID = a.getResourceId(R.styleable.VectorDrawableView2_toolbarPanel, -1);
        // The TypedArray must not be read after recycle, so every attribute is copied into a field
        // first.
        a.recycle();

        // Must run after undoManager is created, because it sets the undo limit. It must also run
        // before color_background and the paints below, because it sets prefs, invertedColors,
        // color_foreground and color_debug.
        read_settings();

        // With fillBackground off, the background is 0, which is fully transparent.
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
        // Drawing with CLEAR sets the covered pixels to transparent instead of painting a color.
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

        // This is a copy taken now, so later changes to paint_path do not reach it.
        paint_path_record = new Paint(paint_path);

        paint_debug = new Paint() {{
            setColor(color_debug);
            setStyle(Style.STROKE);
            setStrokeWidth(0);
            setAntiAlias(false);
            // Text size is 10 density-independent units, for example 20 px at density 2.
            setTextSize(density_scale * 10);
        }};

        Utils.dpi = getResources().getDisplayMetrics().densityDpi;
        // The drawing DPI starts equal to the device DPI.
        drawingDpi = deviceDpi = getResources().getDisplayMetrics().densityDpi;

        // Kryo assigns registration IDs in the order of these calls, so reordering or inserting a
        // registration changes the IDs that stored data is read back with. The instance is static,
        // so each new view replaces the one used by all views.
        kryo = new Kryo();
        kryo.register(ArrayList.class);
        kryo.register(Stroke.class, new Stroke.StrokeSerializer());
        kryo.register(StrokePoint.class);
        kryo.register(byte[].class);
        kryo.register(Layer.class, new Layer.LayerSerializer());
        // Reference tracking is off, so an object reached twice is written twice, and cyclic
        // object graphs cannot be serialized.
        kryo.setReferences(false);

        selectionRect = new RectF();
        selectionTransformedRect = new RectF();
        selectionStartPoint = new PointF();
        selectionEndPoint = new PointF();
        selectionRectEmpty = true;
        selection_bm = null;

        selection_path_stroke_width = (float) Utils.convertMmToPixel(getContext(), 0.2);
        final int color_sel_path = Color.HSVToColor(new float[]{276, 0.91f, 0.96f});

        paint_sel_path = new Paint() {{
            setColor(color_sel_path);
            setStyle(Style.STROKE);
            setStrokeWidth(selection_path_stroke_width);
            float dashOn = (float) Utils.convertMmToPixel(getContext(), 1);
            float dashOff = (float) Utils.convertMmToPixel(getContext(), 2);
            // The dash pattern is 1 mm drawn and 2 mm skipped, starting at phase 0.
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

        // Twice the pixel size of 1 mm, for example about 12.6 px at 160 dpi.
        selManupSize = (float) Utils.convertMmToPixel(context, 1) * 2;

        // -1 lies outside the view, so no pen position counts as known yet.
        pen_x = -1;
        loadDeferred = false;

        initKeymapping();

        layersPanel = null;

        ic_scale = Utils.Drawable2Bitmap(R.drawable.ic_scale, context);
        ic_rotate = Utils.Drawable2Bitmap(R.drawable.ic_rotate, context);

        eraserSoft = true;
        selectionHardMode = true;

        // Relies on prefs set by read_settings. When nothing was saved, the stored string is empty
        // and Gson returns null, which the fallback below handles.
        lastEraser = PenState.load(prefs);

        dirtyRect = new RectF();
        dirtyRect2 = new RectF();

        matrixFine = new Matrix();
        matrixRough = new Matrix();

        mPanDetector = new GestureDetector(context, new PanListener());
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());

        // new drawing named after the current date and time
        clear(context.getFilesDir().getAbsolutePath() + File.separator
                + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()));

        // Assigned after the paints above are built, so paint_text and paint_path keep the color
        // read in read_settings. This value only feeds the default lastPen below.
        color_foreground = 0x55FF0000;
        pen_width = 10;
        requestedPenWidth = pen_width;

        // Defaults are used only when nothing was restored. The eraser default takes the
        // background color, which is 0 unless fillBackground is set.
        if (lastEraser == null)
            lastEraser = new PenState(color_background, pen_width, true, false);
        if (lastPen == null)
            lastPen = new PenState(color_foreground, pen_width, false, false);
    }

    /**
     * Can run again after construction, and resets color_foreground to black each time.
     */
    public void read_settings() {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        color_foreground = Color.BLACK;
        // Inverted only when both the inversion setting and the dark theme hold.
        invertedColors = Utils.colorsShouldBeInverted(prefs) && Utils.isThemeDark(prefs);
        color_debug = Color.MAGENTA;

        draw_map_ratio = Utils.StrToFloat(prefs.getString("DrawMapRatio", "2"), 2);
        // The radius setting in mm is divided by the ratio before conversion. With the defaults,
        // 20 / 2 gives 10 mm in pixels.
        radius = (float) Utils.convertMmToPixel(context,
                Utils.StrToFloat(prefs.getString("CircleRadius", "20"), 20) / draw_map_ratio);

        display_debug_info = Utils.readDebugInfoLevel(prefs);
        readRenderer();

        // The value is parsed as a float and truncated, so "100.7" gives a limit of 100.
        // Unparsable text falls back to 100.
        int undoLimit = (int) Utils.StrToFloat(prefs.getString("UndoManagerVectorSketchLimit", "100"), 100);
        undoManager.setLimit(undoLimit);

        pen_friendly = prefs.getBoolean("PenFriendly", false);
        vary_pen_size_finger = prefs.getBoolean("VaryPenSizeFinger", true);

        readBackgroundPattern();

        EXPERIMENT_SVG = prefs.getBoolean("ExperimentalSVG", false);

        penButtonFunction1 = Utils.StrToInt(prefs.getString("PenButtonFunction1", "1"), 1);
        penButtonFunction2 = Utils.StrToInt(prefs.getString("PenButtonFunction2", "0"), 0);

        debugDrawStrokeRects = prefs.getBoolean("DebugDrawStrokeRects", false);
        simplificationDisabled = prefs.getBoolean("SimplificationDisabled", false);

        // toolbar2 is still null while init runs, so the toolbar is only re-initialized on later
        // calls.
        if (toolbar2 != null)
            toolbar2.initToolbar();
    }

    public void readBackgroundPattern() {
        individualBackgroundPattern = prefs.getBoolean("IndividualBackgroundPatterns", false);
        // The value is parsed as a float and truncated to an int, with 0 as the fallback.
        backgroundPattern = (int) Utils.StrToFloat(prefs.getString("BackgroundPattern", "0"), 0);
    }

    public void readRenderer() {
        // The default "7" matches RENDER_PATH3.
        debugRenderer = Utils.IntToStr(prefs.getString("DebugRender", "7"));

        // cached stroke shapes depend on the renderer
        if (vectorData != null)
            for (Layer layer : vectorData)
                resetCalcStrokes(layer.strokes);
    }

    public boolean file_exists() {
        String fileName = Utils.getFilenameSuffix(drawingName, 2);
        return new File(fileName).exists();
    }

}
