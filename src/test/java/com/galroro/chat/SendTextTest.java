package com.galroro.chat;

import android.widget.EditText;

import com.galroro.ChatActivity;
import com.galroro.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class SendTextTest extends ChatTestBase {
    static final int PENDING = 2130837703, DELIVERED = 2130837651, READ = 2130837650;

    @Test
    public void textReachesBenAndItsMarkGoesPendingSentDeliveredRead() throws Exception {
        ChatActivity a = openChat(BEN);
        ((EditText) a.findViewById(R.id.text)).setText("Hello Ben");
        a.findViewById(R.id.sendBtn).performClick();
        idle();
        assertEquals(PENDING, deliveryMark(a, "Hello Ben"));

        waitFor(() -> ben.pushTypes().contains("msg"));   // the server took it and told Ben
        deliverPushesUntil(() -> deliveryMark(a, "Hello Ben") == 0);   // msg_sended: sent, no mark
        assertEquals(12, row("Hello Ben").getStatus());

        JSONArray got = new JSONArray(ben.get("/showmsg.php"));
        assertEquals("Hello Ben", new String(java.util.Base64.getDecoder().decode(got.getJSONObject(0).getString("msgdata")), "UTF-8"));
        String msgid = got.getJSONObject(0).getString("msgid");
        deliverPushesUntil(() -> deliveryMark(a, "Hello Ben") == DELIVERED);   // msgconf

        ben.get("/v2/readed.php?msgid=" + msgid);
        deliverPushesUntil(() -> deliveryMark(a, "Hello Ben") == READ);        // readed
    }
}
