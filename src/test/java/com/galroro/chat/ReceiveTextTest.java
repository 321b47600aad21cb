package com.galroro.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import android.support.v7.widget.RecyclerView;

import com.galroro.ChatActivity;
import com.galroro.R;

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

    @Test
    public void aTextArrivingInAChatShowingAFullWindowLandsLast() throws Exception {
        for (int i = 1; i <= 20; i++) ben.send(ANNA, String.format("Note %02d", i), "w" + i);
        deliverPushesUntil(() -> row("Note 20") != null);
        ChatActivity a = openChat(BEN);
        RecyclerView list = (RecyclerView) a.findViewById(R.id.list);
        waitFor(() -> rowView(a, "Note 20") != null);
        assertEquals(20, list.getAdapter().getItemCount());

        ben.send(ANNA, "Newest one", "w21");
        deliverPushesUntil(() -> list.getAdapter().getItemCount() == 21);
        int last = list.getAdapter().getItemCount() - 1;
        list.scrollToPosition(last);
        idle();
        assertTrue("the newest text is the last row", hasText(list.getLayoutManager().findViewByPosition(last), "Newest one"));
    }
}
