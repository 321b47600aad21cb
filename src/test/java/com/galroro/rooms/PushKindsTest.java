package com.galroro.rooms;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.galroro.FriendActivity;
import com.galroro.classes.MatchItem;
import com.galroro.classes.Person;
import com.galroro.database.OrmLiteWrapper;
import com.galroro.manager.FriendRequestManager;
import com.galroro.manager.UserManager;
import com.galroro.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushKindsTest extends RoomsTestBase {

	@Test
	public void friendRequestPushNotifiesAndOpensFriendsScreen() throws Exception {
		login("anna@example.com", "anna1234");
		as("clara@example.com", "clara123", "/addFriend.php?friendid=100001&message="
				+ URLEncoder.encode(Base64.encodeBytes("Hi from Clara".getBytes("UTF-8")), "UTF-8"));
		deliverPushes();

		assertEquals("100003", FriendRequestManager.getInstance().getMyFriendRequests(ctx).get(0).getFriendId());
		Intent tap = shadowOf(shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(11).contentIntent).getSavedIntent();
		assertEquals(FriendActivity.class.getName(), tap.getComponent().getClassName());
		FriendActivity friends = startActivity(FriendActivity.class, tap);
		waitFor(() -> hasText(friends.getWindow().getDecorView(), "Clara"));
	}

	@Test
	public void otherPushKindsUpdateWhatTheirScreensShow() throws Exception {
		login("anna@example.com", "anna1234");
		List<Intent> seen = new ArrayList<>();
		IntentFilter filter = new IntentFilter("userinfo_action");
		filter.addAction("visitor_action");
		filter.addAction("match_action");
		LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				seen.add(intent);
			}
		}, filter);
		UserManager um = UserManager.getInstance();
		int likes = Integer.parseInt(um.getPersonFromLoginJson(ctx).getLikes());

		String anna = session("anna@example.com", "anna1234"), ben = session("ben@example.com", "ben12345");
		call("/profile/showProfile.php?userid=100001", ben, null, null);                  // visitor
		as("david@example.com", "david123", "/facePlayVote.php?userid=100001&vote=1");       // like
		call("/facePlayVote.php?userid=100002&vote=1", anna, null, null);
		call("/facePlayVote.php?userid=100001&vote=1", ben, null, null);                   // match
		call("/PM/avatarNew.php", ben, "multipart/form-data; boundary=XyZ", ("--XyZ\r\nContent-Disposition: form-data; "
				+ "name=\"file\"; filename=\"a.jpg\"\r\n\r\nJPEG\r\n--XyZ--\r\n").getBytes(StandardCharsets.UTF_8)); // avatar
		call("/updateLatLon.php?lat=52.530000&lon=13.410000", ben, null, null);           // location
		deliverPushes();

		assertEquals(1, OrmLiteWrapper.getInstance(ctx).getVisitorDao().queryForEq("visitorid", "100002").size());
		assertEquals(String.valueOf(likes + 1), um.getPersonFromLoginJson(ctx).getLikes());
		MatchItem match = OrmLiteWrapper.getInstance(ctx).getMatchDao().queryForEq("matchUserId", "100002").get(0);
		assertEquals("Ben", match.getName());
		Person benSeen = um.getCachedUserById("100002");
		assertEquals("1", benSeen.getState());
		assertTrue(benSeen.getAvatar().startsWith("100002_"));
		assertEquals(52.53, benSeen.getLat(), 1e-6);
		assertTrue(code(seen, "visitor_action", 5001) && code(seen, "match_action", 7001) && code(seen, "userinfo_action", 3003)
				&& code(seen, "userinfo_action", 3008) && code(seen, "userinfo_action", 3009));

		call("/unfriend.php?friendid=100001", ben, null, null); // the push's data is Ben's plain id
		deliverPushes();
		assertTrue(code(seen, "userinfo_action", 3005));
	}

	private static boolean code(List<Intent> seen, String action, int code) {
		for (Intent i : seen)
			if (action.equals(i.getAction()) && i.getIntExtra(action, 0) == code)
				return true;
		return false;
	}
}
