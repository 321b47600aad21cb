package com.galroro.accounts;

import android.app.AlertDialog;
import android.content.Intent;

import com.galroro.AboutActivity;
import com.galroro.Prefs;
import com.galroro.fragment.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AccountsTestBase {

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** That user's phone sends Anna a chat message; true when the server keeps it for her. */
    private boolean messageToAnnaArrives(String from) throws Exception {
        List<?> msgs = (List<?>) serverStore("msgs");
        int before = msgs.size();
        String msg = "{\"type\":\"p2p-chat\",\"sender\":\"" + from + "\",\"recepient\":\"100001\",\"message\":\"Hi\"}";
        call("/fcm/send", null, "application/x-www-form-urlencoded",
                ("token=phone-" + from + "&data=" + URLEncoder.encode(msg, "UTF-8")).getBytes("UTF-8"));
        return msgs.size() > before;
    }

    @Test
    public void privacyChoicesReachTheServer() throws Exception {
        doLogin("anna@example.com", "anna1234");
        Map<?, ?> privacy = (Map<?, ?>) serverUser("100001", "privacy");
        SettingsFragment sf = openSettings();
        tapPreference(sf, "privacy");
        tapPreference(sf, "whoCanContactMe");
        shadowOf(latestAlert()).clickOnItem(1); // value "2"
        waitFor(() -> "2".equals(privacy.get("chatwithme")) && "OK".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", privacy.get("location"));
        assertEquals("2", Prefs.getPrefString(ctx, "whoCanContactMe", ""));
        assertFalse(messageToAnnaArrives("100004")); // David is no friend of hers
        assertTrue(messageToAnnaArrives("100002"));
        tapPreference(sf, "whoCanContactMe");
        shadowOf(latestAlert()).clickOnItem(0); // Everybody, value "1"
        waitFor(() -> "1".equals(privacy.get("chatwithme")));
        assertTrue(messageToAnnaArrives("100004"));

        ShadowToast.reset();
        tapPreference(sf, "showInSearchResults");
        waitFor(() -> "1".equals(privacy.get("search")) && "OK".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void notificationChoicesAreKeptWhereTheAppReadsThem() throws Exception {
        doLogin("anna@example.com", "anna1234");
        SettingsFragment sf = openSettings();
        tapPreference(sf, "pref_notification");
        tapPreference(sf, "notifications_chat");
        tapPreference(sf, "vibraOn");
        assertFalse(Prefs.getPrefBoolean(ctx, "notifications_chat", true));
        assertTrue(Prefs.getPrefBoolean(ctx, "vibraOn", false));

        sf.getActivity().onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        assertNotNull(sf.findPreference("privacy"));
        assertFalse(sf.getActivity().isFinishing());
    }

    @Test
    public void aboutOpensForAUserWithoutPushToken() throws Exception {
        doLogin("anna@example.com", "anna1234");
        SettingsFragment sf = openSettings();
        tapPreference(sf, "about");
        Intent next = shadowOf(sf.getActivity()).getNextStartedActivity();
        assertNotNull("About did not open", next);
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
    }
}
