/*
 * Client for the explore endpoints. Each public method builds a Hashtable of string parameters and
 * calls connector.api.createSnapshot with an API method name and an access level. Read methods
 * pass the returned JSON to parseExploreDestinationJSON, which turns each result row into a
 * Destination and its "list" array into DestinationItems. Parse failures arrive as
 * ExploreException and are caught inside the class: the search methods turn them into an empty
 * list, and the other read methods return null. A private SharedPreferences file keeps the current
 * location and the last chosen location, which saveChoosenLocation and
 * chooseDestinationFromLocation write and read.
 */
package com.torlarel.android.WaynMeetPeople.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.URLUtil;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Explore {
	
	/**
	 * Default number of items requested per page
	 */
	public static final int DEFAULT_EXPLORE_PAGE_SIZE = 12;
	
	/**
	 * The constructor and the static saveChoosenLocation both open this same preferences file, so
	 * they see each other's writes.
	 */
	private static final String LOCATIONS_STORE_NAME = "locations_store_name";

	private static final String CURRENT_LOCATION_TOWN_KEY = "current_location_town_key";
	private static final String CURRENT_LOCATION_COUNTRY_CODE = "current_location_country_code";
	private static final String LAST_CHOOSED_LOCATION_TOWN_KEY = "last_choosed_location_town_key";
	private static final String LAST_CHOOSED_LOCATION_COUNTRY_CODE = "last_choosed_location_country_code";
	
	/**
	 * Selects which pair of keys getSavedDestination reads.
	 */
	private static enum SavedDestination {CURRENT, LAST_CHOOSED};
	
	public static class ExploreException extends Exception {
		
		/**
		 * The exception message is the name of its Type.
		 */
		public static enum Type {CONNECTION_ERROR, INVALID_RESPONSE, INVALID_JSON}; 
	
		private Type type;
		
		public ExploreException(Type t) {
			super(t.toString());
			type = t;
		}
		
		public Type getReason() {
			return type;
		}
	}
	
	private WaynConnector connector;
	private SharedPreferences locationsStore;
	
	/**
	 * A town key and country code pair read from or written to the locations store. When nothing
	 * is stored, it holds 0 and "".
	 */
	public static class ExploreSavedDestination {
		public int townKey;
		public String countryCode;
		
		/**
		 * Checks if the exploredestination is the same as the other destination
		 * 
		 * @param dest - a destination to campare with
		 * @return true if the exploredestination is the same
		 */
		public boolean sameAs(Destination dest) {
			// Matches only when both the town key and the country code are equal. The stored
			// defaults 0 and "" therefore only match a destination with those same values.
			return dest.getTownKey() == townKey && dest.getCountryCode().equals(countryCode);
		}
	}
	
	public static enum DataType {TIPS, QUESTIONS};
	
	public Explore(Context context) {
		// The default preferences configure WaynConnector. The separate private file holds only
		// the saved locations.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		locationsStore = context.getSharedPreferences(LOCATIONS_STORE_NAME, Context.MODE_PRIVATE);
		connector = new WaynConnector(sp, "explore");
	}
	
	/**
	 * Gets the featured locations around the given town
	 * 
	 * @param townKey - a key of the town around which to look
	 * @return a list of featured destinations
	 */
	public ArrayList<Destination> getFeaturedLocations(int townKey) {
		return getFeaturedLocations(townKey, DEFAULT_EXPLORE_PAGE_SIZE);
	}

	/**
	 * Gets the featured locations around the given town
	 * 
	 * @param townKey - a key of the town around which to look
	 * @param pageSize - page size
	 * @return a list of featured destinations
	 */
	public ArrayList<Destination> getFeaturedLocations(int townKey, int pageSize) {
		ArrayList<Destination> retVal = null;
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("town_key", String.valueOf(townKey));
		params.put("pageSize", String.valueOf(pageSize));
		// A parse error or a bad response is swallowed below, so callers get an empty list and
		// cannot tell a failure from no results.
		String json = connector.api.createSnapshot("ExploreGetFeaturedLocations", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.ALL, params, null);
		try {
			retVal = parseExploreDestinationJSON(json);
		} catch (ExploreException e) {}
		if (retVal == null) {
			retVal = new ArrayList<Destination>();
		}
		return retVal;
	}
	
	/**
	 * Gets the list of destinations by simple text search
	 * 
	 * @param name - search string
	 * @return the list of results
	 */
	public ArrayList<Destination> getHint(String name) {
		return getHint(name, DEFAULT_EXPLORE_PAGE_SIZE, false);
	}
	
	/**
	 * Gets the list of destinations by simple text search
	 * 
	 * @param name - search string
	 * @param onlyTowns - if set to true, only towns will be returned
	 * @return the list of results
	 */
	public ArrayList<Destination> getHint(String name, boolean onlyTowns) {
		return getHint(name, DEFAULT_EXPLORE_PAGE_SIZE, onlyTowns);
	}
	
	/**
	 * Gets the list of destinations by simple text search
	 * 
	 * @param name - search string
	 * @param pageSize - the number of items to return
	 * @param onlyTowns - if set to true, only towns will be returned
	 * @return the list of results
	 */
	public ArrayList<Destination> getHint(String name, int pageSize, boolean onlyTowns) {
		ArrayList<Destination> retVal = null;
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("name", name);
		params.put("pageSize", String.valueOf(pageSize));
		// The flag is sent as "1" or "0".
		if (onlyTowns) {
			params.put("only_towns", "1");
		} else {
			params.put("only_towns", "0");
		}
		String json = connector.api.createSnapshot("ExploreGetHint", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.ALL, params, null);
		try {
			retVal = parseExploreDestinationJSON(json);
		} catch (ExploreException e) {}
		if (retVal == null) {
			retVal = new ArrayList<Destination>();
		}
		return retVal;
	}
	
	/**
	 * Records the destination the user picked as the last chosen location. A null context writes
	 * nothing. The destination must be non-null because its getters are called directly.
	 */
	public static void saveChoosenLocation(Context context, Destination destination) {
		if (context != null) {
			SharedPreferences prefs = context.getSharedPreferences(LOCATIONS_STORE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(LAST_CHOOSED_LOCATION_TOWN_KEY, destination.getTownKey());
			editor.putString(LAST_CHOOSED_LOCATION_COUNTRY_CODE, destination.getCountryCode());
			editor.commit();
		}
	}
	
	/**
	 * Looks up the location details and compares the first result with the saved current location.
	 * If they differ, the result is stored as the new current location and returned. If they are
	 * the same, if there are no results or if parsing fails, the last chosen location is returned
	 * when its country code is non-empty, and null otherwise. For example, saved current town 7
	 * and found town 7 in the same country gives the last chosen location, or null if none was
	 * saved.
	 */
	public ExploreSavedDestination chooseDestinationFromLocation(Hashtable<String,String> locationParams) {
		ExploreSavedDestination retVal = null;
		String response = connector.api.createSnapshot("ExploreGetLocationDetails", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.ALL, locationParams, null);
		try {
			ArrayList<Destination> dests = parseExploreDestinationJSON(response);
			// dests is never null here, because the parser returns a list or throws.
			if (dests.size() > 0) {
				Destination foundDestination = dests.get(0);
				ExploreSavedDestination currentSaved = getSavedDestination(SavedDestination.CURRENT);
				if (!currentSaved.sameAs(foundDestination)) {
					retVal = new ExploreSavedDestination();
					retVal.townKey = foundDestination.getTownKey();
					retVal.countryCode = foundDestination.getCountryCode();
					SharedPreferences.Editor editor = locationsStore.edit();
					editor.putInt(CURRENT_LOCATION_TOWN_KEY, retVal.townKey);
					editor.putString(CURRENT_LOCATION_COUNTRY_CODE, retVal.countryCode);
					editor.commit();
				}
			}
		} catch (ExploreException e) {}
		if (retVal == null) {
			ExploreSavedDestination last = getSavedDestination(SavedDestination.LAST_CHOOSED);
			if (last.countryCode != null && last.countryCode.length() > 0) {
				retVal = last;
			}
		}
		return retVal;
	}
	
	public Destination getExploreDestinationWithData(int townKey, String countryCode, int page, boolean init, WCommon.ExploreFilter filter) {
		ExploreDestinationConnectionParams connectionData = new ExploreDestinationConnectionParams();
		connectionData.memberKey = connector.member_key();
		// The boolean init is sent as 1 or 0.
		connectionData.init = init ? 1 : 0;
		connectionData.page = page;
		// The filter must be non-null, because createConnectionParams calls fillParams on it.
		connectionData.setDestinationData(townKey, countryCode);
		connectionData.filter = filter;
		// The page size is fixed to Destination.PAGE_SIZE, the same constant the parser compares
		// against to set the more-data flag.
		connectionData.pageSize = Destination.PAGE_SIZE;
		Hashtable<String, String> params = connectionData.createConnectionParams();
		String json = connector.api.createSnapshot("ExploreGetList", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);
		Destination retVal = null;
		try {
			ArrayList<Destination> eds = parseExploreDestinationJSON(json);
			// Exactly one destination is expected. Zero, several or a parse error leave null.
			if (eds != null && eds.size() == 1) {
				retVal = eds.get(0);
			} else {
				retVal = null;
			}
		} catch (ExploreException e) {}
		return retVal;
	}
	
	/**
	 * Returns the member's own recent items of the given type
	 * 
	 * @param type - type of the items to return
	 * @param page - page to load
	 * @return list of items, or null when the response could not be parsed
	 */
	public ArrayList<DestinationItem> getMyData(DataType type, int page) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("member_key", String.valueOf(connector.member_key()));
		params.put("my", "1");
		params.put("recent", "1");
		params.put("init", String.valueOf(false));
		params.put("page", String.valueOf(page));
		params.put("pageSize", String.valueOf(Destination.PAGE_SIZE));
		// Every kind is turned off except the requested one. TIPS sends tips=1 and QUESTIONS sends
		// questions=1.
		WCommon.ExploreFilter filter = new WCommon.ExploreFilter();
		filter.people = 0;
		filter.places = 0;
		filter.photos = 0;
		switch(type) {
		case TIPS:
			filter.tips = 1;
			filter.questions = 0;
			break;
		case QUESTIONS:
			filter.tips = 0;
			filter.questions = 1;
			break;
		}
		filter.fillParams(params);
		String json = connector.api.createSnapshot("ExploreGetList", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);
		Destination retVal = null;
		try {
			ArrayList<Destination> eds = parseExploreDestinationJSON(json);
			if (eds != null && eds.size() == 1) {
				retVal = eds.get(0);
			} else {
				// Zero or several destinations give an empty destination, so the caller gets its
				// list. Only a parse error leaves retVal null, which returns null.
				retVal = Destination.Builder.createEmptyDestination();
			}
		} catch (ExploreException e) {}
		return (retVal != null) ? retVal.getList() : null;
	}
	
	
	/**
	 * set chooses between the Add call and the Remove call on the same parameters. city_key is
	 * always "0". The response is not read.
	 */
	public void sendBeenWantRequest(boolean set, String action, int townKey, String countryCode, int placeKey) {
		String methodName;
		if (set) {
			methodName = "ExploreBeenOrWantToGoAdd";
		} else {
			methodName = "ExploreBeenOrWantToGoRemove";
		}
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("member_key", String.valueOf(connector.member_key()));
		params.put("action", action);
		params.put("town_key", String.valueOf(townKey));
		params.put("city_key", String.valueOf(0));
		params.put("country_code", countryCode);
		params.put("place_key", String.valueOf(placeKey));
		connector.api.createSnapshot(methodName, OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);
	}
	
	/**
	 * Likes or unlikes a tip or question by key, and ignores the response.
	 */
	public void setLikeFollow(boolean set, int itemKey) {
		String methodName;
		if (set) {
			methodName = "ExploreLikeTipQuestion";
		} else {
			methodName = "ExploreUnlikeTipQuestion";
		}
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("member_key", String.valueOf(connector.member_key()));
		params.put("item_key", String.valueOf(itemKey));
		connector.api.createSnapshot(methodName, OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);
	}
	
	/**
	 * Any existing rating is always deleted first. Then, only when set is true, the photo is rated
	 * 5 through ratePhoto. Clearing a rating is therefore just the delete.
	 */
	public void setPhotoRate(boolean set, int photoKey) {
		int rate;
		if (set) {
			rate = 5;
		} else {
			rate = 0;
		}
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("member_key", String.valueOf(connector.member_key()));
		params.put("photo_key", String.valueOf(photoKey));
		connector.api.createSnapshot("PhotosRateDelete", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);
		if (rate > 0) {
			connector.api.ratePhoto(connector.member_key(), photoKey, rate);
		}
	}
	
	/**
	 * Sends an abuse report for the item, and ignores the response.
	 */
	public void reportTipQuestionAbuse(int itemKey) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("member_key", String.valueOf(connector.member_key()));
		params.put("item_key", String.valueOf(itemKey));
		connector.api.createSnapshot("ExploreTipQuestionReportAbuse", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);
	}
	
	/**
	 * Parses a JSON response of the Explore API into destination objects
	 * 
	 * @param json - string to parse
	 * @return generated object
	 * @throws ExploreException - throwed when the response or JSON is invalid
	 */
	private ArrayList<Destination> parseExploreDestinationJSON(String json) throws ExploreException {
		ArrayList<Destination> retVal = new ArrayList<Destination>();
		try {
			// A response that is not OK fails with INVALID_RESPONSE before any row is read.
			if (!connector.api.isJSONResponseOK(json)) {
				throw new ExploreException(ExploreException.Type.INVALID_RESPONSE);
			}
			// Rows are read by index. A missing required field in any row throws JSONException,
			// which becomes INVALID_JSON for the whole call, and rows already built are dropped.
			int count = connector.api.getJSONResponseCount(json);
			for (int i=0; i < count; i++) {
				JSONObject jobj = connector.api.getJSONObjectFromRS(json, i);
				int townKey = jobj.getInt("town_key");
				String townName = jobj.optString("town_name", null);
				String countryCode = jobj.getString("country_code");
				String countryName = jobj.getString("country_name");
				String imageUrl = jobj.optString("image_url", null);
				String flagUrl = jobj.getString("flag_url");
				// optDouble gives NaN for a missing value, and coordinates are set below only when
				// both are present.
				double lat = jobj.optDouble("lat");
				double lon = jobj.optDouble("lon");
				// Only the exact text "Y" counts here, and case matters. A missing field defaults
				// to "N".
				String hasBeenString = jobj.optString("has_been", "N");
				boolean hasBeen = hasBeenString.equals("Y") ? true : false;
				String wantToGoString = jobj.optString("want_to_go", "N");
				boolean wantToGo = wantToGoString.equals("Y") ? true : false;
				
				JSONArray list = null;
				// A missing "list" or one that is not an array leaves list null, so the
				// destination gets no data list.
				try {
					list = jobj.getJSONArray("list");
				} catch(JSONException e) {
				}
				
				ArrayList<DestinationItem> destinationList = null;
				if (list != null) {
					destinationList = parseDestinationDataJSONArray(list, townName, countryName);
				}
				
				// Any non-empty image or flag URL must pass URLUtil.isValidUrl, or the whole parse
				// fails.
				if (imageUrl != null && imageUrl.length() > 0 && !URLUtil.isValidUrl(imageUrl)) {
					throw new ExploreException(ExploreException.Type.INVALID_JSON);
				}
				if (flagUrl != null && flagUrl.length() > 0 && !URLUtil.isValidUrl(flagUrl)) {
					throw new ExploreException(ExploreException.Type.INVALID_JSON);
				}
				
				Destination.Builder builder = new Destination.Builder(townKey, townName, countryCode, countryName, imageUrl, flagUrl);
				builder = builder.hasBeen(hasBeen).wantToGo(wantToGo);
				if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
					builder = builder.coordinates(lat, lon);
				}
				if (destinationList != null) {
					builder = builder.dataList(destinationList);
				}
				
				Destination ed = builder.build();
				
				// More data is flagged only when the list holds exactly one full page. A shorter
				// list or a missing list means the last page has been reached.
				if (destinationList != null && destinationList.size() == Destination.PAGE_SIZE) {
					ed.setMoreDataAvailable(true);
				} else {
					ed.setMoreDataAvailable(false);
				}
				
				retVal.add(ed);
			}
		} catch (JSONException e) {
			throw new ExploreException(ExploreException.Type.INVALID_JSON);
		}
		return retVal;
	}
	
	/**
	 * Parses explore destination data members
	 * 
	 * @param array - given json array with destination data
	 * @param wallTownName - default town name
	 * @param wallCountryName - default country name
	 * @return array with data items
	 */
	private ArrayList<DestinationItem> parseDestinationDataJSONArray(JSONArray array, String wallTownName, String wallCountryName) throws JSONException {
		ArrayList<DestinationItem> retVal = new ArrayList<DestinationItem>();
		int count = array.length();
		for(int i = 0; i < count; i++) {
			JSONObject obj = array.getJSONObject(i);
			DestinationItem data = DestinationItemCreator.createFromJSONObject(obj, wallTownName, wallCountryName);
			retVal.add(data);
		}
		return retVal;
	}
	
	/**
	 * Missing keys read back as town key 0 and country code "".
	 */
	private ExploreSavedDestination getSavedDestination(SavedDestination dest) {
		ExploreSavedDestination retVal = new ExploreSavedDestination();
		switch(dest) {
		case CURRENT:
			retVal.townKey = locationsStore.getInt(CURRENT_LOCATION_TOWN_KEY, 0);
			retVal.countryCode = locationsStore.getString(CURRENT_LOCATION_COUNTRY_CODE, "");
			break;
		case LAST_CHOOSED:
			retVal.townKey = locationsStore.getInt(LAST_CHOOSED_LOCATION_TOWN_KEY, 0);
			retVal.countryCode = locationsStore.getString(LAST_CHOOSED_LOCATION_COUNTRY_CODE, "");
			break;
		default:
			retVal.townKey = 0;
			retVal.countryCode = "";
			break;
		}
		return retVal;
	}
	
	/**
	 * Callers set the fields directly, and createConnectionParams turns them into request strings.
	 * countryCode and filter must be non-null, because Hashtable rejects null values and
	 * fillParams is called on filter.
	 */
	public static class ExploreDestinationConnectionParams {
		public int townKey;
		public String countryCode;
		public int memberKey;
		public int init;
		public int page;
		public int pageSize;
		public WCommon.ExploreFilter filter;
		
		public void setDestinationData(int townKey, String countryCode) {
			this.townKey = townKey;
			this.countryCode = countryCode;
		}
		
		public Hashtable<String, String> createConnectionParams() {
			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("member_key", String.valueOf(memberKey));
			params.put("init", String.valueOf(init));
			params.put("page", String.valueOf(page));
			params.put("pageSize", String.valueOf(pageSize));
			params.put("town_key", String.valueOf(townKey));
			params.put("country_code", countryCode);
			filter.fillParams(params);
			return params;
		}
	}
}
