/*
 * Represents a town or country entry taken from the first element of "location". Its description
 * depends on distance, and it keeps been-there and want-to-go flags that the two buttons flip
 * locally and report to the listener. Taps on the main area, the name or the icon open a map
 * centred on the location at zoom level 11.
 */
package com.torlarel.android.WaynMeetPeople.lib;

import android.os.Bundle;

import com.torlarel.android.WaynMeetPeople.R;

import org.json.JSONException;
import org.json.JSONObject;

public class DestinationItemDestination extends DestinationItem
{
	private Button[] buttons;
	private boolean wantToGoThere;
	private boolean beenThere;
	private String countryCode;
	private String commentsTitle;

	protected void initializeFromJSONObject(JSONObject data) throws JSONException
	{		
		// Only the first location is used. An empty array throws JSONException.
		JSONObject location = data.getJSONArray("location").getJSONObject(0);
		mainAreaImageUrl = location.getString("image_url");
		name = location.optString("town_name", "");
		lat = location.getDouble("lat");
		lon = location.getDouble("lon");
		
		// For example, a distance of 12 gives "Town 12 km from center of " plus destinationName().
		// A zero, negative or missing distance shows the country name instead.
		int distance = data.optInt("distance", 0);
		if(distance > 0)
			description = "Town " + String.valueOf(distance) + " km from center of " + destinationName();
		else
			description = location.optString("country_name", "");
		
		beenThere = data.getString("has_been").equalsIgnoreCase("Y");
		wantToGoThere = data.getString("want_to_go").equalsIgnoreCase("Y");
				
		flagUrl = location.getString("flag_url");
		iconUrl = flagUrl;
		
		// optInt returns 0 when "town_key" is missing, so a country entry falls back to
		// "country_key".
		entryKey = location.optInt("town_key");
		if(entryKey == 0)
			entryKey = location.optInt("country_key");
		countryCode = location.getString("country_code");
		
		commentsTitle = WCommon.generateExploreTitle("", name, countryCode);
		
		// BEEN and WANT_TO_GO are shared enum constants, so these resource ids apply wherever
		// those constants are used.
		Button been = DestinationItem.Button.BEEN;
		been.setButtonResourceId(R.id.button_middle);
		Button want = DestinationItem.Button.WANT_TO_GO;
		want.setButtonResourceId(R.id.button_right);
		buttons = new Button[]{been, want};
	}
	
	public String getType()
	{
		return "DESTINATION";
	}

	public Button[] getButtons()
	{		
		return buttons;
	}

	public String getTextForButton(Button button)
	{
		return "";
	}

	public boolean isButtonLightUp(Button button)
	{
		boolean result;
		switch(button)
		{
		case BEEN:
			result = beenThere;
			break;
		case WANT_TO_GO:
			result = wantToGoThere;
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	public void mainAreaClicked()
	{
		if(exploreListener != null)
			exploreListener.showMap(lat, lon, 11);
	}

	/**
	 * The value sent to the listener is the new state. For example, beenThere true sends false and
	 * clears the flag.
	 */
	public DestinationItem buttonClickedAction(Button button)
	{
		switch(button)
		{
		case BEEN:
			boolean been;
			if(beenThere)
				been = false;
			else
				been = true;
			beenThere = !beenThere;
			if(exploreListener != null)
				exploreListener.setBeenOnDestination(been, entryKey, countryCode);
			break;
		case WANT_TO_GO:
			boolean want;
			if(wantToGoThere)
				want = false;
			else
				want = true;
			wantToGoThere = !wantToGoThere;
			if(exploreListener != null)
				exploreListener.setWantToGoOnDestination(want, entryKey, countryCode);
			break;
		}
		return this;
	}

	public void updateItem(DestinationItem.ItemUpdateType updateType, Bundle updateData)
	{
		//nothing to do
	}

	public void nameClicked()
	{
		if(exploreListener != null && lat != null && lon != null)
			exploreListener.showMap(lat, lon, 11);
	}

	public void profilePictureClicked()
	{
		if(exploreListener != null && lat != null && lon != null)
			exploreListener.showMap(lat, lon, 11);
	}
}
