/*
 * Exercises MainActivity after a full launch. It covers the sections and rows that the match list
 * yields, and the two tabs that switch between the match and coupon lists. It also covers a failed
 * load, the sport and date filters from the menu, the marquee ad, and the drawer's entries with
 * the about screen. Each action is followed by waitForAnswers, so the list is read only after the
 * app has handled the answer.
 */
package com.brilano.kupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.support.v4.widget.DrawerLayout;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.brilano.kupon.Activity.AboutActvty;
import com.brilano.kupon.Activity.LoginActivity;
import com.brilano.kupon.Activity.MainActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The list, tabs, filters, marquee, drawer and about screen. */
public class MainScreenTest extends AppHarness {

    /**
     * Lines expected for the match tab with no filter. Each section total is its rows' odds
     * multiplied and rounded to two places, as ApiServer's list computes: 1.85 × 2.10 × 1.65 =
     * 6.41025 gives 6.41, and 1.70 × 1.90 gives 3.23.
     */
    private static final List<String> MATCHES = Arrays.asList(
            "Günün Maçları | 6.41",
            "Galatasaray | Fenerbahçe | 101 | 1.85 | %62 | 12/16/2026 | 20:00 | MS 1",
            "Real Madrid | Barcelona | 102 | 2.10 | %55 | 12/16/2026 | 22:00 | KG Var",
            "Fenerbahçe Beko | Anadolu Efes | 201 | 1.65 | %70 | 12/16/2026 | 19:00 | Alt 160.5",
            "Üyelere Özel | 3.23",
            "Bayern Münih | Dortmund | 103 | 1.70 | %68 | 12/17/2026 | 21:30 | MS 1",
            "Lakers | Celtics | 202 | 1.90 | %58 | 12/17/2026 | 03:30 | Üst 225.5");

    private static void clickGroup(ExpandableListView listView, int group) {
        // Headers and rows are all groups, so a group's flat position equals its index only while
        // nothing above it is expanded; this conversion stays right either way.
        int position = listView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        // performItemClick follows the list's own click path, so any group click listener runs
        // before the list expands the group and may stop the expansion.
        listView.performItemClick(null, position, group);
    }

    @Test
    public void listShowsSectionsAndRows() {
        MainActivity main = launchMain();
        assertEquals(MATCHES, shownRows(main));
        // The rows' flag image was fetched from the server with a GET, which is recorded in
        // server.requests like every other path.
        assertTrue(server.requests.contains("flags/tr.png"));

        ExpandableListView listView = main.findViewById(R.id.expListView);
        // A members-only row sends a guest to the login screen and does not open.
        clickGroup(listView, 5);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Seven entries with no child views means group 5 was not expanded.
        assertEquals(7, listView.getCount());
        // Group 1 is the first match row, and its only child is its description.
        clickGroup(listView, 1);
        assertTrue(listView.isGroupExpanded(1));
        assertEquals("Galatasaray evinde son 8 maçını kazandı.", text(
                listView.getExpandableListAdapter().getChildView(1, 0, true, null, listView), R.id.descriptionTextView));
    }

    private static int background(TextView tab) {
        return ((ColorDrawable) tab.getBackground()).getColor();
    }

    @Test
    public void tabsReloadTheirListAndShowTheChoice() {
        MainActivity main = launchMain();
        TextView matchTab = main.findViewById(R.id.matchTextView);
        TextView couponTab = main.findViewById(R.id.couponTextView);
        // Coupon sections are totalled the same way: 1.55 × 1.80 = 2.79, and a section with a
        // single row shows that row's own 2.40.
        couponTab.performClick();
        waitForAnswers();
        assertEquals(Arrays.asList("Günün Kuponu | 2.79",
                "Beşiktaş | Trabzonspor | 104 | 1.55 | %66 | 12/16/2026 | 17:00 | MS 1",
                "Arsenal | Chelsea | 105 | 1.80 | %60 | 12/16/2026 | 23:00 | 2.5 Üst",
                "Sürpriz Kupon | 2.40",
                "Nuggets | Suns | 203 | 2.40 | %45 | 12/17/2026 | 05:00 | MS 2"), shownRows(main));
        // The chosen tab gets a white background and the other tab segmentColor; black text on the
        // match tab is asserted after switching back.
        assertEquals(ContextCompat.getColor(main, R.color.white), background(couponTab));
        assertEquals(ContextCompat.getColor(main, R.color.segmentColor), background(matchTab));
        matchTab.performClick();
        waitForAnswers();
        assertEquals(MATCHES, shownRows(main));
        assertEquals(ContextCompat.getColor(main, R.color.white), background(matchTab));
        assertEquals(ContextCompat.getColor(main, R.color.black), matchTab.getCurrentTextColor());
    }

    @Test
    public void aFailedLoadClosesTheLoadingDialogAndSaysSo() {
        MainActivity main = launchMain();
        server.stop();
        main.findViewById(R.id.couponTextView).performClick();
        // Taken before waiting, while the latest dialog is still the loading dialog; after the
        // wait the latest dialog is the error alert.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitForAnswers();
        assertFalse(loading.isShowing());
        assertEquals(main.getString(R.string.server_error), dialogMessage());
        // A failed load leaves the match rows that were shown before it.
        assertEquals(MATCHES, shownRows(main));
    }

    @Test
    public void aSportFilterRequeriesTheCurrentTab() {
        MainActivity main = launchMain();
        main.findViewById(R.id.couponTextView).performClick();
        waitForAnswers();
        // Applied with the coupon tab chosen. Only one coupon row has the basketball type, and the
        // server leaves out sections with no matching rows, so the first coupon section
        // disappears.
        shadowOf(main).clickMenuItem(R.id.menu_basketball);
        waitForAnswers();
        assertEquals(Arrays.asList("Sürpriz Kupon | 2.40",
                "Nuggets | Suns | 203 | 2.40 | %45 | 12/17/2026 | 05:00 | MS 2"), shownRows(main));
    }

    private void pickDate(MainActivity main, int year, int month, int day) {
        shadowOf(main).clickMenuItem(R.id.menu_calendar);
        // The latest dialog is the date picker that the calendar item opened; updateDate followed
        // by the positive button stands in for a user's pick.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        waitForAnswers();
    }

    @Test
    public void aPickedDateFiltersAndAnEmptyDayKeepsTheRows() {
        MainActivity main = launchMain();
        // DatePicker months count from 0, so 11 is December.
        pickDate(main, 2026, 11, 17);
        // The second section header and its two rows, which are the only rows on the picked day.
        List<String> dayRows = MATCHES.subList(4, 7);
        assertEquals(dayRows, shownRows(main));
        // Month 0 is January. That day has no rows, so the server answers with an alert and the
        // app keeps the rows it already shows.
        pickDate(main, 2027, 0, 5);
        assertEquals("Bu seçim için maç bulunamadı.", dialogMessage());
        assertEquals(dayRows, shownRows(main));
    }

    @Test
    public void marqueeShowsTheAdTextAndOpensItsTargetOnlyWhenClickable() throws Exception {
        MainActivity main = launchMain();
        TextView marquee = main.findViewById(R.id.marqueeText);
        assertEquals(server.data.getJSONObject("ads").getString("adsText"), marquee.getText().toString());
        marquee.performClick();
        Intent opened = nextStarted();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://www.example.com/kampanya", opened.getDataString());

        // The changed data takes effect at the next registration, which launchMain triggers by
        // launching again.
        server.data.getJSONObject("ads").put("adsClickable", false);
        main = launchMain();
        main.findViewById(R.id.marqueeText).performClick();
        assertNull(nextStarted());
    }

    @Test
    public void drawerOpensProfileAboutAndMailThenCloses() {
        MainActivity main = launchMain();
        NavigationView navigation = main.findViewById(R.id.nav_view);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Passing false opens the drawer without animation, so it counts as open at once.
        drawer.openDrawer(Gravity.START, false);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        navigation.getMenu().performIdentifierAction(R.id.nav_profile, 0);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Robolectric does not draw, so computeScroll is called by hand after each 16 ms step; 60
        // frames give the close animation about a second.
        for (int frame = 0; frame < 60 && drawer.isDrawerOpen(Gravity.START); frame++) {
            // The drawer slides shut frame by frame, as a phone draws it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        navigation.getMenu().performIdentifierAction(R.id.nav_about, 0);
        assertEquals(AboutActvty.class.getName(), nextStarted().getComponent().getClassName());
        navigation.getMenu().performIdentifierAction(R.id.nav_mail, 0);
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // EXTRA_EMAIL holds a String array, so the address is its first element.
        assertEquals("contact@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void aboutShowsItsText() {
        MainActivity main = launchMain();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_about, 0);
        AboutActvty about = follow(AboutActvty.class);
        // The aboutText view shows the about_text string unchanged.
        assertEquals(main.getString(R.string.about_text), text(about.getWindow().getDecorView(), R.id.aboutText));
    }
}
