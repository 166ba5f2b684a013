// Stand-in for the palette colour-picker library (org.xdty.preference.colorpicker), which no
// registry here serves: a dialog that shows the given colours as swatches in the given columns,
// marks the selected one, and on a tap reports the colour to its listener and closes.
package org.xdty.preference.colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.GridLayout;

public class ColorPickerDialog extends DialogFragment implements ColorPickerSwatch.OnColorSelectedListener {

    private int titleRes;
    private int[] colors;
    private int selectedColor;
    private int columns;
    private int size;
    private ColorPickerSwatch.OnColorSelectedListener listener;

    /** size 1 gives large swatches, any other value small ones. */
    public static ColorPickerDialog newInstance(int titleRes, int[] colors, int selectedColor, int columns, int size, boolean backwardsOrder) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        dialog.titleRes = titleRes;
        dialog.colors = colors;
        dialog.selectedColor = selectedColor;
        dialog.columns = columns;
        dialog.size = size;
        return dialog;
    }

    public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        GridLayout grid = new GridLayout(getActivity());
        grid.setColumnCount(columns);
        int side = (int) (getResources().getDisplayMetrics().density * (size == 1 ? 64 : 48));
        for (int color : colors) {
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = side;
            params.height = side;
            params.setMargins(side / 8, side / 8, side / 8, side / 8);
            grid.addView(new ColorPickerSwatch(getActivity(), color, color == selectedColor, this), params);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(grid);
        if (titleRes != 0) builder.setTitle(titleRes);
        return builder.create();
    }

    @Override
    public void onColorSelected(int color) {
        selectedColor = color;
        if (listener != null) listener.onColorSelected(color);
        dismiss();
    }
}
