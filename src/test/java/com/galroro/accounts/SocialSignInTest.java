package com.galroro.accounts;

import android.app.Activity;
import android.content.Intent;

import com.galroro.MainActivity;
import com.galroro.R;
import com.galroro.SplashActivity;
import com.galroro.manager.HttpLoader;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SocialSignInTest extends AccountsTestBase {

    /** Presses the Google button and answers the sign-in screen with this account, as Google Sign-In would. */
    private SplashActivity googleSignIn(String sub, String name, String email) throws Exception {
        SplashActivity splash = startSplash();
        splash.findViewById(R.id.tour_google).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(333, asked.requestCode);
        assertEquals(asked.intent, shadowOf(splash).getNextStartedActivity());
        String claims = new JSONObject().put("sub", sub).put("name", name).put("email", email)
                .put("picture", HttpLoader.getServer() + "/avatars/100003.jpg").toString();
        String idToken = "eyJhbGciOiJSUzI1NiJ9." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".sig";
        GoogleSignInAccount account = GoogleSignInAccount.zaa(new JSONObject().put("id", sub).put("tokenId", idToken)
                .put("email", email).put("displayName", name).put("obfuscatedIdentifier", sub).put("expirationTime", Long.MAX_VALUE / 2000)
                .put("grantedScopes", new org.json.JSONArray()).toString());
        shadowOf(splash).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        return splash;
    }

    @Test
    public void newGoogleAccountAsksGenderSignsUpAndLogsIn() throws Exception {
        SplashActivity splash = googleSignIn("g-1", "Gina", "gina@example.com");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof com.rey.material.app.Dialog
                && ShadowDialog.getLatestDialog().isShowing());
        pressReyPositive(); // male

        Intent main = waitForStarted(splash);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        JSONObject me = new JSONObject(HttpLoader.getLoginJson(ctx));
        assertEquals("Gina", me.getString("name"));
        assertEquals("male", me.getString("gender"));
        startActivity(MainActivity.class, main); // sends the account's picture as her avatar
        waitFor(() -> !"".equals(serverUser(me.getString("id"), "avatar")));
    }

    @Test
    public void knownGoogleAccountLogsInWithoutAskingGender() throws Exception {
        SplashActivity splash = googleSignIn("g-2", "Anna", "anna@example.com");
        Intent main = waitForStarted(splash);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("100001", HttpLoader.getMyId(ctx));
        assertFalse(ShadowDialog.getLatestDialog() instanceof com.rey.material.app.Dialog);
    }

    @Test
    public void facebookProfileWithoutGenderAsksItSignsUpAndLogsIn() throws Exception {
        SplashActivity splash = startSplash();
        splash.findViewById(R.id.tour_facebook).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(asked.intent, shadowOf(splash).getNextStartedActivity());
        shadowOf(splash).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("id", "42")
                .putExtra("name", "Fiona").putExtra("email", "fiona@example.com").putExtra("birthday", "05/04/1990")
                .putExtra("picture", HttpLoader.getServer() + "/avatars/100001.jpg"));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof com.rey.material.app.Dialog
                && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(com.rey.material.app.Dialog.ACTION_NEGATIVE).performClick(); // female

        Intent main = waitForStarted(splash);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        String id = HttpLoader.getMyId(ctx);
        assertEquals("Fiona", serverUser(id, "name"));
        assertEquals("female", serverUser(id, "gender"));
        assertEquals("1990-05-04", serverUser(id, "birthday"));
    }
}
