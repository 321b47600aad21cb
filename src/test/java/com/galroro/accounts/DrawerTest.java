package com.galroro.accounts;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galroro.ActivitiesActivity;
import com.galroro.FaceplayActivity;
import com.galroro.FriendActivity;
import com.galroro.GalroroDrawerActivity;
import com.galroro.LocalChatActivity;
import com.galroro.MessagesActivity;
import com.galroro.OffersActivity;
import com.galroro.Prefs;
import com.galroro.ProfileEditActivity;
import com.galroro.R;
import com.galroro.SearchResultActivity;
import com.galroro.SettingsCompatActivity;
import com.galroro.manager.HttpLoader;
import com.mikepenz.materialdrawer.AccountHeader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest extends AccountsTestBase {

    /** A text in the header view (the closed drawer's header is laid out but not shown). */
    private static boolean headerHas(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (headerHas(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void headerShowsTheUserAndEachRowOpensItsScreen() throws Exception {
        Prefs.storePrefString(ctx, Prefs.SAVED_LOGIN, "anna@example.com");
        doLogin("anna@example.com", "anna1234");
        FaceplayActivity a = startActivity(FaceplayActivity.class, new Intent(ctx, FaceplayActivity.class));
        waitFor(() -> headerHas(a.drawer.getHeader(), "Anna"));
        assertTrue(headerHas(a.drawer.getHeader(), "anna@example.com"));
        Field f = GalroroDrawerActivity.class.getDeclaredField("headerResult");
        f.setAccessible(true);
        AccountHeader header = (AccountHeader) f.get(a);
        assertEquals(HttpLoader.getServer() + "/avatars/big_100001.jpg", header.getActiveProfile().getIcon().getUri().toString());

        Class<?>[] screens = {FaceplayActivity.class, FriendActivity.class, MessagesActivity.class, ActivitiesActivity.class,
                SearchResultActivity.class, SettingsCompatActivity.class, LocalChatActivity.class, OffersActivity.class};
        assertEquals(screens.length, ctx.getResources().getStringArray(R.array.list_item_titles).length);
        for (int row = 1; row <= screens.length; row++) {
            FaceplayActivity from = row == 1 ? a : startActivity(FaceplayActivity.class, new Intent(ctx, FaceplayActivity.class));
            from.showDrawer();
            from.drawer.getRecyclerView().scrollToPosition(row);
            idle();
            View item = from.drawer.getRecyclerView().findViewHolderForAdapterPosition(row).itemView;
            item.performClick();
            idle();
            Intent started = shadowOf(from).getNextStartedActivity();
            if (row == 1) {
                assertNull(started);
            } else {
                assertEquals(screens[row - 1].getName(), started.getComponent().getClassName());
                assertTrue(from.isFinishing());
                GalroroDrawerActivity opened = (GalroroDrawerActivity) startActivity(screens[row - 1].asSubclass(GalroroDrawerActivity.class), started);
                assertTrue(opened.drawer != null && !opened.isFinishing());
            }
        }

        header.getView().findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_account_header_current).performClick();
        assertEquals(ProfileEditActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
