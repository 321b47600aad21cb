/*
 * Dialog that asks for the old password and the new password twice, checks the new one locally,
 * then sends both to the server on a background task. onCreateDialog sets up the loader, the
 * context and the three fields, and the task reads all of them, so the task can only start from
 * the dialog's OK button. On success the task closes the dialog, saves the new password in Prefs
 * and shows a confirmation toast. Any error string from the server or the HTTP status is shown as
 * a toast instead.
 */
package com.galroro.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galroro.Prefs;
import com.galroro.manager.HttpLoader;
import com.galroro.util.Log;
import com.galroro.util.Utils;
import com.galroro.util.GalroroTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.Locale;

public class ChangePasswordFragment extends DialogFragment {

    /**
     * Created in onCreateDialog and used by ChangePasswordTask for the POST and for the status
     * code of that request.
     */
    private HttpLoader loader;
    private EditText oldPw;
    private EditText newPw;
    private EditText newPw2;
    /**
     * The application context, not the activity, so that the toasts and the Prefs write in
     * onPostExecute do not depend on the dialog's activity.
     */
    private Context context;

    public ChangePasswordFragment() {
    }

    public static ChangePasswordFragment newInstance() {
        ChangePasswordFragment f = new ChangePasswordFragment();

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View layout = getActivity().getLayoutInflater().inflate(2130903082, null, false);
        loader = new HttpLoader();
        context = getActivity().getApplicationContext();

        oldPw = (EditText) layout.findViewById(2131689757);
        newPw = (EditText) layout.findViewById(2131689758);
        newPw2 = (EditText) layout.findViewById(2131689759);

        Dialog d = new AlertDialog.Builder(getActivity())
                .setIcon(2130838591)
                .setTitle(2131230833)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // With the standard AlertDialog button, the dialog closes after this handler
                    // returns, whichever branch runs, so a validation alert appears after the form
                    // has already gone.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String newPasswordString = newPw.getText().toString();
                        String confirmNewPasswordString = newPw2.getText().toString();

                        // The checks run in order and only the first failure is reported; the
                        // empty-length branch is reached only when Utils.isValidPassword accepts
                        // an empty string.
                        if (!Utils.isValidPassword(newPasswordString)) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(getString(2131230869))
                                    .setMessage(getString(2131231120))
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();
                        }else if (!newPasswordString.equals(confirmNewPasswordString)){
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(getString(2131230869))
                                    .setMessage(getString(2131231174))
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();
                        }else if (newPasswordString.length()==0){
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(getString(2131230869))
                                    .setMessage(getString(2131231112))
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();
                        }else {
                            // The argument order matters: the new password goes first and the old
                            // one second, which match params[0] and params[1] in doInBackground.
                            // The old password is not checked locally.
                            new ChangePasswordTask().execute(newPasswordString, oldPw.getText().toString());
                        }
                    }
                })
                .create();
        return d;
    }

    private class ChangePasswordTask extends GalroroTask<String, Void, String> {
        /**
         * Saved in the background step so that onPostExecute can store it once the server accepts
         * the change.
         */
        private String newPasswordString;
        @Override protected void onPreExecute() {
        }

        @Override protected String doInBackground(String... params) {
            newPasswordString = params[0];
            // The server changes the password only when the old one matches.
            ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
            data.add(new BasicNameValuePair("pass", params[0]));
            data.add(new BasicNameValuePair("oldpass", params[1]));
            String respJson = loader.postDataStr("/changePassword.php", data, true);
            Log.i("ChangePassword", "changePw returns:>%s<", respJson);
            // Read right after the POST, so it belongs to this request.
            int sc = loader.getLastStatusCode();
            // A non-positive code skips this branch and falls through to the body check. For
            // example, 403 gives "403 response". Locale.US keeps the digits in ASCII.
            if (sc > 0 && sc != 200) // if there was an error
                return String.format(Locale.US, "%d response", sc);
            // An empty string means success; any other text is an error message for onPostExecute.
            return Utils.checkResponseError(getActivity(), respJson);
        }

        @Override protected void onPostExecute(String result) {
            // Any non-empty result counts as failure, and in that case the dialog and the saved
            // password stay unchanged.
            if (!result.equals("")) // if there was an error
                // display toast
                Toast.makeText(context, context.getString(2131230869) + ": " + result, Toast.LENGTH_LONG).show();
            else {
                // The saved password is replaced only on this success path, so a failed change
                // keeps the old stored value.
                ChangePasswordFragment.this.dismiss();
                // store new password
                Prefs.storePrefString(context, Prefs.SAVED_PASS, newPasswordString);
                // display toast
                Toast.makeText(context, context.getString(2131231179), Toast.LENGTH_LONG).show();
            }
        }
    }

}
