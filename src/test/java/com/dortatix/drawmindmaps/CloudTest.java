package com.dortatix.drawmindmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.dortatix.drawmindmaps.auxiliary.DBHelper;
import com.dortatix.drawmindmaps.ui.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import dropbox.DropboxStandIn;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    private DropboxStandIn server;

    @Before
    public void startServer() throws Exception {
        server = new DropboxStandIn(0, Files.createTempDirectory("dropbox").toFile()).start();
        DBHelper.signOut(RuntimeEnvironment.getApplication());
        Screen.prefs().edit().putString("DropboxServer", "http://127.0.0.1:" + server.port())
                .putBoolean("ShowDebugSettings", true).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** J26: the CloudSync setting starts the sign-in, shows the account once signed in, and signs out. */
    @Test
    public void signInAccountSignOut() throws Exception {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        ShadowLooper.idleMainLooper();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.get().getSupportFragmentManager()
                .findFragmentByTag("MyPreferenceFragmentTAG");
        Preference cloud = screen.findPreference("CloudSync");
        cloud.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You are not signed in"));
        Intent auth = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals("com.dropbox.core.android.AuthActivity", auth.getComponent().getClassName());

        // the user signs in; the browser's answer leaves the server's token for the app
        Screen.prefs().edit().putString("access-token", server.token).commit();
        settings.pause().resume();
        try { System.out.println("DBG " + DBHelper.getAccountName().blockingGet()); } catch (Throwable t) { t.printStackTrace(System.out); }
        MapsTest.await(() -> "Test User".equals(String.valueOf(cloud.getSummary())));
        assertEquals(DBHelper.STATUS_CONNECTED, DBHelper.check());

        cloud.performClick();
        ((androidx.appcompat.app.AlertDialog) Screen.dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(DBHelper.STATUS_NOT_SIGNED_IN, DBHelper.check());
        assertFalse(Screen.prefs().contains("access-token"));
    }
}
