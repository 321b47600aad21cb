package com.galroro.chat;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import com.galroro.ChatActivity;
import com.galroro.R;
import com.galroro.manager.MessageORMManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class OpenChatTest extends ChatTestBase {

    @Test
    public void firstOpenLoadsHistoryPullLoadsOlderAndReadReceiptsReachBen() throws Exception {
        for (int i = 1; i <= 25; i++) ben.send(ANNA, "m" + i, "h" + i);   // on the server only
        ChatActivity a = openChat(BEN);
        RecyclerView list = (RecyclerView) a.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getItemCount() == 20);          // the newest 20 from the server
        assertEquals(20, MessageORMManager.getInstance().getMessageCount(ctx, BEN));
        waitFor(() -> ben.pushTypes().contains("readed"));               // read receipts went out

        pull(a);
        waitFor(() -> list.getAdapter().getItemCount() == 25);          // the 5 older ones
        assertEquals(25, MessageORMManager.getInstance().getMessageCount(ctx, BEN));
    }

    /** The user's pull-to-refresh gesture ends in the layout's refresh listener. */
    private static void pull(ChatActivity a) throws Exception {
        SwipeRefreshLayout ptr = (SwipeRefreshLayout) a.findViewById(R.id.ptr_layout);
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(ptr)).onRefresh();
    }
}
