/*
 * Shows one user's gallery photos as full-screen swipeable pages and lets the photo on screen be
 * deleted. The gallery arrives as a JSON array in the host activity's "galleryJson" extra.
 * initData hands it to DecodeGalleryJsonTask, whose onPostExecute rebuilds galleryItems, refreshes
 * GalleryPagerAdapter and jumps to the "pos" extra. Deleting posts the current photo to the
 * server, re-queries the gallery and sends a local "gallery_action" broadcast with code 4001. The
 * receiver here is active between onResume and onPause and reloads from the JSON that broadcast
 * carries, so decoding reruns after every successful deletion.
 */
package com.galroro.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.mikepenz.materialdrawer.R;
import com.galroro.classes.GalleryItem;
import com.galroro.classes.ListItem;
import com.galroro.manager.Broadcasts;
import com.galroro.manager.UserManager;
import com.galroro.util.Log;
import com.galroro.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryDetailFragment extends GalroroAbstractFragment {

    /**
     * Raw JSON array of the gallery; a deletion or a 4001 broadcast replaces it, and
     * fetchPagerData decodes it again.
     */
    private String galleryJson;
    private ViewPager pager;
    /**
     * Pages in display order. Each id is the item's index as a string, and both the pager adapter
     * and the delete action read this list.
     */
    private ArrayList<ListItem> galleryItems;
    private GalleryPagerAdapter adapter;

    public GalleryDetailFragment() {
    }

    @Override
    protected int getViewLayoutId() {
        return R.layout.page_gallery_detail;
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        galleryItems = new ArrayList<ListItem>();
        // Created here because initControls attaches it to the pager.
        adapter = new GalleryPagerAdapter(getChildFragmentManager());
    }

    @Override
    protected void initControls(View v) {
        super.initControls(v);
        // The layout's root view must itself be the ViewPager, otherwise this cast throws.
        pager = (ViewPager) v;
        pager.setBackgroundColor(getResources().getColor(android.R.color.black));
        pager.setAdapter(adapter);
    }

    @Override
    protected void initData() {
        super.initData();

        try
        {
            // A missing activity, intent or extras only logs the exception and leaves galleryJson
            // as it was, which is null on a first load.
            galleryJson = getActivity().getIntent().getExtras().getString("galleryJson");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        Log.e("GalleryFragment", galleryJson);

        fetchPagerData();
    }

    public void fetchPagerData()
    {
        // Each call starts a new task instance, so parse state never carries over between loads.
        new DecodeGalleryJsonTask().execute(galleryJson);
    }

    public void onDeleteClicked() {
        new AlertDialog.Builder(getActivity()).setTitle(getContext().getString(R.string.delete)).setMessage(getContext().getString(R.string.areYouSure))
            .setPositiveButton(getString(android.R.string.yes), (DialogInterface dialog, int which) -> {
                // delete file on the server
                int currentIndex = pager.getCurrentItem();

                // The bounds check skips the delete when the pager and list are out of step, for
                // example current index 0 with no items loaded.
                synchronized (galleryItems) {
                    if (currentIndex >= 0 && currentIndex < galleryItems.size()) {
                        String file = galleryItems.get(currentIndex).getAvatar();

                        new DeletePhotoTask().execute(file);
                    }
                }
            })
            .setNegativeButton(getString(android.R.string.no), (dialog, which) -> {

            })
            .show();
    }

    /**
     * Runs the server delete off the main thread. An empty result after the error check means
     * success and triggers a fresh gallery query.
     */
    private class DeletePhotoTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... photoStr) {
            Gson gson = new Gson();
            // Gson turns the varargs array into a JSON array, so deleting "a.jpg" posts ["a.jpg"]
            // under the "photos" name.
            String photoJson = gson.toJson(photoStr);
            String resps = loader.postDataGetResponse("/PM/getPhotos.php", "photos", photoJson);
            if (resps != null)
                Log.d("dx", "Delete photo resp: `%s`", resps);
            // From here on a null or empty string counts as success; anything else is error text
            // shown to the user in onPostExecute.
            resps = Utils.checkResponseError(getActivity(), resps);

            if (TextUtils.isEmpty(resps)) {
                // The gallery is queried again in the background so the broadcast below can carry
                // the server's current list.
                galleryJson = um.queryUserGallery(getActivity(), UserManager.MY_ID);
            }

            return resps;
        }

        @Override
        protected void onPostExecute(String resps) {
            if (!TextUtils.isEmpty(resps)) {
                Toast.makeText(getActivity(), getContext().getString(R.string.cannotDelete) + ": " + resps,
                    Toast.LENGTH_SHORT).show();
            } else {
                // force reloading gallery
                HashMap<String, String> extra = new HashMap<>();
                extra.put("galleryJson", galleryJson);
                // Code 4001 is the only action that the receivers here and in GalleryFragment act
                // on; it hands them the new JSON to decode.
                Broadcasts.broadcastLocalIntent(getActivity(), "gallery_action", 4001, extra);
            }
        }
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without this extra yields 0 and passes through the switch with no effect.
            int action = intent.getIntExtra("gallery_action", 0);

            switch (action)
            {
                case 4001:
                {
                    galleryJson = intent.getStringExtra("galleryJson");
                    fetchPagerData();
                    break;
                }
            }
        }
    };


    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so a paused detail screen ignores reloads.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver,
            new IntentFilter("gallery_action"));
    }

    private class DecodeGalleryJsonTask extends AsyncTask<String, Void, String> {

        private List<GalleryItem> gis;
        private boolean parseFailed;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg) {
            gis = null;

            try {
                gis = new ArrayList<GalleryItem>();

                // Items are appended one by one, so a malformed entry stops the loop but keeps the
                // ones already decoded. A top-level parse error leaves an empty list.
                JSONArray jsa = new JSONArray(arg[0]);
                for (int i = 0; i < jsa.length(); i++) {
                    JSONObject jso = jsa.getJSONObject(i);

                    GalleryItem gi = new GalleryItem();
                    gi.userid = jso.optString("userid");
                    gi.url = jso.optString("url");
                    gi.description = jso.optString("description");
                    gi.votesum = jso.optString("votesum");
                    gi.dir = jso.optString("dir");
                    gi.file = jso.optString("file");
                    gi.votecount = jso.optString("votecount");
                    // Unlike the optString fields, a missing "gallery" key throws JSONException
                    // here and marks the parse as failed.
                    gi.gallery = jso.getString("gallery");

                    gis.add(gi);
                }
            }
            catch (JSONException e)
            {
                parseFailed = true;
            }
            catch (Exception ex)
            {
                // Other failures are only logged. parseFailed stays false, so no dialog appears.
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The error dialog does not stop the update below, so whatever was decoded is still
            // shown.
            if (parseFailed) {
                try {
                    if (isAdded())
                        new AlertDialog.Builder(getActivity()).setMessage(R.string.errorJsonResponse).setTitle(R.string.app_name)
                            .setIcon(R.drawable.logo).setCancelable(true).show();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            galleryItems.clear();

            // Add all other items

            if (gis != null) {
                for (int i = 0; i < gis.size(); i++) {
                    GalleryItem gi = gis.get(i);
                    ListItem li = new ListItem(gi.dir, gi.file, "");
                    // The id is the index in the decoded list, which matches the page position
                    // because this pager inserts no extra pages.
                    li.setId(String.valueOf(i)); // item #
                    galleryItems.add(li);
                }
            }

            Log.d("GalleryDetail", "Loaded gallery detail fragment adapter, size = " + galleryItems.size());

            adapter.notifyDataSetChanged();

            if (isAdded()) {
                // The "pos" extra is reread on every load, so after a deletion the pager returns
                // to the originally opened position. ViewPager clamps it when the list has become
                // shorter.
                int pos = getActivity().getIntent().getIntExtra("pos", 0);
                Log.d("GalleryDetail", "Going to pos " + pos);
                pager.setCurrentItem(pos, false);
            }
        }
    }

    /**
     * Builds one GalleryItemFragment per list entry on demand and reads galleryItems live, so it
     * must be notified after every change to that list.
     */
    public class GalleryPagerAdapter extends FragmentStatePagerAdapter {

        public GalleryPagerAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public Fragment getItem(int pos) {
            ListItem gi = galleryItems.get(pos);
            return GalleryItemFragment.newInstance(gi.getDir(), gi.getAvatar());
        }

        @Override
        public int getItemPosition(Object object) { // every page is recreated on notifyDataSetChanged
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return galleryItems.size();
        }
    }
}
