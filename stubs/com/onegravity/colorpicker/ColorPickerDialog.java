// Stand-in for the free colour-picker library (com.onegravity.colorpicker), which no registry
// here serves: a dialog in which any colour can be chosen with hue, saturation, value and, where
// asked for, alpha bars. Each change goes to the listener registered under the id that show()
// returns; OK reports the closing colour, Add adds it to the caller's palette, Remove removes one.
package com.onegravity.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPickerDialog {

    private static int lastId = 0;

    private final Context context;
    private final boolean useAlpha;
    private final float[] hsv = new float[3];
    private int alpha;
    private int color;
    private View preview;

    public ColorPickerDialog(Context context, int initialColor, boolean useAlpha) {
        this.context = context;
        this.useAlpha = useAlpha;
        this.color = initialColor;
        Color.colorToHSV(initialColor, hsv);
        alpha = useAlpha ? Color.alpha(initialColor) : 255;
    }

    public int show() {
        final int id = ++lastId;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        preview = new View(context);
        preview.setBackgroundColor(color);
        layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 96));
        addBar(layout, id, 360, (int) hsv[0], 0);
        addBar(layout, id, 100, (int) (hsv[1] * 100), 1);
        addBar(layout, id, 100, (int) (hsv[2] * 100), 2);
        if (useAlpha) addBar(layout, id, 255, alpha, 3);
        AlertDialog dialog = new AlertDialog.Builder(context).setView(layout)
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton("Add", (d, which) -> {
                    ExtendedColorPickerListener listener = SetColorPickerListenerEvent.get(id);
                    if (listener != null) listener.onAdd(color);
                })
                .setNegativeButton("Remove", (d, which) -> {
                    ExtendedColorPickerListener listener = SetColorPickerListenerEvent.get(id);
                    if (listener != null) listener.onRemove();
                })
                .setOnDismissListener(d -> {
                    ExtendedColorPickerListener listener = SetColorPickerListenerEvent.get(id);
                    SetColorPickerListenerEvent.remove(id);
                    if (listener != null) listener.onDialogClosing(color);
                })
                .create();
        dialog.show();
        return id;
    }

    private void addBar(LinearLayout layout, final int id, int max, int value, final int channel) {
        SeekBar bar = new SeekBar(context);
        bar.setMax(max);
        bar.setProgress(value);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (channel == 3) alpha = progress;
                else hsv[channel] = channel == 0 ? progress : progress / 100f;
                color = Color.HSVToColor(alpha, hsv);
                preview.setBackgroundColor(color);
                ExtendedColorPickerListener listener = SetColorPickerListenerEvent.get(id);
                if (listener != null) listener.onColorChanged(color);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        layout.addView(bar);
    }
}
