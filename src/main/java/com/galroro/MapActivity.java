/*
 * Shows the user's friends on a map as avatar markers grouped into clusters. onCreate computes a
 * zoom ceiling, listens for local refresh broadcasts and starts loading the map; onMapReady builds
 * the cluster manager and its renderer, then calls fetchListContent. That task fills persons on a
 * background thread, and initDefaultMarkers then replaces all markers, loading each avatar with
 * Picasso and adding an item as each load finishes. One second later autoZoom fits the camera to
 * the friends near the first one. The fields persons, map and clusterManager are shared across
 * these steps, and markers are only fetched after clusterManager exists.
 */
package com.galroro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.galroro.classes.MapItem;
import com.galroro.classes.Person;
import com.galroro.fragment.FriendFragment;
import com.galroro.manager.UserManager;
import com.galroro.util.Utils;
import com.galroro.util.GalroroTask;

import java.util.ArrayList;

public class MapActivity extends AppCompatActivity implements OnMapReadyCallback {

    private GoogleMap map;
    /**
     * Zoom ceiling computed once in onCreate; the camera listener, the plus button and the centre
     * button all cap or target this value.
     */
    private int maxZoomLevel = 0;

    private MapView mapView;
    private UserManager um;
    /**
     * Created in onMapReady; the avatar load callbacks and the camera listener call it, which is
     * why markers are fetched only after it is built.
     */
    private ClusterManager<MapItem> clusterManager;
    /** Picasso holds a Target weakly; these keep the avatar targets until they load. */
    private final ArrayList<Target> avatarTargets = new ArrayList<>();

    protected void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Each call starts a new task: the friend lookup runs off the main thread, then onPostExecute
     * rebuilds the markers on the main thread. It is called from onMapReady and from the broadcast
     * receiver.
     */
    protected void fetchListContent() {
        class ReadFriendsTask extends GalroroTask<Boolean, Void, Integer> {

            @Override
            protected Integer doInBackground(Boolean... params) {
                // The field is assigned here because fetchUser reads um and runs on the same
                // background thread.
                um = UserManager.getInstance();

                return fetchUser();
            }

            @Override
            protected void onPostExecute(Integer v) {
                super.onPostExecute(v);

                // An empty array lets initDefaultMarkers iterate and autoZoom test length without
                // a null check.
                if (persons == null) {
                    persons = new Person[0];
                }

                // init default markers
                initDefaultMarkers();
            }
        }

        ReadFriendsTask asyncTask = new ReadFriendsTask();
        asyncTask.execute();
    }

    /**
     * Set to an empty array in onCreate, replaced by fetchUser on the background thread, and read
     * on the main thread by initDefaultMarkers and autoZoom.
     */
    Person[] persons = null;

    /**
     * Chooses one of three sources. When the shared force flag is set, it asks the server, leaves
     * persons as it was and returns -1. When friends were already read, it takes the list and
     * returns -2. Otherwise it tries the cache, asks the server if that returns false, and returns
     * the list length.
     */
    private int fetchUser() {
        int i = -1;

        if (FriendFragment.forceReReadFriends) {
            um.getServerFriends();
            i = -1;
        } else if (um.friendsReaded) {
            persons = um.getFriendsList();
            i = -2;
        } else {
            // When getCachedFriends returns false, the server is asked before the list is read.
            if (!um.getCachedFriends())
                um.getServerFriends();
            persons = um.getFriendsList();
            i = persons.length;
        }

        return i;
    }

    /**
     * Reads an int extra stored under the same key as the action name. A missing extra gives 0,
     * and 0 or any code not listed matches no case and is ignored. Codes 3008 and 3009 set the
     * static flag first, so the next fetch takes the server branch of fetchUser.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int action = intent.getIntExtra("userinfo_action", 0);

            switch (action) {
                case 3003:
                case 3005:
                case 3007:
                    fetchListContent();
                    break;
                case 3008:
                    FriendFragment.forceReReadFriends = true;   // force re-read friends from server
                    fetchListContent();
                    break;
                case 3009:
                    FriendFragment.forceReReadFriends = true;   // force re-read friends from server
                    fetchListContent();
                    break;
                case 3002:
                    fetchListContent();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map);

        initToolbar();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("userinfo_action");

        // Unregistered only in onDestroy, so refresh broadcasts are still handled while the
        // activity is paused or stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);

        persons = new Person[0];

        // Example: width 1080 gives zoom 17, where 1080 pixels span about 1290 m.
        maxZoomLevel = calculateZoomLevel(Utils.getScreenWidth(this));

        mapView = (MapView) findViewById(R.id.map_view);
        if (mapView != null) {
            // MapView needs its lifecycle calls forwarded, starting with onCreate, before
            // getMapAsync.
            mapView.onCreate(savedInstanceState);

            mapView.getMapAsync(this);
        }

        // center button handler
        FloatingActionButton getCurrentLocation = (FloatingActionButton) findViewById(R.id.getCurrentLocation);
        if (getCurrentLocation != null) {
            getCurrentLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Works only once the my-location layer is on. It centres on the self
                    // coordinates held by UserManager rather than on a device fix, jumping there
                    // at once and then animating to the zoom ceiling.
                    if (map != null && map.isMyLocationEnabled()) {
                        UserManager um = UserManager.getInstance();

                        final Person p = um.getSelf();
                        LatLng latLng = new LatLng(p.getLat(), p.getLon());
                        map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                        map.animateCamera(CameraUpdateFactory.zoomTo(maxZoomLevel));
                    }
                }
            });
        }

        // zoom buttons handlers
        FloatingActionButton zoomPlus = (FloatingActionButton) findViewById(R.id.zoom_plus);
        FloatingActionButton zoomMinus = (FloatingActionButton) findViewById(R.id.zoom_minus);

        if (zoomPlus != null) {
            zoomPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (map == null) {
                        return;
                    }
                    // The cast truncates. At zoom 15.7 this gives 15, so the button animates to
                    // 16, less than a full level up.
                    int currentZoom = (int)map.getCameraPosition().zoom;

                    if (currentZoom < maxZoomLevel) {
                        map.animateCamera(CameraUpdateFactory.zoomTo(currentZoom+1));
                    } else {
                        // At the ceiling the zoom only snaps to the truncated level; for example,
                        // 17.6 with a ceiling of 17 goes to 17.
                        map.animateCamera(CameraUpdateFactory.zoomTo(currentZoom));
                    }
                }
            });
        }

        if (zoomMinus != null) {
            zoomMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (map != null) {
                        // Zooms out one level, with no lower limit checked here.
                        map.animateCamera(CameraUpdateFactory.zoomOut());
                    }
                }
            });
        }
    }

    // finds the zoom level at which the screen width covers at most 2 km
    private int calculateZoomLevel(int screenWidth) {
        // 256 is the pixel width of the whole world at zoom 0, so this is meters per pixel at the
        // equator for zoom 0.
        double equatorLength = 40075004; // in meters
        double widthInPixels = screenWidth;

        double metersPerPixel = equatorLength / 256;
        int zoomLevel = 0;
        // Each zoom step halves meters per pixel. Example: 1080 px starts at about 169,000 km and
        // needs 17 halvings to drop to 2000 m or below, giving 17.
        while ((metersPerPixel * widthInPixels) > 2000) {
            metersPerPixel /= 2;
            ++zoomLevel;
        }

        Log.i("MapActivity", "zoom level = " + zoomLevel);

        // A screen width of 0 or less never enters the loop and yields zoom 0.
        return zoomLevel;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean rc = false;
        switch (id) {
            // The up arrow simply finishes this activity.
            case android.R.id.home:
                finish();
                rc = true;
                break;
            default:
                rc = super.onOptionsItemSelected(item);
        }

        return rc;
    }

    private void initDefaultMarkers() {
        System.gc();

        // Avatar loads still pending from an earlier list would add their items after the clear.
        for (Target pending : avatarTargets) {
            Picasso.with(this).cancelRequest(pending);
        }
        avatarTargets.clear();
        if (clusterManager != null) {
            // Clearing and reclustering removes the old markers from the map before the new avatar
            // loads add items.
            clusterManager.clearItems();
            clusterManager.cluster();
        }

        // iterate the Persons
        for(final Person person : persons) {

            // One target per person. The final person is captured, so the callback builds its item
            // from that person even if the list is replaced later.
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap loadedBitmap, Picasso.LoadedFrom from) {
                    // The arrow resource is decoded again for each loaded avatar; each MapItem
                    // carries both bitmaps.
                    Bitmap rawPict = BitmapFactory.decodeResource(MapActivity.this.getResources(), R.drawable.arrow);

                    // create MapItem
                    MapItem mapItem = new MapItem(person.getId(), person.getName(), rawPict, loadedBitmap, new LatLng(person.getLat(), person.getLon()));

                    clusterManager.addItem(mapItem);

                    // Clustering is forced after each item is added.
                    // onBitmapFailed adds no item.
                    clusterManager.cluster();
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };

            // The URL is the HttpLoader server plus "/avatars/" plus the person's avatar name.
            // With a Target, the placeholder only reaches onPrepareLoad, which ignores it, so a
            // person gets no marker until the avatar loads.
            Picasso.with(MapActivity.this)
                    .load(com.galroro.manager.HttpLoader.getServer() + "/avatars/"+person.getAvatar())
                    .placeholder(R.drawable.icon_profile_default)
                    .into(target);
            // Kept until the next initDefaultMarkers call cancels and clears them.
            avatarTargets.add(target);
        }

        // execute on UI thread with delay
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                autoZoom();
            }
        }, 1000);
    }

    /**
     * Fits the camera to friends near the first person in the list. It invalidates the view, seeds
     * a bounding box from persons[0], keeps each friend within the distance cut, animates to the
     * box midpoint, and then animates to bounds that include every kept point.
     */
    private void autoZoom() {
        if (map == null) {
            return;
        }

        // re-invalidate MapView to re-draw all clusters (small circles and numbers)
        invalidateMapView();

        if (persons.length == 0) {
            // no any marker on the map
            return;
        }

        ArrayList<LatLng> markersCoords = new ArrayList<>();

        double minLat = persons[0].getLat();
        double maxLat = minLat;
        double minLon = persons[0].getLon();
        double maxLon = minLon;

        double myLat = minLat;
        double myLon = minLon;

        // iterate the Persons
        for(Person f : persons) {
            double fLat = f.getLat();
            double fLon = f.getLon();

            // This is the squared difference in degrees, so the cut is about 42.4 degrees from the
            // first person. With the first person at (0, 0), a friend at (30, 29) gives 900 + 841
            // = 1741 and is kept, while (30, 30) gives 1800 and is skipped. The first person
            // always passes with 0.
            if (((myLat - fLat) * (myLat - fLat) + (myLon - fLon) * (myLon - fLon)) < 1800) {
                markersCoords.add(new LatLng(fLat, fLon));

                minLat = Math.min(fLat, minLat);
                maxLat = Math.max(fLat, maxLat);

                minLon = Math.min(fLon, minLon);
                maxLon = Math.max(fLon, maxLon);
            }
        }

        double midLat = (maxLat + minLat)/2;
        double midLon = (maxLon + minLon)/2;

        // The bounds animation below starts right after this one and takes over from it.
        centerMapTo(midLat, midLon);

        if (markersCoords.size() > 0) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (int i = 0; i < markersCoords.size(); i++) {
                builder.include(markersCoords.get(i));
            }
            LatLngBounds bounds = builder.build();

            Log.d("dx", "map bounds = " + (new Gson()).toJson(bounds));

            int padding = 30; // offset from edges of the map in pixels

            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

            // A bounds update given only a padding throws IllegalStateException if the map has not
            // been laid out yet; the exception is printed and the camera stays where it is.
            try {
                map.animateCamera(cu);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Calls View.invalidate on the map view, to redraw cluster circles and counts.
     */
    private void invalidateMapView() {
        // forcely invalidate view
        mapView.invalidate();
    }

    /**
     * Does nothing until onMapReady has set map.
     */
    protected void centerMapTo(double latitude, double longitude) {

        if (map != null) {
            LatLng latLng = new LatLng(latitude, longitude);
            map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered before the map is destroyed, so no refresh starts against a torn-down map.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);

        mapView.onDestroy();
        super.onDestroy();

        Utils.processSessionDestroy(this);
    }

    @Override
    protected void onResume() {
        // The remaining lifecycle overrides forward each event to MapView, which does not track
        // the activity lifecycle on its own.
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onStart() {
        Utils.processSessionStart(this);

        super.onStart();
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onStop() {
        super.onStop();

        Utils.processSessionEnd(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Sets up the map once it is ready. Camera changes are capped at the zoom ceiling and
        // passed on to the cluster manager; built-in zoom controls and the compass are hidden; the
        // renderer is attached; and the first friend fetch is started.
        map = googleMap;

        if (map != null) {
            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

                @Override
                public void onCameraChange(CameraPosition position) {
                    // Pinching to 18.3 with a ceiling of 17 animates back to 17. The camera change
                    // fired at 17 does not exceed the ceiling, so this does not loop.
                    if (position.zoom > maxZoomLevel) {
                        map.animateCamera(CameraUpdateFactory.zoomTo(maxZoomLevel));
                    }
                    clusterManager.onCameraChange(position);
                }
            });

            map.clear();

            // disable zoom control of GoogleMaps
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setCompassEnabled(false);
            // Turning on the my-location layer is what lets the centre button's
            // isMyLocationEnabled check pass.
            map.setMyLocationEnabled(true);


            // create clusterer
            clusterManager = new ClusterManager<MapItem>(this, map);
            // The renderer's constructor reads the map and clusterManager fields, so it must come
            // after the line above.
            clusterManager.setRenderer(new PersonRenderer());

            // set up listeners
            // Camera changes reach the cluster manager through the zoom-cap listener above.
            // Marker taps go to the cluster manager so it can tell clusters from single items.
            map.setOnMarkerClickListener(clusterManager);


            // fill up Markers
            fetchListContent();
        }
    }

    /**
     * Draws marker icons. A single item shows the MapItem picture through a plain ImageView inside
     * an IconGenerator. A group shows the multi_profile layout with a capped count, and any group
     * of two or more is drawn as a cluster.
     */
    class PersonRenderer extends DefaultClusterRenderer<MapItem> {
        private final IconGenerator mIconGenerator = new IconGenerator(getApplicationContext());
        private final IconGenerator mClusterIconGenerator = new IconGenerator(getApplicationContext());
        private final ImageView mClusterImageView;
        private final ImageView mImageView;

        public PersonRenderer() {
            super(getApplicationContext(), map, clusterManager);

            // Inflated without a parent. Its R.id.image view receives the transparent circle drawn
            // behind the count.
            View multiProfile = getLayoutInflater().inflate(R.layout.multi_profile, null);
            mClusterIconGenerator.setContentView(multiProfile);
            mClusterImageView = (ImageView) multiProfile.findViewById(R.id.image);

            mImageView = new ImageView(getApplicationContext());
            mIconGenerator.setContentView(mImageView);
        }

        @Override
        protected void onBeforeClusterItemRendered(MapItem person, MarkerOptions markerOptions) {
            // Draw a single person
            mImageView.setImageBitmap(person.getPict());

            Bitmap icon = mIconGenerator.makeIcon();
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon)).title(person.getTitle());
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<MapItem> cluster, MarkerOptions markerOptions) {
            // Draw multiple people.
            mClusterImageView.setImageResource(R.drawable.icon_trans_circle);

            // Removes the IconGenerator's default bubble, so only the inflated layout and the text
            // are drawn.
            mClusterIconGenerator.setBackground(null);

            int count = cluster.getSize();
            // A cluster of 12 shows "9+", and a cluster of 4 shows "4".
            String foo = String.valueOf(count > 9 ? 9 : count);   // shows 9 when cluster items >9
            if (count > 9) {
                foo = foo + "+";
            }

            Bitmap icon = mClusterIconGenerator.makeIcon(foo);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            // Render as a cluster only when it holds more than one item.
            return cluster.getSize() > 1;
        }
    }

}
