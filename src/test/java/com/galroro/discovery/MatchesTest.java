package com.galroro.discovery;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.galroro.ActivitiesActivity;
import com.galroro.R;
import com.galroro.classes.ListItem;
import com.galroro.fragment.MatchFragment;
import com.galroro.manager.MatchManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MatchesTest extends DiscoveryTestBase {

    @Test
    public void aMatchPushShowsInTheMatchesTabAndTapOpensItsMiniProfile() throws Exception {
        appLogin("ben@example.com", "ben12345");
        as("ben@example.com", "ben12345", "/facePlayVote.php?userid=100001&vote=1");
        as("anna@example.com", "anna1234", "/facePlayVote.php?userid=100002&vote=1"); // Anna says yes: a match
        deliverPushes();
        waitFor(() -> !MatchManager.getInstance().queryAllMatches(ctx).isEmpty());

        ActivitiesActivity a = startActivity(ActivitiesActivity.class, new Intent(ctx, ActivitiesActivity.class));
        ((ViewPager) a.findViewById(R.id.activities_pager)).setCurrentItem(3);
        waitFor(() -> matches(a) != null && card(matches(a), "Anna") != null);
        card(matches(a), "Anna").performClick();
        idle();
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("MiniProfileFragment");
        assertEquals("100001", d.getArguments().getString("userId"));
        assertTrue(!MatchManager.getInstance().queryAllMatches(ctx).get(0).isNew());
    }

    private static View matches(ActivitiesActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof MatchFragment) return f.getView();
        return null;
    }

    /** The grid cell whose item (its tag) has this title. */
    static View card(View v, String title) {
        if (v.getTag() instanceof ListItem && title.equals(((ListItem) v.getTag()).getTitle())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = card(((ViewGroup) v).getChildAt(i), title);
                if (r != null) return r;
            }
        }
        return null;
    }
}
