/*
 * Turns one tip entry from a JSON response into a list item with a like button and a comment
 * button, and keeps its like state and counts current as the user acts on it.
 * initializeFromJSONObject fills the inherited display fields and this class's counters from the
 * entry and its first location. getTextForButton and isButtonLightUp then read those counters to
 * draw the buttons. buttonClickedAction and updateItem change isLiked and the counts, and clicks
 * on the main area, name or picture go to exploreListener only when it is set.
 */
package com.torlarel.android.WaynMeetPeople.lib;

import android.os.Bundle;

import com.torlarel.android.WaynMeetPeople.R;

import org.json.JSONException;
import org.json.JSONObject;

public class DestinationItemTip extends DestinationItem {

	private boolean isLiked = false;
	private int likesNumber = 0;
	private int commentsNumber = 0;
	private String placeName;
	private String detailsTitle;
	private Button[] buttons;

	@Override
	protected void initializeFromJSONObject(JSONObject jobj) throws JSONException {
		// Only the first element of the "location" array is read. A missing array or an empty one
		// makes the get calls throw JSONException.
		JSONObject location = jobj.getJSONArray("location").getJSONObject(0);
		iconUrl = jobj.getString("member_profile_photo_url");
		mainAreaImageUrl = location.getString("image_url");
		mainAreaTopText = jobj.optString("entry_text", "");
		String fore = jobj.getString("member_forename");
		String sur = jobj.getString("member_surname");
		name = new StringBuilder(fore).append(" ").append(sur).toString();
		String town = location.getString("town_name");
		String country = location.getString("country_name");
		String place = location.optString("place_name", "");
		// Builds "place in town, country" and drops each empty part. For example, place "Old
		// Bridge", town "Mostar" and country "Bosnia" give "Old Bridge in Mostar, Bosnia". Empty
		// place and town leave only the country name.
		StringBuffer sb = new StringBuffer();
		if (place.length() > 0) {
			sb.append(place).append(" in ");
		}
		if (town.length() > 0) {
			sb.append(town).append(", ");
		}
		sb.append(country);
		placeName = sb.toString();
		description = "added a tip about " + placeName;
		String ccode = location.getString("country_code");
		detailsTitle = WCommon.generateExploreTitle(place, town, ccode);
		String liked = jobj.getString("is_liked");
		// Any casing of "Y" counts as liked, and every other value counts as not liked.
		isLiked = liked.equalsIgnoreCase("Y");
		likesNumber = jobj.getInt("likes_number");
		commentsNumber = jobj.getInt("comments_number");
		flagUrl = location.getString("flag_url");
		
		// Button is an enum, so like and comments are the shared constants themselves, and the
		// resource ids are set on those constants.
		Button like = Button.LIKE;
		like.setButtonResourceId(R.id.button_middle);
		Button comments = Button.COMMENT;
		comments.setButtonResourceId(R.id.button_right);
		buttons = new Button[] { like, comments };
	}

	@Override
	public String getType() {
		return "TIP";
	}

	@Override
	public Button[] getButtons() {
		return buttons;
	}

	@Override
	public String getTextForButton(Button b) {
		// A button other than LIKE or COMMENT gets an empty label.
		String value = "";
		switch (b) {
		case LIKE:
			value = WCommon.getNumberStringValue(likesNumber);
			break;
		case COMMENT:
			value = WCommon.getNumberStringValue(commentsNumber);
			break;
		}
		return value;
	}

	@Override
	public boolean isButtonLightUp(Button b) {
		// Only the LIKE button can light up, and it follows isLiked.
		boolean lightUp = false;
		switch (b) {
		case LIKE:
			lightUp = isLiked;
			break;
		}
		return lightUp;
	}

	@Override
	public void mainAreaClicked() {
		if (exploreListener != null) {
			exploreListener.showTipDetails(entryKey, memberKey, detailsTitle, mainAreaImageUrl, name, iconUrl, mainAreaTopText, likesNumber, commentsNumber, getType(), isLiked, itemIndex);
		}
	}

	@Override
	public DestinationItem buttonClickedAction(Button b) {
		// The count and flag change locally before the listener is told, so the button redraws at
		// once even when exploreListener is null. For example, a liked tip with 3 likes becomes
		// unliked with 2 likes and sends setLikeTip(false). A liked tip at 0 stays at 0 because of
		// the clamp.
		boolean likeClick = false;
		switch (b) {
		case LIKE:
			if (isLiked) {
				likeClick = false;
				likesNumber--;
				if (likesNumber < 0) {
					likesNumber = 0;
				}
			} else {
				likeClick = true;
				likesNumber++;
			}
			isLiked = !isLiked;
			if (exploreListener != null) {
				exploreListener.setLikeTip(likeClick, entryKey);
			}
			break;
		case COMMENT:
			if (exploreListener != null) {
			exploreListener.showTipComments(entryKey, mainAreaImageUrl, name, mainAreaTopText, getType(), itemIndex, detailsTitle);
			}
			break;
		}
		// Returns this same item so the caller can redraw it in place.
		return this;
	}

	@Override
	public void updateItem(ItemUpdateType t, Bundle b) {
		// Overwrites the local state with values from the Bundle, so a change made on the details
		// screen shows up in the list. The COMMENTS_BUTTON case leaves isLiked untouched.
		switch(t) {
		case LIKES_BUTTON:
			isLiked = b.getBoolean("update_item_button_enabled");
			likesNumber = b.getInt("update_item_button_value");
			break;
		case COMMENTS_BUTTON:
			commentsNumber = b.getInt("update_item_button_value");
			break;
		}
	}

	@Override
	public void nameClicked() {
		// A member key of zero or below never opens a profile.
		if (exploreListener != null && memberKey > 0) {
			exploreListener.showProfile(memberKey);
		}
	}

	@Override
	public void profilePictureClicked() {
		if (exploreListener != null && memberKey > 0) {
			exploreListener.showProfile(memberKey);
		}
	}

}
