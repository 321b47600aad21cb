package com.galroro.profiles;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galroro.ProfileEditActivity;
import com.galroro.R;
import com.galroro.ServerTestBase;
import com.galroro.sip.Receiver;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

/** Anna is logged in (the app's session) and also reachable as a Peer; helpers for the profile screens. */
abstract class ProfilesTestBase extends ServerTestBase {
    protected Peer anna;

    @Before
    public void loginAnna() throws Exception {
        Receiver.mContext = ctx; // as MainActivity sets it at the app's start
        doLogin("anna@example.com", "anna1234");
        anna = new Peer("anna@example.com", "anna1234");
    }

    /** The other user in a test: talks to the server replacement directly, as that user's own app would. */
    class Peer {
        private final String session;

        Peer(String email, String pass) throws Exception {
            session = session(email, pass);
        }

        String get(String path) throws Exception {
            return call(path, session, null, null);
        }
    }

    protected ProfileEditActivity edit() throws Exception {
        ProfileEditActivity act = startActivity(ProfileEditActivity.class, new Intent(ctx, ProfileEditActivity.class));
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing() && row(act, "Height (cm)") != null);
        return act;
    }

    /** The editable row whose caption is the given text. */
    protected static View row(Activity act, String caption) {
        View name = find(act.getWindow().getDecorView(), v -> v.getId() == R.id.row_text_view
                && caption.equals(((TextView) v).getText().toString()) && ((View) v.getParent()).findViewById(R.id.tag_profile).getParent() == v.getParent());
        return name == null ? null : (View) name.getParent();
    }

    protected static String value(Activity act, String caption) {
        return ((TextView) row(act, caption).findViewById(R.id.tag_profile)).getText().toString();
    }

    protected interface Match { boolean is(View v); }

    protected static View find(View v, Match m) {
        if (m.is(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), m);
                if (f != null) return f;
            }
        return null;
    }

}
