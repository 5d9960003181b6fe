/*
 * Base type for entries listed under a destination, each named by one of the TYPE_ strings and
 * shown with a set of Buttons. Subclasses supply their type, buttons, button texts, lit state,
 * click actions and update handling, and parse their own fields in initializeFromJSONObject.
 * initializeFromJson calls that method after reading member_key and entry_key from the first
 * "params" object. buttonClicked checks a click against allowedButtons before handing it to
 * buttonClickedAction, and user actions leave the item through the DestinationItemListener given
 * by setListener.
 */
package com.torlarel.android.WaynMeetPeople.lib;

import android.os.Bundle;
import android.view.View;

import com.torlarel.android.WaynMeetPeople.R;
import com.torlarel.android.ui.WallWidget;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DestinationItem implements WallWidget.WallWidgetListener {

	/**
	 * Listener for clicking elements of items in list.
	 */
	public interface DestinationItemListener {
		public void displayVIPUpgradeDialog();
		public void showProfile(int memberKey);
		public void showDestinationDetails(int townKey, String townName, String countryName, String countryCode, String classCode, String flagUrl, String parentClassCode);
		public void showPlaceDetails(int placeKey, String placeName, String townName, String countryName, String countryCode, String classCode, String parentClassCode);
		public void setBeenOnDestination(boolean set, int townKey, String townName);
		public void setBeenOnPlace(boolean set, int placeKey, String placeName);
		public void setWantToGoOnDestination(boolean set, int townKey, String townName);
		public void setWantToGoOnPlace(boolean set, int placeKey, String placeName);
		public void setLikeToPhoto(boolean set, Photo photo);
		public void setLikeTip(boolean set, int entryKey);
		public void setFollowQuestion(boolean set, int entryKey);
		public void showPhoto(Photo photo, String photoCaption, boolean allowRates, int ratesCount, int ratesAverageMark);
		public void showPhotoRateBars(Bundle bundle);
		public void showAlbum(int memberKey, int albumKey, String albumName);
		public void refreshView(View view);
		public void showMap(Double lat, Double lon, int townKey);
		public void showPhotoComments(Photo photo, int commentsNumber);
		public void showQuestionAnswer(int entryKey, String question, String description, String date, String username, int answersNumber, String deletionState);
		public void showTipComments(int entryKey, String tipName, String tip, String date, String username, int commentsCount, String deletionState);
		public void showQuestionDetails(int questionMemberKey, int questionKey, String question, String description, String username, String date, String profilePic, int answersNumber, int commentsNumber, String deletionState, boolean comment, int itemIndex);
		public void showTipDetails(int tipMemberKey, int tipKey, 
				String username, String date, 
				String tipName, String tipDescription, String profilePic, 
				int commentsCount, int likesNumber, String deletionState, boolean postExpired, int itemIndex);
	}
	
	public static final String TYPE_TIP = "TIP";
    public static final String TYPE_QUESTION = "QUESTION";
    public static final String TYPE_PHOTO = "PHOTO";
    public static final String TYPE_PEOPLE = "PEOPLE";
    public static final String TYPE_DESTINATION = "DESTINATION";
    public static final String TYPE_PLACE = "PLACE";
    public static final String TYPE_ALBUM = "ALBUM";
    
    public static final int GALLERY_THUMBNAILS_NUMBER = 5;
    
    /**
     * Buttons shown on an item, with their normal and enabled images.
     */
    public enum Button {
    	/**
    	 * Each constant pairs the image for the normal state with the one for the lit state;
    	 * COMMENT and ANSWER use the same image for both, so their look does not change when lit.
    	 */
    	LIKE (R.drawable.feed_button_like_normal,R.drawable.feed_button_like_enabled), 
    	FOLLOW (R.drawable.feed_button_follow_normal,R.drawable.feed_button_follow_enabled), 
    	COMMENT (R.drawable.feed_button_comment,R.drawable.feed_button_comment), 
    	ANSWER (R.drawable.feed_button_comment,R.drawable.feed_button_comment), 
    	BEEN (R.drawable.feed_button_been_normal,R.drawable.feed_button_been_enabled), 
    	WANT_TO_GO (R.drawable.feed_button_want_normal,R.drawable.feed_button_want_enabled);
    	
    	private Button(int imageResourceId, int enabledImageResourceId) {
			this.imageResourceId = imageResourceId;
			this.enabledImageResourceId = enabledImageResourceId;
		}
    	private int imageResourceId;
    	private int enabledImageResourceId;
    	
    	/**
    	 * Enum constants are single shared instances, so a value set here is seen by every item
    	 * that uses the same Button.
    	 */
    	private int buttonResourceId;
		public int getImageResourceId() {
			return imageResourceId;
		}
		public int getEnabledImageResourceId() {
			return enabledImageResourceId;
		}
		public void setButtonResourceId(int buttonResourceId) {
			this.buttonResourceId = buttonResourceId;
		}
		public int getButtonResourceId() {
			return buttonResourceId;
		}
    }
    
    /**
     * Update item actions.
     */
    public enum ItemUpdateType {
    	/**
    	 * Passed to updateItem along with a Bundle keyed by the UPDATE_ constants below.
    	 */
    	LIKES_BUTTON,
    	COMMENTS_BUTTON,
    }
    
    /**
     * Keys for bundle with update information.
     */
    public static final String UPDATE_BUTTON_ENABLED = "update_item_button_enabled";
    public static final String UPDATE_ALBUM_INDEX = "update_item_album_index";
    public static final String UPDATE_BUTTON_VALUE = "update_item_button_value";
    
    /**
     * Receives the item's click actions; null until setListener is called.
     */
    protected DestinationItemListener exploreListener;
    protected ArrayList<AlbumPhoto> galleryPhotos;
    protected ArrayList<Button> allowedButtons;
    protected String iconUrl;
    protected String mainAreaImageUrl;
    protected String mainAreaTopText;
    protected String description;
    protected String date;
    protected int memberKey;
    protected int entryKey;
    protected String name;
    protected String wallTownName;
    protected String wallCountryName;
    private String destinationName;
    protected String flagUrl;
    protected int galleryIndex;
    protected Double lat;
    protected Double lon;
    /**
     * Position in the owning Destination's list, assigned by Destination.addListItem and
     * setupListItemIndexes.
     */
    protected int itemIndex;
    
    public DestinationItem(){
    	itemIndex = -1; // -1 means no index assigned yet
    }
    
    public void setListener(DestinationItemListener listener){
    	this.exploreListener = listener;
    }
    
    public void setAllowedButtons(ArrayList<Button> allowed){
    	this.allowedButtons = allowed;
    }
    
    public void setWallTownAndCountryName(String townName, String countryName){
    	this.wallTownName= townName;
    	this.wallCountryName = countryName;
    }
    
    protected String destinationName(){
    	// Built on the first call and cached. setWallTownAndCountryName must run first because the
    	// town length is read here, and later calls to it leave the cached name unchanged.
    	// Example: "Lisbon" and "Portugal" give "Lisbon, Portugal", and an empty town gives
    	// "Portugal".
    	if (destinationName == null){
    		StringBuffer destinationNameBuffer = new StringBuffer();
        	if (wallTownName.length() > 0) destinationNameBuffer.append(wallTownName).append(", ");
        	destinationNameBuffer.append(wallCountryName);
        	destinationName = destinationNameBuffer.toString();
    	}
    	return destinationName;
    }
    
    /**
     * Update list item.
     * @param updateType
     */
    public abstract void updateItem(ItemUpdateType updateType, Bundle updateData);

    /**
     * Runs the button action when no allowed buttons are set or the button is allowed;
     * otherwise returns this item unchanged.
     * @param button
     */
    public DestinationItem buttonClicked(Button button){
    	if (allowedButtons == null){
    		return buttonClickedAction(button);
    	}else if(allowedButtons.contains(button)){
    		return buttonClickedAction(button);
    	}
    	return this;
    }
    
    public abstract DestinationItem buttonClickedAction(Button button);
    
    
    public abstract boolean isButtonLightUp(Button button);
    /**
     * Uses OPENApi return data to initialize data
     * using base class.
     * @param data
     */
    public void initializeFromJson(JSONObject data) throws JSONException {
    	// getJSONArray throws JSONException when "params" is missing or not an array, so parsing
    	// goes on only with a present, non-empty array, and only its first element is read.
    	JSONArray array = data.getJSONArray("params");
    	if(array.length() < 1){
    		throw new JSONException("Type " + getType() + " params array does not contain objects.");
    	}
    	JSONObject objectData = array.getJSONObject(0);
    	// Missing or non-numeric keys become 0 instead of failing; both are set before the
    	// subclass parses the same object, so its initializeFromJSONObject can read them.
    	memberKey = objectData.optInt("member_key", 0);
    	entryKey = objectData.optInt("entry_key", 0);
    	initializeFromJSONObject(objectData);
    }
    
    protected abstract void initializeFromJSONObject(JSONObject data) throws JSONException; 
    
    public void setItemIndex(int itemIndex) {
		this.itemIndex = itemIndex;
	}
    public int getItemIndex(){
    	return itemIndex;
    }
    
    public abstract String getType();
    
    public abstract Button[] getButtons();

    public String getIconUrl(){
    	return iconUrl;
    }
	
	public String getMainAreaImageUrl(){
		return mainAreaImageUrl;
	}
	
	public boolean isMainAreaPictureCroppedOnTop(){
		return false;
	}
	
	public abstract String getTextForButton(Button button);
	
	public String getMainAreaText(){
		return mainAreaTopText;
	}
	
	public String getName(){
		return name;
	}
	
	public String getDescription(){
		return description;
	}
	
    public String getDate(){
    	return date;
    }
    
    /**
     * galleryPhotos stays null unless a subclass fills it, and null marks the gallery as absent.
     */
    public boolean isGalleryAvailable(){
    	return galleryPhotos != null;
    }
    
    /**
     * 
     * @return null if gallery not available. Use isGalleryAvailble to check.
     */
    public ArrayList<AlbumPhoto> getGalleryPhotos(){
    	return galleryPhotos;
    }
    
    /**
     * Default hooks: no album photo here, and the two gallery methods below do nothing until a
     * subclass with a gallery overrides them.
     */
    public AlbumPhoto getAlbumPhotoInPosition(int position){return null;}
	
	public Double getLat(){
		return lat;
	}
	
	public Double getLon(){
		return lon;
	}
	
	public void showGalleryAlbum(){}
	
	public void setCurrentAlbumPhotoPosition(int position){}

	/**
	 * Album Data holding object.
	 */
	public static class AlbumPhoto {
		/**
		 * Plain data for one gallery photo, turned into a Photo on demand by generatePhotoObject.
		 */
		public String photoUrl;
		public String thumbUrl;
    	public int fileKey;
    	public int commentsNumber;
    	public int ratesNumber;
    	public boolean allowComments;
    	public boolean allowRates;
    	public boolean isRated;
    	public String photoNote;
    	
    	/**
    	 * The owner's key and names come from the caller, since this object keeps only the photo's
    	 * own fields; both allow flags become the "Y" or "N" strings that Photo takes.
    	 */
    	public Photo generatePhotoObject(int ownerMemberKey, String ownerName, String ownerSurname){
    		return new Photo(
    				fileKey, 
    				photoUrl, 
    				thumbUrl, 
    				ownerMemberKey, 
    				ownerName, 
    				ownerSurname, 
    				photoNote, 
    				generateAllowString(allowComments), 
    				commentsNumber, 
    				ratesNumber, 
    				generateAllowString(allowRates), 
    				isRated);
    	}
    	private String generateAllowString(boolean allow){
    		return allow ? "Y" : "N";
    	}
	}
}
