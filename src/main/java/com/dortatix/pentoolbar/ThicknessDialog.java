/*
 * Dialog for choosing a pen thickness on a 0–100 seek bar that maps linearly onto a decade range
 * in millimetres, such as 1 to 10. setPen must be called before show, because onCreate seeds the
 * preview and picks the range from the stored width. Moving the bar recomputes the width and
 * updates the preview, and a user's move also notifies the listener. Releasing the thumb at either
 * end shifts the range by a factor of ten.
 */
package com.dortatix.pentoolbar;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

public class ThicknessDialog extends Dialog {

    /**
     * Powers of ten in millimetres, with maxValue always ten times minValue.
     */
    private double minValue, maxValue;
    private int penColor, penType;
    private TextView tvMin, tvMax;
    private SeekBar seekBar;
    /**
     * Pen width in pixels.
     */
    private float penWidth = 1f;
    private PenWidthListener penWidthListener = null;
    private PenPreviewView penPreview;
    private float mm2pixel;

    public ThicknessDialog(@NonNull Context context) {
        super(context);
        mm2pixel = (float) Utils.convertMmToPixel(context, 1d);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.thickness_dialog);

        penPreview = findViewById(R.id.dialogThicknessPenPreview);
        penPreview.setPen(penColor, penWidth, penType);
        tvMin = findViewById(R.id.dialogThicknessMin);
        tvMax = findViewById(R.id.dialogThicknessMax);
        seekBar = findViewById(R.id.dialogThicknessSeekbar);

        seekBar.setMax(100);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private int startValue;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                penWidth = seekbarToWidth(progress);
                penPreview.setPen(penColor, penWidth, penType);
                // Progress set from code, as in the initial setup and range shifts, reaches the
                // preview but not the listener.
                if (fromUser && penWidthListener!=null) { penWidthListener.setWidth(penWidth); }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                startValue = seekBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // at either end of the bar the range shifts by a factor of ten
                if (seekBar.getProgress() == 0) {
                    // The range goes no lower than 0.1 mm at the bottom and no higher than 100 mm
                    // at the top. The thumb jumps to the opposite end, so the width holds: 1 mm,
                    // the bottom of 1–10, becomes the top of 0.1–1.
                    if (minValue > 0.1) {
                        minValue/=10d;
                        maxValue/=10d;
                        seekBar.setProgress(seekBar.getMax());
                        setTexts();
                    }
                } else if (seekBar.getProgress() == seekBar.getMax()) {
                    if (maxValue < 100d) {
                        minValue *= 10d;
                        maxValue *= 10d;
                        seekBar.setProgress(0);
                        setTexts();
                    }
                }
            }
        });
        redefineMinMax();
        // If this moves the bar away from 0, onProgressChanged replaces penWidth with the value
        // decoded from the truncated progress.
        seekBar.setProgress(widthToSeekBar(penWidth));
    }

    /**
     * Example: 2.5 mm gives getPrecision 1 and the range 1–10; 0.5 mm gives precision 0 and the
     * range 0.1–1.
     */
    private void redefineMinMax() {
        int precision = Utils.getPrecision(penWidth/mm2pixel);
        minValue = Math.pow(10, precision-1);
        maxValue = Math.pow(10, precision);
        setTexts();
    }

    private void setTexts() {
        tvMin.setText(Utils.printFloat(minValue,1));
        tvMax.setText(Utils.printFloat(maxValue,1));
    }

    /**
     * Example: 2.5 mm in the range 1–10 gives 100 * 1.5 / 9 = 16.67, truncated to 16.
     */
    private int widthToSeekBar(float width) {
        double widthMM = width/mm2pixel;
        double output = (double) seekBar.getMax();
        output *= (widthMM-minValue);
        output /= (maxValue-minValue);
        return (int) output;
    }

    /**
     * Inverse of widthToSeekBar: 16 gives 0.16 * 9 + 1 = 2.44 mm, then converts back to pixels.
     */
    private float seekbarToWidth(int value) {
        double output = (float) value/seekBar.getMax();
        output *= (maxValue-minValue);
        output += minValue;
        return ((float) output)*mm2pixel;
    }

    /**
     * Only stores the values; the views pick them up in onCreate.
     */
    public void setPen(int penColor, float penWidth, int penType) {
        this.penColor = penColor;
        this.penWidth = penWidth;
        this.penType = penType;
    }

    public interface PenWidthListener {
        public void setWidth(float width);
    }

    public void setPenWidthListener(PenWidthListener penWidthListener) {
        this.penWidthListener = penWidthListener;
    }
}
