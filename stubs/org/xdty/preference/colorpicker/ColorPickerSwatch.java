// Stand-in for the palette colour-picker library (org.xdty.preference.colorpicker), which no
// registry here serves: one swatch of the palette dialog, a solid square of its colour, marked
// when it is the selected one; a tap reports its colour.
package org.xdty.preference.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;

public class ColorPickerSwatch extends TextView {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    public ColorPickerSwatch(Context context, final int color, boolean checked, final OnColorSelectedListener listener) {
        super(context);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setStroke(checked ? 6 : 1, Color.GRAY);
        setBackground(shape);
        setGravity(Gravity.CENTER);
        setText(checked ? "\u2713" : "");
        setTextColor(Color.luminance(color) > 0.5f ? Color.BLACK : Color.WHITE);
        setOnClickListener(v -> listener.onColorSelected(color));
    }
}
