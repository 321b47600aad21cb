/*
 * Holds a place's country, city, street, country code and flag, built from a Gson JSON string, an
 * Android Address, or a geocoding results array of address components. getJsonString serializes it
 * back with Gson, and toString joins the city and country for display.
 */
package com.galroro.classes;

import android.location.Address;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.galroro.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityCountry {
    public String country;
    public String city;
    public String street;
    public String countryCode;
    public String flag;

    /**
     * Parses into a temporary instance and copies its five fields across.
     */
    public CityCountry(String json) {
        Gson gson = new Gson();
        CityCountry cc = gson.fromJson(json, CityCountry.class);
        city = cc.city;
        country = cc.country;
        countryCode = cc.countryCode;
        street = cc.street;
        flag = cc.flag;
    }

    public CityCountry() {
        country = null;
        city = null;
    }

    /**
     * flag is not set from an Address and stays null.
     */
    public CityCountry(Address addr) {
        country = addr.getCountryName();
        city = Utils.getCityFromAddr(addr);
        street = addr.getSubThoroughfare();
        countryCode = addr.getCountryCode();
    }

    /**
     * A JSONException stops the lookups where it occurs, leaving that field and any later ones
     * null.
     */
    public CityCountry(JSONArray results) {
        try {
            country = findJsonValue(results, "country", "long_name");
            city = findJsonValue(results, "locality", "long_name");
            street = findJsonValue(results, "route", "long_name");
            countryCode = findJsonValue(results, "country", "short_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns fieldNameToReturn from the first component whose first "types" entry equals field;
     * later type entries are not examined, and the result is null when nothing matches or results
     * is null.
     */
    private static String findJsonValue(JSONArray results, String field, String fieldNameToReturn) throws JSONException {
        if (results != null)
            for (int i = 0; i < results.length(); i++) {
                JSONObject itemResult = results.getJSONObject(i);
                JSONArray arr = itemResult.getJSONArray("types");
                String fld = arr.getString(0);
                if (field.equals(fld)) {
                    return itemResult.getString(fieldNameToReturn);
                }
            }
        return null;
    }

    public String getJsonString() {
        Gson gson = new Gson();
        String ret = gson.toJson(this);
        return ret;
    }

    /**
     * City and country give "city, country", a country alone gives just the country, and neither
     * gives an empty string; street is never included.
     */
    public String toString() {
        String ret = "";
        if (!TextUtils.isEmpty(city)) ret += city;
        if (!TextUtils.isEmpty(country)) {
            if (ret.length() > 0) ret += ", ";
            ret += country;
        }
        return ret;
    }
}
