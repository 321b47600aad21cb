/*
 * Shows a dialog with a user's avatar, gender icon, status icon and city and country. Its buttons
 * open a chat, open the full profile or send a friend request. newInstance stores the user id in
 * the argument bundle and onCreate reads it back. onCreateDialog then looks the person up, fills
 * the inflated view and returns one of three dialogs: a message-only dialog when the user is
 * unknown, a chat/profile dialog for a friend who is not blocked, and an add-friend/chat/profile
 * dialog otherwise. The avatar and the place name are loaded by background tasks that fill the
 * already-built view when they finish.
 */
package com.galroro.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galroro.ChatActivity;
import com.galroro.classes.CityCountry;
import com.galroro.classes.Person;
import com.galroro.manager.HttpLoader;
import com.galroro.manager.ImageManager;
import com.galroro.manager.UserManager;
import com.galroro.util.Utils;
import com.yalantis.ucrop.R;

public class MiniProfileFragment extends DialogFragment {

    /**
     * Read from the arguments in onCreate. Every button handler uses it.
     */
    private String userId;
    private ImageView avatar;
    private ImageManager imageManager;
    /**
     * The application context rather than the activity. It is used for the image manager, the
     * place lookup and the add-friend toast.
     */
    private Context context;

    public static MiniProfileFragment newInstance(String userId) {
        MiniProfileFragment f = new MiniProfileFragment();

        // Supply input as an argument.
        Bundle args = new Bundle();
        // The framework keeps arguments when the fragment is recreated, so onCreate can always
        // read the id back.
        args.putString("userId", userId);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = getArguments().getString("userId");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(2130903173, null, false);
        context = getActivity().getApplicationContext();
        imageManager = new ImageManager(context, new HttpLoader());

        UserManager um = UserManager.getInstance();

        // If no person is found for the id, a plain dialog with only an OK button is returned and
        // the inflated view is never used.
        final Person person = um.getUserById(userId);

        if(person == null) {
            return new AlertDialog.Builder(getActivity())
                    .setIcon(2130838591)
                    .setTitle(2131230869)
                    .setMessage(2131231182)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
            ;
        }

        String nameText = person.getName();
        // The age is appended only when it is not empty. For example, a name with age "31" becomes
        // "<name>, 31".
        if (!TextUtils.isEmpty(person.getAge())) {
            nameText += ", " + person.getAge();
        }

        if (person != null) {
            avatar = (ImageView) view.findViewById(R.id.avatar);
            // The avatar field must be set before the task starts, because LoadAvatarTask writes
            // into it when it finishes.
            new LoadAvatarTask().execute(person.getAvatar());
            ImageView gender = (ImageView) view.findViewById(R.id.gender);

            // A null gender or the literal string "null" gets the unknown icon. Otherwise isFemale
            // picks between the other two icons.
            if (person.getGender() == null || "null".equals(person.getGender())) {
                gender.setImageResource(2130839654);
            } else if (person.isFemale()) {
                gender.setImageResource(2130838679);
            } else {
                gender.setImageResource(2130838680);
            }

            final TextView info = (TextView) view.findViewById(R.id.info);
            // The coordinates are turned into a place off the UI thread. onPostExecute joins city
            // and country with ", " and drops whichever part is empty. For example, only a country
            // gives just the country. A null result sets empty text.
            new AsyncTask<String, Void, com.galroro.classes.CityCountry>() {
                @Override
                protected com.galroro.classes.CityCountry doInBackground(String... strings) {
                    return Utils.getCityCountry(context, person.getLat(), person.getLon(), "");
                }

                @Override
                protected void onPostExecute(com.galroro.classes.CityCountry cc) {
                    String text = "";
                    if (cc != null) {
                        if (!TextUtils.isEmpty(cc.city))
                            text += cc.city;
                        if (!TextUtils.isEmpty(cc.country)) {
                            if (text.length() > 0)
                                text += ", ";
                            text += cc.country;
                        }
                    }
                    info.setText(text);
                }
            }.execute();

            ImageView status = (ImageView) view.findViewById(R.id.status);
            status.setImageResource(person.getStatusDrawable());

            //User is my Friend, >>Ok<< to send Message
            if (person.isFriendNotBlocked()) {
                return new AlertDialog.Builder(getActivity())
                        .setIcon(2130838591)
                        .setTitle(nameText)
                        .setView(view)
                        .setNegativeButton(2131230834, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent intent = new Intent(getActivity(), ChatActivity.class);
                                intent.putExtra("userId", userId);
                                startActivity(intent);
                            }
                        })
                        .setPositiveButton(2131230782, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Utils.viewProfile(getActivity(), userId);
                            }
                        })
                        .create()
                        ;
            }

            //User is not yet my Friend, >>Ok<< to add, always send Message
        }

        // Every other user gets a dialog themed through the wrapper context. It adds a
        // friend-request button and moves chat to the neutral button.
        ContextThemeWrapper wrapperContext = new ContextThemeWrapper(getActivity(), 2131427525);
        return new AlertDialog.Builder(wrapperContext)
                .setIcon(2130838591)
                .setTitle(nameText)
                .setView(view)
                .setNegativeButton(2131230787, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The request is sent with a string resource as its text. The callback
                        // only shows a toast through the stored application context and returns
                        // false.
                        UserManager.getInstance().addFriend(userId, getString(2131230793), new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                Toast.makeText(context, 2131230891, Toast.LENGTH_SHORT).show();
                                return false;
                            }
                        });
                    }
                })
                .setNeutralButton(2131230834, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(getActivity(), ChatActivity.class);
                        intent.putExtra("userId", userId);
                        startActivity(intent);
                        // This chat button also sets a custom activity transition, which the
                        // friend dialog's chat button does not.
                        getActivity().overridePendingTransition(2130968596, 2130968597);
                    }
                })
                .setPositiveButton(2131230782, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Utils.viewProfile(getActivity(), userId);
                    }
                })
                .create()
                ;
    }

    /**
     * Reads a stored bitmap for the avatar id in the background and shows it. It then asks the
     * image manager to load the "big_" version into the same view, which can replace the first
     * image.
     */
    private class LoadAvatarTask extends AsyncTask<String, Void, Bitmap> {
        private String avaId;
        @Override
        protected Bitmap doInBackground(String... strings) {
            // The id is kept in the task so onPostExecute can build the "big_" file name from it.
            avaId = strings[0];
            return imageManager.readPict(avaId);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            avatar.setImageBitmap(bitmap);
            imageManager.loadImageAsyncTask(avatar, "big_" + avaId, "/avatars/", true);
        }
    }
}
