package com.galroro.accounts;

import android.app.Dialog;
import android.content.Intent;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.galroro.MainActivity;
import com.galroro.R;
import com.galroro.ServerTestBase;
import com.galroro.SettingsCompatActivity;
import com.galroro.SplashActivity;
import com.galroro.fragment.SettingsFragment;
import com.galroro.manager.UserManager;
import com.galroro.sip.Receiver;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Map;

import server.AppServer;

import static org.robolectric.Shadows.shadowOf;

/** One app process per test: the statics a previous test's login or logout left are dropped. */
public abstract class AccountsTestBase extends ServerTestBase {

    @Before
    public void freshAccounts() {
        MainActivity.isQuitted = false;
        MainActivity.token = "";
        UserManager.MY_ID = null;
        Receiver.mContext = ctx;
    }

    @After
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    /** MainActivity after a login, stopped below the first screen it opened. */
    protected ActivityController<MainActivity> loggedInMain(String email, String pass) {
        doLogin(email, pass);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                MainActivity.getGalroroLaunchIntent(ctx)).setup();
        shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop();
        return main;
    }

    /** The screens above MainActivity have closed: what MainActivity starts when it comes back. */
    protected static Intent backToMain(ActivityController<MainActivity> main) {
        main.restart().start().resume();
        return shadowOf(main.get()).getNextStartedActivity();
    }

    protected SettingsFragment openSettings() {
        SettingsCompatActivity a = startActivity(SettingsCompatActivity.class, new Intent(ctx, SettingsCompatActivity.class));
        return (SettingsFragment) a.getSupportFragmentManager().findFragmentById(R.id.settingsContainer);
    }

    /** Taps the row of this preference in the settings list. */
    protected static void tapPreference(SettingsFragment sf, String key) {
        idle();
        Preference p = sf.findPreference(key);
        ListAdapter rows = sf.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == p) {
                sf.getListView().performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    protected static void type(SplashActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The message of the alert dialog shown last, or "" without one. */
    protected static String alertMessage() {
        ShadowAlertDialog d = ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        return d == null || d.getMessage() == null ? "" : d.getMessage().toString();
    }

    /** Presses the positive action of the rey material dialog shown last. */
    protected static void pressReyPositive() {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
        idle();
    }

    /** A field of the server replacement's user. */
    protected Object serverUser(String id, String field) throws Exception {
        Object user = ((Map<?, ?>) serverStore("users")).get(id);
        Field f = user.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(user);
    }

    /** A field of the server replacement's in-memory store (the test reads what the server holds). */
    protected Object serverStore(String field) throws Exception {
        Field st = AppServer.class.getDeclaredField("st");
        st.setAccessible(true);
        Object store = st.get(server);
        Field f = store.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(store);
    }
}
