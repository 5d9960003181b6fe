/*
 * Holds a destination's town and country details, coordinates, visit flags and a paged list of
 * DestinationItem entries, created through the nested Builder. The Builder supplies the defaults:
 * page 1, more data available, empty strings, NaN coordinates and a new empty list. The public
 * Builder constructor sets the names and urls, and createEmptyDestination keeps every default.
 * page and moreDataAvailable track how far the list has been loaded, and addListItem keeps each
 * item's index equal to its position.
 */
package com.torlarel.android.WaynMeetPeople.lib;

import java.io.Serializable;
import java.util.ArrayList;

public class Destination implements Serializable {
	
	private static final long serialVersionUID = 2101111304779827727L;	
	/**
	 * Public and not final, so any code can change the page size that every reader of this field
	 * sees.
	 */
	public static int PAGE_SIZE = 15;
	
	private int page;
	private boolean moreDataAvailable;
	
	private int townKey;
	private String townName;
	private String countryCode;
	private String countryName;
	private String imageUrl;
	private String flagUrl;
	
	private double lat;
	private double lon;
	
	private ArrayList<DestinationItem> list;
	
	private boolean hasBeen;
	private boolean wantToGo;
	
	private Destination(Builder builder) {
		page = builder.page;
		moreDataAvailable = builder.moreDataAvailable;
		
		townKey = builder.townKey;
		townName = builder.townName;
		countryName = builder.countryName;
		countryCode = builder.countryCode;
		imageUrl = builder.imageUrl;
		flagUrl = builder.flagUrl;
		
		lat = builder.lat;
		lon = builder.lon;
		
		list = builder.list;
		
		hasBeen = builder.hasBeen;
		wantToGo = builder.wantToGo;
	}

	/**
	 * The copy goes through a new Builder, so it gets page 1, more data available and a new empty
	 * list; names, urls, coordinates and both flags are carried over.
	 */
	public Destination copyWithoutList(){
		Builder builder = new Builder(this.townKey,
		this.townName,
		this.countryCode,
		this.countryName,
		this.imageUrl,
		this.flagUrl);

		builder.coordinates(this.lat, this.lon)
			   .hasBeen(this.hasBeen)
			   .wantToGo(this.wantToGo);
		
		return builder.build();
	}
	
	public void setHasBeen(boolean been){
		hasBeen = been;
	}
	
	public boolean hasBeen(){
		return hasBeen;
	}
	
	public void setWantToGo(boolean wantToGo){
		this.wantToGo = wantToGo;
	}
	
	public boolean wantToGo(){
		return wantToGo;
	}
	
	/**
	 * Boxes the stored double; when coordinates were never set the value is NaN, not null.
	 */
	public Double getLat() {
		return lat;
	}

	public Double getLon() {
		return lon;
	}
	
	/**
	 * Prefers the image url and falls back to the flag url when the image url is null or empty.
	 */
	public String getIconUrl() {
		if (imageUrl != null && imageUrl.length() > 0){
			return imageUrl;
		}
		return flagUrl;
	}
	
	public String getTitleIconUrl(){
		return flagUrl;
	}
	
	/**
	 * Example: town "Rome" and country "Italy" give "Rome, Italy"; a null or empty town gives just
	 * "Italy".
	 */
	public String getDestinationString(){
		StringBuffer destination = new StringBuffer();
		if (townName != null && townName.length() > 0){
			destination.append(townName).append(", ");
		}
		destination.append(countryName);
		return destination.toString();
	}
	
	public String getTitleString(){
		if (townName != null && townName.length() > 0){
			return WCommon.generateExploreTitle("", townName, countryCode);
		}else {
			return countryName;
		}
	}

	public int getTownKey() {
		return townKey;
	}

	public String getTownName() {
		return townName;
	}

	public String getCountryName() {
		return countryName;
	}

	public String getCountryCode() {
		return countryCode;
	}
	
	/**
	 * Return arrayList with entries, but arrayList returned is
	 * direct reference. When modifing list remember to setup right
	 * index!
	 */
	public ArrayList<DestinationItem> getList(){
		return list;
	}
	
	public void clearList(){
		list.clear();
	}
	
	public void addListItem(DestinationItem item){
		// The index is the size before adding, so it equals the item's position; a list of 3 gives
		// the new item index 3.
		item.setItemIndex(list.size());
		list.add(item);
	}
	
	public DestinationItem getListItem(int position){
		return list.get(position); 
	}

	/**
	 * Method used to set up list index
	 * to make item searching/indexing easier;
	 */
	public void setupListItemIndexes(){
		// Needed after the list is edited through getList, because insertions or removals there
		// leave items holding old positions.
		int s = list.size();
		for (int i = 0; i < s; i++) {
			DestinationItem item = list.get(i);
			item.setItemIndex(i);
		}
	}
	
	public boolean isListEmpty(){
		return list.size() > 0 ? false : true;
	}
	
	public void incrementPage(){
		page++;
	}
	
	public void decrementPage(){
		page--;
	}
	
	public int getPage(){
		return page;
	}
	
	public void setMoreDataAvailable(boolean available){
		moreDataAvailable = available;
	}
	
	public boolean isMoreDataAvailable(){
		return moreDataAvailable;
	}
	
	public static class Builder {
		private int page;
		private boolean moreDataAvailable;
		
		private int townKey;
		private String townName;
		private String countryCode;
		private String countryName;
		private String imageUrl;
		private String flagUrl;
		
		private double lat;
		private double lon;
		
		private ArrayList<DestinationItem> list;

		private boolean hasBeen;
		private boolean wantToGo;
		
		/**
		 * Defaults for both ways of building: page 1, more data available, empty strings, NaN
		 * coordinates meaning none were set, and a new empty list.
		 */
		private Builder(){
			page = 1;
			moreDataAvailable = true;
			
			townKey = 0;
			townName = "";
			countryCode = "";
			countryName = "";
			imageUrl = "";
			flagUrl = "";
			
			lat = Double.NaN;
			lon = Double.NaN;
			
			list = new ArrayList<DestinationItem>();
			
			hasBeen = false;
			wantToGo = false;
		}
		
		public Builder(int townKey, String townName, String countryCode, String countryName,
				   String iconUrl, String titleIconUrl){
			this();
			this.townKey = townKey;
			this.townName = townName;
			this.countryCode = countryCode;
			this.countryName = countryName;
			this.imageUrl = iconUrl;
			this.flagUrl = titleIconUrl;
		}
		
		/**
		 * Keeps every default, giving a destination with key 0, empty names and no coordinates.
		 */
		public static Destination createEmptyDestination(){
			return (new Builder()).build();
		}
		
		public Builder coordinates(double lat, double lon){
			this.lat = lat;
			this.lon = lon;
			return this;
		}
		
		/**
		 * Stores the given list itself, so the built Destination shares it with the caller.
		 */
		public Builder dataList(ArrayList<DestinationItem> list){
			this.list = list;
			return this;
		}
		
		public Builder hasBeen(boolean been){
			hasBeen = been;
			return this;
		}
		
		public Builder wantToGo(boolean wantToGo){
			this.wantToGo = wantToGo;
			return this;
		}
		
		public Destination build(){
			return new Destination(this);
		}
	}
}
