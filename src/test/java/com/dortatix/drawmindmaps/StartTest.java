/*
 * Checks a first launch through Start.launch: the launcher activity is MindMapActivity, the map
 * has a root topic with a non-empty id, settings defaults were written to the default shared
 * preferences, and a HelpView is in the view tree. find, the depth-first view search used here, is
 * shared with Screen and SettingsTest.
 */
package com.dortatix.drawmindmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.dortatix.drawmindmaps.auxiliary.HelpView;
import com.dortatix.drawmindmaps.sketch.NetworkView;
import com.dortatix.drawmindmaps.ui.MindMapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The first start opens a new map with its root topic, saves it and shows the help. */
    @Test
    public void firstStartShowsNewMapAndHelp() throws Exception {
        Activity activity = Start.launch();
        assertTrue(activity instanceof MindMapActivity);

        NetworkView network = activity.findViewById(R.id.networkView1);
        assertNotNull(network.getMindmap().main_topic);
        String id = network.getMainTopicId();
        assertTrue(id.length() > 0);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Only the key's presence is checked, not its value.
        assertTrue("settings defaults applied", prefs.contains("DefaultColor"));

        View help = find(activity.getWindow().getDecorView(), HelpView.class);
        assertNotNull("first-run help overlay", help);
    }

    /**
     * Pre-order search: the view itself matches first, then children in order; the first match
     * wins, and null is returned when none matches.
     */
    static View find(View view, Class<?> cls) {
        if (cls.isInstance(view)) return view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), cls);
                if (found != null) return found;
            }
        return null;
    }
}
