package com.galroro.discovery;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.galroro.FaceplayActivity;
import com.galroro.Prefs;
import com.galroro.ProfileEditActivity;
import com.galroro.R;
import com.galroro.classes.MatchItem;
import com.galroro.manager.MatchManager;
import com.galroro.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FaceplayTest extends DiscoveryTestBase {

    private FaceplayActivity openAsBen(int units) {
        appLogin("ben@example.com", "ben12345");
        Prefs.storePrefString(ctx, "fp_daily_last_day", Utils.formatSimpleDate(new Date()));
        Prefs.storePrefInt(ctx, "fp_daily_votes", units);
        return startActivity(FaceplayActivity.class, new Intent(ctx, FaceplayActivity.class));
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void cardsShowOthersAndAMutualYesIsAMatch() throws Exception {
        FaceplayActivity a = openAsBen(100);
        View card1 = a.findViewById(R.id.card1), card2 = a.findViewById(R.id.card2);
        waitFor(() -> "Anna".equals(text(card1, R.id.user_name)) && "Clara".equals(text(card2, R.id.user_name)));
        assertTrue(text(card1, R.id.user_extra).matches("\\d+, Berlin, Germany"));
        assertEquals("0", text(card1, R.id.common_friends));
        assertEquals("1", text(card1, R.id.common_interests)); // both single

        a.findViewById(R.id.noButton).performClick();
        waitFor(() -> a.findViewById(R.id.yesButton).isEnabled());
        a.findViewById(R.id.yesButton).performClick();
        waitFor(() -> !MatchManager.getInstance().queryAllMatches(ctx).isEmpty());
        List<MatchItem> m = MatchManager.getInstance().queryAllMatches(ctx);
        assertEquals("100003", m.get(0).getMatchUserId());
        assertEquals("Clara", m.get(0).getName());
        // the server holds Ben's yes: Clara's likes list him, Anna's not
        assertTrue(as("clara@example.com", "clara123", "/getLikes.php").contains("\"Ben\""));
        assertTrue(!as("anna@example.com", "anna1234", "/getLikes.php").contains("\"Ben\""));
    }

    @Test
    public void aMatchPopsUpTheMatchedUsersMiniProfile() throws Exception {
        FaceplayActivity a = openAsBen(100);
        waitFor(() -> "Clara".equals(text(a.findViewById(R.id.card2), R.id.user_name)));
        a.findViewById(R.id.noButton).performClick();
        waitFor(() -> a.findViewById(R.id.yesButton).isEnabled());
        a.findViewById(R.id.yesButton).performClick(); // Clara said yes before: a match
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("MiniProfileFragment") != null);
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("MiniProfileFragment");
        assertEquals("100003", d.getArguments().getString("userId"));
        assertTrue(d.getDialog().isShowing());
    }

    @Test
    public void outOfUnitsShowsBuyCardAndAPurchaseRefillsFromTheServer() throws Exception {
        as("ben@example.com", "ben12345", "/blacklist.php?blockid=100001");
        as("ben@example.com", "ben12345", "/blacklist.php?blockid=100003");
        FaceplayActivity a = openAsBen(10);
        View buy = a.findViewById(R.id.buyPremiumCardContainer);
        waitFor(() -> buy.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.card1).getVisibility());

        as("ben@example.com", "ben12345", "/unfriend.php?friendid=100003");
        Intent paid = new Intent("faceplay_payment").putExtra("faceplay_payment", 100);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(paid);
        waitFor(() -> a.findViewById(R.id.card1).isShown() && "Clara".equals(text(a.findViewById(R.id.card1), R.id.user_name)));
        assertEquals(View.GONE, buy.getVisibility());
    }

    @Test
    public void filterChangesWhoIsShown() throws Exception {
        FaceplayActivity a = openAsBen(100);
        waitFor(() -> "Anna".equals(text(a.findViewById(R.id.card1), R.id.user_name)));
        shadowOf(a).clickMenuItem(R.id.action_faceplay_filter);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(2); // male
        waitFor(() -> "David".equals(text(a.findViewById(R.id.card1), R.id.user_name)));
        shadowOf(a).clickMenuItem(R.id.action_report);
        waitFor(() -> a.findViewById(R.id.yesButton).isEnabled() && !as("ben@example.com", "ben12345", "/facePlay.php?type=male").contains("David"));
    }

    @Test
    public void aUserWithoutAvatarIsSentToSetOne() throws Exception {
        call("/signup.php?username=Eve&pass=eve12345&email=eve%40example.com&birthday=1996-03-03&gender=female&token=&avatar=&fb=0", null, null, null);
        appLogin("eve@example.com", "eve12345");
        FaceplayActivity a = startActivity(FaceplayActivity.class, new Intent(ctx, FaceplayActivity.class));
        Intent next = waitForStarted(a);
        assertEquals(ProfileEditActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("noAvatar", false));
    }
}
