/*
 * Tests the member flows that start from MainActivity's drawer. These are login from the profile
 * entry, registering from the login screen, reading and updating the profile once logged in, and
 * sending the push token for the registered device. Members are put straight into the server's
 * map. Each step is checked both on the app's side, through ApiHelper statics, saved preferences,
 * dialogs and finished screens, and on the server's side.
 */
package com.brilano.kupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.TextView;

import com.brilano.kupon.Activity.InfoActivity;
import com.brilano.kupon.Activity.LoginActivity;
import com.brilano.kupon.Activity.MainActivity;
import com.brilano.kupon.Activity.RegisterActivity;
import com.brilano.kupon.Settings.ApiHelper;
import com.brilano.kupon.Settings.MyFirebaseInstanceIDService;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import apistub.ApiServer;

/** Login, register, profile and push token, reached from the app's start. */
public class MemberTest extends AppHarness {

    /**
     * Only sets the text, with no wait afterwards, since typing sends nothing.
     */
    private static void type(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    /**
     * Waits after the click because most buttons here post to the server, and the result is
     * asserted next.
     */
    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        waitForAnswers();
    }

    private void addMember(String id, String mail) {
        // Every member added this way has the same name, phone and password, so two of them differ
        // only in id and mail.
        server.members.put(id, new ApiServer.Member(id, "Ayşe Yılmaz", mail, "05321234567", "gizli1"));
    }

    /** Chooses the profile entry of main's drawer. */
    private void openProfile(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_profile, 0);
    }

    private LoginActivity openLogin(MainActivity main) {
        // For a guest the profile entry opens LoginActivity; follow fails if any other screen is
        // started.
        openProfile(main);
        return follow(LoginActivity.class);
    }

    /** Logs in as the member with mail ayse@mail.example from the drawer of main. */
    private void logIn(MainActivity main) {
        LoginActivity login = openLogin(main);
        type(login, R.id.mailTextView, "ayse@mail.example");
        type(login, R.id.passTextView, "gizli1");
        click(login, R.id.login);
    }

    private static String savedMemberId() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("memberID", null);
    }

    @Test
    public void loginStoresTheMemberAndGoesBack() {
        addMember("1", "ayse@mail.example");
        MainActivity main = launchMain();
        LoginActivity closed = openLogin(main);
        click(closed, R.id.closeButton);
        // Closing only finishes this screen; the same main then opens a fresh login screen.
        assertTrue(closed.isFinishing());

        LoginActivity login = openLogin(main);
        click(login, R.id.registerButton);
        // nextStarted takes the RegisterActivity intent, so it does not remain queued for later
        // checks.
        assertEquals(RegisterActivity.class.getName(), nextStarted().getComponent().getClassName());
        type(login, R.id.mailTextView, "ayse@mail.example");
        type(login, R.id.passTextView, "yanlis");
        click(login, R.id.login);
        // A wrong password gets the server's alert, and the login screen stays open.
        assertEquals("E-posta adresi veya şifre hatalı.", dialogMessage());
        assertFalse(login.isFinishing());

        type(login, R.id.passTextView, "gizli1");
        click(login, R.id.login);
        assertEquals("1", ApiHelper.memberId);
        assertEquals("member", ApiHelper.userType);
        assertEquals("1", savedMemberId());
        assertTrue(login.isFinishing());
    }

    private static void fill(Activity form, String name, String mail, String phone, String pass) {
        type(form, R.id.name, name);
        type(form, R.id.mail, mail);
        type(form, R.id.phone, phone);
        type(form, R.id.pass, pass);
    }

    @Test
    public void registerMakesAMemberAndOpensMain() {
        addMember("1", "ayse@mail.example");
        click(openLogin(launchMain()), R.id.registerButton);
        RegisterActivity register = follow(RegisterActivity.class);
        // Member 1 already has this mail, so the server refuses the registration.
        fill(register, "Mehmet Demir", "ayse@mail.example", "05329876543", "sifre2");
        register.findViewById(R.id.register).performClick();
        // The loading dialog keeps the form from a second tap until the answer is handled.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        waitForAnswers();
        // The loading dialog closes when the alert arrives, so a refusal does not leave the form
        // blocked.
        assertFalse(loading.isShowing());
        assertEquals("Bu e-posta adresi zaten kayıtlı.", dialogMessage());
        // A refused registration leaves the user a guest.
        assertEquals("guest", ApiHelper.userType);

        type(register, R.id.mail, "mehmet@mail.example");
        // The server numbers a new member as the member count plus one, so the second member gets
        // id 2.
        click(register, R.id.register);
        assertEquals("mehmet@mail.example", server.members.get("2").mail);
        assertEquals("2", ApiHelper.memberId);
        assertEquals("member", ApiHelper.userType);
        assertEquals("2", savedMemberId());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

        server.stop();
        // With the server stopped the request fails, and the app shows its own server_error text.
        click(register, R.id.register);
        assertEquals(register.getString(R.string.server_error), dialogMessage());
        click(register, R.id.closeButton);
        assertTrue(register.isFinishing());
    }

    private static String fields(Activity form) {
        View view = form.getWindow().getDecorView();
        // Reads the four form fields from the decor view, in the same order that fill writes them.
        return String.join(" | ", text(view, R.id.name), text(view, R.id.mail), text(view, R.id.phone),
                text(view, R.id.pass));
    }

    @Test
    public void profileShowsAndUpdatesTheMember() {
        addMember("1", "ayse@mail.example");
        addMember("2", "ali@mail.example");
        MainActivity main = launchMain();
        logIn(main);
        // Now that the user is a member, the profile entry opens InfoActivity instead of the login
        // screen.
        openProfile(main);
        InfoActivity info = follow(InfoActivity.class);
        // The form is filled from the server's getInfo answer for the logged-in member.
        assertEquals("Ayşe Yılmaz | ayse@mail.example | 05321234567 | gizli1", fields(info));

        type(info, R.id.phone, "05550001122");
        click(info, R.id.update);
        assertEquals("Bilgileriniz güncellendi.", dialogMessage());
        assertEquals("05550001122", server.members.get("1").phone);

        type(info, R.id.name, "");
        click(info, R.id.update);
        // The server checks all four fields, and an empty one gets its alert.
        assertEquals("Lütfen tüm alanları doldurun.", dialogMessage());

        // The mail belongs to member 2, so the update is refused.
        fill(info, "Ayşe Kaya", "ali@mail.example", "05550001122", "gizli1");
        click(info, R.id.update);
        assertEquals("Bu e-posta adresi başka bir üyeye ait.", dialogMessage());
        // The refusal carries the member's stored fields, and the form shows them again: the typed
        // changes are undone, but the phone saved earlier is kept.
        assertEquals("Ayşe Yılmaz | ayse@mail.example | 05550001122 | gizli1", fields(info));

        click(info, R.id.closeButton);
        assertTrue(info.isFinishing());
    }

    @Test
    public void profileOfAnUnknownMemberShowsTheAlert() {
        addMember("1", "ayse@mail.example");
        MainActivity main = launchMain();
        logIn(main);
        // The member is removed after login, so getInfo finds no member for the saved id.
        server.members.clear();
        openProfile(main);
        follow(InfoActivity.class);
        assertEquals("Üye bulunamadı.", dialogMessage());
    }

    private void refreshToken() {
        // Starts the token service with the instance-id event intent and then waits for the
        // request it sends.
        Robolectric.buildService(MyFirebaseInstanceIDService.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        waitForAnswers();
    }

    @Test
    public void pushTokenIsSentForTheDevice() {
        launch();
        refreshToken();
        // Device 1 is the one that launch registered, and the token stored for it must be the one
        // FirebaseInstanceId gives.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.tokens.get("1"));

        // A refresh in a new process, where no screen has been opened, sends the saved deviceID.
        server.tokens.clear();
        // Clearing the activity and deviceId leaves the saved preferences as the only source of
        // the deviceID.
        ApiHelper.activity = null;
        ApiHelper.deviceId = "0";
        refreshToken();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.tokens.get("1"));
    }
}
