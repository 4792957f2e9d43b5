/*
 * Prints one run of the app's start. After launch it either prints the alert the splash screen
 * showed and stops, or prints the ids that registration set, then MainActivity's marquee, tabs and
 * list. It also prints the splash ad's URL when MainActivity started one. Nothing is asserted, so
 * the output is read by eye.
 */
package com.brilano.kupon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.webkit.WebView;
import android.widget.TextView;

import com.brilano.kupon.Activity.AdsActivity;
import com.brilano.kupon.Activity.MainActivity;
import com.brilano.kupon.Settings.ApiHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start (not part of the test run; see README): the API stand-in on 127.0.0.1, the app
 * launched from the launcher under Robolectric, and each screen it reaches printed with what it
 * shows.
 */
public class KuponStart extends AppHarness {

    @Test
    public void start() {
        System.out.println("API stand-in: " + ApiHelper.apiBaseUrl);
        launch();
        System.out.println("== SplashScreenActivity: posted device/register");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog means registration answered with an alert or failed, and in that case
        // no MainActivity was started for follow to open.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("alert: " + dialogMessage());
            return;
        }
        System.out.println("deviceID " + ApiHelper.deviceId + ", type " + ApiHelper.userType
                + ", memberID " + ApiHelper.memberId);
        MainActivity main = follow(MainActivity.class);
        System.out.println("== MainActivity");
        System.out.println("marquee: " + text(main.getWindow().getDecorView(), R.id.marqueeText));
        System.out.println("tabs: " + tab(main, R.id.matchTextView) + "  " + tab(main, R.id.couponTextView));
        for (String line : shownRows(main)) {
            // Match rows split into eight parts and section lines into two, so only match rows are
            // indented under their section.
            System.out.println(line.split(" \\| ").length > 2 ? "  " + line : line);
        }
        // peek leaves the intent in place for follow to take.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (next != null && next.getComponent().getClassName().equals(AdsActivity.class.getName())) {
            AdsActivity ads = follow(AdsActivity.class);
            System.out.println("== AdsActivity (" + ads.type + "): "
                    + shadowOf((WebView) ads.findViewById(R.id.webView)).getLastLoadedUrl());
        }
    }

    /** A tab's text, in brackets when it has the chosen colour. */
    private static String tab(MainActivity main, int id) {
        TextView tab = main.findViewById(id);
        // A white background marks the chosen tab, as MainScreenTest asserts; the cast fails if
        // the background is not a plain colour.
        boolean chosen = ((ColorDrawable) tab.getBackground()).getColor() == ContextCompat.getColor(main, R.color.white);
        return chosen ? "[" + tab.getText() + "]" : tab.getText().toString();
    }
}
