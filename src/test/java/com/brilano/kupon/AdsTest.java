/*
 * Checks both ways AdsActivity is reached. The first is after a launch, where MainActivity starts
 * the splash ad with type "splash". The second is a direct start with push extras. Each case
 * asserts the URL its WebView loaded and then that the close button starts MainActivity.
 */
package com.brilano.kupon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.brilano.kupon.Activity.AdsActivity;
import com.brilano.kupon.Activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The splash ad that register asks for, and the ad a push opens. */
public class AdsTest extends AppHarness {

    /**
     * Reads the URL from Robolectric's WebView shadow, since no page is rendered; nextStarted then
     * takes the intent that the close click started.
     */
    private void assertShowsAndClosesToMain(AdsActivity ads, String url) {
        assertEquals(url, shadowOf((WebView) ads.findViewById(R.id.webView)).getLastLoadedUrl());
        ads.findViewById(R.id.closeButton).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void registerAsksForTheSplashAd() {
        launch();
        follow(MainActivity.class);
        // peek leaves the intent queued, so follow below can still take it and open it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals("splash", intent.getStringExtra("type"));
        // The expected URL is the server's base URL plus the splash path that its register answer
        // builds splashUrl from.
        assertShowsAndClosesToMain(follow(AdsActivity.class), com.brilano.kupon.Settings.ApiHelper.apiBaseUrl + "ads/splash.html");
    }

    @Test
    public void aPushAdLoadsItsUrl() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdsActivity.class)
                .putExtra("type", "push").putExtra("pushUrl", "http://www.example.com/firsat");
        assertShowsAndClosesToMain(Robolectric.buildActivity(AdsActivity.class, intent).setup().get(),
                "http://www.example.com/firsat");
    }
}
