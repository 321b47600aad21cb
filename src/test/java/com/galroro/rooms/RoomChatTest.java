package com.galroro.rooms;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galroro.LocalChatActivity;
import com.galroro.LocalChatDetailActivity;
import com.galroro.ProfileViewActivity;
import com.galroro.R;
import com.galroro.classes.ChatItem;
import com.galroro.manager.LocalChatManager;
import com.galroro.manager.MessageORMManager;
import com.galroro.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.URLEncoder;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RoomChatTest extends RoomsTestBase {

	@Test
	public void roomShowsColouredNamesAndNameOpensProfile() throws Exception {
		login("anna@example.com", "anna1234");
		LocalChatActivity rooms = startActivity(LocalChatActivity.class, new Intent());
		RecyclerView list = (RecyclerView) rooms.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.viewpager + ":0").getView().findViewById(R.id.recyclerView);
		waitFor(() -> hasText(list, "Berlin"));
		list.getChildAt(0).performClick();
		Intent open = shadowOf(rooms).getNextStartedActivity();
		assertEquals(LocalChatDetailActivity.class.getName(), open.getComponent().getClassName());

		LocalChatDetailActivity room = startActivity(LocalChatDetailActivity.class, open);
		ListView messages = (ListView) room.findViewById(R.id.list);
		waitFor(() -> hasText(messages, "Anyone up for coffee today?") && hasText(messages, "Sure, at noon!"));
		Spanned ben = line(messages, "Ben"), anna = line(messages, "Anna");
		assertNotEquals(colour(ben), colour(anna));

		ben.getSpans(0, 3, ClickableSpan.class)[0].onClick(messages);
		Intent profile = shadowOf(room).getNextStartedActivity();
		assertEquals(ProfileViewActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("100002", profile.getStringExtra("userId"));
	}

	@Test
	public void sendInRoomAndReceiveByPushNotifiedUnlessMuted() throws Exception {
		login("anna@example.com", "anna1234");
		ActivityController<LocalChatDetailActivity> c = Robolectric.buildActivity(LocalChatDetailActivity.class, openRoom("500001")).setup();
		LocalChatDetailActivity room = c.get();
		ListView messages = (ListView) room.findViewById(R.id.list);
		waitFor(() -> hasText(messages, "Sure, at noon!"));
		((EditText) room.findViewById(R.id.text)).setText("Coffee at five?");
		room.findViewById(R.id.sendButton).performClick();
		waitFor(() -> as("ben@example.com", "ben12345", "/getLocalChatMessages.php?chatid=500001").contains(b64("Coffee at five?")));
		String reply = as("ben@example.com", "ben12345", "/getLocalChatMessages.php?chatid=500001");
		waitFor(() -> stored("Coffee at five?") != null && reply.contains("\"id\":\"" + stored("Coffee at five?").getMsgId() + "\""));

		// Ben writes while Anna is in the room: shown there, no notification
		ShadowNotificationManager notifications = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
		as("ben@example.com", "ben12345", "/sendMsgLocalChat.php?chatid=500001&message=" + URLEncoder.encode(b64("See you there"), "UTF-8"));
		deliverPushes();
		assertTrue(hasText(messages, "See you there"));
		assertNull(notifications.getNotification(10));

		// away from the room: notified, and the tap opens the room
		c.pause().stop();
		as("ben@example.com", "ben12345", "/sendMsgLocalChat.php?chatid=500001&message=" + URLEncoder.encode(b64("Running late"), "UTF-8"));
		deliverPushes();
		assertNotNull(notifications.getNotification(10));
		Intent tap = shadowOf(notifications.getNotification(10).contentIntent).getSavedIntent();
		assertEquals(LocalChatDetailActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("500001", tap.getStringExtra("chatId"));
		assertNotNull(stored("Running late"));

		// muted: stored, not notified
		((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(10);
		LocalChatManager.getInstance().disableNotification(ctx, "500001");
		as("ben@example.com", "ben12345", "/sendMsgLocalChat.php?chatid=500001&message=" + URLEncoder.encode(b64("Still coming?"), "UTF-8"));
		deliverPushes();
		assertNotNull(stored("Still coming?"));
		assertNull(notifications.getNotification(10));
	}

	private Intent openRoom(String chatId) throws Exception {
		String room = new org.json.JSONObject(as("anna@example.com", "anna1234", "/getLocalChatByID.php?chatid=" + chatId))
				.getJSONObject("response").toString();
		return new Intent(ctx, LocalChatDetailActivity.class).putExtra("chatId", chatId).putExtra("data", room);
	}

	private ChatItem stored(String body) throws Exception {
		List<ChatItem> rows = MessageORMManager.getInstance().getMessageDao(ctx).queryBuilder().where()
				.eq("channelId", "500001").and().eq("body", body).query();
		return rows.isEmpty() ? null : rows.get(0);
	}

	private static String b64(String s) throws Exception {
		return Base64.encodeBytes(s.getBytes("UTF-8"));
	}

	private static Spanned line(ViewGroup v, String name) {
		for (int i = 0; i < v.getChildCount(); i++) {
			View child = v.getChildAt(i);
			if (child instanceof ViewGroup) {
				Spanned s = line((ViewGroup) child, name);
				if (s != null)
					return s;
			} else if (child.getId() == R.id.subTitle && ((TextView) child).getText().toString().startsWith(name + " "))
				return (Spanned) ((TextView) child).getText();
		}
		return null;
	}

	private static int colour(Spanned s) {
		return s.getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor();
	}
}
