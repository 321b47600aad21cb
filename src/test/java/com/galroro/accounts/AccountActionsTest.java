package com.galroro.accounts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.galroro.FeedbackActivity;
import com.galroro.MainActivity;
import com.galroro.MessagesActivity;
import com.galroro.NotificationTapped;
import com.galroro.Prefs;
import com.galroro.R;
import com.galroro.SplashActivity;
import com.galroro.fragment.SettingsFragment;
import com.galroro.manager.HttpLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountActionsTest extends AccountsTestBase {

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps "change password" and fills the dialog; returns after OK. */
    private static void changePassword(SettingsFragment sf, String old, String pass, String again) {
        tapPreference(sf, "change_pw");
        AlertDialog d = latestAlert();
        ((EditText) d.findViewById(R.id.old_password)).setText(old);
        ((EditText) d.findViewById(R.id.new_password)).setText(pass);
        ((EditText) d.findViewById(R.id.confirm_password)).setText(again);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void logoutGoesBackToTheSplashAndTheNextStartDoesNotLogIn() throws Exception {
        Prefs.storePrefString(ctx, Prefs.SAVED_LOGIN, "anna@example.com");
        Prefs.storePrefString(ctx, Prefs.SAVED_PASS, "anna1234");
        ActivityController<MainActivity> main = loggedInMain("anna@example.com", "anna1234");
        MessagesActivity messages = startActivity(MessagesActivity.class, new Intent(ctx, MessagesActivity.class));
        shadowOf(messages).clickMenuItem(R.id.logout);
        assertTrue(messages.isFinishing());

        Intent next = backToMain(main);
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        SplashActivity splash = startActivity(SplashActivity.class, next);
        idle();
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.findViewById(R.id.tour_login).isShown());

        // a notification tapped after the logout leads to the splash, not into the old session
        NotificationTapped tapped = startActivity(NotificationTapped.class, new Intent());
        MainActivity again = startActivity(MainActivity.class, shadowOf(tapped).getNextStartedActivity());
        assertEquals(SplashActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changedPasswordReachesTheServerAndLogsIn() throws Exception {
        doLogin("anna@example.com", "anna1234");
        changePassword(openSettings(), "anna1234", "newpass77", "newpass77");
        waitFor(() -> ctx.getString(R.string.password_changed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("newpass77", Prefs.getPrefString(ctx, Prefs.SAVED_PASS, ""));
        assertEquals(HttpLoader.LoginStatus.OK, doLogin("anna@example.com", "newpass77"));
        assertEquals(HttpLoader.LoginStatus.BadCredentials, doLogin("anna@example.com", "anna1234"));
    }

    @Test
    public void changePasswordRefusesMismatchInvalidAndAWrongOldOne() throws Exception {
        doLogin("anna@example.com", "anna1234");
        SettingsFragment sf = openSettings();
        changePassword(sf, "anna1234", "newpass77", "newpass78");
        assertEquals(ctx.getString(R.string.passwords_do_not_match), alertMessage());
        changePassword(sf, "anna1234", "abc", "abc");
        assertEquals(ctx.getString(R.string.password_invalid), alertMessage());
        changePassword(sf, "guess123", "newpass77", "newpass77");
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("wrong old password"));
        assertEquals("anna1234", serverUser("100001", "password"));
    }

    @Test
    public void deleteAccountAsksConfirmsAndGoesBackToTheSplash() throws Exception {
        ActivityController<MainActivity> main = loggedInMain("anna@example.com", "anna1234");
        SettingsFragment sf = openSettings();
        tapPreference(sf, "privacy");
        tapPreference(sf, "delete_my_account");
        waitFor(() -> latestAlert() != null && latestAlert().isShowing());
        assertEquals(ctx.getString(R.string.delete_account_ask), alertMessage());
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> sf.getActivity() == null || sf.getActivity().isFinishing());

        assertTrue((Boolean) serverUser("100001", "deleted"));
        HttpLoader.setHttpAllowed(true); // as the splash's login does
        assertEquals(HttpLoader.LoginStatus.BadCredentials, doLogin("anna@example.com", "anna1234"));
        Intent next = backToMain(main);
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void feedbackTextReachesTheServer() throws Exception {
        doLogin("anna@example.com", "anna1234");
        SettingsFragment sf = openSettings();
        tapPreference(sf, "feedback");
        Intent i = shadowOf(sf.getActivity()).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), i.getComponent().getClassName());
        FeedbackActivity fa = startActivity(FeedbackActivity.class, i);
        ((EditText) fa.findViewById(R.id.text)).setText("Grüße: the map is slow");
        fa.findViewById(R.id.send_button).performClick();
        assertTrue(fa.isFinishing());
        waitFor(() -> ctx.getString(R.string.sent_thank_you).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("100001 [bug] Grüße: the map is slow", ((List<?>) serverStore("feedback")).get(0));
    }
}
