package com.galroro.rooms;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.galroro.MainActivity;
import com.galroro.classes.FriendRequestItem;
import com.galroro.database.OrmLiteWrapper;
import com.galroro.manager.FriendRequestManager;
import com.galroro.manager.MessageORMManager;
import com.galroro.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.security.MessageDigest;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfflineCatchUpTest extends RoomsTestBase {

	@Test
	public void messagesRequestsAndVisitorsFromWhileAwayAreStoredAtStart() throws Exception {
		String msg = "{\"type\":\"p2p-chat\",\"sender\":\"100002\",\"recepient\":\"100001\",\"local_msg_id\":\"l1\",\"message\":\"Missed you\"}";
		call("/fcm/send", null, "application/x-www-form-urlencoded",
				("token=ben-phone&id=message_l1&data=" + URLEncoder.encode(msg, "UTF-8")).getBytes("UTF-8"));
		as("clara@example.com", "clara123", "/addFriend.php?friendid=100001&message="
				+ URLEncoder.encode(Base64.encodeBytes("Hi Anna".getBytes("UTF-8")), "UTF-8"));
		as("ben@example.com", "ben12345", "/profile/showProfile.php?userid=100001");

		login("anna@example.com", "anna1234");
		startActivity(MainActivity.class, new Intent());
		waitFor(() -> MessageORMManager.getInstance().getMessageDao(ctx).queryForEq("body", "Missed you").size() == 1);
		waitFor(() -> hasRequestFrom("100003"));
		waitFor(() -> OrmLiteWrapper.getInstance(ctx).getVisitorDao().queryForEq("visitorid", "100002").size() == 1);
		assertNotNull(shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(6));
	}

	@Test
	public void fileSentWhileAwayBecomesAFileMessage() throws Exception {
		String ben = session("ben@example.com", "ben12345");
		byte[] photo = "JPEG".getBytes("UTF-8");
		String tag = new JSONObject(call("/uploadFileChunked.php?filename=a.jpg&userid=100001", ben, null, null)).getString("response");
		StringBuilder md5 = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(photo))
			md5.append(String.format("%02x", b));
		String part = "--XyZ\r\nContent-Disposition: form-data; name=\"%s\"%s\r\n\r\n%s\r\n";
		String body = String.format(part, "chunk", "", "0") + String.format(part, "hashtag", "", tag) + String.format(part, "md5", "", md5)
				+ String.format(part, "qqfile", "; filename=\"a.jpg\"", "JPEG") + "--XyZ--\r\n";
		call("/uploadFileChunked.php", ben, "multipart/form-data; boundary=XyZ", body.getBytes("UTF-8"));
		call("/uploadFileChunked.php?hashtag=" + tag + "&userid=100001&EoC=1", ben, null, null);

		login("anna@example.com", "anna1234");
		startActivity(MainActivity.class, new Intent());
		// the app looks at offline files 10 s after the start; a friend's photo is taken at once
		waitFor(() -> MessageORMManager.getInstance().getMessageDao(ctx).queryForEq("status", 4000).size() == 1);
	}

	private boolean hasRequestFrom(String id) {
		for (FriendRequestItem r : FriendRequestManager.getInstance().getMyFriendRequests(ctx))
			if (r.getFriendId().equals(id))
				return true;
		return false;
	}
}
