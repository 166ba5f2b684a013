package com.dortatix.drawmindmaps.auxiliary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.dortatix.drawmindmaps.R;
import com.dortatix.drawmindmaps.Utils;

/**
 * Hosts the cut, paste, undo and redo buttons from one inflated layout; setCallbacks wires each
 * button by its ACTION_ constant.
 */
public class EditPanel extends FrameLayout {

    public static final int ACTION_CUT = 1;
    public static final int ACTION_PASTE = 2;
    public static final int ACTION_UNDO = 3;
    public static final int ACTION_REDO = 4;

    public EditPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Every constructor inflates, so the buttons exist however the view is created.
        init();
    }

    public EditPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditPanel(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Inflated without a parent, so the layout's root params are dropped and addView gives it
        // FrameLayout defaults.
        @SuppressLint("InflateParams") View view = inflate(getContext(), R.layout.cur_paste_undo_redo_panel2, null);
        addView(view);
    }

    public interface EnableRule{
        void setCallback(Utils.ButtonCallbackListener callbackListener);
    }
    public interface Action{
        void click();
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setCallbacks(int actionBtn,final Action btnClick, final Action btnLongClick, final EnableRule rule){
        int id;
        switch (actionBtn){
            case ACTION_CUT:
            {
                id = R.id.btn_cut;
                break;
            }
            case ACTION_PASTE:
            {
                id = R.id.btn_paste;
                break;
            }
            case ACTION_UNDO:
            {
                id = R.id.btn_undo;
                break;
            }
            case ACTION_REDO:
            {
                id = R.id.btn_redo;
                break;
            }
            default:{
                id = -1;
                break;
            }
        }
        if(id != -1) {
            final ImageButton btn = findViewById(id);
            if (btnClick != null)
                btn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        btnClick.click();
                    }
                });
            if (btnLongClick != null){
                btn.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        btnLongClick.click();
                        // Returning true consumes the press, so no click follows the long click.
                        return true;
                    }
                });
            }
            if(rule != null){
                // With a rule, the button stays disabled until the rule calls positive; negative
                // disables it again.
                btn.setEnabled(false);
                rule.setCallback(new Utils.ButtonCallbackListener() {
                    @Override
                    public void positive() {
                        btn.setEnabled(true);
                    }

                    @Override
                    public void negative() {
                        btn.setEnabled(false);
                    }
                });
            }
        }
    }
}
