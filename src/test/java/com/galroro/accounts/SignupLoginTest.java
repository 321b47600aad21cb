package com.galroro.accounts;

import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.widget.TextView;

import com.galroro.MainActivity;
import com.galroro.Prefs;
import com.galroro.R;
import com.galroro.SplashActivity;
import com.galroro.manager.HttpLoader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignupLoginTest extends AccountsTestBase {

    private SplashActivity signupForm(String name, String email, String pass) {
        SplashActivity splash = startSplash();
        splash.findViewById(R.id.tour_signup).performClick();
        idle();
        type(splash, R.id.username_input, name);
        type(splash, R.id.email_input, email);
        type(splash, R.id.pass_input, pass);
        splash.findViewById(R.id.male_txtview).performClick();
        splash.findViewById(R.id.date).performClick();
        idle();
        pressReyPositive();
        return splash;
    }

    @Test
    public void signupByEmailCreatesTheAccountThenLogsIn() throws Exception {
        SplashActivity splash = signupForm("Erik", "erik@example.com", "erik1234");
        assertEquals("1996-01-01", ((TextView) splash.findViewById(R.id.date)).getText().toString());
        splash.findViewById(R.id.signup_button).performClick();

        Intent main = waitForStarted(splash);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        JSONObject me = new JSONObject(HttpLoader.getLoginJson(ctx));
        assertEquals("Erik", me.getString("name"));
        assertEquals("erik@example.com", Prefs.getPrefString(ctx, Prefs.SAVED_LOGIN, ""));
    }

    @Test
    public void signupShowsTheFormsAndTheServersErrors() throws Exception {
        SplashActivity splash = signupForm("Erik", "erik@example.com", "123");
        splash.findViewById(R.id.signup_button).performClick();
        idle();
        assertEquals(ctx.getString(R.string.invalid_input),
                String.valueOf(((TextInputLayout) splash.findViewById(R.id.pass_input_layout)).getError()));
        assertNull(((TextInputLayout) splash.findViewById(R.id.email_input_layout)).getError());

        type(splash, R.id.pass_input, "erik1234");
        type(splash, R.id.email_input, "anna@example.com");
        splash.findViewById(R.id.signup_button).performClick();
        waitFor(() -> alertMessage().equals("Email already registered"));

        type(splash, R.id.email_input, "erik.example.com");
        splash.findViewById(R.id.signup_button).performClick();
        waitFor(() -> alertMessage().equals(ctx.getString(R.string.signup_invalid_credentials)));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsBadCredentials() throws Exception {
        SplashActivity splash = logInOnTheForm("anna@example.com", "wrong-pass");
        waitFor(() -> alertMessage().equals(ctx.getString(R.string.login_bad_credentials)));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals("", HttpLoader.getMyId(ctx));
    }

    @Test
    public void emailWithATrailingSpaceLogsIn() throws Exception {
        SplashActivity splash = logInOnTheForm("anna@example.com ", "anna1234");
        Intent main = waitForStarted(splash);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }

    private SplashActivity logInOnTheForm(String email, String password) {
        SplashActivity splash = startSplash();
        splash.findViewById(R.id.tour_login).performClick();
        idle();
        type(splash, R.id.email, email);
        type(splash, R.id.password, password);
        splash.findViewById(R.id.login).performClick();
        return splash;
    }

    @Test
    public void passwordsTravelInTheRequestBodyNotInTheAddress() throws Exception {
        try (ServerSocket listener = new ServerSocket(0)) {
            Prefs.storeServerIpPrefferences(ctx, "127.0.0.1:" + listener.getLocalPort());
            logInOnTheForm("anna@example.com", "anna1234");
            assertFalse(requestLine(listener, "/login.php").contains("anna1234"));
            signupForm("Erik", "erik@example.com", "erik1234").findViewById(R.id.signup_button).performClick();
            assertFalse(requestLine(listener, "/signup.php").contains("erik1234"));
        }
    }

    /** The first line of the next request for the path that reaches the listener, left unanswered. */
    private static String requestLine(ServerSocket listener, String path) throws Exception {
        listener.setSoTimeout(10000);
        while (true) {
            try (Socket c = listener.accept()) {
                String line = new BufferedReader(new InputStreamReader(c.getInputStream())).readLine();
                if (line.contains(path))
                    return line;
            }
        }
    }

    @Test
    public void nextStartLogsInByItselfWithStoredCredentials() throws Exception {
        Prefs.storePrefString(ctx, Prefs.SAVED_LOGIN, "ben@example.com");
        Prefs.storePrefString(ctx, Prefs.SAVED_PASS, "ben12345");
        SplashActivity splash = startSplash();
        Intent main = waitForStarted(splash);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("100002", HttpLoader.getMyId(ctx));
    }
}
