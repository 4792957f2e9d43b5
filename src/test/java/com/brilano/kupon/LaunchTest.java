/*
 * Drives SplashScreenActivity both ways it can start. From the launcher, it registers the device
 * and then either opens MainActivity or shows an alert and stays. From a push, it opens the push's
 * target directly and posts nothing to the server.
 */
package com.brilano.kupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import com.brilano.kupon.Activity.MainActivity;
import com.brilano.kupon.Activity.SplashScreenActivity;
import com.brilano.kupon.Settings.ApiHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Launch with device registration, and launch from a push. */
public class LaunchTest extends AppHarness {

    @Test
    public void registersTheDeviceAndOpensMain() throws Exception {
        launch();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The server numbers devices from 1 in order of first registration, and this is the
        // ANDROID_ID that AppHarness set.
        assertEquals("1", server.devices.get("9774d56d682e549c"));
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("deviceID", null));
        // No member was stored on the server, so registration answers as a guest with memberID 0,
        // and the app saves that value.
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("memberID", null));
        assertEquals("guest", ApiHelper.userType);
        assertEquals(server.data.getJSONObject("ads").getString("adsText"), ApiHelper.adsText);
    }

    @Test
    public void anOldVersionOrNoAnswerGetsAnAlertAndStays() throws Exception {
        // Raises the minimum version so the version the app posts compares lower; parts are
        // compared as integers, so 1.02 counts as 1.2.
        server.data.put("minVersion", "1.02");
        launch();
        assertEquals(server.data.getString("updateText"), dialogMessage());
        assertEquals(server.data.getString("updateButton"),
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertNull(nextStarted());

        // With the server gone the request fails, and the app shows its own server_error text
        // instead of a server alert.
        server.stop();
        SplashScreenActivity splash = launch();
        assertEquals(splash.getString(R.string.server_error), dialogMessage());
        assertNull(nextStarted());
    }

    private static Intent pushLaunch(String type, String target) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity.class)
                .putExtra("type", type).putExtra("target", target);
        // No waitForAnswers follows, because a push start acts within setup; the empty
        // server.requests below shows that it posted nothing.
        Robolectric.buildActivity(SplashScreenActivity.class, intent).setup();
        return nextStarted();
    }

    @Test
    public void aPushOpensItsTargetWithoutRegistering() {
        Intent browser = pushLaunch("browser", "http://www.example.com/haber");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.example.com/haber", browser.getDataString());
        assertEquals("market://details?id=com.example.app", pushLaunch("store", "com.example.app").getDataString());
        // A target of none starts no activity, so nextStarted gives null.
        assertNull(pushLaunch("browser", "none"));

        // With no store app, the store page opens in the browser.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName webBrowser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(webBrowser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(webBrowser, filter);
        assertEquals("http://play.google.com/store/apps/details?id=com.example.app",
                pushLaunch("store", "com.example.app").getDataString());
        assertTrue(server.requests.isEmpty());
    }
}
