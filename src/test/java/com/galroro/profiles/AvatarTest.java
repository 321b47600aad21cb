package com.galroro.profiles;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.galroro.ProfileEditActivity;
import com.galroro.R;
import com.galroro.manager.UserManager;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.yalantis.ucrop.UCrop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AvatarTest extends ProfilesTestBase {

    @Test
    public void newAvatarIsPickedCroppedUploadedAndShownInDrawerAndProfile() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ProfileEditActivity act = edit();
        act.findViewById(R.id.profile_data_avatar).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // "New image"
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));

        Intent crop = shadowOf(act).getNextStartedActivityForResult().intent; // ucrop into TempAvatar.jpg; the test crops
        File cropped = new File(act.getCacheDir(), "TempAvatar.jpg");
        ImageIO.write(new BufferedImage(37, 23, BufferedImage.TYPE_INT_RGB), "png", cropped);
        shadowOf(act).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(cropped)));

        waitFor(() -> !UserManager.getInstance().getMyAvatar(ctx).equals("100001.jpg"));
        String avatar = UserManager.getInstance().getMyAvatar(ctx);
        assertTrue(anna.get("/getUserByID.php?id=100001").contains("\"avatar\":\"" + avatar + "\""));
        ProfileDrawerItem drawerProfile = ReflectionHelpers.getField(act, "profile");
        waitFor(() -> drawerProfile.getIcon().getUri().toString().endsWith(avatar));

        ImageView shown = (ImageView) edit().findViewById(R.id.profile_data_avatar);         // the profile opened again
        waitWithClock(() -> shown.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 37);
    }
}
