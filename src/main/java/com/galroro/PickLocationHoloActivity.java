/*
 * Lets the user pick a point on a map and returns it to the caller. initControls asks the
 * SupportMapFragment for its map asynchronously. onMapReady then shows normal tiles with zoom and
 * my-location buttons, and, if the intent has extras, zooms to level 16 on the passed lat/lon with
 * a marker. Save returns the map point under the screen centre as float lat/lon extras with
 * RESULT_OK; the up arrow returns RESULT_CANCELED. A GoogleApiClient for location services is
 * connected once the map is ready and on each start, and disconnected on stop.
 */
package com.galroro;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.galroro.util.Log;

public class PickLocationHoloActivity extends GalroroActionBarActivity implements OnMapReadyCallback {

	private Fragment mapFragment;
	private SupportMapFragment supportMapFragment;
	private GoogleMap googleMap;
	
	private GoogleApiClient locationClient;
	
	@Override
	protected int getViewLayoutId() {
		return R.layout.activity_pick_location_holo;
	}

	@Override
	protected void initToolbar() {
		super.initToolbar();
	}

	@Override
	protected void initAttributes() {
		super.initAttributes();
	}

	@Override
	protected void initControls() {
		super.initControls();
		
		mapFragment = getSupportFragmentManager().findFragmentById(R.id.map_view);
		supportMapFragment = (SupportMapFragment)mapFragment;
		// The cast requires a SupportMapFragment with id map_view in the layout.
		supportMapFragment.getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap map) {
		googleMap = map;
		if (googleMap != null) {
			googleMap.clear();
			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            
			googleMap.getUiSettings().setZoomControlsEnabled(true);
			googleMap.getUiSettings().setMyLocationButtonEnabled(true);
			
			Bundle b = getIntent().getExtras();
            if (b != null) {
            	// Bundle.getFloat gives 0 for a missing key, so extras without these keys place
            	// the marker at (0, 0).
            	float lat = b.getFloat("lat");
                float lon = b.getFloat("lon");
                
                LatLng pickedLocation = new LatLng(lat, lon);
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pickedLocation, 16.0f));
                googleMap.addMarker(new MarkerOptions().position(pickedLocation));
            }
                
			locationClient = new GoogleApiClient.Builder(this, new GoogleApiClient.ConnectionCallbacks() {
			
				@Override
				public void onConnectionSuspended(int cause) {
				
				}
			
				@Override
				public void onConnected(Bundle connectionHint) {
					if(getIntent().getExtras() == null) {
						Location location = null;
						
						if(location != null) {
							LatLng myLocation = new LatLng(location.getLatitude(), location.getLongitude());
							googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 16.0f));
						}
					}
			
				}
		
		
		}, new GoogleApiClient.OnConnectionFailedListener() {
		
		@Override
		public void onConnectionFailed(ConnectionResult connectionResult) {
		
		}
		
	}).addApi(LocationServices.API).build();
			// onStart skips the connect while locationClient is still null, so this call is what
			// connects it the first time; later starts reconnect through onStart.
			locationClient.connect();
			
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_pick_location, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Defaults to true, so the up and save items report the selection as handled.
		boolean rc = true;
		switch (id) {
			case android.R.id.home:
				setResult(Activity.RESULT_CANCELED);
				finish();
				break;
			case R.id.menu_save:
				onSaveClicked();
				break;
			default:
				rc = super.onOptionsItemSelected(item);
		}

		return rc;
	}

	private void onSaveClicked() {
		if (googleMap == null) return;
		// The result is the camera target, the point under the centre of the screen, not the
		// marker position.
		LatLng pos = googleMap.getCameraPosition().target;

		// result OK !
		setResult(Activity.RESULT_OK);
		
		Intent resultIntent = new Intent();
		// Stored as floats to match the getFloat reads in onMapReady, so a result can be passed
		// back in as the next starting point. The later setResult call, which carries this intent,
		// is the one that takes effect.
		resultIntent.putExtra("lat", (float)pos.latitude);
		resultIntent.putExtra("lon", (float)pos.longitude);
		setResult(Activity.RESULT_OK, resultIntent);
		
		Log.d("PickLocHolo", "Selected location %f, %f", pos.latitude, pos.longitude);
		finish();
	}

	@Override
	public void onStart() {
		super.onStart();
		
		if (locationClient != null) locationClient.connect();
	}
	
	@Override
	public void onStop() {
		// Disconnected before super.onStop, mirroring the connect that follows super.onStart.
		if (locationClient != null) locationClient.disconnect();
		super.onStop();
	}

}
