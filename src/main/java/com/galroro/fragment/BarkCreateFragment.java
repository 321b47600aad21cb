/*
 * Builds the screen for writing a bark from text plus an optional cropped photo, then sends it and
 * stores a local record. Camera and gallery results arrive in onActivityResult, which deletes the
 * shared cache file TempAvatar.jpg and starts a UCrop into it. afterCrop loads a cropped image
 * into the preview and sets useBarkPhoto and barkUri. createBark reads the friends-only box and
 * the text and hands them to CreateBarkTask, which uploads the photo, calls the server, saves an
 * EventItem unless it returned early, and schedules a resend when needed. The photo flag and URI
 * are fields read from both the UI thread and the background task.
 */
package com.galroro.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.galroro.BarkCreateActivity;
import com.galroro.Prefs;
import com.galroro.R;
import com.galroro.GalroroActionBarActivity;
import com.galroro.alarm.ShutdownUIAlarm;
import com.galroro.classes.CityCountry;
import com.galroro.classes.EventItem;
import com.galroro.location.LocationTracker;
import com.galroro.manager.EventManager;
import com.galroro.manager.HttpLoader;
import com.galroro.manager.RetryManager;
import com.galroro.manager.StatusBarNotificationManager;
import com.galroro.util.Base64;
import com.galroro.util.Log;
import com.galroro.util.Utils;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BarkCreateFragment extends GalroroAbstractFragment {

    private EditText input;

    private ImageView preview;

    private View previewLayout, removePreview;

    private CheckBox friendOnly;

    /**
     * True only after a cropped bitmap has loaded into the preview, and cleared by the remove
     * button; CreateBarkTask reads it to decide whether to upload barkUri and which theme to
     * store.
     */
    private boolean useBarkPhoto;

    /**
     * Set together with useBarkPhoto in afterCrop, so it stays null until a crop loads; it is only
     * read while useBarkPhoto is true.
     */
    private Uri barkUri = null;

    /** Picasso holds a Target weakly; this keeps the preview's target until it loads. */
    private Target previewTarget;

    @Override
    protected int getViewLayoutId() {
        return R.layout.fragment_bark_create;
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        // Resets the photo flag, so a send made before any crop has loaded uploads nothing.
        useBarkPhoto = false;
    }

    @Override
    protected void initControls(View v) {
        super.initControls(v);

        input = (EditText) v.findViewById(R.id.et_barkText);

        preview = (ImageView) v.findViewById(R.id.iv_barkPreview);
        removePreview = v.findViewById(R.id.iv_barkRemovePreview);
        previewLayout = v.findViewById(R.id.rl_barkImageHolder);
        // INVISIBLE rather than GONE keeps the holder's space in the layout; it becomes visible
        // only when a cropped bitmap loads.
        previewLayout.setVisibility(View.INVISIBLE);

        friendOnly = (CheckBox) v.findViewById(R.id.cb_showfriendsonly);

        View gallery = v.findViewById(R.id.barkGalery);
        gallery.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden before the host activity opens its picker.
                Utils.hideSoftKeyboard(getContext(), input);
                ((BarkCreateActivity) getActivity()).pickFromGallery();
            }
        });

        View camera = v.findViewById(R.id.barkCamera);
        camera.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hideSoftKeyboard(getContext(), input);
                Intent get_picture =
                        new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // The camera writes its full-size photo to this temp URI, and the 194 result
                // handler crops from that same URI.
                get_picture.putExtra(MediaStore.EXTRA_OUTPUT, EventManager.getTempUri());
                try {
                    startActivityForResult(get_picture, 194);
                    // Reached only when startActivityForResult did not throw.
                    ShutdownUIAlarm.disableShutdownUi();
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getContext(), getContext().getString(R.string.no_picture_content_error),
                            Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        removePreview.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                previewLayout.setVisibility(View.INVISIBLE);
                // Hiding the preview and clearing the flag is enough to make the next send text
                // only; barkUri keeps its value but is not read while the flag is false.
                useBarkPhoto = false;
            }
        });
    }

    /**
     * Takes the URI of a cropped image; a null URI leaves the current preview and flag unchanged.
     */
    public void afterCrop(final Uri resultUri) {
        if (resultUri != null) {
            // The old image is cleared first so it is not shown while the new one loads.
            preview.setImageDrawable(null);
            Picasso.with(getActivity()).load(resultUri).into(previewTarget = new Target() {

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // The flag and URI are set only on a successful load, so a failed load, whose
                    // callback is empty, keeps the earlier state.
                    preview.setImageBitmap(bitmap);
                    previewLayout.setVisibility(View.VISIBLE);

                    useBarkPhoto = true;
                    barkUri = resultUri;
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {

                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        File avatarTemp;
        // Cancelled or failed results are ignored, leaving any current preview in place.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // For the camera result, the photo written to the EXTRA_OUTPUT temp URI is cropped;
                // the media store query only decides whether the crop starts.
                case 194:
                    final String[] imageColumns = {
                            MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN
                    };
                    final String imageOrderBy = imageColumns[1] + " DESC";
                    final String imageWhere = null;
                    final String[] imageArguments = null;
                    Cursor imageCursor = getActivity().getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            imageColumns,
                            imageWhere,
                            imageArguments,
                            imageOrderBy);
                    // An empty media store means no crop starts; when it has a row, the crop
                    // source is still the temp URI, not that row.
                    if (imageCursor.moveToFirst()) {
                        int id = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
                        String fullPath = "content://media/external/images/media/" + String.valueOf(id);

                        Uri uri = EventManager.getTempUri();

                        avatarTemp = new File(getActivity().getCacheDir(), "TempAvatar.jpg");
                        // The old crop output is deleted first so a stale TempAvatar.jpg from an
                        // earlier bark is not kept.
                        if (avatarTemp.exists()) {
                            avatarTemp.delete();
                        }

                        UCrop uCrop = UCrop.of(uri, Uri.fromFile(new File(getActivity().getCacheDir(), "TempAvatar.jpg")));
                        uCrop.start(getActivity());
                    }
                    // The cursor is closed whether or not a crop was started.
                    imageCursor.close();
                    break;
                // Request 195 expects the chosen image URI in data; a null data intent is ignored
                // silently, while a null URI shows a toast.
                case 195:
                    if (data != null) {
                        Uri originalUri = data.getData();
                        if (originalUri != null) {
                            avatarTemp = new File(getActivity().getCacheDir(), "TempAvatar.jpg");
                            if (avatarTemp.exists()) {
                                avatarTemp.delete();
                            }

                            UCrop uCrop = UCrop.of(originalUri, Uri.fromFile(new File(getActivity().getCacheDir(), "TempAvatar.jpg")));
                            uCrop.start(getActivity());
                        } else {
                            Toast.makeText(getActivity(), "Cannot retrieve selected image", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Reads the text and the friends-only box on the UI thread and passes them to the task as
     * three strings: type, description, publicity.
     */
    public void createBark() {
        ArrayList<String> barkValues = new ArrayList<String>();

        TypedArray feedbackValueArray = getResources().obtainTypedArray(R.array.feedback_values);
        for (int i = 0; i < feedbackValueArray.length(); i++) {
            String value = feedbackValueArray.getString(i);
            barkValues.add(value);
        }
        feedbackValueArray.recycle();

        String barkType;
        String publicityValue;
        // Friends-only sends type private with publicity 0; otherwise the first entry of
        // feedback_values is the type and publicity is 3. Only the private case later stores the
        // publicity on the local record.
        if (friendOnly.isChecked()) {
            barkType = "private";
            publicityValue = "0";
        } else {
            barkType = barkValues.get(0);
            publicityValue = "3";
        }
        String descr = input.getText().toString();
        new CreateBarkTask().execute(barkType, descr, publicityValue);

    }


    /**
     * Runs the send off the UI thread and reports photo upload progress through
     * HttpLoader.HasUpdateProgress; its result string is empty on success and holds an error
     * message otherwise.
     */
    private class CreateBarkTask extends AsyncTask<String, Integer, String> implements HttpLoader.HasUpdateProgress {

        /**
         * Set in the background when the bark must be resent, and read in onPostExecute to show
         * the no-internet toast.
         */
        private boolean showResend;

        private Context appContext;

        @Override
        protected void onPreExecute() {
            // Taken on the UI thread before the background work runs, so doInBackground uses the
            // application context rather than the fragment, which may be detached by then.
            appContext = getContext().getApplicationContext();
            // Calls the progress handler with 0 directly, so the upload notification or the
            // sending toast appears at once.
            onProgressUpdate(0);
        }

        @Override
        protected String doInBackground(String... params) {
            String barkPhotoUrl = "";
            String error = "";

            // Path of the local crop output, compared against the upload result below.
            final String barkPhotoFileName = new File(appContext.getCacheDir(), "TempAvatar.jpg").getPath();

            Location latestLoc = HttpLoader.getLatestLocationFromSettings(appContext);

            showResend = false;

            // Upload photo if we have one
            EventManager evManager = EventManager.getInstance();
            if (useBarkPhoto) {
                // A null URL ends the task with the upload error before anything is stored.
                barkPhotoUrl = evManager.uploadBarkImage(appContext, barkUri.getPath(), this);
                if (barkPhotoUrl == null) {
                    return appContext.getString(R.string.bark_photo_upload_error);
                }
            }
            // True when the upload result equals the local cache path; then the error is set, the
            // server request is skipped and the record is marked for photo upload. Without a
            // photo, barkPhotoUrl is empty and never equals the path, so the flag is false.
            boolean photoUploadedOrNotnecessary = barkPhotoUrl.equals(barkPhotoFileName);
            if (photoUploadedOrNotnecessary) {
                error = appContext.getString(R.string.bark_photo_upload_error);
            }
            if (useBarkPhoto && !photoUploadedOrNotnecessary) {
                // The local crop file is deleted only when a photo was uploaded and a different
                // URL came back.
                Utils.removeFile(barkPhotoFileName);
            }

            // Upload the bark content
            String response = ""; // String JSON
            String type = params[0];
            String descr = params[1];
            // A bark needs text or a photo URL; with neither, the task returns before storing
            // anything.
            if (TextUtils.isEmpty(barkPhotoUrl) && TextUtils.isEmpty(descr)) {
                return "Empty bark content, can't send";
            }
            if (TextUtils.isEmpty(descr)) {
                // Empty text becomes a single space, so neither the desc parameter nor the stored
                // description is ever empty.
                descr = " ";
            }
            String descrEncoded = descr;

            // English reverse geocoding is tried first, then the JSON lookup; if both leave
            // cityCountry null, the last saved country is used, falling back to unknown.
            CityCountry cityCountry = LocationTracker.getEnglishCityCountry(appContext, latestLoc.getLatitude(), latestLoc.getLongitude());
            if (cityCountry == null) {
                try {
                    cityCountry = LocationTracker.getJsonCityCountry(appContext, latestLoc.getLatitude(), latestLoc.getLongitude(), false);
                } catch (JSONException e) {
                    // swallow
                }
            }

            String country = cityCountry == null ? null : cityCountry.country;
            if (country == null) {
                country = Prefs.getPrefString(appContext, "LAST_COUNTRY", "unknown");
            }
            try {
                boolean notSent = true;
                if (!photoUploadedOrNotnecessary) {
                    try {
                        // The text is Base64-encoded from UTF-8 and then URL-encoded so any
                        // character survives the query string; on an encoding error the text is
                        // sent unchanged.
                        descrEncoded = new String(Base64.encodeBytes(descrEncoded.getBytes("utf-8")));
                        descrEncoded = URLEncoder.encode(descrEncoded);
                    } catch (UnsupportedEncodingException uee) {
                        FirebaseCrash.report(uee);
                        Log.e("BARKCREATE", "Error on create bark: %s", uee);
                    }

                    // Locale.US keeps the format independent of the device locale.
                    String param = String.format(Locale.US, "/createBark.php?type=%s&lat=%s&lon=%s&desc=%s", type,
                            Utils.getLatLonStr(latestLoc.getLatitude()), Utils.getLatLonStr(latestLoc.getLongitude()),
                            descrEncoded);

                    if (!barkPhotoUrl.equals("")) {
                        param += "&barkPict=" + barkPhotoUrl;
                    }

                    param += loader.addBase64EcnodedParameter("country", country, true);

                    try {
                        // An IOException leaves response empty, and the error check below then
                        // decides notSent.
                        response = loader.requestDefaultSslGet(param);
                    } catch (IOException ioe) {
                        FirebaseCrash.report(ioe);
                        Log.e("BARKCREATE", "Error on create bark: %s", ioe);
                    }

                    Log.d("dx", "CreateBark: " + response);
                    error = Utils.checkResponseError(appContext, response);

                    // Any non-empty error marks the record for resend.
                    notSent = !"".equals(error);
                }

                // Placeholder id, distinct per task object, kept when the server returned no
                // response id, for example when sending was skipped or failed.
                String eventId = String.format(Locale.US, "temp_id_4_not_sent_%d", hashCode());
                if (response != null && response.length() > 0) {
                    // A response that is not JSON throws here and is caught below, so no record is
                    // stored.
                    JSONObject respObj = new JSONObject(response);
                    if (respObj.has("response")) {
                        eventId = respObj.getString("response");
                    }
                }
                Log.i("EVENT", "storing new bark with id: %s", eventId);

                // Add object into database
                EventItem newBark = new EventItem();
                newBark.setEventId(eventId);
                newBark.setEventType(EventItem.ET_CREATED);
                newBark.setStartTime(Utils.formatSimpleDate(new Date()));
                // The bark runs from now until one day later.
                newBark.setEndTime(Utils.formatSimpleDate(Utils.addDay(new Date(), 1)));

                newBark.setDistance("1");
                newBark.setAmount("0");
                newBark.setCountry(country);

                newBark.setCatid(0);
                newBark.setAddress("");
                newBark.setFeedbacks(0);
                newBark.setIsFriend("0");
                newBark.setLat((float) latestLoc.getLatitude());
                newBark.setLon((float) latestLoc.getLongitude());
                newBark.setMaxage(99);
                newBark.setMinage(18);
                newBark.setOwnerid(HttpLoader.getMyId(appContext));
                newBark.setPdesc(descr);
                newBark.setPlimit("0");
                if (type.equals("private")) {
                    String visibilityValue = params[2];
                    newBark.setPublicity(visibilityValue);
                }
                newBark.setRate("");
                newBark.setSubid(0);
                newBark.setTitle("");
                newBark.setUserId(HttpLoader.getMyId(appContext));

                newBark.setNeedResend(notSent);
                newBark.setNeedPhotoUpload(photoUploadedOrNotnecessary);
                // Either condition schedules a resend alarm with the value 10 and sets showResend
                // for the toast.
                if (notSent || photoUploadedOrNotnecessary) {
                    showResend = true;
                    RetryManager.getInstance().scheduleResendAlarm(10);
                }

                // Theme 0 is stored with the uploaded photo URL; theme 1 is stored with an empty
                // picture.
                if (useBarkPhoto) {
                    newBark.setTheme(0);
                    newBark.setEventPict(barkPhotoUrl);
                } else {
                    newBark.setTheme(1);
                    newBark.setEventPict("");
                }
                evManager.getEventDao(appContext).createOrUpdate(newBark);

            } catch (Exception e) {
                Log.e("dx", "Error inserting event into database");
                e.printStackTrace();
            }
            return error;

        }

        @Override
        protected void onPostExecute(String result) {
            // An empty result means success: the notification and progress bar are cleared and the
            // host activity finishes with RESULT_OK, but only while the fragment is still added.
            if (result.equals("")) {
                StatusBarNotificationManager.removeUploadNotification();
                if (isAdded() && getActivity() instanceof GalroroActionBarActivity) {
                    ((GalroroActionBarActivity) getActivity()).hideSmoothProgressBar();
                }
                if (isAdded()) {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
            } else {
                StatusBarNotificationManager.removeUploadNotification();
            }
            // Uses appContext, so the toast still shows if the fragment has been detached.
            if (showResend) {
                Toast.makeText(appContext, appContext.getString(R.string.error_no_internet_message), Toast.LENGTH_LONG).show();
            }
            // Runs after both success and failure, so the host can enable its send action again.
            if (isAdded() && getActivity() instanceof ReenableAcceptItemListener) {
                ((ReenableAcceptItemListener) getActivity()).reenableAcceptItem();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            Log.d("dx", "uploaded : " + values[0]);
            // Below 100, a photo send updates the notification with the percentage while a text
            // send shows a toast; at 100 or more the notification is removed.
            if (values[0] < 100) {
                if (useBarkPhoto) {
                    StatusBarNotificationManager.createUploadNotification(getContext().getString(R.string.progress_uploading_message), values[0] + "% " +
                                    getContext().getString(R.string.aria_complete), getContext().getString(R.string.progress_uploading_message), values[0]);
                } else {
                    Toast.makeText(getContext(), getContext().getString(R.string.text_sending), Toast.LENGTH_SHORT).show();
                }

            } else {
                StatusBarNotificationManager.removeUploadNotification();
            }
        }

        @Override
        public boolean updateProgress(int progress) {
            // Forwards upload progress to onProgressUpdate on the UI thread, and always returns
            // true.
            publishProgress(progress);
            return true;
        }
    }

    /**
     * Host activities implement this to be told when a send attempt has ended.
     */
    public interface ReenableAcceptItemListener {
        public void reenableAcceptItem();
    }

}
