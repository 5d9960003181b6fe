/*
 * Wraps one member's data, identified by a key, and sends member actions to the API through a
 * shared OpenApiReader. The constructor stores the key and, if asked, fetches MemberGetInfo and
 * parses it into the MemberData that the getters read. Friend, entry and contact-list calls reuse
 * the stored key, so it needs to be set to a real member before they are used.
 */
package com.torlarel.android.WaynMeetPeople.lib;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Member {

	/**
	 * Fixed negative result codes for registration failures, one per kind, in consecutive order.
	 */
	public static class RegErrors {
		public static final int EMAIL_IN_USE=				-2147217294;
		public static final int EMAIL_BLOCKED=			-2147217293;
		public static final int EMAIL_INVALID=			-2147217292;
		public static final int NO_LOCATION=				-2147217291;
		public static final int OTHER=						-2147217290;
		public static final int OVER18=					-2147217289;
		public static final int SUSP=						-2147217288;
	}
	
	private ContactList _contacts;
	private OpenApiReader _api;

	private MemberData member;

	
	/**
	 * Hands out a new MemberData built from the held one rather than the held instance itself.
	 */
	public MemberData getMemberDataClone()
	{
		return new MemberData(this.member);
	}

	public boolean isVIP()
	{
		return member.isVIP();
	}
	
	public String getProfilePhotoThumb()
	{
		return member.getProfilePhotoThumb();
	}
	
	public int getProfilePhotoKey()
	{
		return member.getProfilePhotoKey();
	}
	
	public Date getUpgradeDate()
	{
		return member.getUpgradeDate();
	}
	
	public String getForename()
	{
		return member.getForename();
	}
	
	public String getSurname()
	{
		return member.getSurname();
	}
		
	public String getTown()
	{
		return member.getTown();
	}
		
	public String getCountryName()
	{
		return member.getCountryName();
	}
		
	public Date getDob()
	{
		return member.getDob();
	}

	public String getSex()
	{
		return member.getSex();
	}
	
	public boolean isFBConnected()
	{
		return member.isFbConnected();
	}
	
	public boolean isFBShareTQSetOn()
	{
		return member.isFbShareTq();
	}
	
	    /**
     * Get age from a DOB. Returns 0 if null or omitted.
     * @param dDob Date of birth
     * @return Age as an int
     */
    public static int getAge(Date dDob) {
	
    	// Stays 0 for a null date; a date after now returns 0 before any arithmetic.
    	int age_int = 0;
    	
		Calendar cNow = Calendar.getInstance();
		Calendar cDob = Calendar.getInstance();
		
		if  (dDob != null)
		{
			cDob.setTime(dDob);
			
			// if dob is in future then return 0 years
			if (cDob.after(cNow)) {
				return 0;
			}
			 
			//difference in years
			age_int = cNow.get(Calendar.YEAR) - cDob.get(Calendar.YEAR); 
			 
			int month1 = cNow.get(Calendar.MONTH);
			int month2 = cDob.get(Calendar.MONTH);
			
			//difference in months
			if (month2 > month1) { 
				// The year difference counts a birthday not yet reached this year, so one is
				// subtracted when the birth month is later than the current month.
				age_int--;
			}
			else if (month1 == month2) { //if in the same month compare days
				// In the same month the days decide: born on day 20, today day 10 thirty years on,
				// gives 30 minus 1, so 29.
				if (cNow.get(Calendar.DAY_OF_MONTH) < cDob.get(Calendar.DAY_OF_MONTH)) {
					age_int--;
				}
			}
		 }
		 
		 return age_int;
	}
    
    public int getAge()
    {
    	return Member.getAge(member.getDob());
    }
    
    /**
     * With doLoad false only the key is set and nothing is fetched; parseMember can fill in the
     * data later.
     */
    public Member(int member_key, OpenApiReader api, boolean doLoad) {
    	this._api = api;
    	
    	member = new MemberData();
    	
    	/* doLoad false skips loading the member info from the API */
    	member.setKey(member_key);
		if(doLoad) loadMember((long)member_key);
	}
    
    public ContactList contacts() {
    	
    	// Key 0 means no member, so there is no contact list; otherwise one ContactList is created
    	// on the first call and reused after that.
    	if (member.getKey()==0) {
    		return null;
    	}
    	
    	if (_contacts == null)
    	{
    		_contacts = new ContactList(member.getKey(), _api);
    	}
    	
    	return _contacts;
    }
    
    public boolean isContactsLoaded()
    {
    	return _contacts != null;
    }
    
    private void loadMember(long member_key) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("member_key", String.valueOf(member_key));

		// The response string goes straight to parseMember, which decides whether it is usable.
		String apiResponse = _api.createSnapshot("MemberGetInfo", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.ALL, params, null);

    	parseMember(apiResponse);
    }
    
    public void parseMember(String apiResponse)
    {
		try {
			if ( _api.isJSONResponseOK(apiResponse)) 	            	
			{
				JSONArray jRSArray = _api.getJSONArrayFromRS(apiResponse);
				if (jRSArray != null) {
	            	for (int i = 0; i < jRSArray.length(); i++) {
	            		JSONObject tmpJSONobject = jRSArray.getJSONObject(i);
	            		
	            		// A new MemberData replaces the held one for each row, so only the last
	            		// row is kept; a response that is not OK or has no rows leaves the current
	            		// data untouched.
	            		member = new MemberData();
	            		
	            		member.initializeFromJSONObject(tmpJSONobject);
	            	}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
	public void addFriend(int contact_member_key, int notification_key) {
		// The request is sent only for a positive key, and the API response is ignored.
		if (member.getKey()>0) {
			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("member_key", String.valueOf(member.getKey()));
			params.put("contact_member_key", String.valueOf(contact_member_key));
			params.put("contact_forename", "");
			params.put("contact_surname", "");
			params.put("contact_email", "");
			params.put("notification_key", String.valueOf(notification_key));
	
			_api.createSnapshot("FriendsAddContact", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);
		}
	}
	
	public void deleteFriend(int contact_member_key) {
		if (member.getKey()>0) {
			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("member_key", String.valueOf(member.getKey()));
			// contact_keys is sent empty, and the contact to remove is named by contact_member_key
			// instead.
			params.put("contact_keys", "");
			params.put("contact_member_key", String.valueOf(contact_member_key));
	
			_api.createSnapshot("FriendsDeleteFriends", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);
		}
	}
	
	/**
	 * Posts the entry with the given photo key and place under the stored member key; the response
	 * is discarded.
	 */
	public void addEntry(String entry_text, int photo_key, String country_code, String town_name)
	{
		Hashtable<String, String> params = new Hashtable<String, String>();
		
		params.put("member_key", String.valueOf(member.getKey()));
		params.put("entry_text", entry_text);
		params.put("photo_key", String.valueOf(photo_key));
		params.put("country_code", country_code);
		params.put("town_name", town_name);
		
		_api.createSnapshot("MemberAddEntry", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);
	}
}
