package com.dortatix.drawingsketch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Canvas view that holds the layered vector drawing, its pan and zoom, the selection, undo,
 * clipboard exchange and key handling.
 */
public class VectorDrawableView2 extends View {

    public interface IGiveNewName {
        String newName();
    }


    ButtonBackclickListener selectionSwitchListener;

    protected Context context;
    private int display_debug_info;
    protected Matrix matrixFine;

    protected int width;
    protected int height;

    protected float bm_x;
    protected float bm_y;
    protected float zoom = 1;

    private RectF selectionRect;
    private boolean selectionRectEmpty;

    private List<Layer> vectorData;
    private List<Stroke> selectedStrokes;


    protected UndoManager undoManager;

    private Utils.ButtonCallbackListener selectionClearCallback;
    private Utils.ButtonCallbackListener cutCallback;
    private Utils.ButtonCallbackListener pasteCallback;
    private Utils.ButtonCallbackListener undoCallback;
    private Utils.ButtonCallbackListener redoCallback;
    private LayersLayout layersPanel;
    protected float draw_map_ratio;
    private KeyMapping keyMapping;

    private DrawingBoardListener network_listener;
    private String drawingName = "points";

    public interface DrawingBoardListener {
        void zoom_on(float zoom);
        void zoom_off();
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
            // Undo applies the inverse of the recorded state, so this action only restores
            // correctly when the call it records actually toggled the layer.
            switchLayerVisibility(false, index,!visible);
        }

        @Override
        public void redo() {
            switchLayerVisibility(false, index,visible);
        }
    }

    /**
     * Out-of-range indices are ignored, but a negative index throws. Only new actions are recorded
     * for undo. The layers panel is refreshed only when undo or redo replays the change.
     */
    public void switchLayerVisibility(boolean newAction, int index, boolean visible) {
        if(index<vectorData.size()) {

            // Any drag selection on the active layer is finished before that layer's visibility
            // changes.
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

    /**
     * Swaps the active layer with its neighbour. Up uses the pair (active, active+1) and down uses
     * (active-1, active). For example, with active 2 of 4 layers, up swaps 2 and 3 and then
     * selects 3. At either end the pair falls outside the list and nothing happens.
     */
    private void moveLayer(boolean doThemUp) {
        int activeIndex = getActiveLayerIndex();

        int index = doThemUp?0:-1;

        int i = activeIndex+index;
        if(0<=i && i+1 < vectorData.size()) {
            // Rotating a two-element sublist by -1 swaps the two layers in place.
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

    /**
     * toIndex counts positions after the layer has been removed. Replaying with the indices
     * swapped, as undo does, is the exact inverse. The undo entry is added before the list
     * changes.
     */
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


    public interface ButtonBackclickListener {
        void select();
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
                // Strokes with fewer than two points form no segment, so they add nothing to the
                // counts or bounds. With no segments at all, the bounds print as infinities.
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
                        // Counts segments, not points, despite the name.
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


    /**
     * Id 0 means a stroke has not been numbered yet. New ids start above every id already present
     * in any of the lists, so ids stay unique across all of them. Gaps are allowed.
     */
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

    /**
     * Returns one more than the largest id seen, or n if that is larger. For example, ids 3, 0, 5
     * from n=0 give 6, so the next stroke numbered gets 7.
     */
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
        // Id 0 marks an unnumbered stroke and is never removed by id.
        if(n!=0) {
            for (int i = 0; i < buffer.size(); ) {
                Stroke stroke = buffer.get(i);
                if (stroke.tmpEraseId == n) {
                    // The index advances only when nothing was removed, because a removal shifts
                    // the next stroke into slot i.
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

        // selectedRect is in drawing coordinates. It is mapped to screen through matrixFine, while
        // screenToAbsolute uses bm_x, bm_y and zoom, so the two must stay consistent.
        selectionRect = absoluteToScreen(selectedRect);
        selectionRectEmpty = false;

        init_drag_selection(selectionRect, cancel_hitory);


        setModeHard(3);
    }

    /**
     * Both lists are numbered together, so the saved ids cannot collide with ids of the strokes
     * that stay on the layer.
     */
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
                // Unboxes id, so a null entry throws. Each id moves at most one stroke out of the
                // layer, and ids with no match are skipped.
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
        // className is appended directly to packageName, so it must carry its own leading
        // separator.
        intent.setClassName(packageName, packageName+className);
        // Sends the clipboard strokes, not the current selection.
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
            // A SEND intent without a type throws here. The catch below reports it as a toast.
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
                    // The union of the stroke bounds is treated as screen coordinates and
                    // converted with the current pan and zoom.
                    Utils.clipboardSelectionRect = screenToAbsolute(rect);

                    // The clipboard is replaced, not appended to, before the received strokes move
                    // into it.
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
        // Saves first so the exported file holds the current drawing.
        saveMain();
        String fin = Utils.getFilenameSuffix(drawingName, 1);
        try {
            Utils.copyFileUsingStream(new File(fin), new File(Utils.getOutputDir(), new File(fin).getName()));
            Toast.makeText(context, "Export finished "+new File(fin).getName(), Toast.LENGTH_LONG ).show();
        } catch(IOException e) {
            Toast.makeText(context, "Export failed "+e.toString(), Toast.LENGTH_LONG ).show();
        }
    }

    public void DEBUGimportSketch(String importFileName) {
        String fin = Utils.getFilenameSuffix(drawingName, 1);
        String fout = fin;
        // The current file is removed before copying. loadMain runs only if the copy succeeds.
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
        // For example, pressure 0.5, scale 2 and radius 3 give a width of 3.
        return fp * scale * radius;
    }


    private void initKeymapping() {
        keyMapping=new KeyMapping();
        // Each arrow press pans 25 density-independent pixels. At density 2 that is 50 px.
        final float delta = getResources().getDisplayMetrics().density*25;
        keyMapping.addKey(1, "Up", KeyEvent.KEYCODE_DPAD_UP,0, new KeyMapping.KeyAction() {
            @Override
            public void action() {
                bm_y-=delta;
                renderScreen();
            }
        });
        keyMapping.addKey(2, "", KeyEvent.KEYCODE_DPAD_DOWN,0, new KeyMapping.KeyAction() {
            @Override
            public void action() {
                bm_y+=delta;
                renderScreen();
            }
        });
        keyMapping.addKey(3, "", KeyEvent.KEYCODE_DPAD_LEFT,0, new KeyMapping.KeyAction() {
            @Override
            public void action() {
                bm_x-=delta;
                renderScreen();
            }
        });
        keyMapping.addKey(4, "", KeyEvent.KEYCODE_DPAD_RIGHT,0, new KeyMapping.KeyAction() {
            @Override
            public void action() {
                bm_x+=delta;
                renderScreen();
            }
        });
        keyMapping.addKey(5, "", KeyEvent.KEYCODE_EQUALS,0, new KeyMapping.KeyAction() {
            @Override
            public void action() {
                // Each press scales zoom by 1.2, and minus divides by the same factor, so the two
                // cancel out.
                zoom*=1.2F;
                renderScreen();
            }
        });
        keyMapping.addKey(6, "", KeyEvent.KEYCODE_MINUS,0, new KeyMapping.KeyAction() {
            @Override
            public void action() {
                zoom/=1.2F;
                renderScreen();
            }
        });
    }

    public boolean processKeymapping(KeyEvent event) {
        return keyMapping.processKeymapping(event);
    }


    /**
     * For example, x=500, bm_x=10, zoom=2 and screenSize=800 give 500 - 20 - 400 = 80.
     */
    protected static float adjust_bm(float x, float bm_x, float zoom, float screenSize) {
        return x - bm_x * zoom - screenSize / 2.0F;
    }


    /**
     * The last parameter is not used. For example, x=10, zoom=2 and bm_x=100 give 120.
     */
    protected static float absolute_to_screen(float x, float bm_x, float zoom, float width0d2) {
        return x * zoom + bm_x;
    }

    /**
     * Inverse of absolute_to_screen: (120 - 100) / 2 = 10. zoom must not be 0.
     */
    protected static float screen_to_absolute(float x, float bm_x, float zoom, float width0d2) {
        return (x-bm_x) / zoom;
    }




    private double calcualte_mean_distance() {
        double d = 0;

        return d;
    }


    private void storeImage(Bitmap bmp) {
    }

    /**
     * Base versions of the embedded-object and rendering hooks do nothing or report no object, so
     * this class works without them.
     */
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

}
