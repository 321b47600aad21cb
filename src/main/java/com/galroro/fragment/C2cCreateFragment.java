/*
 * Builds a form for creating or editing a C2C offer and sends it to the server. initControls binds
 * the views and prepares the map, and initData fills the form from an "offerData" intent extra in
 * edit mode. initData also starts a location client and, after a short delay, attaches listeners
 * that set the edited flag. The host activity must implement OnMenuChangedListener and calls
 * createOffer, deleteOffer and checkEdited; the first two lead through confirmation dialogs into
 * background tasks that report back through the callback and finish the activity on success. The
 * picture and location pickers return through onActivityResult, which updates pickedFile and
 * selectedLocation, the state the save task reads.
 */
package com.galroro.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.galroro.PickLocationHoloActivity;
import com.galroro.GalroroActionBarActivity;
import com.galroro.classes.OfferItem;
import com.galroro.classes.PlaceLocation;
import com.galroro.downloader.MultiDownloaderParam;
import com.galroro.manager.HttpLoader;
import com.galroro.manager.OfferManager;
import com.galroro.net.downloader.SdcardSingleImageDownloader;
import com.galroro.util.Base64;
import com.galroro.util.Log;
import com.galroro.util.Utils;
import com.yalantis.ucrop.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment to create a new C2C offer.
 */
public class C2cCreateFragment extends GalroroAbstractFragment {

    /**
     * Offer length in days, used only in the create confirmation text. With the default 7 the
     * message gets 7, 10 and (7/7)*10 = 10; because of integer division, 10 days would also give
     * 10.
     */
    private int numDays = 7;
    /**
     * Set to "" in initAttributes; CreateC2cOfferTask uploads a picture only when this is
     * non-empty.
     */
    private String pickedFile;
    /**
     * Set by the listeners from initEditedCheckHandlers and never cleared; checkEdited reads it to
     * decide whether leaving needs confirmation.
     */
    private boolean edited = false;

    private View pickLocation;
    private Fragment mapFragment;
    private GoogleMap googleMap;
    private SupportMapFragment supportMapFragment;
    private Marker marker;
    private TextView confirmationText;
    private EditText infoText;
    private EditText phoneText;
    private EditText priceText;
    private Spinner currency;
    private Spinner type;
    private ImageView pict;
    private EditText locationText;
    /**
     * Coordinates sent with the offer and the reference point for SortByDistanceComparator. A
     * latitude or longitude of 0 is treated as unset, both when opening the picker and when
     * building the save query.
     */
    private PlaceLocation selectedLocation;

    /**
     * Non-null only when the host intent carried extras. It puts the fragment in edit mode, adds
     * offerid to the save query and allows deletion.
     */
    private OfferItem offerItem;

    private Dialog createConfirmDialog;
    private Dialog deleteConfirmDialog;

    private MultiDownloaderParam<ImageView, Bitmap> downloader;

    /**
     * The host activity, cast in onAttach; the tasks use it to disable and re-enable menu items
     * around each request.
     */
    private OnMenuChangedListener callback;

    private GoogleApiClient locationClient;
    /**
     * Cleared after the first onConnected, so later reconnects of locationClient skip the
     * first-connection branch.
     */
    private boolean firstConnect = true;

    /**
     * Hosts report edit mode through onEditMode(true) when an existing offer is loaded;
     * onDisableMode brackets each network task.
     */
    public interface OnMenuChangedListener {
        public void onEditMode(boolean editingMode);
        public void onDisableMode(boolean disableItems);
    }

    @Override
    protected int getViewLayoutId() {
        return 2130903078;
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        downloader = new MultiDownloaderParam<ImageView, Bitmap>(getActivity().getApplicationContext());
        pickedFile = "";
    }

    @Override
    protected void initControls(View v) {
        super.initControls(v);


        infoText = (EditText) v.findViewById(R.id.info);
        phoneText = (EditText) v.findViewById(R.id.phone);
        priceText = (EditText) v.findViewById(R.id.price);
        locationText = (EditText) v.findViewById(R.id.location);
        currency = (Spinner) v.findViewById(R.id.currency);
        type = (Spinner) v.findViewById(R.id.type);
        pict = (ImageView) v.findViewById(R.id.picture);
        // Opens the image chooser with request code 101; the result is handled in
        // onActivityResult.
        pict.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.selectImageForUpload(C2cCreateFragment.this, 101, false, 0, 0, null);
            }
        });

        pickLocation = v.findViewById(R.id.pickLocation);
        // Opens the location picker, whose result comes back with request code 102.
        pickLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showLocationPickerActivity();
            }
        });

        // The map fragment is looked up through the activity's fragment manager, not a child
        // fragment manager.
        this.mapFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.map);
        this.supportMapFragment = ((SupportMapFragment)this.mapFragment);
        // googleMap stays null until this callback runs. onActivityResult and the edit-mode marker
        // code use the field and rely on it being set by then.
        this.supportMapFragment.getMapAsync(map -> {
        this.googleMap = map;
        if(this.googleMap != null) {
            googleMap.clear();
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            googleMap.getUiSettings().setZoomControlsEnabled(false);
            googleMap.getUiSettings().setTiltGesturesEnabled(false);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        }
        });
    }

    @Override
    protected void initData() {
        super.initData();

        // Any extras on the host intent are taken as edit mode and are expected to hold an
        // "offerData" JSON string, which Gson maps to OfferItem.
        if(getActivity()!=null && getActivity().getIntent()!=null && getActivity().getIntent().getExtras()!=null) {
            Bundle extras = getActivity().getIntent().getExtras();

            offerItem = new Gson().fromJson(extras.getString("offerData"), OfferItem.class);
            infoText.setText(offerItem.getDesc());
            phoneText.setText(offerItem.getPhone());
            locationText.setText(offerItem.getAddress());

            getActivity().setTitle(2131230863);

            if(!TextUtils.isEmpty(offerItem.getPict())) {
                avatarManager.loadImageAsyncTask(pict, offerItem.getPict(), "/offerpicts/", false, false, false, ImageView.ScaleType.FIT_CENTER);
            }

            // The stored price is split where its leading digits, dots and commas end. For
            // "12.50X" the loop stops at index 5, leaving "12.50" for the field and matching "X"
            // against the currency array.
            String price = offerItem.getPrice();
            currency.setSelection(0);
            try {
                int i;
                for(i=0; i<price.length(); i++) {
                    String chr = price.substring(i, i+1);
                    if("0123456789.,".contains(chr)) {
                        continue;
                    }
                    else {
                        break;
                    }
                }

                // If the first character is not numeric, i stays 0, so the whole string stays as
                // the price and is also compared as the currency. When nothing matches, as with an
                // all-numeric price whose suffix is "", the spinner keeps position 0.
                if(i>0) price = price.substring(0, i);
                String currencyText = offerItem.getPrice().substring(i);
                // The TypedArray is recycled right after the lookup.
                TypedArray currencyArray = getResources().obtainTypedArray(2131296263);
                for(i=0; i<currencyArray.length(); i++) {
                    if(currencyText.equals(currencyArray.getString(i))) {
                        currency.setSelection(i);
                        break;
                    }
                }
                currencyArray.recycle();
            } catch(Exception e) {

            }

            priceText.setText(price);

            // OfferItem holds the coordinates as strings; they are parsed here to floats.
            float lat = Float.valueOf(offerItem.getLat());
            float lon = Float.valueOf(offerItem.getLon());

            LatLng myLocation = new LatLng(lat, lon);

            // The marker waits for the map inside getMapAsync, but selectedLocation is set at
            // once, so saving keeps the stored coordinates even if the user never touches the map.
            supportMapFragment.getMapAsync(map -> {
            if(marker != null) {
                marker.remove();
            }

            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 16));
            marker = googleMap.addMarker(new MarkerOptions().position(myLocation));
            });
            selectedLocation = new PlaceLocation("", lat, lon);

            if(callback != null) {
                callback.onEditMode(true);
            }
        }

        // The client is built once and reused; onDetach disconnects it and each initData connects
        // it again.
        if (locationClient == null) {
            locationClient = new GoogleApiClient.Builder(getActivity(), new GoogleApiClient.ConnectionCallbacks() {
                                @Override
                                public void onConnected(Bundle bundle) {
                                    // Acts only on the first connection and only when creating a
                                    // new offer, so the stored position of an edited offer is not
                                    // replaced.
                                    if(firstConnect && offerItem == null) {
                                        Location location = null;

                                        if (location != null) {
                                            float lat = (float) location.getLatitude();
                                            float lon = (float) location.getLongitude();

                                            LatLng myLocation = new LatLng(lat, lon);
                                            if(marker != null) {
                                                marker.remove();
                                            }

                                            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 16));
                                            marker = googleMap.addMarker(new MarkerOptions().position(myLocation));
                                            selectedLocation = new PlaceLocation("", lat, lon);

                                            getAddressTask(lat, lon);
                                        }
                                    }

                                    firstConnect = false;
                                }

                                @Override
                                public void onConnectionSuspended(int i) {

                                }
                            }, new GoogleApiClient.OnConnectionFailedListener() {
                                @Override
                                public void onConnectionFailed(ConnectionResult connectionResult) {

                                }
                            }).addApi(LocationServices.API)
                            .build();
        }

        locationClient.connect();

        // Listeners are attached after 500 ms so that the setText and setSelection calls made
        // above while loading an offer do not mark the form as edited.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initEditedCheckHandlers();
            }
        }, 500);
    }

    @Override
    protected void initDialogs() {
        // Both dialogs are built once and shown later by createOffer and deleteOffer;
        // confirmationText is kept as a field so createOffer can refill the message each time.
        super.initDialogs();

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle(2131230847);

        confirmationText = new TextView(getActivity());
        final int padding = Utils.dipToPx(getActivity(), 8);
        confirmationText.setPadding(padding, padding, padding, padding);
        alert.setView(confirmationText);

        // OK starts CreateC2cOfferTask with no arguments, because the task reads everything from
        // the views and fields.
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();

                (new CreateC2cOfferTask()).execute();

            }
        });

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        createConfirmDialog = alert.create();

        AlertDialog.Builder alert2 = new AlertDialog.Builder(getActivity());

        alert2.setTitle(2131230847);
        alert2.setMessage(2131230960);

        // Deletes by offerItem's id; deleteOffer shows this dialog only when offerItem is
        // non-null.
        alert2.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();

                (new DeleteOfferTask()).execute(offerItem.getOfferid());

            }
        });

        alert2.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        deleteConfirmDialog = alert2.create();
    }

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Any failure of the cast is rethrown as ClassCastException, so a host without the
        // interface fails at attach time rather than at the first callback.
        try {
            callback = (OnMenuChangedListener) getActivity();

        } catch (Exception e) {
            throw new ClassCastException(activity.toString() + " must implement OnEditModeListener");
        }
    }

    /**
     * One TextWatcher is shared by all four text fields and one listener by both spinners. Any
     * change sets edited.
     */
    private void initEditedCheckHandlers() {
        final TextWatcher onTextChanged = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d("C2CCreate", "Text changed, setting Editted=true");
                edited = true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        };


        AdapterView.OnItemSelectedListener onSpinnerChanged = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                Log.d("C2CCreate", "Spinner item changed, setting Editted=true");
                edited = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        };

        infoText.addTextChangedListener(onTextChanged);
        phoneText.addTextChangedListener(onTextChanged);
        priceText.addTextChangedListener(onTextChanged);
        locationText.addTextChangedListener(onTextChanged);

        currency.setOnItemSelectedListener(onSpinnerChanged);
        type.setOnItemSelectedListener(onSpinnerChanged);

    }

    @Override public void onDetach() {
        // Disconnects the client that initData connected.
        locationClient.disconnect();

        super.onDetach();
    }

    /**
     * Called by the host. The dialog opens only when checkFieldData passes, and the upload waits
     * for its OK button.
     */
    public void createOffer() {
        if (checkFieldData()) {
            confirmationText.setText(String.format(getContext().getString(2131230824), numDays, 10, (numDays / 7) * 10));
            createConfirmDialog.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled pickers are ignored. Code 101 comes from the picture click and 102 from
        // showLocationPickerActivity.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 101:
                    Uri input = null;
                    try {
                        input = Utils.extractUriFromPickActivity(getActivity(), data);
                    } catch (Exception e1) {
                        Log.e("C2CCreate", "error extracting Uri", e1);
                    }

                    // A null Uri, whether extraction threw or returned nothing, is reported and
                    // shown as a message, and pickedFile is left as it was.
                    if (input == null) {
                        Utils.uploadStackTrace("Crop Image Failure");
                        Toast.makeText(getActivity(), 2131231034, Toast.LENGTH_LONG).show();

                        Log.d("C2CCreate", "Error extracting Uri NULL");
                    } else {
                        Log.d("C2CCreate", "Picked URI from gallery: " + input.toString());

                        // pickedFile holds the picked URI, kept for a retry; the upload sends a
                        // temporary rescaled copy. "" means no picture.
                        pickedFile = input.toString();

                        try {
                            // The Uri becomes a file path so the picked image can be loaded into
                            // pict as a preview. A string that is not a valid URI is only logged,
                            // although pickedFile has already been stored.
                            File f = new File(new URI(pickedFile));
                            String absPath = f.getAbsolutePath();
                            Log.d("C2CCreate", "Absolute path: " + absPath);
                            final SdcardSingleImageDownloader ssid = new SdcardSingleImageDownloader(getActivity(), avatarManager, pict, absPath, 2130839590);
                            downloader.startDownload(ssid);

                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }

                    }
                    break;

                case 102:
                    // Missing extras default to 0, which later counts as an unset location.
                    float lat = data.getFloatExtra("lat", 0);
                    float lon = data.getFloatExtra("lon", 0);

                    // selectedLocation must be updated before getAddressTask, because the
                    // geocoding sort measures distances from it on the background thread.
                    selectedLocation = new PlaceLocation("", lat, lon);

                    getAddressTask(lat, lon);

                    LatLng pickedLocation = new LatLng(lat, lon);
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pickedLocation, 16));
                    if(marker != null) {
                        marker.remove();
                    }
                    marker = googleMap.addMarker(new MarkerOptions().position(pickedLocation));

                    break;

                default:
                    break;
            }
        }
    }

    private void showLocationPickerActivity() {
        // When Utils.checkIfMapAvailable does not return SUCCESS, nothing happens.
        if (Utils.checkIfMapAvailable(getActivity()) == ConnectionResult.SUCCESS)
        { // Google Play Services are installed
            Intent intent = new Intent(getActivity(), PickLocationHoloActivity.class);
            // The current position is passed to the picker only when both coordinates are
            // non-zero.
            if(selectedLocation != null && selectedLocation.getLat() != 0 && selectedLocation.getLng() != 0) {
                intent.putExtra("lat", selectedLocation.getLat());
                intent.putExtra("lon", selectedLocation.getLng());
            }
            startActivityForResult(intent, 102);
        }
    }

    private boolean checkFieldData() {
        // All three required fields are checked without stopping at the first empty one, so every
        // empty field gets its hint turned red. The location, picture and spinners are not
        // checked. URL-encoding an empty string gives an empty string, so the emptiness test
        // matches the raw text.
        boolean ret  =true;
        String desc = URLEncoder.encode(infoText.getText().toString());
        if(TextUtils.isEmpty(desc)) {
            infoText.setHintTextColor(0xffc02020);
            ret = false;
        }
        String price = URLEncoder.encode(priceText.getText().toString());
        if(TextUtils.isEmpty(price)) {
            priceText.setHintTextColor(0xffc02020);
            ret = false;
        }
        String phone = URLEncoder.encode(phoneText.getText().toString());
        if(TextUtils.isEmpty(phone)) {
            phoneText.setHintTextColor(0xffc02020);
            ret = false;
        }

        return ret;
    }

    private void getAddressTask(float lat, float lon) {
        // getAddress runs off the UI thread. An empty result leaves locationText unchanged.
        new AsyncTask<Float, Void, String>() {
            @Override
            protected String doInBackground(Float... params) {
                return getAddress(params[0], params[1]);
            }

            @Override
            protected void onPostExecute(String result) {
                if(!TextUtils.isEmpty(result)) {
                    locationText.setText(result);
                }
            }
        }.execute(lat, lon);
    }

    /**
     * Asks Geocoder for up to five addresses near the point and names each from its first address
     * line, plus the second when present. Returns the name of the one closest to selectedLocation,
     * or "" on an IOException or when there are no results.
     */
    private String getAddress(float lat, float lon) {
        Geocoder myLocation = new Geocoder(getActivity(), Locale.getDefault());
        List<Address> addrList = null;

        try {
            addrList = myLocation.getFromLocation(lat, lon, 5);
        } catch (IOException e) {
            e.printStackTrace();
        }

        String myAddress = "";
        if (addrList != null && addrList.size() > 0) {
            ArrayList<PlaceLocation> nearbyLocations = new ArrayList<PlaceLocation>();

            for(Address addr: addrList) {
                nearbyLocations.add(new PlaceLocation(addr.getAddressLine(0) + (addr.getAddressLine(1) != null ? " " + addr.getAddressLine(1) : ""), (float)addr.getLatitude(), (float)addr.getLongitude()));
            }

            Collections.sort(nearbyLocations, new SortByDistanceComparator());

            myAddress = nearbyLocations.get(0).getLocName();
        }

        return myAddress;
    }

    /**
     * Saves the offer on a background thread in two steps: it first uploads the picture, if any,
     * to get a server file name, then sends all fields as one query through loader.
     */
    private class CreateC2cOfferTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // The menu is disabled before the request, and onPostExecute re-enables it.
            callback.onDisableMode(true);

            if(isAdded() && getActivity() instanceof GalroroActionBarActivity) {
                ((GalroroActionBarActivity) getActivity()).showSmoothProgressBar();
            }
        }

        @Override
        protected String doInBackground(String... arg0) {
            final String RES_URL = "/newOffer.php";
            String pict = "";
            if(!TextUtils.isEmpty(pickedFile)) {
                try {
                    if(!pickedFile.startsWith("file://")) {
                        pickedFile = "file://" + pickedFile;
                    }
                    File f = new File(new URI(pickedFile));
                    // The picture is rescaled through avatarManager and written as a JPEG at
                    // quality 90 to a UUID-named file in its disk directory. If decoding returns
                    // null or writing fails, f still points to the original file, and that file is
                    // uploaded.
                    String newFile = avatarManager.getDiskDir() + UUID.randomUUID() + ".jpg";
                    Bitmap mybit = avatarManager.getBitmapFromDiskSz(800, f);
                    if(mybit != null) {
                        try {
                            FileOutputStream out = new FileOutputStream(newFile);
                            try {
                                mybit.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            } finally {
                                out.close();
                            }
                            f = new File(newFile);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    Log.d("C2CCreate", "Uploading pict for C2C offer: " + pickedFile);
                    loader.setFilenameVar("qqfile");
                    String sendRes = loader.uploadFileApache("/uploadOfferPict.php", f, HttpLoader.getMyId(getActivity()), null, "file", null);
                    Log.d("C2CCreate", "Uploaded with result: " + sendRes);

                    // Only a JSON response with a "success" key yields a file name; otherwise pict
                    // stays "" and the offer is saved without a picture.
                    try {
                        JSONObject respJson = new JSONObject(sendRes);
                        if (respJson.has("success")) {
                            pict = respJson.getString("file");
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The temporary copy is deleted only when f was switched to it, never the
                    // user's original file.
                    if(f.equals(new File(newFile))) {
                        try {
                            File fil = new File(newFile);
                            fil.delete();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                } catch (URISyntaxException e1) {
                    e1.printStackTrace();
                }
            }

            String address = locationText.getText().toString();
            String desc = "";
            try {
                // The description is Base64-encoded from its UTF-8 bytes and then URL-encoded, so
                // any characters fit in the query; the address is treated the same way below.
                desc = URLEncoder.encode(new String(Base64.encodeBytes(infoText.getText().toString().getBytes("utf-8"))), "UTF-8");
            } catch (UnsupportedEncodingException e1) {            }
            String price = URLEncoder.encode(priceText.getText().toString());
            String phone = URLEncoder.encode(phoneText.getText().toString());
            // Only the first three currency positions append their text to the price; for example,
            // "12" with "X" sends "12X". Other positions send the bare number.
            if(currency.getSelectedItemPosition() < 3) {
                price += currency.getSelectedItem().toString();
            }

            // A result looks like "/newOffer.php?&desc=...&price=12X&phone=...", followed by the
            // optional lat/lon, then type, and the optional address, pict and offerid.
            String res = String.format("%s?&desc=%s&price=%s&phone=%s", RES_URL, desc, price, phone);
            if(selectedLocation != null && selectedLocation.getLat() != 0 && selectedLocation.getLng() != 0) {
                res += "&lat=" + selectedLocation.getLat() + "&lon=" + selectedLocation.getLng();
            }
            res += "&type=" + type.getSelectedItemPosition();

            if(address.length() >0) {
                try {
                    address = URLEncoder.encode(new String(Base64.encodeBytes(address.getBytes("utf-8"))), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                res += "&address=" + address;
            }
            if(pict.length() > 0) {
                res += "&pict=" + pict;
            }

            // Sent only in edit mode, with the id of the loaded offer.
            if(offerItem != null) {
                res += "&offerid=" + offerItem.getOfferid();
            }

            String resp = loader.getHttpDataString(res);
            Log.d("C2CCreate", res + " responses: " + resp);

            // onPostExecute treats a non-empty string from Utils.checkResponseError as error text
            // and an empty one as success.
            return Utils.checkResponseError(getActivity(), resp);
        }

        @Override
        protected void onPostExecute(String result) {
            // Results that arrive after the fragment has been detached are dropped.
            if(isAdded()) {
                callback.onDisableMode(false);
                if(isAdded() && getActivity() instanceof GalroroActionBarActivity) {
                    ((GalroroActionBarActivity) getActivity()).hideSmoothProgressBar();
                }

                if (!TextUtils.isEmpty(result)) {
                    Toast.makeText(getActivity(), getContext().getString(2131230869) + ": " + result, Toast.LENGTH_LONG).show();
                } else {
                    // On success the menu is disabled again while the activity finishes with
                    // RESULT_OK.
                    callback.onDisableMode(true);
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
            }
        }
    }

    private class DeleteOfferTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            getActivity().setProgressBarIndeterminateVisibility(true);

            callback.onDisableMode(true);
        }

        @Override
        protected String doInBackground(String... arg0) {
            // The offer id is the task's only argument.
            String res = "/delOfferByID.php?offerid=" + arg0[0];
            String resp = loader.getHttpDataString(res);
            Log.d("C2CCreate", "/delOfferByID.php responses: " + resp);

            return Utils.checkResponseError(getActivity(), resp);
        }

        @Override
        protected void onPostExecute(String result) {
            if(isAdded()) {
                callback.onDisableMode(false);

                getActivity().setProgressBarIndeterminateVisibility(false);

                if (!TextUtils.isEmpty(result)) {
                    Toast.makeText(getActivity(), getContext().getString(2131230869) + ": " + result, Toast.LENGTH_LONG).show();
                } else {
                    // After the server confirms, OfferManager also removes the offer before the
                    // activity finishes with RESULT_OK.
                    OfferManager.getInstance().deleteOfferById(getActivity(), offerItem.getOfferid());
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
            }
        }
    }

    /**
     * Orders places by distance from selectedLocation, which must be non-null while sorting; a
     * null place sorts first.
     */
    public class SortByDistanceComparator implements Comparator<PlaceLocation> {

        @Override
        public int compare(final PlaceLocation o1, final PlaceLocation o2) {

            if (o1 == null) {
                return -1;
            }
            if (o2 == null) {
                return 1;
            }

            // The difference is cast to int and truncated, so places whose distances differ by 0.4
            // compare as equal.
            return (int)(selectedLocation.calcDistance(o1) - selectedLocation.calcDistance(o2));
        }
    }

    public void deleteOffer() {
        // Does nothing when creating a new offer.
        if(offerItem != null) {
            deleteConfirmDialog.show();
        }
    }

    /**
     * Called by the host when leaving the screen. If anything was edited, the user confirms before
     * the activity finishes, and cancel keeps them on the screen.
     */
    public void checkEdited() {
        if(edited) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(2131230864)
                    .setTitle(2131230847)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {

                        }
                    })
                    .show();
        }
        else {
            if(getActivity() != null) {
                getActivity().finish();
            }
        }
    }
}
