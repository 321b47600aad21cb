package com.galroro.rooms;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;

import com.galroro.MessagesActivity;
import com.galroro.LocalChatActivity;
import com.galroro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RoomListTest extends RoomsTestBase {

	@Test
	public void drawerOpensRoomsWithMyHotAndAllTabs() throws Exception {
		login("anna@example.com", "anna1234");
		MessagesActivity messages = startActivity(MessagesActivity.class, new Intent());
		messages.drawer.getDrawerLayout().openDrawer(Gravity.START, false);
		idle();
		RecyclerView rows = messages.drawer.getRecyclerView();
		rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
		idle();
		for (int i = 0; i < rows.getChildCount(); i++)
			if (hasText(rows.getChildAt(i), "Chat rooms"))
				rows.getChildAt(i).performClick();
		Intent started = shadowOf(messages).getNextStartedActivity();
		assertEquals(LocalChatActivity.class.getName(), started.getComponent().getClassName());

		LocalChatActivity rooms = startActivity(LocalChatActivity.class, started);
		assertTrue(hasText(rooms.findViewById(R.id.tabs), "My rooms"));
		ViewPager pager = (ViewPager) rooms.findViewById(R.id.viewpager);
		waitFor(() -> hasText(page(rooms, 0), "Berlin"));
		assertFalse(hasText(page(rooms, 0), "Hiking fans"));
		pager.setCurrentItem(1);
		waitFor(() -> hasText(page(rooms, 1), "Hiking fans"));
		assertFalse(hasText(page(rooms, 1), "Berlin"));
		pager.setCurrentItem(2);
		waitFor(() -> hasText(page(rooms, 2), "Hiking fans") && hasText(page(rooms, 2), "Berlin"));
	}

	private static View page(LocalChatActivity a, int i) {
		return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + i).getView();
	}
}
