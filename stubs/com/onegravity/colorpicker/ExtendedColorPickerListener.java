// Stand-in for the free colour-picker library (com.onegravity.colorpicker), which no registry
// here serves: what a ColorPickerDialog reports to the listener registered under its id.
package com.onegravity.colorpicker;

public interface ExtendedColorPickerListener {
    void onColorChanged(int color);

    void onDialogClosing(int color);

    void onAdd(int color);

    void onRemove();
}
