/*
 * Represents a member entry. The profile photo serves as the icon and, after a URL rewrite, as the
 * main image, and the description comes from how the member is connected to the destination. There
 * are no buttons, and the main area, name and icon all open the profile when memberKey is
 * positive.
 */
package com.torlarel.android.WaynMeetPeople.lib;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class DestinationItemPeople extends DestinationItem
{
	protected void initializeFromJSONObject(JSONObject data) throws JSONException
	{
		String profileUrl = data.getString("member_profile_photo_url");
		iconUrl = profileUrl;
		// Replaces every "90c90" substring with "800c800". A URL without it is used unchanged for
		// both images.
		mainAreaImageUrl = profileUrl.replace("90c90", "800c800");
		
		String forename = data.getString("member_forename");
		String surname = data.getString("member_surname");
		name = forename + " " + surname;
		
		JSONObject homeLocation = data.getJSONArray("home_location").getJSONObject(0);
		flagUrl = homeLocation.getString("flag_url");
		
		// Town and country are read even when a connection code is used, so missing keys still
		// throw.
		String town = homeLocation.getString("town_name");
		String country = homeLocation.getString("country_name");
		String connection = data.optString("location_connection", "");
		// Codes H, C, P and F match case-insensitively. Any other value, or a missing key, gives
		// "town, country", for example "Paris, France".
		if(connection.equalsIgnoreCase("H"))
			description = "lives in " + destinationName();
		else if(connection.equalsIgnoreCase("C"))
			description = "currently in " + destinationName();
		else if(connection.equalsIgnoreCase("P"))
			description = "has been to " + destinationName();
		else if(connection.equalsIgnoreCase("F"))
			description = "wants to go to " + destinationName();
		else
			description = town + ", " + country;
		
		date = "";
	}
	
	public String getType()
	{
		return "PEOPLE";
	}

	public Button[] getButtons()
	{
		return null;
	}

	public String getTextForButton(Button button)
	{
		return "";
	}

	public boolean isButtonLightUp(Button button)
	{
		return false;
	}

	public void mainAreaClicked()
	{
		if(exploreListener != null && memberKey > 0)
			exploreListener.showProfile(memberKey);
	}

	public boolean isMainAreaPictureCroppedOnTop()
	{
		return true;
	}

	/**
	 * With no buttons there is nothing to handle, so it returns this unchanged.
	 */
	public DestinationItem buttonClickedAction(Button button)
	{
		return this;
	}

	public void updateItem(DestinationItem.ItemUpdateType updateType, Bundle updateData)
	{
		// nothing to do
	}

	public void nameClicked()
	{
		if(exploreListener != null && memberKey > 0)
			exploreListener.showProfile(memberKey);
	}

	public void profilePictureClicked()
	{
		if(exploreListener != null && memberKey > 0)
			exploreListener.showProfile(memberKey);
	}
}
