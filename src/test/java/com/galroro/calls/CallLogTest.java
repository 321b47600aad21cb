package com.galroro.calls;

import com.galroro.InCallActivity;
import com.galroro.RecentDetailActivity;
import com.galroro.ServerTestBase;
import com.galroro.fragment.CallLogFragment;

import android.support.v4.app.Fragment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallLogTest extends ServerTestBase {

	@Test
	public void secondDropDownEntryShowsTheCallLog() throws Exception {
		RecentDetailActivity recent = startActivity(RecentDetailActivity.class, null);
		recent.getSupportActionBar().setSelectedNavigationItem(1);
		String tag = recent.getResources().getStringArray(com.galroro.R.array.recent_actionbar_list)[1];
		waitFor(() -> recent.getSupportFragmentManager().findFragmentByTag(tag) instanceof CallLogFragment);
		Fragment log = recent.getSupportFragmentManager().findFragmentByTag(tag);
		ListView list = (ListView) log.getView();
		assertEquals(3, list.getAdapter().getCount());
		idle();
		assertTrue(hasText(list, "Nova"));
		list.getAdapter().getView(0, null, list).performClick();
		assertEquals(InCallActivity.class.getName(), shadowOf(recent).getNextStartedActivity().getComponent().getClassName());
	}
}
