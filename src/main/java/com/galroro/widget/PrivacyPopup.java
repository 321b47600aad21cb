/*
 * Shows one contact's privacy toggles in a dialog and saves them. onCreateDialog builds an
 * untitled, fullscreen, transparent dialog, looks up the Person for the "userId" argument through
 * the UserManager singleton, then initControls fills the checkboxes from that person's local flags
 * and wires every button. Accept writes the boxes back as "1"/"0" strings, updates the cache,
 * posts the settings with updatePerUserPrivacyTask and closes; two further buttons confirm through
 * an AlertDialog and then ask UserManager to remove or blacklist the person. Checkbox listeners
 * keep "hide completely" and the three see options from both being checked.
 */
package com.galroro.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.galroro.classes.Person;
import com.galroro.manager.HttpLoader;
import com.galroro.manager.UserManager;
import com.galroro.util.Log;
import com.galroro.util.Utils;
import com.galroro.util.GalroroTask;
import com.yalantis.ucrop.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PrivacyPopup extends DialogFragment {
    private View longClickDialogView;
    /**
     * Passed as completion callbacks to UserManager.delFriend and UserManager.blacklistUser.
     */
    private Handler.Callback unblacklistHandler, blacklistHandler;

    /**
     * Set only when the arguments carry a "userId"; initControls reads it without a null check, so
     * the fragment must be created with a userId that UserManager resolves.
     */
    private Person currentPerson;
    private HttpLoader loader;
    private UserManager um;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        Dialog dialog = new Dialog(getActivity());
        // Window features must be requested before setContentView, which is why this comes first.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.popup_subprivacy);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        um = UserManager.getInstance();
        loader = new HttpLoader();

        Bundle arg = getArguments();
        if(arg != null) {
            String mUserId = arg.getString("userId");
            if(mUserId != null){
                currentPerson = um.getUserById(mUserId);
            }
        }
        // Runs last because it needs the dialog's content view, um, loader and currentPerson.
        initControls(dialog);
        return dialog;
    }

    private void initControls(final Dialog dialog){
        longClickDialogView = getView();
        ImageView avatar = (ImageView) dialog.findViewById(R.id.avatar);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        final TextView longClickAccept = (TextView) dialog.findViewById(R.id.long_click_accept);
        TextView longClickDeny = (TextView) dialog.findViewById(R.id.long_click_deny);

        final CheckBox seeCity = (CheckBox) dialog.findViewById(R.id.see_city_checkbox);
        final CheckBox seeMap = (CheckBox) dialog.findViewById(R.id.see_map_checkbox);
        final CheckBox seeDistance = (CheckBox) dialog.findViewById(R.id.see_distance_checkbox);
        final CheckBox hideCompletely = (CheckBox) dialog.findViewById(R.id.hide_completely_checkbox);
        final CheckBox pushBarks = (CheckBox) dialog.findViewById(R.id.push_barks_checkbox);
        final CheckBox blockBarks = (CheckBox) dialog.findViewById(R.id.block_barks_checkbox);
        final CheckBox alertNearby = (CheckBox) dialog.findViewById(R.id.alert_nearby_checkbox);

        longClickAccept.setText(longClickAccept.getText().toString().toUpperCase());
        longClickDeny.setText(longClickDeny.getText().toString().toUpperCase());

        // The getters return booleans while the setters used on accept take "1"/"0" strings. These
        // boxes are filled before any change listener is attached, so loading saved state cannot
        // trigger the exclusivity rules below and alter it.
        seeCity.setChecked(currentPerson.getHidecityLocal());
        seeMap.setChecked(currentPerson.getHidemapLocal());
        seeDistance.setChecked(currentPerson.getHidedistLocal());

        hideCompletely.setChecked(currentPerson.getHideallLocal());
        pushBarks.setChecked(currentPerson.getPushBarksLocal());
        blockBarks.setChecked(currentPerson.getBlockBarksLocal());
        // getAlertNearby is a string; only exactly "1" checks the box.
        alertNearby.setChecked(currentPerson.getAlertNearby().equals("1"));

        // Loads the large avatar variant: an avatar of "a.jpg" becomes server +
        // "/avatars/big_a.jpg", with default_avatar shown until it arrives.
        Picasso.with(getActivity()).load(HttpLoader.getServer() + "/avatars/big_" + currentPerson.getAvatar())
                .placeholder(R.drawable.default_avatar).into(avatar);
        title.setText(currentPerson.getName());

        longClickAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Person person = currentPerson;
                if (person != null) {
                    // Each box maps to "1" when checked and "0" otherwise.
                    person.setHidecityLocal(seeCity.isChecked() ? "1" : "0");
                    person.setHidedistLocal(seeDistance.isChecked() ? "1" : "0");
                    person.setHidemapLocal(seeMap.isChecked() ? "1" : "0");

                    person.setHideallLocal(hideCompletely.isChecked() ? "1" : "0");
                    person.setPushBarksLocal(pushBarks.isChecked() ? "1" : "0");
                    person.setBlockBarksLocal(blockBarks.isChecked() ? "1" : "0");
                    person.setAlertNearby(alertNearby.isChecked() ? "1" : "0");

                    // The request runs in the background while the cache is updated right away, so
                    // the local state does not wait for or depend on the server response.
                    new updatePerUserPrivacyTask(getActivity()).execute(person);
                    um.putPrivacyToCache(person);

                    // Turning alert-nearby off also removes this person from the alerted list;
                    // turning it on adds nothing here.
                    if(!"1".equals(person.getAlertNearby())) {
                        um.removePersonFromAlerted(getActivity(), person.getId());
                    }
                    dismiss();
                }
            }
        });
        longClickDeny.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        //hide completely
        hideCompletely.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking hide completely unchecks the three see boxes. Each of those setChecked
                // calls fires the shared listener below with false, which does nothing, so the two
                // rules never bounce back and forth.
                if (isChecked) {
                    seeCity.setChecked(false);
                    seeMap.setChecked(false);
                    seeDistance.setChecked(false);
                }
            }
        });

        //see city, map, distance
        CompoundButton.OnCheckedChangeListener seeOnCheckedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The reverse rule: checking city, map or distance clears hide completely,
                    // whose own listener then sees false and leaves the others alone.
                    if (isChecked) {
                        hideCompletely.setChecked(false);
                    }
                }
            };
        seeCity.setOnCheckedChangeListener(seeOnCheckedChangeListener);
        seeMap.setOnCheckedChangeListener(seeOnCheckedChangeListener);
        seeDistance.setOnCheckedChangeListener(seeOnCheckedChangeListener);


        LinearLayout seeCityPanel = (LinearLayout) dialog.findViewById(R.id.see_city_panel);
        LinearLayout seeMapPanel = (LinearLayout) dialog.findViewById(R.id.see_map_panel);
        LinearLayout seeDistancePanel = (LinearLayout) dialog.findViewById(R.id.see_distance_panel);
        LinearLayout hideCompletelyPanel = (LinearLayout) dialog.findViewById(R.id.hide_completely_panel);
        LinearLayout pushBarksPanel = (LinearLayout) dialog.findViewById(R.id.push_barks_panel);
        LinearLayout blockBarksPanel = (LinearLayout) dialog.findViewById(R.id.block_barks_panel);

        // Tapping a whole panel toggles its checkbox
        seeCityPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going through setChecked means panel taps trigger the same exclusivity listeners
                // as direct checkbox taps.
                seeCity.setChecked(!seeCity.isChecked());
            }
        });

        seeMapPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seeMap.setChecked(!seeMap.isChecked());
            }
        });

        seeDistancePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seeDistance.setChecked(!seeDistance.isChecked());
            }
        });

        hideCompletelyPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCompletely.setChecked(!hideCompletely.isChecked());
            }
        });
        pushBarksPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushBarks.setChecked(!pushBarks.isChecked());
            }
        });
        blockBarksPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                blockBarks.setChecked(!blockBarks.isChecked());
            }
        });

        // Asks for confirmation with the person's name in the message; Yes calls delFriend with
        // unblacklistHandler and closes this fragment, while Cancel only closes the alert.
        final View unblacklistButton = dialog.findViewById(R.id.unblacklist_button);
        unblacklistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Person person = currentPerson;
                if (person != null) {
                    // Locale.US keeps the formatting of the message independent of the device
                    // locale.
                    new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.action_privacy_settings))
                            .setMessage(String.format(Locale.US, getString(R.string.msg_delete_friend), person.getName()))
                            .setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    um.delFriend(person.getId(), unblacklistHandler);
                                    dismiss();
                                }
                            })
                            .setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                }
            }
        });

        // Same confirmation flow as above, but Yes blacklists the person through blacklistUser
        // with blacklistHandler.
        final View blacklistButton = dialog.findViewById(R.id.blacklist_button);
        blacklistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Person person = currentPerson;
                if (person != null) {
                    new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.action_privacy_settings))
                            .setMessage(String.format(Locale.US, getString(R.string.msg_confirm_block), person.getName()))
                            .setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    um.blacklistUser(person.getId(), blacklistHandler);
                                    dismiss();
                                }
                            })
                            .setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                }
            }
        });
    }

    /**
     * Posts one person's privacy flags to the server and reports the outcome. execute must be
     * given one Person; only params[0] is read.
     */
    private class updatePerUserPrivacyTask extends GalroroTask<Person, Void, String> {
        /**
         * Activity captured when the task is created, used for the toast once the response
         * arrives.
         */
        Context context;

        updatePerUserPrivacyTask(Context c) {
            this.context = c;
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onPostExecute(String resp) {
            // Shows a toast derived from the JSON response text through Utils, then logs the raw
            // response.
            Utils.toastFromJsonResponse(context, loader, resp);
            Log.i("DEBUG", "perFriendPrivacySettings result:" + resp);
        }

        @Override
        protected String doInBackground(Person... params) {
            // Path relative to the loader's server; the string returned by postDataStr becomes
            // resp in onPostExecute.
            String url = "/perFriendPrivacySettings.php";

            List<NameValuePair> postParams = new ArrayList<>(5);
            Person p = params[0];

            // Sends the friend id plus six flags from the Str getters; the alert-nearby choice is
            // not part of this request and is handled locally by the accept handler.
            postParams.add(new BasicNameValuePair("friendid", p.getId()));
            postParams.add(new BasicNameValuePair("hidecity", p.getHidecityLocalStr()));
            postParams.add(new BasicNameValuePair("hidedist", p.getHidedistLocalStr()));
            postParams.add(new BasicNameValuePair("hidemap", p.getHidemapLocalStr()));
            postParams.add(new BasicNameValuePair("hideall", p.getHideallLocalStr()));
            postParams.add(new BasicNameValuePair("blockbarks", p.getBlockBarksLocalStr()));
            postParams.add(new BasicNameValuePair("pushbarks", p.getPushBarksLocalStr()));

            return loader.postDataStr(url, postParams, true);
        }
    }

}
