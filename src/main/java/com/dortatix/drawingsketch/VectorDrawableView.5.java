package com.dortatix.drawingsketch;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;
import com.google.android.material.snackbar.Snackbar;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class VectorDrawableView extends View {

    protected boolean EXPERIMENT_SVG;
    protected UndoManager undoManager;
    protected int width;
    protected int height;
    private int deviceDpi;
    protected Context context;
    protected float bm_x;
    protected float bm_y;
    protected float zoom = 1;
    private int drawingDpi;
    protected float radius;
    protected float draw_map_ratio;
    protected float density_scale;
    private Layer activeLayer;
    private String debug_text1 = "";
    private long debug_update_delay;
    private int pen_width;
    private LayersLayout layersPanel;
    private Bitmap screen_bm = null;
    private Canvas screen_canvas;
    private boolean loadDeferred = false;
    private RectF selectionRect;
    private List<Stroke> selectedStrokes;
    private List<Layer> vectorData;
    private Utils.ButtonCallbackListener pasteCallback;
    protected SharedPreferences prefs;
    private String drawingName = "points";
    private int backgroundPattern;
    private boolean individualBackgroundPattern;
    private int display_debug_info;
    private int debugRenderer;
    private boolean debugDrawStrokeRects;
    private boolean invertedColors;
    private boolean saveDrawingNameInAnyCase;
    private boolean staticGrid;
    private Paint paintEraser;
    private Paint paint_debug_line;
    private Paint paint_grid_line;
    private Paint paint_path;

    /**
     * Renders a thumbnail (and optionally an SVG) from files alone, without a view. Both the
     * suffix-2 and suffix-1 files must exist. Any exception is logged and not rethrown.
     */
    private static void batchGenerateOneThumb(String name, int size, Paint paint, float drawMapRatio, boolean export_SVG) {
        try {
            String thumbnailFile = Utils.getFilenameSuffix(name, 4);
            String svgFile = Utils.getFilenameSuffix(name, 8);
            String layoutFile = Utils.getFilenameSuffix(name, 2);
            String vectorFile = Utils.getFilenameSuffix(name, 1);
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
            // Device DPI relative to the 160 dpi baseline: a layout saved at 320 dpi gives sDpi 2.
            float sDpi = ((float) layout.lastDeviceDpi) / 160f;
            float zoom = layout.zoom;
            float zoomedBmX = layout.x * sDpi;
            float zoomedBmY = layout.y * sDpi;

            List<Layer> data = loadVectorFile(name);
            multiplyCoords(data, sDpi);

            // With drawMapRatio 2, size 200 and zoom 1: preview_zoom is 0.5, remove_offset is 50
            // and zoomed_size is 50.
            float preview_zoom = zoom * (1f / drawMapRatio);
            float remove_offset = (1 - 1f / drawMapRatio) * size / 2;
            float zoomed_size = 1f / drawMapRatio * size / 2;
            float bm_x = zoomedBmX + remove_offset;
            float bm_y = zoomedBmY + remove_offset;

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
     * Also true when there are no layers.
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

    public void load(String currentDrawingName) {
        preloadByName(currentDrawingName);
        loadStep2();
    }

    public void preloadByName(String currentDrawingName) {
        drawingName = currentDrawingName;
        loadMain();
    }

    public void preloadLast(IGiveNewName giveNewName) {
        // With a null giveNewName, drawingName stays unchanged. Otherwise it becomes the stored
        // last drawing, or the fresh name when none is stored.
        if (giveNewName != null)
            drawingName = prefs.getString("lastDrawing", giveNewName.newName());
        loadMain();
    }

    private void loadMain() {

        // A width of 0 means the view has not been measured. Only loadDeferred is set and nothing
        // is loaded.
        if (width == 0) { // view not measured yet
            loadDeferred = true;
            return;
        }

        Log.d("MyApp3", "loadMain " + drawingName);
        log("Load3 start", false);

        try {
            final ScreenLayout sl = loadScreenLayout(drawingName);
            zoom = sl.zoom;
            bm_x = sl.x * density_scale;
            bm_y = sl.y * density_scale;
            drawingDpi = sl.drawingDpi;

            if (individualBackgroundPattern) {
                backgroundPattern = gridStrToInt(sl.grid);
            }

            vectorData = loadVectorFile(drawingName);

            // Loaded coordinates are at native DPI and are scaled to this device in place. With
            // density_scale 2, a stored x of 150 becomes 300, and pressure p is scaled the same
            // way.
            multiplyCoords(vectorData, density_scale);  // bring coordinates to the device DPI level
            // The previous active layer belongs to the replaced vectorData, so it is dropped
            // before the posted task selects sl.selectedLayer.
            activeLayer = null;

            // The UI-side updates are posted to the view's queue, so they run on the UI thread
            // after this method returns, with vectorData already replaced.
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
            clear(drawingName);
            return;
        }

        debug_text1 = "Load " + log("Load3 medium", true);
        log("Load3 end", true);
    }

    /**
     * Scales x, y and pressure p of every point in place, with no copy. Calling it with s and then
     * 1/s restores the values up to float rounding. An empty list is left untouched.
     */
    private static void multiplyCoords(List<Layer> vectorData, float density_scale) {
        for (Layer layer : vectorData) {
            for (Stroke stroke : layer.strokes) {
                for (StrokePoint point : stroke.points) {
                    point.x *= density_scale;
                    point.y *= density_scale;
                    point.p *= density_scale;
                }
            }
        }
    }

    private void init_bitmap() {
        if (screen_bm == null) {
            screen_bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            screen_canvas = new Canvas(screen_bm);
        }
        this.invalidate();
    }

    /**
     * Returns true at the first segment of a visible stroke that crosses the padded screen rect.
     * Hidden layers and single-point strokes never count.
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
     * Uses the first point of the first stroke on the active layer. retval is left unchanged when
     * the layer or that stroke is empty.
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

    private void renderV2(Canvas canvas, boolean clear_background, Rect rectScreen) {

        //region update_screen_work
        log("Update screen start", false);
        if (canvas != null) {

            if (clear_background) {
                canvas.drawRect(rectScreen, paintEraser);

                // With staticGrid set, the grid is not redrawn on every render.
                if (!staticGrid) {
                    drawBackgroundGrid(canvas, bm_x, bm_y, zoom, rectScreen, backgroundPattern, width, height, context, paint_grid_line);
                }
            }

            if (debugRenderer != 0) {
                switch (debugRenderer) {
                    case 5:
                    case 6:
                        // Inverted colors apply only when the background is being cleared.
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
                renderFull(canvas, clear_background, rectScreen, vectorData, bm_x, bm_y, zoom, width, height, paint_path);
            }
        }
        debug_update_delay = log("Update screen end", true);
        //endregion
    }

    /**
     * Joins the centres of successive stroke rects with lines, and outlines each rect and a 20 px
     * circle at its centre.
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
        // Maps absolute to screen coordinates as x*zoom + bm_x + width/2. With zoom 2, bm_x 10 and
        // width 1000, x 100 lands at 710. width/2 is integer division, so a width of 1081 gives
        // 540.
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
                // Strokes with fewer than two points have no segment and are never drawn.
                if (stroke.points.size() > 1) {
                    int color = Utils.getColor(stroke.c, false);
                    StrokePoint pPrevious = stroke.points.get(0);
                    matrix.mapPoints(pt1, new float[]{pPrevious.x, pPrevious.y});
                    float p1 = pPrevious.p;

                    for (int index = 1; index < stroke.points.size(); index++) {
                        StrokePoint point = stroke.points.get(index);
                        matrix.mapPoints(pt2, new float[]{point.x, point.y});
                        float p2 = point.p;
                        // Segments outside rectScreen are skipped, but pt1 and p1 still advance,
                        // so the next visible segment starts at the correct point.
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

    //region public class ScreenLayout
    public class ScreenLayout { // screen state
        public float x;
        public float y;
        public float zoom;
        public int drawingDpi;
        public int lastDeviceDpi;
        public String grid;
        public int selectedLayer;
    }
    //endregion

    public String generateSVG(List<Layer> vectorData, RectF svgRect) { // absolute coordinates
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
                    data += String.format(Utils.LCLFMT, "     <path stroke=\"%s\" stroke-width=\"%f\" fill=\"none\" d=\"", Utils.colorToHtml(stroke.c), stroke.w);
                    // The first point is always written as the path start, whatever the stride
                    // below.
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

    @NonNull
    private static RectF getScreenRectAbsolute(float bm_x, float bm_y, float zoom, int width, int height) {
        // The screen corners are mapped back to absolute coordinates, giving the drawing area
        // currently in view.
        return new RectF(screen_to_absolute(0, bm_x, zoom, width),
                screen_to_absolute(0, bm_y, zoom, height),
                screen_to_absolute(width, bm_x, zoom, width),
                screen_to_absolute(height, bm_y, zoom, height));
    }
    @NonNull
    private RectF getTopicRectAbsolute() {
        // A square of side 4*radius*draw_map_ratio centred on the screen, converted to absolute
        // coordinates.
        return new RectF(screen_to_absolute(width / 2 - radius * 2 * draw_map_ratio, bm_x, zoom, width),
                screen_to_absolute(height / 2 - radius * 2 * draw_map_ratio, bm_y, zoom, height),
                screen_to_absolute(width / 2 + radius * 2 * draw_map_ratio, bm_x, zoom, width),
                screen_to_absolute(height / 2 + radius * 2 * draw_map_ratio, bm_y, zoom, height));
    }
    public void saveSVG() {
        File output = Utils.getOutputDir();
        String svgfilename = new SimpleDateFormat("yy-MM-dd_HH-mm-ss").format(new Date()) + ".svg";
        File svgfile = new File(output, svgfilename);
        generateSVG2(svgfile, vectorData, getScreenRectAbsolute(bm_x, bm_y, zoom, width, height));
        Toast.makeText(context, String.format(Utils.LCLFMT,"svg [%s] saved", svgfile.getAbsolutePath()), Toast.LENGTH_LONG).show();
    }
    public void saveTopicSVG(String drawingName, List<Layer> vectorData) {    // experimental
        String svgTopicFilenameSuffix = Utils.getFilenameSuffix(drawingName, 8);
        File svgTopicFile = new File(svgTopicFilenameSuffix);
        generateSVG2(svgTopicFile, vectorData, getScreenRectAbsolute(bm_x, bm_y, zoom, width, height));
    }
    public void savePDF() {

        // PdfDocument exists only from API 19.
        if (Build.VERSION.SDK_INT >= 19) {
            File output = Utils.getOutputDir();

            String filename = new SimpleDateFormat("yy-MM-dd_HH-mm-ss").format(new Date()) + ".pdf";
            File file = new File(output, filename);

            try {
                PdfDocument document = new PdfDocument();

                // create a page description
                PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(width, height, 1).create();

                // start a page
                PdfDocument.Page page = document.startPage(pageInfo);
                Canvas canvas = page.getCanvas();

                // Background is not cleared, so the page gets no eraser fill and no grid.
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
            }

            Snackbar.make(this, "PDF " + filename + " saved", Snackbar.LENGTH_LONG).setAction("Open", v -> {
                File file_to_open = new File(file.getAbsolutePath());
                Uri path;

                if (Build.VERSION.SDK_INT >= 24)
                    path = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file_to_open);
                else
                    path = Uri.fromFile(file_to_open);

                // NEW_TASK is set because the context is not necessarily an Activity.
                Intent pdfOpenIntent = new Intent().setAction(Intent.ACTION_VIEW).setDataAndType(path, "application/pdf").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(Intent.createChooser(pdfOpenIntent,"Complete Action using.."));
            }).show();

        } else {
            Toast.makeText(context, "Printing PDFs is not available before KitKat", Toast.LENGTH_LONG).show();
        }
    }
    public interface IGiveNewName {
        String newName();
    }

    public void copy() {
        // Does nothing without a selection. The rect is stored in absolute coordinates so a paste
        // does not depend on the current pan or zoom. The clipboard is emptied first so it holds
        // only this copy.
        if (selectedStrokes.size() > 0) {
            Utils.clipboardSelectionRect = screenToAbsolute(selectionRect);
            Utils.clipboardStrokes.clear();

            extractSelection(selectedStrokes, Utils.clipboardStrokes, false);
            fix_drag_selection();
            if (pasteCallback != null)
                pasteCallback.positive();
            renderScreen();
            Toast.makeText(context, "Copy", Toast.LENGTH_SHORT).show();
        }
    }

    public void save(boolean toFiles) {
        fix_drag_selection();
        boolean vectorDataUpdated = saveMain();

        // lastDrawing is updated only when saveMain wrote the drawing, or when the preference
        // forces it.
        if (saveDrawingNameInAnyCase || vectorDataUpdated)
            prefs.edit().putString("lastDrawing", drawingName).apply();
    }

    public boolean saveMain() {
        File input_vectorFile = new File(Utils.getFilenameSuffix(drawingName, 2));

        // A drawing whose suffix-2 file does not exist yet and that has no strokes is not written
        // at all.
        if (!input_vectorFile.exists() && isSketchEmpty())       // do not save
            return false;

        log("Save3 start", false);

        // Until the screen bitmap exists, nothing is written and false is returned, so save()
        // records lastDrawing only when saveDrawingNameInAnyCase is set.
        if (screen_bm == null)
            return false;

        String thumbnailFilenameSuffix = Utils.getFilenameSuffix(drawingName, 4);

        Utils.createParentDir(thumbnailFilenameSuffix);
        // The thumbnail is the view shrunk by draw_map_ratio. A 1080x1920 view with ratio 2 gives
        // a 540x960 bitmap.
        float zoom_change = 1f / draw_map_ratio;
        Bitmap preview_bm = Bitmap.createBitmap((int) (width * zoom_change), (int) (height * zoom_change),
                Bitmap.Config.ARGB_8888);
        Canvas finalCanvas = new Canvas(preview_bm);

        // zoom_thumb changes bm_x, bm_y and zoom for the thumbnail render. They must be restored
        // before the ScreenLayout below is filled, or the saved layout would hold the thumbnail
        // view instead of the user's view.
        float store_bm_x = bm_x;
        float store_bm_y = bm_y;
        float store_zoom = zoom;
        zoom_thumb();

        renderV2(finalCanvas,
                false,
                getScreenRect());
        bm_x = store_bm_x;
        bm_y = store_bm_y;
        zoom = store_zoom;

        saveBitmap(preview_bm, thumbnailFilenameSuffix);


        ScreenLayout sl = new ScreenLayout();
        // The position is stored divided by density_scale, the inverse of the scaling applied on
        // load, so the layout is device independent.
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

        AsyncTask.execute(() -> {
            try {
                // The vector file keeps coordinates at native DPI, so points are divided by
                // density_scale before writing and multiplied back afterwards. With density_scale
                // 2, an in-memory x of 300 is written as 150 and is 300 again once the write
                // returns.
                multiplyCoords(vectorData, 1f / density_scale);   // return coordinates to native DPI
                saveVectorFile(drawingName, vectorData);
                multiplyCoords(vectorData, density_scale);          // bring back to current DPI

                if (EXPERIMENT_SVG) {
                    saveTopicSVG(drawingName, vectorData);
                }
            } catch (Exception e) {
                Log.d("MyApp", "Save VectorFile error " + e.toString());
            }
        });

        log("Save3 end", true);
        return true;
    }

    public static void batchGenerateThumbs(Context context, String currentDrawingName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The radius defaults to 20 mm. density_scale here is pixels per millimetre, not the field
        // of the same name.
        double circle_radius_mm = Utils.StrToFloat(prefs.getString("CircleRadius", "20"), 20f);   // millimeters
        double density_scale = Utils.convertMmToPixel(context, 1);
        double circle_radius = density_scale * circle_radius_mm;    // pixels
        float draw_map_ratio = Utils.StrToFloat(prefs.getString("DrawMapRatio", "2"), 2);
        float topic_ratio = Utils.StrToFloat(prefs.getString("DrawingAreaRatio", "2.5"), 2.5f);
        boolean export_SVG = prefs.getBoolean("ExperimentalSVG", false);

        // A 100 px radius with topic_ratio 2.5 and draw_map_ratio 2 gives 100*2*2.5/2 = 250 px.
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

    public static void drawBackgroundGrid2(Context context, Canvas canvas, int gridWidth, int gridHeight) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int pattern = Utils.StrToInt(prefs.getString("BackgroundPattern", "0"), 0);

        Paint paint_grid = new Paint() {{
            setColor(prefs.getInt("DefaultColor", context.getResources().getColor(R.color.backgroundGridColor)));
            setStyle(Style.STROKE);
            setStrokeWidth(2f);
            setAntiAlias(true);
        }};

        // The grid is drawn with zero offset and zoom 1, covering the whole gridWidth x gridHeight
        // area.
        drawBackgroundGrid(canvas, 0, 0, 1, new Rect(0, 0, gridWidth, gridHeight), pattern, gridWidth, gridHeight, context, paint_grid);
    }
}
