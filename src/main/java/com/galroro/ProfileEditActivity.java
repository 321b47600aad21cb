/*
 * Lets the signed-in user edit their own profile: avatar, gallery photos and profile fields. On
 * creation it sets up an avatar image cache and registers a local broadcast receiver. initControls
 * attaches the gallery and data fragments and the avatar menu, and initData starts
 * LoadProfileTask, which shows cached data first and then refreshes from the server. A new avatar
 * goes from pickFromGallery (request 195, possibly after a permission request) through UCrop to
 * uploadAfterSelect. Gallery photos (request 1) go through uploadPhoto, which broadcasts
 * "gallery_action" 4001 back to this activity's receiver. Saving diffs the fragment's profileData
 * against its initialData snapshot and hands the changed pairs to SendProfileTask through
 * RetryManager.
 */
package com.galroro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.kbeanie.imagechooser.api.ChooserType;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.squareup.picasso.Picasso;
import com.galroro.classes.FieldData;
import com.galroro.classes.Person;
import com.galroro.fragment.ProfileDataFragment;
import com.galroro.fragment.ProfileGalleryFragment;
import com.galroro.fragment.SliderDialogFragment;
import com.galroro.imagecache.ImageCache;
import com.galroro.manager.Broadcasts;
import com.galroro.manager.CacheManager;
import com.galroro.manager.HttpLoader;
import com.galroro.manager.RetryManager;
import com.galroro.manager.UserManager;
import com.galroro.util.Log;
import com.galroro.util.Utils;
import com.galroro.util.GalroroTask;
import com.galroro.web.retry.SendProfileTask;
import com.galroro.widget.ImageLoaderNew;
import com.galroro.widget.SinglePhotoDialog;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Activity for create/edit profile
 *
 */
public class ProfileEditActivity extends GalroroDrawerActivity implements ImageChooserListener, SliderDialogFragment.OnSliderValueSelected, SendProfileTask.SendProfileTaskObserver{
    /**
     * Subdirectory name given to ImageCacheParams for the avatar image cache.
     */
    private static final String IMAGE_CACHE_DIR = "avatars";

    /**
     * Reassigned by uploadAfterSelect and uploadPhoto. Each upload's cancel listener unsubscribes
     * its own task, and its completion code dismisses whatever dialog this field holds at that
     * moment.
     */
    private ProgressDialog dialog;																// progress dialog, used on long runnning operation, like upload image, etc
    private ImageView avatar;																	// avatar object for user
    private ImageCache imageCache;

    /**
     * Subscriptions are kept so that a new pick, a dialog cancel or onDestroy can unsubscribe a
     * running upload.
     */
    private Subscription uploadAvatarNewTask;
    private Subscription uploadPhotoTask;

    /**
     * Read from the launching intent's "noAvatar" extra in onCreate. When true, LoadProfileTask
     * shows no dialog and a successful avatar upload finishes the activity.
     */
    private boolean noAvatar = false;															// set when the user has no avatar yet; the activity finishes after the avatar upload
    /**
     * Set when pickFromGallery had to request the storage permission, so that
     * onRequestPermissionsResult repeats the pick once the permission is granted.
     */
    private boolean needPickFromGallery = false;												// flag for pick images from gallery
    /**
     * When true after a granted permission, and no avatar pick is pending,
     * onRequestPermissionsResult starts Utils.selectImageForUpload with request code 1, whose
     * result onActivityResult routes to uploadPhoto.
     */
    public boolean needChooseForGallery = false;												// flag for pick images from gallery
    /**
     * Created in initControls. onActivityResult submits pick and capture results to it, and it
     * reports back through onImageChosen or onError.
     */
    private ImageChooserManager imageChooserManager;
    /**
     * The "New image" menu entry sets this to 0, and uploadAfterSelect uploads only when it is 0.
     */
    private int pickTarget = 0;																	// target of the picked image; 0 uploads it as avatar

    private ProfileDataFragment data;																// profile data fragment
    private ProfileGalleryFragment gallery;															// gallery fragment
    /**
     * Written by the receiver, by LoadProfileTask's background thread and by uploadPhoto's io
     * thread, and passed to the gallery fragment.
     */
    private String galleryJson;																// user gallery data from server
    /**
     * Instance used only for showCropActivity in onImageChosen.
     */
    Utils utils = new Utils();

    /**
     * Set when a gallery update arrives while the gallery fragment is not attached. Cleared once
     * an update has been applied to the fragment.
     */
    private boolean isGalleryNeedChanged = false;

    /**
     * Broadcast handler. Used for refreshing gallery data
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            // "location_action" is registered in onCreate but deliberately ignored here.
            if (actionName.equals("location_action")) {
                // location updates are not handled here
            } else if (actionName.equals("gallery_action")) {
                // The int extra "gallery_action" carries the update type and defaults to 0. Only
                // type 4001, which uploadPhoto sends, carries a "galleryJson" extra.
                int type = intent.getIntExtra("gallery_action", 0);
                if (type == 4001) {
                    galleryJson = intent.getStringExtra("galleryJson");
                    // If the fragment is not attached, the JSON is still kept in galleryJson so
                    // that it can be applied later.
                    if (gallery != null && gallery.isAdded()) {
                        gallery.updateUserGalleryView(galleryJson);
                        isGalleryNeedChanged = false;
                    } else {
                        isGalleryNeedChanged = true;
                    }
                }
            }
        }
    };

    /**
     * This method called when activity created.
     *
     * @param savedInstanceState
     *            Not used
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the layout extend behind the system bars while keeping stable insets.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // Locks the screen to the orientation it had at creation, while still allowing the sensor
        // to flip it 180 degrees.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);
        // The cache is retained through the fragment manager and is closed in onDestroy.
        imageCache = ImageCache.getInstance(getSupportFragmentManager(), cacheParams);
        noAvatar = getIntent().getBooleanExtra("noAvatar", false);

        IntentFilter filter = new IntentFilter();
        filter.addAction("location_action");
        filter.addAction("gallery_action");
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records this activity's local class name as the last one opened, with the value "0".
        Prefs.storeLastActivityInPrefferences(this, getLocalClassName(), "0");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops the Rx chains from delivering results to a destroyed activity.
        if(uploadPhotoTask != null && !uploadPhotoTask.isUnsubscribed()){
            uploadPhotoTask.unsubscribe();
        }
        if(uploadAvatarNewTask != null && !uploadAvatarNewTask.isUnsubscribed()){
            uploadAvatarNewTask.unsubscribe();
        }
        imageCache.close();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);

    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
        if(getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected int getViewLayoutId() {
        return R.layout.profile_edit_test3;
    }

    @Override
    protected void initData() {
        super.initData();

        // Loading starts once the base class calls initData. LoadProfileTask expects the fragments
        // attached in initControls.
        new LoadProfileTask(this).execute();
    }

    @Override
    public void processProfileSendResult(boolean doQuit, String toastStr){
        // Shows the result text as a short toast. A null or empty toastStr shows nothing.
        if(!TextUtils.isEmpty(toastStr)){
            Toast.makeText(getApplicationContext(), toastStr, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This method used to receive activity results
     *
     * @param requestCode
     *            The integer request code originally supplied to startActivityForResult(),
     *            allowing you to identify who this result came from.
     * @param resultCode
     *            The integer result code returned by the child activity
     *            through its setResult().
     * @param data
     *            An Intent, which can return result data to the caller
     *            (various data can be attached to Intent "extras").
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from ImageChooserManager's own requests are forwarded to it, and it calls
        // onImageChosen later. The switch below still runs for every request code.
        if (resultCode == Activity.RESULT_OK && (requestCode == ChooserType.REQUEST_PICK_PICTURE || requestCode == ChooserType.REQUEST_CAPTURE_PICTURE)) {
            imageChooserManager.submit(requestCode, data);
        }
        switch (requestCode) {
            // Request 1 comes from Utils.selectImageForUpload. Any gallery upload still running is
            // cancelled before the new one starts.
            case 1:                                     // photo picked for the gallery
                Log.e("ProfileEditActivity", "GALLERY_PICK");
                Uri selectedImage;
                if (data != null) {
                    selectedImage = data.getData();
                    if (uploadPhotoTask != null && !uploadPhotoTask.isUnsubscribed()){
                        uploadPhotoTask.unsubscribe();
                    }
                    uploadPhoto(selectedImage);
                }
                break;
            // The cropped avatar is shown at once with Picasso, then uploaded by
            // uploadAfterSelect.
            case UCrop.REQUEST_CROP:
                if (data != null) {
                    final Uri resultUri = UCrop.getOutput(data);
                    if (resultUri != null) {
                        File file = new File(resultUri.getPath());
                        Picasso.with(this).load(resultUri).into(avatar);
                        uploadAfterSelect(file);
                    }
                }
                break;
            // Request 195 comes from pickFromGallery. The picked image is cropped into
            // TempAvatar.jpg in the app cache directory, and the crop result returns as
            // UCrop.REQUEST_CROP.
            case 195:                                   // image picked for the avatar
                if (data != null) {
                    Uri selectedImageUri = data.getData();
                    if (selectedImageUri != null) {
                        final UCrop uCrop = UCrop.of(data.getData(), Uri.fromFile(new File(this.getCacheDir(), "TempAvatar.jpg")));
                        uCrop.start(this);
                        // Breaking here skips the error toast below.
                        break;
                    }
                    // Reached only when the result intent carries no URI.
                    Toast.makeText(this, "Cannot retrieve selected image", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Uploads the cropped avatar file on an io thread when pickTarget is 0, showing a cancelable
     * progress dialog. On success it updates the stored login data and the on-screen avatar.
     */
    private void uploadAfterSelect(File file){
        if (pickTarget == 0) {                                            // upload to server
            // Only one avatar upload runs at a time, so a previous one is cancelled first.
            if(uploadAvatarNewTask != null && !uploadAvatarNewTask.isUnsubscribed()){
                uploadAvatarNewTask.unsubscribe();
            }
            dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setCancelable(true);
            dialog.setMessage("Image uploading...");
            // Cancelling the dialog unsubscribes the upload.
            dialog.setOnCancelListener(di -> {
                if (uploadAvatarNewTask != null && !uploadAvatarNewTask.isUnsubscribed()){
                    uploadAvatarNewTask.unsubscribe();
                }
            });
            dialog.show();
            uploadAvatarNewTask = Observable.create(new Observable.OnSubscribe<Void>() {
                @Override
                public void call(Subscriber<? super Void> subscriber) {
                    String url = "/PM/avatarNew.php";
                    String json;
                    try {
                        // A missing file is replaced by an error string, so checkStatus fails and
                        // the error branch runs.
                        json = loader.uploadFileApache(url, file, HttpLoader.getMyId(ProfileEditActivity.this), null, "file", null);
                    } catch (FileNotFoundException e) {
                        json = getString(R.string.error_uploading_image);
                    }
                    if (loader.checkStatus(json, "success", "true")) {
                        String avatar_uri = loader.getJsonValue(json, "file");
                        // The server path is cut to a bare file name. For example,
                        // "/avatars/big_a.jpg" becomes "big_a.jpg".
                        if (avatar_uri.startsWith("/avatars/")) {
                            avatar_uri = avatar_uri.substring("/avatars/".length(), avatar_uri.length());
                        }
                        HashMap<String, String> extras = new HashMap<String, String>();
                        extras.put("avatar", avatar_uri);
                        // Other screens receive the new avatar name through local broadcast 3004,
                        // and the saved login JSON is rewritten with it.
                        Broadcasts.broadcastLocalIntent(ProfileEditActivity.this, "userinfo_action", 3004, extras);
                        Person me = um.getPersonFromLoginJson(ProfileEditActivity.this);
                        me.setAvatar(avatar_uri);
                        um.updateLoginJsonFromPerson(ProfileEditActivity.this, me);
                        StringBuilder sb = new StringBuilder();
                        sb.append(HttpLoader.getServer() + "/avatars/");
                        // Builds the display URL. "a.jpg" becomes server + "/avatars/600px_a.jpg",
                        // while "big_a.jpg" is used as is.
                        if (!avatar_uri.contains("big_")) {
                            sb.append("600px_");
                        }
                        sb.append(avatar_uri);
                        // This code runs on the io thread, so all view and dialog work is posted
                        // to the main looper.
                        new Handler(Looper.getMainLooper()).post(() -> ImageLoaderNew.loadImage(sb.toString(), avatar, imageCache));
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        });
                        subscriber.onCompleted();
                        // A user who arrived without an avatar leaves the screen once one is
                        // uploaded.
                        if (noAvatar) finish();
                    } else {
                        // On failure the server's message is shown if there is one, followed by a
                        // generic retry toast, and the dialog is closed.
                        Utils.toastFromJsonResponse(ProfileEditActivity.this,  loader, json);
                        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(
                                getApplicationContext(), "Error uploading avatar, please retry...", Toast.LENGTH_SHORT).show());
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        });
                        subscriber.onCompleted();
                    }
                }
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(o -> {

            }, throwable -> {
                // The stream emits no items, so the item callback is empty. Errors are only
                // printed.
                throwable.printStackTrace();
            });
        }
    }

    @Override
    protected void initControls() {
        super.initControls();
        // After recreation the fragments are looked up by tag first, so a second copy is not added
        // on top of the restored one.
        if (gallery == null) {
            gallery = (ProfileGalleryFragment) getSupportFragmentManager().findFragmentByTag("gallery");
            if (gallery == null) {
                gallery = new ProfileGalleryFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.gallery_fragment, gallery, "gallery").commit();
            }
        }
        if (data == null) {
            data = (ProfileDataFragment) getSupportFragmentManager().findFragmentByTag("data");
            if (data == null) {
                data = new ProfileDataFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.data_fragment, data, "data").commit();
            }
        }
        // Configured for picking pictures. Its results arrive through onActivityResult.
        imageChooserManager = new ImageChooserManager(this, ChooserType.REQUEST_PICK_PICTURE);
        // Hides controls of the shared layout that this screen does not use.
        findViewById(R.id.location_ok_button).setVisibility(View.GONE);
        findViewById(R.id.profile_marital).setVisibility(View.GONE);
        findViewById(R.id.switcher).setVisibility(View.GONE);
        avatar = (ImageView) findViewById(R.id.profile_data_avatar);
        // Tapping the avatar opens a menu to view the current avatar or to pick a new one.
        avatar.setOnClickListener(view -> {
            final String[] items = getResources().getStringArray(R.array.select_image);
            final String[] values = getResources().getStringArray(R.array.select_image_values);
            AlertDialog.Builder builder = new AlertDialog.Builder(ProfileEditActivity.this)
                    .setItems(items, (dialogInterface, item) -> {
                        dialogInterface.dismiss();
                        // Entries are matched on the parallel values array, so translated labels
                        // in items do not affect the choice.
                        if (values[item].equals("Open avatar")) {
                            Person me = um.getPersonFromLoginJson(ProfileEditActivity.this);
                            SinglePhotoDialog singlePhotoDialog = new SinglePhotoDialog();
                            Bundle bundle = new Bundle();
                            // Shows the avatar name stored in the saved login JSON.
                            bundle.putString("photo", me.getAvatar());
                            singlePhotoDialog.setArguments(bundle);
                            singlePhotoDialog.show(getSupportFragmentManager(), null);
                        } else if (values[item].equals("New image")) {
                            pickTarget = 0;
                            pickFromGallery();
                        }
                    })
                    .setOnCancelListener(dialogInterface -> {

                    });
            AlertDialog dlg = builder.create();
            // Must be requested before show(), which is why the dialog is created rather than
            // shown directly from the builder.
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            WindowManager.LayoutParams wmlp = dlg.getWindow().getAttributes();

            // Places the menu at the top-left, 100 pixels in and level with the top of the tapped
            // avatar view.
            wmlp.gravity = Gravity.TOP | Gravity.LEFT;
            wmlp.x = 100; // x position
            wmlp.y = view.getTop(); // y position
            dlg.show();
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch(item.getItemId()){
            // Up navigation closes the screen without saving.
            case android.R.id.home:
                finish();
                break;

            // Only the save item sends changes to the server.
            case R.id.save_menu_item:
                saveProfile();
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Loads the user's basic info, gallery and profile, first from cache and then from server
     */
    private class LoadProfileTask extends GalroroTask<String, Integer, String> {

        /**
         * This task has its own non-cancelable dialog, separate from the activity's upload dialog.
         */
        private ProgressDialog dialog;
        /**
         * Starts empty and is replaced in doInBackground. onPostExecute compares it with the
         * server result to decide whether to rebuild the rows.
         */
        private String cachedProfileJson = "";
        private Person self;

        LoadProfileTask(Activity activity) {
            dialog = new ProgressDialog(activity);
            dialog.setIndeterminate(true);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);
        }

        /**
         * Need to cache both basic user info and gallery
         */
        @Override
        protected String doInBackground(String... params) {

            // Reads the login JSON from saved preferences.
            String shortInfo = HttpLoader.getLoginJson(ProfileEditActivity.this);												// gets user login json from saved preferences.
            cachedProfileJson = CacheManager.getInstance().getCachedData(ProfileEditActivity.this, "myprofile", HttpLoader.getMyId(ProfileEditActivity.this));
            // The cached profile is passed with the user id through um.queryProfile, and the
            // result is what progress 3 renders and what onPostExecute compares against.
            cachedProfileJson = um.queryProfile(HttpLoader.getMyId(ProfileEditActivity.this), cachedProfileJson);
            if (shortInfo != null) {
                self = um.getPersonFromResponseString(shortInfo);
                if (self != null) {
                    // Progress 3 tells the UI thread to show basic info and the cached rows.
                    publishProgress(3);
                }
            }

            // A non-empty cached gallery is shown right away through progress 1.
            galleryJson = CacheManager.getInstance().getCachedData(ProfileEditActivity.this, "mygallery", HttpLoader.getMyId(ProfileEditActivity.this));							// cached gallery data
            if (!TextUtils.isEmpty(galleryJson)) {																//	user has gallery
                publishProgress(1);																			// update user gallery UI
            }

            String serverGallery = um.queryUserGallery(ProfileEditActivity.this, HttpLoader.getMyId(ProfileEditActivity.this));							// is there changees in gallery comparing to saved data
            // The server gallery is compared as a string. When it differs, it is cached (only if
            // non-empty, keyed by the person's id or the stored id) and the UI is refreshed.
            if (!serverGallery.equals(galleryJson)) {
                Log.d("PROEDIT", "Found changes in gallery on server, refreshing");
                galleryJson = serverGallery;
                if (!TextUtils.isEmpty(galleryJson)) CacheManager.getInstance().setCachedData(ProfileEditActivity.this, "mygallery", galleryJson, self != null ? self.getId() : HttpLoader.getMyId(ProfileEditActivity.this));
                publishProgress(1);					  																		// yes, there are changes in gallery, update local storage and UI
            }

            // Fetches the current profile from the server.
            String json = um.queryProfile(HttpLoader.getMyId(ProfileEditActivity.this));								// queries server for user profile and categories
            if (data != null && data.isAdded()) {
                // Stores the sorted field options on the fragment before onPostExecute rebuilds
                // the rows.
                data.sortedProfileFieldOptions = um.sortProfileOptions();
            }
            // Only a non-empty response overwrites the cached profile.
            if (!TextUtils.isEmpty(json)) CacheManager.getInstance().setCachedData(ProfileEditActivity.this, "myprofile", json, HttpLoader.getMyId(ProfileEditActivity.this));
            return json;
        }

        @Override
        protected void onPostExecute(String result) {
            if (dialog.isShowing()) {
                dialog.cancel();
            }
            if (data != null && data.isAdded()) {
                // Rows are rebuilt only when the server result differs from what was already
                // drawn. The maps and views are cleared first so that rows are not duplicated.
                if(!cachedProfileJson.equals(result)){
                    Log.d("PROEDIT", "Found changes in profile on server, refreshing");
                    data.profileCategories.clear();
                    data.profileData.clear();
                    data.initialData.clear();
                    data.categoryContainer.removeAllViews();
                    try {
                        data.createEditProfileRows(result, data.profileCategories,
                                R.layout.item,
                                R.id.row_text_view,
                                R.id.category_container,
                                R.layout.category_item,
                                R.id.row_text_view,
                                R.id.tag_profile,
                                0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A parse failure leaves the fragment empty and asks the user to reopen.
                        Toast.makeText(ProfileEditActivity.this, "Profile could not be loaded, please reopen this profile.", Toast.LENGTH_SHORT).show();
                    }
                }
                // Copies every current value into initialData. getProfileChanges later compares
                // against this snapshot, so only fields the user edited are sent.
                for (String key : data.profileData.keySet()){
                    data.initialData.put(key, new String(data.profileData.get(key)));
                }
            }
        }

        /**
         * Shows the loading dialog, unless the user has no avatar yet.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage("Loading user info...");
            // No dialog is shown for a user who has no avatar yet.
            if (!noAvatar) dialog.show();
        }

        /**
         * Updates the UI with cached or refreshed data
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            // Code 3 means basic info plus cached profile rows, and code 1 means gallery. Both are
            // published from doInBackground.
            switch (values[0]) {
                case 3:                                 // basic user info
                    if (data != null && data.isAdded()) {
                        updateBasicInfo(self);
                        if (!TextUtils.isEmpty(cachedProfileJson) && data != null) {
                            try {
                                data.createEditProfileRows(cachedProfileJson, data.profileCategories, R.layout.item,
                                        R.id.row_text_view, R.id.category_container, R.layout.category_item, R.id.row_text_view,
                                        R.id.tag_profile, 0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                case 1:                                 // gallery
                    Log.e("SEARCH MEM LYCK", "PROGRESS GALLERY");
                    if (gallery != null && gallery.isAdded()) {
                        gallery.updateUserGalleryView(galleryJson);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Adds a value to the data sent to the server
     *
     * @param profileSentData
     * @param key
     * @param rawValue
     */
    public static String addProfileValue(ArrayList<NameValuePair> profileSentData, String key, String rawValue) {
        // Encodes as UTF-8 and decodes with the platform default charset, which is UTF-8 on
        // Android, so the value normally stays the same. On an encoding failure nothing is added
        // and "Encoding error" is returned.
        try {
            byte[] utf8 = rawValue.getBytes("utf-8");
            String decodedValue = new String(utf8);
            profileSentData.add(new BasicNameValuePair(key, decodedValue));
            return decodedValue;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "Encoding error";
    }

    /**
     * Collects the changed profile fields to send to the server
     * @return array nameValuePair
     */
    public ArrayList<NameValuePair> getProfileChanges() {
        // Builds the changed fields by comparing them against the snapshot taken in onPostExecute.
        // Without an attached fragment, the list is empty.
        ArrayList<NameValuePair> profileSentData = new ArrayList<>();
        if (data!= null && data.isAdded()) {
            for(String key : data.profileData.keySet()){
                String rawValue = data.profileData.get(key);
                // An empty name is never sent, so the name cannot be cleared.
                if("name".equals(key) && TextUtils.isEmpty(rawValue)) continue;
                // A value that is exactly one space is skipped. An empty value becomes one space
                // below, so a field the user cleared is sent as " ".
                if(" ".equals(rawValue)) continue;
                if(rawValue.equals("")) rawValue = " ";
                // Values are compared after trimming. With an initial "Bob " and a current "Bob",
                // nothing is sent, but a field whose initial value was "x" and is now empty sends
                // " ".
                if(data.initialData.containsKey(key) && data.initialData.get(key).trim().equals(rawValue.trim())) continue;
                // A birthday also sends an "age" pair and is reformatted to yyyy-MM-dd when Utils
                // can parse it. Otherwise the raw text is sent.
                if("birthday".equals(key)){
                    addProfileValue(profileSentData, "age", Utils.getAgeFromBirthday(rawValue));
                    Date d = Utils.getDateFromBirthday(rawValue);
                    if(d != null){
                        SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        String dateStr = serverDateFormat.format(d);
                        rawValue = dateStr;
                    }
                }
                // Joins multi-value entries tightly. For example, "a, b" becomes "a,b".
                rawValue = rawValue.replace(", ", ",");
                addProfileValue(profileSentData, key, rawValue);
            }
        }
        return profileSentData;
    }

    /**
     * Save all changes into profile (status, name, body type)
     */
    public void saveProfile() {
        // The title and name broadcast are updated locally first. The changes are then sent, and
        // retried if needed, with the outcome reported to processProfileSendResult. An empty
        // change list is sent as well.
        updateProfileUI();
        ArrayList<NameValuePair> profileSentData = getProfileChanges();

        SendProfileTask sendProfile = new SendProfileTask(this, profileSentData, this);
        RetryManager.getInstance().sendOrRetry(sendProfile);
    }

    /**
     * Sets some user info to action bar area
     * @param self
     */
    private void updateBasicInfo(Person self) {
        StringBuilder sb = new StringBuilder();
        // Builds the URL from the stored avatar name without a size prefix, unlike the one built
        // after an upload.
        sb.append(HttpLoader.getServer() + "/avatars/").append(self.getAvatar());
        String image_uri = sb.toString();
        Picasso.with(this).load(image_uri).into(avatar);
        if(getSupportActionBar() != null) getSupportActionBar().setTitle(self.getName());
    }

    private void updateProfileUI(){
        if(data != null && data.isAdded()) {
            final String key = "name";
            final String fullName = data.profileData.get(key);
            // With a non-empty name, the title is set and broadcast 3001 carries the name to other
            // screens.
            if(!TextUtils.isEmpty(fullName)){
                if(getSupportActionBar() != null) getSupportActionBar().setTitle(fullName);
                HashMap<String, String> extras = new HashMap<String,String>();
                extras.put("userinfo_name", fullName);
                Broadcasts.broadcastLocalIntent(this, "userinfo_action", 3001, extras);
            }
        }
    }

    @Override
    public void onSliderValueSelected(SliderDialogFragment dialog, String tag, int result){
        // The slider dialog's extra tag is the TextView being edited, and that view's tag holds
        // the FieldData naming the profile field.
        TextView tv = (TextView) dialog.getExtraTag();
        FieldData fd = (FieldData)tv.getTag();

        if(data != null && data.isAdded()){
            // The value is stored as text in profileData, so getProfileChanges sees it on save.
            data.profileData.put(fd.fieldName, "" + result);
            tv.setText("" + result);
        }
    }

    @Override
    public void onImageChosen(final ChosenImage image) {
        // Chooser callbacks may arrive off the main thread, so the crop launch is posted to the
        // main looper.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (image != null) {
                String filePath = image.getFilePathOriginal();
                Log.d("PROEDIT", "Selected Image " + filePath);
                // Strips the external storage root and then rebuilds the path under it. For
                // example, "<root>/DCIM/a.jpg" becomes "/DCIM/a.jpg" and then File(root,
                // "/DCIM/a.jpg").
                if (filePath.startsWith(Environment.getExternalStorageDirectory().toString())) {
                    filePath = filePath.substring(Environment.getExternalStorageDirectory().toString().length());
                }
                Log.d("PROEDIT", "After removing storage prefix, selected Image " + filePath);
                Uri input = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), filePath));
                Uri output = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "galroro/local_avatar.jpg"));
                // Crops into "galroro/local_avatar.jpg" under external storage, using request code
                // 2.
                utils.showCropActivity(this, input, output, 2);
            }
        });
    }

    @Override
    public void onError(String s) {
        Log.e("PROEDIT", "OnError for image chooser: " + s);
    }


    private void pickFromGallery(){
        // From API 16 the storage permission is checked at runtime. If it is missing, a request
        // with code 101 is made and the pick is deferred through needPickFromGallery.
        if(Build.VERSION.SDK_INT >= 16) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, "Permission nedded", 101);
                needPickFromGallery = true;
                return;
            }
        }
        final Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The result returns to onActivityResult as request 195.
        startActivityForResult(Intent.createChooser(intent, "Select picture"), 195);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, and the request code is not. An avatar pick that
        // is waiting takes priority over the gallery selection.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            if(needPickFromGallery){
                needPickFromGallery = false;
                pickFromGallery();
            } else if(needChooseForGallery){
                Utils.selectImageForUpload(this, 1);
            }
        }
    }

    /**
     * Method for uploading user image from gallery
     * @param selectedImage
     */
    private void uploadPhoto(Uri selectedImage) {
        dialog = new ProgressDialog(this);
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        dialog.setMessage("Image uploading...");
        dialog.setOnCancelListener(dialogInterface -> {
            if(uploadPhotoTask != null && !uploadPhotoTask.isUnsubscribed()){
                uploadPhotoTask.unsubscribe();
            }
        });
        dialog.show();
        // Runs on an io thread: it resolves the file path, uploads the file, refetches the gallery
        // on success and broadcasts it to this activity's receiver.
        uploadPhotoTask = Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                // A null or empty path fails the stream, and the error handler dismisses the dialog.
                String filePath = getRealPathFromURI(ProfileEditActivity.this, selectedImage);							// gets image file path
                if (TextUtils.isEmpty(filePath)) {
                    subscriber.onError(new Exception("Null filePath selected!"));
                    return;
                }
                // Sets the multipart field name used by the upload.
                loader.setFilenameVar("qqfile");
                String sendRes = loader.uploadFile(getApplicationContext(), "/PM/multiUpload.php", filePath, UserManager.MY_ID, null);
                Log.d("ProfileEditActivity", "867: Uploaded with result: " + sendRes);
                JSONObject result = null;
                try {
                    result = new JSONObject(sendRes);
                    // The gallery is refetched only when the response has a "success" key.
                    // Otherwise the current galleryJson is broadcast unchanged.
                    if (result.has("success")) {
                        galleryJson = UserManager.getInstance().queryUserGallery(getApplicationContext(), UserManager.MY_ID);
                    }
                } catch (JSONException e) {
                    // A response that is not JSON fails the stream, and the error handler
                    // dismisses the dialog.
                    subscriber.onError(e);
                    return;
                }
                HashMap<String, String> extras = new HashMap<String, String>();
                extras.put("galleryJson", galleryJson);
                // Broadcast 4001 with the gallery JSON is picked up by this activity's receiver,
                // which refreshes the gallery fragment.
                Broadcasts.broadcastLocalIntent(getApplicationContext(), "gallery_action", 4001, extras);
                subscriber.onCompleted();
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(o -> {

            }, throwable -> {
                // The dialog is dismissed on both error and completion.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }, () -> {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            });
    }

    /**
     * Method for getting user image file path from stored external storage
     * @param context
     * @param contentUri
     * @return user image file path
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        // Queries the media DATA column for the URI and returns the file path from the first row.
        // If the query returns no cursor, "" is returned.
        Cursor cursor = null;
        final String finalValue = "";
        try {
            // Only the DATA column is requested, and getColumnIndexOrThrow throws if the provider
            // does not supply it.
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = 0;
            if (cursor != null) {
                column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            }
            if (cursor != null) {
                cursor.moveToFirst();
                return cursor.getString(column_index);
            }
        } finally {
            // The cursor is closed on every path, including a return from inside the try.
            if (cursor != null) {
                cursor.close();
            }
        }
        // An empty result makes uploadPhoto fail the stream with "Null filePath selected!".
        return finalValue;
    }
}
