package com.galroro.rooms;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.galroro.LocalChatDetailActivity;
import com.galroro.LocalChatInfoActivity;
import com.galroro.R;
import com.galroro.manager.LocalChatManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RoomInfoTest extends RoomsTestBase {

	@Test
	public void infoShowsUsersWithOnlineCountAndKeepsMuteState() throws Exception {
		as("ben@example.com", "ben12345", "/getMyLocalChats.php"); // Ben comes online
		login("anna@example.com", "anna1234");
		LocalChatInfoActivity info = openInfo("500001");
		waitFor(() -> hasText(info.findViewById(R.id.gridView), "Ben") && hasText(info.findViewById(R.id.header), "online: 2"));
		assertTrue(hasText(info.findViewById(R.id.header), "Members: 2"));
		assertTrue(menu(info).findItem(R.id.action_mute).isVisible());

		shadowOf(info).clickMenuItem(R.id.action_mute);
		assertTrue(LocalChatManager.getInstance().isNotificationDisabled(ctx, "500001"));
		Menu menu = menu(openInfo("500001"));
		assertTrue(menu.findItem(R.id.action_unmute).isVisible());
		assertFalse(menu.findItem(R.id.action_mute).isVisible());
	}

	@Test
	public void followJoinsTheRoomAndUnfollowLeavesIt() throws Exception {
		login("anna@example.com", "anna1234");
		LocalChatInfoActivity info = openInfo("500002");
		assertTrue(hasText(info.findViewById(R.id.follow), "Follow"));
		info.findViewById(R.id.follow).performClick();
		waitFor(() -> hasText(info.findViewById(R.id.follow), "Unfollow"));
		assertTrue(as("clara@example.com", "clara123", "/getLocalChatUsers.php?chatid=500002").contains("Anna"));

		info.findViewById(R.id.follow).performClick();
		waitFor(info::isFinishing);
		assertFalse(as("clara@example.com", "clara123", "/getLocalChatUsers.php?chatid=500002").contains("Anna"));
	}

	private static Menu menu(LocalChatInfoActivity info) {
		idle();
		return ((Toolbar) info.findViewById(R.id.toolbar)).getMenu();
	}

	/** Opens the room, then its info from the room's menu. */
	private LocalChatInfoActivity openInfo(String chatId) throws Exception {
		String room = new org.json.JSONObject(as("anna@example.com", "anna1234", "/getLocalChatByID.php?chatid=" + chatId))
				.getJSONObject("response").toString();
		LocalChatDetailActivity detail = startActivity(LocalChatDetailActivity.class,
				new Intent(ctx, LocalChatDetailActivity.class).putExtra("chatId", chatId).putExtra("data", room));
		shadowOf(detail).clickMenuItem(R.id.action_info);
		Intent open = shadowOf(detail).getNextStartedActivity();
		assertEquals(LocalChatInfoActivity.class.getName(), open.getComponent().getClassName());
		return startActivity(LocalChatInfoActivity.class, open);
	}
}
