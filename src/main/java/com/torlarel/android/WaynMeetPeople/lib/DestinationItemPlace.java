/*
 * Builds a place entry of a destination feed from one JSON object and answers the feed's questions
 * about how to draw it and what each click does. initializeFromJSONObject reads the name,
 * coordinates, flag, country code and the member's been and want-to-go flags, builds a
 * description, and sets fixed BEEN and WANT_TO_GO buttons. It must run before the other methods.
 * Each button click flips the matching flag locally and reports the new value to exploreListener.
 * Clicks on the image, name or flag open a map at the place's coordinates.
 */
package com.torlarel.android.WaynMeetPeople.lib;

import android.os.Bundle;

import com.torlarel.android.WaynMeetPeople.R;

import org.json.JSONException;
import org.json.JSONObject;

public class DestinationItemPlace extends DestinationItem {

	private boolean beenThere;
	private boolean wantToGoThere;
	private Button[] buttons;
	private String commentsTitle;
	private String countryCode;
	
	@Override
	protected void initializeFromJSONObject(JSONObject jsonObject)
			throws JSONException {
		// Only the first element of the location array is read, and an empty array makes
		// getJSONObject throw JSONException.
		JSONObject loc = jsonObject.getJSONArray("location").getJSONObject(0);
		
		mainAreaImageUrl = jsonObject.getString("image_url");
		name = jsonObject.getString("place_name");
		
		String townName = loc.getString("town_name");
		loc.getString("country_name");
		
		// Coordinates
		lat = jsonObject.getDouble("place_lat");
		lon = jsonObject.getDouble("place_lon");
		
		// A positive distance gives text such as "Museum 3 km from center of X". A missing or zero
		// distance gives "Museum in X", and a missing category leaves a leading space.
		int dist = jsonObject.optInt("distance", 0);
		if (dist > 0) description = jsonObject.optString("place_category", "") + " " + String.valueOf(dist) + " km from center of " + this.destinationName();
		else description = jsonObject.optString("place_category", "") + " in " + this.destinationName();
		
		beenThere = jsonObject.getString("has_been").equalsIgnoreCase("Y");
		wantToGoThere = jsonObject.getString("want_to_go").equalsIgnoreCase("Y");
		flagUrl = loc.getString("flag_url");
		
		entryKey = jsonObject.getInt("place_key");
		
		countryCode = loc.getString("country_code");
		
		// Being a place, the flag will be used instead of the iconUrl to get displayed on the main feed
		this.iconUrl = this.flagUrl;
		
        // Generate the explore title for this place
        commentsTitle = WCommon.generateExploreTitle(name, townName, countryCode);
		
		// The buttons are set in this order for every place, and the slot ids are stored on the
		// shared enum constants.
		Button beenButton = Button.BEEN;
		beenButton.setButtonResourceId(R.id.button_middle);
		Button wantToGoButton = Button.WANT_TO_GO;
		wantToGoButton.setButtonResourceId(R.id.button_right);
		buttons = new Button[] { beenButton, wantToGoButton };
		
	}

	@Override
	public String getType() {
		return "PLACE";
	}

	@Override
	public Button[] getButtons() {
		return buttons;
	}

	@Override
	public String getTextForButton(Button button) {
		// Place buttons show no count, only their lit state.
		return "";
	}

	@Override
	public boolean isButtonLightUp(Button button) {
		boolean lightUp = false;
		switch (button) {
		case BEEN: lightUp = beenThere; break;
		case WANT_TO_GO: lightUp = wantToGoThere; break;
		}
		return lightUp;
	}

	@Override
	public void mainAreaClicked() {
		if (exploreListener != null) {
			// The main image opens the map at zoom 16, while the name and the flag use the closer
			// zoom 19.
			exploreListener.showMap(this.lat, this.lon, 16);
		}
	}

	@Override
    // The Place item doesn't hold comments or likes.
	public DestinationItem buttonClickedAction(Button button) {
		switch (button) {
		case BEEN:
			boolean set;
			// set is the new value; for example, beenThere true sends false to the listener and
			// leaves the item unmarked.
			if (beenThere) set = false; else set = true;
			beenThere = !beenThere;
			if (exploreListener != null) exploreListener.setBeenOnPlace(set, this.entryKey, this.countryCode);
			break;
		case WANT_TO_GO:
			if (wantToGoThere) set = false; else set = true;
			wantToGoThere = !wantToGoThere;
			if (exploreListener != null) exploreListener.setWantToGoOnPlace(set, this.entryKey, this.countryCode);
			break;
		}
		return this;
	}

	@Override
	public void updateItem(ItemUpdateType updateType, Bundle updateData) {
        // There is nothing to update in the PLACE item of the destination feed.
	}

	@Override
	public void nameClicked() {
		// lat and lon are compared with null, so they are boxed values, and without coordinates
		// the click does nothing.
		if (exploreListener != null && lat != null && lon != null) {
			exploreListener.showMap(lat, lon, 19);
		}		
	}

	@Override
	public void profilePictureClicked() {
		if (exploreListener != null && lat != null && lon != null) {
			exploreListener.showMap(lat, lon, 19);
		}		
	}
}
