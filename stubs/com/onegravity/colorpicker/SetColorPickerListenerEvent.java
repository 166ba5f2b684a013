// Stand-in for the free colour-picker library (com.onegravity.colorpicker), which no registry
// here serves: the listeners of the open ColorPickerDialogs, by the id that show() returned.
package com.onegravity.colorpicker;

import android.util.SparseArray;

public class SetColorPickerListenerEvent {

    private static final SparseArray<ExtendedColorPickerListener> listeners = new SparseArray<>();

    public static void setListener(int dialogId, ExtendedColorPickerListener listener) {
        listeners.put(dialogId, listener);
    }

    static ExtendedColorPickerListener get(int dialogId) {
        return listeners.get(dialogId);
    }

    static void remove(int dialogId) {
        listeners.remove(dialogId);
    }
}
