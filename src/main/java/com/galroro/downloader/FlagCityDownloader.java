/*
 * Shows a country flag for a latitude and longitude and writes the matching city into a TextView.
 * getContent looks up the place, first through Utils and then through the LocationTracker JSON
 * lookup, and replaces the url with the country's flag file name. It also stores the city in a
 * field that updateResult reads once the parent has set the bitmap, so the lookup must run before
 * updateResult.
 */
package com.galroro.downloader;

import android.graphics.Bitmap;
import android.location.Location;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.galroro.classes.CityCountry;
import com.galroro.location.LocationTracker;
import com.galroro.manager.ImageManager;
import com.galroro.manager.UserManager;
import com.galroro.net.downloader.SimpleSingleImageDownloader;
import com.galroro.util.Utils;

import org.json.JSONException;

public class FlagCityDownloader extends SimpleSingleImageDownloader {

    private double lat;
    private double lon;
    private String city;
    private TextView tv;

    public FlagCityDownloader(final ImageManager am, ImageView iv, final TextView tv, double lat, double lon) {
        // The key handed to the parent is the two numbers joined with a dash, for example 48.1 and
        // 11.5 give "48.1-11.5"; flags are read from the "/images/flags48/" directory.
        super(am, iv, lat + "-" + lon, "/images/flags48/", 100);
        this.lat = lat;
        this.lon = lon;
        this.tv = tv;
        this.city = "";
    }

    @Override
    public Bitmap getContent(String url) {
        Location tLoc = new Location("");
        tLoc.setLatitude(lat);
        tLoc.setLongitude(lon);

        // Look up city and country, falling back to the JSON lookup
        CityCountry addr = Utils.getCityCountry(UserManager.getInstance().getContext(), lat, lon, null);
        if (addr == null) {
            try {
                addr = LocationTracker.getJsonCityCountry(UserManager.getInstance().getContext(), lat, lon, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Find the first part. Full url part will be "/images/flags48/xx.png" where 'xx' is the lower case version
        // of the country code
        if( (addr != null) && (addr.countryCode != null)) {
            // For example, country code "DE" becomes "de.png". With no address or country code,
            // the url passed in goes to the parent unchanged.
            url = addr.countryCode.toLowerCase() + ".png";
        }
        if( (addr != null) && (addr.city != null)) {
            city = addr.city;
        }
        return super.getContent(url);
    }

    @Override
    public void updateResult(ImageView view, Bitmap bmp) {
        super.updateResult(view, bmp);
        // The city stays the empty string from the constructor unless a lookup found one, so the
        // TextView keeps its current text after a failed lookup.
        if((tv != null) && !TextUtils.isEmpty(city)) {
            tv.setText(city);
        }
    }
}
