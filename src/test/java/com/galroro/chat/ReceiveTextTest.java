package com.galroro.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.galroro.ChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReceiveTextTest extends ChatTestBase {

    @Test
    public void pushedTextIsStoredConfirmedNotifiedAndTheNotificationOpensTheChat() throws Exception {
        ben.send(ANNA, "Dinner at 8?", "r1");
        deliverPushesUntil(() -> row("Dinner at 8?") != null);
        assertEquals(2, row("Dinner at 8?").getStatus());
        assertTrue(ben.pushTypes().contains("msgconf"));                 // the server saw it delivered

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(6);
        assertNotNull(n);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), tap.getComponent().getClassName());
        ChatActivity a = startActivity(ChatActivity.class, tap);
        waitFor(() -> rowView(a, "Dinner at 8?") != null);
        waitFor(() -> shadowOf(nm).getNotification(6) == null);           // seen: the notification goes

        // while the chat is open a new text shows in it without a notification
        ben.send(ANNA, "See you", "r2");
        deliverPushesUntil(() -> rowView(a, "See you") != null);
        assertNull(shadowOf(nm).getNotification(6));
    }
}
