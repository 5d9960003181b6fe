/*
 * Fetches the places inside a latitude/longitude box through an OpenApiReader and turns the JSON
 * reply into read-only PlaceItem objects. getPlacesList builds the request parameters, calls
 * createSnapshot with the "ExploreGetPlaces" function and passes the raw reply to parsePlaces.
 * parsePlaces also records the server's count in TotalRecordCount. For each JSON record it fills a
 * mutable PlaceItemBuilder and copies it into a PlaceItem. Both inner classes are non-static, so
 * they can only be created through a Places instance.
 */
package com.torlarel.android.WaynMeetPeople.lib;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Places {
    /**
     * Holds the list from the most recent getPlacesList call and is replaced on every call.
     */
    private ArrayList<PlaceItem> placesList;
    /**
     * Set only when the reply passes isJSONResponseOK, so a failed request leaves the previous
     * value in place (0 before any success).
     */
    public int TotalRecordCount;

    private OpenApiReader _api;

    public Places(OpenApiReader api) {
        _api = api;
    }

    /**
     * Every number is sent as a string through String.valueOf; for example zoom 12 becomes "12"
     * and latitude 48.85 becomes "48.85". There is no check that each min is below its max.
     */
    public ArrayList<PlaceItem> getPlacesList(double latMin, double lonMin, double latMax, double lonMax, int zoomLevel) {
        placesList = new ArrayList<PlaceItem>();
        Hashtable<String, String> params = new Hashtable<String, String>();

        params.put("zoom_level", String.valueOf(zoomLevel));
        params.put("lat_min", String.valueOf(latMin));
        params.put("lon_min", String.valueOf(lonMin));
        params.put("lat_max", String.valueOf(latMax));
        params.put("lon_max", String.valueOf(lonMax));

        // Sends the request at the ALL access level with null as the last argument, then replaces
        // the empty list set above with the parsed result.
        String apiResponse = _api.createSnapshot("ExploreGetPlaces", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.ALL, params, null);
        placesList = parsePlaces(apiResponse);
        return placesList;
    }

    public final class PlaceItem {

        private int _key;
        private String _name;
        private Double _lat;
        private Double _lon;
        private String _address;
        private String _category_name;
        private int _category_key;

        public int placeKey() {
            return _key;
        }
        public String placeName() {
            return _name;
        }
        public Double placeLat() {
            return _lat;
        }
        public Double placeLon() {
            return _lon;
        }
        public String placeAddress() {
            return _address;
        }
        public String placeCategoryName() {
            return _category_name;
        }
        public int categoryKey() {
            return _category_key;
        }

        /**
         * Copies each builder field, so reassigning a builder field afterwards does not change an
         * item already built.
         */
        public PlaceItem(PlaceItemBuilder place) {
            _key = place.key;
            _name = place.name;
            _lat = place.lat;
            _lon = place.lon;
            _address = place.address;
            _category_name = place.category_name;
            _category_key = place.category_key;
        }

    }

    public class PlaceItemBuilder {
        public int key;
        public String name;
        public Double lat;
        public Double lon;
        public String address;
        public String category_name;
        public int category_key;
    }

    /**
     * Returns an empty list when the reply fails isJSONResponseOK or has no record array. A
     * missing key ("name", "key", "lat", "lon", "label" or "cat") throws JSONException and ends
     * the loop. In that case the items added before the bad record are still returned and the
     * later records are dropped.
     */
    public ArrayList<PlaceItem> parsePlaces(String apiResponse) {
        ArrayList<PlaceItem> list = new ArrayList<PlaceItem>();
        try {
            if (_api.isJSONResponseOK(apiResponse)) {
                TotalRecordCount = _api.getJSONResponseCount(apiResponse);

                JSONArray jRSArray = _api.getJSONArrayFromRS(apiResponse);
                if (jRSArray != null) {
                    for (int i = 0; i < jRSArray.length(); i++) {
                        PlaceItemBuilder item = new PlaceItemBuilder();
                        JSONObject mainRsObject = jRSArray.getJSONObject(i);
                        if (mainRsObject != null) {
                            item.name                             = mainRsObject.getString("name");
                            item.key                              = mainRsObject.getInt("key");
                            item.lat                              = mainRsObject.getDouble("lat");
                            item.lon                              = mainRsObject.getDouble("lon");
                            // The address is always empty because no address field is read from
                            // the reply.
                            item.address                          = "";
                            // The category name comes from the "label" key and the category key
                            // comes from "cat".
                            item.category_name                    = mainRsObject.getString("label");
                            item.category_key                     = mainRsObject.getInt("cat");
                            list.add(new PlaceItem(item));
                        }
                    }
                } else {
                    return list;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

}
