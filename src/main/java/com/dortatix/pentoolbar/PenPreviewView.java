/*
 * Compound view that previews a pen as a circle or square, scaled to the pen width, with that
 * width printed in millimetres. Every constructor calls init, which inflates penpreview_layout and
 * makes the view its own click listener only when the accept_clicks attribute is true. setPen
 * stores the pen and redraws; onLayout reapplies the stored pen when the bounds change, because
 * text placement depends on the height. A click opens a ThicknessDialog seeded with the current
 * pen and the listener set by setPenWidthListener.
 */
package com.dortatix.pentoolbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class PenPreviewView extends RelativeLayout implements View.OnClickListener {
    private TextView textView;
    private ImageView imageView;
    private int penColor, penType;
    private float penWidth;
    private ThicknessDialog.PenWidthListener penWidthListener;
    private Context context;
    /**
     * Set only in onLayout, so setPen's text placement check sees 0 until the first layout.
     */
    private int width, height;
    /**
     * Pixels per millimetre; pen widths are in pixels and are divided by this to get millimetres.
     */
    private float mm2pixel;


    public PenPreviewView(Context context) {
        super(context);
        init(context,null);
    }

    public PenPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The TypedArray is recycled in init.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PenPreviewView);
        init(context, ta);
    }

    public PenPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray ta = context.obtainStyledAttributes(
                attrs, R.styleable.PenPreviewView,defStyleAttr, 0);
        init(context, ta);
    }

    private void init(Context context, TypedArray ta) {
        this.context = context;
        mm2pixel = (float) Utils.convertMmToPixel(this.context, 1d);
        View v = inflate(getContext(), R.layout.penpreview_layout, null);
        v.setLayoutParams(new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(v);
        textView = findViewById(R.id.penPreviewText);
        imageView = findViewById(R.id.penPreviewShape);
        // With no attributes, as in the one-argument constructor, the view ignores clicks.
        final boolean clickable = ta != null && ta.getBoolean(R.styleable.PenPreviewView_accept_clicks, false);
        if (ta != null) {
            ta.recycle();
        }
        setOnClickListener(clickable ? this : null);
        // In edit mode it shows a black 15 px circle, so a preview draws without a real pen.
        if (isInEditMode()){
            penColor = 0xFF000000;
            penWidth = 15f;
            penType = 0;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Skipped when the bounds are unchanged, so setPen is not rerun on every layout pass.
        if (!changed) { return; }
        width = r-l;
        height = b-t;
        setPen(penColor, penWidth, penType);
    }

    public void setPen(int penColor, float penWidth,  int penType) {
        this.penColor = penColor;
        this.penWidth = penWidth;
        this.penType = penType;
        // pen type 0 is a circle, 1 is a square; other types are not previewed
        boolean displayElement = (penType == 0) || (penType == 1);
        if (!displayElement) {
            setVisibility(INVISIBLE);
            return;
        }
        setVisibility(VISIBLE);
        // Example: at about 12.6 px per mm, a 25.2 px pen is 2.0 mm, and printFloat(2.0, 2) prints
        // "2.0".
        textView.setText(Utils.printFloat(penWidth/mm2pixel, 2));
        imageView.setScaleX(penWidth/mm2pixel);//float scaling unlike setting setMaxWidth and setMaxHeight using pixels
        // Both axes get the same factor, the width in millimetres, so the shape keeps its
        // proportions.
        imageView.setScaleY(penWidth/mm2pixel);
        if (penType == 0) {
            imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_penpreview_circle));
        } else {
            imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_penpreview_square));
        }

        RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();
        // The text moves onto the shape when the space above it is too small. Example: height 100,
        // pen 60 and text 25 give 50 - 30 - 25 = -5, which is below 0, so the text is centred in
        // the inverted colour. height/2 uses integer division.
        boolean textInverted = (height/2 - penWidth/2f - textView.getHeight()) < 0f;
        if (textInverted) {
            textView.setTextColor(getResources().getColor(R.color.penPreviewTextInverted));
            textParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            // An anchor of 0 removes the rule, so only one of the two placements is active at a
            // time.
            textParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        } else {
            textView.setTextColor(getResources().getColor(R.color.penPreviewTextUsual));
            textParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            textParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        }
        // Reassigning the params applies the changed rules.
        textView.setLayoutParams(textParams);
    }

    @Override
    public void onClick(View view) {
        // Each click builds a new dialog; the listener handed to it may be null.
        ThicknessDialog td = new ThicknessDialog(context);
        td.setCancelable(true);
        td.setPen(penColor, penWidth, penType);
        td.setPenWidthListener(penWidthListener);
        td.show();
    }

    public void setPenWidthListener(ThicknessDialog.PenWidthListener penWidthListener) {
        this.penWidthListener = penWidthListener;
    }
}
