/*
 * Shows one user's profile and locks the screen to the orientation it opened in. From it the
 * viewer can open the avatar full size, send a friend request or call, start a chat, remove the
 * friend or blacklist them. The target id comes from the launching intent's "userId" extra, or is
 * UserManager.MY_ID when there are no extras. A LoadProfileTask first fetches the user record and
 * publishes it so the title, avatar and action button fill in early, then queries the full profile
 * for the data fragment before the gallery fragment fetches pictures. The friend field, set by
 * that task, gates the avatar and call clicks until loading succeeds.
 */
package com.galroro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.galroro.classes.CityCountry;
import com.galroro.classes.Person;
import com.galroro.fragment.ProfileDataFragment;
import com.galroro.fragment.ProfileGalleryFragment;
import com.galroro.manager.UserManager;
import com.galroro.util.Utils;
import com.galroro.widget.SinglePhotoDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

/**
 * @see com.galroro.manager.UserManager
 */
public class ProfileViewActivity extends GalroroActionBarActivity {

    private HashMap<String, ArrayList<String>> sortedProfileFieldOptions;
    private TextView action_btn;
    private ImageView avatar;
    /**
     * Loaded user; null until LoadProfileTask finds the record, and checked before showing the
     * avatar or calling.
     */
    Person friend;
    /**
     * Id of the profile being shown, used for loading, friend actions, chat and the menu dialogs.
     */
    private String userId;

    private LoadProfileTask loadProfileTask;
    private ProfileGalleryFragment galleryFragment;
    private ProfileDataFragment dataFragment;
    Utils utils;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pins the activity to the orientation it started in while still letting the sensor flip
        // it 180 degrees, so turning the device between portrait and landscape does not change the
        // layout.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @Override
    protected int getViewLayoutId() {
        return R.layout.activity_view_profile;
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        // With no extras at all UserManager.MY_ID is used; with extras present the "userId" string
        // is taken as is.
        if (getIntent().getExtras() != null) {
            userId = getIntent().getExtras().getString("userId");
        } else {
            userId = UserManager.MY_ID;
        }
    }

    @Override
    protected void initControls() {
        super.initControls();

        utils = new Utils();

        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        avatar = (ImageView) findViewById(R.id.image);
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until the profile task has set friend there is no avatar name to show, so the
                // user is asked to reopen instead.
                if (friend == null) {
                    Toast.makeText(ProfileViewActivity.this, "User not loaded, please reopen this profile.", Toast.LENGTH_SHORT).show();
                } else {
                    SinglePhotoDialog frag = new SinglePhotoDialog();
                    Bundle args = new Bundle();
                    args.putString("photo", friend.getAvatar());
                    frag.setArguments(args);
                    frag.show(getSupportFragmentManager(), null);
                }
            }
        });
        // Fragments are first looked up by tag so that ones the fragment manager restored after
        // recreation are reused rather than added again over the same container.
        if (galleryFragment == null) {
            galleryFragment = (ProfileGalleryFragment) getSupportFragmentManager().findFragmentByTag("gallery");
            if (galleryFragment == null) {
                galleryFragment = new ProfileGalleryFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.gallery, galleryFragment, "gallery").commit();
            }
        }

        if (dataFragment == null) {
            dataFragment = (ProfileDataFragment) getSupportFragmentManager().findFragmentByTag("data");
            if (dataFragment == null) {
                dataFragment = new ProfileDataFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.data, dataFragment, "data").commit();
            }
        }
        // Action  button.
        action_btn = (TextView) findViewById(R.id.call_btn);
        action_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's current label picks the action. updateBasicInfo sets the
                // add-to-friend text for non-friends or blocked users, and any other label,
                // including the layout's initial one, means call. For example, a friend who is not
                // blocked shows the call label, so a tap reaches callToUser.
                String textBtn = action_btn.getText().toString();
                if (textBtn.equals(getResources().getString(R.string.addToFriend))) {
                    um.addFriend(userId, getString(R.string.addToFriendQuoted), new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            Toast.makeText(getApplicationContext(), R.string.friendRequestSent, Toast.LENGTH_SHORT)
                                    .show();
                            return false;
                        }
                    });
                }
                else {
                    // Calling needs the loaded Person; taps before loading finishes do nothing.
                    if (friend != null) {
                        utils.callToUser(ProfileViewActivity.this, friend);
                    }
                }
            }
        });
        TextView chat = (TextView) findViewById(R.id.viewAll);
        chat.setText(R.string.chat);
        chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Chat opens by id alone, so it works even before the profile has loaded.
                Utils.showChat(ProfileViewActivity.this, userId);
            }
        });
    }

    @Override
    protected void initData() {
        super.initData();
        loadProfileTask = new LoadProfileTask();
        loadProfileTask.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling with interruption stops a running load, and AsyncTask then skips
        // onPostExecute, so the fragments are not touched after the activity is gone.
        if (null != loadProfileTask) {
            if (!loadProfileTask.isCancelled()) {
                loadProfileTask.cancel(true);
            }
        }
    }

    /**
     * Fills the quick header from the basic user record. It stores the person, loads the 600px
     * avatar variant (for avatar "a.jpg" the URL is the server plus "/avatars/600px_a.jpg") with a
     * placeholder meanwhile, and sets the title to the name.
     */
    private void updateBasicInfo(Person person, CityCountry cc) {
        friend = person;
        Picasso.with(this)
                .load(com.galroro.manager.HttpLoader.getServer() + "/avatars/600px_" + person.getAvatar())
                .placeholder(R.drawable.ic_no_avatar_cropped)
                .into(avatar);

        getSupportActionBar().setTitle(person.getName());

        // Non-friends and blocked users get the add-to-friend label, which the action button's
        // click handler compares against.
        action_btn.setText(person.isFriendNotBlocked() ? R.string.call : R.string.addToFriend);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_profile_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_remove_from_friends: {
                // Both removal items confirm first, taking the name from UserManager by id as the
                // dialog title and message argument. Cancel just dismisses; OK sends the request
                // and the screen closes when its callback runs.
                final String friendName = UserManager.getInstance().getUserNameById(userId);
                new AlertDialog.Builder(this)

                        .setIcon(R.drawable.ic_dialog_warning)
                        .setTitle(friendName)
                        .setMessage(String.format(getString(R.string.actionRemoveFriendPopup), friendName))
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UserManager.getInstance().delFriend(userId, new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message msg) {
                                        finish();
                                        return false;
                                    }
                                });
                            }
                        }).show();
            }
            break;
            // Blacklisting follows the same confirm, send, then finish-on-callback sequence.
            case R.id.action_blacklist_user: {
                final String name = UserManager.getInstance().getUserNameById(userId);
                new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_dialog_warning)
                        .setTitle(name)
                        .setMessage(String.format(getString(R.string.actionBlacklistPopup), name))
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UserManager.getInstance().blacklistUser(userId, new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message msg) {
                                        finish();
                                        return false;
                                    }
                                });
                            }
                        }).show();
            }
            break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;

        }
        return handled;
    }

    /**
     * Loads in two stages: the basic user is published as progress for the header, then the full
     * profile response is returned for the data fragment. Progress carries no bitmaps;
     * onProgressUpdate reads target and cc from the task's fields instead.
     */
    private class LoadProfileTask extends AsyncTask<String, Bitmap, String> {

        private Person target;
        private CityCountry cc;

        @Override
        protected String doInBackground(String... args) {
            // If the user is not found the header update is skipped, but the profile query still
            // runs.
            target = um.getUserById(userId);
            if (target != null) {
                friend = target;
                // Turns the user's coordinates into a city and country before publishing.
                cc = Utils.getCityCountry(ProfileViewActivity.this, target.getLat(), target.getLon(), "");
                publishProgress();
            }

            // The raw profile response becomes the task result; the sorted field options are
            // stored on the activity alongside it.
            String response = um.queryProfile(userId);
            sortedProfileFieldOptions = um.sortProfileOptions();
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            // Skips everything when the data fragment is missing or not attached, since building
            // rows needs it in place.
            if (dataFragment == null || !dataFragment.isAdded()) return;

            try {
                // R.id.categoryName serves as the name view for both the main row layout and the
                // category row layout; the last argument is 0.
                dataFragment.createProfileRows(response,
                        dataFragment.profileCategories,
                        R.layout.main_profile_row,
                        R.id.categoryName,
                        R.id.categoryValue,
                        R.layout.row_category,
                        R.id.categoryName,
                        R.id.categoryRowValue,
                        0);
            } catch (JSONException e) {
                // A malformed response is logged and reported, and the steps below still run on
                // whatever rows exist, so the gallery is still fetched.
                e.printStackTrace();
                Toast.makeText(ProfileViewActivity.this, "Profile could not be loaded, please reopen this profile.", Toast.LENGTH_SHORT).show();
            }

            // Copies each loaded value into initialData as a separate String, keeping a snapshot
            // of the profile as loaded.
            for (String key : dataFragment.profileData.keySet()) {
                dataFragment.initialData.put(key, new String(dataFragment.profileData.get(key)));
            }

            galleryFragment.fetchUserGalleryAndInterest();
        }

        @Override
        protected void onProgressUpdate(Bitmap... img) {
            // Runs on the main thread, so the header views can be changed here.
            updateBasicInfo(target, cc);
        }
    }
}
