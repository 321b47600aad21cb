package com.galroro.rooms;

import com.galroro.manager.LocalChatManager;
import com.galroro.manager.PushManager;
import com.galroro.manager.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PushRulesTest extends RoomsTestBase {

	@Test
	public void pushWithoutDataIsHandledAndMalformedOneDropped() throws Exception {
		login("anna@example.com", "anna1234");
		int likes = Integer.parseInt(UserManager.getInstance().getPersonFromLoginJson(ctx).getLikes());
		PushManager.processPush("{\"type\":\"newlike\"}");
		PushManager.processPush("not json");
		PushManager.processPush("{\"type\":\"newlike\",\"data\":\"{broken\"}");
		assertEquals(String.valueOf(likes + 1), UserManager.getInstance().getPersonFromLoginJson(ctx).getLikes());
	}

	@Test
	public void mutingKeepsEachRoomApart() {
		LocalChatManager lcm = LocalChatManager.getInstance();
		lcm.disableNotification(ctx, "500001");
		lcm.disableNotification(ctx, "500002");
		lcm.disableNotification(ctx, "500001");
		lcm.enableNotification(ctx, "500001");
		assertTrue(lcm.isNotificationEnabled(ctx, "500001"));
		assertTrue(lcm.isNotificationDisabled(ctx, "500002"));
		assertFalse(lcm.isNotificationDisabled(ctx, "50000"));
	}
}
