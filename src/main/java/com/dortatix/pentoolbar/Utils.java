/*
 * Static helpers for the pen toolbar: number formatting by significant digits, millimetre and
 * point to pixel conversion from densityDpi, string-to-float parsing with a fallback, colour
 * inversion and contrast, a short vibration, and colour picking. pickColor reads the ColorPicker,
 * AppTheme and InvertColorsDarkTheme preferences to choose between a circle picker, with an alpha
 * bar for value "2", and a swatch palette. Either way, the choice is forwarded to a
 * ColorSelectedListener.
 */
package com.dortatix.pentoolbar;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Vibrator;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.onegravity.colorpicker.ExtendedColorPickerListener;
import com.onegravity.colorpicker.SetColorPickerListenerEvent;

import java.util.Locale;

import org.xdty.preference.colorpicker.ColorPickerDialog;
import org.xdty.preference.colorpicker.ColorPickerSwatch;

public final class Utils {

    /**
     * Fixed locale, so the decimal separator is a dot whatever the device locale.
     */
    public static final Locale LCLFMT = Locale.ENGLISH;

    /**
     * The precision argument is a total digit budget minus the digits before the point. Examples:
     * 0.556 gives "0.56", 2.0 gives "2.0", 25 gives "25", 0.05 gives "0.050", and exactly 0 or 1
     * print with no decimals.
     */
    public static String printFloat(double fl, int precision) {
        // print something like 0.5 or 0.55 or 0.556
        int neededPrecision = getPrecision(fl);
        int finalPrecision = (fl == 0d)||(fl == 1d)
                ? 0
                : (neededPrecision>precision ? 0 : precision-neededPrecision);
        String format = "%." + finalPrecision + "f";
        return String.format(LCLFMT, format, fl);
    }

    /**
     * For values above 1 it counts the powers of ten needed to reach the value: 25 gives 2, 10
     * gives 1. For values in (0, 1] it gives minus the count of zeros after the point: 0.5 gives
     * 0, 0.05 gives -1, 1 gives 1. Zero and negative values give 0.
     */
    static int getPrecision(double fl) {
        // how many digits should be printed for every number?
        // this function helps answer the question
        double multiply;
        int precision = 0;
        if (fl > 1d) {
            multiply = 1d;
            while (fl-multiply > 0d) {
                multiply *= 10d;
                precision++;
            }
        } else if (fl > 0d) {
            multiply = 1d;
            while (fl-multiply < 0d) {
                precision--;
                // multiply becomes 10^precision, as in 0.1 or 0.01.
                multiply = 1d / Math.pow(10d, -precision);
            }
            // The loop stops one step past the leading digit, so this step takes it back.
            precision++;
        }
        return precision;
    }

    /**
     * Example: at 320 densityDpi, 1 mm is 320 / 25.4, or about 12.6 px.
     */
    public static double convertMmToPixel(Context context,
                                          double mm) {
        final double inchToMillimetre = 25.4;
        double dpi = context.getResources().getDisplayMetrics().densityDpi;
        return (dpi * mm)/inchToMillimetre;
    }

    /**
     * Returns the fallback f when s does not parse; Float.parseFloat throws NullPointerException
     * for a null s, and that is not caught here.
     */
    static float StrToFloat(String s, float f){
        try {
            f = Float.parseFloat(s);
        } catch (NumberFormatException nfe) {
            // f already have previous value
        }
        return f;
    }

    /**
     * listener should implement ColorSelectedListener which is declared below
     */
    public static void pickColor(Context context,
                                 int initialColor,
                                 @NonNull ColorSelectedListener listener,
                                 boolean showExtendedPalette) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Inversion applies only when the preference is set and the theme is dark.
        boolean colorsShouldBeInverted = colorsShouldBeInverted(sp) && isThemeDark(sp);
        String colorPicker = sp.getString("ColorPicker", "0");
        String CPcircle = "1";
        String CPcircle16 = "2";
        // "1" opens the circle picker without an alpha bar and "2" with one; any other value,
        // including the default "0", opens the palette.
        if (colorPicker.equals(CPcircle) || colorPicker.equals(CPcircle16)) {
            pickColorCircle(context, initialColor, listener, colorPicker.equals(CPcircle16));
        } else {
            pickColorPalette(context, initialColor, listener, colorsShouldBeInverted, showExtendedPalette);
        }
    }

    static void pickColorPalette(Context context,
                                 int initialColor,
                                 @NonNull final ColorSelectedListener colorSelectedListener,
                                 boolean colorsShouldBeInverted,
                                 boolean showExtendedPalette) {
        // Initialize the swatches array and fill it with a fitting selction of colors
        final int[] mColors = context.getResources().
                getIntArray(showExtendedPalette ? R.array.paletteColors : R.array.paletteColorsPale);
        // Each palette entry is passed through getColor, inverting its RGB channels.
        if (colorsShouldBeInverted) {
            for (int i = 0; i < mColors.length; i++) {
                mColors[i] = getColor(mColors[i], true);
            }
        }
        final int columns = 5;
        final int swatchSize = 2;
        final ColorPickerDialog colorPickerDialog = ColorPickerDialog.newInstance(
                // Title
                R.string.color_picker_default_title,
                // Set of preset colors
                mColors,
                // Pre-select a color
                initialColor
                // Number of columns
                , columns
                // Swatch size
                , swatchSize
                , true);
        colorPickerDialog.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int newColor) {
                colorSelectedListener.colorSelected(newColor);
            }
        });
        // The context must be an Activity, or this cast throws ClassCastException.
        colorPickerDialog.show(
                ((Activity) context).getFragmentManager(), "color_dialog_test");
    }

    static void pickColorCircle(Context context,
                                int initialColor,
                                @NonNull final ColorSelectedListener colorSelectedListener,
                                boolean displayAlphaBar) {
        final com.onegravity.colorpicker.ColorPickerDialog dialog = new com.onegravity.colorpicker.ColorPickerDialog(context,
                initialColor, displayAlphaBar);

        // show returns the id under which the listener below is registered.
        int dialogId = dialog.show();

        // Every colour change is reported as it happens, so closing the dialog reports nothing
        // more.
        SetColorPickerListenerEvent.setListener(dialogId, new ExtendedColorPickerListener() {
            @Override
            public void onColorChanged(int newColor) {
                colorSelectedListener.colorSelected(newColor);
            }

            @Override
            public void onDialogClosing(int newColor) {
            }

            @Override
            public void onAdd(int newColor) {
                colorSelectedListener.colorAdded(newColor);
            }

            @Override
            public void onRemove() {
                colorSelectedListener.colorRemoved();
            }
        });
    }

    /**
     * Given a color, return white for a dark color and black for a light one.
     */
    static int getOppositeHighContrastColor(int color) {
        final float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Uses HSV value, the brightest channel, so pure blue has V = 1 and gets black.
        return hsv[2] < 0.5 ? 0xFFFFFFFF : 0xFF000000;
    }

    static boolean colorsShouldBeInverted(SharedPreferences sp) {
        String key = "InvertColorsDarkTheme";
        boolean defaultValue = false;
        return sp.getBoolean(key, defaultValue);
    }

    static boolean isThemeDark(SharedPreferences sp) {
        String key = "AppTheme";
        String defaultValue = "0";
        String themeLight = "0";
        // Any AppTheme value other than "0" counts as dark.
        return !sp.getString(key, defaultValue).equals(themeLight);
    }

    public static float convertPtToPixel(Context context, float pt) {
        // One point is 1/72 inch: 12 pt at 320 dpi is about 53.3 px.
        return pt * context.getResources().getDisplayMetrics().densityDpi/72;
    }

    public static void vibrate(Context context){
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Only silent mode suppresses the vibration; vibrate mode still vibrates.
        if (manager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) { return; }
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrate for 100 milliseconds
        v.vibrate(100);
    }

    static int getColor(int color, boolean makeOpposite) {
        // inverts the RGB channels and keeps alpha
        return makeOpposite ? color^0x00FFFFFF : color;
    }

    /**
     * Only the circle picker calls colorAdded and colorRemoved; the palette calls only
     * colorSelected.
     */
    public interface ColorSelectedListener {
        void colorSelected(int newColor);
        public void colorAdded(int newColor);
        public void colorRemoved();
    }

}
