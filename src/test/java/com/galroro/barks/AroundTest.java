package com.galroro.barks;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galroro.ActivitiesActivity;
import com.galroro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AroundTest extends BarksTestBase {

    @Test
    public void aroundListShowsBarkWithOwnerDistanceCountsThenLikeAndReport() throws Exception {
        appLogin("clara@example.com", "clara123");
        ActivitiesActivity act = startActivity(ActivitiesActivity.class, new Intent());
        View root = act.getWindow().getDecorView();
        waitFor(() -> hasText(root, "Coffee at Alexanderplatz, who joins?") && hasText(root, "Ben"));
        assertTrue(hasText(root, "km"));
        TextView likes = (TextView) root.findViewById(R.id.notbark);
        TextView comments = (TextView) root.findViewById(R.id.people);
        assertTrue(likes.getText().toString().equals("1") && comments.getText().toString().equals("1"));

        likes.performClick();
        waitFor(() -> as("clara@example.com", "clara123", "/getEventDetails.php?eventid=700001").contains("\"likes\":2"));
        waitFor(() -> "2".equals(((TextView) act.getWindow().getDecorView().findViewById(R.id.notbark)).getText().toString()));

        root.findViewById(R.id.bark_overflow_menu_button).performClick();
        idle();
        clickPopupItem(act.getString(R.string.menu_report_bark));
        waitFor(() -> act.getString(R.string.lbl_bark_reported).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowToast.showedToast("Sending 700001"));
    }

    /** Clicks the row with this text in the open popup menu's list. */
    static void clickPopupItem(String text) {
        List<View> windows = ReflectionHelpers.getField(ReflectionHelpers.callStaticMethod(
                android.view.WindowManagerGlobal.class, "getInstance"), "mViews");
        for (View w : windows) {
            ListView list = find(w, ListView.class);
            if (list == null) continue;
            for (int i = 0; i < list.getChildCount(); i++) {
                if (hasText(list.getChildAt(i), text)) {
                    list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                    return;
                }
            }
        }
        throw new AssertionError("no popup item " + text);
    }

    static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T r = find(((ViewGroup) v).getChildAt(i), cls);
                if (r != null) return r;
            }
        }
        return null;
    }
}
