/*
 * Robolectric tests of the settings screen and of what it changes on the main screen. openSettings
 * launches the main activity through Screen, picks Settings from the main menu, takes the intent
 * that the main activity started for a result and builds SettingsActivity from it, pausing the
 * main activity meanwhile. back() finishes settings, hands its result intent to the main activity
 * with RESULT_OK and resumes it, so tests can check what the main screen does on return.
 * Preferences are changed through the fragment found by its tag. Their effects are read from the
 * default shared preferences and from main-screen views. openSettings sets s, started and
 * settings, which back() needs, so each test calls it first.
 */
package com.dortatix.drawmindmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.dortatix.drawmindmaps.auxiliary.HelpPage;
import com.dortatix.drawmindmaps.auxiliary.HelpView;
import com.dortatix.drawmindmaps.ui.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.xdty.preference.colorpicker.ColorPickerSwatch;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Screen s;
    private Intent started;
    private ActivityController<SettingsActivity> settings;

    private PreferenceFragmentCompat openSettings() throws Exception {
        s = new Screen();
        Screen.menu(s.activity, s.activity.getString(R.string.main_menu_settings));
        // Takes the recorded start-for-result, as Robolectric records started activities instead
        // of launching them; the same intent later matches the result in back().
        started = shadowOf(s.activity).getNextStartedActivityForResult().intent;
        // Pauses the main activity as a real switch to another activity would, so back() can
        // resume it.
        Start.controller.pause();
        // setup() takes the new activity through create, start and resume, leaving it visible.
        settings = Robolectric.buildActivity(SettingsActivity.class, started).setup();
        ShadowLooper.idleMainLooper();
        // Null when no fragment carries this tag, which makes the callers fail on their first
        // preference lookup.
        return (PreferenceFragmentCompat) settings.get().getSupportFragmentManager()
                .findFragmentByTag("MyPreferenceFragmentTAG");
    }

    private void back() {
        settings.get().onBackPressed();
        // Gives the main activity the settings result as RESULT_OK, with whatever result intent
        // settings set, possibly null.
        shadowOf(s.activity).receiveResult(started, Activity.RESULT_OK, shadowOf(settings.get()).getResultIntent());
        Start.controller.resume();
        ShadowLooper.idleMainLooper();
    }

    private static void edit(EditTextPreference p, String value) {
        // Imitates the preference dialog: the change listener runs first, and the text is stored
        // only if it accepts the value.
        if (p.callChangeListener(value)) p.setText(value);
        ShadowLooper.idleMainLooper();
    }

    /** A function switched on and a background colour picked on the screen apply on the main screen. */
    @Test
    public void starsAndBackgroundColourApplyOnReturn() throws Exception {
        PreferenceFragmentCompat screen = openSettings();
        // The favourite-star button is hidden while FunctionStar is off, so the later VISIBLE
        // shows the change took effect.
        assertEquals(View.GONE, s.activity.findViewById(R.id.btn_mark_fav).getVisibility());
        ((CheckBoxPreference) screen.findPreference("FunctionStar")).performClick();
        Preference background = screen.findPreference("BackgroundColor");
        background.performClick();
        ShadowLooper.idleMainLooper();
        // The picker is a framework DialogFragment, so it is looked up in the platform fragment
        // manager, not the support one.
        DialogFragment picker = (DialogFragment) settings.get().getFragmentManager().findFragmentByTag("BackgroundColor");
        // Clicks the first swatch found depth-first, expected to be palette colour 0.
        Screen.find(picker.getDialog().getWindow().getDecorView(), ColorPickerSwatch.class).performClick();
        int colour = s.activity.getResources().getIntArray(R.array.paletteColors)[0];
        // The colour is stored as soon as a swatch is picked, before leaving settings.
        assertEquals(colour, Screen.prefs().getInt("BackgroundColor", 0));
        back();
        assertEquals(View.VISIBLE, s.activity.findViewById(R.id.btn_mark_fav).getVisibility());
        // The main layout's background must be a ColorDrawable carrying the picked colour once the
        // result is handled.
        assertEquals(colour, ((ColorDrawable) s.activity.findViewById(R.id.MainLayout).getBackground()).getColor());
    }

    /** Numbers outside a preference's min and max are clamped to them with a toast. */
    @Test
    public void numbersClampedToLimits() throws Exception {
        PreferenceFragmentCompat screen = openSettings();
        EditTextPreference radius = screen.findPreference("CircleRadius");
        // 2 is below the minimum: a toast appears and 5 is stored.
        edit(radius, "2");
        assertEquals(s.activity.getString(R.string.toast_error_value_low), ShadowToast.getTextOfLatestToast());
        assertEquals("5", Screen.prefs().getString("CircleRadius", ""));
        // 500 is above the maximum, so 100 is stored.
        edit(radius, "500");
        assertEquals("100", Screen.prefs().getString("CircleRadius", ""));
        // A value inside the limits is stored unchanged.
        edit(radius, "30");
        assertEquals("30", Screen.prefs().getString("CircleRadius", ""));
        EditTextPreference width = screen.findPreference("PenSize");
        edit(width, "50");
        // PenSize stores its clamped maximum as a float string, "20.0", not "20".
        assertEquals("20.0", Screen.prefs().getString("PenSize", ""));
    }

    /** The extended functions open after a warning, and turning them off clears their switches. */
    @Test
    public void extendedFunctionsSwitch() throws Exception {
        PreferenceFragmentCompat screen = openSettings();
        // Opens a warning dialog; the functions turn on only after its positive button.
        screen.findPreference("Extended").performClick();
        ShadowLooper.idleMainLooper();
        ((androidx.appcompat.app.AlertDialog) Screen.dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // With false as the default, this passes only if true was actually stored.
        assertTrue(Screen.prefs().getBoolean("ExtendedFunctions", false));
        // Confirming switches the fragment to the preference screen whose key is "Extended".
        assertEquals("Extended", screen.getPreferenceScreen().getKey());
        ((CheckBoxPreference) screen.findPreference("FunctionShapes")).performClick();
        assertTrue(Screen.prefs().getBoolean("FunctionShapes", false));

        // Turning the functions off asks for confirmation through a second dialog.
        screen.findPreference("ExtendedFunctions2").performClick();
        ShadowLooper.idleMainLooper();
        ((androidx.appcompat.app.AlertDialog) Screen.dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // With true as the default, both checks pass only if the keys exist and hold false.
        assertFalse(Screen.prefs().getBoolean("ExtendedFunctions", true));
        assertFalse(Screen.prefs().getBoolean("FunctionShapes", true));
    }

    /** Ten taps on About show the debug settings; the storage moves to external and back. */
    @Test
    public void aboutTapsAndStorageMove() throws Exception {
        // The permission is granted before settings open, so the storage move is not refused.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        PreferenceFragmentCompat screen = openSettings();
        // The root topic's id names the map's folder in both storage places.
        String mapId = s.root().id;
        // StorageMemory is hidden until About has been tapped enough times.
        assertTrue(screen.findPreference("StorageMemory") == null);
        assertTrue(screen.findPreference("About").getSummary().toString().endsWith("Version 1.0"));
        // Exactly ten taps reveal the hidden StorageMemory setting.
        for (int i = 0; i < 10; i++) screen.findPreference("About").performClick();
        ListPreference storage = screen.findPreference("StorageMemory");
        assertNotNull(storage);

        // A child is added and saved so there is a topics file to move.
        s.addChild(s.root());
        s.network.saveMainTopic();
        // This call's result is ignored and no value is set.
        storage.callChangeListener("0");
        // "1" is external storage here: after the move, the topics file is expected under
        // external_dir.
        if (storage.callChangeListener("1")) storage.setValue("1");
        File external = new File(Utils.external_dir, mapId);
        assertTrue(new File(external, Utils.FILENAME_TOPICS_JSON).exists());
        if (storage.callChangeListener("0")) storage.setValue("0");
        // Back at "0", the file is expected in the internal folder.
        assertTrue(new File(Utils.internal_dir + "/" + mapId, Utils.FILENAME_TOPICS_JSON).exists());
        // Moving back also removes the external folder.
        assertFalse(external.exists());
    }

    /** The help page shows the help text; the menu shows the help overlay again. */
    @Test
    public void helpPageAndOverlay() throws Exception {
        PreferenceFragmentCompat screen = openSettings();
        screen.findPreference("Help").performClick();
        // Help starts HelpPage from the settings activity, which is built by hand below.
        Intent help = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(HelpPage.class.getName(), help.getComponent().getClassName());
        AppCompatActivity page = Robolectric.buildActivity(HelpPage.class, help).setup().get();
        // The page loads the raw help resource into its WebView.
        assertEquals("file:///android_res/raw/help.html", shadowOf((android.webkit.WebView) page.findViewById(R.id.webview1)).getLastLoadedUrl());
        // Checks that the help resource is not empty.
        assertTrue(page.getResources().openRawResource(R.raw.help).available() > 0);
        back();

        ((android.view.ViewGroup) s.activity.findViewById(R.id.MainLayout)).removeView(StartTest.find(s.activity.findViewById(R.id.MainLayout), HelpView.class));
        // The overlay was removed on the line before, so finding one now shows the menu item added
        // a new HelpView.
        Screen.menu(s.activity, s.activity.getString(R.string.main_menu_show_help));
        assertNotNull(StartTest.find(s.activity.findViewById(R.id.MainLayout), HelpView.class));
    }

    /** Feedback, market and website open the browser. */
    @Test
    public void links() throws Exception {
        PreferenceFragmentCompat screen = openSettings();
        // Market link opens a market URI carrying the app's package.
        screen.findPreference("MarketLink").performClick();
        assertEquals("market://details?id=com.dortatix.drawmindmaps", shadowOf(settings.get()).getNextStartedActivity().getDataString());
        screen.findPreference("Website").performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(settings.get()).getNextStartedActivity().getAction());
        // Settings are closed first, because the feedback item is on the main screen's menu.
        back();
        Screen.menu(s.activity, s.activity.getString(R.string.main_menu_feedback));
        Intent feedback = shadowOf(s.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, feedback.getAction());
        // Feedback opens a web address over HTTPS.
        assertTrue(feedback.getDataString().startsWith("https://"));
    }
}
