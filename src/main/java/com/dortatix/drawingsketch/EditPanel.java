/*
 * Hosts a panel of four image buttons for cut, paste, undo and redo, inflated from a layout, and
 * lets the caller wire each button by an action constant. Callers chain setCallbacks once per
 * button. Each call can attach click and long-click actions, and an enable rule that switches the
 * button on and off from outside the panel.
 */
package com.dortatix.drawingsketch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class EditPanel extends FrameLayout {

    /**
     * Receives a listener from setCallbacks whose positive enables the button and negative
     * disables it, so the implementer can report its condition whenever it changes.
     */
    public interface EnableRule{
        void setCallback(Utils.ButtonCallbackListener listener);
    }

    public interface Action{
        void click();
    }

    /**
     * These are the values accepted as actionType by setCallbacks; any other value leaves every
     * button untouched.
     */
    public static final int ACTION_CUT=1;
    public static final int ACTION_PASTE=2;
    public static final int ACTION_UNDO=3;
    public static final int ACTION_REDO=4;


    public EditPanel(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public EditPanel(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditPanel(@NonNull Context context) {
        super(context);
        init();
    }

    /**
     * Inflates with no parent and then adds the result, so the panel layout becomes this frame's
     * child. Every constructor runs this so the buttons exist before setCallbacks looks them up.
     */
    private void init() {
        View mainLayout = inflate(getContext(), R.layout.cur_paste_undo_redo_panel2, null);
        addView(mainLayout);
    }

    public EditPanel setCallbacks(int actionType, final Action btnClick, final Action btnLongClick, EnableRule enableRule){

        // -1 marks an unknown action type, which skips all wiring below.
        int btnId = -1;
        switch (actionType) {
            case ACTION_CUT: {
                btnId = R.id.btn_cut;
                break;
            }
            case ACTION_PASTE: {
                btnId = R.id.btn_paste;
                break;
            }
            case ACTION_UNDO: {
                btnId = R.id.btn_undo;
                break;
            }
            case ACTION_REDO: {
                btnId = R.id.btn_redo;
                break;
            }
        }

        if (btnId!=-1){
            final ImageButton btn = findViewById(btnId);

            // A null action sets no listener, so any listener already on the button stays in
            // place.
            if (btnClick!=null){
                btn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        btnClick.click();
                    }
                });
            }

            if (btnLongClick!=null){
                btn.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        btnLongClick.click();
                        // Returning true consumes the long press, so the normal click action does
                        // not also run for the same press.
                        return true;
                    }
                });
            }

            if (enableRule!=null){
                // The button starts disabled and stays so until the rule first calls positive on
                // the callback it is given.
                btn.setEnabled(false);
                enableRule.setCallback(new Utils.ButtonCallbackListener() {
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
        // Returning the panel lets the calls for all four buttons be chained.
        return this;
    }

}
