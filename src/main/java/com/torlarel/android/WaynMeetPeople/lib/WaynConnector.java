/*
 * Each connector reads the server addresses, the device id and the stored member session from one
 * SharedPreferences. It refreshes the static WEATHER_URL and CONTACTS_FEED_URL and builds its
 * OpenApiReader from these values. The login methods call through that reader and, on success,
 * write uid and token back with setPrefs; logoff removes them. setPrefs and logoff change the
 * prefs and member_key() but never touch the reader, so a session change reaches API calls only
 * through a connector built after it.
 */
package com.torlarel.android.WaynMeetPeople.lib;

import android.content.Context;
import android.content.SharedPreferences;

import com.torlarel.android.WaynMeetPeople.ReferralReceiver;

import java.util.Date;
import java.util.Hashtable;
import java.util.UUID;

/**
 * Builds the API reader from the settings and the member session stored in the given prefs, and
 * keeps that session there.
 */
public class WaynConnector {

	/**
	 * Settings: the server addresses. Without a stored value the defaults point at this machine.
	 */
	public static final String PREF_API_URL = "api_url";
	public static final String PREF_SAFE_API_URL = "safe_api_url";
	public static final String PREF_WEATHER_URL = "weather_url";
	public static final String PREF_CONTACTS_FEED_URL = "contacts_feed_url";

	/**
	 * Private pref keys: the device id, and the member key and token that make up the stored
	 * session.
	 */
	private static final String PREF_DEVICE_ID = "device_id";
	private static final String PREF_MEMBER_KEY = "uid";
	private static final String PREF_MEMBER_TOKEN = "token";
	private static final String PREF_REGISTRATION_BLOCKED = "registration_blocked";

	private static final String DEFAULT_API_URL = "http://localhost:8080/api/";
	private static final String DEFAULT_SAFE_API_URL = "https://localhost:8443/api/";
	private static final String DEFAULT_WEATHER_URL = "http://localhost:8080/weather";
	private static final String DEFAULT_CONTACTS_FEED_URL = "http://localhost:8080/m8/feeds/contacts/";

	/**
	 * Passed to every OpenApiReader this class builds.
	 */
	private static final String API_KEY = "YOUR_API_KEY";
	private static final String API_SECRET = "YOUR_API_SECRET";

	/**
	 * Read by OpenApiReader.getWeather and the Google contacts import. Every new connector sets them
	 * again from its prefs.
	 */
	public static String WEATHER_URL = DEFAULT_WEATHER_URL;
	public static String CONTACTS_FEED_URL = DEFAULT_CONTACTS_FEED_URL;

	public OpenApiReader api;

	private SharedPreferences _prefs;
	private String _device_id;
	private int _member_key;

	/**
	 * The member key and token are read here, once: a login stored later is seen by a new
	 * connector. The device id is made on the first run and kept.
	 */
	public WaynConnector(SharedPreferences prefs, String tag) {
		_prefs = prefs;

		// Overwritten by every construction. With two prefs files, the static readers see the
		// values from the connector built last.
		WEATHER_URL = prefs.getString(PREF_WEATHER_URL, DEFAULT_WEATHER_URL);
		CONTACTS_FEED_URL = prefs.getString(PREF_CONTACTS_FEED_URL, DEFAULT_CONTACTS_FEED_URL);

		_device_id = prefs.getString(PREF_DEVICE_ID, null);
		if (_device_id == null) {
			// A random UUID, stored at once so the same id is sent with every later login and
			// registration.
			_device_id = UUID.randomUUID().toString();
			// commit writes synchronously, so a connector built right after this one finds the id
			// instead of making another.
			prefs.edit().putString(PREF_DEVICE_ID, _device_id).commit();
		}

		// 0 doubles as "no session", which callers of member_key() test with > 0.
		_member_key = prefs.getInt(PREF_MEMBER_KEY, 0);
		// The token is never null: OpenApiReader puts it into a Hashtable after a failed login.
		api = new OpenApiReader(prefs.getString(PREF_API_URL, DEFAULT_API_URL), prefs.getString(PREF_SAFE_API_URL, DEFAULT_SAFE_API_URL),
				API_KEY, API_SECRET, _member_key, prefs.getString(PREF_MEMBER_TOKEN, ""), new MyLogger(tag), _device_id);
	}

	/**
	 * 0 when nobody is logged in.
	 */
	public int member_key() {
		return _member_key;
	}

	/**
	 * Logs in by e-mail (a login containing "@") or site name. The session is stored only when the
	 * server reports no error. Returns the server's error text, "" on success.
	 */
	public String login(String user, String password) {
		Hashtable<String, String> result = api.MemberLogin(user, password, _device_id);
		String loginError = result.get("login_error");
		// result must hold "login_error". An empty string means success, and only then are uid and
		// token read.
		if (loginError.length() == 0) {
			// uid arrives as text, is parsed as a long and is narrowed to int before it is stored.
			setPrefs((int) Long.parseLong(result.get("uid")), result.get("token"));
		}
		return loginError;
	}

	public void loginWithFB(String fbUid, String accessToken) {
		Hashtable<String, String> result = api.MemberLoginWithFB(fbUid, accessToken, _device_id);
		// Nothing is returned, so a caller learns the result from member_key(), which stays as it
		// was when the login fails.
		if (result.get("login_error").length() == 0) {
			setPrefs((int) Long.parseLong(result.get("uid")), result.get("token"));
		}
	}

	/**
	 * Returns "uid" and "token", or null on failure with the reason in api.resultErrMsg and
	 * api.resultErrDesc. The session is not stored here; the caller passes it to setPrefs.
	 */
	public Hashtable<String, String> MemberRegister(String forename, String surname, String email, String password, Date dob, String sex, String country, String town, String city, Context ctx) {
		return api.MemberRegister(forename, surname, email, password, dob, sex, country, town, city, _device_id, getKeyword(ctx));
	}

	public Hashtable<String, String> MemberRegisterWithFB(String forename, String surname, String email, String password, Date dob, String sex, String country, String town, String city, String facebookKey, String facebookToken, String facebookTokenExpireTime, Context ctx) {
		return api.MemberRegisterWithFB(forename, surname, email, password, dob, sex, country, town, city, facebookKey, facebookToken, facebookTokenExpireTime, _device_id, getKeyword(ctx));
	}

	/**
	 * The install campaign the member came from, "" when there is none.
	 */
	private String getKeyword(Context ctx) {
		String campaign = ReferralReceiver.retrieveReferralCampaign(ctx);
		return campaign == null ? "" : campaign;
	}

	public void setPrefs(int memberKey, String token) {
		// Key and token are written in one commit. The reader built in the constructor is not
		// updated.
		_prefs.edit().putInt(PREF_MEMBER_KEY, memberKey).putString(PREF_MEMBER_TOKEN, token).commit();
		_member_key = memberKey;
	}

	/**
	 * Marks this device as refused (an under-18 birth date).
	 */
	public void blockRegistration() {
		// Nothing in this class reads or clears the flag.
		_prefs.edit().putBoolean(PREF_REGISTRATION_BLOCKED, true).commit();
	}

	/**
	 * Clears the stored session. The api keeps its own, so a call queued just before (WCommon.logoff's
	 * device removal, which runs after this) still goes out as the member.
	 */
	public void logoff() {
		// Also a single commit, and member_key() drops to 0 at once for this connector.
		_prefs.edit().remove(PREF_MEMBER_KEY).remove(PREF_MEMBER_TOKEN).commit();
		_member_key = 0;
	}
}
