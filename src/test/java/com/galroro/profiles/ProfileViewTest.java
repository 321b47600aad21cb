package com.galroro.profiles;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galroro.ProfileViewActivity;
import com.galroro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileViewTest extends ProfilesTestBase {

    private ProfileViewActivity view(String userId) throws Exception {
        Intent intent = new Intent(ctx, ProfileViewActivity.class).putExtra("userId", userId);
        ProfileViewActivity act = startActivity(ProfileViewActivity.class, intent);
        waitFor(() -> hasText(act.getWindow().getDecorView(), "Height (cm)"));
        return act;
    }

    @Test
    public void friendsProfileShowsCaptionedFieldsGalleryAndCallAndRemovesFriend() throws Exception {
        ProfileViewActivity act = view("100002");
        assertTrue(hasText(act.getWindow().getDecorView(), "183"));
        assertTrue(hasText(act.getWindow().getDecorView(), "Sometimes"));   // select: option 1 of Smoking
        assertTrue(hasText(act.getWindow().getDecorView(), "German"));      // checkbox: [1] of Languages
        waitFor(() -> ((LinearLayout) act.findViewById(R.id.list_images)).getChildCount() == 1);
        waitFor(() -> act.getString(R.string.call).equals(((TextView) act.findViewById(R.id.call_btn)).getText().toString()));

        act.findViewById(R.id.image).performClick();                        // the avatar, large
        idle();
        DialogFragment photo = (DialogFragment) act.getSupportFragmentManager().getFragments().get(2);  // after gallery and data
        waitWithClock(() -> photo.getView() != null && ((ImageView) photo.getView().findViewById(R.id.photoPostContainer)).getDrawable() != null);
        photo.dismiss();

        shadowOf(act).clickMenuItem(R.id.action_remove_from_friends);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(act::isFinishing);
        assertFalse(as("ben@example.com", "ben12345", "/getfriends.php").contains("100001"));
    }

    @Test
    public void strangerGetsAddToFriendsAndBlacklistClosesTheProfile() throws Exception {
        ProfileViewActivity clara = view("100003");
        TextView action = (TextView) clara.findViewById(R.id.call_btn);
        waitFor(() -> clara.getString(R.string.addToFriend).equals(action.getText().toString()));
        action.performClick();
        waitFor(() -> anna.get("/getUserByID.php?id=100003").contains("\"is_friend\":\"3\""));

        ProfileViewActivity david = view("100004");
        shadowOf(david).clickMenuItem(R.id.action_blacklist_user);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(david::isFinishing);
        assertTrue(anna.get("/getUserByID.php?id=100004").contains("\"is_friend\":\"2\""));
    }
}
