package com.galroro.chat;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.galroro.ChatActivity;
import com.galroro.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TypingEmojiCopyTest extends ChatTestBase {

    @Test
    public void typingShowsBothWaysSmileysShowAsImagesAndAMessageCopies() throws Exception {
        ben.send(ANNA, "Hi [007] \uD83D\uDE00", "e1");
        deliverPushesUntil(() -> row("Hi [007] \uD83D\uDE00") != null);
        ChatActivity a = openChat(BEN);
        waitFor(() -> rowView(a, "Hi") != null);

        // smiley code and emoji are drawn as images
        TextView text = (TextView) rowView(a, "Hi").findViewById(R.id.message_text);
        Spanned shown = (Spanned) text.getText();
        assertEquals(2, shown.getSpans(0, shown.length(), DynamicDrawableSpan.class).length);

        // Anna types: Ben is told
        ((EditText) a.findViewById(R.id.text)).setText("W");
        waitFor(() -> {
            for (JSONObject p : ben.pushes())
                if (p.getString("type").equals("writing") && p.getJSONObject("data").getString("from_user_id").equals(ANNA))
                    return true;
            return false;
        });
        // Ben types: Anna sees it under his name
        ben.get("/v2/writing.php?to=" + ANNA);
        deliverPushesUntil(() -> a.toolbarSubTitle.getText().toString().startsWith("typing"));

        // long press, confirm: the text is on the clipboard
        rowView(a, "Hi").findViewById(R.id.root).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOn(android.R.id.button1);
        idle();
        ClipboardManager cb = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hi [007] \uD83D\uDE00", cb.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
