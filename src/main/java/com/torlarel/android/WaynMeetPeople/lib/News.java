/*
 * Fetches one page of a member's news feed through OpenApiReader and turns the JSON response into
 * NewsItem objects. Each value class (NewsMember, NewsData, NewsLocation, NewsItem) is filled from
 * a matching builder whose private fields parseNews writes directly, which the enclosing class is
 * allowed to do. getNewsList builds the request parameters, calls the reader, then hands the raw
 * response to parseNews. parseNews keeps only entries whose news type and subtype are both on a
 * fixed list, and sets TotalRecordCount as a side effect. The inner classes are non-static, so
 * each instance is tied to a News object.
 */
package com.torlarel.android.WaynMeetPeople.lib;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class News
{
	/**
	 * Sent as member_key in every feed request; fixed at construction.
	 */
	private int                   _member_key;
	private OpenApiReader         _api;
	/**
	 * Replaced on each getNewsList call, so it holds only the most recent page.
	 */
	private ArrayList<NewsItem>   newsList;
	
	/**
	 * Set by parseNews from the server's count, and only when the response is OK. It can exceed
	 * the list size because filtered entries are dropped.
	 */
	public int TotalRecordCount;

	// =======================================================================

	public class NewsMemberBuilder
	{
		/**
		 * Builder fields are written by parseNews and copied once by the NewsMember constructor.
		 */
		private int member_key; 
		private String member_forename;
		private String member_surname;
		private String member_sex;
		private String profile_photo_url;
	}

	public final class NewsMember
	{
		private int _news_member_key;
		private String _news_member_forename;
		private String _news_member_surname;
		private String _news_member_sex;
		private String _news_member_profile_photo_url;
		
		public int member_key()
		{
			return _news_member_key;
		}

		public String forename()
		{
			return _news_member_forename;
		}
		
		public String surname()
		{
			return _news_member_surname;
		}

		public String fullName()
		{
			// String.valueOf and StringBuilder.append both render a null name as "null". Example:
			// forename "Ann" and surname "Lee" give "Ann Lee".
			return (new StringBuilder(String.valueOf(_news_member_forename)).append(" ").append(_news_member_surname).toString());
		}

		public String sex()
		{
			return _news_member_sex;
		}
		
		public String profilePhotoUrl()
		{
			return _news_member_profile_photo_url;
		}
		
		/**
		 * Copies each field, so later writes to the builder do not change this member.
		 */
		public NewsMember(NewsMemberBuilder newsMember)
		{
			_news_member_key = newsMember.member_key;
			_news_member_forename = newsMember.member_forename;
			_news_member_surname = newsMember.member_surname;
			_news_member_sex = newsMember.member_sex;
			_news_member_profile_photo_url = newsMember.profile_photo_url;
		}
	}	// class NewsMember

	// =======================================================================
	
	public class NewsDataBuilder
	{
		private int news_key; 
		private String news_type;
		private String news_subtype;
		private String news_date;
		private String news_info;
		private String news_custom_text;
		private int album_key;
		/**
		 * Stays null when the entry has no photo with a non-empty URL.
		 */
		private ArrayList<Photo> photosList;
		private int likes_number;
		private int comments_number;
		private boolean is_liked;
	}

	public final class NewsData
	{
		private int _news_key;
		private String _news_type;
		private String _news_subtype;
		private String _news_date;
		private String _news_custom_text;
		private String _news_info;
		private int _album_key;
		private ArrayList<Photo> _photosList;
		private int _likes_number;
		private int _comments_number;
		private boolean _is_liked;
		
		public int newsKey()
		{
			return _news_key;
		}
		
		public String newsType()
		{
			return _news_type;
		}

		public String newsSubType()
		{
			return _news_subtype;
		}
		
		public String newsDate()
		{
			return _news_date;
		}

		public String newsCustomText()
		{
			return _news_custom_text;
		}

		public String newsInfo()
		{
			return _news_info;
		}

		public int albumKey()
		{
			return _album_key;
		}

		public ArrayList<Photo> photosList()
		{
			return _photosList;
		}

		public int likesNumber()
		{
			return _likes_number;
		}

		public void incrementLikesNumber()
		{
			_likes_number++;
		}

		public void decrementLikesNumber()
		{
			_likes_number--;

			// Clamps at zero, so a count of 0 stays 0 after a decrement instead of becoming -1.
			if(_likes_number < 0)
			{
				_likes_number = 0;
			}
		}

		public void setLikesNumber(int likesNumber)
		{
			_likes_number = likesNumber;
		}

		public int commentsNumber()
		{
			return _comments_number;
		}

		public void setCommentsNumber(int commentsNumber)
		{
			_comments_number = commentsNumber;
		}

		public boolean isLiked()
		{
			return _is_liked;
		}

		public void setLiked(boolean isLiked)
		{
			_is_liked =  isLiked;
		}


		/**
		 * The photo list is shared by reference with the builder, not copied.
		 */
		public NewsData(NewsDataBuilder newsData)
		{
			_news_key = newsData.news_key;
			_news_type = newsData.news_type;
			_news_subtype = newsData.news_subtype;
			_news_date = newsData.news_date;
			_news_custom_text = newsData.news_custom_text;
			_news_info = newsData.news_info;
			_album_key = newsData.album_key;
			_photosList = newsData.photosList;
			_likes_number = newsData.likes_number;
			_comments_number = newsData.comments_number;
			_is_liked = newsData.is_liked;
		}
	}	// class NewsData

	// =======================================================================
	
	public class NewsLocationBuilder
	{
		private int town_key;
		private String town_name;
		private String country_code;
		private String country_name;
		private int place_key;
		private String place_name;
		private double lat;
		private double lon;
		private String image_url;
		/**
		 * Both flags stay false unless the location object holds "Y" (any case).
		 */
		private boolean has_been;
		private boolean want_to_go;
	}


	public final class NewsLocation
	{
		private int _town_key;
		private String _town_name;
		private String _country_code;
		private String _country_name;
		private int _place_key;
		private String _place_name;
		private double _lat;
		private double _lon;
		private String _image_url;
		private boolean _has_been;
		private boolean _want_to_go;

		public int townKey()
		{
			return _town_key;
		}
		
		public String townName()
		{
			return _town_name;
		}

		public String countryCode()
		{
			return _country_code;
		}
		
		public String countryName()
		{
			return _country_name;
		}

		public int placeKey()
		{
			return _place_key;
		}

		public String placeName()
		{
			return _place_name;
		}

		public double getLat()
		{
			return _lat;
		}

		public double getLon()
		{
			return _lon;
		}

		public String imageUrl()
		{
			return _image_url;
		}
		
		public boolean hasBeen()
		{
			return _has_been;
		}
		
		/**
		 * The setters let callers change the flags locally after parsing.
		 */
		public void setBeen(boolean isTrue)
		{
			_has_been = isTrue;
		}
		
		public boolean wantToGo()
		{
			return _want_to_go;
		}
		
		public void setWantToGo(boolean isTrue)
		{
			_want_to_go = isTrue;
		}

		public NewsLocation(NewsLocationBuilder location)
		{
			_town_key = location.town_key;
			_town_name = location.town_name;
			_country_code = location.country_code;
			_country_name = location.country_name;
			_place_key = location.place_key;
			_place_name = location.place_name;
			_lat = location.lat;
			_lon = location.lon;
			_image_url = location.image_url;
			_has_been = location.has_been;
			_want_to_go = location.want_to_go;
		}
	}	// class NewsLocation

	// =======================================================================
	
	public class NewsBuilder
	{
		private NewsMember member;
		private NewsData news_data;
		/**
		 * Left null when no action member parsed successfully, never an empty list.
		 */
		private ArrayList<NewsMember> action_members;
		private NewsLocation location;
		/**
		 * Raw JSON text of the first params object, or "" when it could not be read.
		 */
		private String params;
	}

	public final class NewsItem
	{
		private NewsMember member;
		private ArrayList<NewsMember> action_members;
		private NewsData newsData;
		private NewsLocation location;
		private String params;
		
		public NewsMember getMember()
		{
			return member;
		}

		public ArrayList<NewsMember> getActionMembers()
		{
			return action_members;
		}

		public NewsData getData()
		{
			return newsData;
		}

		public NewsLocation getLocation()
		{
			return location;
		}

		public String getParams()
		{
			return params;
		}

		public NewsItem(NewsBuilder news)
		{
			member = news.member;
			action_members = news.action_members;
			newsData = news.news_data;
			location = news.location;
			params = news.params;
		}
	}	// class NewsItem

	// =======================================================================

	public News(int member_key, OpenApiReader api)
	{
		// Only stores its arguments; no request is made until getNewsList is called.
		_api = api;
		_member_key = member_key;
		
	}
	

	/**
	 * page and page_size are sent as decimal strings. with_tq is always "1" and the call uses
	 * MEMBER access with a null final argument.
	 */
	public ArrayList<NewsItem> getNewsList(int page_size, int page)
	{
		String apiResponse;
		newsList = new ArrayList<NewsItem>();
		Hashtable <String, String> params = new Hashtable <String, String>();
		params.put ("member_key", String.valueOf(_member_key));
		params.put ("with_tq", "1");
		params.put ("page", String.valueOf(page));
		params.put ("pageSize", String.valueOf(page_size));
		apiResponse = _api.createSnapshot ("MemberGetNews", 
								OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER, 
								params, 
    							null);
		// parseNews never returns null, so callers always get a list, possibly empty.
		newsList = parseNews (apiResponse);
		
		return newsList;
	}

	/**
	 * Returns an empty list when the response is not OK or has no result array. A JSONException
	 * inside the loop ends parsing but keeps the items already added.
	 */
	public ArrayList<NewsItem> parseNews(String apiResponse)
	{
		ArrayList <NewsItem> list = new ArrayList <NewsItem> ();
		
		try
		{
			if(_api.isJSONResponseOK(apiResponse))
			{
				TotalRecordCount = _api.getJSONResponseCount (apiResponse);
				JSONArray jRSArray = _api.getJSONArrayFromRS (apiResponse);
				if (jRSArray != null)
				{
					
					for(int i = 0; i < jRSArray.length(); i++)
					{
						// main object
						NewsBuilder item = new NewsBuilder ();
						
						// sub-objects
		    			NewsMemberBuilder	itemMember =  null;
		    			NewsDataBuilder itemNewsData = null;
		    			NewsLocationBuilder itemLocation = null;
		    			JSONObject mainRsObject = jRSArray.getJSONObject(i);
		    			JSONObject subRsObject;
		    			boolean parseIt = false;

						itemMember =  new NewsMemberBuilder ();
						itemNewsData = new NewsDataBuilder ();
						itemLocation = new NewsLocationBuilder ();
						
						// The news array and its first object are required. If either is missing,
						// the JSONException stops the whole parse, not just this entry.
						subRsObject = mainRsObject.getJSONArray("news").getJSONObject(0); 
						if (subRsObject != null)
						{
							String newsType = subRsObject.getString("news_type");
							String newsSubType = subRsObject.getString("news_subtype");

							// Both tests are case-insensitive and both must pass. Example: type
							// "photos" with subtype "New Album" is kept, but type "PHOTOS" with
							// subtype "other" is skipped.
							if (	(newsType.equalsIgnoreCase ("PHOTOS") || 
									 newsType.equalsIgnoreCase ("FRIENDS") || 
									 newsType.equalsIgnoreCase ("MEMBER_ENTRIES") || 
									 newsType.equalsIgnoreCase ("TRIPS")) && 
									(newsSubType.equalsIgnoreCase ("added comment & rating") || 
									 newsSubType.equalsIgnoreCase ("received comment & rating") || 
									 newsSubType.equalsIgnoreCase ("general photo") || 
									 newsSubType.equalsIgnoreCase ("edit notes") || 
									 newsSubType.equalsIgnoreCase ("new album") || 
									 newsSubType.equalsIgnoreCase ("edit album notes") || 
									 newsSubType.equalsIgnoreCase ("profile comment") || 
									 newsSubType.equalsIgnoreCase ("linked") || 
									 newsSubType.equalsIgnoreCase ("most popular") ||
									 newsSubType.equalsIgnoreCase ("latest") ||
									 newsSubType.equalsIgnoreCase ("T") ||
									 newsSubType.equalsIgnoreCase ("Q") ||
									 newsSubType.equalsIgnoreCase ("been there") ||
									 newsSubType.equalsIgnoreCase ("is now") ||
									 newsSubType.equalsIgnoreCase ("want go there")))
							{
								parseIt = true;
							}

							if(parseIt)
							{
								// news_key falls back to 0, but news_date, news_info,
								// news_custom_text and album_key are required. A missing one
								// throws and ends parsing of the whole response.
								itemNewsData.news_key = subRsObject.optInt("news_key", 0);
								itemNewsData.news_type = newsType;
								itemNewsData.news_subtype = newsSubType;

								itemNewsData.news_date = subRsObject.getString("news_date");
								
								itemNewsData.news_info = subRsObject.getString("news_info");
								itemNewsData.news_custom_text = subRsObject.getString("news_custom_text");
								itemNewsData.album_key = subRsObject.getInt("album_key");
								// If the params array is missing or empty, params becomes "". The
								// counts then stay 0 and is_liked stays false.
								try
								{
									JSONObject params = subRsObject.getJSONArray("params").getJSONObject(0);
									item.params = params.toString();
									itemNewsData.likes_number = params.optInt("likes_number", 0);
									itemNewsData.comments_number = params.optInt("comments_number", 0);
									// Only "Y" or "y" marks the news as liked; a missing key reads
									// as "N".
									String liked = params.optString("is_liked", "N");
									itemNewsData.is_liked = liked.equalsIgnoreCase("Y");
								}
								catch(Exception e)
								{
									item.params = "";
								}								
							}
						}

						if(parseIt)
						{
							// The member array is required in the same way as news, and a missing
							// one ends the parse.
							subRsObject = mainRsObject.getJSONArray("member").getJSONObject(0); 
							if (subRsObject != null)
							{
								itemMember.member_key = subRsObject.getInt("member_key");
								itemMember.member_forename = subRsObject.getString("member_forename");
								itemMember.member_surname = subRsObject.getString("member_surname");
								itemMember.member_sex = subRsObject.getString("member_sex");
								itemMember.profile_photo_url = subRsObject.getString("member_profile_photo");
							}
							item.member = new NewsMember (itemMember);

							// action_members
							JSONArray tmpRSArray = null;
							// action_members is optional, so a missing array just leaves
							// tmpRSArray null.
							try
							{
								tmpRSArray = mainRsObject.getJSONArray("action_members");
							}
							catch(Exception e)
							{
							}
							ArrayList <NewsMember> tmpMembersList = new ArrayList <NewsMember> ();
							if (tmpRSArray != null)
							{
								for(int j = 0; j < tmpRSArray.length(); j++)
								{
									subRsObject = tmpRSArray.getJSONObject(j); 
									if (subRsObject != null)
									{
										try
										{
											// Entries with member_key 0 or below are skipped, as
											// is any entry missing a field, because its exception
											// is swallowed.
											if(subRsObject.getInt("member_key") > 0)
											{
												NewsMemberBuilder	itemMember1 = new NewsMemberBuilder ();
												itemMember1.member_key = subRsObject.getInt("member_key");
												itemMember1.member_forename = subRsObject.getString("member_forename");
												itemMember1.member_surname = subRsObject.getString("member_surname");
												itemMember1.member_sex = subRsObject.getString("member_sex");
												itemMember1.profile_photo_url = subRsObject.getString("member_profile_photo");
												tmpMembersList.add(new NewsMember (itemMember1));
											}
										}
										catch(Exception e)
										{
										}
									}
								}
							}
							// Assigned only when non-empty, so getActionMembers returns null
							// rather than an empty list.
							if(tmpMembersList.size() > 0)
							{
								item.action_members =  tmpMembersList;
							}
							
							// photos
							tmpRSArray = null;
							try
							{
								// Photos are read from the same first news object. A missing
								// photos array is not an error.
								tmpRSArray = mainRsObject.getJSONArray("news").getJSONObject(0).getJSONArray("photos");
							}
							catch(Exception e)
							{
							}
							ArrayList <Photo> tmpPhotosList = new ArrayList <Photo> ();
							if (tmpRSArray != null)
							{
								for(int j = 0; j < tmpRSArray.length(); j++)
								{
									subRsObject = tmpRSArray.getJSONObject(j); 
									if (subRsObject != null)
									{
										try
										{
											// A photo is kept only if photo_url is non-empty and
											// every listed field is present. Otherwise the catch
											// drops that one photo.
											if(subRsObject.getString("photo_url").length() > 0)
											{
												tmpPhotosList.add(new Photo (
														subRsObject.getInt("file_key"),
														subRsObject.getString("photo_url"),
														subRsObject.getString("thumb_url"),
														subRsObject.getInt("owner_key"), 
														subRsObject.getString("owner_forename"),
														subRsObject.getString("owner_surname"),
														subRsObject.getString("photo_note"),
														subRsObject.getString("allow_comments"),
														subRsObject.getInt("comments_number"), 
														subRsObject.getInt("rates_number"),
														subRsObject.getString("allow_rates"), 
														subRsObject.getString("is_rated").equalsIgnoreCase("Y")));
											}
										}
										catch(Exception e)
										{
										}
									}
								}
							}
							if(tmpPhotosList.size() > 0)
							{
								itemNewsData.photosList = tmpPhotosList;
							}

							// location
							if(mainRsObject.getJSONArray("news").getJSONObject(0).optJSONArray("location") != null)
								subRsObject = mainRsObject.getJSONArray("news").getJSONObject(0).getJSONArray("location").optJSONObject(0);
							else
								subRsObject = null;
							if (subRsObject != null)
							{
								// Fields are set in order, so a missing field keeps the ones
								// already set and leaves the rest at defaults. Example: with
								// country_code missing, town_key and town_name are set while
								// place_key stays 0 and lat stays 0.0.
								try
								{
									itemLocation.town_key = subRsObject.getInt("town_key");
									itemLocation.town_name = subRsObject.getString("town_name");
									itemLocation.country_code = subRsObject.getString("country_code");
									itemLocation.country_name = subRsObject.getString("country_name");
									itemLocation.place_key = subRsObject.getInt("place_key");
									itemLocation.place_name = subRsObject.getString("place_name");
									itemLocation.lat = subRsObject.getDouble("lat");
									itemLocation.lon = subRsObject.getDouble("lon");
									itemLocation.image_url = subRsObject.getString("image_url");

									String hasBeen = subRsObject.optString("has_been", "N");
									if (hasBeen.equalsIgnoreCase ("Y"))
										itemLocation.has_been = true;
									else
										itemLocation.has_been = false;

									String wantToGo = subRsObject.optString("want_to_go", "N");
									if (wantToGo.equalsIgnoreCase ("Y"))
										itemLocation.want_to_go = true;
									else
										itemLocation.want_to_go = false;
								}
								catch(Exception e)
								{
								}
							}
							
							// A NewsLocation is always created, even with no location data, so
							// getLocation is never null for a parsed item.
							item.location = new NewsLocation (itemLocation);
							item.news_data = new NewsData (itemNewsData);
							list.add(new NewsItem (item));
						}
					}
				}
			}
		} 
		catch (JSONException e)
		{
			// The exception is only printed, and the caller receives whatever was parsed before
			// it.
			e.printStackTrace();
		}
		

		return list;
	}
	
}
