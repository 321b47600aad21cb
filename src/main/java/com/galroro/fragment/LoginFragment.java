/*
 * Login screen that checks the email and password fields, saves them to private preferences and
 * runs LoginTask, which calls HttpLoader.doLogin in the background. On the result, failures show
 * dialogs and return the host to its full screen through OnLoginListener.onLoginCancel. Success,
 * or an allowed offline fallback, starts the SIP registration service when needed and then
 * launches the main activity and finishes the host. The host activity must implement
 * OnLoginListener; onAttach throws ClassCastException otherwise. The static MainActivity.isQuitted
 * flag is cleared on a manual login and, when set, stops the login from proceeding.
 */
package com.galroro.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mikepenz.materialdrawer.R;
import com.galroro.MainActivity;
import com.galroro.Prefs;
import com.galroro.manager.HttpLoader;
import com.galroro.manager.SipManager;
import com.galroro.sip.Receiver;
import com.galroro.util.Log;
import com.galroro.util.SharedPreferencesCompat;
import com.galroro.util.Utils;

public class LoginFragment extends GalroroAbstractFragment {
    /** Preferences save for start options */
    private SharedPreferences startPrefs;
    private EditText email, password;
    private TextView forgotPassword;
    private ImageView forgotPasswordLoading;
    private TextView login;
    private TextView cancel;
    /**
     * Host activity, set in onAttach; every use is null-checked.
     */
    private OnLoginListener callback;
    public static LoginFragment newInstance() {
        LoginFragment frag = new LoginFragment();
        return frag;
    }

    @Override
    protected int getViewLayoutId() {
        return 2130903142;
    }

    @Override
    protected void initControls(View v) {
        super.initControls(v);
        email = (EditText) v.findViewById(R.id.email);
        password = (EditText) v.findViewById(R.id.password);
        login = (TextView) v.findViewById(R.id.login);
        login.setText(login.getText().toString().toUpperCase());
        login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (checkAndShowInvalidFields()) {
                    // Cleared so that neither LoginTask nor startMainActivity skips this
                    // user-started login.
                    MainActivity.isQuitted = false;
                    // Spaces are removed here just as in validation, so the saved and sent login
                    // matches what was checked.
                    final String login = email.getText().toString().replace(" ", "");
                    final String pass = password.getText().toString();
                    // Credentials are saved before the request, so updateControlContents restores
                    // them even after a failed login.
                    SharedPreferences.Editor ed = startPrefs.edit();
                    ed.putString(Prefs.SAVED_LOGIN, login);
                    ed.putString(Prefs.SAVED_PASS, pass);
                    SharedPreferencesCompat.apply(ed);
                    if (callback != null) {
                        callback.showLoginLight();
                    }
                    new LoginTask(getActivity()).execute(login, pass);
                }
            }
        });
        cancel = (TextView) v.findViewById(R.id.cancel_login);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onLoginCancel();
                }
            }
        });
        forgotPassword = (TextView) v.findViewById(R.id.forgotPassword);
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), "Forgot password here", Toast.LENGTH_SHORT).show();
            }
        });
        forgotPasswordLoading = (ImageView) v.findViewById(R.id.forgot_password_loading);
        // Also called from onAttach; both calls null-check the fields, so whichever runs with the
        // views present fills them.
        updateControlContents();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callback = (OnLoginListener) activity;
            Log.d("dx", "Set callback for LoginHoloFragment from " + activity.toString());
        } catch (Exception e) {
            throw new ClassCastException(activity.toString() + " must implement OnLoginHoloListener");
        }
        FragmentActivity a = getActivity();
        startPrefs = a.getSharedPreferences("com.galroro.holo_preferences", Context.MODE_PRIVATE);
        updateControlContents();

        // With this flag false, the saved-credential auto-login below is not attempted from
        // onAttach.
        boolean allowAutoloing = false;

        // try login
        if (allowAutoloing && Prefs.getAutoLogin(getActivity(), true)) {
            String login = startPrefs.getString(Prefs.SAVED_LOGIN, "");
            String password = startPrefs.getString(Prefs.SAVED_PASS, "");
            if (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(password)) {
                autoLogin(a, login, password);
            }
        }
    }

    /**
     * interface for login. Will be implemented by the initial activity
     */
    public interface OnLoginListener {
        public void onLoginCancel();
        public void showLoginLight();
        public boolean isLightMode();
        public Bundle getActivityExtras();
    }

    /**
     * Runs the login off the UI thread; loginIsChanged is set in doInBackground and passed to
     * loginResultProcess.
     */
    private class LoginTask extends AsyncTask<String, Void, HttpLoader.LoginStatus> {
        private FragmentActivity activity;
        private boolean loginIsChanged = false;

        public LoginTask(FragmentActivity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPostExecute(HttpLoader.LoginStatus res) {
            if (activity != null) {
                // Refers to the fragment's login button field, not the credential string local to
                // doInBackground.
                if (login != null) {
                    login.setClickable(true);
                }
                loginResultProcess(activity, res, loginIsChanged);
            }
        }

        @Override
        protected HttpLoader.LoginStatus doInBackground(String... creds) {
            if (activity == null) {
                return null;
            }
            HttpLoader loader = new HttpLoader();
            String login = creds[0];
            String pass = creds[1];
            // Returns OK without a request; loginResultProcess then checks the same flag and does
            // not start the main activity.
            if (MainActivity.isQuitted) {
                Log.i("DEBUG", "Galroro.isQuitted - don't try to login");
                return HttpLoader.LoginStatus.OK;
            }

            String prevLogin = Prefs.getWwwLoginFromPrefferences(activity);
            // A login different from the stored one disables the offline fallback in
            // loginResultProcess.
            if (!login.equals(prevLogin)) {
                loginIsChanged = true;
            }

            final boolean isGuest = false;
            HttpLoader.setHttpAllowed(true);
            HttpLoader.LoginStatus res = loader.doLogin(activity, login, pass, isGuest, true);
            return res;
        }

        @Override
        protected void onPreExecute() {
            if (activity != null) {
                Utils.hideSoftKeyboard(activity, email);
                Utils.hideSoftKeyboard(activity, password);
            }
        }
    }

    /**
     * result processing of LoginTask.
     */
    private void loginResultProcess(FragmentActivity activity, HttpLoader.LoginStatus res, boolean loginIsChanged) {
        // Offline entry needs dontQuitOnFailedLogin and a NoConnection or EmptyServerResponse
        // result, an unchanged login and a stored user id; e.g. NoConnection with the same login
        // and a stored id proceeds as if OK.
        boolean canLoginAsOffline = MainActivity.dontQuitOnFailedLogin &&
                (res == HttpLoader.LoginStatus.NoConnection || res == HttpLoader.LoginStatus.EmptyServerResponse);
        if (loginIsChanged) {
            canLoginAsOffline = false;
        }

        if (canLoginAsOffline) {
            String wwwUserId = Prefs.getUserIdFromPrefferences(activity);
            if (wwwUserId == null) {
                canLoginAsOffline = false;
            }
        }
        if (res != HttpLoader.LoginStatus.OK && !canLoginAsOffline) {
            showLoginFailedAlert(res);
        } else {
            Receiver.resetConnectionStatus();
            if (MainActivity.isQuitted) {
                Log.i("DEBUG", "prevented auto loging because Galroro.isQuitted set");
            } else {
                startMainActivityOnce(activity);
            }
        }
    }

    /**
     * starts the main application (the tabs etc) framework;
     * runs StartSipTask first if the sip service is not running or not registered
     */
    private void startMainActivityOnce(FragmentActivity activity) {
        // The service is started only when it is not running or not registered; the main activity
        // is launched either way.
        if (!SipManager.getInstance().sipServiceIsRunning(activity) || !Receiver.engine(activity).isRegistered()) {
            new StartSipTask(activity).execute();
        }
        startMainActivity(activity);
    }

    /**
     * Start the main activity
     */
    public void startMainActivity(FragmentActivity activity) {
        if (MainActivity.isQuitted) {
            android.util.Log.i("DEBUG", "prevented auto loging because Galroro.isQuitted set");
        } else {
            hideStartControls();
            Intent i = MainActivity.getGalroroLaunchIntent(activity);
            if (callback != null && callback.getActivityExtras() != null) {
                // Forwards only the presence of "HasMessages", as the string "true".
                if (callback.getActivityExtras().containsKey("HasMessages")) {
                    i.putExtra("HasMessages", "true");
                }
            }
            activity.startActivityForResult(i, 1);
            // Finishing the host keeps the login screen out of the back stack once the main
            // activity starts.
            activity.finish();
        }
    }

    class StartSipTask extends AsyncTask<Void, Void, Void> {

        private FragmentActivity activity;

        public StartSipTask(FragmentActivity activity) {
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            activity.startService(new Intent(activity, com.galroro.ui.RegisterService.class));
            return null;
        }

        @Override
        protected void onPostExecute(Void res) {}
    }

    private void hideStartControls() {
    }

    /**
     * Shows a message for each failure status and calls showFullScreen exactly once, before the
     * credential and empty-response messages in light mode and after them otherwise.
     */
    private void showLoginFailedAlert(HttpLoader.LoginStatus res) {
        if (res == HttpLoader.LoginStatus.NoConnection) {
            showMessage(2131230829);
        }
        boolean fullScreenShown = false;
        if (callback != null && callback.isLightMode() && res != HttpLoader.LoginStatus.OK) {
            showFullScreen();
            fullScreenShown = true;
        }
        if (res == HttpLoader.LoginStatus.BadCredentials) {
            showMessage(2131230809);
        }
        if (res == HttpLoader.LoginStatus.EmptyServerResponse) {
            showMessage(2131230955);
        }
        if (!fullScreenShown) {
            showFullScreen();
        }
    }

    private void showFullScreen() {
        if (callback != null) {
            callback.onLoginCancel();
        }
    }

    private void showMessage(int resourceId) {
        // getString needs an attached fragment, so messages are dropped after detach.
        if (isAdded()) {
            showMessage(getString(resourceId));
        }
    }

    private void showMessage(String msg) {
        try {
            new AlertDialog.Builder(getActivity())
                    .setIcon(2130838668)
                    .setTitle(com.mikepenz.materialdrawer.R.string.app_name)
                    .setPositiveButton(android.R.string.ok, null)
                    .setMessage(msg)
                    .show();
        } catch (Exception e) {
            Log.e("Login", "Can't show message dialog, activity does not exist anymore, error:" + e.toString());
        }
    }

    /**
     * checks if user has previously saved user/password and restores it in the form.
     */
    private void updateControlContents() {
        // Guest logins do not restore saved credentials into the form.
        if (!HttpLoader.isGuestLogin(getActivity())) {
            if (email != null) {
                email.setText(startPrefs.getString(Prefs.SAVED_LOGIN, ""));
            }
            if (password != null) {
                password.setText(startPrefs.getString(Prefs.SAVED_PASS, ""));
            }
        }
    }

    /**
     * Skips the network when a user id is already stored and starts the main activity directly;
     * returns false only for empty credentials or a null activity, and true once something was
     * started.
     */
    public boolean autoLogin(FragmentActivity activity, String login, String password) {
        Log.d("dx", "Attempt to autologin with login=%s", login);
        String myId = HttpLoader.getMyId(activity);
        Prefs.setAutoLogin(activity, true);
        if (!TextUtils.isEmpty(myId)) {
            startMainActivityOnce(activity);
        } else if (login.length() == 0 || password.length() == 0) {
            Log.d("dx", "login/pw invalid");
            return false;
        } else {   // do the normal auto-login
            Log.d("dx", "auto login. go.");
            if (activity != null) {
                new LoginTask(activity).execute(login, password);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true only when the email and password are both valid. An empty field gets a red hint
     * and an invalid value gets red text. Password text colour is only changed when something was
     * typed.
     */
    private boolean checkAndShowInvalidFields() {
        boolean hasErrors = false;
        int normalColor = 0xFF777777;
        String mailValue = email.getText().toString().replace(" ", "");
        email.setHintTextColor(mailValue.length() > 0 ? normalColor : Color.RED );

        boolean isValidMail = Utils.isValidEmail(mailValue);
        if (!isValidMail) {
            hasErrors = true;
        }
        email.setTextColor(isValidMail ? normalColor : Color.RED);

        boolean isValidPassword = false;
        String passValue = password.getText().toString();
        password.setHintTextColor(passValue.length() > 0 ? normalColor : Color.RED);

        isValidPassword = Utils.isValidPassword(passValue);

        if (!isValidPassword || passValue.length() <= 0) {
            hasErrors = true;
        }
        if (passValue.length() > 0) {
            password.setTextColor(isValidPassword ? normalColor : Color.RED);
        }

        return !hasErrors;
    }

}
