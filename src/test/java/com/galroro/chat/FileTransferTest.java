package com.galroro.chat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.galroro.ChatActivity;
import com.galroro.R;
import com.galroro.classes.ChatItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
        waitFor(() -> {                                        // progress steps are posted 5 ms per percent apart
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
            return rowView(a, "notes.txt") != null;            // done: the row names the file
        });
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

    private ChatItem offer() throws Exception {
        for (ChatItem c : com.galroro.manager.MessageORMManager.getInstance().getMessageDao(ctx).queryForAll())
            if (c.getStatus() == 2000) return c;
        return null;
    }
}
