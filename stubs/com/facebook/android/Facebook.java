// Stand-in for the legacy Facebook Android SDK: signs in nobody until a caller sets the account (setAccount), then answers "me" and FQL user queries from that account's profile.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	/** Sixty days, the lifetime of a long-lived token. */
	private static final long EXPIRES_IN_SECONDS = 60L * 24 * 60 * 60;
	private static final Pattern USER_QUERY = Pattern.compile("\\s*SELECT\\s+(.+?)\\s+FROM\\s+user\\s+WHERE\\s+uid\\s*=\\s*me\\(\\)\\s*", Pattern.CASE_INSENSITIVE);

	private static String accountUid;
	private static String accountToken;
	private static JSONObject accountProfile;

	private String accessToken;
	private long accessExpires;

	/**
	 * Sets the account that signs in at the next authorize; a null uid signs in nobody.
	 */
	public static synchronized void setAccount(String uid, String token, JSONObject profile) {
		accountUid = uid;
		accountToken = token;
		accountProfile = profile;
	}

	/**
	 * The app id is ignored; the SDK's constructor throws IllegalArgumentException when it is
	 * null.
	 */
	public Facebook(String appId) {
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		authorize(activity, permissions, 0, listener);
	}

	/**
	 * Answers like the sign-in dialog would, after the caller returns: onComplete for the set
	 * account, onCancel when none is set.
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode, final DialogListener listener) {
		final Bundle values = new Bundle();
		synchronized (Facebook.class) {
			if (accountUid != null) {
				accessToken = accountToken;
				accessExpires = System.currentTimeMillis() + EXPIRES_IN_SECONDS * 1000;
				values.putString("access_token", accountToken);
				values.putString("expires_in", String.valueOf(EXPIRES_IN_SECONDS));
			}
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (values.containsKey("access_token"))
					listener.onComplete(values);
				else
					listener.onCancel();
			}
		});
	}

	/** No sign-in activity is ever started, so no result belongs to this client. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Answers from memory with no network call; the SDK fetches graphPath from the Graph API and
	 * returns the response body.
	 */
	public String request(String graphPath) throws MalformedURLException, IOException {
		try {
			JSONObject profile = signedInProfile();
			if (profile == null)
				return error(190, "An active access token must be used to query information about the current user.");
			if (!graphPath.equals("me"))
				return error(803, "Unsupported get request: " + graphPath);
			return profile.toString();
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Answers the REST method fql.query for "SELECT fields FROM user WHERE uid=me()": one row with
	 * each field taken from the profile, null where the profile has none.
	 */
	public String request(Bundle params) throws MalformedURLException, IOException {
		try {
			JSONObject profile = signedInProfile();
			if (profile == null)
				return error(190, "Invalid OAuth 2.0 Access Token");
			Matcher m = USER_QUERY.matcher(String.valueOf(params.getString("query")));
			if (!"fql.query".equals(params.getString("method")) || !m.matches())
				return error(601, "Parser error: unexpected query");
			JSONObject row = new JSONObject();
			for (String field : m.group(1).split(",")) {
				field = field.trim();
				Object value = field.equals("uid") ? profile.get("id") : profile.opt(field);
				row.put(field, value == null ? JSONObject.NULL : value);
			}
			return new JSONArray().put(row).toString();
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	/**
	 * Clears only this client's token and expiry; the SDK's logout also clears cookies, expires
	 * the session on the server and returns that answer.
	 */
	public void logout(Context context) throws MalformedURLException, IOException {
		accessToken = null;
		accessExpires = 0;
	}

	/** The set account's profile with its "id", if this client holds that account's token. */
	private JSONObject signedInProfile() throws JSONException {
		synchronized (Facebook.class) {
			if (accessToken == null || !accessToken.equals(accountToken))
				return null;
			JSONObject profile = new JSONObject(accountProfile == null ? "{}" : accountProfile.toString());
			profile.put("id", accountUid);
			return profile;
		}
	}

	private static String error(int code, String message) throws JSONException {
		return new JSONObject().put("error_code", code).put("error_msg", message).toString();
	}
}
