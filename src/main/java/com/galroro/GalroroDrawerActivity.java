/*
 * Adds a MaterialDrawer navigation drawer and account header on top of the action-bar base
 * activity. initControls builds the header and the drawer items, pairing the resource title and
 * icon arrays by index with itemActivities. It wires a drawer toggle to the toolbar and starts a
 * background task that loads the current user and adds the header profile when it finishes.
 * Between onStart and onStop a local broadcast receiver listens on six actions and routes their
 * int codes to a profile refresh, an avatar update, finishing, or badge updates. Picking another
 * activity's item starts it and finishes this one; picking the current activity's item just
 * toggles the drawer.
 */
package com.galroro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.mikepenz.materialdrawer.util.AbstractDrawerImageLoader;
import com.mikepenz.materialdrawer.util.DrawerImageLoader;
import com.squareup.picasso.Picasso;
import com.galroro.classes.Person;
import com.galroro.imagecache.ImageCache;
import com.galroro.manager.UserManager;
import com.galroro.util.Log;
import com.galroro.util.GalroroProfiler;
import com.galroro.util.GalroroTask;

import java.util.ArrayList;

public class GalroroDrawerActivity extends GalroroActionBarActivity {


    public Drawer drawer;
    protected ActionBarDrawerToggle mDrawerToggle;
    private AccountHeader headerResult;
    private ProfileDrawerItem profile;
    /**
     * Entry i is the target of drawer item i, so this order must match R.array.list_item_titles
     * and list_item_icons. With eight entries, more than eight titles would throw
     * ArrayIndexOutOfBoundsException in initControls.
     */
    private Class[] itemActivities = new Class[]{FaceplayActivity.class, FriendActivity.class, MessagesActivity.class, ActivitiesActivity.class, SearchResultActivity.class,SettingsCompatActivity.class, LocalChatActivity.class, OffersActivity.class};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The receiver is registered here and unregistered in onStop, so broadcasts sent while the
        // activity is stopped are not seen.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("app_action");
        intentFilter.addAction("location_action");
        intentFilter.addAction("visitor_action");
        intentFilter.addAction("chat_action");
        intentFilter.addAction("local_chat_action");
        intentFilter.addAction("userinfo_action");

        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        // Unregistered before super.onStop, mirroring the registration after super.onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);

        super.onStop();
    }

    @Override
    protected void initControls() {

        super.initControls();
        GalroroProfiler profiler = new GalroroProfiler();
        profiler.startProfiling("Drawer");
        profiler.showProfileTime("Start view creation");

        // Both the selection-view listener and the profile listener open ProfileEditActivity
        // unless the running subclass already is that activity, then close the drawer. Returning
        // true marks the click as handled.
        headerResult = new AccountHeaderBuilder().withActivity(this)
                .withHeaderBackground(R.drawable.drawer_back)
                .withProfileImagesClickable(true)
                .withCloseDrawerOnProfileListClick(false)
                .withOnlyMainProfileImageVisible(true)
                .withSelectionListEnabled(false)
                .withOnAccountHeaderSelectionViewClickListener((view, iProfile) -> {

                    // getClass() is the runtime subclass, so this compares the actual screen with
                    // ProfileEditActivity by simple name.
                    if (!getClass().getSimpleName().equals(ProfileEditActivity.class.getSimpleName())) {
                        Intent intent = new Intent(this, ProfileEditActivity.class);
                        startActivity(intent);
                    }

                    drawer.closeDrawer();
                    return true;
                })
                .withOnAccountHeaderListener((view, iProfile, currentProfile) -> {
                    if (!getClass().getSimpleName().equals(ProfileEditActivity.class.getSimpleName())) {
                        Intent intent = new Intent(this, ProfileEditActivity.class);
                        startActivity(intent);
                    }
                    drawer.closeDrawer();
                    return true;
                })
                .build();

        String[] drawerTitles = getResources().getStringArray(R.array.list_item_titles);
        // The TypedArray is recycled right after the loop; getResourceId falls back to 0 (no icon)
        // for an index the icon array lacks.
        TypedArray drawerIcons = getResources().obtainTypedArray(R.array.list_item_icons);
        ArrayList<IDrawerItem> drawerItems = new ArrayList<>();
        for (int i = 0; i < drawerTitles.length; i++) {
            // The identifier is the index i, and items are not selectable, so no item stays
            // highlighted. The tag carries the target class name.
            drawerItems.add(new PrimaryDrawerItem().withIcon(drawerIcons.getResourceId(i, 0)).withName(drawerTitles[i]).withIdentifier(i).withSelectable(false).withTag(itemActivities[i].getName()));
        }
        drawerIcons.recycle();

        // withSelectedItem(-1) starts with no item selected.
        drawer = new DrawerBuilder().withActivity(this).withTranslucentStatusBar(true).withToolbar((Toolbar) findViewById(R.id.toolbar)).withAccountHeader(headerResult).withDrawerItems(drawerItems).withActionBarDrawerToggle(true).withActionBarDrawerToggleAnimated(true).withSelectedItem(-1).withOnDrawerItemClickListener((view, position, drawerItem) -> {

            // position counts the account header, so items start at 1
            Class itemActivity = itemActivities[position - 1];
            // Example: position 1 maps to itemActivities[0], FaceplayActivity. If that differs
            // from the current class, the drawer closes, that activity starts and this one
            // finishes, so drawer screens replace each other instead of piling up on the back
            // stack.
            if (!itemActivity.getSimpleName().equals(getClass().getSimpleName())) {
                Log.d("Drawer", "Showing activity pos " + (position));
                drawer.closeDrawer();
                Intent intent = new Intent(this, itemActivity);
                startActivity(intent);
                finish();
            } else {
                if (drawer.isDrawerOpen()) {
                    drawer.closeDrawer();
                } else {
                    drawer.openDrawer();
                }
            }

            return true;
        }).build();

        // init is called on the class rather than on this drawer, so the loader it installs is
        // used by the drawer library as a whole. Each initControls call installs it again.
        DrawerImageLoader.init(new AbstractDrawerImageLoader() {

            @Override
            public void set(ImageView imageView, Uri uri, Drawable placeholder) {
                super.set(imageView, uri, placeholder);
                // Picasso loads the profile URL with the default avatar as placeholder. cancel()
                // stops the pending request when the library recycles the view.
                Picasso.with(imageView.getContext()).load(uri).placeholder(R.drawable.ic_default_avatar_70).into(imageView);
            }

            @Override
            public void cancel(ImageView imageView) {
                Picasso.with(imageView.getContext()).cancelRequest(imageView);
            }

            @Override
            public Drawable placeholder(Context ctx) {
                return super.placeholder(ctx);
            }

            @Override
            public Drawable placeholder(Context ctx, String tag) {
                return super.placeholder(ctx, tag);
            }

        });

        // The toggle is bound to the drawer's layout. Its navigation click opens or closes the
        // drawer, and syncState draws the indicator in its current state.
        mDrawerToggle = new ActionBarDrawerToggle(this, drawer.getDrawerLayout(), R.string.material_drawer_open, R.string.material_drawer_close);
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerToggle.setToolbarNavigationClickListener((v) -> {
            if (drawer.isDrawerOpen()) {
                drawer.closeDrawer();
            } else {
                drawer.openDrawer();
            }
        });
        mDrawerToggle.syncState();

        new GalroroTask<String, Void, Person>() {

            @Override
            protected Person doInBackground(String... params) {
                // If MY_ID is empty or the user is not cached, the user is read from the saved
                // login JSON through Gson. If no JSON is saved, getSelf is used as in the normal
                // path.
                if (TextUtils.isEmpty(UserManager.MY_ID) || UserManager.getInstance().getCachedUserById(UserManager.MY_ID) == null) {
                    String prevLoginJson = Prefs.getLoginJsonFromPrefferences(getApplicationContext());
                    if (!TextUtils.isEmpty(prevLoginJson)) {
                        return new Gson().fromJson(prevLoginJson, Person.class);
                    }
                }

                return UserManager.getInstance().getSelf();
            }

            @Override
            protected void onPostExecute(Person self) {
                if (self != null) {
                    // URL example: avaId "a.jpg" gives server + "/avatars/big_a.jpg", an id
                    // already containing "big_" is appended unchanged, and a null id leaves just
                    // server + "/avatars/".
                    String avaId = UserManager.getInstance().getMyAvatar(GalroroDrawerActivity.this);
                    String url = com.galroro.manager.HttpLoader.getServer() + "/avatars/";
                    if (avaId != null) {
                        if (!avaId.contains("big_")) {
                            url += "big_";
                        }
                        url += avaId;
                    }

                    SharedPreferences startPrefs = getSharedPreferences("com.galroro.holo_preferences", Context.MODE_PRIVATE);
                    // The saved login string is shown as the header's email line, or an empty
                    // string if none is stored.
                    String login = startPrefs.getString(Prefs.SAVED_LOGIN, "");
                    profile = new ProfileDrawerItem().withIcon(url).withName(self.getName()).withEmail(login);

                    // profile is assigned only here. updateUserInfo and updateAvatar use it, so
                    // they do nothing until this task has finished.
                    headerResult.addProfiles(profile);


                } else {
                    // With no user, the warning is logged and profile stays null, so later avatar
                    // and user-info updates return early.
                    FirebaseCrash.logcat(android.util.Log.WARN, "Drawer", "Failure on retrieving user settings.");
                }

            }

        }.execute();

        // Called right after the task is started, without waiting for it to finish.
        updateVisitorBadge();
        updateMessageBadge();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public void updateUserInfo(Person self) {

        // Skips work after finish() and before the startup task has created profile.
        if (isFinishing() || profile == null) {
            return;
        }

        if (self != null) {
            Log.d("Drawer", "Found self in UserManager");

            if (TextUtils.isEmpty(self.getAvatar())) {
                Log.d("Drawer", "Self doesn't have avatar");
                
                headerResult.updateProfile(profile.withIcon(R.drawable.ic_default_avatar_70));
            } else {
                ImageCache cache;
                // Opens the disk cache named "avatars", and the cache key is "big_" plus the
                // user's avatar id.
                ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams(this, "avatars");
                cache = ImageCache.getInstance(getSupportFragmentManager(), params);

                String avaId = "big_" + self.getAvatar();
                Bitmap bitmap = cache.getBitmapFromDiskCache(avaId);

                // On a cache hit, only the log line runs and the header icon stays as it was; on a
                // miss, updateAvatar builds the URL from the "big_" id.
                if (bitmap != null) {
                    Log.d("Drawer", "Avatar is already in cache, showing it");

                } else {
                    updateAvatar(avaId);

                }
            }
        } else {
            Log.d("Drawer", "CANNOT FIND SELF in UserManager");
        }
    }

    private void updateAvatar(String uri) {
        if (profile == null) {
            return;
        }
        String url = com.galroro.manager.HttpLoader.getServer() + "/avatars/";
        // Ids that already contain "big_" (as passed by updateUserInfo) are used as they are;
        // others get "600px_". For example, "x.jpg" from a userinfo broadcast becomes server +
        // "/avatars/600px_x.jpg".
        if (!uri.contains("big_")) {
            url += "600px_";
        }
        url += uri;
        headerResult.updateProfile(profile.withIcon(url));
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            // Each action carries its int code in an extra keyed by the action name itself. The
            // default 0 matches no handled code, so a missing extra does nothing.
            if (actionName.equals("location_action")) {
                int action = intent.getIntExtra(actionName, 0);
                if (action == 2001) {
                    // The user is reloaded off the main thread, and updateUserInfo runs back on
                    // the main thread in onPostExecute.
                    new AsyncTask<String, Void, Person>() {

                        @Override
                        protected Person doInBackground(String... params) {
                            return UserManager.getInstance().getSelf();
                        }

                        @Override
                        protected void onPostExecute(Person self) {
                            updateUserInfo(self);
                        }

                    }.execute();
                }
            }

            if (actionName.equals("visitor_action")) {
                int action = intent.getIntExtra(actionName, 0);
                if (action == 5002) {
                    updateVisitorBadge();
                }
            }

            if (actionName.equals("chat_action")) {
                int action = intent.getIntExtra(actionName, 0);
                if (action == 1 || action == 2) {
                    updateMessageBadge();
                }
            }

            if (actionName.equals("local_chat_action")) {
                int action = intent.getIntExtra(actionName, 0);
                if (action == 9001 || action == 9002) {
                    updateLocalChatBadge();
                }
            }

            if (actionName.equals("app_action")) {
                int action = intent.getIntExtra(actionName, 0);
                switch (action) {
                    case 10001:
                        // Code 10001 on app_action closes this drawer activity.
                        finish();
                        break;
                }
            }

            if (actionName.equals("userinfo_action")) {
                int action = intent.getIntExtra(actionName, 0);
                switch (action) {
                    case 3004:
                        // The new avatar id comes in the "avatar" extra and goes through
                        // updateAvatar's prefix rule.
                        String newAvatar = intent.getStringExtra("avatar");
                        updateAvatar(newAvatar);

                        break;
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and leaves the activity only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Pass any configuration change to the drawer toggle
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    public void hideDrawer() {
        // drawer stays null until initControls has run, so both helpers check for null first.
        if (drawer != null) {
            drawer.closeDrawer();
        }
    }

    public void showDrawer() {
        if (drawer != null) {
            drawer.openDrawer();
        }
    }

    private void updateVisitorBadge() {
    }

    private void updateMessageBadge() {
    }

    private void updateLocalChatBadge() {
    }

    @Override protected void onResume() {
        super.onResume();

    }
}
