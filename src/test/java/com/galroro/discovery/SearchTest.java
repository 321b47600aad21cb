package com.galroro.discovery;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.Spinner;

import com.galroro.Prefs;
import com.galroro.R;
import com.galroro.SearchFilterActivity;
import com.galroro.SearchResultActivity;
import com.galroro.widget.MiniProfileMaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends DiscoveryTestBase {

    private SearchResultActivity openAsAnna() {
        appLogin("anna@example.com", "anna1234");
        return startActivity(SearchResultActivity.class, new Intent(ctx, SearchResultActivity.class));
    }

    private static RecyclerView grid(Activity a) {
        return (RecyclerView) a.findViewById(R.id.category_grid_view);
    }

    /** The app drops a search started less than 1 s after the previous one. */
    private static void secondLater() throws Exception {
        long t = System.currentTimeMillis();
        waitFor(() -> System.currentTimeMillis() - t > 1000);
    }

    @Test
    public void oppositeGenderByDefaultPagedAndTapOpensMiniProfile() throws Exception {
        for (int i = 0; i < 50; i++) // more men than one page holds
            call("/signup.php?username=Max" + i + "&pass=p&email=max" + i + "%40example.com&birthday=1990-01-01&gender=male&token=&avatar=&fb=0", null, null, null);
        SearchResultActivity a = openAsAnna();
        RecyclerView grid = grid(a);
        waitFor(() -> grid.getAdapter().getItemCount() == 48);
        assertFalse(hasText(grid, "Clara"));
        waitFor(() -> FriendRequestTest.row(grid, "Ben") != null);
        FriendRequestTest.row(grid, "Ben").performClick();
        idle();
        MiniProfileMaterialDialog d = (MiniProfileMaterialDialog) a.getSupportFragmentManager()
                .findFragmentByTag(MiniProfileMaterialDialog.class.getSimpleName());
        assertEquals("100002", d.getArguments().getString("userId"));
        d.dismiss();

        secondLater();
        grid.scrollBy(0, 100000);
        waitFor(() -> grid.getAdapter().getItemCount() == 52);
    }

    @Test
    public void filterScreenIsSavedAppliedAndRestored() throws Exception {
        Prefs.storePrefString(ctx, "last_search", "heightMin=175&heightMax=190"); // a detailed field saved before
        SearchResultActivity a = openAsAnna();
        RecyclerView grid = grid(a);
        waitFor(() -> grid.getAdapter().getItemCount() > 0);

        a.findViewById(R.id.fab).performClick();
        Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
        SearchFilterActivity f = startActivity(SearchFilterActivity.class, open);
        waitFor(() -> hasText(f.getWindow().getDecorView(), "175-190"));
        ((Spinner) f.findViewById(R.id.filter_intention)).setSelection(1); // intention 0
        idle();
        secondLater();
        shadowOf(f).clickMenuItem(R.id.action_save);
        shadowOf(a).receiveResult(open, Activity.RESULT_OK, shadowOf(f).getResultIntent());
        waitFor(() -> grid.getAdapter().getItemCount() == 1 && FriendRequestTest.row(grid, "David") != null);

        SearchFilterActivity again = startActivity(SearchFilterActivity.class, open);
        assertEquals(1, ((Spinner) again.findViewById(R.id.filter_intention)).getSelectedItemPosition());
        waitFor(() -> hasText(again.getWindow().getDecorView(), "175-190"));
    }

    @Test
    public void aFilterSavedRightAfterASearchIsApplied() throws Exception {
        SearchResultActivity a = openAsAnna();
        RecyclerView grid = grid(a);
        waitFor(() -> grid.getAdapter().getItemCount() > 1);
        a.findViewById(R.id.fab).performClick();
        Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(open, Activity.RESULT_OK, new Intent().putExtra("params", "intention=0"));
        waitFor(() -> grid.getAdapter().getItemCount() == 1 && FriendRequestTest.row(grid, "David") != null);
    }
}
