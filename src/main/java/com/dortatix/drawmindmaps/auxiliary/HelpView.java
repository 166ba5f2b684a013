/*
 * Tap-through help overlay that inflates a layout into itself and sets a custom font on each text.
 * SCR_MAIN shows help1 and marks a second screen as pending; the first tap swaps in help2, and the
 * next tap removes the overlay from its parent. SCR_DRAWING shows help3f only when nothing is
 * inflated yet, and a single tap dismisses it. layout_already_inflated guards inflation, so every
 * swap clears the children first.
 */
package com.dortatix.drawmindmaps.auxiliary;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.dortatix.drawmindmaps.R;

public class HelpView extends RelativeLayout implements View.OnClickListener {

	private final Context context;
	/**
	 * True while a help layout is inflated; infalte_layout does nothing while it is set.
	 */
	private boolean layout_already_inflated;
	/**
	 * Set only by SCR_MAIN, so only the main help shows help2 before closing.
	 */
	private boolean need_display_second_screen;

	private Typeface font;

	public final static int SCR_MAIN = 1;
	public final static int SCR_DRAWING = 3;

	
	public HelpView(Context context) {
		super(context);

		this.context = context;

        setOnClickListener(this);
		
		layout_already_inflated = false;
		need_display_second_screen = false;

		font = Typeface.createFromAsset(context.getAssets(), 
			      "AnnieUseYourTelescope-Regular.ttf");
		
	}
	
	public void show_screen(int scr) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
		switch (scr) {
		case SCR_MAIN:
			need_display_second_screen = true;
			infalte_layout(R.layout.help1);
			TextView tv = (TextView) findViewById(R.id.help_scr1_tv1);
			tv.setTypeface(font);
			tv = (TextView) findViewById(R.id.help_scr1_tv2);
			tv.setTypeface(font);

            // The second hint follows the AddTopicSingleClick preference, which defaults to false,
            // so it chooses between the tap and the long-tap wording.
            boolean addTopicSingleClick = prefs.getBoolean("AddTopicSingleClick", false);
            tv.setText(addTopicSingleClick ? R.string.hlp_tap_to_create_a_subtopic : R.string.hlp_long_tap_to_create_a_subtopic);
			tv = (TextView) findViewById(R.id.help_scr1_tv3);
			tv.setTypeface(font);
			break;
			
		case SCR_DRAWING:
			// Leaves any help already on screen in place instead of replacing it.
			if (layout_already_inflated) {
				break;
			}
			need_display_second_screen = false;
			infalte_layout(R.layout.help3f);
			tv = (TextView) findViewById(R.id.help_scr3f_tv1);
			tv.setTypeface(font);
			tv = (TextView) findViewById(R.id.help_scr3f_tv2);
			tv.setTypeface(font);
			tv = (TextView) findViewById(R.id.help_scr3f_tv3);
			tv.setTypeface(font);
			tv = (TextView) findViewById(R.id.help_scr3f_tv4);
			tv.setTypeface(font);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		if (need_display_second_screen) {
			deinfalte_layout();
			infalte_layout(R.layout.help2);
			TextView tv = (TextView) findViewById(R.id.help_scr2_tv1);
			tv.setTypeface(font);
			tv = (TextView) findViewById(R.id.help_scr2_tv2);
			tv.setTypeface(font);
			tv = (TextView) findViewById(R.id.help_scr2_tv3);
			tv.setTypeface(font);
			tv = (TextView) findViewById(R.id.help_scr2_tv4);
			tv.setTypeface(font);
			need_display_second_screen = false;
		} else {
			((RelativeLayout)this.getParent()).removeView(this);
			deinfalte_layout();
		}
		
	}

	private void infalte_layout(int layout) {
		if (!layout_already_inflated) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			RelativeLayout mainView = (RelativeLayout) this.getParent();
			
			// Inflates the layout directly into this view as its children, so findViewById on this
			// view finds the texts.
			inflater.inflate(layout, this, true);
			layout_already_inflated = true;
		}

	}
	
	private void deinfalte_layout() {
		this.removeAllViews();
		layout_already_inflated = false;
	}
}
