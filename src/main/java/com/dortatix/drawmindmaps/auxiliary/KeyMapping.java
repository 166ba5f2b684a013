/*
 * Keyboard shortcut table: addKey stores a name, a synthetic key-down event and an action for each
 * shortcut. processKeymapping compares incoming events against the stored ones, and printKeys
 * lists them one per line for display.
 */
package com.dortatix.drawmindmaps.auxiliary;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class KeyMapping {

    public interface KeyAction {
        void action();
    }

    public class KeyMap {
        int id;
        String name;
        KeyEvent event;
        KeyAction action;

        public KeyMap(int id, String name, KeyEvent event, KeyAction action) {
            this.id = id;
            this.name = name;
            this.event = event;
            this.action = action;
        }
    }

    List<KeyMap> keys = new ArrayList<>();


    /**
     * Matches on key code and Ctrl state only, so Shift or Alt do not affect matching. The first
     * match that has an action runs and returns true; matches without an action are skipped and
     * the scan continues. It returns false when nothing runs.
     */
    public boolean processKeymapping(KeyEvent event) {
        for (KeyMap keyMap : keys) {
            if (event.getKeyCode() == keyMap.event.getKeyCode() &&
                    event.isCtrlPressed() == keyMap.event.isCtrlPressed())
            {
                if (keyMap.action != null) {
                    keyMap.action.action();
                    return true;
                }
            }
        }
        return false;
    }

    public String printKeys() {
        String result = "";
        for (KeyMap keyMap : keys) {
            String key = keyMap.name + " - " + keyToStr(keyMap.event);
            result += key + "\n";
        }
        return result;
    }

    /**
     * Yields, e.g., "Ctrl + A (29)" for Ctrl with KEYCODE_A, or just "A (29)" without Ctrl.
     */
    public static String keyToStr(KeyEvent event) {
        int keyCode = event.getKeyCode();
        String key = KeyEvent.keyCodeToString(keyCode);
        // strip out the "KEYCODE_" bit if it's there
        if (key.indexOf("KEYCODE_") == 0) {
            // Eight is the length of the "KEYCODE_" prefix.
            key = key.substring(8);
        }
        return String.format(Locale.ROOT,"%s%s (%d)",
                event.isCtrlPressed() ? "Ctrl + " : "", key, keyCode);
    }

    public void addKey(int id, String name, int keyCode, int metaState, KeyAction action) {
        // metaState is stored in the synthetic event, so isCtrlPressed on it reflects the Ctrl
        // flags passed in.
        keys.add(new KeyMap(id, name,
                new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, metaState),
                action));
    }
}
