/*
 * Resolves the device's position into a string map with the keys country_code, country_name,
 * town_name, lat and lon. A GPSTracker is tried first; if it reports no location, the last known
 * fix is taken from the GPS, then network, then passive provider. Any coordinates found are
 * reverse-geocoded in English to the first matching address. Missing parts become empty strings or
 * 0, so all five keys are always present.
 */
package com.torlarel.android.WaynMeetPeople.lib;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class Locations {
	
	public static Hashtable<String, String> getDeviceLocation(Context _context) {
		return getDeviceLocation(_context, false);
	}
	/**
	 * forceCurrentFromGPS is only passed through to GPSTracker; the one-argument overload uses
	 * false.
	 */
	public static Hashtable<String, String> getDeviceLocation(Context _context, boolean forceCurrentFromGPS) {
		Hashtable<String, String> params = new Hashtable<String, String>();

		String countryCode = "";
		String countryName = "";
		String townName = "";
		Double latid = null;
		Double longid = null;
		
		GPSTracker mGPS = new GPSTracker(_context, forceCurrentFromGPS);
        if(mGPS.canGetLocation ){
        	latid = mGPS.getLatitude();
        	longid = mGPS.getLongitude();
        	mGPS.stopUsingGPS();
        }
        else {
    		LocationManager mlocManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
    		String provider=LocationManager.GPS_PROVIDER;
    		// Each provider is asked only if the one before returned no cached fix, so an older
    		// GPS fix is used over a newer network one.
    		Location mostRecentLocation = mlocManager.getLastKnownLocation(provider);
    		if(mostRecentLocation == null){
    			provider=LocationManager.NETWORK_PROVIDER;
    			mostRecentLocation = mlocManager.getLastKnownLocation(provider);
    			if(mostRecentLocation == null){
        			provider=LocationManager.PASSIVE_PROVIDER;
        			mostRecentLocation = mlocManager.getLastKnownLocation(provider);
    			}
    		}
    		
    		if(mostRecentLocation != null){
    			latid = mostRecentLocation.getLatitude();
    			longid = mostRecentLocation.getLongitude();
    		}
        }
        
        if ((latid != null) && (longid != null)) {
            Geocoder geocoder = new Geocoder(_context, Locale.ENGLISH);
            try {
        		List<Address> addresses = geocoder.getFromLocation(latid, longid, 1);
                if (addresses != null && addresses.size() > 0 ){
                	Address returnedAddress = addresses.get(0);
                	countryCode = returnedAddress.getCountryCode();
                	countryName = returnedAddress.getCountryName();
                	townName =  returnedAddress.getLocality();
                }
        	} catch (IOException e) {
        		// A geocoder I/O failure is reported and leaves the place names empty, while the
        		// coordinates are still returned.
        		Stats.trackException(_context, e, "getDeviceLocation-geocoder", false);
        		e.printStackTrace();
			}
        }
        
        // Address getters may return null and Hashtable.put rejects null values, so every field is
        // normalized first; with no fix at all, lat and lon come out as "0.0".
        if (countryCode == null) countryCode = "";
        if (countryName == null) countryName = "";
        if (townName == null) townName = "";
        if (latid == null) latid = Double.valueOf(0);
        if (longid == null) longid = Double.valueOf(0);
        
        params.put("country_code",countryCode);
        params.put("country_name",countryName);
        params.put("town_name", townName);
		params.put("lat", String.valueOf(latid));
		params.put("lon", String.valueOf(longid));
		
        Log.v("getDeviceLocation", "country_code: " + countryCode + " country_name: " + countryName + " town_name: " + townName + " lat: " + latid + " lon: " + longid);
		
		return params;
	}
}
