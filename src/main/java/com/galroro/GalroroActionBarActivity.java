/*
 * Base AppCompat activity that inflates the subclass layout into the content frame and then runs
 * the init hooks in order: toolbar, attributes, controls, dialogs, data. Lifecycle callbacks
 * report session start, end and destroy through Utils, and set Receiver.mContext to the
 * application context if it is unset. onResume also refreshes the session token. A permission
 * helper may first show a rationale dialog, which is kept in mAlertDialog so onStop can dismiss
 * it. The options menu handles home, settings and logout.
 */
package com.galroro;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;
import com.galroro.manager.CacheManager;
import com.galroro.manager.HttpLoader;
import com.galroro.manager.SipManager;
import com.galroro.manager.UserManager;
import com.galroro.sip.Receiver;
import com.galroro.util.Utils;

public class GalroroActionBarActivity extends AppCompatActivity {

    /**
     * In the code here, its only effect is a log line and a System.gc call in onPause; it is false
     * by default.
     */
    public boolean unbindImagesOnPause = false;
    /**
     * In the code here, it is only checked in onDestroy to write a log line; initAttributes sets
     * it to true again.
     */
    public boolean clearImagesOnDestroy = true;

    protected HttpLoader loader;
    protected UserManager um;

    /**
     * Dialog for confirming permission
     */
    private AlertDialog mAlertDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set in both onCreate and onResume so Receiver has a context whichever callback runs
        // first. The application context is used because it outlives this activity.
        if (Receiver.mContext == null) {
            Receiver.mContext = getApplicationContext();
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the root's layout_ attributes are not turned into layout
        // params. addView then gives the view the content frame's default params. Index 0 makes it
        // the first child, so anything added later draws on top.
        View mainLayout = inflater.inflate(getViewLayoutId(), null, false);
        // insert mainLayout into root layout at index
        ((ViewGroup) findViewById(android.R.id.content)).addView(mainLayout, 0);

        // The toolbar is set up before initControls, so subclasses that build on the toolbar (the
        // drawer) find the support action bar in place.
        initToolbar();
        initAttributes();
        initControls();
        initDialogs();
        initData();
    }

    protected void initToolbar() {
        // Layouts without R.id.toolbar are allowed; they simply get no support action bar from
        // here.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    /**
     * Initialize content view
     *
     * @return layout resource id
     */
    protected int getViewLayoutId() {
        return 0;
    }


    /**
     * Initialize fields
     */
    protected void initAttributes() {
        loader = new HttpLoader();
        um = UserManager.getInstance();
        clearImagesOnDestroy = true;
    }

    @SuppressLint("NewApi")
    protected void initControls() {
    }

    /**
     * The fragment in host_container: the one a recreated activity still holds, else a new one of
     * the given class, added there.
     */
    protected <T extends Fragment> T hostFragment(Class<T> cls) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.host_container);
        // After recreation the fragment manager has already restored the fragment, so reusing it
        // avoids adding a second copy to host_container.
        if (fragment == null) {
            fragment = Fragment.instantiate(this, cls.getName());
            // commit() is asynchronous, so the returned fragment may not be attached or have a
            // view yet.
            getSupportFragmentManager().beginTransaction().add(R.id.host_container, fragment).commit();
        }
        // Throws ClassCastException if the fragment already in host_container is of a different
        // class than cls.
        return cls.cast(fragment);
    }

    /**
     * Initialize modal dialogs and another stuff
     */
    protected void initDialogs() {

    }

    /**
     * Initialize application data
     */
    protected void initData() {
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (unbindImagesOnPause) {
            Log.d("dx", "Unbinding drawables in onPause of " + getClass().getSimpleName());

            System.gc();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy. It is paired with processSessionStart in onStart and
        // processSessionEnd in onStop.
        Utils.processSessionDestroy(this);

        if (clearImagesOnDestroy) {
            Log.d("dx", "Clearing image views for " + getClass().getSimpleName());
        }
    }


    public UserManager getUserManager() {
        return um;
    }


    @Override
    public void onStart() {
        super.onStart();
        Utils.processSessionStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Dismissing here keeps a permission dialog from still showing after the activity is no
        // longer visible.
        Utils.processSessionEnd(this);

        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
    }

    /**
     * The outcome arrives in onRequestPermissionsResult with requestCode.
     */
    protected void requestPermission(final String permission, String rationale, final int requestCode) {
        // True when the user has denied the permission before without choosing not to be asked
        // again. The dialog's OK button then makes the real request, and CANCEL has a null
        // listener, so it only closes the dialog.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            showAlertDialog("Permission needed", rationale,
                    (dialog, which) -> ActivityCompat.requestPermissions(GalroroActionBarActivity.this,
                            new String[]{permission}, requestCode),
                    "OK", null, "CANCEL");
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    /**
     * This method shows dialog with given title & message. Also there is an option to pass
     * onClickListener for positive & negative button.
     *
     * @param title                         - dialog title
     * @param message                       - dialog message
     * @param onPositiveButtonClickListener - listener for positive button
     * @param positiveText                  - positive button text
     * @param onNegativeButtonClickListener - listener for negative button
     * @param negativeText                  - negative button text
     */
    protected void showAlertDialog(String title, String message,
                                   DialogInterface.OnClickListener onPositiveButtonClickListener,
                                   String positiveText,
                                   DialogInterface.OnClickListener onNegativeButtonClickListener,
                                   String negativeText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, onPositiveButtonClickListener);
        builder.setNegativeButton(negativeText, onNegativeButtonClickListener);
        // Each call replaces mAlertDialog, so onStop dismisses only the most recently shown
        // dialog.
        mAlertDialog = builder.show();
    }

    public void showSmoothProgressBar() {
    }

    public void hideSmoothProgressBar() {

    }

    /**
     * Looks up the toolbar in the window's decor view. Returns null if it is absent or if the
     * lookup throws.
     */
    public View getActionBarView() {
        View view = null;
        try {
            Window window = getWindow();
            View v = window.getDecorView();
            int resId = R.id.toolbar;
            view = v.findViewById(resId);
            if (view == null) {
                resId = R.id.toolbar;
                view = v.findViewById(resId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            view = null;
        }

        return view;
    }
    @Override
    protected void onResume() {
        super.onResume();
        if (Receiver.mContext == null) {
            Receiver.mContext = getApplicationContext();
        }

        // Runs on every resume, including the first one after onCreate.
        Prefs.updateSessionToken(this);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home (up) button acts like back and closes only this activity.
                finish();
                return true;
            case R.id.action_settings:
                Intent intent = new Intent(getApplicationContext(), SettingsCompatActivity.class);
                startActivity(intent);
                return true;
            case R.id.logout:
                // Logout order: Firebase sign-out, auto-login off, SIP stop, stored last activity
                // reset, cache cleared for the current MY_ID, Facebook logout, and finally this
                // activity is finished.
                FirebaseAuth.getInstance().signOut();
                Prefs.setAutoLogin(this,false);
                SipManager.getInstance().stopSipHighLevel(this);
                Prefs.storeLastActivityInPrefferences(this,"","0");
                CacheManager.getInstance().clearCache(this, UserManager.MY_ID);
                LoginManager.getInstance().logOut();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
