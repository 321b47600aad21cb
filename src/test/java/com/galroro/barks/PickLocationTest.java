package com.galroro.barks;

import android.app.Activity;
import android.content.Intent;

import com.galroro.PickLocationHoloActivity;
import com.galroro.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PickLocationTest extends BarksTestBase {

    /** The picker as the offer screen opens it once a place was chosen (float extras lat, lon). */
    static PickLocationHoloActivity openPicker(float lat, float lon) throws Exception {
        PickLocationHoloActivity picker = startActivity(PickLocationHoloActivity.class,
                new Intent().putExtra("lat", lat).putExtra("lon", lon));
        waitFor(() -> ReflectionHelpers.getField(picker, "googleMap") != null);
        return picker;
    }

    /** The user drags the map so that the point is under the centre mark, and saves. */
    static Intent pick(PickLocationHoloActivity picker, double lat, double lon) {
        GoogleMap map = ReflectionHelpers.getField(picker, "googleMap");
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lon)));
        assertTrue(shadowOf(picker).clickMenuItem(R.id.menu_save));
        return shadowOf(picker).getResultIntent();
    }

    @Test
    public void pickerStartsAtTheGivenPlaceAndReturnsTheChosenPoint() throws Exception {
        PickLocationHoloActivity picker = openPicker(52.52f, 13.405f);
        GoogleMap map = ReflectionHelpers.getField(picker, "googleMap");
        assertEquals(52.52, map.getCameraPosition().target.latitude, 1e-5);
        assertEquals(16, map.getCameraPosition().zoom, 0);

        Intent result = pick(picker, 53.5511, 9.9937);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(53.5511f, result.getFloatExtra("lat", 0), 1e-4);
        assertEquals(9.9937f, result.getFloatExtra("lon", 0), 1e-4);
    }

    @Test
    public void upReturnsNoPoint() throws Exception {
        PickLocationHoloActivity picker = openPicker(52.52f, 13.405f);
        assertTrue(shadowOf(picker).clickMenuItem(android.R.id.home));
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }
}
