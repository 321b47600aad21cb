package com.galroro.chat;

import android.content.Intent;

import com.galroro.ChatActivity;
import com.galroro.ProfileViewActivity;
import com.galroro.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatMenuTest extends ChatTestBase {
    static final String CLARA = "100003";

    @Test
    public void menuViewsProfileUnfriendsAddsFriendAndBlocks() throws Exception {
        ChatActivity withBen = openChat(BEN);
        shadowOf(withBen).clickMenuItem(R.id.action_profile);
        Intent profile = shadowOf(withBen).getNextStartedActivity();
        assertEquals(ProfileViewActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(BEN, profile.getStringExtra("userId"));

        shadowOf(withBen).clickMenuItem(R.id.action_unfriend);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOn(android.R.id.button1);
        waitFor(withBen::isFinishing);
        assertEquals("0", relationSeenBy(ben, ANNA));

        ChatActivity withClara = openChat(CLARA);
        waitFor(() -> hasText(withClara.findViewById(R.id.kitkatToolBarTitle), "Clara"));   // her data is in
        shadowOf(withClara).clickMenuItem(R.id.action_add_friend);
        Peer clara = new Peer("clara@example.com", "clara123", "clara-device");
        waitFor(() -> {
            for (JSONObject p : clara.pushes())
                if (p.getString("type").equals("frequest") && p.getJSONObject("data").getString("idfrom").equals(ANNA))
                    return true;
            return false;
        });

        shadowOf(withClara).clickMenuItem(R.id.action_block);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOn(android.R.id.button1);
        waitFor(withClara::isFinishing);
        clara.send(ANNA, "let me in", "c1");
        assertFalse(clara.pushTypes().contains("msg"));
        JSONArray history = new JSONObject(clara.get("/showmsgHistory.php?userid=" + ANNA)).getJSONArray("response");
        assertEquals(0, history.length());      // the server kept nothing for Anna
    }

    private String relationSeenBy(Peer p, String userId) throws Exception {
        return new JSONArray(p.get("/getUserByID.php?id=" + userId)).getJSONObject(0).getString("is_friend");
    }
}
