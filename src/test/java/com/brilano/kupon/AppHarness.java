/*
 * Base for the app's Robolectric tests. Before each test it starts a fresh ApiServer, points
 * ApiHelper at it, resets the app's statics and the Volley singleton, and counts Volley requests
 * through a queue listener. Subclasses drive screens with launch, follow and launchMain, each of
 * which ends in waitForAnswers, which turns that count into a wait. text, dialogMessage and
 * shownRows then read what the screens show. After each test the queue and the server are stopped.
 */
package com.brilano.kupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.brilano.kupon.Activity.MainActivity;
import com.brilano.kupon.Activity.SplashScreenActivity;
import com.brilano.kupon.Settings.ApiHelper;
import com.brilano.kupon.Settings.VolleyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import apistub.ApiServer;

/**
 * Runs the app as a phone does under Robolectric, against the API stand-in on 127.0.0.1: the app's
 * statics start as on a new process, the device has an ANDROID_ID, and answers are waited for by
 * idling the main looper until Volley has no request left.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    /**
     * A new server is built for each test from freshly loaded data, so a test may change its data
     * and maps without affecting the others.
     */
    protected ApiServer server;
    /**
     * Counts requests that are queued but not yet finished; it is written from Volley's threads
     * and read on the test thread, hence atomic.
     */
    private final AtomicInteger pending = new AtomicInteger();

    @Before
    public void startApp() throws Exception {
        server = new ApiServer(ApiServer.loadData());
        // When kupon.apiPort is set it fixes the port; otherwise 0 lets the server take any free
        // port.
        ApiHelper.apiBaseUrl = server.start(Integer.getInteger("kupon.apiPort", 0));
        // Robolectric keeps statics from one test to the next; a new process starts with these.
        ApiHelper.deviceId = "0";
        ApiHelper.memberId = "0";
        ApiHelper.userType = "guest";
        ApiHelper.adsType = "";
        ApiHelper.adsClickable = false;
        // Clears VolleyManager's static instance, so the previous test's manager, whose queue was
        // stopped, is dropped before getInstance is called below.
        setVolleyManager(null);
        // Set before any screen starts, so registration posts this fixed ANDROID_ID; LaunchTest
        // looks the device up in server.devices by this value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // The listener must be added before the first request. A request queued earlier would be
        // counted down on finishing but never counted up, leaving the count off for
        // waitForAnswers.
        VolleyManager.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) pending.incrementAndGet();
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) pending.decrementAndGet();
        });
    }

    @After
    public void stopApp() throws Exception {
        // The queue is stopped before its manager is cleared and the server stopped, so its
        // dispatcher threads end before the next test builds new ones.
        VolleyManager.getInstance().getRequestQueue().stop();
        setVolleyManager(null);
        server.stop();
    }

    /**
     * Finds VolleyManager's private static field by the name instance; renaming that field makes
     * every test fail at setup.
     */
    private static void setVolleyManager(VolleyManager value) throws Exception {
        Field instance = VolleyManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, value);
    }

    /** Idles the main looper until every request the app made has been answered and handled. */
    protected void waitForAnswers() {
        // The 15 s deadline is in real time, because the server and Volley's threads run on real
        // clocks while the looper is stepped by hand.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Advances the main looper's clock by 20 ms, which runs the response and error
            // handlers that Volley has posted to it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The count drops only on REQUEST_FINISHED, which Volley fires after a response has
            // been delivered, so 0 means the handlers have run.
            if (pending.get() == 0) {
                // Layout may start image requests for the rows just shown.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                if (pending.get() == 0) return;
            }
            try {
                // A short real-time pause gives the network threads a turn between looper steps.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Reached only when requests are still open after 15 s.
        fail("the app's requests were not answered");
    }

    /** Starts the app from the launcher. */
    protected SplashScreenActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
        // setup runs create, start and resume and makes the activity visible, so the requests its
        // onCreate queues are already counted when the wait begins.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
        waitForAnswers();
        return splash;
    }

    /** The intent the app started last, or null. */
    protected static Intent nextStarted() {
        // Takes the intent off Robolectric's list of started activities, so a second call does not
        // see the same intent again.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens the activity that the app started next, which must be of this type. */
    protected <T extends Activity> T follow(Class<T> type) {
        Intent intent = nextStarted();
        assertNotNull("no activity started", intent);
        // Compares class names, because the intent names its target only through its component.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The activity is built from the very intent the app sent, so that intent's extras reach
        // onCreate.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        waitForAnswers();
        return activity;
    }

    /** Launches the app and opens MainActivity, leaving out the splash ad it may start. */
    protected MainActivity launchMain() {
        launch();
        MainActivity main = follow(MainActivity.class);
        // Drops the splash AdsActivity intent and any other start, so a test's nextStarted sees
        // only what that test triggers.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return main;
    }

    protected static String text(View parent, int id) {
        // Throws if the view is missing or is not a TextView, which is how a test learns that a
        // layout id changed.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The message of the dialog shown last, or null when none. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog keeps a dialog after it is dismissed, so the message may come from a
        // dialog that is no longer showing.
        return dialog == null ? null : text(dialog.getWindow().getDecorView(), android.R.id.message);
    }

    /**
     * What MainActivity's list shows, a line a section ("title | total odds") and a line a row
     * ("home | away | code | odds | rate | date | time | tip").
     */
    protected static List<String> shownRows(MainActivity main) {
        ExpandableListView listView = main.findViewById(R.id.expListView);
        ExpandableListAdapter adapter = listView.getExpandableListAdapter();
        List<String> lines = new ArrayList<>();
        // Only groups are read, so expanded children such as descriptions are never listed.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            // Each group view is built fresh with a null convertView, so the list need not be laid
            // out. Section headers and match rows are both groups, and a header is told apart by
            // having headerTitle.
            View row = adapter.getGroupView(i, false, null, listView);
            if (row.findViewById(R.id.headerTitle) != null) {
                lines.add(text(row, R.id.headerTitle) + " | " + text(row, R.id.totalOdds));
            } else {
                lines.add(String.join(" | ", text(row, R.id.home), text(row, R.id.away), text(row, R.id.code),
                        text(row, R.id.odds), text(row, R.id.rate), text(row, R.id.date), text(row, R.id.time),
                        text(row, R.id.tip)));
            }
        }
        return lines;
    }
}
