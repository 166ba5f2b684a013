// Stand-in for the palette colour-picker library's preference (org.xdty.preference), which no
// registry here serves: a preference that stores an int colour, shows it as a swatch, and picks
// it with the palette dialog from the colours that its app:colors array names.
package org.xdty.preference;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;

import androidx.preference.Preference;

import org.xdty.preference.colorpicker.ColorPickerDialog;

public class ColorPreference extends Preference {

    private static final String APP_NAMESPACE = "http://schemas.android.com/apk/res-auto";

    private final int colorsRes;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        colorsRes = attrs.getAttributeResourceValue(APP_NAMESPACE, "colors", 0);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, Color.LTGRAY);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        setValue(getPersistedInt(defaultValue == null ? Color.LTGRAY : (Integer) defaultValue));
    }

    public int getValue() {
        return getPersistedInt(Color.LTGRAY);
    }

    public void setValue(int color) {
        persistInt(color);
        setIcon(new ColorDrawable(color));
        notifyChanged();
    }

    @Override
    protected void onClick() {
        Context context = getContext();
        while (!(context instanceof Activity)) context = ((ContextWrapper) context).getBaseContext();
        int[] colors = getContext().getResources().getIntArray(colorsRes);
        ColorPickerDialog dialog = ColorPickerDialog.newInstance(0, colors, getValue(), 5, 2, true);
        dialog.setOnColorSelectedListener(color -> {
            if (callChangeListener(color)) setValue(color);
        });
        dialog.show(((Activity) context).getFragmentManager(), getKey());
    }
}
