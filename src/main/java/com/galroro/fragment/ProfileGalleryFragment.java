/*
 * Shows a user's gallery as a strip of thumbnails. On the user's own edit page it also shows a
 * button to pick a new image for upload. onCreateView decides whose gallery this is from the
 * activity's intent extras and leaves the strip empty. Nothing here starts loading, so the host
 * must call fetchUserGalleryAndInterest. That starts a task which fetches the gallery JSON in the
 * background and hands it to updateUserGalleryView on the UI thread, where it is parsed into
 * GalleryItems, drawn as thumbnails and kept in galleryJson. Every tap passes galleryJson on to
 * the gallery activities. The task is cancelled when a new fetch starts or the fragment is
 * destroyed.
 */
package com.galroro.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonParseException;
import com.squareup.picasso.Picasso;
import com.tbruyelle.rxpermissions.RxPermissions;
import com.galroro.GalleryActivity;
import com.galroro.GalleryDetailActivity;
import com.galroro.Prefs;
import com.galroro.ProfileEditActivity;
import com.galroro.GalroroActionBarActivity;
import com.galroro.classes.GalleryItem;
import com.galroro.manager.UserManager;
import com.galroro.util.Log;
import com.galroro.util.Utils;
import com.galroro.widget.AniImageView;
import com.yalantis.ucrop.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import rx.functions.Action1;

public class ProfileGalleryFragment extends GalroroAbstractFragment {

    private String userId;
    /**
     * Raw JSON of the last parsed response. It is null before the first load and after a parse
     * failure. It is passed unchanged to GalleryActivity and GalleryDetailActivity, together with
     * a position into it.
     */
    private String galleryJson;
    /**
     * Mirrors the thumbnails currently drawn. Here it only decides whether the "no images" label
     * is visible.
     */
    private ArrayList<GalleryItem> galleryItems;
    /**
     * Only one fetch task is tracked. Starting a new fetch or destroying the fragment cancels it.
     */
    FetchGalleryAndInterestTask fetchGalleryAndInterestTask;
    LinearLayout list_images;
    private View no_image_label;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // AsyncTask does not deliver onProgressUpdate after cancel, so a late response will not
        // touch the views of a destroyed fragment.
        if (null != fetchGalleryAndInterestTask && !fetchGalleryAndInterestTask.isCancelled()) {
            fetchGalleryAndInterestTask.cancel(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(2130903197, container, false);
        list_images = (LinearLayout) v.findViewById(R.id.list_images);

        galleryItems = new ArrayList<GalleryItem>();
        no_image_label = v.findViewById(R.id.no_image_label);

        // There are three cases. Extras with a userId mean another user's profile, so the upload
        // button is hidden. Extras without a userId mean the own edit page, so the button shows
        // and the own id is used. No extras at all is handled like the edit page.
        if(getActivity().getIntent().getExtras() != null) {
            userId = getActivity().getIntent().getExtras().getString("userId");

            if (userId != null) {    //Attached on Profile page
                v.findViewById(R.id.fab_wrap).setVisibility(View.GONE);
            } else {    //Attached on Profile Edit page
                v.findViewById(R.id.fab_wrap).setVisibility(View.VISIBLE);
                TextView fab = (TextView) v.findViewById(R.id.fab);
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//Storage permission is requested at runtime from Marshmallow on
                            // When the permission is missing, the host is cast to
                            // ProfileEditActivity and flagged with needChooseForGallery. The
                            // picker opens only if the user grants the request. Every branch
                            // passes request code 1 to selectImageForUpload.
                            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                ((ProfileEditActivity) getActivity()).needChooseForGallery = true;
                                new RxPermissions(getActivity())
                                        .request(Manifest.permission.READ_EXTERNAL_STORAGE)
                                        .subscribe(new Action1<Object>() {
                                            @Override
                                            public void call(Object t) {
                                                Boolean granted = (Boolean) t;
                                                if (granted) {
                                                    Utils.selectImageForUpload(getActivity(), 1);
                                                }
                                            }
                                        });
                            } else {
                                Utils.selectImageForUpload(getActivity(), 1);
                            }
                        } else {
                            Utils.selectImageForUpload(getActivity(), 1);
                        }
                    }
                });
                // The own id is taken from UserManager.MY_ID and falls back to the id stored in
                // preferences when that is null.
                userId = UserManager.MY_ID;
                userId = (userId != null) ? userId : Prefs.getUserIdFromPrefferences(getActivity());
            }
        } else {
            // Without extras the fragment acts as on the edit page: the button is shown, it gets
            // the same permission flow, and the own id is used.
            TextView fab = (TextView) v.findViewById(R.id.fab);
            v.findViewById(R.id.fab_wrap).setVisibility(View.VISIBLE);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//Storage permission is requested at runtime from Marshmallow on
                        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            ((ProfileEditActivity) getActivity()).needChooseForGallery = true;
                            new RxPermissions(getActivity())
                                    .request(Manifest.permission.READ_EXTERNAL_STORAGE)
                                    .subscribe(new Action1<Object>() {
                                        @Override
                                        public void call(Object t) {
                                            Boolean granted = (Boolean) t;
                                            if (granted) {
                                                Utils.selectImageForUpload(getActivity(), 1);
                                            }
                                        }
                                    });
                        } else {
                            Utils.selectImageForUpload(getActivity(), 1);
                        }
                    } else {
                        Utils.selectImageForUpload(getActivity(), 1);
                    }
                }
            });
            userId = UserManager.MY_ID;
            userId = (userId != null) ? userId : Prefs.getUserIdFromPrefferences(getActivity());
        }

        // The list is still empty here, so this call only clears the strip. Thumbnails appear
        // after updateUserGalleryView runs.
        initGalleryView(galleryItems);
        // The strip leads to the whole gallery grid
        v.setOnClickListener(view -> startActivity(new Intent(getActivity(), GalleryActivity.class).putExtra("userId", userId).putExtra("galleryJson", galleryJson)));
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // After detaching, the private mChildFragmentManager field of the support Fragment is
            // set to null through reflection. If that field name does not exist, detaching throws
            // a RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public void fetchUserGalleryAndInterest() {
        // Fetches for the userId chosen in onCreateView, so this must be called after the view is
        // created. Otherwise userId is still null.
        if (null != fetchGalleryAndInterestTask && !fetchGalleryAndInterestTask.isCancelled()) {
            fetchGalleryAndInterestTask.cancel(true);
        }
        fetchGalleryAndInterestTask = new FetchGalleryAndInterestTask();
        fetchGalleryAndInterestTask.execute(userId);
    }

    private void initGalleryView(List<GalleryItem> items) {
        // Rebuilds the strip from scratch with one inflated cell per item. Each cell is tagged
        // with its index so the click handler can pass that position along with the whole
        // galleryJson.
        list_images.removeAllViews();
        Log.e("initGalleryView", "items: " + items.size());
        for(int i = 0; i < items.size(); i++)   {
            GalleryItem item = items.get(i);

            View v = LayoutInflater.from(getActivity()).inflate(2130903198, null, false);
            AniImageView imageView = (AniImageView) v.findViewById(R.id.image);
            Log.e("initGalleryView", item.dir + item.file);

            list_images.addView(v);
            v.setTag(i);//position of items
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is the item's index in the parsed list. That matches the index in
                    // the galleryJson array, because both come from the same response in the same
                    // order.
                    int position = (int) v.getTag();
                    Log.e("GalleryClick", String.format("pos: %d\nuserid: %s\ngalleryJson: %s", position, userId, galleryJson));

                    Intent intent = new Intent(getActivity(), GalleryDetailActivity.class);
                    intent.putExtra("pos", position);
                    intent.putExtra("userId", userId);
                    intent.putExtra("galleryJson", galleryJson);
                    getActivity().startActivity(intent);
                }
            });
            // The image URL is the server base from HttpLoader.getServer() followed by dir and
            // file. For example, dir "/g/" and file "a.jpg" give the server base plus "/g/a.jpg".
            Picasso.with(imageView.getContext())
                    .load(com.galroro.manager.HttpLoader.getServer() + item.dir + item.file)
                    .into(imageView);
        }
    }

    /**
     * A null response is ignored, leaving the strip, galleryItems and galleryJson as they were.
     */
    public void updateUserGalleryView(String respString) {
        if (respString != null) {
            Log.e("krava", "gallery respString: " + respString);
            // The raw response is stored before parsing. It is dropped again when the JSON cannot
            // be parsed.
            galleryJson = respString;
            //RemoveAll witout notify to refresh
            galleryItems.clear();

            List<GalleryItem> gis;
            try {
                gis = new ArrayList<GalleryItem>();
                JSONArray array = new JSONArray(respString);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    GalleryItem item = new GalleryItem();
                    // Missing fields become "" through optString. "gallery" is read with
                    // getString, so an object without it throws JSONException and fails the whole
                    // response.
                    item.userid = obj.optString("userid");
                    item.url = obj.optString("url");
                    item.description = obj.optString("description");
                    item.votesum = obj.optString("votesum");
                    item.dir = obj.optString("dir");
                    item.file = obj.optString("file");
                    item.votecount = obj.optString("votecount");
                    item.gallery = obj.getString("gallery");
                    gis.add(item);
                }
            } catch (JSONException jsonEx) {
                jsonEx.printStackTrace();
                galleryJson = null;
                list_images.removeAllViews();
                try {
                    new AlertDialog.Builder(getContext())
                            .setMessage(2131230953)
                            .setTitle(com.mikepenz.materialdrawer.R.string.app_name)
                            .setIcon(2130838668)
                            .setCancelable(true)
                            .show();
                    return;
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
                return;
            } catch (Exception ex) {
                // Any other failure is only logged. Old thumbnails stay, though galleryItems is
                // already cleared.
                ex.printStackTrace();
                return;
            }

            if (gis == null) {
                try {
                    new AlertDialog.Builder(getContext())
                            .setMessage(2131230955)
                            .setTitle(com.mikepenz.materialdrawer.R.string.app_name)
                            .setIcon(2130838668)
                            .setCancelable(true)
                            .show();
                } catch (Exception e) {
                }
                return;
            }

            // Thumbnails are drawn from gis before galleryItems is refilled. The label check then
            // shows the label only when the array was empty. For example, "[]" gives no cells and
            // a visible label.
            list_images.removeAllViews();
            initGalleryView(gis);
            for(int i = 0; i < gis.size(); i++) {
                galleryItems.add(gis.get(i));
            }

            no_image_label.setVisibility((galleryItems != null && galleryItems.size() == 0) ? View.VISIBLE : View.GONE);
        }
    }

    private class FetchGalleryAndInterestTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            // The host activity must be a GalroroActionBarActivity. galleryJson is written from the
            // worker thread and read in onProgressUpdate.
            galleryJson = ((GalroroActionBarActivity) getActivity()).getUserManager().queryUserGallery(getContext(), params[0]);
            // The single progress value 1 moves the result to the UI thread, where
            // updateUserGalleryView may touch views. doInBackground returns null and no
            // onPostExecute is defined, so all work happens through this step.
            publishProgress(1);

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Only value 1 is handled, and any other value is ignored.
            switch (values[0]) {
                case 1:
                    updateUserGalleryView(galleryJson);
                    break;
            }
        }
    }
}
