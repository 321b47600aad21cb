package com.galroro.discovery;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.galroro.ChatActivity;
import com.galroro.FriendActivity;
import com.galroro.R;
import com.galroro.widget.ExpandableSearchView;
import com.galroro.widget.FriendsAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp") // room for the filter button, the popup's anchor
public class FriendsTest extends DiscoveryTestBase {

    private FriendActivity openAsBen() {
        appLogin("ben@example.com", "ben12345");
        return startActivity(FriendActivity.class, new Intent(ctx, FriendActivity.class));
    }

    static void filter(FriendActivity a, int itemId) {
        shadowOf(a).clickMenuItem(R.id.action_friend_filter);
        PopupMenu popup = ReflectionHelpers.getField(a, "popup");
        popup.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (hasText(list.getChildAt(i), name)) return list.getChildAt(i);
        return null;
    }

    @Test
    public void listFiltersRefreshesAndRowsOpenChatOrPrivacy() throws Exception {
        as("anna@example.com", "anna1234", "/v2/ping.php"); // Anna is online
        FriendActivity a = openAsBen();
        RecyclerView list = (RecyclerView) a.findViewById(R.id.lvFriend);
        waitFor(() -> row(list, "Anna") != null && row(list, "Clara") != null);

        filter(a, R.id.friend_filter_online);
        waitFor(() -> row(list, "Anna") != null && row(list, "Clara") == null);

        as("ben@example.com", "ben12345", "/blacklist.php?blockid=100004"); // Ben blocks David elsewhere
        filter(a, R.id.friend_filter_blocked);
        SwipeRefreshLayout srl = (SwipeRefreshLayout) list.getParent();
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(srl, "mListener")).onRefresh();
        waitFor(() -> row(list, "David") != null && row(list, "Anna") == null);

        filter(a, R.id.friend_filter_all);
        waitFor(() -> row(list, "Anna") != null);
        row(list, "Anna").findViewById(R.id.root).performLongClick();
        idle();
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("privacyPopup"));
        row(list, "Anna").findViewById(R.id.root).performClick();
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("100001", chat.getStringExtra("userId"));

        a.findViewById(R.id.action_friend_search).performClick(); // search by a six-digit id
        idle();
        FriendRequestTest.find(a.getWindow().getDecorView(), ExpandableSearchView.class).setQuery("100003", false);
        waitFor(() -> row(list, "Clara") != null && row(list, "Anna") == null);
    }

    @Test
    public void pullToRefreshKeepsTheFriendsListed() throws Exception {
        FriendActivity a = openAsBen();
        RecyclerView list = (RecyclerView) a.findViewById(R.id.lvFriend);
        waitFor(() -> row(list, "Anna") != null);
        FriendsAdapter rows = (FriendsAdapter) list.getAdapter();
        boolean[] vanished = {false};
        rows.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int start, int count) {
                vanished[0] |= rows.getCurrentFriendsList().stream().noneMatch(i -> "Anna".equals(i.getTitle()));
            }
        });
        SwipeRefreshLayout srl = (SwipeRefreshLayout) list.getParent();
        srl.setRefreshing(true); // what the swipe does before it calls the listener
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(srl, "mListener")).onRefresh();
        waitFor(() -> !srl.isRefreshing());
        assertFalse("Anna's row was removed by the refresh", vanished[0]);
        assertNotNull(row(list, "Anna"));
    }
}
