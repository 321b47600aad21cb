package com.galroro.profiles;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import com.galroro.GalleryActivity;
import com.galroro.GalleryDetailActivity;
import com.galroro.ProfileEditActivity;
import com.galroro.R;
import com.galroro.classes.ListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest extends ProfilesTestBase {

    private static boolean shows(View v, int width) {
        ImageView iv = (ImageView) v;
        return iv != null && iv.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() == width;
    }

    @Test
    public void photoIsAddedFromTheProfileGalleryViewedFullScreenAndDeleted() throws Exception {
        ProfileEditActivity profile = edit();
        profile.getSupportFragmentManager().findFragmentByTag("gallery").getView().performClick();  // the strip
        Intent open = waitForStarted(profile);
        assertEquals(GalleryActivity.class.getName(), open.getComponent().getClassName());
        GalleryActivity gallery = startActivity(GalleryActivity.class, open);

        shadowOf(gallery).clickMenuItem(R.id.action_gallery_add);
        Intent pick = shadowOf(gallery).getNextStartedActivityForResult().intent;
        File photo = new File(ctx.getFilesDir(), "picked.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photo);
        MediaStoreProvider.serve(photo.getPath());
        shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        waitFor(() -> anna.get("/PM/getPhotos.php?userid=100001").contains("\"file\""));

        View[] cell = new View[1];
        waitWithClock(() -> (cell[0] = find(gallery.getWindow().getDecorView(),
                v -> v.getTag() instanceof ListItem && "0".equals(((ListItem) v.getTag()).getId()))) != null
                && shows(cell[0].findViewById(R.id.image), 40));
        cell[0].performClick();
        GalleryDetailActivity full = startActivity(GalleryDetailActivity.class, waitForStarted(gallery));
        waitWithClock(() -> find(full.getWindow().getDecorView(), v -> v instanceof ImageView && shows(v, 40)) != null);

        Menu menu = new RoboMenu(full);                                           // own photo: delete is offered
        full.onCreateOptionsMenu(menu);
        full.onOptionsItemSelected(menu.findItem(R.id.action_delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> anna.get("/PM/getPhotos.php?userid=100001").equals("[]"));
    }
}
