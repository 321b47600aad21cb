/*
 * Settings screen built from preference XML resources, where picking a sub-section swaps the whole
 * screen for another resource rather than opening a new activity. resetPreferences inflates the
 * general screen and wires its entries to activities, a browser, a test call, a test push and a
 * password dialog. The privacy and notification entries replace the screen in place and set level
 * to 1; setupPrivacyPref then wires the privacy entries. Privacy changes go out through
 * sendPrivacyPrefToServer. Account deletion takes two requests: one fetches a token, then a
 * confirm dialog sends it back. The application context saved in onAttach and the lazily created
 * loader are shared by all of these.
 */
package com.galroro.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.widget.Toast;

import com.github.machinarius.preferencefragment.PreferenceFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.mikepenz.materialdrawer.R;
import com.galroro.AboutActivity;
import com.galroro.FeedbackActivity;
import com.galroro.MainActivity;
import com.galroro.Prefs;
import com.galroro.ProfileEditActivity;
import com.galroro.manager.HttpLoader;
import com.galroro.manager.PushManager;
import com.galroro.manager.RetryManager;
import com.galroro.manager.SipManager;
import com.galroro.manager.StatusBarNotificationManager;
import com.galroro.sip.Receiver;
import com.galroro.util.Log;
import com.galroro.util.Utils;
import com.galroro.web.retry.BasicRetryTaskWithToast;

import java.util.Locale;

public class SettingsFragment extends PreferenceFragment {
    /**
     * Application context rather than the activity, so the background thread and HTTP callbacks
     * can still use it after the activity is gone.
     */
    private Context context;
    private HttpLoader loader;
    /**
     * 0 for the general screen and 1 once a sub-screen has replaced it; resetPreferences rebuilds
     * the general screen but does not set this back to 0 itself.
     */
    public int level = 0;
    /**
     * Cached after the first successful fetch, so later delete clicks skip the request and open
     * the confirm dialog at once; it lasts as long as this fragment instance.
     */
    private String deleteAccountToken = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onCreate and resetPreferences read this field (dipToPx), so it relies on onAttach
        // running before onCreate, which the fragment lifecycle provides.
        context = activity.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The null check keeps an existing loader if onCreate runs again on the same instance.
        if(loader == null)
            loader = new HttpLoader();
        // The file name has to be set before resetPreferences inflates the XML, so every
        // preference reads and writes this file.
        getPreferenceManager().setSharedPreferencesName("com.galroro.holo_preferences");
        resetPreferences();
        // Styling failures, for example when the list view is not created yet, are printed and do
        // not stop onCreate.
        try {
            getListView().setBackgroundColor(0xFFF3F3F3);
            getActivity().getWindow().setBackgroundDrawable(null);
        }
        catch (Exception e){e.printStackTrace();}
    }

    public void resetPreferences(){
        // addPreferencesFromResource merges into the current screen, so clearing it first lets a
        // repeat call rebuild the general screen instead of appending duplicate entries.
        setPreferenceScreen(null);
        addPreferencesFromResource(R.xml.pref_general);

        PreferenceScreen prefSet = getPreferenceScreen();

        //Feedback
        Preference feedbackPref = prefSet.findPreference("feedback");
        // feedback, edit_profile, faq, about, privacy, pref_notification and change_pw are used
        // without a null check, so pref_general must define each of them; only echo_call may be
        // missing.
        feedbackPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference pref) {
                Intent intent = new Intent(getActivity(), FeedbackActivity.class);
                startActivity(intent);
                // Returning false leaves the click unconsumed, so the preference's default
                // handling still runs after the activity is started.
                return false;
            }
        });

        Preference editProfilePref = prefSet.findPreference("edit_profile");
        editProfilePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference pref) {
                Intent intent = new Intent(getActivity(), ProfileEditActivity.class);
                startActivity(intent);
                // The hosting activity is finished after the editor starts, so going back from the
                // editor does not return to this screen.
                getActivity().finish();
                return false;
            }
        });

        Preference faqPref = prefSet.findPreference("faq");
        faqPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference pref) {
                String url = "http://faq-host.example/faq.html";
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // With no app able to open the URL, startActivity throws; the error is printed and
                // a "request failed" alert is shown instead.
                try {
                    startActivity(browserIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showAlert(getActivity(), R.string.app_name, R.string.request_failed);
                }
                return false;
            }
        });

        //echo
        Preference echoCallPref = prefSet.findPreference("echo_call");
        if (echoCallPref != null) {
            echoCallPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference pref) {
                    doTestCall();
                    return false;
                }
            });
        }

        // about
        Preference aboutPref = prefSet.findPreference("about");
        aboutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference pref) {
                // debug users additionally get a test push processed
                boolean testGCM = Utils.isDebugUser(getContext(), loader);
                // A null registration id shows the alert instead of opening About, for debug users.
                // Debug users with an id get a test push processed before About opens.
                if(MainActivity.cgmRegid != null && testGCM){
                    // A hand-built location_request payload is handed to PushManager as if it had
                    // arrived as a push.
                    String msg = "{\"type\":\"location_request\", \"data\":{\"sent\":\"2016-02-26 20:37\"}}";
                    PushManager.processPush(msg);
                    Intent intent = new Intent(getActivity(), AboutActivity.class);
                    startActivity(intent);
                }
                else if(MainActivity.cgmRegid == null && testGCM){
                    Utils.showAlert(getContext(), "GCM test", "registration failed");
                }
                else {
                    Intent intent = new Intent(getActivity(), AboutActivity.class);
                    startActivity(intent);
                }
                return false;
            }
        });

        Preference privacyPref = prefSet.findPreference("privacy");
        privacyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference pref) {
                // Clearing and re-inflating puts the privacy entries in place of the general
                // screen; level records that a sub-screen is showing.
                setPreferenceScreen(null);
                addPreferencesFromResource(R.xml.pref_privacy);
                level = 1;

                // The screen is read again after inflation because setupPrivacyPref needs the new
                // privacy entries, not the general ones.
                PreferenceScreen prefSet = getPreferenceScreen();
                setupPrivacyPref(prefSet);
                return false;
            }
        });

        Preference notifPref = prefSet.findPreference("pref_notification");
        notifPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference pref) {
                setPreferenceScreen(null);
                addPreferencesFromResource(R.xml.pref_notification);
                CheckBoxPreference showTopBarPref = (CheckBoxPreference) findPreference("ShowTopbarIcon");
                if(showTopBarPref != null) {
                    showTopBarPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // The change listener runs before the new value is stored; posting to
                            // the handler lets the status bar update run after this listener
                            // returns and the value has been saved.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    StatusBarNotificationManager.showOrHideLastStatusTopBar();
                                }
                            }, 250);
                            return true;
                        }
                    });
                    // From API 18 up the checkbox is removed from the screen, so users on older
                    // versions are the only ones who see it.
                    if(Build.VERSION.SDK_INT >= 18)
                        getPreferenceScreen().removePreference(showTopBarPref);
                }
                level = 1;
                return false;
            }
        });

        Preference changePasswordPref = prefSet.findPreference("change_pw");
        changePasswordPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference pref) {
                DialogFragment df = ChangePasswordFragment.newInstance();
                df.show(getFragmentManager(), "change_pw");
                return false;
            }
        });


        try {
            getListView().setDivider(new ColorDrawable(getResources().getColor(R.color.divider_grey)));
            getListView().setDividerHeight(Utils.dipToPx(context, 1.0f));
        }
        catch (Exception e){e.printStackTrace();}
    }

    /**
     * The SIP setup and the call run on a new thread so they do not block the UI thread; the
     * number dialled is fixed.
     */
    private void doTestCall(){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SipManager instance = SipManager.getInstance();
                    // make sure SIP is on before calling
                    if(instance != null) {
                        instance.on(context, true);
                        instance.checkSIPSettings(context);
                    }
                    // The call is placed even when no SipManager instance exists; any exception is
                    // printed and the thread ends.
                    Receiver.engine(context).call("601", false);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    private void setupPrivacyPref(PreferenceScreen prefSet) {

        // offersPerDayLimit, showOnMap, whoCanContactMe, showInSearchResults and delete_my_account
        // are used without null checks, so pref_privacy must define all of them.
        ListPreference offer = (ListPreference) prefSet.findPreference("offersPerDayLimit");
        offer.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Toast.makeText(context, "no server api yet", Toast.LENGTH_SHORT).show();
                // Returning false rejects the change, so the list keeps its old value and only the
                // toast appears.
                return false;
            }
        });

        ListPreference showMap = (ListPreference) prefSet.findPreference("showOnMap");
        showMap.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning true lets the new value be stored, and the same value string is sent
                // to the server under the "location" parameter.
                sendPrivacyPrefToServer("location", newValue.toString());
                return true;
            }
        });

        ListPreference whoContactMe = (ListPreference) prefSet.findPreference("whoCanContactMe");
        whoContactMe.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                sendPrivacyPrefToServer("chatwithme", newValue.toString());
                return true;
            }
        });

        final CheckBoxPreference showSearch = (CheckBoxPreference) prefSet.findPreference("showInSearchResults");
        showSearch.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The checkbox has already toggled when the click listener runs, so this reads the
                // new state: checked sends "0", unchecked sends "1".
                boolean showOnMapValue = showSearch.isChecked();
                sendPrivacyPrefToServer("search", showOnMapValue ? "0" : "1");
                return false;
            }
        });

        final Preference deleteMyAccount = prefSet.findPreference("delete_my_account");
        deleteMyAccount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference pref) {
                // true only when a cached token lets the dialog open without a request.
                boolean handled = false;
                if(!TextUtils.isEmpty(deleteAccountToken)){
                    deleteAccountAsk(deleteAccountToken);
                    handled = true;
                }
                else {
                    // Disabled while the token request is in flight so repeated clicks cannot
                    // start more requests; the callback enables it again.
                    deleteMyAccount.setEnabled(false);
                    //ask the deletion code
                    loader.getHttpDataTask("/deleteMyAccount.php", new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            deleteMyAccount.setEnabled(true);
                            Bundle bundle = msg.getData();
                            String res = bundle.getString("result");
                            com.galroro.util.Log.i("DEBUG", "result=%s", TextUtils.isEmpty(res) ? "empty" : "received");
                            // The token is read from the "response" JSON key; if it is empty no
                            // dialog appears and the next click fetches again.
                            deleteAccountToken = loader.getJsonValue(res, "response");
                            if(!TextUtils.isEmpty(deleteAccountToken)) {
                                deleteAccountAsk(deleteAccountToken);
                            }
                            return false;
                        }
                    });
                }
                return handled;
            }
        });
    }

    private void deleteAccountAsk(final String token){
        // Local copy of the application context for the dialog and HTTP callbacks, which may run
        // after the fragment has detached.
        final Context context = this.context;
        DialogInterface.OnClickListener deleteAccountDo = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                //send the deletion command
                loader.getHttpDataTask("/deleteMyAccount.php?token=" + token, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        final String res = msg.getData().getString("result");
                        Log.i("Settings", "deleteMyAccount.php response [%s]", res);
                        String response = loader.getJsonValue(res, "response");
                        // Only an exact "OK" counts as deleted: the user is signed out of
                        // Firebase, auto login is turned off and SIP is stopped before the screen
                        // closes.
                        if("OK".equals(response)){
                            FirebaseAuth.getInstance().signOut();
                            Prefs.setAutoLogin(context, false);
                            SipManager.getInstance().stopSipHighLevel(context);
                            // The callback can arrive after the fragment has detached, when
                            // getActivity would return null, hence the isAdded check.
                            if(isAdded())//if we are still in the activity
                               getActivity().finish();
                        }
                        else {
                            // Any other reply, including an empty one, is shown as a raw toast
                            // when the fragment is still attached.
                            if(!MainActivity.isQuitted && isAdded()){
                                Toast.makeText(getActivity(), res, Toast.LENGTH_SHORT).show();
                            }
                        }
                        return false;
                    }
                });

            }
        };
        // No dialog is built once MainActivity.isQuitted is set, so the deletion request is never
        // sent in that case.
        if(!MainActivity.isQuitted) {
            new AlertDialog.Builder(getActivity())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.delete_account))
                    .setMessage(getString(R.string.delete_account_ask))
                    .setPositiveButton(android.R.string.ok, deleteAccountDo)
                    .setNegativeButton(android.R.string.cancel, null).show();
        }
    }

    /**
     * Example: ("chatwithme", "2") with showOnMap read as true gives
     * "/updatePrivacySettings.php?chatwithme=2&location=1", while ("location", "0") gives
     * "/updatePrivacySettings.php?location=0" with nothing added.
     */
    private void sendPrivacyPrefToServer(String param, String value){
        // Lazily created because this can be reached even if onCreate has not made the loader.
        if(loader == null)
            loader = new HttpLoader();
        String url = String.format(Locale.US, "/updatePrivacySettings.php?%s=%s", param, value);

        // settings other than location also carry the current location setting
        if(!"location".equals(param)) {
            String locStr;
            try {
                // showOnMap is a ListPreference, so it may be stored as a string; if reading it as
                // a boolean throws, the stored string is used instead, with "1" as the default.
                boolean loc = Prefs.getPrefBoolean(context, "showOnMap", true);
                if (loc) locStr = "1"; else locStr = "0";
            }
            catch (Exception e){locStr = Prefs.getPrefString(context, "showOnMap", "1");}
            url += String.format(Locale.US,"&location=%s", locStr);
        }

        // The request is handed to RetryManager as a BasicRetryTaskWithToast, and this method
        // returns without waiting for the result.
        RetryManager.getInstance().sendOrRetry(new BasicRetryTaskWithToast(context, url));
    }
}
