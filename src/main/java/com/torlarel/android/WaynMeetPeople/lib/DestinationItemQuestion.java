/*
 * Builds a question entry of a destination feed from one JSON object and answers the feed's
 * questions about how to draw it and what each click does. initializeFromJSONObject reads the
 * asker, the question text and the location, composes a readable place name and a title, and
 * stores the follow state and counts; it must run before the other methods. FOLLOW toggles the
 * follow state and its count locally and reports to exploreListener. ANSWER and the main area open
 * other screens with the item's current data, and updateItem overwrites the state from a bundle.
 */
package com.torlarel.android.WaynMeetPeople.lib;

import android.os.Bundle;

import com.torlarel.android.WaynMeetPeople.R;

import org.json.JSONException;
import org.json.JSONObject;

public class DestinationItemQuestion extends DestinationItem {

	private boolean isLiked = false;
	private String placeName;
	private Button[] buttons;
	private int likesNumber = 0;
	private int commentsNumber = 0;
	private String detailsTitle;
	
	@Override
	protected void initializeFromJSONObject(JSONObject jsonObject) throws JSONException {
		// Only the first location element is read, and an empty array throws JSONException.
		JSONObject loc = jsonObject.getJSONArray("location").getJSONObject(0);
		
		iconUrl = jsonObject.getString("member_profile_photo_url");
		mainAreaImageUrl = loc.getString("image_url");
		mainAreaTopText = jsonObject.optString("entry_text", "");
		
		String fn = jsonObject.getString("member_forename");
		String sn = jsonObject.getString("member_surname");
		name = fn + " " + sn;
		
		String townName = loc.getString("town_name");
		String countryName = loc.getString("country_name");
		String city_or_place = loc.optString("place_name","");
				
		// Joins the parts that are present. For example, place "Cafe", town "Lyon" and country
		// "France" give "Cafe in Lyon, France", and with no place and no town only the country
		// remains.
		StringBuffer sb = new StringBuffer();
		
		if (city_or_place.length() > 0) {
			sb.append(city_or_place);
			sb.append(" in ");
		}
		
		if (townName.length() > 0) {
			sb.append(townName);
			sb.append(", ");
		}
		
		sb.append(countryName);		
		placeName = sb.toString();		
		description = "asked a question about " + placeName;
		
		String countryCode = loc.getString("country_code");
		
        // Generate the explore title for the place of this question
        detailsTitle = WCommon.generateExploreTitle(city_or_place, townName, countryCode);
        
        isLiked = jsonObject.getString("is_liked").equalsIgnoreCase("Y");
        likesNumber = jsonObject.getInt("likes_number");
        commentsNumber = jsonObject.getInt("comments_number");
        flagUrl = loc.getString("flag_url");
        
  		// Buttons
  		Button followButton = Button.FOLLOW;
  		followButton.setButtonResourceId(R.id.button_middle);
  		Button answerButton = Button.ANSWER;
  		answerButton.setButtonResourceId(R.id.button_right);
  		buttons = new Button[] { followButton, answerButton };
	}

	@Override
	public String getType() {
		return "QUESTION";
	}

	@Override
	public Button[] getButtons() {
		return buttons;
	}

	@Override
	public String getTextForButton(Button button) {
		String txt = "";
		switch (button) {
		// FOLLOW shows the likes count and ANSWER shows the comments count, and any other button
		// gets an empty label.
		case FOLLOW: txt = WCommon.getNumberStringValue(likesNumber); break;
		case ANSWER: txt = WCommon.getNumberStringValue(commentsNumber); break;
		}
		return txt;
	}

	@Override
	public boolean isButtonLightUp(Button button) {
		boolean lightUp = false;
		switch (button) {
		case FOLLOW: lightUp = isLiked; break; 
		}
		return lightUp;
	}

	@Override
	public void mainAreaClicked() {
		if (exploreListener != null) {
			// The details screen gets the local counts and follow state, so toggles made in the
			// feed show there.
			exploreListener.showQuestionDetails(entryKey, memberKey, detailsTitle, mainAreaImageUrl, name, iconUrl, 
					mainAreaTopText, likesNumber, commentsNumber, getType(), isLiked, itemIndex);
		}		
	}

	@Override
	public DestinationItem buttonClickedAction(Button button) {
		switch (button) {
		case FOLLOW:
			// Toggle the Follow property of the question
			boolean set;
			// For example, followed with 5 likes becomes unfollowed with 4, and the floor keeps
			// the count from going below zero.
			if (isLiked) { set = false; likesNumber--; if (likesNumber < 0) likesNumber = 0;}
			else { set = true; likesNumber++; }
			
			isLiked = !isLiked;
			if (exploreListener != null) exploreListener.setFollowQuestion(set, entryKey);
			break;
		case ANSWER:
			// The answer screen gets the question text, the composed place name and the title
			// built during initialization.
			if (exploreListener != null) exploreListener.showQuestionAnswer(entryKey, mainAreaImageUrl, placeName, mainAreaTopText, getType(), itemIndex, detailsTitle);
			break;
		}
		return this;
	}

	@Override
	public void updateItem(ItemUpdateType updateType, Bundle updateData) {
		switch (updateType) {
		case LIKES_BUTTON:
			// Replaces the local follow state and counts with values from the bundle, for example
			// after the details screen changed them.
			this.isLiked = updateData.getBoolean("update_item_button_enabled");
			this.likesNumber = updateData.getInt("update_item_button_value");
			break;
		case COMMENTS_BUTTON:
			this.commentsNumber = updateData.getInt("update_item_button_value");
			break;
		}
		
	}

	@Override
	public void nameClicked() {
		// A profile opens only for a member key above zero.
		if (exploreListener != null && this.memberKey > 0) {
			exploreListener.showProfile(this.memberKey);
		}
	}
		
	@Override
	public void profilePictureClicked() {
		if (exploreListener != null && this.memberKey > 0) {
			exploreListener.showProfile(this.memberKey);
		}
	}
}
