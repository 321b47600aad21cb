package com.galroro.chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.galroro.ChatActivity;
import com.galroro.MainActivity;
import com.galroro.R;
import com.galroro.classes.ChatItem;
import com.galroro.manager.MessageORMManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileTransferTest extends ChatTestBase {

    @Test
    public void aPickedFileGoesUpInChunksAndReachesBen() throws Exception {
        byte[] data = new byte[150 * 1024];                    // 10 chunks
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
        File file = new File(Environment.getExternalStorageDirectory(), "Download/notes.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);

        ChatActivity a = openChat(BEN);
        a.findViewById(R.id.attachBtn).performClick();
        a.findViewById(R.id.open_file_browser_btn).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // progress steps are posted 5 ms per percent apart; done: the row names the file
        waitWithClock(() -> rowView(a, "notes.txt") != null);
        assertEquals(1100, row(((android.widget.TextView) rowView(a, "notes.txt").findViewById(R.id.message_text)).getText().toString()).getStatus());

        JSONObject newfile = null;
        for (JSONObject p : ben.pushes()) if (p.getString("type").equals("newfile")) newfile = p.getJSONObject("data");
        assertEquals(ANNA, newfile.getString("from"));
        String url = new JSONObject(ben.get("/newfileConfirmation.php?userid=" + ANNA + "&fileid=" + newfile.getString("fileid")))
                .getJSONObject("response").getString("url");
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) got.write(b, 0, n);
            assertArrayEquals(data, got.toByteArray());
        }
    }

    @Test
    public void aFileFromBenIsOfferedDownloadedConfirmedAndOpens() throws Exception {
        byte[] photo = new byte[3000];
        Arrays.fill(photo, (byte) 7);
        ben.sendFile(ANNA, "beach.jpg", photo);
        deliverPushesUntil(() -> offer() != null);                       // newfile push: confirmed, offered

        ChatActivity a = openChat(BEN);
        waitFor(() -> a.findViewById(R.id.file_yes) != null && a.findViewById(R.id.file_yes).isShown());
        a.findViewById(R.id.file_yes).performClick();
        waitFor(() -> offer() == null && row(a.getString(2131230887)) != null && row(a.getString(2131230887)).getStatus() == 4000);
        File saved = new File(Environment.getExternalStorageDirectory(), "galroro/files/" + ANNA + "/" + BEN + "/beach.jpg");
        assertArrayEquals(photo, Files.readAllBytes(saved.toPath()));

        // tapping the received photo opens it
        waitFor(() -> !a.findViewById(R.id.file_yes).isShown());
        shadowOf(a).getNextStartedActivity();
        ((android.support.v7.widget.RecyclerView) a.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.root).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getData().getPath().endsWith("beach.jpg"));
    }

    @Test
    public void aSentFileShowsItsSize() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Download/trip_plan.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[70 * 1024]);

        ChatActivity a = openChat(BEN);
        a.findViewById(R.id.attachBtn).performClick();
        a.findViewById(R.id.open_file_browser_btn).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitWithClock(() -> rowView(a, "trip_plan.txt (70KB)") != null);
    }

    @Test
    public void aPhotoFromTheGalleryShowsInItsRow() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Pictures/sunset.jpg");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), photo());

        ChatActivity a = openChat(BEN);
        a.findViewById(R.id.attachBtn).performClick();
        a.findViewById(R.id.from_gallery_btn).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitWithClock(() -> photoShown(a) // Picasso hands a loaded picture over after a delay
                && MessageORMManager.getInstance().getMessageDao(ctx).queryForEq("status", 1100).size() == 1);
    }

    @Test
    public void aFriendsPhotoIsTakenAtOnceAndShownWhenTheChatOpens() throws Exception {
        startActivity(MainActivity.class, null);                           // the running app's hub
        ben.sendFile(ANNA, "beach.jpg", photo());
        deliverPushesUntil(() -> row(ctx.getString(2131230887)) != null && row(ctx.getString(2131230887)).getStatus() == 4000);
        assertNull(offer());

        ChatActivity a = openChat(BEN);
        waitWithClock(() -> photoShown(a));
    }

    @Test
    public void aFriendsPhotoIsTakenAtOnceIntoTheOpenChat() throws Exception {
        startActivity(MainActivity.class, null);
        ChatActivity a = openChat(BEN);
        ben.sendFile(ANNA, "beach.jpg", photo());
        deliverPushesUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            return photoShown(a);
        });
        assertEquals(4000, row(a.getString(2131230887)).getStatus());
        assertNull(offer());
    }

    private static byte[] photo() {
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A row shows a photo: its bitmap fills the row, the screen width less 2 x 77dp. */
    private static boolean photoShown(ChatActivity a) {
        DisplayMetrics m = a.getResources().getDisplayMetrics();
        RecyclerView list = (RecyclerView) a.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView t = (ImageView) list.getChildAt(i).findViewById(R.id.thumbnail);
            if (t.isShown() && t.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) t.getDrawable()).getBitmap().getWidth() == (int) (m.widthPixels - 77 * 2 * m.density))
                return true;
        }
        return false;
    }

    private ChatItem offer() throws Exception {
        for (ChatItem c : com.galroro.manager.MessageORMManager.getInstance().getMessageDao(ctx).queryForAll())
            if (c.getStatus() == 2000) return c;
        return null;
    }
}
