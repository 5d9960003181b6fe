/*
 * Picks the DestinationItem subclass from the JSON "type", matched case-insensitively, then sets
 * the wall town and country names before calling initializeFromJson. An unknown type throws
 * JSONException, so callers handle it the same way as malformed data.
 */
package com.torlarel.android.WaynMeetPeople.lib;

import org.json.JSONException;
import org.json.JSONObject;

public class DestinationItemCreator
{
	public static DestinationItem createFromJSONObject(JSONObject json, String wallTownName, String wallCountryName)
																		throws JSONException
	{
		DestinationItem data = null;
		String type = json.getString("type");
		if(type.equalsIgnoreCase("PEOPLE"))
			data = new DestinationItemPeople();
		else if(type.equalsIgnoreCase("PLACE"))
			data = new DestinationItemPlace();
		else if(type.equalsIgnoreCase("PHOTO"))
			data = new DestinationItemPhoto();
		else if(type.equalsIgnoreCase("ALBUM"))
			data = new DestinationItemAlbum();
		else if(type.equalsIgnoreCase("TIP"))
			data = new DestinationItemTip();
		else if(type.equalsIgnoreCase("QUESTION"))
			data = new DestinationItemQuestion();
		else if(type.equalsIgnoreCase("DESTINATION"))
			data = new DestinationItemDestination();
		if(data == null)
			throw new JSONException("unknown type");
		data.setWallTownAndCountryName(wallTownName, wallCountryName);
		data.initializeFromJson(json);
		return data;
	}
}
