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

import com.dortatix.pentoolbar.ToolbarLayout;
import com.esotericsoftware.kryo.Kryo;
import com.goebl.simplify.PointExtractor;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Custom View holding vector stroke layers. When attached, it finds its edit panel, layers panel,
 * zoom dial and toolbar by the resource IDs given in its XML attributes.
 */
public class VectorDrawableView extends View {

    /**
     * The values are not in declaration order (MODE_SELECTION is 3, MODE_DRAG_SELECTION is 4), so
     * compare modes by constant, never by order.
     */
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
     * Static and shared by every instance; each instance's init replaces it with a freshly
     * registered Kryo.
     */
    private static Kryo kryo;

    protected boolean EXPERIMENT_SVG;

    protected SharedPreferences prefs;

    protected float last_x1, last_y1;
    private float last_x2, last_y2;
    protected float bm_x, bm_y;
    protected float density_scale;
    protected Context context;

    private boolean staticGrid;
    int mode_before_drag_canvas;
    protected float draw_map_ratio;
    protected float radius;
    protected int width;
    protected int height;
    private int color_foreground;
    private int color_background;
    private int gridLineColor;
    private int modeTemporaryChanged;

    private int color_eraser_outline;
    private int color_debug;

    private long last_draw_t, debug_update_delay;
    private double lastVelocity;

    private int deviceDpi;
    private int drawingDpi;

    private Paint paint_path, paint_path_record;

    private LayersLayout layersPanel;
    private Layer activeLayer;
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
    private Bitmap screen_bm = null;
    private Canvas screen_canvas;
    private Rect screenRect;
    private RectF dirtyRect;
    private RectF dirtyRect2;

    private int debug_text_left = width / 4;
    private int debug_text_bottom = height * 15 / 16;

    private boolean eraser_active = false;
    private int eraser_stroke_width = 4;
    float last2_draw_x1;
    float last2_draw_y1;
    float last2_draw_p;

    float start_x1;
    float start_y1;
    float start_drag_selection_x1;
    float start_drag_selection_y1;
    double selectionRotateAngleStart;
    double selectionRotateAngleCur;

    int linesDrawn;
    int linesTotal;
    int strokesNumber;
    long start_time = 0L;

    /**
     * Starts in MODE_DRAWING, whose value is 1.
     */
    private int cur_mode = 1;
    boolean threeFingersDown = false;

    Rect dragCanvasRect;
    Bitmap selection_bm = null;

    private boolean simplificationDisabled;
    private float simplificationTolerance;

    private Paint paint_sel_path;
    private Paint paint_sel_path2;
    float selection_path_stroke_width;


    private List<Stroke> selectedStrokes;

    private List<Layer> vectorData;
    private int backgroundPattern;
    private boolean individualBackgroundPattern;
    private boolean invertedColors;

    private PenState lastEraser;

    protected float zoom = 1.0F;
    private float zoom_corr;


    private boolean loadDeferred = false;

    private String drawingName = "points";
    private boolean saveDrawingNameInAnyCase;

    private int display_debug_info;

    private int editPanelID;
    private int layersPanelID;
    private int zoomDialID;
    private int toolbarID;

    private Bitmap ic_scale, ic_rotate;
    private float selManupSize;

    private boolean eraserSoft;
    private boolean selectionHardMode;

    private RectF selectionRect, selectionTransformedRect;
    private PointF selectionStartPoint, selectionEndPoint;
    private boolean selectionRectEmpty;


    /**
     * Lets the simplify library read StrokePoint coordinates, widened from float to double.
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

    private int debugRenderer;

    private Utils.ButtonCallbackListener cutCallback;

    private Utils.ButtonCallbackListener selectionClearCallback;

    ButtonBackclickListener selectionSwitchListener;
    private Utils.ButtonCallbackListener pasteCallback;
    private Utils.ButtonCallbackListener undoCallback;
    private Utils.ButtonCallbackListener redoCallback;

    private boolean debugDrawStrokeRects;
    private int penButtonFunction1;
    private int penButtonFunction2;

    private int buttonPressedOnHover;
    private boolean pen_friendly;
    private boolean vary_pen_size_finger;

    private PenState lastPen;
    private int pen_width;
    private float requestedPenWidth;


    private boolean fillBackground;

    float pen_x, pen_y;

    private UndoErase undoEraser;
    private UndoMoveSelection undoMoveSelection;

    public interface DrawingBoardListener {
        void zoom_on(float scale);

        void zoom_off();
    }

    private DrawingBoardListener network_listener;

    private KeyMapping keyMapping;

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
     * Order matters. undoManager must exist before read_settings, which calls setLimit on it.
     * read_settings must run before color_background is derived, because it sets invertedColors.
     * The paints below copy color_foreground, color_debug and gridLineColor when they are
     * constructed, so later changes to those fields do not reach them.
     */
    protected void init(Context context, AttributeSet attrs) {
        this.context = context;
        undoManager = new UndoManager();

        TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.VectorDrawableView);
        // The single_mindmap_topic attribute drives both staticGrid and saveDrawingNameInAnyCase.
        staticGrid = saveDrawingNameInAnyCase = a.getBoolean(R.styleable.VectorDrawableView_single_mindmap_topic, false);
        fillBackground = a.getBoolean(R.styleable.VectorDrawableView_fill_background, false);

        // -1 when the attribute is absent. findViewById then finds nothing, and onAttachedToWindow
        // skips that panel.
        editPanelID = a.getResourceId(R.styleable.VectorDrawableView_editPanel, -1);
        layersPanelID = a.getResourceId(R.styleable.VectorDrawableView_layerPanel, -1);
        zoomDialID = a.getResourceId(R.styleable.VectorDrawableView_zoomDial, -1);
        toolbarID = a.getResourceId(R.styleable.VectorDrawableView_toolbarPanel, -1);

        // The TypedArray must be recycled, so every attribute is read above this line.
        a.recycle();
        read_settings();
        // Without fill_background the canvas is transparent. With it, the background is black when
        // colors are inverted and white otherwise.
        this.color_background = this.fillBackground ?
                (this.invertedColors ? Color.BLACK : Color.WHITE) : Color.TRANSPARENT;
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

        final int color_eraser_outline = Color.HSVToColor(new float[]{33, .91f, .96f});
        paint_eraser_outline = new Paint() {{
            setColor(color_eraser_outline);
            setStyle(Style.STROKE);
            setStrokeWidth((float) Utils.convertMmToPixel(context, 0.2));
        }};

        paintEraser = new Paint();
        // CLEAR makes every pixel drawn with this paint fully transparent.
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
        // Saturation 0 turns anything drawn through this paint into grayscale.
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
        // Starts as a copy of paint_path's settings; changing one afterwards does not affect the
        // other.
        paint_path_record = new Paint(paint_path);

        paint_debug = new Paint() {{
            setColor(color_debug);
            setStyle(Style.STROKE);
            setStrokeWidth(0);
            setAntiAlias(false);
            setTextSize(density_scale * 10);
        }};

        // Utils.dpi is static, so the last view initialised sets it for all callers.
        Utils.dpi = deviceDpi = getResources().getDisplayMetrics().densityDpi;
        drawingDpi = deviceDpi;
        // Kryo assigns class IDs in registration order, so this order must stay the same for data
        // written earlier to read back. With references off, an object reached twice is written
        // twice, and cyclic graphs cannot be serialized.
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
        this.selection_bm = null;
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

        pen_x = -1;

        loadDeferred = false;
        initKeymapping();
        layersPanel = null;
        ic_scale = Utils.Drawable2Bitmap(R.drawable.ic_scale, context);
        ic_rotate = Utils.Drawable2Bitmap(R.drawable.ic_rotate, context);
        eraserSoft = true;
        selectionHardMode = true;

        // This needs prefs, which read_settings loaded. With no stored entry the JSON is the empty
        // string, Gson returns null, and the fallback below applies.
        lastEraser = PenState.load(prefs);
        dirtyRect = new RectF();
        dirtyRect2 = new RectF();

        color_foreground = 1442775040;
        pen_width = 10;
        requestedPenWidth = pen_width;

        // Placed after requestedPenWidth is set, because the fallback eraser takes its width.
        if (lastEraser == null)
            lastEraser = new PenState(color_background, requestedPenWidth, true, false);
        // In a freshly constructed view lastPen is still null here, so this always creates it.
        if (lastPen == null)
            lastPen = new PenState(color_foreground, pen_width, false, false);
    }

    static class PenState {
        /**
         * Single preference key, so each save overwrites the previous PenState.
         */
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
         * Returns null when nothing has been saved under LAST_ERASER.
         */
        public static PenState load(SharedPreferences pref) {
            return Utils.gson.fromJson(pref.getString(LAST_ERASER, ""), PenState.class);
        }

        public void save(SharedPreferences pref) {
            // apply() writes asynchronously; the change may not be on disk when this returns.
            pref.edit().putString(LAST_ERASER, Utils.gson.toJson(PenState.this)).apply();
        }
    }

    public void read_settings() {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        color_foreground = Color.BLACK;
        // Colors are inverted only when the preference asks for it and the theme is dark.
        invertedColors = Utils.colorsShouldBeInverted(prefs) && Utils.isThemeDark(prefs);
        color_debug = Color.MAGENTA;
        // Unparsable text falls back to 2.
        draw_map_ratio = Utils.StrToFloat(prefs.getString("DrawMapRatio", "2"), 2);
        // CircleRadius is taken in millimetres and divided by the map ratio. With the defaults, 20
        // / 2 = 10 mm, converted to pixels.
        radius = (float) Utils.convertMmToPixel(context, Utils.StrToFloat(prefs.getString("CircleRadius", "20"), 20) / draw_map_ratio);
        display_debug_info = Utils.readDebugInfoLevel(prefs);
        readRenderer();

        // Parsed as a float and truncated, so "100.7" gives a limit of 100.
        int undoManagerVectorSketchLimit = (int) Utils.StrToFloat(prefs.getString("UndoManagerVectorSketchLimit", "100"), 100);
        undoManager.setLimit(undoManagerVectorSketchLimit);

        pen_friendly = prefs.getBoolean("PenFriendly", false);
        vary_pen_size_finger = prefs.getBoolean("VaryPenSizeFinger", true);

        readBackgroundPattern();

        EXPERIMENT_SVG = prefs.getBoolean("ExperimentalSVG", false);

        penButtonFunction1 = Utils.StrToInt(prefs.getString("PenButtonFunction1", "1"), 1);
        penButtonFunction2 = Utils.StrToInt(prefs.getString("PenButtonFunction2", "0"), 0);

        debugDrawStrokeRects = prefs.getBoolean("DebugDrawStrokeRects", false);

        this.simplificationDisabled = prefs.getBoolean("SimplificationDisabled", false);
        this.simplificationTolerance = Utils.StrToFloat(prefs.getString("SimplificationTolerance", "1"), 1);

        this.gridLineColor = prefs.getInt("DefaultColor", Color.LTGRAY);
    }

    public void readBackgroundPattern() {
        individualBackgroundPattern = prefs.getBoolean("IndividualBackgroundPatterns", false);
        // Parsed as a float and truncated to the pattern number.
        backgroundPattern = (int) Utils.StrToFloat(prefs.getString("BackgroundPattern", "0"), 0);
    }

    public void readRenderer() {
        // The null check is needed because init calls read_settings before vectorData is created,
        // so the first call skips the loop. Later calls reset tmpCalculate on every stroke of
        // every layer.
        debugRenderer = Utils.IntToStr(prefs.getString("DebugRender", "0"));
        if (this.vectorData != null)
            for (Layer layer : this.vectorData) {
                for (Stroke stroke : layer.strokes)
                    stroke.tmpCalculate = false;
            }
    }

    public boolean file_exists() {
        String lpath = Utils.getFilenameSuffix(drawingName, 2);
        File afile = new File(lpath);
        return afile.exists();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The view must be created with an Activity context, otherwise this cast throws
        // ClassCastException.
        Activity a = (Activity) context;
        //--- find other elements of same layout
        View editPanel = a.findViewById(editPanelID);
        if (editPanel instanceof EditPanel) {
            EditPanel panel = (EditPanel) editPanel;
            panel
                    .setCallbacks(1, this::cut, this::copy, getEnableRuleCut())
                    .setCallbacks(2, this::paste, null, getEnableRulePaste())
                    .setCallbacks(3, this::undo, null, getEnableRuleUndo())
                    .setCallbacks(4, this::redo, null, getEnableRuleRedo());
            // Strokes may already be in the shared Utils clipboard, for example from another view.
            // In that case pasteCallback.positive() is fired as soon as the panel is wired.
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
                    // Below 1% two decimals are kept. For example, 0.005 shows "0.50%", and 1.5
                    // shows "150%".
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

            // Reports the current zoom right away, so the dial shows a value before the first zoom
            // change.
            report_zoom_to_parent(this.zoom);
            //noinspection Convert2MethodRef
            zoomDial_.setOnClickListener(v -> action_reset_zoom());
        }
        View toolbar = a.findViewById(toolbarID);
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
                    // Toolbar id 1 selects MODE_SELECTION and id 2 selects MODE_DRAG_CANVAS; any
                    // other id is ignored.
                    switch (id) {
                        case 1:
                            VectorDrawableView.this.setMode(MODE_SELECTION);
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
            // Nothing is selected at attach time, so the buttons that depend on a selection start
            // disabled.
            toolbar2.switchSelectionDependableButtons(false);
            toolbar2.selectActiveButton(false);


        }
    }

    private ToolbarLayout toolbar2;

    public interface ButtonBackclickListener {
        void select();
    }

    /**
     * Created in init, before read_settings uses it.
     */
    protected UndoManager undoManager;

}
