/*
 * Runs the app's start screen: a page of tour slides, a main tour fragment, and the login, signup
 * and social sign-in flows that share the *ToSet fields. Google sign-in goes from
 * onStartGoogleSignup through onActivityResult (request 333) to firebaseAuthWithGoogle, and the
 * Firebase auth listener, registered only between onStart and onStop, then fills the signup fields
 * and calls startGoogleAccountSignup. Facebook sign-in arrives through onStartFbLogin, may ask for
 * a gender first, and ends in the same signup call. GoogleSignupTask sends those fields to
 * HttpLoader.doSignup off the main thread and reads the reply string in onPostExecute, saving the
 * credentials and logging in through LoginFragment. currState records which panel is showing so
 * that the back key can either close a form or quit.
 */
package com.galroro;

import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.rey.material.app.Dialog;
import com.viewpagerindicator.CirclePageIndicator;
import com.galroro.classes.Person;
import com.galroro.fragment.LoginFragment;
import com.galroro.fragment.SignupFragment;
import com.galroro.fragment.TourFragment;
import com.galroro.fragment.TourMainFragment;
import com.galroro.manager.HttpLoader;
import com.galroro.manager.MigrationManager;
import com.galroro.manager.UserManager;
import com.galroro.sip.Receiver;
import com.galroro.util.Log;
import com.galroro.util.SharedPreferencesCompat;
import com.galroro.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Start activity: shows the tour, does initial actions and handles login and signup
 */
public class SplashActivity extends GalroroAbstractActivity implements
                                                          GoogleApiClient.OnConnectionFailedListener,
        LoginFragment.OnLoginListener,
        SignupFragment.OnSignupListener, TourMainFragment.OnTourMainListener {

    private boolean quickSignup = false;
    private View loginLightContainer; // XXX incapsulate into LoginFragment

    /**
     * Asks for an ID token for the web client id, which firebaseAuthWithGoogle turns into a
     * Firebase credential, and for the email, which the auth listener reads into emailToSet.
     */
    public GoogleSignInOptions gso;
    private GoogleApiClient mGoogleApiClient;
    /**
     * 0 means no form is shown, 1 the login fragment, 2 the signup fragment and 3 the login light
     * overlay; onKeyDown closes a form only in states 1 and 2.
     */
    private int currState = 0;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authListener;
    /**
     * Filled from the account picker result with request code 444 and checked against the saved
     * login.
     */
    private String googleAccountName = null;
    /**
     * While false, the Google and Facebook flows replace birthdayToSet with getDefaultBirthday()
     * before starting the signup.
     */
    private boolean showBirthdayFragment = false;
    /**
     * Set by needAfterGenderFB and passed to doSignup, then reset by the task after the request,
     * so a later Google signup is not sent with the Facebook flag.
     */
    private boolean isFbLogin = false;

    private boolean needShowGender = false;

    /**
     * Pending signup values, passed to GoogleSignupTask in a fixed order. gAuthToken holds the
     * Google ID token, or for Facebook the value that onStartFbLogin takes from
     * person.getCountry().
     */
    private String usernameToSet, passwordToSet, avatarToSet, emailToSet, birthdayToSet, genderToSet, gAuthToken;

    private ViewPager pager;
    private TourPagerAdapter adapter;
    private CirclePageIndicator indicator;
    private ArrayList<TourItem> tourItems;
    private TextView startMainTour;
    private TextView skipTours;

    private boolean lightMode;

    private LoginFragment loginFragment;
    private SignupFragment signupFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); //activity_splash.xml
        // The Facebook SDK is initialized with the application context before the Google clients
        // are built.
        FacebookSdk.sdkInitialize(getApplicationContext());

        gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this /* FragmentActivity */, this /* OnConnectionFailedListener */)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // Shared by firebaseAuthWithGoogle, which signs in, and by onStart and onStop, which
        // attach and detach authListener.
        firebaseAuth = FirebaseAuth.getInstance();

        // Firebase calls this listener once when it is registered and again on each sign-in
        // change. When a user is present, it copies the profile into the signup fields and starts
        // the server signup, so a user who is still signed in to Firebase starts a signup again
        // each time the activity starts.
        authListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    // User is signed in
                    com.galroro.util.Log.e("Google Auth", "onAuthStateChanged:signed_in:" + user.getUid());
                    usernameToSet =  user.getDisplayName();
                    if (user.getPhotoUrl() != null)
                        avatarToSet = user.getPhotoUrl().toString();
                    emailToSet = user.getEmail();
                    MainActivity.imageToSet = avatarToSet;
                    // The password is the first 10 characters of the device id hash. The MD5 of
                    // email plus name is used only if that prefix is empty; for example, a
                    // 32-character digest is cut to 10 characters and a shorter one is kept whole.
                    passwordToSet = Utils.getDeviceIdHash(SplashActivity.this).substring(0, 10);
                    if (TextUtils.isEmpty(passwordToSet)) {
                        // send an unique password
                        String md5diggest = Utils.md5diggest(emailToSet + usernameToSet);
                        if (md5diggest.length() > 10) {
                            passwordToSet = md5diggest.substring(0, 10);
                        } else {
                            passwordToSet = md5diggest;
                        }
                    }
                    // Unless a birthday screen is expected, a default birthday is filled in so
                    // that the check below passes and the signup starts at once.
                    if (!showBirthdayFragment) {
                        birthdayToSet = getDefaultBirthday(); // default birthday
                        MainActivity.birthdayToSet = birthdayToSet;
                    }
                    if ((birthdayToSet != null)) {
                        Log.e("HUJ", "1");
                        startGoogleAccountSignup();
                    }
                } else {
                    // User is signed out
                    com.galroro.util.Log.d("Google Auth", "onAuthStateChanged:signed_out");
                }
            }
        };

    }

    @Override
    protected int getViewLayoutId() {
        // If any of the three old credential keys exists in this older preference file,
        // MigrationManager runs before the layout id is returned.
        SharedPreferences sp = getSharedPreferences("com.galroro_preferences", Context.MODE_PRIVATE);
        if (sp.contains(Prefs.SAVED_LOGIN) || sp.contains(Prefs.SAVED_PASS) || sp.contains(Prefs.SAVED_AUTOLOGIN))
            MigrationManager.migrate(this);

        return R.layout.activity_splash;
    }
    
    @Override
    protected void initAttributes() {
        super.initAttributes();
        // Tour titles and pictures come from two parallel typed arrays, and each TypedArray is
        // recycled as soon as it has been read.
        ArrayList<String> tourTitles = new ArrayList<>();
        TypedArray ta = getResources().obtainTypedArray(R.array.tour_titles);
        for (int i = 0; i < ta.length(); i++) {
            tourTitles.add(ta.getString(i));
        }
        ta.recycle();

        // Default Adapter Init
        ArrayList<Integer> tourPicts = new ArrayList<>();

        ta = getResources().obtainTypedArray(R.array.tour_pictures);
        for (int i = 0; i < ta.length(); i++) {
            // ic_launcher is the fallback when an entry of tour_pictures is not a resource.
            tourPicts.add(ta.getResourceId(i, R.drawable.ic_launcher));
        }
        ta.recycle();

        tourItems = new ArrayList<>();
        // Items are paired by index over the titles, so tour_pictures needs at least as many
        // entries as tour_titles or tourPicts.get throws.
        for (int i = 0; i < tourTitles.size(); i++) {
            tourItems.add(new TourItem(tourPicts.get(i), tourTitles.get(i)));
        }
        // The page count is fixed here as the number of titles.
        adapter = new TourPagerAdapter(getSupportFragmentManager(), tourItems.size());
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is attached only while the activity is started, and onStop removes it, so
        // no auth callbacks or signups run while the activity is stopped.
        firebaseAuth.addAuthStateListener(authListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (authListener != null) {
            firebaseAuth.removeAuthStateListener(authListener);
        }
    }

    /**
     * Turns the Google account's ID token into a Firebase credential and keeps the token in
     * gAuthToken for the server signup. A successful sign-in is handled by authListener, not here;
     * a failure shows a toast and closes the forms through onLoginCancel.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        com.galroro.util.Log.d("Google Auth", "firebaseAuthWithGoogle:" + acct.getId());
        gAuthToken = acct.getIdToken();
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);

        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        com.galroro.util.Log.d("Google Auth", "signInWithCredential:onComplete:" + task.isSuccessful());

                        if (!task.isSuccessful()) {
                            com.galroro.util.Log.w("Google Auth", "signInWithCredential", task.getException());
                            Toast.makeText(SplashActivity.this, "Authentication failed.",
                                    Toast.LENGTH_SHORT).show();
                            onLoginCancel();
                        }
                    }
                });
    }

    @Override
    protected void initControls() {
        super.initControls();
        startMainTour = (TextView) findViewById(R.id.start_main_tour);
        skipTours = (TextView) findViewById(R.id.skip_tours);

        // The start button and the skip link share one listener, and both end the tour through
        // startMainTour.
        startMainTour.setOnClickListener(onStartMainTour);
        skipTours.setText(skipTours.getText().toString().toUpperCase());
        skipTours.setOnClickListener(onStartMainTour);

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        // Keeps up to four pages on each side of the current one alive, so the tour pages are not
        // rebuilt while swiping.
        pager.setOffscreenPageLimit(4);
        indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(pager);

        indicator.setPageColor(0xffe4e4e4);
        indicator.setFillColor(0xff54759e);
        indicator.setStrokeColor(0x60000000);
        indicator.setRadius(Utils.dipToPx(this, 5));
        indicator.setSnap(true);

        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Reaching page 1 is reported as the tour starting. Page 3 shows the start button
                // in place of the indicator, and every other page shows the indicator.
                if (position == 1) {
                    Utils.reportPressed(SplashActivity.this, "tour_start");
                }
                if (position == 3) {
                    startMainTour.setVisibility(View.VISIBLE);
                    indicator.setVisibility(View.GONE);
                } else {
                    startMainTour.setVisibility(View.GONE);
                    indicator.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Set initial content fragment
        startMainTour();
        // Looked up after the main tour is shown. showLoginLight shows this view, and the login,
        // cancel and signup handlers hide it.
        loginLightContainer = findViewById(R.id.login_light); // XXX refactor into login fragment
    }

    @Override
    protected void initFragments() {
        super.initFragments();
        // Each fragment is created once and reused for every replace and remove, so the login and
        // signup forms keep their instances.
        loginFragment = LoginFragment.newInstance();
        signupFragment = SignupFragment.newInstance();
    }

    @Override
    protected void initData() {
        super.initData();

        // Create galroro and galroro/files dirs in external storage (if not presented)
        try {
            // Failures while creating the external directories are printed and ignored, so startup
            // goes on to checkAutoLogin.
            File galroroDir = new File(Environment.getExternalStorageDirectory(), "/galroro");
            galroroDir.mkdirs();
            File galroroFilesDir = new File(Environment.getExternalStorageDirectory(), "/galroro/files");
            galroroFilesDir.mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
        }

        checkAutoLogin();
    }

    /**
     * Reads the credentials that savePassword writes to the same preference file. Autologin runs
     * only when the flag (default true) is on and both strings are non-empty; for example, a saved
     * login with an empty password is skipped. If LoginFragment.autoLogin returns false, the forms
     * are closed.
     */
    private void checkAutoLogin() {
        SharedPreferences startPrefs = getSharedPreferences("com.galroro.holo_preferences", MODE_PRIVATE);
        String login = startPrefs.getString(Prefs.SAVED_LOGIN, "");
        String password = startPrefs.getString(Prefs.SAVED_PASS, "");

        boolean autoLogin = Prefs.getAutoLogin(this, true);
        boolean isImmedateState = (autoLogin && login.length() > 0 && password.length() > 0);
        if (isImmedateState) {
            if (!loginFragment.autoLogin(this, login, password)) {
                onLoginCancel();
            }
        }
    }

// -------------------------------------------- Login Activities ---------------------------------------------------------------

    @Override
    public void onLoginPressed() {
        // Hides the tour and the overlay and puts the login fragment into login_place, then moves
        // to state 1. If the transaction is committed after the state has been saved, it throws
        // IllegalStateException; this is printed, but the state still changes.
        pager.setVisibility(View.GONE);
        indicator.setVisibility(View.GONE);
        loginLightContainer.setVisibility(View.GONE);
        try {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .replace(R.id.login_place, loginFragment)
                    .commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        currState = 1;
        Utils.reportPressed(this, "login");
    }

    @Override
    public void onLoginCancel() {
        loginLightContainer.setVisibility(View.GONE);
        try {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .remove(loginFragment)
                    .remove(signupFragment) // XXX: Is this line really necessary?
                    .commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        currState = 0;
    }

    /**
     * Swaps the signup fragment into the same container that the login fragment uses and moves to
     * state 2.
     */
    @Override
    public void onSignupPressed() {
        // XXX LOGIC: begin signup here
        loginLightContainer.setVisibility(View.GONE);

        try {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .replace(R.id.login_place, signupFragment)
                    .commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        Utils.reportPressed(this, "signup");
        currState = 2;
    }

    @Override
    public void onStartFbLogin(Person person, final String resp) {
        showLoginLight();
        usernameToSet =  person.getName();
        emailToSet = person.getState();
        birthdayToSet = person.getAge();
        MainActivity.birthdayToSet = birthdayToSet;
        showBirthdayFragment = false;
        genderToSet =  person.getGender();
        avatarToSet = person.getAvatar();
        gAuthToken = person.getCountry();
        MainActivity.imageToSet = person.getAvatar();

        final Dialog dialog = new Dialog(this);
        dialog.clearContent()
                .title(R.string.gender_dialog_title)
                .positiveAction(R.string.action_male)
                .negativeAction(R.string.action_female)
                .positiveActionTextColor(R.color.action_positive)
                .negativeActionTextColor(R.color.action_negative)
                .cancelable(false)
                .negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        genderToSet = "female";
                        needAfterGenderFB(resp);
                        dialog.dismiss();
                    }
                })
                .positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        genderToSet = "male";
                        needAfterGenderFB(resp);
                        dialog.dismiss();
                    }
                });
        if (genderToSet == null) {
            dialog.show();
        } else if (!("male".equals(genderToSet) || "female".equals(genderToSet))) {
            Log.e("SIGNUP", "invalid gender=%s", genderToSet);
            dialog.show();
        }  else {
            needAfterGenderFB(resp);
        }
    }

    /**
     * Builds the Facebook signup password from the device hash prefix, falling back to the first
     * 10 characters of the MD5 of resp. It marks the request as a Facebook login and then starts
     * the shared signup task.
     */
    private void needAfterGenderFB(String resp) {
        passwordToSet = Utils.getDeviceIdHash(this).substring(0, 10);
        if (TextUtils.isEmpty(passwordToSet)) {
            String md5diggest = Utils.md5diggest(resp);
            passwordToSet = md5diggest.substring(0, 10);
        }
        isFbLogin = true;
        if (!(showBirthdayFragment) && birthdayToSet == null || birthdayToSet.equals("")) {
            birthdayToSet = getDefaultBirthday(); // default birthday
            MainActivity.birthdayToSet = birthdayToSet;
        }
        if (birthdayToSet != null) {
            startGoogleAccountSignup();
        }
    }

    @Override
    public void onStartGoogleSignup() {
        showLoginLight();
        HttpLoader.setHttpAllowed(true);
        Utils.reportPressed(this, "google");
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, 333); //request: 333
    }

    /**
     * Get the extras of the intent that launched this activity
     * @return Launch intent extras bundle
     */
    @Override
    public Bundle getActivityExtras() {
        return getIntent().getExtras();
    }

    @Override
    public boolean isLightMode() {
        return lightMode;
    }

    @Override
    public void showLoginLight() {
        android.util.Log.d("dx", "Showing login light...");
        loginLightContainer.setVisibility(View.VISIBLE);
        currState = 3;
    }


    @Override
    public void onSignupCancel() {
        // Cancelling signup takes the same path as cancelling login.
        onLoginCancel();
    }

    @Override
    public void onSignupFinish(String login, String password) {
        // Logs in with the new credentials through the login fragment; the result of autoLogin is
        // not checked here.
        Log.d("dx", "Signup Finished, autologin with login=%s", login);
        loginFragment.autoLogin(this, login, password);
    }

    // TODO: Do we really need this method?
    private boolean checkRetryLogin(String email) {
        // Tries an autologin only when the saved login equals the given email, and returns whether
        // it tried; for example, an email that differs from the saved login returns false without
        // a request.
        String login = Prefs.getPrefString(this, Prefs.SAVED_LOGIN, "");
        if (login.equals(email)) {
            String password = Prefs.getPrefString(this, Prefs.SAVED_PASS, "");
            loginFragment.autoLogin(this, login, password);
            return true;
        }
        return false;
    }

    /**
     * Called from the gender dialog after a "nogender" reply. It rebuilds the password with the
     * same rule as the auth listener, fills in the default birthday unless a birthday screen is
     * expected, and sends the signup again with the chosen genderToSet.
     */
    private void needAfterGender() {
        passwordToSet = Utils.getDeviceIdHash(this).substring(0, 10);
        if (TextUtils.isEmpty(passwordToSet)) {
            // send an unique password
            String md5diggest = Utils.md5diggest(emailToSet + usernameToSet);
            if (md5diggest.length() > 10) {
                passwordToSet = md5diggest.substring(0, 10);
            } else {
                passwordToSet = md5diggest;
            }
        }

        if (!(showBirthdayFragment)) {
            birthdayToSet = getDefaultBirthday(); // default birthday
            MainActivity.birthdayToSet = birthdayToSet;
        }
        if (birthdayToSet != null) {
            startGoogleAccountSignup();
        }
    }

    public String getDefaultBirthday() {
        // The default birthday comes from Utils' calendar, formatted with the date part only, and
        // is used whenever the user gives no birthday.
        Calendar c = Utils.getDefaultBirtdayCalendar();
        String birthday = Utils.formatSimpleDateOnly(c.getTime());
        return birthday;
    }

    public void startGoogleAccountSignup() {
        // The argument order must match the indices 0 to 6 that doInBackground reads. The Google
        // and the Facebook flows both use this task.
        GoogleSignupTask googleSignupTask = new GoogleSignupTask(this);
        googleSignupTask.execute(emailToSet, usernameToSet, genderToSet, passwordToSet, birthdayToSet, gAuthToken, avatarToSet);
    }

    private void savePassword(String login, String password) {
        // Writes to the same file and keys that checkAutoLogin reads, so the next launch logs in
        // automatically; the editor is applied through SharedPreferencesCompat.
        SharedPreferences startPrefs = getSharedPreferences("com.galroro.holo_preferences", MODE_PRIVATE);
        SharedPreferences.Editor edit = startPrefs.edit();
        edit.putString(Prefs.SAVED_LOGIN, login);
        edit.putString(Prefs.SAVED_PASS, password);
        SharedPreferencesCompat.apply(edit);
    }

    public void signupDone(String login, String password, boolean showToast) {
        // Saves the credentials, shows a success toast if asked, clears UserManager.MY_ID and
        // MainActivity.isQuitted, then logs in through onSignupFinish.
        savePassword(login, password);
        if (showToast)
            Toast.makeText(this, getString(R.string.register_success), Toast.LENGTH_SHORT).show();

        UserManager.MY_ID = null;

        MainActivity.isQuitted = false;
        onSignupFinish(login, password);
    }

    /**
     * google sign in handler
     */
    private class GoogleSignupTask extends AsyncTask<String, Void, String> {

        /**
         * Created in onPreExecute only when the activity is active, so onPostExecute checks it for
         * null before dismissing it.
         */
        private ProgressDialog progressDialog = null;
        private Context ctx = null;

        private String email;
        private String login;
        private String gender;
        private String password;
        private String birthday;
        private String gCode;
        private String avatar;

        public GoogleSignupTask(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        protected void onPreExecute() {
            // When a debugger is attached, the task waits for it before showing the dialog.
            if (Debug.isDebuggerConnected()) {
                Debug.waitForDebugger();
            }
            if (SplashActivity.this.isActive) {
                progressDialog = ProgressDialog.show(ctx,
                        SplashActivity.this.getString(R.string.alert_please_wait) + "...",
                        SplashActivity.this.getString(R.string.registration) + "...", true);
                SplashActivity.this.showLoginLight();
            }
        }

        @Override
        protected void onPostExecute(String res) {

            // Reply protocol: "pwd:" followed by the password to the end of the string, the word
            // "nogender" when a gender is still needed, an empty string for success, and any other
            // text as an error message. For example, "x nogender pwd:abc" sets the password to
            // "abc", saves it, opens the gender dialog and shows no alert.
            if (SplashActivity.this.isActive) {
                com.galroro.util.Log.e("SigninWithGoole", "res: "
                        + (res.contains("pwd:") ? res.substring(0, res.indexOf("pwd:")) : res));
                if (progressDialog != null)
                    progressDialog.dismiss();

                if (res.contains("pwd:")){
                    password = res.substring(res.indexOf("pwd:") + "pwd:".length(), res.length());
                    com.galroro.util.Log.e("SignIn", "password received");

                    // After the server returns a password, the image and birthday that
                    // MainActivity keeps for signup are cleared.
                    MainActivity.imageToSet = null;
                    MainActivity.birthdayToSet = null;

                    if (!res.contains("nogender")) {
                        // With a password and a gender already known, signup finishes without a
                        // toast and the rest of the method is skipped.
                        signupDone(email, password, false);
                        return;
                    } else {
                        savePassword(email, password);
                    }
                }
                // The dialog's buttons set genderToSet and resend the signup through
                // needAfterGender.
                if (res.contains("nogender")) {
                    final Dialog dialog = new Dialog(SplashActivity.this);
                    dialog.clearContent()
                            .title(R.string.gender_dialog_title)
                            .positiveAction(R.string.action_male)
                            .negativeAction(R.string.action_female)
                            .positiveActionTextColor(R.color.action_positive)
                            .negativeActionTextColor(R.color.action_negative)
                            .cancelable(false)
                            .negativeActionClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    genderToSet = "female";
                                    needAfterGender();
                                    dialog.dismiss();

                                }
                            })
                            .positiveActionClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    genderToSet = "male";
                                    needAfterGender();
                                    dialog.dismiss();

                                }
                            });
                    com.galroro.util.Log.e("SignIn Google", "Show gender alert 1");
                    dialog.show();
                } else if (res.equals("")) {
                    // An empty reply means success, and the password the task sent is saved and
                    // used to log in.
                    signupDone(email, password, true);
                    return;
                }
                // Reached after a "nogender" reply or an error reply: the forms are closed, and
                // only an error reply is shown in an alert.
                SplashActivity.this.onLoginCancel();
                // A reply about an existing account with this email also clears the image and
                // birthday that MainActivity keeps for signup.
                if(res.startsWith("you already have account with such email")) {
                    MainActivity.imageToSet = null;
                    MainActivity.birthdayToSet = null;
                }
                if (!res.contains("nogender") ) {
                    Utils.showAlert(SplashActivity.this, res);
                }
            }
        }


        @Override
        protected String doInBackground(String... creds) {
            // Unpacks the arguments in the order startGoogleAccountSignup passes them and runs the
            // signup with a 20-second timeout. isFbLogin is reset after the request so that the
            // next signup defaults to Google.
            HttpLoader loader = new HttpLoader();
            email = creds[0];
            login = creds[1];
            gender = creds[2];
            password = creds[3];
            birthday = creds[4];
            gCode = creds[5];
            avatar = creds[6];
            loader.setTimeOutMs(20000);
            String result = loader.doSignup(ctx, login, password, email, birthday, gender, true, gCode, avatar, isFbLogin);
            isFbLogin = false;
            return result;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 333 with RESULT_OK goes to Firebase on a successful sign-in. Request 444 with
        // RESULT_OK checks the picked account against the saved login. Any other combination,
        // including a cancelled chooser, closes the forms.
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == 333 && resultCode == RESULT_OK) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                // Google Sign In was successful, authenticate with Firebase
                GoogleSignInAccount account = result.getSignInAccount();
                firebaseAuthWithGoogle(account);
            } else {
                onLoginCancel(); //fail
            }
        } else if (requestCode == 444 && resultCode == RESULT_OK) {
            googleAccountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            if (!checkRetryLogin(googleAccountName)) {
                throw new NumberFormatException();
            }
        } else {
            onLoginCancel(); //fail
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes an open login or signup form (states 1 and 2) and otherwise quits
        // the app; for example, in state 3 with only the overlay showing, back quits. Other keys
        // get the default handling.
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (currState != 1 && currState != 2)  {
                doQuit();
            }
            else {
                onLoginCancel();
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * One tour page: a drawable resource id and its title, passed to TourFragment.newInstance.
     */
    private class TourItem {
        int pict;
        String title;

        public TourItem(int pict, String title) {
            this.pict = pict;
            this.title = title;
        }
    }

    /**
     * Stores tour_loaded=1 in the app settings and then shows the main tour fragment.
     */
    View.OnClickListener onStartMainTour = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Utils.reportPressed(SplashActivity.this, "tour_end");
            SharedPreferences.Editor editor = Prefs.getSettings(SplashActivity.this).edit();
            editor.putInt("tour_loaded", 1);
            SharedPreferencesCompat.apply(editor);
            startMainTour();
        }
    };

    /**
     * Replaces content_main with a new TourMainFragment on the back stack and hides the pager,
     * skip link and start button. The indicator is hidden first, so if the commit throws only the
     * indicator stays hidden.
     */
    private void startMainTour() {
        try {
            indicator.setVisibility(View.GONE);
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .replace(R.id.content_main,
                            TourMainFragment.newInstance())
                    .addToBackStack(null)
                    .commit();
            pager.setVisibility(View.GONE);
            skipTours.setVisibility(View.GONE);
            startMainTour.setVisibility(View.GONE);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void doQuit() {
        // Finishes the activity, stops the Receiver alarms and exits the process.
        finish();
        Receiver.stopAlarms();
        System.exit(0);
        GalroroMockup.killProcess(this);
        System.gc();
        MainActivity.isQuitted = false;
        com.galroro.util.Log.i("DEBUG", "setting Galroro.isQuitted =%b", MainActivity.isQuitted);
    }

    /**
     * Serves one TourFragment per tour item from tourItems, with the page count fixed at
     * construction. ViewPager asks only for positions below getCount, so the TourMainFragment
     * branch is used only when getItem is called directly with a larger position.
     */
    public class TourPagerAdapter extends FragmentStatePagerAdapter {

        private final int mSize;

        public TourPagerAdapter(FragmentManager fm, int size) {
            super(fm);
            mSize = size;
        }

        @Override
        public int getCount() {
            return mSize;
        }

        @Override
        public Fragment getItem(int position) {
            if (position < mSize) {
                TourItem item = tourItems.get(position);
                return TourFragment.newInstance(item.pict, item.title);
            }
            return TourMainFragment.newInstance();
        }
    }
}
