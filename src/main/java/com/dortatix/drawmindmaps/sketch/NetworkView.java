package com.dortatix.drawmindmaps.sketch;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortatix.drawingsketch.VectorDrawableView;
import com.dortatix.drawmindmaps.R;
import com.dortatix.drawmindmaps.Utils;
import com.dortatix.drawmindmaps.auxiliary.CloudSync;
import com.dortatix.drawmindmaps.auxiliary.EditPanel;
import com.dortatix.drawmindmaps.auxiliary.ExportPNGTask;
import com.dortatix.drawmindmaps.auxiliary.KeyMapping;
import com.dortatix.drawmindmaps.data.Mindmap;
import com.dortatix.drawmindmaps.data.Topic;
import com.dortatix.drawmindmaps.ui.MindMapActivity;
import com.dortatix.drawmindmaps.ui.ThumbsAdapter;
import com.dortatix.drawmindmaps.ui.ThumbsAdapter2;
import com.google.android.material.snackbar.Snackbar;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkView extends View {
    /**
     * Codes passed to check_selected_button; each picks one overlay button position around the
     * selected topic.
     */
    private static final int BUTTON_EXPANDCOLLAPSE = 1, BUTTON_ADD = 3, BUTTON_FORWARD = 6, BUTTON_BACKWARD = 5;

    public static final float DEFAULT_SKETCH_THUMB_RATIO = 2.0f;
    /**
     * Action ids handed to KeyMapping in initKeymapping for the four arrow keys and the equals and
     * minus keys.
     */
    public static final int ACTION_MC_UP = 1, ACTION_MC_DOWN = 2, ACTION_MC_LEFT = 3, ACTION_MC_RIGHT = 4, ACTION_MC_ZOOM_IN = 5, ACTION_MC_ZOOM_OUT = 6;

    /**
     * A navigation target: which map and topic to show, where on screen the topic should land (x,
     * y in screen pixels) and at which zoom. load_n_select consumes it, and it round-trips through
     * Intent extras.
     */
    public static class RequestedPosition {

        public static final String EXTRA_MAIN_ID="com.dortatix.drawmindmaps.EXTRA_MAIN_ID";
        static final String EXTRA_TOPIC_ID="com.dortatix.drawmindmaps.EXTRA_TOPIC_ID";
        static final String EXTRA_TOPIC_X="com.dortatix.drawmindmaps.EXTRA_TOPIC_X";
        static final String EXTRA_TOPIC_Y="com.dortatix.drawmindmaps.EXTRA_TOPIC_Y";
        static final String EXTRA_ZOOM="com.dortatix.drawmindmaps.EXTRA_ZOOM";

        public String mindmapID;
        public String topicID;
        public float x, y, zoom;

        RequestedPosition(String mindmapID, String topicID, float x, float y, float zoom){
            this.mindmapID=mindmapID;
            this.topicID=topicID;
            this.x=x;
            this.y=y;
            this.zoom=zoom;
        }

        /**
         * Missing extras read as null ids, a position of 0, 0 and a zoom of 1.
         */
        public RequestedPosition(Intent intent){
            mindmapID=intent.getStringExtra(EXTRA_MAIN_ID);
            topicID=intent.getStringExtra(EXTRA_TOPIC_ID);
            x=intent.getFloatExtra(EXTRA_TOPIC_X, 0);
            y=intent.getFloatExtra(EXTRA_TOPIC_Y, 0);
            zoom=intent.getFloatExtra(EXTRA_ZOOM, 1);
        }

        /**
         * Writes the same five keys the Intent constructor reads, so a position survives being
         * handed from one activity to another.
         */
        public void updateIntent(Intent intent){
            intent.putExtra(EXTRA_MAIN_ID, mindmapID);
            intent.putExtra(EXTRA_TOPIC_ID, topicID);
            intent.putExtra(EXTRA_TOPIC_X, x);
            intent.putExtra(EXTRA_TOPIC_Y, y);
            intent.putExtra(EXTRA_ZOOM, zoom);
        }
    }

    /**
     * Callbacks to the hosting screen. preload_drawing_board is called before open_drawing_board
     * for the same file, zoom_on or zoom_off follows each zoom change passed through
     * report_zoom_to_parent, and network_reloaded follows switching to another map.
     */
    public interface NetworkListener {
        void preload_drawing_board(String drawing_file, boolean vector, boolean fixed, boolean drawing);
        void open_drawing_board(String drawing_file, boolean vector, boolean fixed, boolean drawing);
        void zoom_on(float zoom);
        void zoom_off();
        void network_reloaded();
    }

    /**
     * Read from the Tooltips preference; when false both user_support_tooltip methods return at
     * once.
     */
    private boolean show_tooltips;

    /**
     * Tap counters and window start times for the two hint tooltips; each window lasts 3000 ms
     * from the tap that opened it.
     */
    private int user_lost_edit_counter;
    private long user_lost_edit_timer;
    private int user_lost_add_child_counter;
    private long user_lost_add_child_timer;

    private UndoManager undoManager;

    /**
     * Set by a multi-touch event or a recognised double tap; while set, the single-pointer events
     * that follow in the same gesture neither drag nor pan. Each ACTION_DOWN clears it.
     */
    private boolean hotzone_activated;
    /**
     * Time and place of the previous ACTION_DOWN as kept by detect_double_tap; a time of 0 means
     * no first tap is pending.
     */
    private long start_double_tap_time;
    private float double_tap_start_x;
    private float double_tap_start_y;

    /**
     * Where the long-press timer was started. mLongPressed tests the add button at this point, and
     * onTouchEvent cancels the timer once the finger moves farther than long_double_tap_threshold
     * from it.
     */
    private float long_click_start_x;
    private float long_click_start_y;

    private long single_click_start_time;
    private float single_click_start_x;
    private float single_click_start_y;

    /**
     * Ids of topics added since the map was loaded, kept through CloudSync.DeltaItem: addNewTopic
     * adds to it, deleteTopicWoConfirmation removes from it and saveMainTopic writes it under the
     * map id.
     */
    private List<CloudSync.DeltaItem> deltaList;

    /**
     * Counts taps on the selected topic's add button while single-tap adding is off. The first tap
     * opens a 3000 ms window with the count at 1, taps inside it raise the count, and the fourth
     * one shows the long-tap hint and resets the count to 0. A tap after the window has run out
     * starts a new window.
     */
    private void user_support_tooltip1(float x_screen, float y_screen){
        if (!show_tooltips) return;
        if (System.currentTimeMillis()-user_lost_add_child_timer < 3000){
            if (user_lost_add_child_counter>=3){
                show_tooltip(x_screen, y_screen, 1);
                user_lost_add_child_counter=0;
            } else user_lost_add_child_counter++;
        } else {
            user_lost_add_child_timer = System.currentTimeMillis();
            user_lost_add_child_counter=1;
        }
    }

    /**
     * Same scheme for tapping the already selected topic again, except the window starts with the
     * count at 0; again the fourth tap within 3000 ms of the window start shows the hint.
     */
    private void user_support_tooltip2(float x_screen, float y_screen){
        if (!show_tooltips) return;
        if (System.currentTimeMillis()-user_lost_edit_timer < 3000){
            if (user_lost_edit_counter>=2){
                show_tooltip(x_screen, y_screen, 2);
                user_lost_edit_counter=0;
            } else user_lost_edit_counter++;
        } else {
            user_lost_edit_timer = System.currentTimeMillis();
            user_lost_edit_counter=0;
        }
    }

    /**
     * Variant 2 adds a second hint near the bottom-right corner. The icon diameter is 32 dp
     * converted with Utils.dpi, e.g. 96 px at 480 dpi, which anchors the hint at (width - 48,
     * height - 96).
     */
    private void show_tooltip(float x_screen, float y_screen, int variant){
        switch (variant){
            case 1: show_tooltip2(x_screen, y_screen, "Long tap");break;
            case 2:
                show_tooltip2(x_screen, y_screen, "Double tap");
                int icon_diameter = (int) ((float) 32 * Utils.dpi / 160);
                show_tooltip2(width - icon_diameter/2, height - icon_diameter, ".. or use the hotzone");
                break;
        }
    }

    /**
     * Shows a tooltip anchored at the given screen point, pointing from above, no wider than the
     * view; each call uses the same builder id.
     */
    private void show_tooltip2(float x_screen, float y_screen, String text){
        Tooltip.make(
                context,
                new Tooltip.Builder(101)
                        .closePolicy(new Tooltip.ClosePolicy()
                                .insidePolicy(true, false)
                                .outsidePolicy(true, false), 10000)
                        .activateDelay(300)
                        .showDelay(150)
                        .maxWidth(width)
                        .withArrow(true)
                        .withStyleId(R.style.ToolTipLayoutCustomStyle)
                        .withOverlay(true)
                        .floatingAnimation(Tooltip.AnimationBuilder.DEFAULT)
                        .anchor(new Point((int)x_screen, (int)y_screen), Tooltip.Gravity.TOP)
                        .text(text)
                        .build()
        ).show();
    }

    /**
     * View size in pixels, set in onLayout; zero until the first layout pass.
     */
    private int width, height;
    /**
     * Distance from a selected topic's centre to its overlay buttons at zoom 1, set to twice the
     * radius in read_settings.
     */
    private float theight, twidth;
    /**
     * Topic radius in pixels at zoom 1.
     */
    public float radius;

    SharedPreferences prefs;
    private float connector_width;
    private float text_size;
    private boolean animation_enabled;
    private float restore_zoom;
    private float restore_bm_x;
    private float restore_bm_y;
    /**
     * Where the debug status line is drawn, set in onLayout.
     */
    private float debug_text_left;
    private float debug_text_bottom;
    private Context context;

    /**
     * Finger angle from the previous rotation step; processRotation rotates by the difference and
     * then stores the new angle.
     */
    private double start_angle;
    private Bitmap ic_expand, ic_collapse, ic_add, ic_forward, ic_back2;
    /**
     * Hit radius of the overlay buttons before zoom, taken from the expand icon's bitmap width.
     */
    private float cbutton_size;
    /**
     * When the dragged topic started hovering over the current relink candidate in underlying.
     */
    private long start_time_over_topic;
    private Paint paint_connector, paint_circle, paint_circle_selected;
    private Paint paintBitmap;
    /**
     * Offset, in absolute coordinates, from the touch point to the selected topic's centre at
     * ACTION_DOWN, so a drag keeps the grab point under the finger instead of snapping the centre
     * to it.
     */
    private float dx, dy;
    /**
     * Previous pointer positions: last_x1 and last_y1 drive panning, and both pairs drive pinch
     * zoom.
     */
    private float last_x1, last_y1, last_x2, last_y2;
    private String debug_text = "";
    private String debug_text2 = "";
    private Mindmap mindmap;
    /**
     * Zoom used on the drawing board and for its background image; it also divides the configured
     * circle radius.
     */
    private float drawMapRatio;
    /**
     * Margin around a topic's centre, in pixels at zoom 1, used for thumb visibility tests, the
     * repaint area after a thumb loads and the drag hatch.
     */
    private float baseImgSize;
    /**
     * True from ACTION_DOWN until ACTION_UP and during pinch or rotation, and cleared early when a
     * button handles the touch; while it is set drawTopics leaves thumbs as they are.
     */
    private boolean drag_active;
    /**
     * Set when a two-finger gesture starts on a selected topic with children; it suppresses pinch
     * zoom and is cleared by the next single-pointer event.
     */
    private boolean rotationMode;
    private Topic selected = null;

    /**
     * MapHistory preference, passed to Mindmap.save.
     */
    private boolean mindmap_history;
    private float sel_topic_width;
    /**
     * Turned on, and saved to preferences, the first time a stylus touches the view.
     */
    private boolean pen_friendly;
    private NetworkListener network_listener;
    /**
     * Topic the dragged topic currently hovers over as a relink candidate; reset on each
     * ACTION_DOWN and after a relink.
     */
    private Topic underlying = null;
    private int color_connector;
    private int color_usual_topic;
    private int color_external_topic;
    private int color_vector_topic;

    /**
     * Runs mLongPressed after the long-press timeout on the thread that created the view.
     */
    private final Handler handler = new Handler();
    /**
     * Fires when a finger stays down past the long-press timeout. On the selected topic's add
     * button it creates a child at the press point and then sets drag_active with a zero grab
     * offset, so the rest of the gesture drags the new topic; anywhere else it opens the topic
     * context menu. drag_active is cleared first so a press that misses the add button stops
     * dragging.
     */
    private Runnable mLongPressed = new Runnable() {
        public void run() {
            drag_active=false;
            Utils.vibrate(context);
            if (check_selected_button(BUTTON_ADD, long_click_start_x, long_click_start_y, selected)) {
                addNewTopic(new PointF(long_click_start_x - mindmap.bm_x, long_click_start_y - mindmap.bm_y));
                dx=0;dy=0;
                drag_active=true;
            } else {
                action_show_topic_context_menu();
            }
        }
    };

    private Paint paintDebug;
    private Paint paintTextDebug;
    private Paint paintTextSelection;
    private Paint paintTopicText;
    private int color_debug_text;

    /**
     * How drawTopics treats thumbs: skip them, load missing ones in the background and repaint
     * their area, or load them synchronously, which the PDF export uses because it has no view to
     * repaint.
     */
    private static final int DRAWTHUMBS_DO_NOT=0, DRAWTHUMBS_THREAD=1, DRAWTHUMBS_IMMEDIATE=2;

    public NetworkView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public NetworkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NetworkView(Context context) {
        super(context);
        init(context);
    }

    /**
     * When true, drawTopics loads and unloads thumbs even during a drag; relink_topic sets it
     * after moving a subtree.
     */
    private boolean loadThumbsOnce;

    /**
     * Shared by the three constructors. In the layout editor it stops after storing the context,
     * and onLayout and onDraw also return early there. undoManager has to exist before
     * read_settings sets its limit, and prefs before read_settings reads them.
     */
    private void init(Context context){
        this.context=context;

        if (isInEditMode()) return;
        mindmap=new Mindmap();
        network_listener=null;
        undoManager=new UndoManager();

        prefs=PreferenceManager.getDefaultSharedPreferences(context);
        read_settings();

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inPreferredConfig = Bitmap.Config.ARGB_8888;

        ic_expand = Utils.Drawable2Bitmap(R.drawable.ic_expand, context);
        ic_collapse = Utils.Drawable2Bitmap(R.drawable.ic_collapse, context);
        ic_add = Utils.Drawable2Bitmap(R.drawable.ic_plus2, context);
        ic_forward= Utils.Drawable2Bitmap(R.drawable.ic_right, context);
        ic_back2= Utils.Drawable2Bitmap(R.drawable.ic_left_enabled, context);

        // The expand icon sets the hit radius for all overlay buttons in check_selected_button,
        // although draw_button draws each icon at its own bitmap size.
        cbutton_size=(float)ic_expand.getWidth()*1/2;

        loadThumbsOnce = false;
        deltaList = new ArrayList<>();

        initKeymapping();
    }

    /**
     * Rebuilds the sizes, colours and paints from preferences and replaces the static
     * renderNetwork, so it can be called again after settings change, followed by invalidate.
     * Sizes come from millimetres: with CircleRadius 20 and DrawMapRatio 2 the radius is 10 mm in
     * pixels, baseImgSize 2.5 times that and the button distance twice that.
     */
    public void read_settings(){
        color_connector = prefs.getInt("DefaultColor", Color.LTGRAY);
        // Plain topics share the connector colour preference.
        color_usual_topic = color_connector;
        color_vector_topic = prefs.getInt("VectorTopicColor", Color.LTGRAY);
        color_external_topic = prefs.getInt("ExternalColor", Color.CYAN);
        color_debug_text = Color.MAGENTA;

        mindmap_history = prefs.getBoolean("MapHistory", false);
        drawMapRatio = Utils.StrToFloat(prefs.getString("DrawMapRatio", "2"), 2);

        radius = (float)Utils.convertMmToPixel(getContext(),Utils.StrToFloat(prefs.getString("CircleRadius", "20"), 20)/drawMapRatio);

        baseImgSize=radius*Utils.StrToFloat(prefs.getString("DrawingAreaRatio", "2.5"), 2.5f);
        twidth=theight=radius*2;

        connector_width = (float)Utils.convertMmToPixel(getContext(),Utils.StrToFloat(prefs.getString("ConnectionWidth", "1"), 1));
        // The selection outline is 70 % of the connector width and is scaled by zoom when drawn.
        sel_topic_width = (float) (0.7*connector_width);

        text_size = Utils.convertPtToPixel(this.getContext(), 10);
        // One millimetre in pixels: the tolerance for double taps and long-press cancelling, and
        // the least move that becomes an undo step.
        long_double_tap_threshold = (float)Utils.convertMmToPixel(this.getContext(), 1);

        animation_enabled = true;

        paint_connector=new Paint(){{
            setColor(color_connector);
            setStyle(Paint.Style.STROKE);
            setStrokeCap(Paint.Cap.ROUND);
            setStrokeWidth(connector_width);
            setAntiAlias(true);
        }};

        paint_circle = new Paint(){{
            setColor(color_usual_topic);
            setStyle(Paint.Style.FILL);
            setStrokeWidth(0);
        }};

        paint_circle_selected = new Paint(){{
            setStyle(Paint.Style.STROKE);
            setStrokeWidth(sel_topic_width);
        }};

        paintBitmap = new Paint(){{
            this.setAntiAlias(true);
        }};

        paintTextSelection = new Paint(){{
            setStyle(Paint.Style.FILL);
            setStrokeWidth(0);
        }};

        paintTextDebug=new Paint(){{
            setColor(color_debug_text);
            setStyle(Paint.Style.FILL);
            setStrokeWidth(0);
            setTextSize(text_size/2);
        }};

        paintTopicText = new Paint() {{
            setColor(Color.BLACK);
            setStyle(Paint.Style.FILL);
            setStrokeWidth(0);
            setTextSize(text_size);
            setTextAlign(Align.CENTER);
        }};

        paintDebug=new Paint(){{
            setColor(color_debug_text);
            setStyle(Paint.Style.STROKE);
            setStrokeWidth(3);
        }};

        // Repeating diagonal-line texture for the drag hatch in onDraw.
        Bitmap bmpTexture = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.diagonal_lines);
        BitmapShader fillBMPshader = new BitmapShader(bmpTexture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setShader(fillBMPshader);

        display_debug_info = Utils.readDebugInfoLevel(prefs);

        pen_friendly = prefs.getBoolean("PenFriendly", false);
        show_tooltips = prefs.getBoolean("Tooltips", true);

        int undoLimit = (int) Utils.StrToFloat(prefs.getString("UndoManagerVectorSketchLimit", "100"),100);
        undoManager.setLimit(undoLimit);

        // Takes the current width and height, which are zero before the first layout; onLayout
        // updates them.
        renderNetwork = new RenderNetwork(baseImgSize, radius, connector_width, drawMapRatio, color_usual_topic, color_external_topic, paint_connector, paint_circle, text_size, paintTopicText, color_vector_topic);
        renderNetwork.setSize(width, height);
    }

    /**
     * Static so static helpers such as savePDF can render without a view; each read_settings call
     * replaces it for every NetworkView in the process.
     */
    private static RenderNetwork renderNetwork;

    /**
     * Everything drawTopics needs besides the map and its offset and zoom: sizes, colours, paints
     * and the target size that coordinates are centred on.
     */
    public class RenderNetwork{
        //snapshot of the settings and values required for painting the network

        int width, height;
        float baseImgSize, radius, connectorWidth, drawMapRatio, textSize;
        int colorUsualTopic, colorExternalTopic, colorVectorTopic;
        Paint paintConnector, paintCircle, paintTopicText;

        RenderNetwork(){}

        RenderNetwork(float baseImgSize, float radius, float connectorWidth, float drawMapRatio, int colorUsualTopic, int colorExternalTopic, Paint paintConnector, Paint paintCircle, float textSize, Paint paintTopicText, int colorVectorTopic){
            this.baseImgSize=baseImgSize;
            this.radius = radius;
            this.connectorWidth = connectorWidth;
            this.drawMapRatio = drawMapRatio;
            this.textSize = textSize;

            this.colorUsualTopic = colorUsualTopic;
            this.colorExternalTopic = colorExternalTopic;
            this.colorVectorTopic = colorVectorTopic;

            this.paintConnector = paintConnector;
            this.paintCircle = paintCircle;
            this.paintTopicText = paintTopicText;
        }

        /**
         * Builds a fresh snapshot from preferences and the display size, independent of any view,
         * with the same formulas as read_settings. The context must be an Activity, because it is
         * cast to one to reach the window manager.
         */
        RenderNetwork load(Context context){
            RenderNetwork o = new RenderNetwork();
            SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
            o.drawMapRatio = Utils.StrToFloat(prefs.getString("DrawMapRatio", "2"), 2);
            o.radius = (float)Utils.convertMmToPixel(context,Utils.StrToFloat(prefs.getString("CircleRadius", "20"), 20)/o.drawMapRatio);
            o.baseImgSize=o.radius*Utils.StrToFloat(prefs.getString("DrawingAreaRatio", "2.5"), 2.5f);
            o.connectorWidth = (float)Utils.convertMmToPixel(context,Utils.StrToFloat(prefs.getString("ConnectionWidth", "1"), 1));
            o.textSize = Utils.convertPtToPixel(context, 10);

            o.colorUsualTopic = prefs.getInt("DefaultColor", Color.LTGRAY);
            o.colorExternalTopic = prefs.getInt("ExternalColor", Color.CYAN);
            o.colorVectorTopic = prefs.getInt("VectorTopicColor", Color.LTGRAY);

            o.paintConnector = new Paint(){{
                setColor(o.colorUsualTopic);
                setStyle(Paint.Style.STROKE);
                setStrokeCap(Paint.Cap.ROUND);
                setStrokeWidth(o.connectorWidth);
                setAntiAlias(true);
            }};
            o.paintCircle = new Paint(){{
                setColor(o.colorUsualTopic);
                setStyle(Paint.Style.FILL);
                setStrokeWidth(0);
            }};
            o.paintTopicText = new Paint() {{
                setColor(Color.BLACK);
                setStyle(Paint.Style.FILL);
                setStrokeWidth(0);
                setTextSize(o.textSize);
                setTextAlign(Align.CENTER);
            }};

            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity) context).getWindowManager()
                    .getDefaultDisplay()
                    .getMetrics(displayMetrics);
            o.setSize(displayMetrics.widthPixels, displayMetrics.heightPixels);
            return o;
        }

        /**
         * Width and height are the dimensions absolute_to_screen centres on, so they must match
         * the canvas being drawn.
         */
        public void setSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Clones the Paint objects because drawTopics changes their stroke width, colour and text
         * size while drawing; savePDF draws with such a copy on its own thread.
         */
        private RenderNetwork copy(){
            RenderNetwork o = new RenderNetwork(baseImgSize, radius, connectorWidth, drawMapRatio, colorUsualTopic, colorExternalTopic, new Paint(paintConnector), new Paint(paintCircle), textSize, new Paint(paintTopicText), colorVectorTopic);
            o.setSize(width, height);
            return o;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b){
        super.onLayout(changed, l, t, r, b);
        if (isInEditMode()) return;
        if (!changed) return;
        width=r-l;height=b-t;
        renderNetwork.setSize(width, height);
        debug_text_left=0;
        debug_text_bottom=height*14/16;
        // create(false) builds a new map only if none is loaded, so a map loaded before layout is
        // kept.
        create(false);
        invalidate();
    }

    public void setNetworkEvents(NetworkListener network_listener){
        this.network_listener=network_listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode()) return;

        drawTopics(canvas, mindmap.main_topic, mindmap.bm_x, mindmap.bm_y, mindmap.zoom, DRAWTHUMBS_THREAD, getScreenRect(), drag_active, loadThumbsOnce, this, renderNetwork);

        drawSelected(canvas, selected, mindmap.bm_x, mindmap.bm_y);

        if (drag_active){
            //hatch the area outside of the region visible when the drag started
            float start_x_screen, start_y_screen;
            // start_x and start_y are the absolute coordinates of the top-left corner at
            // ACTION_DOWN and start_z the zoom then; the unhatched block is that region widened by
            // baseImgSize on each side. drawTopics neither loads nor unloads thumbs during a drag,
            // so the hatch covers area revealed since thumbs were last updated.
            start_x_screen = absolute_to_screen(start_x - baseImgSize, mindmap.bm_x, mindmap.zoom, width);
            start_y_screen = absolute_to_screen(start_y - baseImgSize, mindmap.bm_y, mindmap.zoom, height);

            // On-screen width of that block: the old view width converted by the zoom ratio, e.g.
            // width 1000, start_z 2 and zoom 1 give 500, plus two margins.
            float maxX = start_x_screen + width*mindmap.zoom/start_z + baseImgSize*2*mindmap.zoom;
            float maxY = start_y_screen + height*mindmap.zoom/start_z + baseImgSize*2*mindmap.zoom;

            // Four bands: left and right of the block at full height, then above and below it
            // between those.
            canvas.drawRect(0, 0, start_x_screen, height, fillPaint);
            canvas.drawRect(maxX, 0, width, height, fillPaint);

            canvas.drawRect(start_x_screen, 0, maxX, start_y_screen, fillPaint);
            canvas.drawRect(start_x_screen, maxY, maxX, height, fillPaint);
        }

        if (display_debug_info >= 5) canvas.drawText(debug_text, debug_text_left, debug_text_bottom, paintTextDebug);
    }

    /**
     * Visits children before the topic itself and descends only into expanded topics, so collapsed
     * subtrees are neither drawn nor updated; a null topic does nothing.
     */
    private static void drawTopicIterate(Canvas canvas, Topic current_topic, @NonNull DrawElement i){
        if (current_topic == null) return;
        if (current_topic.exp) for (Topic child:current_topic.children)
            drawTopicIterate(canvas, child, i);

        i.drawElement(canvas, current_topic);
    }

    /**
     * Per-topic callback for drawTopicIterate.
     */
    interface DrawElement {
        void drawElement(Canvas canvas, Topic topic);
    }

    public Mindmap getMindmap(){
        return mindmap;
    }

    /**
     * Describes the selected topic's screen position and the zoom, with an empty map id, so the
     * view can be restored later; returns null unless a starred topic is selected.
     */
    public RequestedPosition getRequestedPosition(){
        if (selected==null) return null;

        if (!selected.isStarred) return null;
        return new RequestedPosition("", selected.id, absoluteXToScreen(selected.getAbsoluteX()), absoluteYToScreen(selected.getAbsoluteY()), mindmap.zoom);
    }

    /**
     * Static so export code can draw a map on any canvas. Separate traversals stack the layers:
     * screen positions, connectors, shapes, text, then thumbs. Positions are cached in
     * tmp_screen_x and tmp_screen_y first because traversal is children first and a connector
     * needs its parent's position before the parent is visited. v may be null when there is no
     * view to repaint after a background load.
     */
    static public void drawTopics(Canvas canvas, Topic main_topic, float bm_x, float bm_y, float zoom, int drawthumbs, RectF screen_rect, boolean drag_active, boolean loadthumbs1, View v, RenderNetwork renderNetwork) {
        // The main topic's colour, if set, is used for vector topics; otherwise the colour comes
        // from the static renderNetwork.
        int colorVT = main_topic.getMainTopic().color == 0? NetworkView.renderNetwork.colorVectorTopic : main_topic.getMainTopic().color;

        drawTopicIterate(canvas, main_topic, (canvas1, topic) -> {
            topic.tmp_screen_x=absolute_to_screen(topic.getAbsoluteX(), bm_x, zoom, renderNetwork.width);
            topic.tmp_screen_y=absolute_to_screen(topic.getAbsoluteY(), bm_y, zoom, renderNetwork.height);
        });

        drawTopicIterate(canvas, main_topic, (canvas14, topic1) -> {
            float xt=topic1.tmp_screen_x;
            float yt=topic1.tmp_screen_y;
            // Topics with hidden children, collapsed or still to load, get an arrow extension past
            // their circle.
            if (topic1.parent!=null) draw_connector(canvas14,topic1.parent.tmp_screen_x,topic1.parent.tmp_screen_y,xt,yt,zoom, !topic1.exp && topic1.children.size() > 0 || topic1.hasChildrenToLoad, renderNetwork.radius, renderNetwork.paintConnector, renderNetwork.connectorWidth);
        });

        int colorVT1 = colorVT;
        drawTopicIterate(canvas, main_topic, (canvas13, topic) -> {
            float xt=topic.tmp_screen_x;
            float yt=topic.tmp_screen_y;
            Utils.setTopicColor(renderNetwork.paintCircle, topic, renderNetwork.colorUsualTopic, colorVT1, topic.color, renderNetwork.colorExternalTopic, false);

            Utils.draw_shape(canvas13, xt, yt, renderNetwork.radius, zoom, renderNetwork.paintCircle, topic.shape, topic.isParent());
        });

        drawTopicIterate(canvas, main_topic, (canvas12, topic) -> {
            float xt=topic.tmp_screen_x;
            float yt=topic.tmp_screen_y;
            drawTopicText(canvas12, topic, xt, yt, zoom, renderNetwork.paintTopicText, renderNetwork.textSize);
        });

        if (drawthumbs>DRAWTHUMBS_DO_NOT) {
            float baseBMSize = renderNetwork.baseImgSize*zoom;
            // While dragging, thumbs are left alone unless loadThumbsOnce is set, so the frames of
            // a drag do not start loads and unloads.
            if (!drag_active || loadthumbs1) {
                //load thumbs of visible topics, unload thumbs of the hidden ones
                drawTopicIterate(canvas, main_topic, (canvas1, topic) -> {
                    boolean onscreen = topic.isTopicVisible(screen_rect, baseBMSize);
                    boolean unloaded = topic.bitmap == null;

                    if (onscreen) {
                        if (unloaded) {
                            // Synchronous load, used by the PDF export.
                            if (drawthumbs==DRAWTHUMBS_IMMEDIATE) topic.loadThumb(false, topic.rt);
                            else {
                                if (v != null) {
                                    // Background load; once done, only the square of plus or minus
                                    // baseBMSize around the topic's cached screen position is
                                    // repainted.
                                    AsyncTask.execute(() -> {
                                        float xt=topic.tmp_screen_x;
                                        float yt=topic.tmp_screen_y;
                                        topic.loadThumb(false, topic.rt);

                                        int l=(int)(xt-baseBMSize),t=(int)(yt-baseBMSize);
                                        int r=(int)(xt+baseBMSize),b=(int)(yt+baseBMSize);
                                        v.postInvalidate(l,t,r,b);
                                    });
                                }
                            }
                        }
                    } else {
                        // Topics that leave the screen release their bitmaps.
                        if (!unloaded) topic.unloadThumb();
                    }
                });
            }

            // Count of visible topics, which drawThumb uses to skip thumbs on crowded, zoomed-out
            // views.
            int visible = main_topic.calculateVisibleChildren(screen_rect, baseBMSize);

            drawTopicIterate(canvas, main_topic, new DrawElement() {
                @Override
                public void drawElement(Canvas canvas, Topic topic1) {
                    float xt=topic1.tmp_screen_x;
                    float yt=topic1.tmp_screen_y;
                    drawThumb(visible, zoom, renderNetwork.drawMapRatio, canvas, topic1, xt, yt);
                }
            });

        }
    }

    private RectF getScreenRect(){
        return new RectF(0,0, width, height);
    }

    /**
     * Draws each line of the text centred on the topic. Line spacing is 2.5 times the height of
     * the glyph "a" at the current size, and the block is centred vertically: with 3 lines and a
     * glyph height of 10 the spacing is 25 and the lines sit at ys - 20, ys + 5 and ys + 30. It
     * leaves the paint's text size changed.
     */
    private static void drawTopicText(Canvas c, Topic topic, float xs, float ys, float zoom, Paint mybrush, float text_size){
        if (topic.text.equals("")) return;
        mybrush.setTextSize(text_size*zoom);
        String[] strs = topic.text.split("\n");

        Rect r = new Rect();
        mybrush.getTextBounds("a", 0, 1, r);

        int bottom=r.bottom, top=r.top;
        float f2 = bottom-top;
        float f = f2*2.5f;

        float initY = f2/2.f-(strs.length-1)*f/2.f;

        for (int i=0; i<strs.length;i++){
            c.drawText(strs[i], xs, i*f+ys+initY, mybrush);
        }
    }

    /**
     * visible_limit is the visible-topic count from calculateVisibleChildren; drawSelected passes
     * 0, so the selected topic's thumb passes the test at any zoom.
     */
    static private void drawThumb(int visible_limit, float zoom, float drawMapRatio, Canvas canvas, Topic topic, float xt, float yt){
        //draw only if the zoom is big enough or if the number of visible topics is below the limit
        if (zoom>0.3 || visible_limit<50) Utils.drawThumb2(zoom, topic.rt, drawMapRatio, topic.thumbDPI, canvas, topic.bitmap, xt, yt);
    }

    private float absoluteXToScreen(float x_absolute){
        return absolute_to_screen(x_absolute, mindmap.bm_x, mindmap.zoom, width);
    }

    private float absoluteYToScreen(float y_absolute){
        return absolute_to_screen(y_absolute, mindmap.bm_y, mindmap.zoom, height);
    }

    /**
     * bm is the offset of the absolute origin from the view centre, in screen pixels. With width
     * 1000, bm_x -100 and zoom 2, absolute x 50 lands at 100 - 100 + 500 = 500, the centre.
     */
    private static float absolute_to_screen(float rel, float bm, float zoom, float dimension){
        return rel*zoom+bm+dimension/2;
    }

    /**
     * Solves the same formula for the offset: the bm that puts topic_absolute_coord at
     * screen_coord for the given zoom. Centring absolute 50 at zoom 2 in a 1000-wide view gives
     * 500 - 100 - 500 = -100.
     */
    public static float adjust_bm(float screen_coord, float topic_absolute_coord, float zoom, float topic_dimension){
        return screen_coord-topic_absolute_coord*zoom-topic_dimension/2;
    }

    /**
     * Inverse of absolute_to_screen for the same bm, zoom and dimension; zoom must not be zero.
     */
    private float screen_to_absolute(float rel, float bm, float zoom, float topic_dimension){
        return (rel-bm-topic_dimension/2)/zoom;
    }

    /**
     * Sets the stroke width to connector_width times zoom on the shared paint, then draws the line
     * from the parent's centre to the child's.
     */
    private static void draw_connector(Canvas canvas, float x1, float y1, float x2, float y2, float zoom, boolean arrow, float radius, Paint p, float connector_width){
        p.setStrokeWidth(connector_width*zoom);

        canvas.drawLine(x1, y1, x2, y2, p);
        if (arrow) {
            //extend the connector beyond the collapsed topic
            double angle = Math.atan2(y2 - y1, x2 - x1);
            final double magic = 1.5d;
            // Continues in the same direction past the child's centre by 1.5 radii at the current
            // zoom.
            float radius1 = (float) (x2+Math.cos(angle)*(zoom*radius)*magic);
            float radius2 = (float) (y2+(zoom*radius)*Math.sin(angle)*magic);
            canvas.drawLine(x2,y2, radius1, radius2, p);
        }
    }

    /**
     * Redraws the selected topic over the tree with outline, text and thumb, and places its
     * buttons. The direction is atan2(x, y) of the topic's coordinates relative to its parent, so
     * sin gives the x part and cos the y part: the add button sits outward along the branch at
     * twidth times zoom and the expand/collapse button the same distance back toward the parent.
     * For the root the angle is pi/2, putting the add button to its right.
     */
    private void drawSelected(Canvas canvas, Topic topic, float bm_x, float bm_y){
        if (topic == null) return;
        float xs = absolute_to_screen(topic.getAbsoluteX(), bm_x, mindmap.zoom, width);
        float ys = absolute_to_screen(topic.getAbsoluteY(), bm_y, mindmap.zoom, height);
        int colorVT = mindmap.main_topic.color == 0 ? renderNetwork.colorVectorTopic : mindmap.main_topic.color;
        Utils.setTopicColor(paint_circle, topic, color_usual_topic, colorVT, topic.color, color_external_topic, false);
        Utils.draw_shape(canvas, xs, ys, radius, mindmap.zoom, paint_circle, topic.shape, topic.isParent());
        paint_circle_selected.setStrokeWidth(mindmap.zoom*sel_topic_width);
        int selectedColor = Utils.setTopicColor(paint_circle_selected, topic, color_usual_topic, colorVT, topic.color, color_external_topic, true);
        Utils.draw_shape(canvas, xs, ys, radius, mindmap.zoom, paint_circle_selected, topic.shape, topic.isParent());
        drawTopicText(canvas, topic, xs, ys, mindmap.zoom, paintTopicText, text_size);
        drawThumb(0, mindmap.zoom, drawMapRatio, canvas, topic, xs, ys);

        double angle;
        if (topic.parent==null) angle = Math.PI/2;
        else angle = Math.atan2(topic.x, topic.y);
        float twidthz=twidth*mindmap.zoom, theightz=theight*mindmap.zoom;

        //expand/collapse button
        if ((topic.children.size()>0 || topic.hasChildrenToLoad) && !topic.externalForward()) {
            // The root cannot be collapsed, so it is forced expanded and gets no expand/collapse
            // button.
            if (topic.parent==null) topic.exp = true;
            else draw_button(canvas, (float)(xs - twidthz*Math.sin(angle)), (float)(ys - theightz*Math.cos(angle)), cbutton_size, topic.exp ? ic_expand : ic_collapse, paint_circle_selected);
        }

        //number of hidden children
        if (!topic.exp && topic.children.size()>0) {
            paintTextSelection.setColor(selectedColor);
            paintTextSelection.setTextSize(text_size*mindmap.zoom);
            // The hidden-children label sits just past the add-button position, at 1.1 times the
            // button distance, centred by its text bounds.
            String collapsed = topic.get_collapsed_text();
            Rect r = new Rect();
            paintTextSelection.getTextBounds(collapsed, 0, collapsed.length(), r);
            canvas.drawText(collapsed, (float)(xs - r.right/2 + twidthz*1.1*Math.sin(angle)), (float)(ys - r.top/2 + theightz*1.1*Math.cos(angle)), paintTextSelection);
        }

        //add button
        if ((topic.children.size()==0 && !topic.hasChildrenToLoad || topic.exp) && !topic.externalForward())
            draw_button(canvas, (float)(xs + twidthz*Math.sin(angle)), (float)(ys + theightz*Math.cos(angle)), cbutton_size, ic_add, paint_circle_selected);

        //external link buttons
        if (topic.externalForward()) draw_button(canvas, xs + twidthz, ys, cbutton_size, ic_forward, paint_circle_selected);
        else if (topic.externalBack()) draw_button(canvas, xs - twidthz, ys, cbutton_size, ic_back2, paint_circle_selected);
    }

    private void draw_button(Canvas canvas, float x, float y, float size, Bitmap b, Paint p){
        // Draws the bitmap centred on (x, y), scaled by zoom.
        float half_w = mindmap.zoom*b.getWidth()/2f, half_h = mindmap.zoom*b.getHeight()/2f;
        canvas.drawBitmap(b, new Rect(0, 0, b.getWidth(), b.getHeight()), new RectF(x - half_w, y - half_h, x + half_w, y + half_h), p);
    }

    private Paint fillPaint;
    /**
     * Called on each ACTION_DOWN. A down within the system double-tap timeout and within
     * long_double_tap_threshold of the previous one opens the drawing board, sets
     * hotzone_activated so the rest of the gesture is ignored, and zeroes the start time so a
     * third tap starts over. Otherwise this down becomes the new first tap.
     */
    private boolean detect_double_tap(float x, float y){
        long start_time = System.currentTimeMillis();
        if (start_time - start_double_tap_time < ViewConfiguration.getDoubleTapTimeout()) {
            //double tap recognized
            if (Utils.calculate_distance(x, y, double_tap_start_x, double_tap_start_y)<=long_double_tap_threshold) {
                hotzone_activated = true;
                start_double_tap_time = 0;
                action_open_drawing_board();
                return true;
            }
        }
        start_double_tap_time = start_time;
        double_tap_start_x = x;
        double_tap_start_y = y;

        return false;
    }

    /**
     * Schedules mLongPressed; onTouchEvent removes it on ACTION_UP, when the finger leaves the
     * threshold, and on any multi-touch event.
     */
    private void start_count_long_click(float x, float y){
        handler.postDelayed(mLongPressed, ViewConfiguration.getLongPressTimeout());
        long_click_start_x = x;
        long_click_start_y = y;
    }

    /**
     * Adds a sibling of the selected topic, or a child when the root is selected, at the first
     * free place found around the parent, starting in the parent's own direction.
     */
    public void testAddTopic(){
        if (selected == null) return;

        if (selected.parent!=null)
            //we want to add a sibling, not child
            setSelected(selected.parent);

        PointF newPos = findFreePlace(selected, Math.atan2(selected.y, selected.x));
        addNewTopic(newPos);
    }

    /**
     * newPos goes to Topic.add unchanged; findFreePlace supplies it as an offset from the selected
     * topic. The new topic becomes selected, is recorded in deltaList, marked vector, has its
     * modified state reset and gets an undo entry.
     */
    private void addNewTopic(PointF newPos){
        setSelected(selected.add(newPos.x, newPos.y));
        addDeltaItem(selected, deltaList);
        selected.vector = true;
        selected.resetModified();
        undoManager.addAction(new UndoAddTopic(selected));
    }

    private void debugFindFreePlace(Canvas canvas){
        for (int i=1; i<=3; i++) {
            canvas.drawCircle(absolute_to_screen(selected.getAbsoluteX(), mindmap.bm_x, mindmap.zoom, width), absolute_to_screen(selected.getAbsoluteY(), mindmap.bm_y, mindmap.zoom, height), radius * mindmap.zoom * 3 * i, paintDebug);
        }

        double angle = Math.atan2(selected.y, selected.x);
        float start_x = selected.getAbsoluteX();
        float start_y = selected.getAbsoluteY();

        PointF newPos = new PointF(start_x, start_y);

        int k = 3;
        float angDelta = radius*k;
        float radDelta = radius*k;

        if (selected.parent==null) angle=0;
        double angDelta2 = Math.atan2(angDelta, angDelta);
        double angr = 2*Math.PI;
        double stepsD = Math.floor(angr / angDelta2);
        angDelta2 = angr / stepsD;

        float angle2 = (float) angle;
        float rad2 = radDelta;
        float curr_angle = (float) angle;
        for (int i =0; i<30;i++){
            PointF dp = new PointF((float)(rad2*Math.cos(curr_angle)), (float)(rad2*Math.sin(curr_angle)));
            canvas.drawCircle(absolute_to_screen(newPos.x+dp.x, mindmap.bm_x, mindmap.zoom, width), absolute_to_screen(newPos.y+dp.y, mindmap.bm_y, mindmap.zoom, height), radius/4, paintDebug);
            canvas.drawText(String.format("%d %s", i, checkPlaceOccupied(mindmap.main_topic, newPos, dp)?"occupied":"available"), absolute_to_screen(newPos.x+dp.x, mindmap.bm_x, mindmap.zoom, width), absolute_to_screen(newPos.y+dp.y, mindmap.bm_y, mindmap.zoom, height), paintTextDebug);
            curr_angle+=angDelta2;
            if (curr_angle>angle+angr) {
                rad2+=radDelta;
                stepsD = Math.floor(angr / Math.atan2(angDelta, rad2));
                angDelta2 = angr / stepsD;
                curr_angle=angle2;
            }
        }
    }

    @NonNull
    private PointF findFreePlace(Topic selected, double myangle) {
        float start_x = selected.getAbsoluteX();
        float start_y = selected.getAbsoluteY();

        PointF newPos = new PointF(start_x, start_y);

        //search on growing circles around the topic for a free place
        int k = 3;
        double angle = myangle;
        float angDelta = radius*k;
        float radDelta = radius*k;
        if (selected.parent==null) angle=0;
        double angDelta2 = Math.atan2(angDelta, angDelta);
        double angr = 2*Math.PI;
        double stepsD = Math.floor(angr / angDelta2);
        angDelta2 = angr / stepsD;

        float angle2 = (float) angle;
        float rad2 = radDelta;
        float curr_angle = (float) angle;
        while (true){
            PointF dp = new PointF((float)(rad2*Math.cos(curr_angle)), (float)(rad2*Math.sin(curr_angle)));
            if (!checkPlaceOccupied(mindmap.main_topic, newPos, dp)) {
                if (!(new Rect(0, 0, width, height)).contains((int) absolute_to_screen(newPos.x + dp.x, mindmap.bm_x, mindmap.zoom, width),
                        (int) absolute_to_screen(newPos.y + dp.y, mindmap.bm_y, mindmap.zoom, height))) {
                    animate3(newPos, dp);
                }
                return dp;
            }
            curr_angle+=angDelta2;
            if (curr_angle>angle+angr) {
                rad2+=radDelta;
                stepsD = Math.floor(angr / Math.atan2(angDelta, rad2));
                angDelta2 = angr / stepsD;
                curr_angle=angle2;
            }
        }
    }

    /**
     * True if this topic or any topic in its expanded subtree lies closer than two radii to newPos
     * + dp; children of collapsed topics are not checked.
     */
    private boolean checkPlaceOccupied(Topic topic, PointF newPos, PointF dp) {
        if (Math.hypot(topic.getAbsoluteX()-newPos.x-dp.x, topic.getAbsoluteY()-newPos.y-dp.y)<radius*2)
            return true;
        if (topic.exp) for (Topic child:topic.children)
            if (checkPlaceOccupied(child, newPos, dp)) return true;
        return false;
    }

    /**
     * Hit test that mirrors the button layout in drawSelected, comparing the touch with each
     * button centre against cbutton_size times zoom. The forward and backward buttons sit level
     * with the topic at twidth times zoom.
     */
    private boolean check_selected_button(int cmd, float x, float y, Topic selected){
        float xs = absolute_to_screen(selected.getAbsoluteX(), mindmap.bm_x, mindmap.zoom, width);
        float ys = absolute_to_screen(selected.getAbsoluteY(), mindmap.bm_y, mindmap.zoom, height);
        boolean rv = false;

        double angle;
        if (selected.parent==null) angle = Math.PI/2;
        else angle = Math.atan2(selected.x, selected.y);
        float twidthz=twidth*mindmap.zoom, theightz=theight*mindmap.zoom;
        float cbutton_size_zoomed = cbutton_size*mindmap.zoom;

        switch (cmd) {
            case BUTTON_ADD:

                float bx = (float)(xs + twidthz*Math.sin(angle)), by = (float)(ys + theightz*Math.cos(angle));
                if (Utils.calculate_distance(x, y, bx, by)<cbutton_size_zoomed) rv = true;
                break;
            case BUTTON_EXPANDCOLLAPSE:

                // The expand/collapse target grows when zoomed out: 4 times below zoom 0.12,
                // otherwise 5 - 4 times zoom below zoom 1, e.g. 3 times at zoom 0.5.
                float lx = (float)(xs - twidthz*Math.sin(angle)), ly = (float)(ys - theightz*Math.cos(angle));
                //enlarge the touch area when zoomed out
                if (mindmap.zoom<0.12) cbutton_size_zoomed*=4;
                else if (mindmap.zoom < 1f) cbutton_size_zoomed*=5-(mindmap.zoom/1f)*1/.25f;

                if (Utils.calculate_distance(x, y, lx, ly)<cbutton_size_zoomed) rv = true;

                break;

            case BUTTON_FORWARD:
                float x5 = xs + twidthz, y5=ys;
                if (Utils.calculate_distance(x, y, x5, y5)<cbutton_size_zoomed) rv = true;
                break;

            case BUTTON_BACKWARD:
                float x6 = xs - twidthz, y6=ys;
                if (Utils.calculate_distance(x, y, x6, y6)<cbutton_size_zoomed) rv = true;
                break;
        }

        return rv;
    }

    /**
     * Absolute coordinates of the view's top-left corner and the zoom at the last ACTION_DOWN,
     * used by onDraw to hatch during a drag.
     */
    private float start_x, start_y, start_z;
    private float long_double_tap_threshold;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The first stylus touch switches pen mode on for good and saves it.
        if (!pen_friendly) {
            int tool = event.getToolType(0);
            if (tool == MotionEvent.TOOL_TYPE_STYLUS) {
                prefs.edit().putBoolean("PenFriendly", true).apply();
                pen_friendly = true;
                Toast.makeText(context, R.string.toast_pen, Toast.LENGTH_LONG).show();
            }
        }

        final float x1 = event.getX(), y1 = event.getY();
        if (event.getPointerCount() > 1 ) {
            // Marks the gesture as multi-touch so the single-pointer events after it neither pan
            // nor drag, and cancels any pending long press.
            hotzone_activated = true;
            handler.removeCallbacks(mLongPressed);
            final float x2 = event.getX(1), y2 = event.getY(1);

            final int actionCode = event.getAction() & MotionEvent.ACTION_MASK;

            processRotation(x1, y1, x2, y2, actionCode);
            if (!rotationMode) {
                processZoom(x1, y1, x2, y2, actionCode);
            }

            print_debug_info();
            invalidate();
            return false;
        }

        // Any single-pointer event ends rotation mode.
        rotationMode=false;

        boolean long_click=false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                this.start_x = screen_to_absolute(0, mindmap.bm_x, mindmap.zoom, width);
                this.start_y = screen_to_absolute(0, mindmap.bm_y, mindmap.zoom, height);
                this.start_z = mindmap.zoom;
                drag_active=true;
                this.last_x1=x1; this.last_y1=y1;
                underlying=null;

                hotzone_activated = false;

                // Buttons of the already selected topic take priority over selecting a topic under
                // them.
                if (selected!=null){
                    boolean processed = process_selected_controls(x1, y1, selected);
                    if (processed) return true;
                }

                if (detect_double_tap(x1, y1)) return true;
                // Selects the topic under the finger, or clears the selection on empty space, and
                // stores the grab offset.
                select_topic_by_coords(x1, y1);

                // A touch on a topic starts the long-press timer and a move record; the move
                // reaches the undo list on ACTION_UP only if it is significant.
                if (selected!=null) {
                    long_click = true;
                    start_count_long_click(x1, y1);
                    undoMoveTopic = new UndoMoveTopic(selected);
                }

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                break;
            default:
                return false;
        }

        // long_click is true only for the ACTION_DOWN that started the timer, so while a topic is
        // selected, a later move beyond the threshold from the press point, or ACTION_UP, cancels
        // the pending long press.
        if (!long_click&&Utils.calculate_distance(x1, y1, long_click_start_x, long_click_start_y)>long_double_tap_threshold || event.getAction()==MotionEvent.ACTION_UP) {
            if (selected!=null)
            handler.removeCallbacks(mLongPressed);
        }

        // After a double tap or multi-touch in this gesture, nothing more happens until the next
        // ACTION_DOWN.
        if (hotzone_activated) return true;

        if (selected!=null) {
            if (drag_active) {
                // relink_topic tests the hover under the finger before the position update, and
                // the topic is then placed at the finger plus the grab offset.
                relink_topic(x1, y1);
                selected.setAbsolute(screen_to_absolute(x1, mindmap.bm_x, mindmap.zoom, width) + dx, screen_to_absolute(y1, mindmap.bm_y, mindmap.zoom, height) + dy);

                if (event.getAction()==MotionEvent.ACTION_UP)
                    if (undoMoveTopic!=null) {
                        undoMoveTopic.setEndState(selected);
                        if (undoMoveTopic.isSignificant()) undoManager.addAction(undoMoveTopic);
                        undoMoveTopic = null;
                    }
            }
        }
        else {
            // With no selection the map pans by the finger's movement since the previous event.
            this.mindmap.bm_x += x1 - last_x1;
            this.mindmap.bm_y += y1 - last_y1;
        }
        this.last_x1=x1;this.last_y1=y1;
        print_debug_info();
        if (event.getAction() == MotionEvent.ACTION_UP) drag_active = false;
        invalidate();
        return true;
    }

    /**
     * Applies only when the topic's on-screen diameter, enlarged by 1/0.9, fits the shorter view
     * side, the first finger is on the selected topic and that topic has children; e.g. radius 40
     * at zoom 5 gives 400 / 0.9, about 444 px. Each move rotates by the change in the angle
     * between the fingers since the previous event. Returns false when it handled rotation.
     */
    private boolean processRotation(float x1, float y1, float x2, float y2, int actionCode) {
        if (selected != null && 2*radius*mindmap.zoom/0.9<Math.min(width, height)) {
            Topic newSelected = get_selected(x1, y1, mindmap.main_topic, null);

            if (selected.children.size()>0 && selected == newSelected) {
                //rotate the children of the selected topic
                rotationMode = true;

                double angle = Math.atan2(x2-x1, y2-y1);

                switch (actionCode) {
                    case MotionEvent.ACTION_POINTER_DOWN:
                    case MotionEvent.ACTION_DOWN:
                        drag_active=true;
                        this.start_angle = angle;
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_CANCEL:
                        drag_active=false;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        selected.rotate(start_angle - angle);
                        start_angle = angle;
                        break;
                }
                return false;
            }
        }
        return true;
    }

    /**
     * The one place where selection changes reach the edit panel: the selected and cut buttons
     * follow whether anything is selected, and the favourite button follows the new topic's
     * favourite state. Assigning the field directly skips these callbacks.
     */
    private void setSelected(Topic selected) {
        this.selected = selected;
        if (this.selected==null){
            if (selectedCallback!=null) selectedCallback.negative();
            if (cutCallback!=null) cutCallback.negative();
        }
        else {
            if (selectedCallback!=null) selectedCallback.positive();
            if (cutCallback!=null) cutCallback.positive();
            if (favCallback!=null) {
                if (Topic.FavTopic.isFav(this.selected)) favCallback.positive();
                else favCallback.negative();
            }
        }
    }

    /**
     * Clears the selection on each multi-touch event that reaches it. Pointer down and up only
     * mark the start and end; each move zooms from the previous finger pair to the current one and
     * then stores the current pair.
     */
    private void processZoom(float x1, float y1, float x2, float y2, int actionCode) {
        setSelected(null);

        switch (actionCode) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN:
                drag_active = true;

                this.last_x1 = x1;
                this.last_y1 = y1;
                this.last_x2 = x2;
                this.last_y2 = y2;

                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                drag_active = false;
                break;

            case MotionEvent.ACTION_MOVE:
                zoom(last_x1, last_y1, last_x2, last_y2, x1, y1, x2, y2);

                this.last_x1 = x1;
                this.last_y1 = y1;
                this.last_x2 = x2;
                this.last_y2 = y2;
                break;
        }
    }

    private boolean select_in_zoom(float x1, float y1) {
        if (System.currentTimeMillis()-single_click_start_time<ViewConfiguration.getTapTimeout() && Utils.calculate_distance(x1, y1, single_click_start_x, single_click_start_y)<=long_double_tap_threshold){
            Topic newSelected = get_selected(x1, y1, mindmap.main_topic, null);
            if (newSelected!=null) {
                //select topic, but DO NOT recalc dx, dy, since we are in zoom and the drag-drop is ambiguous
                setSelected(newSelected);
                invalidate();
                return true;
            }
        }
        return false;
    }

    /**
     * Move record held from ACTION_DOWN on a topic until ACTION_UP.
     */
    private UndoMoveTopic undoMoveTopic;
    /**
     * Sketch change record held from openDrawingBoard until restoreViewAfterSketch.
     */
    private UndoChangeTopic undoChangeTopic;

    private long debug_timer;

    /**
     * The new zoom is the current one times the ratio of finger distances, e.g. 200 px growing to
     * 220 px at zoom 1 gives 1.1. A result within 1 % of 1 snaps to exactly 1, so the listener's
     * zoom_off can fire; results below 0.01 or above 10 leave the view unchanged. The absolute
     * point under the old finger midpoint is then placed under the new midpoint, which pans and
     * zooms in one step.
     */
    private void zoom(float last_x1, float last_y1, float last_x2, float last_y2, float x1, float y1, float x2, float y2) {
        float factor = (float)(Math.hypot(x2-x1,y2-y1)/Math.hypot(last_x2-last_x1,last_y2-last_y1));

        float last_midx = (last_x2+last_x1)/2, last_midy = (last_y2+last_y1)/2;
        float midx = (x2+x1)/2, midy = (y2+y1)/2;

        factor = mindmap.zoom*factor;
        if (Math.abs((1f-factor))<0.01) factor = 1;
        if (factor<0.01) return;
        if (factor>10f) return;

        //keep the point under the fingers' midpoint in place
        float lx, ly;
        lx=screen_to_absolute(last_midx, mindmap.bm_x, mindmap.zoom, width);
        ly=screen_to_absolute(last_midy, mindmap.bm_y, mindmap.zoom, height);

        mindmap.bm_x = adjust_bm(midx, lx, factor, width);
        mindmap.bm_y = adjust_bm(midy, ly, factor, height);

        mindmap.zoom = factor;
        report_zoom_to_parent();
    }

    /**
     * Exactly 1 counts as unzoomed.
     */
    private void report_zoom_to_parent() {
        if (network_listener!=null){
            if (mindmap.zoom!=1) network_listener.zoom_on(mindmap.zoom);
            else network_listener.zoom_off();
        }
    }

    /**
     * Called on each drag event; the root is never relinked. When the finger is over another topic
     * that is not the dragged one, its current parent or a forward link, the first event records
     * it and the time; if a later event still finds the same topic after the long-press timeout,
     * the dragged topic is moved under it, the new parent is expanded first, and thumbs are
     * refreshed once.
     */
    private void relink_topic(float x1, float y1){
        if (selected == null) return;
        if (selected.parent == null) return;
        Topic newSelected = get_selected(x1, y1, mindmap.main_topic, selected);
        if (newSelected!=null) {
            if (underlying == newSelected && System.currentTimeMillis() - start_time_over_topic > ViewConfiguration.getLongPressTimeout()) {
                Utils.vibrate(context);

                underlying.expand();
                selected.relink(underlying);
                underlying=null;
                loadThumbsOnce = true;
            } else {
                if (!newSelected.externalForward()) {
                    if (newSelected == selected.parent) return;
                    if (underlying == newSelected) return;

                    underlying = newSelected;
                    start_time_over_topic = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Button handling for a touch down while a topic is selected, tried in this order:
     * expand/collapse (not for the root), add, forward, back. Returns true when a button took the
     * touch, with drag_active cleared so the touch does not also move the topic.
     */
    private boolean process_selected_controls(float x1, float y1, Topic selected){
        //buttons logic
        if (check_selected_button(BUTTON_EXPANDCOLLAPSE, x1, y1, selected) && (selected.children.size()>0 || selected.hasChildrenToLoad) && selected.parent != null) {
            drag_active=false;
            selected.expand_collapse();
            invalidate();
            return true;
        }

        if (check_selected_button(BUTTON_ADD, x1, y1, selected) && selected.exp && !selected.externalForward()){

            drag_active=false;
            // With single-tap adding off, the add button needs a long press: the timer starts here
            // and mLongPressed adds the topic, while repeated short taps count toward the long-tap
            // hint.
            boolean addTopicSingleClick = prefs.getBoolean("AddTopicSingleClick", false);
            if (!addTopicSingleClick) {
                start_count_long_click(x1, y1);
                user_support_tooltip1(x1, y1);
            }
            else {
                PointF newPos = findFreePlace(selected, Math.atan2(selected.y, selected.x));
                addNewTopic(newPos);
            }
            return true;
        }

        // The topic's current screen position, so after following a back link the same topic lands
        // in the same place.
        float xs = absolute_to_screen(selected.getAbsoluteX(), mindmap.bm_x, mindmap.zoom, width),
              ys = absolute_to_screen(selected.getAbsoluteY(), mindmap.bm_y, mindmap.zoom, height);

        // actionJumpForward returns false when the topic is not a forward link or its target fails
        // check_forward; the touch then falls through to the next test.
        if (check_selected_button(BUTTON_FORWARD, x1, y1, selected))
            if (actionJumpForward(selected)) {
                drag_active = false;
                return true;
            }

        if (check_selected_button(BUTTON_BACKWARD, x1, y1, selected) && selected.externalBack()){
            drag_active=false;
            if (check_backward(selected.external, selected.id))
                load_n_select(new RequestedPosition(selected.external, selected.id, xs, ys, mindmap.zoom), true, false);
            return true;
        }

        return false;
    }

    /**
     * Switches to another map and shows the requested topic. With making_homework_save the current
     * map is saved and closed first; otherwise only its thumbs are released. After loading, the
     * topic's ancestors are expanded and the offset set so the topic sits at r.x, r.y at r.zoom;
     * if nothing is selected afterwards, a toast reports the failure.
     */
    public void load_n_select(RequestedPosition r, boolean making_homework_save, boolean open_drawing_board){
        if (making_homework_save) this.saveAndClose(false); else if (mindmap!=null&&mindmap.main_topic!=null) mindmap.main_topic.unload_thumbs();
        load(r.mindmapID);

        if (network_listener!=null) network_listener.network_reloaded();

        select_topic_by_id(r.topicID);

        if (selected!=null) {
            selected.expand_back2root();
            mindmap.zoom = r.zoom;
            mindmap.bm_x = adjust_bm(r.x, selected.getAbsoluteX(), mindmap.zoom, width);
            mindmap.bm_y = adjust_bm(r.y, selected.getAbsoluteY(), mindmap.zoom, height);
            report_zoom_to_parent();

            if (open_drawing_board) action_open_drawing_board();
        } else Toast.makeText(context, R.string.toast_error_load_select_topic, Toast.LENGTH_LONG).show();
    }

    /**
     * Leaves the selection unchanged when no topic has that id.
     */
    public void select_topic_by_id(String external_id) {
        Topic topic_found = mindmap.main_topic.findById(external_id);
        if (topic_found!=null) setSelected(topic_found);
    }

    /**
     * Touching empty space clears the selection; touching the selected topic again keeps it and
     * counts toward the double-tap hint. dx and dy then store the grab offset: a topic at absolute
     * (100, 50) touched at absolute (95, 48) gives dx 5 and dy 2.
     */
    private void select_topic_by_coords(float x1, float y1) {
        Topic newSelected = get_selected(x1, y1, mindmap.main_topic, null);

        if (selected != newSelected){
            //new topic selected
            setSelected(newSelected);
        } else {
            if (newSelected!=null) {
                user_support_tooltip2(x1, y1);
            }
        }

        if (selected!=null) {
            dx=(selected.getAbsoluteX())-screen_to_absolute(x1, mindmap.bm_x, mindmap.zoom, width); dy=(selected.getAbsoluteY())-screen_to_absolute(y1, mindmap.bm_y, mindmap.zoom, height);
        }
    }

    /**
     * Depth-first hit test over expanded topics, children before their parent, so the first child
     * hit wins over the parent and over later siblings. The hit radius is radius times
     * Utils.getCircleCoef for a parent or leaf, times zoom. skip_topic is excluded so relinking
     * does not find the dragged topic itself; null excludes nothing.
     */
    private Topic get_selected(float xm, float ym, Topic current_topic, Topic skip_topic) {
        Topic selected = null;
        if (current_topic.exp)
            for(int i = 0; i<current_topic.children.size(); i++){
                Topic child = get_selected(xm, ym, current_topic.children.get(i), skip_topic);
                if (child!=null) return child;
            }

        float x = current_topic.getAbsoluteX();
        float y = current_topic.getAbsoluteY();

        float xs = absolute_to_screen(x, mindmap.bm_x, mindmap.zoom, width);
        float ys = absolute_to_screen(y, mindmap.bm_y, mindmap.zoom, height);

        if (Utils.calculate_distance(xm, ym, xs, ys)<radius*Utils.getCircleCoef(current_topic.isParent()) * mindmap.zoom && (skip_topic==null||skip_topic!=current_topic)) selected = current_topic;
        return selected;
    }

    /**
     * Shows a toast and returns false when Topic.check_main_topic rejects the linked map id.
     */
    private boolean check_forward(String external) {
        if (!Topic.check_main_topic(external)) {
            Toast.makeText(context, getResources().getText(R.string.toast_follow_external_link_error_forward).toString()+" "+external, Toast.LENGTH_SHORT).show();
            return false;
        } else return true;
    }

    /**
     * Two checks on a back link. If the map is rejected, only a toast is shown. If the map passes
     * but the check with parent fails, the current map is saved, the back link for parent is
     * cleared and the map with id parent is loaded in its place. Only when both pass does it
     * return true.
     */
    private boolean check_backward(String external, String parent) {
        if (!Topic.check_main_topic(external)) {
            Toast.makeText(context, getResources().getText(R.string.toast_follow_external_link_error_backward_map).toString()+" "+external, Toast.LENGTH_SHORT).show();
            return false;
        } else if (!Topic.check_main_topic(external, parent)) {
            Toast.makeText(context, getResources().getText(R.string.toast_follow_external_link_error_backward_topic).toString()+" "+external+" "+parent, Toast.LENGTH_SHORT).show();
            saveAndClose(false);
            Topic.clear_backlink(parent);
            load(parent);
            if (network_listener!=null) network_listener.network_reloaded();
            return false;
        } else return true;
    }

    /**
     * Debug level from preferences: 3 or more adds the debug entries to the context menu, 5 or
     * more shows the status line.
     */
    private int display_debug_info;

    private void print_debug_info() {
        if (display_debug_info<5) return;
        debug_text = String.format(Utils.LCLFMT, "%s %.0f/%.0f %.0f%% %s", Utils.humanReadableByteCount(Utils.getUsedMemorySize()), mindmap.bm_x, mindmap.bm_y, mindmap.zoom*100, debug_text2);
    }

    /**
     * Saves, then releases thumbs and the selection. A map whose root has no children and no
     * bitmap is not saved at all. With toUndo the save runs in the background while thumbs are
     * released at once. selected is cleared without setSelected, so the button callbacks are not
     * updated here.
     */
    public void saveAndClose(boolean toUndo) {
        long start = System.currentTimeMillis();
        if (mindmap == null||mindmap.main_topic==null||mindmap.main_topic.children==null) return;
        if (mindmap.main_topic.children.size() == 0 && mindmap.main_topic.bitmap == null) return;

        if (!toUndo) saveMainTopic();
        else {
            AsyncTask.execute(() -> saveMainTopic());
        }

        mindmap.main_topic.unload_thumbs();

        selected=null;

        debug_timer = System.currentTimeMillis()-start;
    }

    /**
     * Writes the map, with history when MapHistory is on, then the delta list under the map id.
     */
    public void saveMainTopic(){
        mindmap.save(mindmap_history);
        CloudSync.DeltaItem.save(deltaList, getMainTopicId());
    }

    public void actionUndo() {
        undoManager.undo();
    }
    public void actionRedo() {
        undoManager.redo();
    }

    /**
     * The root cannot be cut. If another topic is already waiting in the clipboard, cut runs only
     * after the user agrees to replace it.
     */
    public void actionCut() {
        if (selected == null) return;
        if (selected.parent==null) {
            Toast.makeText(context, R.string.toast_error_delete_root, Toast.LENGTH_LONG).show();
            return;
        }

        if (Utils.clipboardTopic!=null){

            new AlertDialog.Builder(context)
                    .setTitle("Warning!")
                    .setMessage("Clipboard is not empty, \nwould you like to overwrite \ncurrent clipboard?")
                    .setPositiveButton("Yes", (dialog, which) -> cut())
                    .setNegativeButton("No", null).create().show();

        } else cut();
    }

    /**
     * Removes favourites in the cut subtree and the star, calls Utils.clearFolder, moves the topic
     * to the shared clipboard, deselects it and enables the paste button.
     */
    private void cut(){
        checkFavsBeforeDeletion(selected, true);
        selected.isStarred = false;

        Utils.clearFolder();

        Utils.clipboardTopic = selected;
        Utils.clipboardTopic.cut();

        setSelected(null);
        invalidate();
        if (pasteCallback!=null) pasteCallback.positive();
    }

    private static void deleteDeltaItem(Topic topic, List deltaList){
        CloudSync.DeltaItem.delete(deltaList, topic.id);
    }

    /**
     * The target is expanded first so the pasted subtree is visible; the pasted topic becomes
     * selected and the clipboard is emptied, so one cut can be pasted once.
     */
    public void actionPaste() {
        if (selected == null || Utils.clipboardTopic == null) return;

        if (!selected.exp) selected.expand();
        Utils.clipboardTopic.paste(selected);

        setSelected(Utils.clipboardTopic);

        Utils.clipboardTopic = null;
        invalidate();
        if (pasteCallback!=null) pasteCallback.negative();
    }

    private static void addDeltaItem(Topic topic, List deltaList){
        CloudSync.DeltaItem.add(deltaList, topic.id);
    }

    /**
     * Scales the map's coordinates by Utils.density.
     */
    public void debugMupliplyDensity(){
        float density = Utils.density;
        mindmap.main_topic.multiplyCoords(density);

        invalidate();
    }

    public int getNetworkColor() {
        if (mindmap == null || mindmap.main_topic == null) return 0;
        else return mindmap.main_topic.color;
    }

    /**
     * Also pushes the new colour to the map's favourites.
     */
    public void setNetworkColor(int color) {
        if (mindmap == null || mindmap.main_topic == null) return;
        mindmap.main_topic.color = color;
        mindmap.main_topic.syncFavs();
    }

    public String getNetworkId() {
        return mindmap.main_topic.id;
    }

    public String cleanFiles() {
        return mindmap.main_topic.cleanFiles();
    }

    public void selectMainTopic() {
        setSelected(mindmap.main_topic);
    }

    public void actionCompleteSelected(){
        deleteTopic(selected, true);
    }

    /**
     * The root and linked topics keep their shape; other topics take the new shape and colour, and
     * the change is copied to their favourite entry.
     */
    public void setSelectedShape(int shape, int color) {
        if (selected == null) return;
        if (selected.parent == null) {
            Toast.makeText(context, "Changing shapes for the root is not available", Toast.LENGTH_LONG).show();
            return;
        }
        if (selected.externalAny()) {
            Toast.makeText(context, "Changing shapes for external topics is not available", Toast.LENGTH_LONG).show();
            return;
        }

        selected.setShape(shape);
        selected.setColor(color);
        Topic.FavTopic.sync(selected);
        invalidate();
    }

    /**
     * Edits the selected topic's text in a dialog with the cursor at the end; saving also updates
     * its favourite copy. Newlines become separate lines in drawTopicText.
     */
    public void changeTopicText() {
        if (selected==null) return;
        EditText input = new EditText(context);
        input.setText(selected.text);
        input.setGravity(Gravity.CENTER);
        input.setSelection(input.getText().toString().length());
        new AlertDialog.Builder(context)
                .setTitle("Topic text").setView(input)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        selected.text= input.getText().toString();
                        Topic.FavTopic.sync(selected);
                    }
                }).setNegativeButton(R.string.dlg_btn_cancel, null).show();
    }

    /**
     * Exports a map by id to a one-page PDF on a single background thread without touching the
     * live view. The page is the map's bounds plus a margin of four radii on each side. The offset
     * puts the absolute point bounds.left - margin at x 0 at zoom 1: left -300 and margin 160 give
     * adjust_bm(0, -460, 1, w) = 460 - w/2, which absolute_to_screen turns back into 0. action
     * receives a message and the file, or null on failure, on the export thread.
     */
    public static void savePDF(Context context, Utils.PerformFileActionStr action, String mindmap_id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Copy so the export thread draws with its own paints.
            RenderNetwork pdfRender = renderNetwork.copy();
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                File mypath = new File(Utils.getExternalPath(Utils.PATH_EXPORT_PDF) + Utils.getReverseDate() + ".pdf");
                String msg = "";
                try {
                    int margin = (int) (renderNetwork.radius * 4);
                    Mindmap mindmap = Mindmap.load(mindmap_id);
                    if (mindmap!=null){

                        // Scales the stored coordinates by density before measuring the bounds.
                        mindmap.main_topic.multiplyCoords(Utils.density);

                        // Starts from an inverted, empty rectangle that getBounds widens.
                        RectF bounds = new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
                        mindmap.main_topic.getBounds(bounds);
                        PdfDocument document = new PdfDocument();
                        PdfDocument.PageInfo pageInfo = (new PdfDocument.PageInfo.Builder((int) (bounds.right - bounds.left + 2 * margin), (int) (bounds.bottom - bounds.top + 2 * margin), 1 /*page number*/)).create();
                        PdfDocument.Page page = document.startPage(pageInfo);

                        mindmap.bm_x = NetworkView.adjust_bm(0, (int) (bounds.left - margin), 1, renderNetwork.width);
                        mindmap.bm_y = NetworkView.adjust_bm(0, (int) (bounds.top - margin), 1, renderNetwork.height);
                        mindmap.zoom = 1;

                        drawTopics(page.getCanvas(), mindmap.main_topic, mindmap.bm_x, mindmap.bm_y, mindmap.zoom, DRAWTHUMBS_IMMEDIATE, new RectF(0,0, bounds.right - bounds.left+ 2 * margin, bounds.bottom - bounds.top+ 2 * margin), false, false, null, pdfRender);
                        document.finishPage(page);

                        try {
                            FileOutputStream out = new FileOutputStream(mypath);
                            try { document.writeTo(out); } finally { out.close(); }
                        } finally {
                            document.close();
                        }
                    }
                } catch (Exception e) {
                    msg = e.toString();
                }
                String final_msg = "";
                // An empty message means success.
                if (msg.equals("")) final_msg = "PDF "+mypath.getName()+" saved";
                else final_msg = "Error on saving PDF " + msg;
                action.action(final_msg, msg.equals("")?mypath:null);
            });
            // shutdown lets the queued export finish and then ends the thread.
            executor.shutdown();
        } else {
            action.action("Printing PDFs is not available before KitKat", null);
        }
    }

    private void action_animate() {
        if (selected == null) return;
        animate1();
    }

    /**
     * Interpolates zoom and offset over 250 ms. Before sketching (processing_complete false) it
     * stores the current view in preferences and moves to zoom drawMapRatio centred on the
     * selected topic, opening the drawing board when the animation ends. After sketching (true) it
     * moves back to the stored view and removes the keys; if they are missing, the view stays
     * where it is.
     */
    private void animate2(final boolean processing_complete, final Topic selected_topic) {
        ValueAnimator valueAnimator;
        final float zoom, bm_x, bm_y, final_zoom, final_bm_x, final_bm_y;
        if (processing_complete){
            //animate back to the view stored before the drawing board was opened
            valueAnimator = ValueAnimator.ofFloat(0.0f, 1);
            zoom=mindmap.zoom; bm_x=mindmap.bm_x; bm_y=mindmap.bm_y;
            final_zoom = prefs.getFloat("AnimateInitZoom", zoom);
            final_bm_x = prefs.getFloat("AnimateInitX", bm_x);
            final_bm_y = prefs.getFloat("AnimateInitY", bm_y);
            prefs.edit().remove("AnimateInitZoom").remove("AnimateInitX").remove("AnimateInitY").apply();
        } else {
            valueAnimator = ValueAnimator.ofFloat(0.0f, 1);
            zoom=mindmap.zoom; bm_x=mindmap.bm_x; bm_y=mindmap.bm_y;
            prefs.edit()
                    .putFloat("AnimateInitZoom", zoom)
                    .putFloat("AnimateInitX", bm_x)
                    .putFloat("AnimateInitY", bm_y)
                    .apply();

            final_zoom = drawMapRatio;
            final_bm_x = adjust_bm(width/2, selected.getAbsoluteX(), final_zoom, width);
            final_bm_y = adjust_bm(height/2, selected.getAbsoluteY(), final_zoom, height);
        }
        final boolean[] started = {false};
        valueAnimator.setDuration(250); //in millis
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator anim) {
                float a = ((float) anim.getAnimatedValue());

                mindmap.zoom=zoom+(final_zoom-zoom)*a;
                mindmap.bm_x=bm_x+(final_bm_x-bm_x)*a;
                mindmap.bm_y=bm_y+(final_bm_y-bm_y)*a;

                invalidate();
            }
        });

        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (selected_topic != null) launch_drawing_step2(selected_topic);
            }
        });

        valueAnimator.start();
    }

    private void animate1() {
    }

    /**
     * Brings a new place that is off screen into view: the target centres the midpoint between the
     * topic and the new position and zooms out only if the offset plus three radii does not fit.
     * With width 1080, dp.x 600 and radius 40 the horizontal limit is 1080 / 720 = 1.5; from zoom
     * 2 the result is the smaller of the two axis limits.
     */
    private void animate3(final PointF newPos, final PointF dp) {
        final float zoom = mindmap.zoom;
        final float bm_x = mindmap.bm_x;
        final float bm_y = mindmap.bm_y;

        //zoom out if the new topic does not fit on the screen
        final float final_zoom;
        float mZoom = (width/(Math.abs(dp.x)+radius*3));
        float mZoom2 = (height/(Math.abs(dp.y)+radius*3));
        if (mZoom<mindmap.zoom || mZoom2<mindmap.zoom) final_zoom = Math.min(mZoom, mZoom2);
        else final_zoom=mindmap.zoom;
        final float final_bm_x = adjust_bm(width/2, newPos.x + dp.x/2, final_zoom, width);
        final float final_bm_y = adjust_bm(height/2, newPos.y + dp.y/2, final_zoom, height);

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0f, 1);
        valueAnimator.setDuration(250); //in millis
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator anim) {
                float a = ((float) anim.getAnimatedValue());

                mindmap.zoom=zoom+(final_zoom-zoom)*a;
                mindmap.bm_x=bm_x+(final_bm_x-bm_x)*a;
                mindmap.bm_y=bm_y+(final_bm_y-bm_y)*a;

                invalidate();
            }
        });
        valueAnimator.start();
    }

    /**
     * After confirmation, a linked topic is merged and a plain non-root topic is split with
     * (width/4, height/2), and the map is saved. A root with a back link first returns to the
     * linked map through load_n_select, where selected then refers to the topic with that id in
     * the loaded map, before merging.
     */
    private void action_split_merge(){
        if (selected == null) return;
        if (selected.parent==null && !selected.externalBack()) return;

        String message = selected.externalAny()?getResources().getText(R.string.dialog_merge).toString():getResources().getText(R.string.dialog_split).toString();
        message+= "\n"+getResources().getText(R.string.dialog_sure);

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which==DialogInterface.BUTTON_POSITIVE) {
                    if (selected.externalAny()) {
                        float density = Utils.density;
                        if (selected.parent == null) {
                            if (check_backward(selected.external, selected.id)) {
                                float xs = absolute_to_screen(selected.getAbsoluteX(), mindmap.bm_x, mindmap.zoom, width);
                                float ys = absolute_to_screen(selected.getAbsoluteY(), mindmap.bm_y, mindmap.zoom, height);
                                RequestedPosition er = new RequestedPosition(selected.external, selected.id, xs, ys, mindmap.zoom);
                                load_n_select(er, true, false);
                                selected.merge(density);
                                mindmap.save(false);
                            }
                        } else if (check_forward(selected.id)) {
                            selected.merge(density);
                            mindmap.save(false);
                        }
                    } else {
                        selected.split(width/4, height/2);
                        mindmap.save(false);
                    }

                    invalidate();
                }
            }
        };

        new AlertDialog.Builder(context).setTitle(R.string.dlg_title_confirmation).setMessage(message).setPositiveButton(R.string.yes, dialogClickListener).setNegativeButton(R.string.no, dialogClickListener).show();
    }

    /**
     * Lets the user pick a map to attach to the selected topic, which must not be a forward link;
     * the chosen id goes to attach with twice the button distance. Depending on
     * Utils.DEBUG_DATA_SOURCE_DB the current map's id is removed from the list, or the list is
     * filtered by Utils.filterMaps2Attach.
     */
    private void show_listtopics_dialog(){
        if (selected == null) return;
        if (selected.externalForward()) return;

        final Dialog dialog = new Dialog(context);
        ThumbsAdapter adapter = new ThumbsAdapter(context, mindmap_id -> {
            selected.attach(mindmap_id, (int) (twidth * 2));
            invalidate();
            dialog.dismiss();
        }, null);

        List myDataset;
        if (Utils.DEBUG_DATA_SOURCE_DB) {
            myDataset = com.dortatix.drawmindmaps.db.Mindmap.loadListIndependent();
            myDataset.remove(getMainTopicId());
        } else {
            myDataset = Mindmap.getMindmapsList2();
            Utils.filterMaps2Attach(myDataset, selected);
        }

        adapter.setDataSet(myDataset);

        RecyclerView rv=new RecyclerView(context);
        rv.setLayoutManager(new GridLayoutManager(context, adapter.noOfColumns));
        rv.setAdapter(adapter);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(rv);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Grid of the items from Utils.printDeleted; tapping one only closes the dialog.
     */
    public void showDeletedDialog(){
        final Dialog dialog = new Dialog(context);
        ThumbsAdapter2 adapter = new ThumbsAdapter2(context, new ThumbsAdapter2.ThumbAction() {
            @Override
            public void action(File thumb) {
                dialog.dismiss();
            }
        }, null);

        List myDataset = new ArrayList(Arrays.asList(Utils.printDeleted()));
        adapter.setDataSet(myDataset);

        RecyclerView rv=new RecyclerView(context);
        rv.setLayoutManager(new GridLayoutManager(context, adapter.noOfColumns));
        rv.setAdapter(adapter);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(rv);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Menu keys are action codes and values are labels. LinkedHashMap keeps insertion order, so
     * the index the dialog reports maps back to a code through keySet in the same order.
     * ExtendedFunctions adds the split/merge and attach entries and debug level 3 adds the debug
     * entries; with nothing selected the map is empty and a toast appears instead.
     */
    public void action_show_topic_context_menu(){
        LinkedHashMap popup_items2 = new LinkedHashMap();
        if (selected!=null) {
            if (prefs.getBoolean("ExtendedFunctions", false)) {
                if (selected.parent != null || selected.externalAny())
                    popup_items2.put(1, getResources().getText(selected.externalAny() ? R.string.topic_menu_split_merge2 : R.string.topic_menu_split_merge1).toString());
                if (!selected.externalForward()) popup_items2.put(3, getResources().getText(R.string.topic_menu_add_external_map).toString());
            }
            if (display_debug_info>=3) {
                popup_items2.put(2, "DEBUG - Topic info");
                popup_items2.put(13, "DEBUG - Mindmap info");
                popup_items2.put(12, "DEBUG - Generate pics mindmap");
                popup_items2.put(14, "DEBUG - Generate pics selected");
                if (selected.externalForward()) {
                    popup_items2.put(18, "DEBUG - Recover forward link");
                }
            }
        }

        if (popup_items2.size()==0) Toast.makeText(context, R.string.toast_no_actions, Toast.LENGTH_LONG).show();
        else {
            new AlertDialog.Builder(context).setTitle(getResources().getText(R.string.topic_menu_title).toString()).setItems((CharSequence[]) popup_items2.values().toArray(new String[0]), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The selection can change while the dialog is open.
                    if (selected==null) return;
                    int action = (int) popup_items2.keySet().toArray()[which];
                    switch (action){
                        case 1: action_split_merge();break;
                        case 18: if (selected.externalForward()) {
                                Mindmap.saveExternalLink(selected.id, getMainTopicId());
                            }
                            break;
                        case 3: show_listtopics_dialog(); break;
                        case 9: markSelectedAsFavorite(); break;
                        case 10: changeTopicShape(); break;
                        case 11: changeTopicColor(); break;
                        case 2: showInfo(); break;
                        case 13: showInfo2(); break;
                        case 12: testGeneratePicsBatch(mindmap.main_topic); break;
                        case 14: testGeneratePicsBatch(selected); break;
                    }
                }
            }).create().show();
        }
    }

    /**
     * Starts the picker at the topic's own colour, or at the network colour when the topic has
     * none (0).
     */
    private void changeTopicColor() {
        int color = selected.color==0?getNetworkColor():selected.color;
        Utils.pickColor(context, color, color1 -> {
            selected.setColor(color1);
            invalidate();
        }, false);
    }

    /**
     * Shape codes are the map keys 0 to 4, passed straight to setShape.
     */
    private void changeTopicShape(){
        LinkedHashMap items = new LinkedHashMap();
        items.put(0, "Circle");
        items.put(1, "Rect");
        items.put(2, "Triangle");
        items.put(3, "Reverse triangle");
        items.put(4, "Diamond");

        new AlertDialog.Builder(context).setTitle("Topic shape").setItems((CharSequence[]) items.values().toArray(new String[0]), (dialog, which) -> {
            String item = (String)items.values().toArray()[which];
            int itemValue = (int)items.keySet().toArray()[which];
            selected.setShape(itemValue);
            invalidate();
        }).create().show();
    }

    /**
     * Toggles the favourite state of a vector topic; other topics are ignored. Removal asks first
     * unless ConfirmationUnstarTopic is off. Adding places the favourite with the radius in
     * density-independent units and stars the topic. The final setSelected refreshes the favourite
     * button.
     */
    public void markSelectedAsFavorite(){
        if (selected==null) return;
        if (!selected.vector) return;

        if (Topic.FavTopic.isFav(selected)){
            //already starred
            if (!prefs.getBoolean("ConfirmationUnstarTopic", true)) removeFavWoConfirmation();
            else {
                Toast.makeText(context, R.string.toast_fav_already, Toast.LENGTH_SHORT).show();
                new AlertDialog.Builder(context)
                        .setTitle(R.string.dlg_title_warning)
                        .setMessage(R.string.dlg_unmark_fav)
                        .setPositiveButton(R.string.yes, (dialog, which) -> removeFavWoConfirmation())
                        .setNegativeButton(R.string.no, null).show();
            }
        } else {
            float density = Utils.density;
            Topic.FavTopic fav = new Topic.FavTopic(selected);
            fav.placeNewFav(radius/density);
            fav.save();
            Toast.makeText(context, R.string.toast_fav_added, Toast.LENGTH_SHORT).show();

            selected.isStarred = true;
            invalidate();
        }

        setSelected(selected);
    }

    private void removeFavWoConfirmation(){
        Topic.FavTopic favorite = new Topic.FavTopic(selected);
        favorite.delete();
        Toast.makeText(context, R.string.toast_fav_removed, Toast.LENGTH_SHORT).show();
        if (favCallback!=null) favCallback.negative();
        selected.isStarred = false;
        invalidate();
    }

    private void showInfo(){
        String message = "" + selected.getStat();

        message += String.format(Utils.LCLFMT, "---shift (%.0f, %.0f) zoom(%.4f)\n", mindmap.bm_x, mindmap.bm_y, mindmap.zoom);
        message += String.format(Utils.LCLFMT, "dpi=%d screen (%d, %d)\n", Utils.dpi, width, height);

        message += String.format(Utils.LCLFMT, "radius=%.1f, global draw map ratio=%.2f\n", radius, drawMapRatio);

        new AlertDialog.Builder(context).setTitle("Topic info").setMessage(message).create().show();
    }

    private void showInfo2(){
        new AlertDialog.Builder(context).setTitle("Mindmap info").setMessage(mindmap.main_topic.getStat2()).create().show();
    }

    /**
     * Asks for write permission, then runs ExportPNGTask for the whole map with the current view
     * size and render snapshot.
     */
    public void actionSavePNG(){
        NetworkView view = this;
        Utils.checkWritePermission((Activity) context, 1, () -> new ExportPNGTask(context, view, mindmap.main_topic, Utils.getExternalPath(Utils.PATH_EXPORT_PNG)+Utils.getReverseDate()+".png", 2, width, height, renderNetwork).execute());
    }

    /**
     * Shows the progress bar, runs savePDF and, back on the UI thread, hides it and offers an Open
     * action. From Android N on, the file is shared as a content URI from the app's FileProvider
     * with read permission granted; earlier versions get a file URI. Open does nothing when the
     * export failed.
     */
    public void actionSavePDF(MindMapActivity activity, ProgressBar pb){
        NetworkView view = this;
        activity.runOnUiThread(() -> pb.setVisibility(View.VISIBLE));

        savePDF(activity, (message, pdf_file) -> activity.runOnUiThread(() -> {
            pb.setVisibility(View.GONE);

            Snackbar.make(view, message, Snackbar.LENGTH_LONG).setAction("Open", v -> {
                if (pdf_file == null) return;
                Uri path;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    path = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", pdf_file);
                } else {
                    path = Uri.fromFile(pdf_file);
                }
                Intent pdfIntent = new Intent().setAction(Intent.ACTION_VIEW).setDataAndType(path, "application/pdf").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                Intent intent = Intent.createChooser(pdfIntent, "Complete Action using..");
                activity.startActivity(intent);
            }).show();
        }), getMainTopicId());
    }

    /**
     * Called when the drawing board closes; positive means the sketch is kept. A topic that was
     * not vector becomes vector if a vector file now exists, and its PNGMETA file is deleted. The
     * thumb is reloaded at drawMapRatio, the view animates back, and the backups taken before and
     * after form one undo step.
     */
    public void restoreViewAfterSketch(boolean positive) {
        if (selected!=null&&positive){

            //can happen, if the topic was not vector BEFORE sketching
            if (!selected.vector){
                String file = Utils.getFilenameBase(mindmap.main_topic.id, selected.id, Utils.PATH_IMG, false);

                File file3 = new File(Utils.getFilenameSuffix(file, Utils.FILETYPE_VECTOR));
                //check, that the sketch was created
                if (file3.exists()) {
                    file3 = new File(Utils.getFilenameSuffix(file, Utils.FILETYPE_PNGMETA));
                    file3.delete();
                    selected.vector = true;
                }
            }

            selected.loadThumb(true, drawMapRatio);
            selected.resetModified();

            invalidate();
        }
        Topic.FavTopic.sync(selected);

        if (animation_enabled) animate2(true, null);

        if (undoChangeTopic!=null) {
            undoChangeTopic.setEndState(selected);
            undoManager.addAction(undoChangeTopic);
            undoChangeTopic = null;
        }
    }

    /**
     * Empty string when no map is loaded.
     */
    public String getMainTopicId(){
        return mindmap==null||mindmap.main_topic==null?"":mindmap.getId();
    }

    public String get_selected_id() {
        return selected==null?"":selected.getId();
    }

    public void actionDeleteSelected(){
        deleteTopic(selected, false);
    }

    /**
     * Replaces the current map with the one stored under mindmap_id, with its delta list,
     * density-adjusted coordinates and loaded thumbs. A failure, including a missing map or root,
     * gives a new empty map instead. Undo history is cleared either way, because its actions hold
     * topics of the old map.
     */
    public void load(String mindmap_id) {
        setSelected(null);

        try {
            mindmap = Mindmap.load(mindmap_id);
            deltaList = CloudSync.DeltaItem.load(mindmap_id);
            if (mindmap == null) throw new Exception("screen layout null");
            if (mindmap.main_topic == null) throw new Exception("main topic null");
            mindmap.adjustDensity(Utils.density);

            mindmap.main_topic.load_thumbs();

            report_zoom_to_parent();
            invalidate();

        } catch (Exception ex){
            create(true);
        }

        undoManager.clear();

        drag_active = false;
    }

    public void create() {
        create(true);
    }

    /**
     * withMainTopic forces a fresh map; without it a map is made only when none exists. A new map
     * starts with its root selected and, if it has no colour, the vector topic colour.
     */
    private void create(boolean withMainTopic){
        if (withMainTopic || mindmap == null) {
            mindmap = new Mindmap();
            deltaList = new ArrayList<>();
            setSelected(mindmap.main_topic);

            if (mindmap.main_topic.color==0) mindmap.main_topic.color = color_vector_topic;

            report_zoom_to_parent();

            invalidate();
        }
    }

    /**
     * The root cannot be deleted. Unless ConfirmationTopicDelete is off, the dialog text depends
     * on whether the topic is a forward link or has children.
     */
    private void deleteTopic(final Topic topic, boolean back_link) {
        if (topic == null) return;
        if (topic.parent==null) {
            Toast.makeText(context, R.string.toast_error_delete_root, Toast.LENGTH_LONG).show();
            return;
        }

        boolean deleteTopicSingleClick = !prefs.getBoolean("ConfirmationTopicDelete", true);
        if (deleteTopicSingleClick)deleteTopicWoConfirmation(topic, back_link);
        else {

            String message = topic.externalForward()?getResources().getText(R.string.dialog_delete_link).toString():(topic.children.size()>0?getResources().getText(R.string.dialog_delete_topics).toString():getResources().getText(R.string.dialog_delete_topic).toString());
            message+= getResources().getText(R.string.dialog_sure).toString();
            new AlertDialog.Builder(context).setTitle(R.string.dlg_title_confirmation).setMessage(message)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            deleteTopicWoConfirmation(topic, back_link);
                        }
                    }).setNegativeButton(R.string.no, null).show();
        }
    }

    /**
     * Removes favourites in the subtree and clears the selection if needed, records the undo step
     * before deleting, and removes the topic's delta entry.
     */
    private void deleteTopicWoConfirmation(Topic topic, boolean back_link) {
        checkFavsBeforeDeletion(topic, true);

        if (topic == selected) setSelected(null);

        undoManager.addAction(new UndoDeleteTopic(topic));
        deleteDeltaItem(topic, deltaList);
        topic.delete();
        invalidate();
    }

    /**
     * Walks the subtree with checkIterative; the callback deletes a favourite when remove_fav is
     * set and reports whether the topic was one, and a toast appears when the walk reports a
     * favourite.
     */
    private void checkFavsBeforeDeletion(Topic topic, boolean remove_fav){
        boolean has_favs = topic.checkIterative( t -> {
            boolean isFav = Topic.FavTopic.isFav(t);
            if (isFav && remove_fav) {
                Topic.FavTopic.delete(t);
            }
            return isFav;
        });
        if (has_favs) {

            Toast.makeText(context, R.string.toast_info_fav_deleted, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Forward links navigate to their map instead. A vector topic opens at once if its vector file
     * exists or it has no bitmap file; otherwise the board opens only after the user confirms.
     */
    public void action_open_drawing_board() {
        Topic selected = this.selected;
        if (selected == null) return;
        if (actionJumpForward(selected)) return;

        String file = Utils.getFilenameBase(mindmap.main_topic.id, selected.id, Utils.PATH_IMG, false);

        if (selected.vector && ((new File(Utils.getFilenameSuffix(file, Utils.FILETYPE_VECTOR))).exists() || !(new File(Utils.getFilenameSuffix(file, Utils.FILETYPE_BITMAP))).exists())) {
            openDrawingBoard(selected);
        } else {
            new AlertDialog.Builder(context)
                    .setTitle("Open sketch?")
                    .setMessage("Sketching works for vector topics only.\nOld bitmap topics are available for display only!")
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        openDrawingBoard(selected);
                    })
                    .setNegativeButton(R.string.no, null).show();
        }
    }

    /**
     * Backs the topic up for undo, renders the background and preloads the board, then opens it
     * after the zoom animation or, with animation off, at once.
     */
    private void openDrawingBoard(Topic selected){
        undoChangeTopic = new UndoChangeTopic(selected);

        launch_drawing_step1(selected);
        if (animation_enabled) {
            //the drawing board is opened when the animation ends
            animate2(false, selected);
        }
        else launch_drawing_step2(selected);

    }

    /**
     * For a valid forward link, saves the current map and loads the linked one, whose id is the
     * topic id, keeping the topic at its current screen position and zoom. Returns whether it
     * navigated.
     */
    private boolean actionJumpForward(Topic selected) {
        if (selected.externalForward() && check_forward(selected.id)) {
            float xs = absolute_to_screen(selected.getAbsoluteX(), mindmap.bm_x, mindmap.zoom, width);
            float ys = absolute_to_screen(selected.getAbsoluteY(), mindmap.bm_y, mindmap.zoom, height);
            RequestedPosition er = new RequestedPosition(selected.id, selected.id, xs, ys, mindmap.zoom);

            //perform external navigation
            load_n_select(er, true, false);

            return true;
        }
        return false;
    }

    /**
     * Regenerates thumbs through CloudSync for the whole map or for the selected topic, then
     * releases the loaded bitmaps so drawTopics loads the new ones, and reports the time taken.
     */
    public void testGeneratePicsBatch(Topic current){
        if (current==null) return;

        long start = System.currentTimeMillis();

        if (current==mindmap.main_topic){
            mindmap.main_topic.checkIterative(topic -> {
                CloudSync.generateTopicThumb(context, mindmap.main_topic.id, topic.id);
                return false;
            });
            mindmap.main_topic.unload_thumbs();
        } else if (current==selected){
            CloudSync.generateTopicThumb(context, mindmap.main_topic.id, current.id);
            selected.unloadThumb();
        }

        invalidate();

        long dt = (System.currentTimeMillis()-start)/1000;
        Toast.makeText(context, String.format("%d topic processed in %d sec", mindmap.main_topic.calculateTotalChildren(), dt), Toast.LENGTH_LONG).show();
    }

    /**
     * The file base is built from the map and topic ids; external is true for any link and fixed
     * for parent topics.
     */
    private void launch_drawing_step1(Topic selected_topic){
        extract_background(selected_topic);
        String file = Utils.getFilenameBase(mindmap.main_topic.id, selected_topic.id, Utils.PATH_IMG, false);
        boolean external = selected_topic.externalAny();
        boolean fixed = selected_topic.isParent();

        if (network_listener!=null) network_listener.preload_drawing_board(file, external, fixed, selected_topic.vector);
    }

    /**
     * Clears the stored DrawActivityPauseReason before opening the board with the same arguments
     * as the preload.
     */
    private void launch_drawing_step2(Topic selected_topic){
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("DrawActivityPauseReason").apply();
        String file = Utils.getFilenameBase(mindmap.main_topic.id, selected_topic.id, Utils.PATH_IMG, false);
        boolean external = selected_topic.externalAny();
        boolean fixed = selected_topic.isParent();

        if (network_listener!=null) network_listener.open_drawing_board(file, external, fixed, selected_topic.vector);
    }

    /**
     * Renders the map without thumbs at the drawing-board zoom, centred on the topic, over the
     * BackgroundColor preference and a grid, into the shared Utils.back_bm. A new thread then
     * writes it as PNG to an internal path; errors are only logged.
     */
    private void extract_background(Topic selected_topic) {
        if (selected_topic==null) return;
        //render the network centered on the topic as the drawing board background
        float screenZoom1 = 1;
        float localDrawMapRatio = drawMapRatio/ screenZoom1;
        float centerX1 = adjust_bm(width/2f, selected_topic.getAbsoluteX(), localDrawMapRatio, width);
        float centerY1 = adjust_bm(height/2f, selected_topic.getAbsoluteY(), localDrawMapRatio, height);
        try {
            Utils.back_bm = Bitmap.createBitmap((int) (width*screenZoom1), (int) (height*screenZoom1), Bitmap.Config.ARGB_8888);
            final Canvas ref_canvas = new android.graphics.Canvas(Utils.back_bm);
            ref_canvas.drawColor(prefs.getInt("BackgroundColor", Color.WHITE));
            drawTopics(ref_canvas, mindmap.main_topic, centerX1, centerY1, localDrawMapRatio, DRAWTHUMBS_DO_NOT, getScreenRect(), false, false, null, renderNetwork);
            VectorDrawableView.drawBackgroundGrid2(context, ref_canvas, width, height);
            // Detaches the bitmap from the canvas once drawing is done.
            ref_canvas.setBitmap(null);
            NetworkView view = this;
            Thread t = new Thread(() -> {
                try {
                    FileOutputStream fOut = new FileOutputStream(Utils.getInternalPath(Utils.PATH_BACK_IMG, view.context));
                    Utils.back_bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                    fOut.close();
                } catch (Exception e) {
                    Log.e("MyApp", "Error: " + e.getMessage());
                }
            });
            t.start();
        } catch (Exception e) {
            Log.e("MyApp", "Error: " + e.getMessage());
        }
    }

    /**
     * Resets zoom to 1 and centres on, in order of preference, the selected topic, the current
     * view centre when zoomed, or the root.
     */
    public void action_center_main() {
        float x = 0, y = 0;
        if (selected!=null) {
            x = selected.getAbsoluteX();
            y = selected.getAbsoluteY();
        } else
        if (mindmap.zoom!=1) {
            x = screen_to_absolute(width/2, mindmap.bm_x, mindmap.zoom, width);
            y = screen_to_absolute(height/2, mindmap.bm_y, mindmap.zoom, height);
        } else {
            Topic main = mindmap.main_topic;
            x = main.getAbsoluteX();
            y = main.getAbsoluteY();
        }

        float new_zoom = 1;
        float a = adjust_bm(width/2, x, new_zoom, width);
        float b = adjust_bm(height/2, y, new_zoom, height);

        mindmap.zoom=new_zoom;
        mindmap.bm_x=a;
        mindmap.bm_y=b;
        report_zoom_to_parent();

        invalidate();
    }

    public void setSelectedCallback(Utils.ButtonCallbackListener listener) {
        selectedCallback = listener;
    }

    private Utils.ButtonCallbackListener selectedCallback;

    public void setFavCallback(Utils.ButtonCallbackListener listener) {
        favCallback = listener;
    }

    private Utils.ButtonCallbackListener favCallback;

    /**
     * The edit panel registers its cut button through this rule; setSelected then enables or
     * disables it.
     */
    public EditPanel.EnableRule getEnableRuleCut(){
        return new EditPanel.EnableRule() {
            @Override
            public void setCallback(Utils.ButtonCallbackListener listener) {
                cutCallback = listener;
            }
        };
    }

    private Utils.ButtonCallbackListener cutCallback;

    /**
     * Registers the paste button: cut enables it and actionPaste disables it.
     */
    public EditPanel.EnableRule getEnableRulePaste(){
        return new EditPanel.EnableRule() {
            @Override
            public void setCallback(Utils.ButtonCallbackListener listener) {
                pasteCallback = listener;
            }
        };
    }

    private Utils.ButtonCallbackListener pasteCallback;

    /**
     * Registers the undo button, which UndoManager updates after each change.
     */
    public EditPanel.EnableRule getEnableRuleUndo(){
        return new EditPanel.EnableRule() {
            @Override
            public void setCallback(Utils.ButtonCallbackListener listener) {
                undoCallback = listener;
            }
        };
    }

    private Utils.ButtonCallbackListener undoCallback;

    /**
     * Registers the redo button, which UndoManager updates after each change.
     */
    public EditPanel.EnableRule getEnableRuleRedo(){
        return new EditPanel.EnableRule() {
            @Override
            public void setCallback(Utils.ButtonCallbackListener listener) {
                redoCallback = listener;
            }
        };
    }

    private Utils.ButtonCallbackListener redoCallback;

    private KeyMapping keyMapping;

    private void initKeymapping(){
        keyMapping = new KeyMapping();
        // Each step is 25 density-independent pixels. With a selection the arrows move the topic
        // relative to its parent; without one they shift the offset the opposite way, so the view
        // scrolls toward the arrow. Equals and minus zoom by a factor of 1.2 around the view
        // centre.
        float delta = Utils.density*25;
        //arrows move the selected topic or, without selection, the map
        keyMapping.addKey(ACTION_MC_UP, "Up", KeyEvent.KEYCODE_DPAD_UP, 0, new KeyMapping.KeyAction() {
            @Override
            public void action() {
                if (selected!=null) selected.y-=delta;
                else mindmap.bm_y+=delta;
                invalidate();
            }
        });
        keyMapping.addKey(ACTION_MC_DOWN, "", KeyEvent.KEYCODE_DPAD_DOWN, 0, new KeyMapping.KeyAction() {
            @Override
            public void action() {
                if (selected!=null) selected.y+=delta;
                else mindmap.bm_y-=delta;
                invalidate();
            }
        });
        keyMapping.addKey(ACTION_MC_LEFT, "", KeyEvent.KEYCODE_DPAD_LEFT, 0, new KeyMapping.KeyAction() {
            @Override
            public void action() {
                if (selected!=null) selected.x-=delta;
                else mindmap.bm_x+=delta;
                invalidate();
            }
        });
        keyMapping.addKey(ACTION_MC_RIGHT, "", KeyEvent.KEYCODE_DPAD_RIGHT, 0, new KeyMapping.KeyAction() {
            @Override
            public void action() {
                if (selected!=null) selected.x+=delta;
                else mindmap.bm_x-=delta;
                invalidate();
            }
        });
        keyMapping.addKey(ACTION_MC_ZOOM_IN, "", KeyEvent.KEYCODE_EQUALS, 0, new KeyMapping.KeyAction() {
            @Override
            public void action() {
                setZoom(mindmap.zoom*1.2f);
            }
        });
        keyMapping.addKey(ACTION_MC_ZOOM_OUT, "", KeyEvent.KEYCODE_MINUS, 0, new KeyMapping.KeyAction() {
            @Override
            public void action() {
                setZoom(mindmap.zoom/1.2f);
            }
        });
    }

    /**
     * Finds the absolute point at the view centre under the old zoom and sets the offset that
     * keeps it there under the new one. zoom must be nonzero; no range limit is applied here.
     */
    public void setZoom(float zoom){
        //zoom around the screen center
        float x = screen_to_absolute(width/2, mindmap.bm_x, mindmap.zoom, width);
        float y = screen_to_absolute(height/2, mindmap.bm_y, mindmap.zoom, height);

        float a = adjust_bm(width/2, x, zoom, width);
        float b = adjust_bm(height/2, y, zoom, height);

        mindmap.zoom=zoom;
        mindmap.bm_x=a;
        mindmap.bm_y=b;

        invalidate();
    }

    /**
     * Hands a key event to the mapping built in initKeymapping and returns its result.
     */
    public boolean processKeymapping(KeyEvent event){
        return keyMapping.processKeymapping(event);
    }

    /**
     * Undo removes the added topic and drops it from the selection; redo restores it and selects
     * it only if nothing else is selected.
     */
    public class UndoAddTopic implements UndoAction {

        Topic cur_topic;

        public UndoAddTopic(Topic cur_topic){
            this.cur_topic=cur_topic;
        }

        @Override
        public void undo(){
            cur_topic.delete();

            if (selected==cur_topic) NetworkView.this.setSelected(null);
            NetworkView.this.invalidate();
        }

        @Override
        public void redo(){
            cur_topic.restore();

            if (selected==null) NetworkView.this.setSelected(cur_topic);
            NetworkView.this.invalidate();
        }
    }

    /**
     * Undo restores a deleted topic without changing the selection; redo deletes it again,
     * deselecting it first.
     */
    public class UndoDeleteTopic implements UndoAction {

        Topic cur_topic;

        public UndoDeleteTopic(Topic cur_topic){
            this.cur_topic=cur_topic;
        }

        @Override
        public void undo(){
            cur_topic.restore();

            NetworkView.this.invalidate();
        }

        @Override
        public void redo(){
            if (cur_topic==selected) NetworkView.this.setSelected(null);
            cur_topic.delete();

            NetworkView.this.invalidate();
        }
    }

    /**
     * Captures the topic's coordinates and parent at ACTION_DOWN and again at ACTION_UP; undo and
     * redo reassign the coordinates and relink only when the drag changed the parent.
     */
    public class UndoMoveTopic implements UndoAction {

        Topic cur_topic;

        float start_x, start_y, end_x, end_y;
        Topic startParent, endParent;

        public UndoMoveTopic(Topic cur_topic){
            this.cur_topic = cur_topic;
            this.start_x = cur_topic.x;
            this.start_y = cur_topic.y;

            startParent = cur_topic.parent;
        }

        /**
         * Reads the end state from the topic given to the constructor.
         */
        public void setEndState(Topic topic){
            this.end_x = cur_topic.x;
            this.end_y = cur_topic.y;

            endParent = cur_topic.parent;
        }

        @Override
        public void undo(){
            cur_topic.x = start_x;
            cur_topic.y = start_y;

            if (startParent!=endParent&&startParent!=null) cur_topic.relink(startParent);

            NetworkView.this.invalidate();
        }

        @Override
        public void redo(){
            cur_topic.x = end_x;
            cur_topic.y = end_y;

            if (startParent!=endParent&&endParent!=null) cur_topic.relink(endParent);

            NetworkView.this.invalidate();
        }

        /**
         * True when the move, scaled by the current zoom, exceeds long_double_tap_threshold (1
         * mm), so taps and jitter add no undo steps; with a 16 px threshold, a 5-unit move at zoom
         * 2 is 10 px and is dropped.
         */
        public boolean isSignificant(){
            float precision = long_double_tap_threshold;
            return Utils.calculate_distance(start_x*mindmap.zoom, start_y*mindmap.zoom, end_x*mindmap.zoom, end_y*mindmap.zoom)>precision;
        }
    }

    /**
     * Backs the topic up under a timestamp when the drawing board opens and again when it closes;
     * undo and redo restore the matching backup and reload the thumb at the topic's own ratio.
     */
    public class UndoChangeTopic implements UndoAction {

        Topic cur_topic;

        String timeStampBefore;
        String timeStampAfter;

        public UndoChangeTopic(Topic cur_topic){
            this.cur_topic = cur_topic;
            timeStampBefore = Utils.getReverseDate();
            cur_topic.backup(timeStampBefore);
        }

        public void setEndState(Topic topic){
            timeStampAfter = Utils.getReverseDate();
            cur_topic.backup(timeStampAfter);
        }

        @Override
        public void undo(){
            cur_topic.restoreBackup(timeStampBefore);

            cur_topic.loadThumb(true, cur_topic.rt);
            NetworkView.this.invalidate();
        }

        @Override
        public void redo(){
            cur_topic.restoreBackup(timeStampAfter);

            cur_topic.loadThumb(true, cur_topic.rt);
            NetworkView.this.invalidate();
        }
    }

    /**
     * Linear history with a cursor: undoPostition is the index of the last applied action, -1 when
     * everything is undone. The undo and redo buttons are kept in step through their callbacks.
     */
    public class UndoManager {

        private ArrayList<UndoAction> actions;
        private int undoPostition;
        private int undoLimit;

        private UndoManager(){
            actions = new ArrayList<>();
            undoPostition = 0;

            undoLimit = 100;
        }

        /**
         * A new action first discards the redo tail: with [A, B, C] and the cursor at 0, C and B
         * are removed before D is added, giving [A, D] with the cursor at 1. With the cursor at -1
         * the whole list goes. Past the limit the oldest actions are removed from the front.
         */
        public void addAction(UndoAction action){
            //drop the actions above the current position, they can no longer be redone
            while (actions.size()>0 && undoPostition<actions.size()-1) actions.remove(actions.size()-1);

            actions.add(action);

            while (actions.size()>undoLimit) actions.remove(0);

            // The cursor points at the action just added.
            undoPostition = actions.size()-1;

            if (undoCallback!=null) undoCallback.positive();
            if (redoCallback!=null) redoCallback.negative();
        }

        /**
         * Undoes the action at the cursor and steps back; with nothing to undo a toast appears.
         * The buttons are then updated from canUndo and canRedo.
         */
        public void undo(){
            if (canUndo()){
                UndoAction action = actions.get(undoPostition);
                undoPostition--;

                action.undo();
            }else
                Toast.makeText(context, R.string.toast_no_undo, Toast.LENGTH_SHORT).show();

            if (!canUndo() && undoCallback!=null) undoCallback.negative();

            if (canRedo() && redoCallback!=null) redoCallback.positive();
        }

        /**
         * Steps forward and applies that action again; with nothing to redo a toast appears.
         */
        public void redo(){
            if (canRedo()){
                undoPostition++;
                UndoAction action = actions.get(undoPostition);

                action.redo();
            }else
                Toast.makeText(context, R.string.toast_no_redo, Toast.LENGTH_SHORT).show();

            if (!canRedo() && redoCallback!=null) redoCallback.negative();

            if (canUndo() && undoCallback!=null) undoCallback.positive();
        }

        /**
         * At least one action is applied when the list is non-empty and the cursor is not below 0.
         */
        public boolean canUndo(){
            return actions.size()>0 && undoPostition>=0;
        }

        /**
         * An action can be redone when an index exists after the cursor.
         */
        public boolean canRedo(){
            return (undoPostition+1)<=(actions.size()-1);
        }

        public void setLimit(int limit){
            undoLimit = limit;
        }

        /**
         * Empties the history, disables both buttons and calls Utils.clearBinFolder(1). The cursor
         * is left as is, but with an empty list both checks report false until addAction resets
         * it.
         */
        public void clear(){
            actions.clear();

            if (undoCallback!=null) undoCallback.negative();
            if (redoCallback!=null) redoCallback.negative();

            Utils.clearBinFolder(1);
        }
    }

    /**
     * The two operations UndoManager calls: undo reverses the action, redo applies it again after
     * an undo.
     */
    public interface UndoAction {
        void undo();
        void redo();
    }

}
