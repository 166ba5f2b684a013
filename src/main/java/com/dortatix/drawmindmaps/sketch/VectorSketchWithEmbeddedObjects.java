/*
 * Overlays starred topics from the stored FavTopic list on a zoomable vector sketch, using one
 * inflated topic layout per topic placed in the parent RelativeLayout. Loading scales stored
 * coordinates by density_scale into view pixels, and saving divides them back. On every pan or
 * zoom, repaintEmbeddedObjects moves each view by its margins and scale, loading its thumbnail
 * when it is at least partly on screen and releasing it otherwise. Touches select, drag,
 * double-tap or long-press the topic under the finger, and each change of selection is reported
 * through selectedCallback. Removals record an UndoDeleteObject, and work on source topics runs on
 * single-thread executors that post results back with post().
 */
package com.dortatix.drawmindmaps.sketch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.PictureDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.dortatix.drawmindmaps.R;
import com.dortatix.drawmindmaps.Utils;
import com.caverock.androidsvg.SVG;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VectorSketchWithEmbeddedObjects extends com.dortatix.drawingsketch.VectorDrawableView {
    /**
     * Live list of overlaid objects. Its order matters: index 0 is the fallback target of
     * checkAnyEmbeddedObjectOnScreen, and indices 0 and 1 feed the line image.
     */
    private List<EmbeddedObject> embeddedObjects;
    /**
     * Stays null unless loadImageViewLines ran while at least two objects existed.
     * repaintImageViewLines dereferences it whenever two or more objects exist.
     */
    ImageView iv = null;
    /**
     * Receives positive() when an object becomes selected and negative() when the selection is
     * cleared; may be null.
     */
    private Utils.ButtonCallbackListener selectedCallback;
    /**
     * Target of dragging, of the long-press menu, of double-tap jumps and of the delete action;
     * null when nothing is selected.
     */
    private EmbeddedObject selectedEmbeddedObject;
    /**
     * Multiplier from the shape diameter to the thumbnail size: with radius 40 and the default
     * 2.5, getThumbSize gives 40*2*2.5 = 200 px.
     */
    private float drawingAreaRatio;
    /**
     * Time of the last ACTION_DOWN counted as a first tap; reset to 0 after a double tap so a
     * third tap starts a new pair.
     */
    private long start_double_tap_time;
    /**
     * One millimetre in pixels, used both as the largest gap between the two taps of a double tap
     * and as the movement that cancels a pending long press.
     */
    private float long_double_tap_threshold;
    private float double_tap_start_x, double_tap_start_y, long_click_start_x, long_click_start_y;
    /**
     * Set by a single-finger ACTION_DOWN and cleared when the first pointer lifts while others
     * stay down, so a pinch does not drag the selected object.
     */
    private boolean dragEmbeddedObjectAllowed;
    /**
     * Bound to the Looper of the thread constructing the view, so mLongPressed runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Posted on ACTION_DOWN and removed by checkStopLongClick; if it survives the long-press
     * timeout, it opens the menu for whatever object is selected at that moment.
     */
    private Runnable mLongPressed = new Runnable() {
        @Override
        public void run() {
            showMenuEmbeddedObject(selectedEmbeddedObject);
            Utils.vibrate(context);
        }
    };

    public VectorSketchWithEmbeddedObjects(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VectorSketchWithEmbeddedObjects(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public VectorSketchWithEmbeddedObjects(Context context) {
        super(context);
        init();
    }

    /**
     * Shared by all constructors; the list must exist before any load, repaint or touch handling
     * reaches it.
     */
    private void init() {
        embeddedObjects = new ArrayList<>();
        selectedCallback = null;
        selectedEmbeddedObject = null;
        long_double_tap_threshold = (float) Utils.convertMmToPixel(getContext(), 1.0);
    }

    /**
     * The ratio preference is stored as a string, and 2.5 is passed as the fallback when parsing
     * fails.
     */
    @Override
    public void read_settings() {
        super.read_settings();
        drawingAreaRatio = Utils.StrToFloat(prefs.getString("DrawingAreaRatio", "2.5"), 2.5f);
    }

    /**
     * Applies a new shape and color to the selected topic's source in the background; does nothing
     * when no object is selected.
     */
    public void setSelectedShape(int shape, int color) {
        if (selectedEmbeddedObject == null) return;
        // Local copy so the background task keeps working on this object even if the selection
        // changes before it runs.
        final EmbeddedObject selectedEmbeddedObject = this.selectedEmbeddedObject;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            com.dortatix.drawmindmaps.data.Topic.FavTopic object = (com.dortatix.drawmindmaps.data.Topic.FavTopic) selectedEmbeddedObject.object;
            int origColor = object.color;
            int origShape = object.shape;
            // The FavTopic is changed before updateSourceTopic because that call receives the
            // modified record; the else branch restores both fields if it fails.
            object.color = color;
            object.shape = shape;
            if (com.dortatix.drawmindmaps.data.Topic.FavTopic.updateSourceTopic(
                    (com.dortatix.drawmindmaps.data.Topic.FavTopic) selectedEmbeddedObject.object)) {
                // color 0 means the default topic color from the settings
                int finalColor = color == 0 ? prefs.getInt("VectorTopicColor", Color.LTGRAY) : color;
                // The object keeps the raw value, so a 0 keeps meaning the settings color, while
                // only the view is tinted with the resolved one.
                selectedEmbeddedObject.color = color;
                selectedEmbeddedObject.shape = shape;
                // View changes must happen on the UI thread, so the tint is posted instead of
                // applied from the executor thread.
                post(() -> setShape(selectedEmbeddedObject, finalColor));
                object.save();
            } else {
                // undo
                object.color = origColor;
                object.shape = origShape;
                post(() -> Toast.makeText(context, R.string.error_update_fav_topic, Toast.LENGTH_LONG).show());
            }
        });
        // shutdown does not cancel the submitted task; it lets the single thread end once the task
        // finishes.
        executor.shutdown();
    }

    /**
     * Replaces the overlay with the stored list. Old objects are removed with removesobject,
     * removesource and addundo all false, so the stored records stay and no undo entries appear.
     */
    public void loadEmbeddedObjects() {
        // remove previous objects
        while (embeddedObjects.size() > 0)
            removeEmbeddedObjectWoConfirmation(embeddedObjects.get(0), false, false, false);
        List<com.dortatix.drawmindmaps.data.Topic.FavTopic> objects = com.dortatix.drawmindmaps.data.Topic.FavTopic
                .loadList();
        for (com.dortatix.drawmindmaps.data.Topic.FavTopic object : objects) {
            // Stored coordinates are density-independent: with density_scale 2, a stored x of 100
            // becomes 200 view pixels, and saveEmbeddedObjects divides it back.
            object.multiplyCoords(density_scale);
            EmbeddedObject eo = new EmbeddedObject(object);
            // addEmbeddedObject only builds and attaches the view; the list insertion on the next
            // line is what makes the object take part in repaints and hit tests.
            addEmbeddedObject(eo);
            embeddedObjects.add(eo);
        }
    }

    /**
     * Adds a 500×500 line image anchored to the parent's top-left corner when at least two objects
     * exist; -1 is RelativeLayout.TRUE for the alignment rules.
     */
    public void loadImageViewLines() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.topic, null);
        if (embeddedObjects.size() > 1) {
            iv = new ImageView(context);
            iv.setImageResource(R.drawable.ic_line);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(500, 500);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
            ((RelativeLayout) this.getParent()).addView(iv, lp);
        }
    }


    /**
     * Moves the line image's top-left corner to the screen position of the first object's top-left
     * corner.
     */
    void repaintImageViewLines(float bm_x, float bm_y, float zoom) {
        if (embeddedObjects.size() <= 1) return;
        EmbeddedObject object;
        object = embeddedObjects.get(0);
        EmbeddedObject object1;
        object1 = embeddedObjects.get(1);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) iv.getLayoutParams();
        int left = (int) absolute_to_screen(object.x, bm_x, zoom, width);
        int top = (int) absolute_to_screen(object.y, bm_y, zoom, height);
        layoutParams.leftMargin = left;
        layoutParams.topMargin = top;
        layoutParams.rightMargin = 0;
        layoutParams.bottomMargin = 0;
        iv.requestLayout();
    }

    /**
     * Copies each object's current position into its FavTopic and converts it to stored units: x
     * 200 at density_scale 2 is saved as 100. The FavTopic itself is rescaled in place, while eo.x
     * keeps the pixel value.
     */
    public void saveEmbeddedObjects() {
        List<com.dortatix.drawmindmaps.data.Topic.FavTopic> objects = new ArrayList<>();
        for (EmbeddedObject eo : embeddedObjects) {
            com.dortatix.drawmindmaps.data.Topic.FavTopic object
                    = (com.dortatix.drawmindmaps.data.Topic.FavTopic) eo.object;
            object.x = eo.x;
            object.y = eo.y;
            object.multiplyCoords(1.0f / density_scale);
            objects.add(object);
        }
        com.dortatix.drawmindmaps.data.Topic.FavTopic.saveList(objects);
    }

    /**
     * Builds the view for one object: tints its shape, sets its label, wires the toolbar buttons
     * and attaches it to the parent, which must be a RelativeLayout. The caller must add the
     * object to embeddedObjects itself.
     */
    public void addEmbeddedObject(EmbeddedObject eo) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.topic, null);
        eo.view = v;

        int color = eo.color;
        if (color == 0)
            color = prefs.getInt("VectorTopicColor", Color.LTGRAY);
        ImageView shapeNormal = eo.view.findViewById(R.id.topicShapeNormal);
        ImageView shapeSelected = eo.view.findViewById(R.id.topicShapeSelected);
        setShape(eo, color);
        TextView text = eo.view.findViewById(R.id.topicText);
        // INVISIBLE rather than GONE keeps the label's space in the layout when the text is empty.
        text.setVisibility(eo.text.equals("") ? View.INVISIBLE : View.VISIBLE);
        text.setText(eo.text);


        // This local width shadows the view width used by the other methods; here it is the square
        // thumbnail size.
        int width = getThumbSize();
        float height = width;

        ImageButton btnMenu;
        btnMenu = eo.view.findViewById(R.id.btn_menu2);
        btnMenu.setOnClickListener(v1 -> showMenuEmbeddedObject(eo));
        ImageButton btnBack = eo.view.findViewById(R.id.btn_left2);
        btnBack.setOnClickListener(v1 -> embeddedObjectJumpBack(eo, false));
        ImageButton btnDelete = eo.view.findViewById(R.id.btn_delete2);
        btnDelete.setOnClickListener(v1 -> removeEmbeddedObjectWithConfirmation(eo));

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) width, (int) height);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
        // Starts the view one full width left of the parent's edge, so it stays off screen until
        // repaintEmbeddedObjects gives it real margins.
        lp.leftMargin = -lp.width;
        lp.rightMargin = 0;
        lp.topMargin = 0;
        lp.bottomMargin = 0;
        ((RelativeLayout) this.getParent()).addView(eo.view, lp);
        // The toolbar is 1.7 times the shape diameter, and both shape layers use the diameter
        // itself: with radius 40 that is 136 px and 80 px.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) eo.view.findViewById(R.id.topicToolbar2).getLayoutParams();
        layoutParams.width = layoutParams.height = (int) (radius * 2 * 1.7);
        layoutParams = (ViewGroup.MarginLayoutParams) shapeNormal.getLayoutParams();
        layoutParams.width = layoutParams.height = (int) (radius * 2);
        layoutParams = (ViewGroup.MarginLayoutParams) shapeSelected.getLayoutParams();
        layoutParams.width = layoutParams.height = (int) (radius * 2);

        // These sizes drive the visibility test in repaintEmbeddedObjects and the centre point
        // used for hit tests and jumps.
        eo.height = eo.width = width;
        eo.view.requestLayout();
    }

    private int getThumbSize() {
        return (int) (radius * 2 * drawingAreaRatio);
    }

    /**
     * Frees the thumbnail and hides the view. GONE serves as the unloaded marker that both this
     * early return and loadImg test.
     */
    private void unloadImg(EmbeddedObject object) {
        if (object.view.getVisibility() == View.GONE)
            return;
        ImageView topicImg = object.view.findViewById(R.id.topicImg);
        topicImg.setImageBitmap(null);
        object.view.setVisibility(View.GONE);
    }

    /**
     * Loads the thumbnail when the view is not visible or has never been loaded. Status 0 exists
     * only until the first call, so a new object loads once even if its view starts visible.
     */
    private void loadImg(EmbeddedObject object) {
        if (object.view.getVisibility() == View.VISIBLE && object.status != 0)
            return;
        int key = 4;
        int size = getThumbSize();

        final ImageView img = object.view.findViewById(R.id.topicImg);
        final ProgressBar progressBar = object.view.findViewById(R.id.topicProgress);
        if (EXPERIMENT_SVG) {
            // Set the ImageView to render with the software renderer
            img.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            key = 8;
            String filename = Utils.getFilenameSuffix(object.imgFilename, Utils.FILETYPE_SVG);
            // The SVG is parsed and rendered on the calling thread. On any failure the image is
            // hidden and the progress bar is shown instead.
            try (FileInputStream fis = new FileInputStream(new File(filename))) {
                SVG svg = SVG.getFromInputStream(fis);
                img.setImageDrawable(new PictureDrawable(svg.renderToPicture()));
            } catch (Exception e) {
                Log.e("MyApp", "Error on loading SVG " + filename);
                e.printStackTrace();
                img.setVisibility(INVISIBLE);
                progressBar.setVisibility(VISIBLE);
            }

        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            String filename = Utils.getFilenameSuffix(object.imgFilename, key);
            // The existence check runs on the calling thread, the decode runs on AsyncTask's
            // executor, and the visibility changes are posted back to the UI thread.
            if (new File(filename).exists()) {
                float dpi = ((com.dortatix.drawmindmaps.data.Topic.FavTopic) object.object).thumbDPI;
                float ratio = ((com.dortatix.drawmindmaps.data.Topic.FavTopic) object.object).thumbRatio;
                AsyncTask.execute(() -> {
                    try {
                        Utils.drawThumb3(img, size, 1, ratio, draw_map_ratio, dpi, filename, options);
                        post(() -> {
                            img.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);

                        });
                    } catch (java.lang.OutOfMemoryError e) {
                        Log.d("MyApp", "" + ((com.dortatix.drawmindmaps.data.Topic.FavTopic) object.object).ownId + " failed to load, memory error");
                        post(() -> {
                            img.setVisibility(INVISIBLE);
                            progressBar.setVisibility(VISIBLE);
                            Toast.makeText(context, "OutOfMemoryError " + e.toString(), Toast.LENGTH_LONG).show();
                        });
                    }
                });
            } else {
                Log.d("MyApp", "" + ((com.dortatix.drawmindmaps.data.Topic.FavTopic) object.object).ownId + " failed to load, missing file");
                // A missing file hides both the image and the progress bar, leaving only the shape
                // and label visible.
                img.setVisibility(INVISIBLE);
                progressBar.setVisibility(INVISIBLE);
            }
        }
        // Marked visible and loaded at once, even while the asynchronous decode is still running,
        // so repaints during loading do not start a second load.
        object.view.setVisibility(View.VISIBLE);
        object.status = 1;
    }

    /**
     * Maps a shape code to its drawable: 1 rectangle, 2 triangle, 3 inverted triangle, 4 diamond,
     * and any other value (0 included) a circle.
     */
    private int getShapeId(int shape, boolean selected) {
        if (!selected)
            switch (shape) {
                case 1:
                    return R.drawable.topic_shape_rect_normal;
                case 2:
                    return R.drawable.topic_shape_triangle_normal;
                case 3:
                    return R.drawable.topic_shape_invtriangle_normal;
                case 4:
                    return R.drawable.topic_shape_diamond_normal;
                default:
                    return R.drawable.topic_shape_circle_normal;
            }
        else
            switch (shape) {
                case 1:
                    return R.drawable.topic_shape_rect_selected;
                case 2:
                    return R.drawable.topic_shape_triangle_selected;
                case 3:
                    return R.drawable.topic_shape_invtriangle_selected;
                case 4:
                    return R.drawable.topic_shape_diamond_selected;
                default:
                    return R.drawable.topic_shape_circle_selected;
            }
    }

    /**
     * Both layers use SRC_IN so the chosen color fills only the drawable's opaque area; the
     * selected layer uses the color with brightness adjusted by -0.1.
     */
    private void setShape(EmbeddedObject object, int color) {
        ImageView shapeNormal = object.view.findViewById(R.id.topicShapeNormal);
        shapeNormal.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        shapeNormal.setImageDrawable(context.getResources().getDrawable(getShapeId(object.shape, false)));

        ImageView shapeSelected = object.view.findViewById(R.id.topicShapeSelected);
        shapeSelected.setColorFilter(Utils.adjustBrightness(color, -0.1f), android.graphics.PorterDuff.Mode.SRC_IN);
        shapeSelected.setImageDrawable(context.getResources().getDrawable(getShapeId(object.shape, true)));
    }

    /**
     * Ignores a null object. The LinkedHashMap keeps insertion order, so the dialog's item index
     * matches the key at the same position in keySet().
     */
    private void showMenuEmbeddedObject(EmbeddedObject object) {
        if (object == null) return;
        LinkedHashMap<Integer, String> menuItems = new LinkedHashMap<>();
        if (object != null) {
            menuItems.put(0x01, "Remove only here");
            menuItems.put(0x02, "Remove source too");
            menuItems.put(0x03, "Jump to source");
            menuItems.put(0x04, "Edit");
        }
        new AlertDialog.Builder(context).setTitle("Embedded object menu")
                .setItems(menuItems.values().toArray(new String[0]),
                        (dialog, which) -> {
                            switch ((int) menuItems.keySet().toArray()[which]) {
                                case 0x01:
                                    removeEmbeddedObjectWoConfirmation(object, true, false, true);
                                    break;
                                case 0x02:
                                    // Removing the source as well goes through a second
                                    // confirmation dialog; the other entries act at once.
                                    showDialog(() -> removeEmbeddedObjectWoConfirmation(object, true, true, true));
                                    break;
                                case 0x03:
                                    embeddedObjectJumpBack(object, false);
                                    break;
                                case 0x04:
                                    // Edit uses the same jump as Jump to source, but sets the
                                    // open-sketch flag in the result.
                                    embeddedObjectJumpBack(object, true);
                                    break;
                                case 0x05:
                                    com.dortatix.drawmindmaps.data.Topic.FavTopic obj = (com.dortatix.drawmindmaps.data.Topic.FavTopic) object.object;
                                    new AlertDialog.Builder(context).setTitle("Info")
                                            .setMessage("" + obj.mainId + " " + obj.ownId + " " + object.imgFilename).setPositiveButton("Ok", null).show();
                                    break;
                            }
                        }
                ).create().show();
    }

    /**
     * Jumps to the source of the current selection; does nothing when none is selected.
     */
    public void embeddedObjectJumpBack(boolean edit) {
        embeddedObjectJumpBack(selectedEmbeddedObject, edit);
    }

    /**
     * Returns the object's centre in screen coordinates together with its topic ids and the
     * current zoom as the Activity result, then finishes the Activity, so the context must be an
     * Activity.
     */
    private void embeddedObjectJumpBack(EmbeddedObject eo, boolean edit) {
        if (eo == null) return;
        com.dortatix.drawmindmaps.data.Topic.FavTopic object = (com.dortatix.drawmindmaps.data.Topic.FavTopic) eo.object;
        float bmx = absolute_to_screen(eo.x + eo.width / 2, bm_x, zoom, width);
        float bmy = absolute_to_screen(eo.y + eo.height / 2, bm_y, zoom, height);

        Activity a = (Activity) context;
        Intent returnIntent = new Intent();
        returnIntent.putExtra("EXTRA_OPEN_SKETCH", edit);
        NetworkView.RequestedPosition requestedPosition = new NetworkView.RequestedPosition(object.mainId, object.ownId, bmx, bmy, zoom);
        requestedPosition.updateIntent(returnIntent);
        a.setResult(Activity.RESULT_OK, returnIntent);
        a.finish();
    }

    /**
     * Deletes the stored record of the selection but leaves its source, and records an undo entry.
     */
    public void actionDeleteSelectedEmbeddedObject() {
        if (selectedEmbeddedObject != null) {
            removeEmbeddedObjectWoConfirmation(selectedEmbeddedObject, true, false, true);
        }
    }

    /**
     * Runs the given action only when the user presses confirm; cancel just closes the dialog.
     */
    private void showDialog(@NonNull DialogAction action) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.dlg_title_confirmation)
                .setMessage(R.string.dlg_fav_remove_src1)
                .setNegativeButton(R.string.dlg_btn_cancel, null)
                .setPositiveButton(R.string.dlg_btn_confirm, (dialog, which) -> action.action()).show();
    }

    /**
     * Neutral removes the stored record and its source, positive removes only the record, and
     * negative closes without change.
     */
    private void removeEmbeddedObjectWithConfirmation(EmbeddedObject object) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.dlg_title_confirmation)
                .setMessage(R.string.dlg_fav_remove)
                .setNeutralButton(R.string.dlg_fav_remove_src, (dialog, which) -> removeEmbeddedObjectWoConfirmation(object, true, true, true))
                .setNegativeButton(R.string.dlg_btn_close, null)
                .setPositiveButton(R.string.dlg_fav_remove_here, (dialog, which) -> removeEmbeddedObjectWoConfirmation(object, true, false, true))
                .show();
    }

    /**
     * The undo entry is recorded first, because a failed source removal later calls
     * undoManager.undo(). Clearing the selection fires the negative callback. The detached view
     * stays in the object, so restoreEmbeddedObject can attach it again.
     */
    private void removeEmbeddedObjectWoConfirmation(EmbeddedObject object, boolean removesobject, boolean removesource, boolean addundo) {
        if (addundo)
            undoManager.addAction(new UndoDeleteObject(object));
        embeddedObjects.remove(object);
        if (selectedEmbeddedObject == object) setSelectedEmbeddedObject(null);
        if (removesobject)
            ((com.dortatix.drawmindmaps.data.Topic.FavTopic) object.object)
                    .delete();
        ((ViewManager) object.view.getParent()).removeView(object.view);

        // Source removal runs off the UI thread. Every caller that sets removesource also sets
        // addundo, so on failure the posted undo has an entry to revert.
        if (removesource) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                if (!com.dortatix.drawmindmaps.data.Topic.FavTopic.removeSourceTopic(
                        (com.dortatix.drawmindmaps.data.Topic.FavTopic) object.object)) {
                    post(() -> {
                        Toast.makeText(context, R.string.error_delete_fav_topic, Toast.LENGTH_LONG).show();
                        undoManager.undo();
                    });
                }
            });
            executor.shutdown();
        }
    }

    /**
     * Puts the object back at the end of the list (so its order changes), selects it, saves its
     * record and reattaches its view with the layout params it already holds. Its position is
     * fixed by the next repaint.
     */
    private void restoreEmbeddedObject(EmbeddedObject object) {
        embeddedObjects.add(object);
        setSelectedEmbeddedObject(object);
        ((com.dortatix.drawmindmaps.data.Topic.FavTopic) object.object).save();
        ((RelativeLayout) this.getParent()).addView(object.view);
    }

    /**
     * Positions objects during an unfinished gesture. It finds the absolute point under the screen
     * origin, lets adjust_bm shift the offsets for the combined zoom, and repaints with zoom times
     * zoom_correction; for example, zoom 2 with correction 1.5 gives 3.
     */
    @Override
    protected void dynamicRepaintEmbeddedObjects(float bm_x, float bm_y, float zoom_correction) {
        float bm_resized_x = screen_to_absolute(0, this.bm_x, zoom, width);
        float bm_resized_y = screen_to_absolute(0, this.bm_y, zoom, height);
        bm_x = adjust_bm(bm_x, bm_resized_x, zoom * zoom_correction, width);
        bm_y = adjust_bm(bm_y, bm_resized_y, zoom * zoom_correction, height);
        zoom_correction *= zoom;

        repaintEmbeddedObjects(bm_x, bm_y, zoom_correction);
    }

    /**
     * Margins place each view by its top-left corner. An object counts as visible while no margin
     * is below minus its size: with view width 1080 and object width 200, left -150 is visible but
     * left -250 is unloaded.
     */
    @Override
    protected void repaintEmbeddedObjects(float bm_x, float bm_y, float zoom) {
        for (EmbeddedObject object : embeddedObjects) {
            int lw = -(int) object.width, rw = (int) object.width, th = -(int) object.height, bh = (int) object.height;
            int left = (int) absolute_to_screen(object.x, bm_x, zoom, width);
            int top = (int) absolute_to_screen(object.y, bm_y, zoom, height);
            int right = width - rw - left;
            int bottom = height - bh - top;
            // at least partly inside the view
            boolean visible = lw < left && lw < right && th < top && th < bottom;
            if (visible) {
                loadImg(object);
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) object.view.getLayoutParams();
                layoutParams.topMargin = top;
                layoutParams.leftMargin = left;
                layoutParams.rightMargin = right;
                layoutParams.bottomMargin = bottom;
                // A pivot of 0,0 keeps the top-left corner on the margin position while the view
                // scales by zoom.
                object.view.setPivotX(0);
                object.view.setPivotY(0);
                object.view.setScaleX(zoom);
                object.view.setScaleY(zoom);
                object.view.requestLayout();
            } else {
                unloadImg(object);
            }
        }
    }

    /**
     * Picks the object under the finger and updates the selection. The current selection wins when
     * it is hit, so overlapping objects do not steal it; otherwise the first hit in list order is
     * taken, and a miss clears the selection.
     */
    @Override
    protected EmbeddedObject isEmbeddedObjectDragged(float x, float y) {
        if (selectedEmbeddedObject != null && embeddedObjectNearCursor(x, y, selectedEmbeddedObject))
            return selectedEmbeddedObject;
        for (EmbeddedObject object : embeddedObjects) {
            if (embeddedObjectNearCursor(x, y, object)) {
                embeddedObjectSelect(selectedEmbeddedObject, false);
                setSelectedEmbeddedObject(object);
                embeddedObjectSelect(selectedEmbeddedObject, true);
                return selectedEmbeddedObject;
            }
        }
        embeddedObjectSelect(selectedEmbeddedObject, false);
        setSelectedEmbeddedObject(null);
        return selectedEmbeddedObject;
    }

    /**
     * Null-safe. The view is brought to the front even when deselecting, so the last touched
     * object stays on top.
     */
    private void embeddedObjectSelect(EmbeddedObject object, boolean select) {
        if (object != null) {
            object.view.bringToFront();
            View v;
            v = object.view.findViewById(R.id.topicShapeSelected);
            if (v != null)
                v.setVisibility(select ? View.VISIBLE : View.INVISIBLE);
            v = object.view.findViewById(R.id.topicToolbar2);
            if (v != null)
                v.setVisibility(select ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A hit is within radius*zoom screen pixels of the object's centre: radius 40 at zoom 1.5
     * gives a 60 px circle.
     */
    private boolean embeddedObjectNearCursor(float x, float y, EmbeddedObject object) {
        float objectX, objectY;
        objectX = absolute_to_screen(object.x + object.width / 2, bm_x, zoom, width);
        objectY = absolute_to_screen(object.y + object.height / 2, bm_y, zoom, height);
        return Math.hypot(x - objectX, y - objectY) < (radius * zoom);
    }

    /**
     * Only each object's top-left corner is tested against the view bounds. When none is inside,
     * the first object's absolute corner goes into moveToCorner; an empty list leaves it unchanged
     * and returns false.
     */
    @Override
    protected boolean checkAnyEmbeddedObjectOnScreen(PointF moveToCorner) {
        Rect boundsToLoadImage = new Rect(0, 0, width, height);
        for (EmbeddedObject object :
                embeddedObjects) {
            if (boundsToLoadImage.contains((int) absolute_to_screen(object.x, bm_x, zoom, width),
                    (int) absolute_to_screen(object.y, bm_y, zoom, height))) {
                return true;
            }
        }
        if (embeddedObjects.size() > 0) {
            moveToCorner.x = embeddedObjects.get(0).x;
            moveToCorner.y = embeddedObjects.get(0).y;
        }
        return false;
    }

    @Override
    protected EmbeddedObject getSelectedEmbeddedObject() {
        return selectedEmbeddedObject;
    }

    /**
     * Every ACTION_DOWN runs the hit test, which may change the selection. The event is consumed
     * whenever an object is selected. Moves divide the finger delta by zoom: 30 px at zoom 2 moves
     * the object by 15 units.
     */
    @Override
    protected boolean processDragEmbeddedObject(final int action, float x, float y, MotionEvent event) {
        if (event.getPointerCount() == 1 && event.getActionIndex() == 0 && action == MotionEvent.ACTION_DOWN)
            dragEmbeddedObjectAllowed = true;
        if (event.getPointerCount() > 1 && event.getActionIndex() == 0 && action == MotionEvent.ACTION_POINTER_UP)
            dragEmbeddedObjectAllowed = false;
        if (action == MotionEvent.ACTION_DOWN)
            isEmbeddedObjectDragged(x, y);
        if (getSelectedEmbeddedObject() == null) return false;
        if (dragEmbeddedObjectAllowed) {
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    last_x1 = x;
                    last_y1 = y;
                    // A double tap jumps to the source and finishes the Activity, so no long press
                    // is started for it.
                    if (detectDoubleTap(x, y)) {
                        return true;
                    }
                    startCountLongClick(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                // ACTION_UP applies the last delta too, and ends any pending long press through
                // checkStopLongClick.
                case MotionEvent.ACTION_MOVE: {
                    checkStopLongClick(action, x, y);
                    selectedEmbeddedObject.x += (x - last_x1) / zoom;
                    selectedEmbeddedObject.y += (y - last_y1) / zoom;
                    this.repaintEmbeddedObjects(bm_x, bm_y, zoom);
                    last_x1 = x;
                    last_y1 = y;
                    break;
                }
            }
        }
        return true;
    }

    /**
     * A down within the system double-tap timeout and within 1 mm of the previous down counts as a
     * double tap: with a 300 ms timeout, downs at 1000 and 1200 ms qualify. Otherwise this down
     * becomes the new first tap.
     */
    private boolean detectDoubleTap(float x, float y) {
        long time = System.currentTimeMillis();
        if (time - start_double_tap_time < ViewConfiguration.getDoubleTapTimeout()
                && Utils.calculate_distance(x, y, double_tap_start_x, double_tap_start_y) <= long_double_tap_threshold) {
            start_double_tap_time = 0;
            embeddedObjectJumpBack(selectedEmbeddedObject, false);
            return true;
        }
        start_double_tap_time = time;
        double_tap_start_x = x;
        double_tap_start_y = y;
        return false;
    }

    /**
     * Schedules the menu after the system long-press timeout and records where the press began.
     */
    private void startCountLongClick(float x, float y) {
        handler.postDelayed(mLongPressed, ViewConfiguration.getLongPressTimeout());
        long_click_start_x = x;
        long_click_start_y = y;
    }

    /**
     * Moves of up to 1 mm keep the long press pending; a larger move or lifting the finger cancels
     * it.
     */
    private void checkStopLongClick(int action, float x, float y) {
        if (Utils.calculate_distance(x, y, long_click_start_x, long_click_start_y) > long_double_tap_threshold || action == MotionEvent.ACTION_UP)
            handler.removeCallbacks(mLongPressed);
    }

    public void setSelectedCallback(Utils.ButtonCallbackListener callback) {
        selectedCallback = callback;
    }

    /**
     * The callback fires on every call, including repeated clears, so listeners see each
     * transition request.
     */
    private void setSelectedEmbeddedObject(EmbeddedObject object) {
        this.selectedEmbeddedObject = object;
        if (selectedCallback != null) {
            if (selectedEmbeddedObject != null) {
                selectedCallback.positive();
            } else {
                selectedCallback.negative();
            }
        }
    }

    /**
     * Formats the object count with the shared Utils.LCLFMT locale.
     */
    public String getInfo2() {
        return String.format(Utils.LCLFMT, "Starred topics %d", embeddedObjects.size());
    }

    /**
     * Selects the first object whose ownId equals the requested topic id and shifts the sketch
     * offsets by the gap between that object and the absolute point under the requested screen
     * position. Null or no match changes nothing.
     */
    public void selectObjectByFavTopic(NetworkView.RequestedPosition requestedPosition) {
        if (requestedPosition == null) return;
        for (EmbeddedObject eo : embeddedObjects) {
            com.dortatix.drawmindmaps.data.Topic.FavTopic object = (com.dortatix.drawmindmaps.data.Topic.FavTopic) eo.object;
            if (!object.ownId.equals(requestedPosition.topicID)) {
                continue;
            }
            embeddedObjectSelect(selectedEmbeddedObject, false);
            setSelectedEmbeddedObject(eo);
            embeddedObjectSelect(eo, true);
            bm_x += (eo.x - screenXToAbsolute(requestedPosition.x));
            bm_y += (eo.y - screenYToAbsolute(requestedPosition.y));
            invalidate();
            break;
        }
    }

    /**
     * Deferred action run by showDialog after confirmation.
     */
    interface DialogAction {
        void action();
    }

    /**
     * Holds display state in view pixels: x and y are the absolute top-left corner, width and
     * height come from addEmbeddedObject, and status is 0 until loadImg first runs, then 1.
     */
    class EmbeddedObject extends com.dortatix.drawingsketch.EmbeddedObject {
        float height;
        View view;
        float width;
        float x;
        float y;
        Object object;
        int status;
        String imgFilename;
        int color;
        int shape;
        String text;

        /**
         * Copies the record's fields once; later changes to the FavTopic reach this object only
         * where code updates both, as setSelectedShape does.
         */
        EmbeddedObject(com.dortatix.drawmindmaps.data.Topic.FavTopic fav) {
            this.x = fav.x;
            this.y = fav.y;
            this.object = fav;
            this.imgFilename = fav.imgFilename;
            this.color = fav.color;
            this.shape = fav.shape;
            this.text = fav.text;
            status = 0;
        }
    }

    /**
     * Undo reattaches and reselects the removed object. Redo removes it again, deleting its record
     * without removing the source and without adding a new undo entry.
     */
    public class UndoDeleteObject implements UndoAction {
        EmbeddedObject object;

        public UndoDeleteObject(EmbeddedObject object) {
            this.object = object;
        }

        @Override
        public void undo() {
            restoreEmbeddedObject(object);
        }

        @Override
        public void redo() {
            removeEmbeddedObjectWoConfirmation(object, true, false, false);
        }
    }

}
