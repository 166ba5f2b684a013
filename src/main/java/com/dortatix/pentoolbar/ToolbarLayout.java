/*
 * Inflates a pen toolbar panel, horizontal or vertical according to a styleable attribute. It
 * fills the panel with pen radio buttons generated at runtime and wires up the eraser, drag,
 * selection, clear-selection and change-width buttons that the inflated layout already contains.
 * Each button is wrapped in a ToolButton2 held in one list, and a click goes through toolSelected,
 * which forwards the tool to the ClickButtonsListener and the pen preview and leaves only the
 * clicked compound button checked. Colours, widths, eraser and selection modes and the active list
 * position are read from and written to the default SharedPreferences. selectActiveButton restores
 * activeButton and saveToolbarState persists it.
 */
package com.dortatix.pentoolbar;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class ToolbarLayout extends LinearLayout {
    /**
     * Tool type codes stored in ToolButton2.type and compared in clickToolAction;
     * TOOL_CHANGE_WIDTH is the code given to the button with id toolChangeColor.
     */
    public static final int TOOL_PEN = 0;
    public static final int TOOL_ERASER = 1;
    public static final int TOOL_SELECTION = 2;
    public static final int TOOL_DRAG_CANVAS = 3;
    public static final int TOOL_INSERT_SPACE = 4;
    public static final int TOOL_CLEAR_SELECTION = 5;
    public static final int TOOL_CHANGE_WIDTH = 10;

    private Context context;
    private View selector;
    private int iconWidth, iconHeight;
    /**
     * Half a millimetre in pixels, recomputed by reloadPrefs on every initToolbar.
     */
    private int std_padding;

    /**
     * Filled in a fixed order: pens 0..numberPens-1 first, then eraser 1, eraser 2, drag,
     * selection, clear selection and change width. activeButton and the saved ActiveTool are
     * positions in this order, and selectActiveButton's pen-range check depends on the pens coming
     * first.
     */
    private ArrayList<ToolButton2> toolButtons2;

    /**
     * Clamped to 2..20 by getNumberPens.
     */
    private int numberPens;
    private boolean eraser1Mode, eraser2Mode, selectionMode;
    private boolean secondEraser, individualPenWidths;
    private boolean penFriendly;
    private boolean invertedColors;
    private boolean penSizeInCircle;
    /**
     * Set while the change-width button is pressed in; the next pen click recolours the selection
     * with that pen and then clears the flag.
     */
    private boolean waitToolChange;
    /**
     * Pixels per millimetre; button widths are held in pixels and divided by this value to get
     * millimetres for preferences and icon labels.
     */
    private float mm2pixel;
    private float defaultPenSizeMm, defaultEraserSizeMm;
    /**
     * Position in toolButtons2 of the last pen, eraser, selection or drag button that was clicked.
     */
    private int activeButton;
    /**
     * Array resource ids; defaultPenWidths is -1 when the attribute is absent, which makes the
     * lookup in addTool throw so its fallback is used.
     */
    private int defaultPenColors, defaultPenWidths;
    private int columnsInToolbar;

    private PenPreviewView toolPenPreview;

    /**
     * 1 selects the horizontal layout resource; any other value selects the vertical one.
     */
    private int layoutOrientation = 0;

    OSDPenSize mOSDPenSize = null;

    private int lastGroup = 0;
    private int indexStartGroup = 0;

    SharedPreferences prefs;

    private ClickButtonsListener clickButtonsListener;

    /**
     * Callbacks that receive a radius, not a width: clickToolAction always passes half of the
     * button's pixel width.
     */
    public interface ClickButtonsListener {
        int MODE_SELECTION = 1;
        int MODE_DRAG_CANVAS = 2;

        void setMode(int toolMode);
        void setPen(int penColor, float penRadius);
        void setEraser(float eraserRadius, boolean softMode);
        void clearSelection();
        void setSelectionHardMode(boolean hard);
        void changePenOfSelection(int penColor, float penRadius);
    }

    public ToolbarLayout(Context context) {
        super(context);
        init(context, null);
    }

    public ToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ToolbarLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * The styleable attributes are read before inflating because layoutOrientation picks the
     * layout resource, and initToolbar must run after addView since it finds every group and
     * button by id.
     */
    private void init(Context context, AttributeSet attrs) {
        this.context = context;

        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);

        this.toolButtons2 = new ArrayList<>();

        this.clickButtonsListener = null;

        // When the view is created from code, attrs is null, so every attribute read below takes
        // its default.
        TypedArray attr = this.context.obtainStyledAttributes(attrs, R.styleable.ToolbarLayout);
        layoutOrientation = attr.getInteger(R.styleable.ToolbarLayout_layout2, 0);
        secondEraser = attr.getBoolean(R.styleable.ToolbarLayout_secondEraser, false);
        individualPenWidths = attr.getBoolean(R.styleable.ToolbarLayout_individualPenWidths, false);

        defaultPenColors = attr.getResourceId(R.styleable.ToolbarLayout_penColors,
                R.array.default_pen_colors);
        defaultPenWidths = attr.getResourceId(R.styleable.ToolbarLayout_penWidths, -1);
        attr.recycle();

        View layout;
        if (layoutOrientation == 1) {
            layout = inflate(getContext(), R.layout.toolspanel_layout_hor, null);
        } else {
            layout = inflate(getContext(), R.layout.toolspanel_layout, null);
        }
        addView(layout);
        initToolbar();
    }

    /**
     * Safe to call again to rebuild: pen views are removed and recreated, while the layout's own
     * buttons are re-linked with fresh listeners and fresh ToolButton2 entries. reloadPrefs runs
     * first because the pen count, the columns and the default sizes drive everything below.
     */
    public void initToolbar() {
        waitToolChange = false;
        toolButtons2.clear();
        reloadPrefs();

        ViewGroup toolsGroupPens = (ViewGroup) findViewById(R.id.toolsGroupPens);
        toolsGroupPens.removeAllViews();
        // the pens group decides whether all groups are treated as grids
        boolean isGrid = toolsGroupPens instanceof GridLayout;
        // The pens group was just emptied, so its column count is set directly; the other groups
        // keep their children and go through changeColumnCount.
        if (isGrid) {
            ((GridLayout) toolsGroupPens).setColumnCount(columnsInToolbar);
        }
        // Each pen's loop index becomes its preference suffix, so pen i reads and writes
        // PenColor<i> and PenSize<i>.
        for(int i = 0; i < numberPens; i++) {
            addTool(toolsGroupPens, TOOL_PEN, i);
        }

        ViewGroup toolsGroupErasers = (ViewGroup) findViewById(R.id.toolsGroupErasers);
        if (isGrid) {
            changeColumnCount((GridLayout) toolsGroupErasers, columnsInToolbar);
        }
        linkTool(TOOL_ERASER, R.id.toolEraser1, 0);
        linkTool(TOOL_ERASER, R.id.toolEraser2, 1);
        // The second eraser is linked even when hidden, so the list positions of the buttons after
        // it do not depend on the setting.
        findViewById(R.id.toolEraser2).setVisibility(secondEraser?View.VISIBLE:View.GONE);

        ViewGroup toolsGroupSelection = (ViewGroup) findViewById(R.id.toolsGroupSelection);
        if (isGrid) {
            changeColumnCount((GridLayout) toolsGroupSelection, columnsInToolbar);
        }
        linkTool(TOOL_DRAG_CANVAS, R.id.toolDragCanvas);
        linkTool(TOOL_SELECTION, R.id.toolSelection);
        linkTool(TOOL_CLEAR_SELECTION, R.id.toolClearSelection);
        linkTool(TOOL_CHANGE_WIDTH, R.id.toolChangeColor);

        // With the pen-friendly option the drag button is only hidden; it stays in the list and
        // can still be reached through clickToolButton.
        findViewById(R.id.toolDragCanvas).setVisibility(penFriendly ?
                View.GONE :
                View.VISIBLE);

        toolPenPreview = (PenPreviewView) findViewById(R.id.toolPenPreview);
        // Width changes from the preview affect only the active button, and only when it is a pen
        // or an eraser. The width is stored before performClick so the resulting click sends the
        // new width to the listener.
        toolPenPreview.setPenWidthListener(penWidth -> {
            ToolButton2 toolButton2 = toolButtons2.get(activeButton);
            if (toolButton2.type == TOOL_PEN || toolButton2.type == TOOL_ERASER) {
                toolButton2.penWidth = penWidth;
                toolButton2.toolView.performClick();

                // Without individual widths every pen in the list, not just the active one,
                // takes the new width.
                if (!individualPenWidths && toolButton2.type == TOOL_PEN) {
                    for (ToolButton2 button : toolButtons2) {
                        if (button.type == TOOL_PEN)
                            button.penWidth = penWidth;
                    }
                }

                // For example, a 25 px width at 10 px per mm is saved as 2.5 mm.
                float penWidthMM = penWidth / mm2pixel;
                String key;
                if (toolButton2.type == TOOL_PEN)
                    key = "PenSize";
                else
                    key = "EraserSize";

                // Individual widths go to per-button float keys such as PenSize3. A shared width
                // is written as a string to PenSize or EraserSize, the same keys reloadPrefs reads
                // for the default sizes, so the next rebuild starts from it.
                if (individualPenWidths) {
                    prefs.edit().putFloat(key + toolButton2.index, penWidthMM).apply();
                } else {
                    prefs.edit().putString(key,
                            Utils.printFloat(penWidthMM, 6)).apply();
                }
            }
        });
    }

    /**
     * Used only for pens, so every pen gets a colour and a pixel width. The colour array resource
     * needs an entry for each pen index, and a saved PenColor<index> overrides that entry.
     */
    private void addTool(ViewGroup toolsGroupPens, int type, int index) {
        int penColor = 0;
        float penSize = 0;
        if (type == TOOL_PEN) {
            int[] colors = getResources().getIntArray(defaultPenColors);
            penColor = prefs.getInt("PenColor" + index,
                    colors[index]);

            if (individualPenWidths) {
                float defaultPenSize;
                try {
                    // Entries of the width array are taken as millimetres; a missing resource (id
                    // -1) or an array too short for this index throws, and defaultPenSizeMm is
                    // used instead.
                    defaultPenSize = getResources().getIntArray(defaultPenWidths)[index];
                } catch (Exception e) {
                    defaultPenSize = defaultPenSizeMm;
                }
                // getCurPenSize returns millimetres, converted here to pixels.
                penSize = getCurPenSize(
                        "PenSize",
                        index,
                        defaultPenSize) * mm2pixel;
            } else {
                penSize = defaultPenSizeMm * mm2pixel;
            }
        }
        RadioButton toolView = new RadioButton(context);
        // The icon's size label is shown in millimetres, so the pixel width is converted back.
        createIcon(toolView, penColor, penSize / mm2pixel);
        toolsGroupPens.addView(toolView);
        addButton(type, index, penColor, penSize, toolView);
    }

    /**
     * Links a layout button that carries no width, always with index 0. The selection button's
     * soft mode is the inverse of the stored SelectionHard flag, and its icon is chosen to match.
     */
    private void linkTool(int type, int id) {
        View toolView = findViewById(id);

        ToolButton2 toolButton2 = addButton(type, 0, 0, 0, toolView);
        if (type == TOOL_SELECTION) {
            toolButton2.softMode = !prefs.getBoolean("SelectionHard", false);
            ((CompoundButton)toolView).setButtonDrawable(
                    toolButton2.softMode ?
                            R.drawable.ic_tool_select_soft_stated :
                            R.drawable.ic_tool_select_hard_stated
            );
        }
    }

    /**
     * Links a button that carries an index, such as one of the two erasers, giving erasers a pixel
     * width. Soft mode is restored from EraserSoft<index> and the eraser icon is set to match.
     */
    private void linkTool(int type, int id, int index) {
        float penSize = 0;
        if (type == TOOL_ERASER) {
            if (individualPenWidths) {
                penSize = getCurPenSize(
                        "EraserSize",
                        index,
                        defaultEraserSizeMm) * mm2pixel;
            } else
                penSize = defaultEraserSizeMm * mm2pixel;
        }
        View toolView = findViewById(id);
        ToolButton2 toolButton2 = addButton(type, index, 0, penSize, toolView);
        toolButton2.softMode = prefs.getBoolean("EraserSoft" + index, false);
        ((CompoundButton)toolView).setButtonDrawable(
                toolButton2.softMode ?
                        R.drawable.ic_tool_eraser_soft_stated :
                        R.drawable.ic_tool_eraser_hard_stated
        );
    }

    /**
     * Each registered view gets both listeners and one ToolButton2 appended to the list, so a
     * view's list position is its registration order; the long-press handler returns false,
     * leaving the long press unconsumed.
     */
    private ToolButton2 addButton(int type, int index, int pen_color, float penSize,
                                  View toolView) {
        toolView.setOnClickListener(view -> ToolbarLayout.this.toolSelected(view));
        toolView.setOnLongClickListener(view -> {
            ToolbarLayout.this.toolLongClick(view);
            return false;
        });
        ToolButton2 toolButton2 = new ToolButton2(toolView, type, pen_color, penSize, index);
        toolButtons2.add(toolButton2);
        return toolButton2;
    }

    /**
     * Builds two same-sized bitmaps from the tinted circle: the unchecked one, with the size label
     * when penSizeInCircle is set, and the checked one, which is the circle with the selector
     * drawn over it and no label. The result is installed as the radio button's state drawable.
     */
    private void createIcon(RadioButton toolView, int color, float penSize) {
        // maps the circle drawable onto the pen colour through the colour offsets
        float[] matrix = { 0, 0, 0, 0, (color & 0xff0000) / 65535,
                0, 0, 0, 0, (color & 0xff00) / 255,
                0, 0, 0, 0, color & 0xff,
                0, 0, 0, 1, 0,};
        ColorMatrix colorMatrix = new ColorMatrix(matrix);
        ColorMatrixColorFilter colorFilter1 = new ColorMatrixColorFilter(matrix);

        Drawable circle = getResources().getDrawable(
                R.drawable.ic_tool_pen_circle);
        circle.setColorFilter(colorFilter1);
        // The bitmap takes the drawable's intrinsic size, so the icon stays at that size whatever
        // the button's measured size.
        Bitmap circleBitmap = Bitmap.createBitmap(circle.getIntrinsicWidth(),
                circle.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas circleCanvas = new Canvas(circleBitmap);
        circle.setBounds(0, 0, circleCanvas.getWidth(), circleCanvas.getHeight());
        circle.draw(circleCanvas);

        if (penSizeInCircle) {
            drawTextOnCircle(color, penSize, circleBitmap, circleCanvas);
        }

        BitmapDrawable uncheckedDrawable = new BitmapDrawable(getResources(), circleBitmap);

        Drawable selectorCircle = getResources().getDrawable(
                R.drawable.ic_selector2);
        // This bitmap also uses the circle's intrinsic size, so both states have the same
        // dimensions and the button does not change size when checked.
        Bitmap selectorBitmap = Bitmap.createBitmap(circle.getIntrinsicWidth(),
                circle.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas selectorCanvas = new Canvas(selectorBitmap);
        circle.setBounds(0, 0, selectorCanvas.getWidth(), selectorCanvas.getHeight());
        circle.draw(selectorCanvas);
        selectorCircle.setBounds(0, 0, selectorCanvas.getWidth(), selectorCanvas.getHeight());
        selectorCircle.draw(selectorCanvas);

        BitmapDrawable checkedDrawable = new BitmapDrawable(getResources(), selectorBitmap);
        // A StateListDrawable uses the first state that matches, so the not-checked entry must
        // come first; the empty state set then matches the checked case.
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[] { -android.R.attr.state_checked }, uncheckedDrawable);
        stateListDrawable.addState(new int[] { }, checkedDrawable);
        toolView.setButtonDrawable(stateListDrawable);
    }

    /**
     * Draws the width, printed with 2 decimals by Utils.printFloat, centred on the circle in a 4
     * pt font whose colour Utils.getOppositeHighContrastColor derives from the pen colour.
     */
    private void drawTextOnCircle(int color, float penSize, Bitmap circleBitmap, Canvas circleCanvas) {
        String str;
        float text_size = 4;
        Paint paint = new Paint() {{
            setColor(Utils.getOppositeHighContrastColor(color));
            setStyle(Paint.Style.FILL);
            setStrokeWidth(0);
            setTextSize(Utils.convertPtToPixel(getContext(), text_size));
            setTextAlign(Align.CENTER);
        }};
        Rect bounds = new Rect();
        str = Utils.printFloat(penSize, 2);
        paint.getTextBounds(str, 0, str.length(), bounds);
        // drawText takes a baseline, so half the text height is added to the centre: for a 48 px
        // bitmap and a 10 px tall label the baseline is 24 + 5 = 29.
        circleCanvas.drawText(str, (float) (circleBitmap.getWidth() / 2), (float) ((circleBitmap.getHeight() / 2) + ((bounds.bottom - bounds.top) / 2)), paint);
    }

    /**
     * Linear search over the parser's current attributes; returns the first position whose name
     * matches exactly, or -1 when none does.
     */
    private int getAttrPosition(XmlPullParser parser, String name) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (parser.getAttributeName(i).equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A long press on a button that is not active only selects it. On the active button it
     * vibrates and then opens the colour picker for a pen, or toggles soft mode for an eraser or
     * for selection; other types do nothing after the vibration. The loop has no break, so every
     * list entry for the view is handled.
     */
    private void toolLongClick(View view) {
        for (final ToolButton2 toolButton2 : toolButtons2) {
            if (toolButton2.toolView.equals(view)) {
                if (!toolButton2.equals(toolButtons2.get(activeButton))) {
                    toolSelected(toolButton2.toolView);
                } else {
                    Utils.vibrate(context);
                    switch (toolButton2.type) {
                        case TOOL_PEN:
                            // The stored colour goes through Utils.getColor with invertedColors
                            // before it is shown, and the picked colour goes through the same call
                            // before it is stored.
                            int color = Utils.getColor(
                                    toolButton2.penColor,
                                    invertedColors);
                            Utils.pickColor(context,
                                    color,
                                    new Utils.ColorSelectedListener() {
                                        @Override
                                        public void colorSelected(int newColor) {
                                            toolButton2.penColor = Utils.getColor(
                                                    newColor,
                                                    invertedColors);
                                            // The listener and preview get the new colour first,
                                            // then the colour is persisted under the pen's index
                                            // and the icon is redrawn with the same width label.
                                            clickToolAction(toolButton2);
                                            setPenColor(toolButton2.index, toolButton2.penColor);
                                            ToolbarLayout.this.createIcon((RadioButton) toolButton2.toolView, toolButton2.penColor, toolButton2.penWidth / mm2pixel);
                                        }

                                        @Override
                                        public void colorAdded(int newColor) {
                                            // Adding and removing colours in the picker only show
                                            // a toast here; nothing is stored.
                                            Toast.makeText(ToolbarLayout.this.context,
                                                    "add " + newColor,
                                                    Toast.LENGTH_LONG).show();
                                        }

                                        @Override
                                        public void colorRemoved() {
                                            Toast.makeText(ToolbarLayout.this.context,
                                                    "remove",
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    },
                                    true
                            );
                            break;
                        case TOOL_ERASER:
                            toolButton2.softMode = !toolButton2.softMode;
                            ((CompoundButton) view).setButtonDrawable(
                                    toolButton2.softMode ?
                                            R.drawable.ic_tool_eraser_soft_stated :
                                            R.drawable.ic_tool_eraser_hard_stated
                            );
                            // Saved per eraser index, which linkTool reads back on the next
                            // rebuild.
                            prefs.edit().
                                    putBoolean("EraserSoft" + toolButton2.index, toolButton2.softMode)
                                    .apply();
                            Toast.makeText(context,
                                    this.context.getResources().getText(
                                            toolButton2.softMode ?
                                                    R.string.tool_eraser_soft :
                                                    R.string.tool_eraser_strokes)
                                            .toString() +
                                            this.context.getResources().getText(R.string.tool_eraser)
                                                    .toString(),
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case TOOL_SELECTION:
                            toolButton2.softMode = !toolButton2.softMode;
                            ((CompoundButton) view).setButtonDrawable(
                                    toolButton2.softMode ?
                                            R.drawable.ic_tool_select_soft_stated :
                                            R.drawable.ic_tool_select_hard_stated
                            );
                            // The preference holds the inverse of soft mode, matching how linkTool
                            // reads it.
                            prefs.edit().putBoolean("SelectionHard", !toolButton2.softMode).apply();
                            Toast.makeText(context,
                                    this.context.getResources().getText(
                                            toolButton2.softMode ?
                                                    R.string.tool_selection_soft :
                                                    R.string.tool_selection_strict)
                                            .toString() +
                                            this.context.getResources().getText(R.string.tool_selection)
                                                    .toString(),
                                    Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }
        }
    }

    /**
     * A view with no tag counts as true; any other tag is cast to Boolean.
     */
    private boolean getButtonMode(View button) {
        return button.getTag() == null || (Boolean)button.getTag();
    }

    private void setPenColor(int index, int color) {
        prefs.edit().putInt("PenColor" + index, color).apply();
    }

    /**
     * Runs clickToolAction for the matching entry, then checks the clicked compound button and
     * unchecks the others. Clear selection is a one-shot action, so it leaves the checked states
     * as they are; a view not in the list changes nothing.
     */
    private void toolSelected(View view) {
        boolean uncheckOthers = false;
        for (ToolButton2 toolButton2 : toolButtons2) {
            if (toolButton2.toolView.equals(view)) {
                clickToolAction(toolButton2);
                uncheckOthers = toolButton2.type != TOOL_CLEAR_SELECTION;
            }
        }

        if (uncheckOthers) {
            for (ToolButton2 toolButton2 : toolButtons2) {
                // Views in the list that are not compound buttons are skipped and keep their
                // state.
                if (toolButton2.toolView instanceof CompoundButton || toolButton2.toolView instanceof RadioButton) {
                    CompoundButton compoundButton = (CompoundButton) toolButton2.toolView;
                    if (compoundButton.equals(view)) {
                        compoundButton.setChecked(true);
                    } else if (compoundButton.isChecked()) {
                        compoundButton.setChecked(false);
                    }
                }
            }
        }
    }

    public void setClickButtonsListener(ClickButtonsListener clickButtonsListener) {
        this.clickButtonsListener = clickButtonsListener;
    }

    /**
     * Only pens, erasers, selection and drag become the active button; clear selection and change
     * width are actions, so they are never saved as ActiveTool. With no listener set, only
     * activeButton changes and the preview is not updated.
     */
    private void clickToolAction(ToolButton2 toolButton2) {
        if (toolButton2.type == TOOL_PEN ||
                toolButton2.type == TOOL_ERASER ||
                toolButton2.type == TOOL_SELECTION ||
                toolButton2.type == TOOL_DRAG_CANVAS) {
            activeButton = toolButtons2.indexOf(toolButton2) < 0 ? 0 : toolButtons2.indexOf(toolButton2);
        }
        if (clickButtonsListener != null) {
            switch (toolButton2.type) {
                case TOOL_PEN:
                    if (waitToolChange) {
                        // With change-width pending, the selection is first given this pen's
                        // colour and radius, for example radius 3 for a 6 px width, then the flag
                        // is cleared and the pen also becomes the current drawing tool.
                        clickButtonsListener.changePenOfSelection(toolButton2.penColor, toolButton2.penWidth / 2);
                        triggerChangeColor(false);
                    }
                    clickButtonsListener.setPen(toolButton2.penColor, toolButton2.penWidth / 2);
                    toolPenPreview.setPen(toolButton2.penColor, toolButton2.penWidth, TOOL_PEN);
                    break;
                case TOOL_ERASER:
                    clickButtonsListener.setEraser(
                            toolButton2.penWidth / 2, toolButton2.softMode);
                    toolPenPreview.setPen(toolButton2.penColor, toolButton2.penWidth, TOOL_ERASER);
                    // Erasers, selection and clear selection cancel a pending change-width; drag
                    // and pens other than the one consuming it leave it as it is.
                    triggerChangeColor(false);
                    break;
                case TOOL_SELECTION:
                    clickButtonsListener.setMode(ClickButtonsListener.MODE_SELECTION);
                    clickButtonsListener.setSelectionHardMode(!toolButton2.softMode);
                    triggerChangeColor(false);
                    toolPenPreview.setPen(toolButton2.penColor, toolButton2.penWidth, TOOL_SELECTION);
                    break;
                case TOOL_DRAG_CANVAS:
                    clickButtonsListener.setMode(ClickButtonsListener.MODE_DRAG_CANVAS);
                    toolPenPreview.setPen(toolButton2.penColor, toolButton2.penWidth, TOOL_DRAG_CANVAS);
                    break;
                case TOOL_CLEAR_SELECTION:
                    clickButtonsListener.clearSelection();
                    triggerChangeColor(false);
                    break;
                case TOOL_CHANGE_WIDTH:
                    triggerChangeColor(true);
                    break;
            }
        }
    }

    /**
     * Keeps the change-width radio button's checked state equal to the waitToolChange flag.
     */
    private void triggerChangeColor(boolean waitToolChange) {
        ((RadioButton)findViewById(R.id.toolChangeColor)).setChecked(waitToolChange);
        this.waitToolChange = waitToolChange;
    }

    /**
     * Falls back to position 0 when the saved ActiveTool is past the end of the list or, with
     * checkPenRange, past the last pen; for example, with 6 pens a saved 7 (an eraser) becomes 0.
     * An empty list gets no click; otherwise the click goes through toolSelected like a tap.
     */
    public void selectActiveButton(boolean checkPenRange) {
        activeButton = prefs.getInt("ActiveTool", 0);
        if (toolButtons2.size() - 1 < activeButton
                || (checkPenRange && numberPens - 1 < activeButton))
            activeButton = 0;

        if (toolButtons2.size() > 0)
            toolButtons2.get(activeButton).toolView.performClick();
    }

    public void saveToolbarState() {
        prefs.edit().putInt("ActiveTool", activeButton).apply();
    }

    /**
     * Selects every button of the given type in list order, so the last one wins: TOOL_ERASER ends
     * on the second eraser even when it is hidden.
     */
    public void clickToolButton(int toolId) {
        for (ToolButton2 toolButton2 : toolButtons2) {
            if (toolButton2.type == toolId) {
                toolSelected(toolButton2.toolView);
            }
        }
    }


    /**
     * INVISIBLE keeps the buttons' space in the layout, so the other buttons do not move when
     * selection-dependent buttons are toggled.
     */
    public void switchSelectionDependableButtons(boolean enable) {
        for (ToolButton2 toolButton2 : toolButtons2) {
            if (toolButton2.type == TOOL_CLEAR_SELECTION ||
                    toolButton2.type == TOOL_CHANGE_WIDTH)
                toolButton2.toolView.setVisibility(enable?View.VISIBLE:View.INVISIBLE);
        }
    }

    public void getFirstEraser() {
        for (ToolButton2 toolButton2 : toolButtons2) {
            if (toolButton2.type == TOOL_ERASER) {
                return;
            }
        }
    }

    interface OSDPenSize {
        void showData(String s);

        void hideOSD();
    }

    class ToolButton extends View {
        int pen_color;
        float pen_width;
        int type;

        float long_click_start_x;
        float long_click_start_y;
        float startPenSize;
        private int myId;
        public static final int TOOL_PEN = 0;
        public static final int TOOL_ERASER = 1;
        public static final int TOOL_SELECTION = 2;
        public static final int TOOL_DRAG_CANVAS = 3;
        public static final int TOOL_INSERT_SPACE = 4;
        public static final int TOOL_CLEAR_SELECTION = 5;
        public static final int TOOL_UNDO = 6;
        public static final int TOOL_REDO = 7;
        public static final int TOOL_CUT = 8;
        public static final int TOOL_PASTE = 9;
        public static final int TOOL_CHANGE_WIDTH = 10;

        ToolButton(Context context, int type) {
            this(context, 0, 0, 0.0f, type);
        }

        /**
         * Stores the id, colour, width and type without validation; the single-type constructor
         * passes 0 for id, colour and width.
         */
        ToolButton(Context context, int my_id, int pen_color, float pen_width, int type) {
            super(context);
            myId = my_id;
            this.type = type;
            this.pen_color = pen_color;
            this.pen_width = pen_width;
            refresh();
            setBackgroundColor(0);
        }

        private void refresh() {
            invalidate();
        }

        /**
         * Uses the same vertical centring as drawTextOnCircle: half the text bounds' height is
         * added to y to get the baseline.
         */
        private void drawLetter(String text, int x, int y, Canvas canvas, Paint paint, int color) {
            paint.setColor(color);
            Rect bounds =  new Rect();
            paint.getTextBounds(text, 0, text.length(), bounds);
            canvas.drawText(
                    text,
                    x,
                    y + (bounds.bottom - bounds.top) / 2,
                    paint);
        }

        /**
         * Sets an elevation of 3. On API 21 and newer it also gives pens an oval outline and
         * erasers a rectangular one, inset from the view width; a 48 px wide pen gets the oval 10,
         * 7, 41, 38. Other types keep the default outline.
         */
        public void update_layout_params(int index) {
            ViewCompat.setElevation(this, 3);
            if (Build.VERSION.SDK_INT >= 21) {
                if (type == ToolButton.TOOL_PEN) {
                    setOutlineProvider(new ViewOutlineProvider() {
                        @TargetApi(21)
                        @Override
                        public void getOutline(View view, Outline outline) {
                            int diameter = view.getWidth();
                            outline.setOval(10, 7, diameter - 7, diameter - 10);
                        }
                    });
                } else if (type == ToolButton.TOOL_ERASER) {
                    setOutlineProvider(new ViewOutlineProvider() {
                        @TargetApi(21)
                        @Override
                        public void getOutline(View view, Outline outline) {
                            int diameter = view.getWidth();
                            outline.setRect(11, 7, diameter - 7, diameter - 11);
                        }
                    });
                }
            }
        }

        private void drawIcon(int id, int x, int y, Canvas canvas, Paint paint) {
        }
    }

    private void addButton(ToolButton toolButton, int index) {
    }

    /**
     * The string preference is parsed as a float, truncated, and clamped to 2..20, with 6 as the
     * fallback passed to Utils.StrToFloat: "7.9" gives 7, "1" gives 2 and "50" gives 20.
     */
    public static int getNumberPens(SharedPreferences prefs) {
        int pens = (int)Utils.StrToFloat(prefs.getString("NumberPens", "6"), 6);
        return Math.max(2, Math.min(20, pens));
    }

    /**
     * In the layout editor, fixed values replace preferences. Otherwise SimpleToolbar, when stored
     * and true, switches off the second eraser and individual widths. Those flags come from
     * attributes read only once in init, so once cleared here they stay off for this view even
     * after later rebuilds.
     */
    private void reloadPrefs() {
        if (isInEditMode()) {
            penSizeInCircle = false;
            numberPens = 6;
            defaultPenSizeMm = 1;
            defaultEraserSizeMm = 4;
            penFriendly = false;
            invertedColors = false;
        } else {
            if (prefs.contains("SimpleToolbar") &&
                    prefs.getBoolean("SimpleToolbar", true)) {
                this.secondEraser = false;
                this.individualPenWidths = false;
            }
            penSizeInCircle = prefs.getBoolean("PenSizeInCircle", false);
            numberPens = getNumberPens(prefs);
            columnsInToolbar = getColumnsInToolbar(numberPens);
            defaultPenSizeMm = Utils.StrToFloat(prefs.getString("PenSize", "1"), 1);
            defaultEraserSizeMm = Utils.StrToFloat(prefs.getString("EraserSize", "4"), 4);
            penFriendly = prefs.getBoolean("PenFriendly", false);
            // Colours are inverted only when the colour-inversion preference is on and the theme
            // is dark.
            invertedColors = Utils.colorsShouldBeInverted(prefs) &&
                    Utils.isThemeDark(prefs);
        }

        // The pixel conversions are needed in both branches, so they run after the branch.
        std_padding = (int) Utils.convertMmToPixel(context, 0.5);
        mm2pixel = (float)Utils.convertMmToPixel(context, 1);
    }

    /**
     * Two columns up to 6 pens and for exactly 8 or 10, three for the other counts up to 12 (7, 9,
     * 11, 12), four above 12: 6 gives 2, 9 gives 3, 13 gives 4.
     */
    public static int getColumnsInToolbar(int numberOfPens) {
        return (numberOfPens > 6 && numberOfPens != 8 && numberOfPens != 10) ?
                numberOfPens <= 12 ?
                    3 : 4 :
                2;
    }

    /**
     * Reads the millimetre value stored as prefix plus index, such as PenSize2; a missing, zero or
     * negative value returns the supplied default.
     */
    private float getCurPenSize(String prefix, int i, float defaultPenSize) {
        float penRadius = prefs.getFloat(prefix + i, defaultPenSize);
        if (penRadius <= 0)
            penRadius = defaultPenSize;
        return penRadius;
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!changed) return;
    }

    /**
     * Only when the count differs, each child gets fresh layout params with undefined row and
     * column specs, so GridLayout places the children again in order under the new column count
     * instead of keeping their old cells.
     */
    private void changeColumnCount(GridLayout layout, int columnCount) {
        if (layout.getColumnCount() != columnCount) {
            int count = layout.getChildCount();
            for (int i = 0; i < count; i++) {
                layout.getChildAt(i).setLayoutParams(new GridLayout.LayoutParams());
            }
            layout.setColumnCount(columnCount);
        }
    }

    /**
     * Clamps x to -1..1 and returns k scaled by a factor that runs from 1/b at x = -1 through 1 at
     * x = 0 to b at x = 1. With k = 2 and b = 4, x = -1, 0, 0.5 and 1 give 0.5, 2, 3.875 and 8.
     */
    private static float regulatorToResult(float x, float k, float b) {
        x = Math.min(1, Math.max(-1, x));

        return k * (((x > 0 ? 1 - x : -1 - x) * 3 * x * x * 0.5f + x * x * x)
                * (x > 0 ? b - 1 : 1 - 1 / b) + 1);
    }

    /**
     * Bernstein form of a one-dimensional cubic Bezier: t = 0 gives p0, t = 1 gives p3, and t =
     * 0.5 gives (p0 + 3·p1 + 3·p2 + p3) / 8.
     */
    private static float cubicBezier(float t, float p0, float p1, float p2, float p3) {
        return (float) (Math.pow(1 - t, 3) * p0
                + 3 * Math.pow(1 - t, 2) * t * p1
                + 3 * (1 - t) * Math.pow(t, 2) * p2
                + Math.pow(t, 3) * p3 );
    }

    /**
     * Per-button state: penWidth is the full width in pixels and is halved when sent as a radius,
     * and index is the position within its type, used in preference keys. softMode starts false
     * and is set by linkTool.
     */
    class ToolButton2 {
        int penColor;
        float penWidth;
        int type;
        int index;
        boolean softMode;
        View toolView;

        public ToolButton2(View toolView, int type, int penColor, float penWidth, int index) {
            this.toolView = toolView;
            this.type = type;
            this.penColor = penColor;
            this.penWidth = penWidth;
            this.index = index;

            softMode = false;
        }
    }
}
