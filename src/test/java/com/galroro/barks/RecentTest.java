package com.galroro.barks;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.galroro.MessagesActivity;
import com.galroro.R;
import com.galroro.RecentDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecentTest extends BarksTestBase {

    @Test
    public void messagesMenuOpensRecentWithChatRoomsThenTheCallLog() throws Exception {
        appLogin("anna@example.com", "anna1234");
        MessagesActivity messages = startActivity(MessagesActivity.class, new Intent());
        assertTrue(((Toolbar) messages.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_recent, 0));
        Intent recentIntent = shadowOf(messages).getNextStartedActivity();
        assertEquals(RecentDetailActivity.class.getName(), recentIntent.getComponent().getClassName());

        RecentDetailActivity recent = startActivity(RecentDetailActivity.class, recentIntent);
        View root = recent.getWindow().getDecorView();
        waitFor(() -> hasText(root, "Berlin") && hasText(root, "Hiking fans"));

        recent.getSupportActionBar().setSelectedNavigationItem(1);
        idle();
        assertTrue(hasText(root, "Nova") && hasText(root, "3:02"));
        assertFalse(hasText(root, "Hiking fans"));
    }
}
