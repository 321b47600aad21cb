package com.galroro.barks;

import android.content.Intent;

import com.galroro.FriendActivity;
import com.galroro.MapActivity;
import com.galroro.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterManager;
import com.galroro.sip.Receiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FriendsMapTest extends BarksTestBase {

    @Test
    public void liveMapShowsFriendsThenClustersOnZoomOutAndCentresOnMe() throws Exception {
        appLogin("ben@example.com", "ben12345");
        FriendActivity friends = startActivity(FriendActivity.class, new Intent());
        assertTrue(shadowOf(friends).clickMenuItem(R.id.action_live_map));
        MapActivity mapScreen = startActivity(MapActivity.class, shadowOf(friends).getNextStartedActivity());

        // the friends' avatars load, then the map fits them
        waitWithClock(() -> ReflectionHelpers.getField(mapScreen, "clusterManager") != null
                && ((List<?>) ReflectionHelpers.getField(clusterManager(mapScreen), "items")).size() == 2);
        mapScreen.findViewById(R.id.zoom_plus).performClick();
        List<String> shown = new ArrayList<>();
        for (Marker m : clusterManager(mapScreen).getMarkerCollection().getMarkers())
            shown.add(m.getTitle() + " " + m.getPosition().latitude + "," + m.getPosition().longitude);
        shown.sort(null);
        assertEquals("[Anna 52.52,13.405, Clara 53.5511,9.9937]", shown.toString());

        GoogleMap map = ReflectionHelpers.getField(mapScreen, "map");
        for (int i = 0; i < 8 && !clusterManager(mapScreen).getMarkerCollection().getMarkers().isEmpty(); i++)
            mapScreen.findViewById(R.id.zoom_minus).performClick();
        assertTrue(clusterManager(mapScreen).getMarkerCollection().getMarkers().isEmpty());
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(map, "markers")).size());

        mapScreen.findViewById(R.id.getCurrentLocation).performClick();
        LatLng centre = map.getCameraPosition().target;
        assertEquals(52.516, centre.latitude, 1e-6);
        assertEquals(13.378, centre.longitude, 1e-6);
        assertEquals((int) ReflectionHelpers.getField(mapScreen, "maxZoomLevel"), map.getCameraPosition().zoom, 0);
    }

    @Test
    public void aPushThatRefreshesTheFriendsShowsEachFriendOnceOnTheMap() throws Exception {
        appLogin("ben@example.com", "ben12345");
        Receiver.mContext = ctx; // as MainActivity sets it at the app's start
        FriendActivity friends = startActivity(FriendActivity.class, new Intent());
        assertTrue(shadowOf(friends).clickMenuItem(R.id.action_live_map));
        MapActivity mapScreen = startActivity(MapActivity.class, shadowOf(friends).getNextStartedActivity());
        waitWithClock(() -> clusterManager(mapScreen) != null
                && clusterManager(mapScreen).getMarkerCollection().getMarkers().size() == 2);
        Marker before = clusterManager(mapScreen).getMarkerCollection().getMarkers().iterator().next();

        // David's friend request arrives by push, and the app re-reads Ben's friends for the map
        as("david@example.com", "david123", "/addFriend.php?friendid=100002&message=SGk%3D");
        deliverPushes();
        GoogleMap map = ReflectionHelpers.getField(mapScreen, "map");
        waitWithClock(() -> !clusterManager(mapScreen).getMarkerCollection().getMarkers().contains(before)
                && ((List<?>) ReflectionHelpers.getField(map, "markers")).size() >= 2);
        assertEquals(2, ((List<?>) ReflectionHelpers.getField(clusterManager(mapScreen), "items")).size());
        List<String> shown = new ArrayList<>();
        for (Marker m : clusterManager(mapScreen).getMarkerCollection().getMarkers()) shown.add(m.getTitle());
        shown.sort(null);
        assertEquals("[Anna, Clara]", shown.toString());
    }

    private static ClusterManager<?> clusterManager(MapActivity a) {
        return ReflectionHelpers.getField(a, "clusterManager");
    }
}
