package com.galroro.barks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.galroro.ActivitiesActivity;
import com.galroro.BarkCreateActivity;
import com.galroro.R;
import com.galroro.classes.EventItem;
import com.galroro.manager.EventManager;
import com.yalantis.ucrop.UCrop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BarkCreateTest extends BarksTestBase {

    @Test
    public void friendsOnlyBarkWithCroppedGalleryPhotoShowsInTheList() throws Exception {
        appLogin("anna@example.com", "anna1234");
        ActivitiesActivity around = startActivity(ActivitiesActivity.class, new Intent());
        waitFor(() -> hasText(around.getWindow().getDecorView(), "Coffee at Alexanderplatz"));
        around.findViewById(R.id.fbutton_createbark).performClick();
        Intent createIntent = shadowOf(around).getNextStartedActivityForResult().intent;

        BarkCreateActivity create = startActivity(BarkCreateActivity.class, createIntent);
        ((EditText) create.findViewById(R.id.et_barkText)).setText("Picnic in Tiergarten");
        ((CheckBox) create.findViewById(R.id.cb_showfriendsonly)).setChecked(true);
        pickAndCropPhoto(create);
        waitWithClock(() -> create.findViewById(R.id.rl_barkImageHolder).getVisibility() == View.VISIBLE);

        assertTrue(shadowOf(create).clickMenuItem(R.id.action_accept));
        waitFor(create::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());

        shadowOf(around).receiveResult(createIntent, Activity.RESULT_OK, null);
        waitFor(() -> hasText(around.getWindow().getDecorView(), "Picnic in Tiergarten"));
        String seenByFriend = as("ben@example.com", "ben12345", "/getEventsList.php");
        assertTrue(seenByFriend.contains("\"public\":\"0\"") && seenByFriend.matches(".*\"eventPict\":\"e\\d+\\.jpg\".*"));
        assertFalse(as("david@example.com", "david123", "/getEventsList.php").contains("\"public\":\"0\""));
    }

    @Test
    public void barkWhosePhotoCannotBeUploadedIsKeptForPhotoUploadAndResend() throws Exception {
        appLogin("anna@example.com", "anna1234");
        BarkCreateActivity create = startActivity(BarkCreateActivity.class, new Intent());
        ((EditText) create.findViewById(R.id.et_barkText)).setText("Sunset");
        pickAndCropPhoto(create);
        waitWithClock(() -> create.findViewById(R.id.rl_barkImageHolder).getVisibility() == View.VISIBLE);
        ctx.getSharedPreferences("com.galroro.holo_preferences", Context.MODE_PRIVATE).edit()
                .putString("ServerIp", "127.0.0.1:1").commit(); // the connection drops

        assertTrue(shadowOf(create).clickMenuItem(R.id.action_accept));
        waitFor(() -> create.getString(R.string.error_no_internet_message).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(create.isFinishing());
        List<EventItem> kept = EventManager.getInstance().getEventDao(ctx).queryForEq("pdesc", "Sunset");
        assertEquals(1, kept.size());
        assertTrue(kept.get(0).isNeedPhotoUpload() && kept.get(0).isNeedResend());
    }

    /** The user picks a picture in the gallery, then crops it (the crop screen writes its output). */
    static void pickAndCropPhoto(BarkCreateActivity create) throws Exception {
        File photo = new File(create.getCacheDir(), "gallery.jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        create.findViewById(R.id.barkGalery).performClick();
        Intent chooser = shadowOf(create).getNextStartedActivityForResult().intent;
        shadowOf(create).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(create).getNextStartedActivityForResult().intent;
        Uri out = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        ImageIO.write(new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(out.getPath()));
        shadowOf(create).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, out));
    }
}
