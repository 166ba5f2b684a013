/*
 * Declares what a sketch view offers: interaction modes, loading and naming, saving, repainting,
 * pen and eraser setup, and selection handling.
 */
package com.dortatix.drawmindmaps.depreciated;

public interface SketchTopicView {

    /**
     * The interaction modes are plain int constants numbered 0 to 5, in the form setMode takes.
     */
    int MODE_NOTHING = 0;
    int MODE_DRAWING = 1;
    int MODE_DRAG_CANVAS = 2;
    int MODE_SELECTION = 3;
    int MODE_DRAG_SELECTION = 4;
    int MODE_DRAG_OBJECT = 5;

    void setMode(int aMode);

    void preload(String sDrawingName, boolean bDialogPrompt, boolean bLoad);

    void preload(IGiveNewName aListener);

    boolean file_exists();

    void repaint();


    void save(boolean autosave);

    public void setPen(int penType, float penSize);

    public void clearSelection();
    public void setEraser(float eraserSize);

    /**
     * Callback type taken by the second preload overload; its one method returns a topic name.
     */
    interface  IGiveNewName {
        String newName();    // name of topic
    }

    public void changePenOfSelection(int penType, float penSize);

    void set_pen_friendly(boolean enabled);

    void fix_drag_selection();

    void read_settings();
}
