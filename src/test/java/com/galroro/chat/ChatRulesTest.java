package com.galroro.chat;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.EditText;

import com.galroro.ChatActivity;
import com.galroro.R;
import com.galroro.classes.ChatItem;
import com.galroro.manager.HttpLoader;
import com.galroro.manager.MessageORMManager;
import com.galroro.widget.ChatDetailMesssageAdapter;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest extends ChatTestBase {

    @Test
    public void aSendThatFailsIsRetriedByTheJobDispatcher() throws Exception {
        ChatActivity a = openChat(BEN);
        String serverIp = "127.0.0.1:" + server.getPort();
        ctx.getSharedPreferences("com.galroro.holo_preferences", Context.MODE_PRIVATE).edit()
                .putString("ServerIp", "127.0.0.1:1").commit();              // the push channel is down
        ((EditText) a.findViewById(R.id.text)).setText("Still there?");
        a.findViewById(R.id.sendBtn).performClick();
        waitFor(() -> shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedService() != null
                && row("Still there?").getRetryCount() == 1);
        ctx.getSharedPreferences("com.galroro.holo_preferences", Context.MODE_PRIVATE).edit()
                .putString("ServerIp", serverIp).commit();                  // back up
        runStartedServices();                                              // PushErrorService schedules the job
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> ben.pushTypes().contains("msg"));
        JSONArray got = new JSONArray(ben.get("/showmsg.php"));
        assertEquals(b64("Still there?"), got.getJSONObject(0).getString("msgdata"));
    }

    @Test
    public void refetchedMessagesStayOneRowAndUnreadCountsOnlyThisAccountsIncomingRows() throws Exception {
        for (int i = 1; i <= 2; i++) ben.send(ANNA, "u" + i, "u" + i);
        String history = new JSONObject(new HttpLoader().getHttpDataString("/showmsgHistory.php?userid=" + BEN)).getString("response");
        MessageORMManager m = MessageORMManager.getInstance();
        m.saveIncomingMessages(ctx, history, true, BEN, "Ben");
        m.saveIncomingMessages(ctx, history, true, BEN, "Ben");
        assertEquals(2, m.getMessageCount(ctx, BEN));

        // another account's file offer on this device, and a room message of Anna's
        ChatItem other = new ChatItem("x1", "100004", BEN, "Ben", 2000, "file", "2026-01-01 10:00:00", true);
        ChatItem room = new ChatItem("x2", ANNA, BEN, "Ben", 2000, "room", "2026-01-01 10:00:00", true);
        room.setLocal(true);
        m.insertMessage(ctx, other, false);
        m.insertMessage(ctx, room, false);
        assertEquals(2, m.getUnreadMessageCount(ctx));
        assertEquals(2, m.getMessagesSummary(ctx).get(0).getUnreadCount());
        assertEquals(Arrays.asList(BEN), m.getUserIdsWithUnreadMessages(ctx));
        m.markMessagesRead(ctx, BEN);
        assertEquals(0, m.getUnreadMessageCount(ctx));
        assertEquals(new ArrayList<String>(), m.getUserIdsWithUnreadMessages(ctx));
    }

    @Test
    public void messagesOfOneDayShareTheirDateHeader() {
        ArrayList<ChatItem> items = new ArrayList<>();
        items.add(new ChatItem("1", ANNA, BEN, "Ben", 2, "morning", "2026-03-05 09:10:00", false));
        items.add(new ChatItem("2", ANNA, BEN, "Ben", 2, "afternoon", "2026-03-05 15:30:00", false));
        items.add(new ChatItem("3", ANNA, BEN, "Ben", 2, "next day", "2026-03-06 09:10:00", false));
        ChatDetailMesssageAdapter adapter = new ChatDetailMesssageAdapter(ctx, items, new Gson(), new MediaPlayer(), new HttpLoader());
        assertEquals(adapter.getHeaderId(0), adapter.getHeaderId(1));
        assertNotEquals(adapter.getHeaderId(1), adapter.getHeaderId(2));
    }
}
