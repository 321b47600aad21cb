package com.galroro.profiles;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galroro.ProfileEditActivity;
import com.galroro.R;
import com.galroro.ServerTestBase;
import com.galroro.database.OrmLiteWrapper;
import com.galroro.fcm.PushProcessService;
import com.galroro.manager.HttpLoader;
import com.galroro.manager.UserManager;
import com.galroro.sip.Receiver;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Anna is logged in (the app's session) and also reachable as a Peer; helpers for the profile screens. */
abstract class ProfilesTestBase extends ServerTestBase {
    protected Peer anna;

    @Before
    public void loginAnna() throws Exception {
        // what a new process starts with: no database or local broadcasts kept from an earlier test
        OrmLiteWrapper db = ReflectionHelpers.getStaticField(OrmLiteWrapper.class, "instance");
        if (db != null) db.close();
        ReflectionHelpers.setStaticField(OrmLiteWrapper.class, "instance", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        UserManager.getInstance().clearUsers();
        Receiver.mContext = ctx; // as MainActivity sets it at the app's start
        new HttpLoader().doLogin(ctx, "anna@example.com", "anna1234", false, true);
        anna = new Peer(server.getPort(), "anna@example.com", "anna1234");
    }

    /** Delivers the pending pushes and runs the push services they start, as the system would. */
    protected void deliverPushes() {
        FirebaseMessaging.pollOnce(ctx);
        for (Intent i; (i = shadowOf((Application) ctx).getNextStartedService()) != null; )
            if (i.getComponent() != null && PushProcessService.class.getName().equals(i.getComponent().getClassName()))
                Robolectric.buildIntentService(PushProcessService.class, i).create().handleIntent();
        idle();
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

    /** waitFor that also lets the app's clock run, for work posted with a delay (Picasso hands images over in 200 ms batches). */
    protected static void waitForTimed(Callable<Boolean> condition) throws Exception {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return condition.call();
        });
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
