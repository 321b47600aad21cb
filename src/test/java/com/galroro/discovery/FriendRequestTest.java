package com.galroro.discovery;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galroro.FriendActivity;
import com.galroro.ProfileViewActivity;
import com.galroro.R;
import com.galroro.RequestFriendPopupActivity;
import com.galroro.widget.ExpandableSearchView;
import com.galroro.widget.MiniProfileMaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class FriendRequestTest extends DiscoveryTestBase {

    static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T r = find(((ViewGroup) v).getChildAt(i), cls);
                if (r != null) return r;
            }
        return null;
    }

    static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (hasText(list.getChildAt(i), name)) return list.getChildAt(i);
        return null;
    }

    @Test
    public void sentFromSearchReachesTheOtherSideAndItsApprovalComesBackByPush() throws Exception {
        appLogin("ben@example.com", "ben12345");
        FriendActivity a = startActivity(FriendActivity.class, new Intent(ctx, FriendActivity.class));
        RecyclerView list = (RecyclerView) a.findViewById(R.id.lvFriend);
        waitFor(() -> row(list, "Anna") != null);

        a.findViewById(R.id.action_friend_search).performClick();
        idle();
        find(a.getWindow().getDecorView(), ExpandableSearchView.class).setQuery("Dav", false);
        waitFor(() -> row(list, "David") != null);
        row(list, "David").performClick();
        idle();
        MiniProfileMaterialDialog d = (MiniProfileMaterialDialog) a.getSupportFragmentManager()
                .findFragmentByTag(MiniProfileMaterialDialog.class.getSimpleName());
        d.getDialog().findViewById(R.id.view_activity_qmark_qmark).performClick();
        waitFor(() -> as("ben@example.com", "ben12345", "/getUserByID.php?id=100004").contains("\"is_friend\":\"3\""));

        ((Toolbar) a.findViewById(android.support.v7.appcompat.R.id.action_bar)).collapseActionView();
        FriendsTest.filter(a, R.id.friend_filter_requests); // my sent requests
        waitFor(() -> row(list, "David") != null && row(list, "Anna") == null);

        as("david@example.com", "david123", "/addFriendConfirmation.php?friendid=100002&type=approve");
        deliverPushes();
        waitFor(() -> row(list, "David") == null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("David"));
        FriendsTest.filter(a, R.id.friend_filter_all);
        waitFor(() -> row(list, "David") != null && row(list, "Anna") != null);
    }

    @Test
    public void receivedByPushIsAnsweredInTheListOrInThePopup() throws Exception {
        appLogin("anna@example.com", "anna1234");
        String hi = android.util.Base64.encodeToString("Hi Anna".getBytes("UTF-8"), android.util.Base64.NO_WRAP);
        as("david@example.com", "david123", "/addFriend.php?friendid=100001&message=" + hi);
        deliverPushes();
        FriendActivity a = startActivity(FriendActivity.class, new Intent(ctx, FriendActivity.class));
        RecyclerView list = (RecyclerView) a.findViewById(R.id.lvFriend);
        waitFor(() -> row(list, "David") != null && hasText(row(list, "David"), "Hi Anna"));
        row(list, "David").findViewById(R.id.btn_action_l).performClick(); // approve
        waitFor(() -> as("david@example.com", "david123", "/getUserByID.php?id=100001").contains("\"is_friend\":\"1\""));

        as("clara@example.com", "clara123", "/addFriend.php?friendid=100001&message=" + hi);
        while (shadowOf((Application) ctx).getNextStartedActivity() != null) ; // David's popup, answered above
        deliverPushes();
        final Intent[] popup = new Intent[1];
        waitFor(() -> (popup[0] = shadowOf((Application) ctx).getNextStartedActivity()) != null);
        RequestFriendPopupActivity p = startActivity(RequestFriendPopupActivity.class, popup[0]);
        assertTrue(hasText(p.getWindow().getDecorView(), "Clara"));
        p.findViewById(R.id.btnNo).performClick();
        waitFor(p::isFinishing);
        assertTrue(as("clara@example.com", "clara123", "/getUserByID.php?id=100001").contains("\"is_friend\":\"0\""));
        assertNoFriendRowAndAddButton("Clara", "100003");
    }

    private void assertNoFriendRowAndAddButton(String name, String id) throws Exception {
        FriendActivity a = startActivity(FriendActivity.class, new Intent(ctx, FriendActivity.class));
        RecyclerView list = (RecyclerView) a.findViewById(R.id.lvFriend);
        waitFor(() -> row(list, "Ben") != null);
        assertTrue(row(list, name) == null);
        ProfileViewActivity p = startActivity(ProfileViewActivity.class, new Intent(ctx, ProfileViewActivity.class).putExtra("userId", id));
        waitFor(() -> p.getString(R.string.addToFriend).equals(((TextView) p.findViewById(R.id.call_btn)).getText().toString()));
    }

    /** Anna's Friends list, showing the request David just sent her. */
    private RecyclerView davidsRequestInAnnasList() throws Exception {
        appLogin("anna@example.com", "anna1234");
        as("david@example.com", "david123", "/addFriend.php?friendid=100001&message=SGk%3D");
        deliverPushes();
        FriendActivity a = startActivity(FriendActivity.class, new Intent(ctx, FriendActivity.class));
        RecyclerView list = (RecyclerView) a.findViewById(R.id.lvFriend);
        waitFor(() -> row(list, "David") != null);
        return list;
    }

    @Test
    public void rejectedInTheListIsNoFriend() throws Exception {
        RecyclerView list = davidsRequestInAnnasList();
        row(list, "David").findViewById(R.id.btn_action_r).performClick(); // reject
        waitFor(() -> row(list, "David") == null);
        assertNoFriendRowAndAddButton("David", "100004");
    }

    @Test
    public void approvingARequestWithdrawnMeanwhileTellsItFailed() throws Exception {
        RecyclerView list = davidsRequestInAnnasList();
        as("david@example.com", "david123", "/unfriend.php?friendid=100001"); // David withdraws
        row(list, "David").findViewById(R.id.btn_action_l).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith(ctx.getString(R.string.approve_friend_notification_fail)));
        assertTrue(as("david@example.com", "david123", "/getUserByID.php?id=100001").contains("\"is_friend\":\"0\""));
    }
}
