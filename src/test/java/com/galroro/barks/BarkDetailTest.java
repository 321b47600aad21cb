package com.galroro.barks;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;

import com.galroro.ActivitiesActivity;
import com.galroro.BarkDetailActivity;
import com.galroro.R;
import com.galroro.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BarkDetailTest extends BarksTestBase {

    @Test
    public void detailLoadsCommentsAndPostsOneWithASmiley() throws Exception {
        appLogin("clara@example.com", "clara123");
        ActivitiesActivity around = startActivity(ActivitiesActivity.class, new Intent());
        waitFor(() -> hasText(around.getWindow().getDecorView(), "Coffee at Alexanderplatz"));
        ((RecyclerView) around.findViewById(R.id.bark_list)).getChildAt(0).performClick();
        Intent detailIntent = shadowOf(around).getNextStartedActivityForResult().intent;
        assertEquals(BarkDetailActivity.class.getName(), detailIntent.getComponent().getClassName());

        BarkDetailActivity detail = startActivity(BarkDetailActivity.class, detailIntent);
        View root = detail.getWindow().getDecorView();
        waitFor(() -> hasText(root, "Count me in!") && hasText(root, "Anna") && hasText(root, "Ben"));

        EditText comment = (EditText) detail.findViewById(R.id.message_text);
        comment.setText("See you there ");
        comment.setSelection(comment.length());
        detail.findViewById(R.id.smiliey).performClick();
        View smiley = waitForSmiley(root);
        String code = (String) smiley.getTag();
        smiley.performClick();
        assertEquals("See you there " + code, comment.getText().toString());
        assertTrue(((Spanned) comment.getText()).getSpans(0, comment.length(), ImageSpan.class).length > 0);

        detail.findViewById(R.id.send_button).performClick();
        assertTrue(hasText(root, "See you there"));
        String b64 = new String(Base64.encodeBytes(("See you there " + code).getBytes("utf-8"))).replace("=", "");
        waitFor(() -> as("ben@example.com", "ben12345", "/getEventDetails.php?eventid=700001").contains(b64));
    }

    /** Waits for the smiley panel to fill, and gives its first smiley (tagged with its code). */
    static View waitForSmiley(View root) throws Exception {
        View[] found = new View[1];
        waitFor(() -> (found[0] = findTagged(root)) != null);
        return found[0];
    }

    private static View findTagged(View v) {
        if (v.getTag() instanceof String && v.isShown() && v instanceof android.widget.ImageView) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View r = findTagged(((android.view.ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }
}
