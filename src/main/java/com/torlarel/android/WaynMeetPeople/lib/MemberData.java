/*
 * Holds one member's profile and moves it between three forms: a server JSON object, the app's
 * SharedPreferences and an in-memory copy. A new object starts with empty strings, zero numbers,
 * false flags and epoch dates. The preference defaults match those values, so a profile that was
 * never saved reads back like a freshly built one. Dates are kept in preferences as millisecond
 * longs and rebuilt into Date objects on load. isVIP works out paid status by comparing
 * upgradeDate with the current clock.
 */
package com.torlarel.android.WaynMeetPeople.lib;

import android.content.SharedPreferences;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberData 
{
	/**
	 * The only preference key visible outside the class, so other code can read the stored member
	 * key without loading the whole profile.
	 */
	public final static String KEY_KEY              = "member_data_sp_key_key";
	private final static String KEY_SITENAME        = "member_data_sp_key_sitename";
	private final static String KEY_FORENAME        = "member_data_sp_key_forename";
	private final static String KEY_SURNAME         = "member_data_sp_key_surname";
	private final static String KEY_SEX             = "member_data_sp_key_sex";
	private final static String KEY_NATIONALITY     = "member_data_sp_key_nationality";
	private final static String KEY_COUNTRY         = "member_data_sp_key_country";
	private final static String KEY_COUNTRY_NAME    = "member_data_sp_key_country_name";
	private final static String KEY_CITY            = "member_data_sp_key_city";
	private final static String KEY_TOWN            = "member_data_sp_key_town";
	private final static String KEY_DOB             = "member_data_sp_key_dob";
	private final static String KEY_UPGRADE_DATE    = "member_data_sp_key_upgrade_date";
	private final static String KEY_PROFILE_PHOTO_KEY   = "member_data_sp_key_profile_photo_key";
	private final static String KEY_PROFILE_PHOTO_THUMB = "member_data_sp_key_profile_photo_thumb";
	private final static String KEY_LAST_LOGIN          = "member_data_sp_key_last_login";
	private final static String KEY_PAYMENT_ENABLED     = "member_data_sp_key_payment_enabled";
	private final static String KEY_FB_CONNECTED        = "member_data_sp_key_fb_connected";
	private final static String KEY_FB_SHARE_TQ         = "member_data_sp_key_fb_share_tq";
	
	/**
	 * Stays 0 until set, loaded from JSON or read from preferences, and 0 is also the preference
	 * default.
	 */
	private int    key;
	private String sitename;
	private String forename;
	private String surname;
	private String sex;
	private String nationality;
	private String country;
	private String countryName;
	private int    city;
	private String town;
	/**
	 * A Date at epoch 0 stands for an unset date, because both the constructor and the preference
	 * defaults produce it.
	 */
	private Date   dob;
	private Date   upgradeDate;
	private int    profilePhotoKey;
	private String profilePhotoThumb;
	private Date   lastLogin;
	private boolean paymentEnabled;
	private boolean fbConnected;
	private boolean fbShareTq;

	/**
	 * Ints and booleans keep Java's 0 and false, while every string and date gets a non-null
	 * value. This matters because the copy constructor, saveToSharedPreferences and logEMe
	 * dereference those fields without checks.
	 */
	public MemberData()
	{
		sitename = "";
		forename = "";
		surname = "";
		sex = "";
		nationality = "";
		country="";
		countryName = "";
		town = "";
		dob=new Date(0);
		upgradeDate= new Date(0);
		profilePhotoThumb = "";
		lastLogin=new Date(0);          
	}

	/**
	 * Makes a deep copy: each string and Date is a new object, so calling setTime on a date in the
	 * copy leaves the source unchanged. Every string and date field of other must be non-null,
	 * since each one is dereferenced here.
	 */
	public MemberData(MemberData other) 
	{
		key            = other.key;
		sitename       = new String(other.sitename);
		forename       = new String(other.forename);
		surname        = new String(other.surname);
		sex            = new String(other.sex);
		nationality    = new String(other.nationality);
		country        = new String(other.country);
		countryName    = new String(other.countryName);
		city           = other.city;
		town           = new String(other.town);
		dob            = new Date(other.dob.getTime());
		upgradeDate    = new Date(other.upgradeDate.getTime());
		profilePhotoKey    = other.profilePhotoKey;
		profilePhotoThumb  = new String(other.profilePhotoThumb);
		lastLogin      = new Date(other.lastLogin.getTime());          
		paymentEnabled = other.paymentEnabled;
		fbConnected    = other.fbConnected;
		fbShareTq      = other.fbShareTq;
	}

	public int getKey() {
		return key;
	}
	public void setKey(int key) {
		this.key = key;
	}
	public String getSitename() {
		return sitename;
	}
	public void setSitename(String sitename) {
		this.sitename = sitename;
	}
	public String getForename() {
		return forename;
	}
	public void setForename(String forename) {
		this.forename = forename;
	}
	public String getSurname() {
		return surname;
	}
	public void setSurname(String surname) {
		this.surname = surname;
	}
	public String getSex() {
		return sex;
	}
	public void setSex(String sex) {
		this.sex = sex;
	}
	public String getNationality() {
		return nationality;
	}
	public void setNationality(String nationality) {
		this.nationality = nationality;
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public String getCountryName() {
		return countryName;
	}
	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}
	public int getCity() {
		return city;
	}
	public void setCity(int city) {
		this.city = city;
	}
	public String getTown() {
		return town;
	}
	public void setTown(String town) {
		this.town = town;
	}
	/**
	 * Returns the stored Date itself, not a copy, so changing it through setTime also changes this
	 * profile.
	 */
	public Date getDob() {
		return dob;
	}
	public void setDob(Date dob) {
		this.dob = dob;
	}
	public Date getUpgradeDate() {
		return upgradeDate;
	}
	public void setUpgradeDate(Date upgradeDate) {
		this.upgradeDate = upgradeDate;
	}
	public int getProfilePhotoKey() {
		return profilePhotoKey;
	}
	public void setProfilePhotoKey(int profilePhotoKey) {
		this.profilePhotoKey = profilePhotoKey;
	}
	public String getProfilePhotoThumb() {
		return profilePhotoThumb;
	}
	public void setProfilePhotoThumb(String profilePhotoThumb) {
		this.profilePhotoThumb = profilePhotoThumb;
	}
	public Date getLastLogin() {
		return lastLogin;
	}
	public void setLastLogin(Date lastLogin) {
		this.lastLogin = lastLogin;
	}
	public boolean isPaymentEnabled() {
		return paymentEnabled;
	}
	public void setPaymentEnabled(boolean paymentEnabled) {
		this.paymentEnabled = paymentEnabled;
	}
	public boolean isFbConnected() {
		return fbConnected;
	}
	public void setFbConnected(boolean fbConnected) {
		this.fbConnected = fbConnected;
	}
	public boolean isFbShareTq() {
		return fbShareTq;
	}
	public void setFbShareTq(boolean fbShareTq) {
		this.fbShareTq = fbShareTq;
	}

	// VIP while the upgrade date lies in the future
	public boolean isVIP()
	{
		// An upgradeDate of 0 ms is the unset epoch value and is never treated as VIP.
		boolean result = false;
		long now_ms     = new Date().getTime();

		if(upgradeDate != null)
		{
			long upgrade_ms = upgradeDate.getTime();
			if(upgrade_ms != 0)
			{
				// If the upgrade date is one hour ahead, diff_ms is 3,600,000, which is above 0,
				// so the result is true. If it equals now, the difference is 0 and the member is
				// not VIP.
				long diff_ms = upgrade_ms - now_ms;
				if(diff_ms > 0)
					result = true;
			}
		}

		return result;
	}

	/**
	 * Required keys are read with getInt and getString, which throw JSONException when a key is
	 * missing; any fields assigned before that point stay changed. A date string that fails to
	 * parse keeps the field's previous value. The three flags change only when their key is
	 * present, where 1 means true and any other number means false.
	 */
	public void initializeFromJSONObject(JSONObject object) throws JSONException
	{
		key          = object.getInt("member_key");
		sitename     = object.getString("member_sitename");
		forename     = object.getString("member_forename");
		surname      = object.getString("member_surname");
		sex          = object.getString("member_sex");
		nationality  = object.getString("member_nationality");
		country      = object.getString("member_country");
		countryName  = object.getString("member_country_name");
		city         = object.getInt("member_city");
		town         = object.getString("member_town");

		// two dates formats used
		SimpleDateFormat dateFormat1 = new SimpleDateFormat("dd/MM/yyyy");
		try 
		{
			// The dob value has day, month and year but no time, so it parses to midnight of that
			// day in the device's default time zone.
			dob = dateFormat1.parse(object.getString("dob"));
		} 
		catch (ParseException e) 
		{
		}
		
		// This format is shared by upgrade_date and lastlogin and adds a 24-hour time part. A
		// value without the time fails to parse, and the old date is kept.
		SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		try 
		{
			upgradeDate = dateFormat2.parse(object.getString("upgrade_date"));
		} 
		catch (ParseException e) 
		{
		}

		profilePhotoKey   = object.getInt("profile_photo_key");
		profilePhotoThumb = object.getString("profile_photo_thumb");
		try 
		{
			lastLogin   = dateFormat2.parse(object.getString("lastlogin"));
		} 
		catch (ParseException e) 
		{
		}
		
		// If the key is absent, paymentEnabled keeps whatever value it held before this call.
		if (object.has("payments_enabled"))
            {
	            if (object.getInt("payments_enabled") == 1) {
	                paymentEnabled = true;
                } else {
	                paymentEnabled = false;
                }
            }

        if (object.has("fb_connected"))
        {
            if (object.getInt("fb_connected") == 1) {
                fbConnected = true;
            } else {
                fbConnected = false;
            }
        }

        if (object.has("fb_share_tq"))
        {
            if (object.getInt("fb_share_tq") == 1) {
                fbShareTq = true;
            } else {
                fbShareTq = false;
            }
        }

	}

	/**
	 * Overwrites every field. Missing keys fall back to the no-arg constructor's defaults, and
	 * dates are rebuilt from their stored milliseconds, with 0 giving the unset epoch date.
	 */
	public void initializeFromSharedPreferences(SharedPreferences prefs)
	{
		key               = prefs.getInt(KEY_KEY, 0);
		sitename          = prefs.getString(KEY_SITENAME, "");
		forename          = prefs.getString(KEY_FORENAME, "");
		surname           = prefs.getString(KEY_SURNAME, "");
		sex               = prefs.getString(KEY_SEX, "");
		nationality       = prefs.getString(KEY_NATIONALITY, "");
		country           = prefs.getString(KEY_COUNTRY, "");
		countryName       = prefs.getString(KEY_COUNTRY_NAME, "");
		city              = prefs.getInt(KEY_CITY, 0);
		town              = prefs.getString(KEY_TOWN, "");
		dob               = new Date(prefs.getLong(KEY_DOB, 0));
		upgradeDate       = new Date(prefs.getLong(KEY_UPGRADE_DATE, 0));
		profilePhotoKey   = prefs.getInt(KEY_PROFILE_PHOTO_KEY, 0);
		profilePhotoThumb = prefs.getString(KEY_PROFILE_PHOTO_THUMB, "");
		lastLogin         = new Date(prefs.getLong(KEY_LAST_LOGIN, 0));
		paymentEnabled    = prefs.getBoolean(KEY_PAYMENT_ENABLED, false);
		fbConnected       = prefs.getBoolean(KEY_FB_CONNECTED, false);
		fbShareTq         = prefs.getBoolean(KEY_FB_SHARE_TQ, false);
	}

	/**
	 * Writes every field through a single Editor and one commit call. Dates are stored as getTime
	 * millis so initializeFromSharedPreferences can rebuild them. Each date field must be non-null
	 * here.
	 */
	public void saveToSharedPreferences(SharedPreferences prefs)
	{
	    SharedPreferences.Editor editor = prefs.edit();

	    editor.putInt(KEY_KEY, key);
	    editor.putString(KEY_SITENAME, sitename);
	    editor.putString(KEY_FORENAME, forename);
	    editor.putString(KEY_SURNAME, surname);
	    editor.putString(KEY_SEX, sex);
	    editor.putString(KEY_NATIONALITY, nationality);
	    editor.putString(KEY_COUNTRY, country);
	    editor.putString(KEY_COUNTRY_NAME, countryName);
	    editor.putInt(KEY_CITY, city);
	    editor.putString(KEY_TOWN, town);
	    editor.putLong(KEY_DOB, dob.getTime());
	    editor.putLong(KEY_UPGRADE_DATE, upgradeDate.getTime());
	    editor.putInt(KEY_PROFILE_PHOTO_KEY, profilePhotoKey);
	    editor.putString(KEY_PROFILE_PHOTO_THUMB, profilePhotoThumb);
	    editor.putLong(KEY_LAST_LOGIN, lastLogin.getTime());
	    editor.putBoolean(KEY_PAYMENT_ENABLED, paymentEnabled);
	    editor.putBoolean(KEY_FB_CONNECTED, fbConnected);
	    editor.putBoolean(KEY_FB_SHARE_TQ, fbShareTq);
	    
	    editor.commit();
	}

	/**
	 * Logs every field at error level under the tag ttt, printing dates in Date.toString form.
	 */
	public void logEMe()
	{
		Log.e("ttt", "-------------------------------------------"); 
		Log.e("ttt", "MemberData: ");
		Log.e("ttt", "key: "+key);
		Log.e("ttt", "sitename: "+sitename);
		Log.e("ttt", "forename: "+forename);
		Log.e("ttt", "surname: "+surname);
		Log.e("ttt", "sex: "+sex);
		Log.e("ttt", "nationality: "+nationality);
		Log.e("ttt", "country: "+country);
		Log.e("ttt", "countryName: "+countryName);
		Log.e("ttt", "city: "+city);
		Log.e("ttt", "town: "+town);
		Log.e("ttt", "dob: "+dob.toString());
		Log.e("ttt", "upgradeDate: "+upgradeDate.toString());
		Log.e("ttt", "profilePhotoKey: "+profilePhotoKey);
		Log.e("ttt", "profilePhotoThumb: "+profilePhotoThumb);
		Log.e("ttt", "lastLogin: "+lastLogin.toString());     
		Log.e("ttt", "paymentEnabled: "+paymentEnabled);     
		Log.e("ttt", "fbConnected: "+fbConnected);     
		Log.e("ttt", "fbShareTq: "+fbShareTq);     
		Log.e("ttt", "---------------------------------------------------------------"); 
	}
}
