package com.galroro.profiles;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;

import com.galroro.ActivitiesActivity;
import com.galroro.MainActivity;
import com.galroro.R;
import com.galroro.classes.ListItem;
import com.galroro.classes.VisitorItem;
import com.galroro.database.OrmLiteWrapper;
import com.galroro.fragment.LikeFragment;
import com.galroro.fragment.VisitorFragment;
import com.galroro.widget.MiniProfileMaterialDialog;
import com.j256.ormlite.dao.Dao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LikesVisitorsTest extends ProfilesTestBase {

    /** Drawer row "Activities", then the given tab. */
    private View tab(int index, Class<? extends Fragment> page) throws Exception {
        ActivitiesActivity act = startActivity(ActivitiesActivity.class, new Intent(ctx, ActivitiesActivity.class));
        ((TabLayout) act.findViewById(R.id.tabs)).getTabAt(index).select();
        idle();
        for (Fragment f : act.getSupportFragmentManager().getFragments())
            if (page.isInstance(f)) return f.getView();
        throw new AssertionError("no " + page.getSimpleName());
    }

    /** The grid card of the user with this id. */
    private static View card(View grid, String userId) {
        return find(grid, v -> v.getTag() instanceof ListItem && userId.equals(((ListItem) v.getTag()).getId()));
    }

    private Dao<VisitorItem, String> visitors() {
        return OrmLiteWrapper.getInstance(ctx).getVisitorDao();
    }

    @Test
    public void likesShowWhoLikedMe() throws Exception {
        as("ben@example.com", "ben12345", "/facePlayVote.php?userid=100001&vote=1");
        View likes = tab(1, LikeFragment.class);
        waitFor(() -> card(likes, "100002") != null && hasText(card(likes, "100002"), "Ben"));
    }

    @Test
    public void aVisitorArrivesByPushIsMarkedSeenAndOpensTheMiniProfile() throws Exception {
        View grid = tab(2, VisitorFragment.class);
        as("ben@example.com", "ben12345", "/profile/showProfile.php?userid=100001");
        deliverPushes();
        waitFor(() -> card(grid, "100002") != null);
        waitFor(() -> visitors().queryBuilder().where().eq("isNew", true).countOf() == 0);
        assertEquals(1, visitors().countOf());
        assertTrue(anna.get("/checksAtStartup.php").contains("\"visitors\":[]"));        // confirmed to the server

        card(grid, "100002").performClick();
        idle();
        ActivitiesActivity act = (ActivitiesActivity) grid.getContext();
        MiniProfileMaterialDialog mini = (MiniProfileMaterialDialog) act.getSupportFragmentManager()
                .findFragmentByTag(MiniProfileMaterialDialog.class.getSimpleName());
        waitFor(() -> hasText(mini.getDialog().getWindow().getDecorView(), "Ben"));
    }

    @Test
    public void visitorsWhileAwayArriveAtLogin() throws Exception {
        as("clara@example.com", "clara123", "/profile/showProfile.php?userid=100001");
        startActivity(MainActivity.class, new Intent(ctx, MainActivity.class));
        waitFor(() -> visitors().countOf() == 1);
        View grid = tab(2, VisitorFragment.class);
        waitFor(() -> card(grid, "100003") != null);
    }
}
