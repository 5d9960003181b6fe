/*
 * Builds a photo entry of a destination feed from one JSON object and answers the feed's questions
 * about how to draw it and what each click does. initializeFromJSONObject fills the inherited
 * display fields and picks which action buttons show from the allow_rates and allow_comments
 * flags. It also keeps a Photo holding the counts and the rated state, so it must run before the
 * button and click methods, which read these fields. Button clicks change that Photo locally and
 * pass the change to exploreListener, while updateItem overwrites the counts with values supplied
 * by the caller.
 */
package com.torlarel.android.WaynMeetPeople.lib;

import android.os.Bundle;

import com.torlarel.android.WaynMeetPeople.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DestinationItemPhoto extends DestinationItem {
	private Photo photo;
	private String albumName;
	private Button[] buttons;
	
	@Override
	protected void initializeFromJSONObject(JSONObject jsonObject) throws JSONException {
		iconUrl = jsonObject.getString("member_profile_photo_url");
		mainAreaImageUrl = jsonObject.getString("url");
		String fn = jsonObject.getString("member_forename");
		String sn = jsonObject.getString("member_surname");
		name = fn + " " + sn;
		
		description = jsonObject.getString("photo_note");
		// An empty note is replaced by a generated line naming the destination, so the description
		// is not left blank.
		if (description.length() == 0) {
			description = "added a photo of " + this.destinationName();
		}
		
		// The flags compare case-insensitively, so both set gives [LIKE, COMMENT], only
		// allow_comments gives [COMMENT], and neither gives an empty array.
		ArrayList<Button> bs = new ArrayList<Button>();
		boolean allowRates = jsonObject.getString("allow_rates").equalsIgnoreCase("Y");
		
		if (allowRates) {
			Button likeButton = Button.LIKE;
			// The slot id is stored on the enum constant itself, so it applies wherever LIKE is
			// used.
			likeButton.setButtonResourceId(R.id.button_middle);
			bs.add(likeButton);
		}
				
		boolean allowComments = jsonObject.getString("allow_comments").equalsIgnoreCase("Y");
		if (allowComments) {
			Button commentButton = Button.COMMENT;
			commentButton.setButtonResourceId(R.id.button_right);
			bs.add(commentButton);
		}
		
		buttons = bs.toArray(new Button[0]);
		
        // The Photo repeats values read above and adds the keys, counts and is_rated flag that the
        // button methods read and change.
        photo = new Photo(
        		jsonObject.getInt("file_key"),
        		jsonObject.getString("url"),
        		jsonObject.getString("thumb"),
        		jsonObject.getInt("member_key"),
        		jsonObject.getString("member_forename"),
        		jsonObject.getString("member_surname"),
        		jsonObject.getString("photo_note"),
        		jsonObject.getString("allow_comments"),
        		jsonObject.getInt("comments_number"),
        		jsonObject.getInt("rates_number"),
        		jsonObject.getString("allow_rates"),
        		jsonObject.getString("is_rated").equalsIgnoreCase("Y")
        		);

        albumName = jsonObject.getString("album_name");
	}

	@Override
	public String getType() {
		return "PHOTO";
	}

	@Override
	public Button[] getButtons() {
		return buttons;
	}

	@Override
	public String getTextForButton(Button button) {
		String txt = "";
		switch (button) {
		// Counts are formatted by WCommon.getNumberStringValue, and any other button gets an empty
		// label.
		case LIKE: txt = WCommon.getNumberStringValue(photo.rates_number); break;
		case COMMENT: txt = WCommon.getNumberStringValue(photo.comments_number); break;
		}
		return txt;
	}

	@Override
	public boolean isButtonLightUp(Button button) {
		boolean lightUp = false;
		switch (button) {
		case LIKE: lightUp = photo.isRated; break;
		}
		return lightUp;
	}

	@Override
	public void mainAreaClicked() {
		if (this.exploreListener != null) {
			this.exploreListener.showPhoto(photo, albumName, photo.isRated, itemIndex, -1);
		}
	}

	@Override
	public DestinationItem buttonClickedAction(Button button) {
		switch (button) {
		case LIKE:
			// Liking applies only to another member's photo. On the logged member's own photo,
			// LIKE opens the rate bars for VIP members or the upgrade dialog otherwise.
			if (WCommon.getLoggedMemberKey() != memberKey) {
				// Toggle the Like property of the photo
				boolean set;
				// The count changes locally before the listener is told, so the button redraws at
				// once. For example, rated with 3 likes becomes unrated with 2, and the floor
				// keeps a count of 0 from going negative.
				if (photo.isRated) { set = false; photo.rates_number--; if (photo.rates_number < 0) photo.rates_number = 0;}
				else { set = true; photo.rates_number++; }
				
				photo.isRated = !photo.isRated;
								
				if (exploreListener != null) exploreListener.setLikeToPhoto(set, photo);
			}
			else {
				if (WCommon.isLoggedMemberVIP()) {
					// VIP Feature displays the rate bars on your own photo feed
					if (exploreListener != null) {
						// The bundle gives the rate bars screen the photo's keys, URL, owner name,
						// note and position in the feed.
						Bundle data = new Bundle();
						data.putInt("photo_key", photo.photo_key);
						data.putInt("photo_owner_key", photo.owner_key);
						data.putString("photo_url", photo.photo_url);
						data.putString("owner_name", photo.owner_forename + " " + photo.owner_surname);
						data.putString("photo_note", photo.note);
						data.putInt("item_index", itemIndex);
						
						exploreListener.showPhotoRateBars(data);
					}					
				}
				else {
					if (exploreListener != null) exploreListener.displayVIPUpgradeDialog();
				}
			}
			break;
			
		case COMMENT:
			if (exploreListener != null) exploreListener.showPhotoComments(photo, itemIndex);
			break;
		}
		return this;
	}

	@Override
	public void updateItem(ItemUpdateType updateType, Bundle updateData) {
		switch (updateType) {
		case LIKES_BUTTON:
			// Replaces the local like state and counts with values from the bundle, for example
			// after another screen changed them.
			this.photo.isRated = updateData.getBoolean("update_item_button_enabled");
			this.photo.rates_number = updateData.getInt("update_item_button_value");
			break;
		case COMMENTS_BUTTON:
			this.photo.comments_number = updateData.getInt("update_item_button_value");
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
