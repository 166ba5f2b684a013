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
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VectorDrawableView2 extends View {
    /**
     * These fields are read and written by gson under their names, so renaming one changes the
     * layout file format.
     */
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

    protected UndoManager undoManager;
    private RectF selectionRect;
    private List<Stroke> selectedStrokes;
    private List<Layer> vectorData;
    private Utils.ButtonCallbackListener pasteCallback;
    private Layer activeLayer;
    protected SharedPreferences prefs;
    private boolean saveDrawingNameInAnyCase;
    private LayersLayout layersPanel;
    private Bitmap sketchBitmap;
    private android.graphics.Canvas sketchCanvas;
    private Bitmap screen_bm = null;
    private Canvas screen_canvas;

    protected Context context;
    protected float radius;
    protected float density_scale;
    protected float draw_map_ratio;
    protected boolean EXPERIMENT_SVG;
    /**
     * Shared by the static load and save helpers, so it must be set up before any of them runs.
     */
    private static Kryo kryo;

    private int color_background;
    private int display_debug_info;
    protected Matrix matrixFine;
    protected float bm_x;
    protected float bm_y;
    protected float zoom = 1.0F;
    protected int width;
    protected int height;
    private String drawingName = "points";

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
        // A new ARGB_8888 bitmap is transparent, so the background colour is painted before the
        // strokes.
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
        // ratio2 is the inverse of the map ratio. With draw_map_ratio 2, zoom halves, and the zoom
        // centre becomes (width/4, height/4).
        float ratio2 = 1 / draw_map_ratio;
        // width and height are ints, so these centres are truncated. For example, width 1081 gives
        // 540.
        float center_x = width / 2;
        float center_y = height / 2;
        bm_x = bm_x - center_x + center_x*ratio2;
        bm_y = bm_y - center_y + center_y*ratio2;
        zoom_with_center(width*ratio2/2f, height*ratio2/2f, zoom*ratio2);
    }

    private void zoom_with_center(float zoom_center_x, float zoom_center_y, float new_zoom) {
        // The absolute point under the zoom centre is taken with the old zoom before zoom is
        // replaced. adjust_bm then derives the offsets from that point and the new zoom.
        float x_scaled = screen_to_absolute(zoom_center_x, bm_x, zoom, width);
        float y_scaled = screen_to_absolute(zoom_center_y, bm_y, zoom, height);
        bm_x = adjust_bm(zoom_center_x, x_scaled, new_zoom, width);
        bm_y = adjust_bm(zoom_center_y, y_scaled, new_zoom, height);
        zoom = new_zoom;
    }

    public static ScreenLayout loadScreenLayout(String drawingName) throws IOException {
        String filenameOnDisk = Utils.getFilenameSuffix(drawingName, 2);
        final BufferedReader reader = new BufferedReader(new FileReader(filenameOnDisk));
        ScreenLayout layout = Utils.gson.fromJson(reader, ScreenLayout.class);
        return layout;
    }

    private static void saveScreenLayout(String drawingName, ScreenLayout layout) throws IOException {
        String filenameOnDisk = Utils.getFilenameSuffix(drawingName, 2);
        Writer writer = new FileWriter(filenameOnDisk);
        Utils.gson.toJson(layout, writer);
        writer.close();
    }

    private static List<Layer> loadVectorFile(String drawingName) throws FileNotFoundException {
        String filenameOnDisk = Utils.getFilenameSuffix(drawingName, 1);
        Input input = new Input(new FileInputStream(filenameOnDisk));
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
        // The header is the first 14 bytes of the stored byte array: "VectorData" plus a
        // four-character version. Only "0002" holds a list of layers; anything else is read as one
        // flat list of strokes.
        if (bufferAscii.substring(10, 14).equals("0002")) {
            // new way - list of layers
            list = kryo.readObject(input, ArrayList.class);
            // A layered file with no layers still loads with one empty layer, so index 0 always
            // exists for setActiveLayer(0).
            if (list.size() == 0) {
                list.add(new Layer());
            }
        } else {
            // Older single-list files become exactly one layer holding all their strokes.
            final List<Stroke> strl = kryo.readObject(input, ArrayList.class);
            // switch to list of layers
            list = new ArrayList<>();
            Layer lx = new Layer();
            list.add(lx);
            // backward-compatibility
            lx.strokes.addAll(strl);
        }
        input.close();
        return list;
    }

    private static void saveVectorFile(String drawingName, List<Layer> list) throws IOException {
        String filenameOnDisk = Utils.getFilenameSuffix(drawingName, 1);
        RandomAccessFile raf = new RandomAccessFile(filenameOnDisk, "rw");
        Output output = new Output(new FileOutputStream(raf.getFD()));
        // "0002" is written only when there is more than one layer. A single-layer drawing is
        // stored in the older stroke-list form, and loadVectorFile turns it back into one layer.
        final String version = list.size() > 1 ? "0002" : "0001";
        String bufferAscii = "VectorData" + version;
        byte[] bufferHeader = bufferAscii.getBytes("US-ASCII");
        // The header sits in a 128-byte array. Only its first 14 bytes are read back.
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
        output.close();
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
        // These locals shadow the view's fields, so the SVG uses the offsets of r alone. The
        // top-left corner of r becomes the SVG origin.
        float bm_x = -r.left;
        float bm_y = -r.top;

        final String svgHeader = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"%f\" height=\"%f\">\n";
        String svgFooter = "</svg>\n";
        String s = String.format(Utils.LCLFMT, svgHeader, width, height);
        for (Layer layer : layersList) {
            if (layer.visible == false) {continue;}
            for (Stroke st : layer.strokes) {
                // Hidden layers and strokes with fewer than two points produce no path.
                if (st.points.size() <= 1) {continue;}
                StrokePoint prev = st.points.get(0);
                // After the first point only odd indices are written. For example, five points
                // give M p0 L p1 L p3, and p2 and p4 (the last one) are left out.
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
        String filenameSvgOnDisk = Utils.getFilenameSuffix(drawingName, 8);
        generateSVG2(new File(filenameSvgOnDisk), vectorData2, getScreenRectAbsolute(bm_x, bm_y, zoom, width, height));
    }

    public void savePDF() {
        // PdfDocument exists only from API 19 (KitKat).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File path = Utils.getOutputDir();
            String sDateTime = new SimpleDateFormat("yy-MM-dd_HH-mm-ss").format(new Date());
            String filename = sDateTime + ".pdf";
            File file = new File(path, filename);
            try {
                PdfDocument document = new PdfDocument();
                // The page is the view's size, with one pixel mapped to one PDF point.
                PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(width, height, 1).create();
                PdfDocument.Page page = document.startPage(pageInfo);
                // The background goes onto the page first, then the visible strokes over it.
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
        // An empty selection does nothing.
        if (selectedStrokes.size() > 0) {
            Utils.clipboardSelectionRect = screenToAbsolute(this.selectionRect);
            // The clipboard is cleared first, so a copy replaces the previous contents rather than
            // adding to them.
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
        // The drawing is remembered as the last one when it was written, or whenever
        // saveDrawingNameInAnyCase is set.
        if (saveDrawingNameInAnyCase || ok) {
            prefs.edit().putString("lastDrawing", drawingName).apply();
        }
    }

    public boolean saveMain() {
        String filenameOnDisk1 = Utils.getFilenameSuffix(drawingName, 2);
        // A drawing that has never had a layout file and has no strokes is not written, and false
        // is returned.
        if (!new File(filenameOnDisk1).exists()) {
            if (isSketchEmpty()) {
                return false;
            }
        }

        log("Save3 start", false);

        // screen_bm is created in init_bitmap, so nothing is saved before the view has set up its
        // bitmaps.
        if (screen_bm == null) {
            return false;
        }

        try {
            // The file holds coordinates divided by density_scale and the loader multiplies them
            // back. The in-memory data is scaled back straight after writing, so the two calls
            // must stay paired. For example, with density_scale 10, a point at x=300 is stored as
            // 30.
            multiplyCoords(vectorData, 1.0f / density_scale);
            saveVectorFile(drawingName, vectorData);
            multiplyCoords(vectorData, density_scale);

            if (EXPERIMENT_SVG) {
                saveTopicSVG(drawingName, vectorData);
            }
        } catch (Exception e) {
            Log.d("MyApp", "Save VectorFile error " + e.toString());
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

        // radius is in pixels here (mm times px per mm). For example, 20 mm at 10 px/mm gives 200
        // px, and deviceWidth = 200 * 2 * 2.5 / 2 = 500.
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
            String filenameOnDiskThumb = Utils.getFilenameSuffix(drawingName, 4);
            String filenameOnDiskSvg = Utils.getFilenameSuffix(drawingName, 8);
            String filenameLayout = Utils.getFilenameSuffix(drawingName, 2);
            String filenameVector = Utils.getFilenameSuffix(drawingName, 1);

            // A missing layout or vector file only logs and returns. Any other failure is logged
            // and not rethrown, so one bad drawing does not stop the caller.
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
            // lastDeviceDpi / 160 rebuilds the scale the drawing was saved with. For example, 480
            // dpi gives 3.0, so stored x=100 becomes 300 px. The layout offsets are scaled the
            // same way.
            float density_scale = screenLayout.lastDeviceDpi / 160f;


            float scale = screenLayout.zoom;
            float bm_x = screenLayout.x * density_scale;
            float bm_y = screenLayout.y * density_scale;
            final List<Layer> vectorData = loadVectorFile(drawingName);
            multiplyCoords(vectorData, density_scale);
            {
                // This repeats zoom_thumb for a square view of side deviceWidth. With
                // draw_map_ratio 2 and deviceWidth 500, the offsets move by 125, and zoom halves
                // about the point (125, 125).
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

    /**
     * A drawing with no layers at all also counts as empty.
     */
    private boolean isSketchEmpty() {
        for (Layer layer : vectorData) {
            if (layer.strokes.size() > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * An empty file name or a null bitmap is skipped without any message.
     */
    private static void saveBitmap(Bitmap bitmap, String imageFile) {
        if (imageFile.compareTo("") == 0) {
            return;
        }
        if (bitmap == null) {
            return;
        }

        try {
            FileOutputStream out = new FileOutputStream(imageFile);
            // PNG is lossless, so the quality value 90 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
        } catch (FileNotFoundException e) {
            Log.e("MyApp", "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.e("MyApp", "Error accessing file: " + e.getMessage());
        }
    }


    private String debug_text1 = "";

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
            // newName() is called even when a last drawing is stored, because it is evaluated as
            // the default. With a null onMissing, the current drawingName is kept.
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
            // This drops any layer from the previous drawing before setActiveLayer(0) picks one
            // from the newly loaded data.
            activeLayer = null;

            final VectorDrawableView2 view = this;
            // Undo, layer selection and the redraw are posted to run later on the UI thread, after
            // the new data is in place.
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
            // A failed load starts an empty drawing under the same name. The offsets are then read
            // again from matrixFine.
            clear(drawingName);
            retrieveMatrixValues();
            return;
        }
        debug_text1 = "Load " + log("Load3 medium", true);

        log("Load3 end", true);
    }

    protected void retrieveMatrixValues() {
        float[] mVals = new float[9];
        // Only MSCALE_X is read as zoom, so the matrix is expected to scale x and y equally.
        matrixFine.getValues(mVals);
        bm_x = mVals[Matrix.MTRANS_X];
        bm_y = mVals[Matrix.MTRANS_Y];
        zoom = mVals[Matrix.MSCALE_X];
    }

    /**
     * This scales in place, including p, so calling it twice compounds the factor.
     */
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

        // The bitmaps are created only once, at the view size of the first call. Later calls keep
        // them.
        if (screen_bm == null) {
            screen_bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            screen_canvas = new Canvas(screen_bm);
            sketchBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            sketchCanvas = new Canvas(sketchBitmap);
        }

        log("Init bitmap end");
        invalidate();
    }

    /**
     * This returns true if any segment of a visible stroke crosses the screen, tested in screen
     * coordinates. Single-point strokes never count.
     */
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

    /**
     * centerScreen is set to the first point of the first stroke of the active layer. It is left
     * unchanged when that layer or stroke is empty.
     */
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
}
