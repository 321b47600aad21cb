/*
 * Shows a user's gallery as a four-column grid of photo cards. In the user's own gallery it adds
 * an upload cell that opens a photo menu. The gallery JSON comes from the activity's "galleryJson"
 * extra, and DecodeGalleryJsonTask decodes it into galleryItems behind GridCardAdapter. Tapping a
 * photo starts GalleryDetailActivity with the JSON and the photo's index. A picked image returns
 * through onActivityResult to UploadPhotoTask, which uploads a recompressed copy, re-queries the
 * gallery and sends a local "gallery_action" broadcast with code 4001. The receiver, registered
 * from onCreate to onDestroy, decodes that JSON again, so uploads here and deletions in the detail
 * screen both refresh the grid.
 */
package com.galroro.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.mikepenz.materialdrawer.R;
import com.galroro.GalleryDetailActivity;
import com.galroro.GalroroActionBarActivity;
import com.galroro.classes.GalleryItem;
import com.galroro.classes.ListItem;
import com.galroro.manager.Broadcasts;
import com.galroro.manager.EventManager;
import com.galroro.manager.HttpLoader;
import com.galroro.manager.UserManager;
import com.galroro.util.Log;
import com.galroro.util.Utils;
import com.galroro.widget.CategoryGridView;
import com.galroro.widget.GridCardAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryFragment extends GalroroAbstractFragment {

    /**
     * Latest gallery JSON. An upload or a 4001 broadcast replaces it, and it is passed unchanged
     * to the detail screen.
     */
    private String galleryJson;
    /**
     * Whose gallery is shown. It is empty when the extra is missing, and that case is treated like
     * the signed-in user's own gallery.
     */
    private String userId;

    /**
     * Grid cells in order: an optional upload cell first, then photos whose ids are their index
     * among the decoded photos.
     */
    private ArrayList<ListItem> galleryItems;
    private GridCardAdapter adapter;

    public GalleryFragment() {
    }

    @Override
    protected int getViewLayoutId() {
        return R.layout.page_gallery;
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        loader = new HttpLoader();

        try {
            userId = getActivity().getIntent().getExtras().getString("userId");
        }
        catch (Exception ex)
        {
            userId = "";
        }

        galleryItems = new ArrayList<ListItem>();
        // The click listener tells photos from other cells by whether the tag's id parses to a
        // non-negative number.
        adapter = new GridCardAdapter(getActivity(), R.layout.list_profile_gallery, galleryItems, new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), GalleryDetailActivity.class);

                // a numbered item means we clicked on a photo, else it was the "+" button
                int pos = -1;
                try
                {
                    ListItem item = (ListItem)view.getTag();
                    // Photo ids are indices into the decoded list, not grid positions. With the
                    // upload cell present, the third grid cell carries id 1, which is also its
                    // page number in the detail pager.
                    pos = Integer.parseInt(item.getId());
                }
                catch (Exception ex)
                {
                    // When the tag is not a ListItem or its id is not a number, pos stays -1 and
                    // the popup menu is shown instead.
                    ex.printStackTrace();
                }

                if (pos >= 0) {
                    Log.d("Gallery", "Passing pos %d to detail...", pos);
                    try {
                        // The detail screen gets the gallery as shown, refreshed after an upload.
                        intent.putExtra("galleryJson", galleryJson);
                        intent.putExtra("pos", pos);
                        intent.putExtra("userId", userId);
                    } catch (Exception e) {}
                    startActivity(intent);
                } else {
                    PopupMenu popup = new PopupMenu(getActivity(), view);
                    popup.inflate(R.menu.my_photo);
                    // Menu choices are handled by the host activity's onOptionsItemSelected, not
                    // by this fragment.
                    popup.setOnMenuItemClickListener(getActivity()::onOptionsItemSelected);
                    popup.show();
                }
            }
        });

        adapter.setInitialDraw(false);

        try
        {
            galleryJson = getActivity().getIntent().getExtras().getString("galleryJson");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected void initControls(View v) {
        super.initControls(v);
        // The root view must be a CategoryGridView. Its single "all" category is added and then
        // hidden, and the adapter's cells are laid out four per row.
        CategoryGridView categoryGridView = (CategoryGridView) v;
        categoryGridView.addCategory("all", "", R.drawable.plus_icon, R.drawable.plus_icon);
        categoryGridView.setCategoryVisibility("all", View.GONE);
        categoryGridView.setItemsPerRow(4);
        categoryGridView.setAdapter(adapter);
    }

    @Override
    protected void initData() {
        super.initData();
        fetchGridData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver stays registered for the whole fragment lifetime, not just while resumed,
        // so the grid also reloads after a deletion made while another screen is in front.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver,
            new IntentFilter("gallery_action"));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int action = intent.getIntExtra("gallery_action", 0);

            switch (action)
            {
                case 4001:
                {
                    galleryJson = intent.getStringExtra("galleryJson");
                    fetchGridData();
                    break;
                }
            }
        }
    };

    public void fetchGridData() {
        new DecodeGalleryJsonTask().execute(galleryJson);
    }

    public void onPictureMenuSelected() {
        // Request code 1 is matched in onActivityResult to start the upload.
        Utils.selectImageForUpload(this, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks and other request codes are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1: // picked photo
                    if (isAdded()) {
                        Toast.makeText(this.getActivity(), getString(R.string.pleaseWait), Toast.LENGTH_SHORT).show();
                        Uri uri = data.getData();
                        if (uri != null)
                            new UploadPhotoTask().execute(uri);
                    }
                    break;
            }
        }
    }

    private class UploadPhotoTask extends AsyncTask<Uri, Void, String> {
        /**
         * Set only when the server response is a JSON object with a "success" key; it decides
         * whether the confirmation toast appears.
         */
        private boolean uploaded;
        @Override
        protected String doInBackground(Uri... uri) {
            String sendRes = null;

            Uri selectedImage = uri[0];

            // Fallback path, used when the content resolver returns no cursor. A query that throws
            // aborts the upload with null.
            String diskPictPath = Environment.getExternalStorageDirectory() + "/" + EventManager.getTempPhotoFile();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            try {
                Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
                if (cursor != null) {
                    try {
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = cursor.getString(columnIndex);
                    // The MediaStore data column can be null, which the check below logs instead
                    // of uploading.
                    diskPictPath = picturePath; // replace with chosen photo path
                    } finally {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            Log.d("dx", "picked file: " + diskPictPath);

            if (diskPictPath == null) {
                Log.e("dx", "Null filePath selected!");
            } else {
                Bitmap pict = avatarManager.getScaledDiskPict(800, diskPictPath);
                // A bitmap that could not be loaded skips the upload, and the task returns null.
                if (pict != null) {
                    sendRes = uploadBitmap(diskPictPath, pict);
                }
            }

            return sendRes;
        }

        private String uploadBitmap(String diskPictPath, Bitmap pict) {
            // upload a recompressed temporary copy, removed afterwards
            String newFileName = avatarManager.getDiskDir() + UUID.randomUUID() + "." + "jpg";
            try {
                FileOutputStream fos = new FileOutputStream(newFileName);
                pict.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                // The path switches to the copy only after compression ran. If opening the file
                // fails, the original photo is uploaded instead.
                diskPictPath = newFileName;
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The file is sent under the "qqfile" field name.
            loader.setFilenameVar("qqfile");
            String sendRes = loader.uploadFile(getActivity(), "/PM/multiUpload.php", diskPictPath, UserManager.MY_ID, null);
            Log.d("dx", "Uploaded with result: " + sendRes);

            // Only the temporary copy is deleted, never the picked original.
            if (diskPictPath.equals(newFileName))
                try {
                    File file = new File(diskPictPath);
                    file.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            try {
                // A response without "success", or text that is not a JSON object, leaves uploaded
                // false and galleryJson unchanged.
                JSONObject jso = new JSONObject(sendRes);
                if (jso.has("success")) {
                    uploaded = true;
                    galleryJson = UserManager.getInstance().queryUserGallery(getActivity(), UserManager.MY_ID);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return sendRes;
        }

        @Override
        protected void onPostExecute(String sendRes) {
            if (uploaded)
                Toast.makeText(getContext(), getContext().getString(R.string.photoSubmitted), Toast.LENGTH_SHORT).show();
            // force reloading gallery
            HashMap<String, String> extra = new HashMap<>();
            // The broadcast is sent even after a failed upload, so the grid is decoded again from
            // the unchanged JSON.
            extra.put("galleryJson", galleryJson);
            Broadcasts.broadcastLocalIntent(getContext(), "gallery_action", 4001, extra);
        }
    }

    private class DecodeGalleryJsonTask extends AsyncTask<String, Void, String> {

        private List<GalleryItem> gis;
        private boolean parseFailed;

        @Override
        protected String doInBackground(String... arg) {
            gis = null;

            try {
                // Gson maps the array straight onto GalleryItem fields. A null input yields null,
                // which leaves only the upload cell, if any.
                gis = new Gson().fromJson(arg[0], new TypeToken<List<GalleryItem>>() {
                }.getType());

            } catch (JsonParseException e) {
                // JsonParseException also covers Gson's syntax errors. The whole list is then
                // lost, unlike with the item-by-item parser in the detail screen.
                parseFailed = true;
            } catch (Exception ex) { ex.printStackTrace(); }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The progress bar is shown only when the host is a GalroroActionBarActivity;
            // onPostExecute hides it under the same check.
            if (isAdded() && getActivity() instanceof GalroroActionBarActivity)
                ((GalroroActionBarActivity)getActivity()).showSmoothProgressBar();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (parseFailed) {
                try {
                    if (isAdded())
                        new AlertDialog.Builder(getActivity()).setMessage(R.string.errorJsonResponse).setTitle(R.string.app_name)
                            .setIcon(R.drawable.logo).setCancelable(true).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            galleryItems.clear();

            // the "Upload" button goes first, only in the user's own gallery
            if (TextUtils.isEmpty(userId) || userId.equals(UserManager.MY_ID)) {
                ListItem item = new ListItem();
                item.setAvatarPict(2130838561);
                galleryItems.add(item);
            }

            // Add all other items
            if (gis != null) {
                for (int i = 0; i < gis.size(); i++) {
                    GalleryItem gi = gis.get(i);
                    ListItem li = new ListItem(gi.dir, gi.file, "");
                    // Numbering starts at 0 after the upload cell, so ids stay equal to the detail
                    // pager's page positions.
                    li.setId(String.valueOf(i)); // item #
                    galleryItems.add(li);
                }
            }

            // Redraws the grid from galleryItems, which this method has just rebuilt from scratch.
            adapter.notifyDataSetChanged();

            if (isAdded() && getActivity() instanceof GalroroActionBarActivity)
                ((GalroroActionBarActivity)getActivity()).hideSmoothProgressBar();
        }
    }
}
