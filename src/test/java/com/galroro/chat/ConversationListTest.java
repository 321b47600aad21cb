package com.galroro.chat;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galroro.ChatActivity;
import com.galroro.MessagesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConversationListTest extends ChatTestBase {

    @Test
    public void listShowsPeerLastTextAndUnreadCountTapOpensChatDeleteRemovesIt() throws Exception {
        ben.send(ANNA, "Hi Anna", "b1");
        Thread.sleep(1000); // the server stamps messages by the second
        ben.send(ANNA, "Are you there?", "b2");
        deliverPushesUntil(() -> row("Are you there?") != null);
        MessagesActivity a = startActivity(MessagesActivity.class, new Intent(ctx, MessagesActivity.class));
        View screen = a.getWindow().getDecorView();
        ListView list = (ListView) a.findViewById(2131689902);
        waitFor(() -> hasText(screen, "Are you there?") && hasText(screen, "Ben") && list.getChildCount() == 1
                && "2".equals(((TextView) list.getChildAt(0).findViewById(2131689774)).getText().toString()));
        View rowView = list.getChildAt(0);

        // a finger tap on the row
        long t = SystemClock.uptimeMillis();
        float x = rowView.getLeft() + rowView.getWidth() / 2f, y = rowView.getTop() + rowView.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(BEN, chat.getStringExtra("userId"));

        // long press: "delete chat"
        rowView.performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        String[] values = a.getResources().getStringArray(2131296259);
        int delete = java.util.Arrays.asList(values).indexOf("delete_chat");
        shadowOf(menu).clickOnItem(delete);
        waitFor(() -> a.findViewById(2131689903).getVisibility() == View.VISIBLE);
        assertNull(row("Hi Anna"));
        assertFalse(list.isShown() && hasText(list, "Are you there?"));
    }
}
