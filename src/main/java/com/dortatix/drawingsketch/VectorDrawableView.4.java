package com.dortatix.drawingsketch;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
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
import java.util.ArrayList;
import java.util.List;

public class VectorDrawableView extends View {
    private static Kryo kryo;
    private Paint paint_path;
    private int deviceDpi;
    protected float bm_x;
    protected float bm_y;
    protected float zoom = 1.0f; //scales
    protected int width;
    protected int height;
    protected Context context;

    private int display_debug_info;
    Bitmap selection_bm = null;
    //drawing related
    private Canvas screen_canvas;
    private int drawingDpi;
    private List<Stroke> selectedStrokes;
    private List<Layer> vectorData;
    private int color_background;
    private String drawingName = "points";
    private RectF selectionRect;
    private boolean selectionRectEmpty;
    private Utils.ButtonCallbackListener selectionClearCallback;
    private Utils.ButtonCallbackListener cutCallback;
    private Utils.ButtonCallbackListener pasteCallback;
    private int color_debug;
    protected UndoManager undoManager;
    private LayersLayout layersPanel;
    protected float draw_map_ratio;

    private void extractStrokesFromRect(RectF rectF, boolean full) {
        Rect rect = new Rect();
        rectF.round(rect);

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
                        if (full) {
                            break;
                        }
                    }
                    prevX = currentX;
                    prevY = currentY;
                }

                // In full mode every segment must cross the rectangle. Otherwise one crossing
                // segment is enough. Strokes with fewer than two points are never selected.
                if (all || (any && !full)) {
                    selectedStrokes.add(stroke);
                    // The stroke is removed at index i and i is not advanced, because the next
                    // stroke shifts into slot i.
                    layer.strokes.remove(i);
                    continue;
                }
            }
            i++;
        }

        if (selectedStrokes.size() == 0) {
            Toast.makeText(context, "Nothing selected", Toast.LENGTH_LONG).show();
        } else {
            // In partial mode the caller's rectangle is grown in place to the screen bounds of the
            // picked strokes, because they may reach past the dragged area.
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

    private void saveSelectionBitmap(RectF rectF) {
        int width = (int) (rectF.right - rectF.left);
        int height = (int) (rectF.bottom - rectF.top);
        // The size is truncated to whole pixels. A zero or negative size returns early and leaves
        // the previous bitmap as it was.
        if (width <= 0 || height <= 0) {
            return;
        }
        try {
            selection_bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(selection_bm);
            // The offsets move the selection's top-left corner to the bitmap origin. The strokes
            // are drawn in the debug colour.
            drawSelectedStrokes(canvas, true, -rectF.left, -rectF.top);
        } catch (OutOfMemoryError e) {
            Toast.makeText(context, "Selection is too large? Memory error: " + e.toString(), Toast.LENGTH_LONG).show();
        } catch (Exception e2) {
            Toast.makeText(context, "Selection is too large? Other: " + e2.toString(), Toast.LENGTH_LONG).show();
        }
    }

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
                    // Each segment runs from the previous point's pressure to the current point's
                    // pressure.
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

    private void transformSelectedStrokes(Matrix matrix) {
        for (Stroke stroke : selectedStrokes) {
            // Points are flattened into x,y pairs for Matrix.mapPoints. The matrix acts on drawing
            // coordinates, not screen coordinates.
            float[] points = new float[stroke.points.size() * 2];
            for (int i = 0; i < stroke.points.size(); i++) {
                StrokePoint point = stroke.points.get(i);
                points[i * 2] = point.x;
                points[i * 2 + 1] = point.y;
            }
            matrix.mapPoints(points);
            for (int i = 0; i < stroke.points.size(); i++) {
                StrokePoint point = stroke.points.get(i);
                point.x = points[i * 2];
                point.y = points[i * 2 + 1];
            }
        }
    }

    public void clearSelection() {
        // The undo entry is recorded before the selection is emptied.
        undoManager.addAction(new UndoClearSelection(selectionRect, selectedStrokes));
        // clear selection should delete temporary strokes
        selectedStrokes.clear();
        // This loop exits at once, because the list was just cleared. fix_drag_selection then only
        // resets the buttons, the bitmap and the rectangle.
        while (selectedStrokes.size() > 0) {
            selectedStrokes.remove(0);
        }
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

    /**
     * Serialised with Gson. Renaming a field changes the stored key, and older layout files then
     * stop filling it.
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

    public class UndoCut implements UndoAction {
        private final RectF selectionRect;
        private final Layer layer;

        UndoCut(Layer layer, List<Stroke> strokes, RectF selectionRect) {
            this.layer = layer;
            // Copied so that later edits to the live selection rectangle do not move this entry.
            this.selectionRect = new RectF(selectionRect);
        }

        @Override
        public void undo() {
            // Undo re-selects the same area on the recorded layer and pastes it back. It passes
            // false so that replaying does not add new undo entries.
            makeSelection(layer, selectionRect, selectionHardMode);
            paste(false);
        }

        @Override
        public void redo() {
            setActiveLayer(layer);
            cut(false);
        }
    }

    public class UndoPaste implements UndoAction {
        private RectF selectionRect;
        private final Layer layer;

        UndoPaste(Layer layer, List<Stroke> strokes, RectF selectionRect) {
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

        public void updateSelectionRect(RectF selectionRect) {
            this.selectionRect = new RectF(selectionRect);
        }
    }

    public void cut() {
        // A non-empty clipboard is overwritten only after confirmation. Choosing "No" leaves both
        // the clipboard and the selection untouched.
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

    private void cut(boolean addToUndo) {
        if (selectedStrokes.size() > 0) {
            if (addToUndo) {
                undoManager.addAction(new UndoCut(getActiveLayer(), selectedStrokes, selectionRect));
            }

            // The clipboard rectangle is kept in drawing coordinates, so a paste after panning or
            // zooming still maps it correctly.
            Utils.clipboardSelectionRect = screenToAbsolute(selectionRect);
            Utils.clipboardStrokes.clear();
            // The selected strokes are moved into the clipboard, which leaves the selection empty.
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

    private void paste(boolean addToUndo) {
        if (Utils.clipboardStrokes.size() > 0) {
            UndoPaste undoPaste = null;
            if (addToUndo) {
                undoPaste = new UndoPaste(getActiveLayer(), Utils.clipboardStrokes, Utils.clipboardSelectionRect);
                undoManager.addAction(undoPaste);
            }

            // Any current selection is put back onto the layer before the clipboard strokes take
            // its place.
            fix_drag_selection();
            // The strokes are moved, not copied, so the clipboard is empty after one paste.
            moveStrokes(Utils.clipboardStrokes, selectedStrokes, true);
            selectionRect = absoluteToScreen(Utils.clipboardSelectionRect);
            Utils.clipboardSelectionRect.setEmpty();
            selectionRectEmpty = false;
            // This centres the selection on the view. With width 1000 and a rectangle from 100 to
            // 300, the centre is 200, so the shift is 500 - 200 = 300.
            shiftSelection(width / 2 - (selectionRect.left + (selectionRect.right - selectionRect.left) / 2), height / 2 - (selectionRect.top + (selectionRect.bottom - selectionRect.top) / 2));
            // The undo entry is given the rectangle after centring, in drawing coordinates, so
            // undo and redo act on the pasted position.
            if (addToUndo) {
                // undoPaste is non-null here, because it is created under the same addToUndo
                // condition.
                undoPaste.updateSelectionRect(screenToAbsolute(selectionRect));
            }
            saveSelectionBitmap(selectionRect);
            feedbackSelectionButtons();

            if (pasteCallback != null) {
                pasteCallback.negative();
            }

            setModeHard(3);
            renderScreen();
        }
    }

    private void calculateSelectionRect() {
        selectionRect.left = Float.POSITIVE_INFINITY;
        selectionRect.top = Float.POSITIVE_INFINITY;
        selectionRect.right = Float.NEGATIVE_INFINITY;
        selectionRect.bottom = Float.NEGATIVE_INFINITY;

        for (Stroke stroke : selectedStrokes) {
            for (StrokePoint point : stroke.points) {
                float currentX = absolute_to_screen(point.x, bm_x, zoom, width);
                float currentY = absolute_to_screen(point.y, bm_y, zoom, height);
                // Each point is padded by its pressure width on every side, so thick lines fit
                // inside the rectangle.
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

    private void renderScreen() {
        Rect rect = getScreenRect();
        renderV2(screen_canvas, true, rect);
        print_debug_info();
        invalidate();
    }

    private void renderPartScreen(Rect rect) {
        renderV2(screen_canvas, true, rect);
        // Only the given area is redrawn and invalidated. postInvalidate can also be called from
        // off the UI thread.
        postInvalidate(rect.left, rect.top, rect.right, rect.bottom);
    }

    private void shiftSelection(float shiftX, float shiftY) {
        selectionRect.left += shiftX;
        selectionRect.right += shiftX;
        selectionRect.top += shiftY;
        selectionRect.bottom += shiftY;
        // The selection rectangle is in screen pixels and the points are in drawing units, so the
        // shift is divided by zoom. At zoom 2, a 100 px drag moves the points by 50.
        shiftX /= zoom;
        shiftY /= zoom;
        for (Stroke stroke : selectedStrokes) {
            for (StrokePoint point : stroke.points) {
                point.x += shiftX;
                point.y += shiftY;
            }
        }
    }

    public void fix_drag_selection() {
        // The selected strokes are drawn onto the screen canvas in their own colours before they
        // rejoin the layer. If there is no active layer, they stay selected.
        drawSelectedStrokes(screen_canvas, false, 0, 0);
        Layer fix_drag_layer = getActiveLayer();
        if (fix_drag_layer != null) {
            for (Stroke stroke : selectedStrokes) {
                stroke.tmpCalculate = false;
            }
            extractSelection(selectedStrokes, fix_drag_layer.strokes, true);
        }
    }

    private void extractSelection(List<Stroke> src, List<Stroke> dest, boolean move) {
        moveStrokes(src, dest, move);
        if (selectionClearCallback != null) {
            selectionClearCallback.negative();
        }
        if (cutCallback != null) {
            cutCallback.negative();
        }
        // The bitmap is recycled and set to null, so later code checks for null instead of
        // touching a recycled bitmap.
        if (selection_bm != null) {
            selection_bm.recycle();
            selection_bm = null;
        }
        selectionRect.setEmpty();
        selectionRectEmpty = true;
    }

    /**
     * With move, the references are transferred and src is emptied. Otherwise each stroke is
     * duplicated through the Stroke copy constructor and src is unchanged.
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

    public void clear(String drawingName) {
        // An empty name keeps the current drawing name.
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
        // The layers are rebuilt on a later pass of the UI queue, so vectorData is not yet cleared
        // when this method returns.
        this.post(new Runnable() {
            @Override
            public void run() {
                report_zoom_to_parent(zoom);
                vectorData.clear();
                addLayer(false, null, -1);
                renderScreen();
            }
        });
    }

    public void savePNG() {
        final String dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        final String local_img_filename = dir + File.separator + Utils.getReverseDate() + ".png";
        final Bitmap bitmap;
        // Only the visible area is exported, at view size, on the background colour.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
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
                // NEW_TASK is set because the context may not be an Activity.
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

    private void zoom_thumb() {
        // The new zoom multiplies the current zoom rather than replacing it.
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
     * The drawing point under the given screen position stays at the same screen position while
     * the zoom changes.
     */
    private void zoom_with_center(float center_x_of_screen, float center_y_of_screen, float new_zoom) {
        float x_of_center = screen_to_absolute(center_x_of_screen, bm_x, zoom, width);
        float y_of_center = screen_to_absolute(center_y_of_screen, bm_y, zoom, height);
        // Left top corners calculation by keeping center at the same place
        bm_x = adjust_bm(center_x_of_screen, x_of_center, new_zoom, width);
        bm_y = adjust_bm(center_y_of_screen, y_of_center, new_zoom, height);
        zoom = new_zoom;
    }

    public static ScreenLayout loadScreenLayout(String filename) throws IOException {
        // Layout files use suffix 2 and vector files use suffix 1, so both belong to the same
        // drawing name.
        filename = Utils.getFilenameSuffix(filename, 2);

        BufferedReader reader = new BufferedReader(new FileReader(filename));
        return Utils.gson.fromJson(reader, ScreenLayout.class);
    }

    private static void saveScreenLayout(String filename, ScreenLayout screenLayout) throws IOException {
        filename = Utils.getFilenameSuffix(filename, 2);

        Writer writer = new FileWriter(filename);
        Utils.gson.toJson(screenLayout, writer);
        writer.close();
    }

    private static List<Layer> loadVectorFile(String filename) throws FileNotFoundException {
        filename = Utils.getFilenameSuffix(filename, 1);

        Input input = new Input(new FileInputStream(filename));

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
        // Characters 10 to 13 of the header hold the version. "0002" files store a list of layers.
        // Any other version stores one stroke list, which is wrapped in a single layer here. The
        // header must be at least 14 bytes or the copy above throws.
        if (versionString.substring(10, 14).equals("0002")) {
            data_tmp = kryo.readObject(input, ArrayList.class);
            // An empty layer list gets one blank layer, so a loaded drawing always has a layer to
            // draw into.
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
        input.close();
        return data_tmp;
    }

    private static void saveVectorFile(String filename, List<Layer> data) throws IOException {
        filename = Utils.getFilenameSuffix(filename, 1);

        RandomAccessFile file = new RandomAccessFile(filename, "rw");
        Output output = new Output(new FileOutputStream(file.getFD()));

        final String version;
        // Version "0002" is written only for more than one layer. A single layer is written as a
        // bare stroke list under "0001", and loading turns it back into one layer.
        if (data.size() > 1) {
            version = "0002";
        } else {
            version = "0001";
        }

        byte[] version_str_byte = ("VectorData" + version).getBytes("US-ASCII");
        // The header is padded to 128 bytes. The reader only looks at the first 14.
        byte[] version_byte = new byte[128];
        System.arraycopy(version_str_byte, 0, version_byte, 0, version_str_byte.length);
        kryo.writeObject(output, version_byte);

        if (version.equals("0002")) {
            kryo.writeObject(output, data);
        } else {
            if (data.size() > 0) {
                List<Stroke> strokes = data.get(data.size() - 1).strokes;
                kryo.writeObject(output, strokes);
            }
        }

        output.close();
    }

    public void setLayersPanel(LayersLayout layersPanel) {
        this.layersPanel = layersPanel;
        // The panel's requests are forwarded one-to-one to this view's layer operations.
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

}
