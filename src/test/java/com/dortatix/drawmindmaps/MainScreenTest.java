package com.dortatix.drawmindmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.preference.PreferenceManager;

import com.dortatix.drawmindmaps.data.Topic;
import com.dortatix.drawmindmaps.sketch.NetworkView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.xdty.preference.colorpicker.ColorPickerSwatch;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static void tap(NetworkView view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    static float[] screenOf(NetworkView view, Topic topic) {
        float zoom = view.getMindmap().zoom;
        return new float[] {
                topic.getAbsoluteX() * zoom + view.getMindmap().bm_x + view.getWidth() / 2f,
                topic.getAbsoluteY() * zoom + view.getMindmap().bm_y + view.getHeight() / 2f};
    }

    static float field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return ((Number) f.get(o)).floatValue();
    }

    /** J3: with AddTopicSingleClick a tap on the root's "+" adds a child, saved in topics.json. */
    @Test
    public void tapOnPlusAddsChildAndSavesIt() throws Exception {
        prefs().edit().putBoolean("AddTopicSingleClick", true).commit();
        Activity activity = Start.launch();
        NetworkView network = activity.findViewById(R.id.networkView1);
        Topic root = network.getMindmap().main_topic;
        float[] p = screenOf(network, root);
        tap(network, p[0], p[1]);
        assertEquals(root.id, network.get_selected_id());

        float plus = field(network, "twidth") * network.getMindmap().zoom;
        tap(network, p[0] + plus, p[1]);
        assertEquals(1, root.children.size());

        network.saveAndClose(false);
        File json = new File(Utils.getRootPath() + root.id, Utils.FILENAME_TOPICS_JSON);
        assertTrue(json.getPath(), json.exists());
    }

    /** J8 with the palette picker: a swatch tapped in the map-colour dialog recolours the map. */
    @Test
    public void mapColourFromPalette() throws Exception {
        prefs().edit().putBoolean("FunctionColorMindmap", true).putString("ColorPicker", "0").commit();
        Activity activity = Start.launch();
        NetworkView network = activity.findViewById(R.id.networkView1);
        activity.findViewById(R.id.btn_change_map_color).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("color_dialog_test");
        assertNotNull(dialog);
        int[] palette = activity.getResources().getIntArray(R.array.paletteColorsPale);
        ColorPickerSwatch swatch = (ColorPickerSwatch) StartTest.find(dialog.getDialog().getWindow().getDecorView(), ColorPickerSwatch.class);
        swatch.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(palette[0], network.getNetworkColor());
    }

    /** J8 with the circle picker: the colour set on the bars reaches the map when the dialog closes. */
    @Test
    public void mapColourFromCircle() throws Exception {
        prefs().edit().putBoolean("FunctionColorMindmap", true).putString("ColorPicker", "1").commit();
        Activity activity = Start.launch();
        NetworkView network = activity.findViewById(R.id.networkView1);
        int before = network.getNetworkColor();
        activity.findViewById(R.id.btn_change_map_color).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup bars = (ViewGroup) StartTest.find(dialog.getWindow().getDecorView(), SeekBar.class).getParent();
        ((SeekBar) bars.getChildAt(1)).setProgress(120);
        ((SeekBar) bars.getChildAt(2)).setProgress(100);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotEquals(before, network.getNetworkColor());
    }

    /** J12: four quick taps on "+" without a long press show the tooltip on the canvas. */
    @Test
    public void repeatedTapsOnPlusShowTooltip() throws Exception {
        Activity activity = Start.launch();
        NetworkView network = activity.findViewById(R.id.networkView1);
        Topic root = network.getMindmap().main_topic;
        float[] p = screenOf(network, root);
        tap(network, p[0], p[1]);
        float plus = field(network, "twidth") * network.getMindmap().zoom;
        for (int i = 0; i < 4; i++) tap(network, p[0] + plus, p[1]);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        boolean shown = false;
        for (View v : windows.getViews())
            if (v.findViewById(android.R.id.content) == null && StartTest.find(v, TextView.class) != null)
                shown |= "Long tap".contentEquals(((TextView) StartTest.find(v, TextView.class)).getText());
        assertTrue("tooltip shown", shown);
    }
}
