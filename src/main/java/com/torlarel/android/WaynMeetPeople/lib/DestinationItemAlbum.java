package com.torlarel.android.WaynMeetPeople.lib;

import android.os.Bundle;

import com.torlarel.android.WaynMeetPeople.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DestinationItemAlbum extends DestinationItem
{
	private DestinationItem.AlbumPhoto currentPhoto;
	private DestinationItem.Button likeButton;
	private DestinationItem.Button commentButton;
	private int albumKey;
	private String albumName;
	private int ownerKey;
	private String forename;
	private String surname;
	
	/**
	 * Fills the item from one album entry. A missing required key throws JSONException. An empty
	 * "photos" array leaves galleryPhotos unassigned here.
	 */
	protected void initializeFromJSONObject(JSONObject data) throws JSONException
	{
		iconUrl = data.getString("member_profile_photo_url");
		
		mainAreaImageUrl = data.getString("cover_photo_url");
		
		forename = data.getString("member_forename");
		surname = data.getString("member_surname");
		name = forename + " " + surname;
		
		description = "Photo album: ";
		description+="\"" + data.getString("album_name") + "\"";

		JSONArray photos = data.getJSONArray("photos");
		int numberOfThumbs;
		boolean addMore;
		if(photos.length() > 0)
		{
			galleryPhotos = new ArrayList<DestinationItem.AlbumPhoto>();
			// More than 5 photos keeps the first 4 plus the "more" slot. For example, 7 photos
			// give 5 entries, and exactly 5 photos give 5 thumbs with no slot.
			if(photos.length() > 5)
			{
				numberOfThumbs = 4;
				addMore = true;
			}
			else
			{
				numberOfThumbs = photos.length();
				addMore = false;
			}
			for(int i = 0; i < numberOfThumbs; i++)
			{
				JSONObject photo = photos.getJSONObject(i);
				galleryPhotos.add(createAlbumPhotoFromJSON(photo));
			}
			// a trailing null entry stands for the "more" slot that opens the whole album
			if(addMore)
				galleryPhotos.add(null);
		}
		
		ownerKey = data.getInt("member_key");
		albumKey = data.getInt("album_key");
		albumName = data.getString("album_name");
		
		// Button is an enum, so this sets the resource id on the shared constant, and every item
		// using LIKE or COMMENT sees the same id.
		likeButton = DestinationItem.Button.LIKE;
		likeButton.setButtonResourceId(R.id.button_middle);
		commentButton = DestinationItem.Button.COMMENT;
		commentButton.setButtonResourceId(R.id.button_right);
	}
	
	private DestinationItem.AlbumPhoto createAlbumPhotoFromJSON(JSONObject json) throws JSONException
	{
		DestinationItem.AlbumPhoto photo = new DestinationItem.AlbumPhoto();
		photo.photoUrl = json.getString("url");
		photo.thumbUrl = json.getString("thumb");
		photo.fileKey = json.getInt("file_key");
		photo.photoNote = json.getString("photo_note");
		photo.allowRates = json.getString("allow_rates").equalsIgnoreCase("Y");
		photo.ratesNumber = json.getInt("rates_number");
		photo.allowComments = json.getString("allow_comments").equalsIgnoreCase("Y");
		photo.commentsNumber = json.getInt("comments_number");
		photo.isRated = json.getString("is_rated").equalsIgnoreCase("Y");
		return photo;
	}
	
	public String getType()
	{
		return "ALBUM";
	}

	/**
	 * Returns null while no photo is selected. Otherwise the array may be empty when the photo
	 * allows neither rates nor comments.
	 */
	public Button[] getButtons()
	{
		if(currentPhoto == null)
			return null;
		else
		{
			ArrayList<Button> btns = new ArrayList<DestinationItem.Button>();
			if(currentPhoto.allowRates)
				btns.add(likeButton);
			if(currentPhoto.allowComments)
				btns.add(commentButton);
			return btns.toArray(new Button[0]);
		}
	}

	public String getTextForButton(Button button)
	{
		String s;
		if(currentPhoto == null)
			return "";
		switch(button)
		{
		case LIKE:
			s = WCommon.getNumberStringValue(currentPhoto.ratesNumber);
			break;
		case COMMENT:
			s = WCommon.getNumberStringValue(currentPhoto.commentsNumber);
			break;
		default:
			s = "";
			break;
		}
		return s;
	}

	public boolean isButtonLightUp(Button button)
	{
		boolean result;
		switch(button)
		{
		case LIKE:
			result = currentPhoto != null && currentPhoto.isRated;
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	public void mainAreaClicked()
	{
		if(exploreListener != null && currentPhoto != null)
			exploreListener.showPhoto(currentPhoto.generatePhotoObject(ownerKey,forename,surname), albumName,
					currentPhoto.isRated, itemIndex, galleryIndex);
	}

	public DestinationItem buttonClickedAction(Button button)
	{
		if(currentPhoto != null)
		{
			switch(button)
			{
			case LIKE:
				// The owner cannot like their own photo. VIP owners get the rate bars, and other
				// owners get the upgrade prompt.
				if(WCommon.getLoggedMemberKey() == ownerKey)
				{
					if(WCommon.isLoggedMemberVIP())
					{
						if(exploreListener != null)
						{
							Bundle bundle = new Bundle();
							bundle.putInt("photo_key", currentPhoto.fileKey);
							bundle.putInt("photo_owner_key", ownerKey);
							bundle.putString("photo_url", currentPhoto.photoUrl);
							bundle.putString("owner_name", forename + " " + surname);
							bundle.putString("photo_note", currentPhoto.photoNote);
							exploreListener.showPhotoRateBars(bundle);
						}
					}
					else
					{
						if(exploreListener != null)
							exploreListener.displayVIPUpgradeDialog();
					}
				}
				else
				{
					boolean set;
					// Toggles the like locally before telling the listener. The count is clamped
					// so unliking never drives it below 0.
					if(currentPhoto.isRated)
					{
						set = false;
						currentPhoto.ratesNumber--;
						if(currentPhoto.ratesNumber < 0)
							currentPhoto.ratesNumber = 0;
					}
					else
					{
						set = true;
						currentPhoto.ratesNumber++;
					}
					currentPhoto.isRated = !currentPhoto.isRated;
					if(exploreListener != null)
						exploreListener.setLikeToPhoto(set, currentPhoto.generatePhotoObject(ownerKey,forename,surname));
				}
				break;
			case COMMENT:
				if(exploreListener != null)
					exploreListener.showPhotoComments(currentPhoto.generatePhotoObject(ownerKey,forename,surname), itemIndex);
				break;
			}
		}
		return this;
	}

	public void updateItem(DestinationItem.ItemUpdateType updateType, Bundle updateData)
	{
		// -1 when the key is absent, and then the update is ignored.
		int inGalleryIndex = updateData.getInt("update_item_album_index", -1);
		if(inGalleryIndex >= 0)
		{
			DestinationItem.AlbumPhoto gPhoto = galleryPhotos.get(inGalleryIndex);
			switch(updateType)
			{
			case LIKES_BUTTON:
				gPhoto.isRated = updateData.getBoolean("update_item_button_enabled");
				gPhoto.ratesNumber = updateData.getInt("update_item_button_value");
				break;
			case COMMENTS_BUTTON:
				gPhoto.commentsNumber = updateData.getInt("update_item_button_value");
				break;
			}
		}
	}

	public DestinationItem.AlbumPhoto getAlbumPhotoInPosition(int position)
	{
		return galleryPhotos.get(position);
	}
	
	/**
	 * galleryIndex always moves, but currentPhoto only changes for a real photo. Landing on the
	 * "more" slot keeps the previous photo selected.
	 */
	public void setCurrentAlbumPhotoPosition(int position)
	{
		galleryIndex = position;
		DestinationItem.AlbumPhoto aPhoto = getAlbumPhotoInPosition(position);
		if(aPhoto != null)
			currentPhoto = aPhoto;
	}
	
	public void showGalleryAlbum()
	{
		if(exploreListener != null)
		{
			// Opens the full album only when the last gallery entry is selected. With more than 5
			// photos that entry is the "more" slot.
			if(galleryIndex == galleryPhotos.size() - 1)
				exploreListener.showAlbum(ownerKey, albumKey, albumName);
		}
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
