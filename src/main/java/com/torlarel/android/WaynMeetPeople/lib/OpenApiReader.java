/*
 * Wraps a signed HTTP POST API for an Android client. Each public method builds a Hashtable of
 * request parameters and hands it to createSnapshot, then either returns the raw JSON text or
 * picks out the result or RS parts. createSnapshot adds authentication fields for the auth method
 * the constructor chose, and PostData or PostPhotoUpload signs the parameters with GetPostSig and
 * sends them. Login and registration store the returned member key and token in instance fields,
 * later MEMBER-level calls send them back, and logoff clears them. The parsing helpers reparse the
 * same response string each time and expect a top-level result object plus an RS array.
 */
package com.torlarel.android.WaynMeetPeople.lib;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds a member session (key and token) and reuses it across calls. The endpoint
 * URLs, API key and secret are static, so every instance shares them.
 */
public class OpenApiReader {
	/**
	 * The four result fields are written only by getErrorFromJSONResponse, in the order value,
	 * err_num, err_msg, err_desc. If a later read fails, the earlier fields hold new values and
	 * the rest keep what the previous error left.
	 */
	public int resultErrNum;
	public int resultErrMsg;
	public String resultErrDesc;
	public String resultValue;
	/**
	 * The switch statements below test these two values as the literals 0 and 1. The first signs
	 * with ApiSecret; the second signs with the member token and needs no secret.
	 */
	private static int WAYNAPI_AUTHMETHOD_NORMAL = 0;
	private static int WAYNAPI_AUTHMETHOD_NOSECRET = 1;
	/**
	 * The constructor sets this once and nothing changes it afterwards. It decides which
	 * parameters createSnapshot adds, which calls go to SafeApiURL, and what GetPostSig appends
	 * before hashing.
	 */
	private int ApiAuthMethod;
	/**
	 * Session state: 0 and null until a constructor, a successful login or a registration fills
	 * them. MEMBER-level calls send them as uid and utk, and logoff resets them to 0 and an empty
	 * string.
	 */
	private long ApiMemberKey;
	private String ApiMemberToken;
	/**
	 * These are static, so each constructor call overwrites them for every existing instance; the
	 * last reader constructed sets the URLs, key and secret that all instances use.
	 */
	private static String ApiKey;
	private static String ApiSecret;
	private static String ApiURL;
	private static String SafeApiURL;
	public enum WAYNAPI_FUNCACCESSLEVEL {ALL /*No member uid required*/, MEMBER /*uid and utk parameters required*/} ;
	/**
	 * Every logD, logV and logE call and every stack-trace log line goes through this reference,
	 * so it must not be null.
	 */
	private Logger logger;
	
	/**
	 * Sent as device_id on every request. createSnapshot puts it after the caller's parameters, so
	 * it replaces any device_id a caller such as MemberLogin supplied.
	 */
	private String DeviceID;
	
	/**
	 * Secret-based reader with no session yet: ApiMemberKey stays 0 and ApiMemberToken stays null.
	 * A login or registration must therefore succeed before MEMBER-level calls, because a null utk
	 * cannot be put into a Hashtable.
	 */
	public OpenApiReader(String WaynApiURL, String WaynSafeApiURL, String WaynApiKey, String WaynApiSecret, Logger log, String device_id)
	{
		ApiURL = WaynApiURL;
		SafeApiURL = WaynSafeApiURL;
		ApiKey = WaynApiKey;
		ApiSecret = WaynApiSecret;
		ApiAuthMethod = WAYNAPI_AUTHMETHOD_NORMAL;
        logger = log;
        DeviceID = device_id;
    }
	
	/**
	 * Secret-based reader that resumes an existing session from a stored member key and token.
	 */
	public OpenApiReader(String WaynApiURL, String WaynSafeApiURL, String WaynApiKey, String WaynApiSecret, long WaynApiMemberKey, String WaynApiMemberToken, Logger log, String device_id)
	{
		ApiURL = WaynApiURL;
		SafeApiURL = WaynSafeApiURL;
		ApiKey = WaynApiKey;
		ApiSecret = WaynApiSecret;
		ApiMemberKey = WaynApiMemberKey;
		ApiMemberToken = WaynApiMemberToken;
		ApiAuthMethod = WAYNAPI_AUTHMETHOD_NORMAL;
        logger = log;
        DeviceID = device_id;
    }
	
	/**
	 * No-secret reader: it never sets ApiSecret, and GetPostSig signs with the member token
	 * instead. The token passed here is the signing key until MemberLogin or a login response
	 * replaces it.
	 */
	public OpenApiReader(String WaynApiURL, String WaynSafeApiURL, String WaynApiKey, long WaynApiMemberKey, String WaynApiMemberToken, Logger log, String device_id)
	{
		ApiURL = WaynApiURL;
		SafeApiURL = WaynSafeApiURL;
		ApiKey = WaynApiKey;
		ApiMemberKey = WaynApiMemberKey;
		ApiMemberToken = WaynApiMemberToken;
		ApiAuthMethod = WAYNAPI_AUTHMETHOD_NOSECRET;
        logger = log;
        DeviceID = device_id;
    }

    public void logD(String msg) {
        logger.writeDebug(msg);
    }

    public void logV(String msg) {
        logger.writeVerbose(msg);
    }

    public void logE(String msg) {
        logger.writeError(msg);
    }
	
	public String getApiURL()
	{
		return ApiURL;
	}

	/**
	 * Sends empty email, sitename and password so this login carries the same keys as a password
	 * login. The deviceID put here is replaced by the instance DeviceID inside createSnapshot.
	 */
	public Hashtable<String, String> MemberLoginWithFB(String fb_uid, String access_token, String deviceID)
	{		
		Hashtable<String, String> params = new Hashtable<String, String>();
		
		params.put("facebook_key", fb_uid);
		params.put("facebook_token", access_token);
		params.put("email", "");
		params.put("sitename", "");
		params.put("password", "");
		params.put("device_id", deviceID);

		return doLogin(params);
	}
	public Hashtable<String, String> MemberLogin(String member_login, String member_password, String deviceID)
	{	
		Hashtable<String, String> params = new Hashtable<String, String>();
		// Any input containing @ is treated as an email and anything else as a sitename. For
		// example, "ann82" fills sitename and leaves email empty.
		if(member_login.contains("@"))
		{
			params.put("email", member_login);
			params.put("sitename", "");
		}
		else
		{
			params.put("email", "");
			params.put("sitename", member_login);
		}	

		// Both auth methods send the MD5 hex of the password. Under the no-secret method the raw
		// password also becomes ApiMemberToken, so GetPostSig signs this login request with the
		// password itself. The default branch is unreachable because only 0 and 1 are ever
		// assigned.
		switch(ApiAuthMethod)
		{
			case 0:
				params.put("password", Md5(member_password));
				break;
			case 1:
				ApiMemberToken = member_password;
				params.put("password", Md5(member_password));
				break;
			default:
				break;
		}

		params.put("device_id", deviceID);

		return doLogin(params);
	}

	/**
	 * Posts the login and returns a fresh view of the session: uid, token and login_error. On
	 * failure the stored key and token are left as they were, so the returned uid and token are
	 * the previous values, for example "0" and "" on a new secret-based reader.
	 */
	private Hashtable<String, String> doLogin(Hashtable<String, String> params)
	{
		String apiResponse = "";
		String loginError = "";

		apiResponse = createSnapshot("PartnerMemberLogin", WAYNAPI_FUNCACCESSLEVEL.ALL, params, null);

		try {
			// isJSONResponseOK absorbs its own parse errors, so the JSONException caught below can
			// only come from the getLong or getString reads when uid or token is missing.
			if(isJSONResponseOK(apiResponse))
			{
				JSONObject jrespObject = getJSONObjectFromRS(apiResponse);
				
				if(jrespObject!=null){
					ApiMemberKey = jrespObject.getLong("uid");
					ApiMemberToken = jrespObject.getString("token");
				}
			}
			else {
				loginError = getErrorDescFromJSONResponse(apiResponse);
                logE("doLogin: response error - " + loginError);
			}
		} catch (JSONException e1) {
            logE("PartnerMemberLogin: broken response - " + logger.stackTraceToString(e1));
            e1.printStackTrace();
		}
		
		if(loginError == null)
			loginError = "";
				
		//re-use input parameters for the return
		params.clear();
		
		// The returned table is the same object the caller passed in, now holding only uid, token
		// and login_error. Every request key createSnapshot added is gone.
		params.put("uid", String.valueOf(ApiMemberKey));
		params.put("token", ApiMemberToken == null ? "" : ApiMemberToken);
		params.put("login_error", loginError.toString());
		
		return params;
	}
	
	/**
	 * Shorthand that passes 0 as user_key.
	 */
	public JSONObject getMember(int memberKey) {
		return getMember(memberKey, 0);
	}
	
	/**
	 * Returns the first RS entry of MemberGetInfo, or null if the response is empty, not OK, has a
	 * count of 0, or fails to parse. Errors are logged, not thrown.
	 */
	public JSONObject getMember(int memberKey, int userKey) {
		
		JSONObject object = null;
		
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("member_key", String.valueOf(memberKey));
		params.put("user_key", String.valueOf(userKey));
		
		String apiResponse = createSnapshot("MemberGetInfo", WAYNAPI_FUNCACCESSLEVEL.ALL, params, null);
		
		try {
			if(isJSONResponseOK(apiResponse))
			{
				object = getJSONObjectFromRS(apiResponse);
			}
			else {
                logE("getMember: response error - " + getErrorDescFromJSONResponse(apiResponse));
			}
		} catch (JSONException e) {
            logE("getMember: broken response - " + logger.stackTraceToString(e));
            e.printStackTrace();
		}
		
		return object;
	}
	
	/**
	 * Every argument ends up in a Hashtable, which rejects null values. So email, password, the
	 * names, sex, keyword, city and deviceID must be non-null; only town and country are swapped
	 * for empty strings here.
	 */
	public Hashtable<String, String> MemberRegister(String forename, String surname, String email, String password, Date dob, String sex, String country, String town, String city, String deviceID, String keyword)
	{
		Hashtable<String, String> params = new Hashtable<String, String>();

		// required in any case
		params.put("simpleReg", "Y"); // minimal user data for registration
		params.put("email", email);
		params.put("password", password);
		params.put("forename", forename);
		params.put("surname", surname);
		params.put("sex", sex);
		params.put("keyword", keyword);

		// format date as yyyy-MM-dd
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		// The date is formatted in the device's default time zone with zero padding, so a dob in
		// month 3, day 5 is sent as "YYYY-03-05".
		String formattedDate = formatter.format(dob);		
		params.put("dob", formattedDate);
		
		if(town==null)
			town = "";
		
		if(country==null)
			country = "";
		params.put("country", country);
		params.put("town", town);
		params.put("city_key", city);

		params.put("device_id", deviceID);
		
		return doRegister(params);
	}
	
	/**
	 * Takes the same parameters as MemberRegister plus facebook_key, facebook_token and
	 * expire_time. The same non-null rule applies to every argument except town and country.
	 */
	public Hashtable<String, String> MemberRegisterWithFB(String forename, String surname, String email, String password, Date dob, String sex, String country, String town, String city, String facebook_key, String facebook_token, String facebook_token_expiration, String deviceID, String keyword)
	{
		Hashtable<String, String> params = new Hashtable<String, String>();

		// required in any case
		params.put("simpleReg", "Y"); // minimal user data for registration
		params.put("email", email);
		params.put("password", password);
		params.put("forename", forename);
		params.put("surname", surname);
		params.put("sex", sex);

		// format date as yyyy-MM-dd
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String formattedDate = formatter.format(dob);		
		params.put("dob", formattedDate);
		
		if(town==null)
			town = "";
		
		if(country==null)
			country = "";
		params.put("country", country);
		params.put("town", town);
		params.put("city_key", city);
		params.put("facebook_key", facebook_key);
		params.put("facebook_token", facebook_token);
		params.put("expire_time", facebook_token_expiration);

		params.put("device_id", deviceID);
		
		params.put("keyword", keyword);
		
	    // Only the key set is logged, so values such as the password and token never reach this
	    // log line.
	    Log.i("MemberRegisterWithFB", params.keySet().toString());
		
		return doRegister(params);
	}
	
	/**
	 * Shared by both registration paths. It adds an empty nationality, posts MemberRegister (over
	 * SafeApiURL under the secret-based method) and, on success, stores the new session. The key
	 * is read from member_key here, unlike the uid field of the login response. Returns a uid and
	 * token table, or null on failure.
	 */
	private Hashtable<String, String> doRegister(Hashtable<String, String> params)
	{
		String apiResponse;

		Hashtable<String, String> memberParams = null;

		params.put("nationality", "");
		
		apiResponse = createSnapshot("MemberRegister", WAYNAPI_FUNCACCESSLEVEL.ALL, params, null);
		
		try {
			if(isJSONResponseOK(apiResponse))
			{
				JSONObject jrespObject = getJSONObjectFromRS(apiResponse);
				
				ApiMemberKey = jrespObject.getLong("member_key");
				ApiMemberToken = jrespObject.getString("token");

				memberParams = new Hashtable<String, String>();
				memberParams.put("uid", String.valueOf(ApiMemberKey));
				memberParams.put("token", ApiMemberToken);
			}
			else {
				// Fills the public result fields so a caller that gets null back can read
				// resultErrDesc.
				getErrorFromJSONResponse(apiResponse);

                logE("MemberRegister: " + resultErrDesc);
			}
		} catch (JSONException e1) {
            logE("MemberRegister: broken response - " + logger.stackTraceToString(e1));
            e1.printStackTrace();
		}
		
		return memberParams;
	}

	/**
	 * Convenience overload for calls that need no progress reporting.
	 */
	public String createSnapshot(String func, WAYNAPI_FUNCACCESSLEVEL funcAccessLevel, Hashtable<String, String> params, File file) {
		return createSnapshot(func, funcAccessLevel, params, file, null);
	}
	
	/**
	 * Central request path for every API call. It changes the caller's params table in place,
	 * adding auth fields and the fixed apk, response_type and device_id, then sends it. Any
	 * IOException, including a missing upload file, is logged and turned into an empty string,
	 * which every parsing helper here treats as a failed response.
	 */
	public String createSnapshot(String func, WAYNAPI_FUNCACCESSLEVEL funcAccessLevel, Hashtable<String, String> params, File file, ConnectionListener listener) {
		
		String response = "";
		boolean useSafeUrl = false;
		
		// A null params is replaced so the fixed fields below still have a table to go into.
		if (params == null) {
			params = new Hashtable<String, String>();
		}

		// Under the secret-based method (0), only MEMBER calls get uid and utk, and login and
		// registration go over SafeApiURL. Under the no-secret method (1), every call except login
		// gets uid regardless of access level but never utk, because the token is mixed into the
		// signature instead.
		switch (ApiAuthMethod)
		{
			case 0:
				if(funcAccessLevel == WAYNAPI_FUNCACCESSLEVEL.MEMBER) {
					params.put("uid", String.valueOf(ApiMemberKey));
					params.put("utk", ApiMemberToken);
				}
				if(func.equalsIgnoreCase("PartnerMemberLogin") || func.equalsIgnoreCase("MemberRegister"))
					useSafeUrl = true;
				break;
			case 1:
				if(func.equalsIgnoreCase("PartnerMemberLogin"))
					useSafeUrl = true;
				else
					params.put("uid", String.valueOf(ApiMemberKey));
				break;
			default:
				break;
		}	
		
		// These are added after the auth fields, so they overwrite any caller value with the same
		// key and are always part of the signed set.
		params.put("authmethod", String.valueOf(ApiAuthMethod));
		params.put("apk", ApiKey);
		params.put("response_type", "jsonlite");
		params.put("device_id", DeviceID);
		
		try {
			// func is lowercased before sending, but the later checks in PostData and GetPostSig
			// use equalsIgnoreCase, so they still match the mixed-case names. A PhotoUpload call
			// needs a non-null file, because its name and length are read at once.
			if(!func.equalsIgnoreCase("PhotoUpload"))
			{
				response = PostData(func.toLowerCase(), params, useSafeUrl);
			}
			else
			{
				response = PostPhotoUpload(func.toLowerCase(), params, file, listener);				
			}
		} catch (IOException e) {
            logE(logger.stackTraceToString(e));
			response = "";
		}
		
		return response;
	}

	/**
	 * Parses the whole response and returns its result object. It returns null when the text is
	 * empty, is not JSON, or has no result key. jsonString must not be null, because its length is
	 * read first.
	 */
	public JSONObject getJSONResponseResult(String jsonString) {
		JSONObject jsonObject = null;
				
		if (jsonString.length() > 0) {
			try {
				jsonObject = new JSONObject(jsonString);
				jsonObject = jsonObject.getJSONObject("result");

			} catch (JSONException e) {
                logE("getJSONResponseResult: broken response - " + logger.stackTraceToString(e));
                e.printStackTrace();
				jsonObject = null;
			} catch (Throwable t) {
				// Any other Throwable is logged through Log.e instead of the logger and also
				// yields null.
				String tmsg = t.getMessage();
				
				Log.e("ttt", "TMSG - " + tmsg);
				jsonObject = null;
			}
		}	
		else
			logE("getJSONResponseResult: empty JSON");
		
		return jsonObject;
	}
	
	/**
	 * True only when result.value equals OK, ignoring case. Null, empty or unparsable input gives
	 * false. getJSONResponseResult and the inner catch absorb parse errors, so no JSONException
	 * actually leaves this body.
	 */
	public Boolean isJSONResponseOK(String jsonString) throws JSONException {
		Boolean ret = false;
		
		if (jsonString != null && jsonString.length() > 0) {

			JSONObject jsonResponseResult = getJSONResponseResult(jsonString);

			if (jsonResponseResult != null)
			{
				// This local shadows the public resultValue field, so checking a response here
				// never updates that field.
				String resultValue = "";
				
				try {
					resultValue = jsonResponseResult.getString("value");
				}
				catch (Exception e) {
					resultValue = "";
				}
				
				if(resultValue.equalsIgnoreCase("OK"))
					ret = true;
				else
					ret = false;
			}
		}
		
		return ret;
	}
	
	/**
	 * Reads result.count. It returns 0 for empty input, a missing result object, or a missing or
	 * non-integer count, so a 0 here cannot be told apart from a failure.
	 */
	public int getJSONResponseCount(String jsonString) {
		
		int count = 0;
		
		if (jsonString.length() > 0) {
			
			JSONObject jresultObject = getJSONResponseResult(jsonString);
			
			if(jresultObject!=null)
			{
				try {
					count = jresultObject.getInt("count");

				} catch (JSONException e) {
                    logE("getJSONResponseCount: broken response - " + logger.stackTraceToString(e));
                    e.printStackTrace();
				}
			}
			else
				logE("getJSONResponseCount: jresultObject is NULL");
		}	
		else
			logE("getJSONResponseCount: empty JSON");
		
		return count;
	}	
	
	/**
	 * Copies the error fields of result into the public fields. Nothing is reset first, so when
	 * the response is empty or result is missing, all four keep the previous call's values.
	 */
	public void getErrorFromJSONResponse(String jsonString) {
		
		if (jsonString.length() > 0) {
			
			JSONObject jresultObject = getJSONResponseResult(jsonString);
						
			if(jresultObject!=null)
			try {
				resultValue = jresultObject.getString("value");
				resultErrNum = jresultObject.getInt("err_num");
				resultErrMsg = jresultObject.getInt("err_msg");
				resultErrDesc = jresultObject.getString("err_desc");
			} catch (JSONException e) {
                logE("getErrorFromJSONResponse: broken response - " + logger.stackTraceToString(e));
                e.printStackTrace();
			}
		}	
	}
	
	/**
	 * Returns result.err_desc, or an empty string when the response is empty, has no result, or
	 * has no err_desc. It never returns null.
	 */
	public String getErrorDescFromJSONResponse(String jsonString) {
		
		String errDesc = "";
		
		if (jsonString.length() > 0) {
			
			JSONObject jresultObject = getJSONResponseResult(jsonString);
			
			if(jresultObject!=null)
			{
				try {
					errDesc = jresultObject.getString("err_desc");

				} catch (JSONException e) {
				}
			}
		}	

		return errDesc;
	}	
	
	/**
	 * Returns the top-level RS array without checking result or count. A missing RS key or bad
	 * JSON is silently ignored and gives null.
	 */
	public JSONArray getJSONArrayFromRS(String jsonString) {
		JSONArray jsonArray = null;

		if (jsonString.length() > 0) {
			try {
				JSONObject jsonObject = new JSONObject(jsonString);
				jsonArray = jsonObject.getJSONArray("RS");

			} catch (JSONException e) {
			}
		}	
		else
			logE("getJSONArrayFromRS: empty JSON");
		
		return jsonArray;
	}	
	
	/**
	 * Looks up RS[index] only when result.count is above 0, so a response with count 0 returns
	 * null even if RS holds entries. The string is parsed twice, once for the count and once for
	 * the array. An index past the end of RS is logged and gives null.
	 */
	public JSONObject getJSONObjectFromRS(String jsonString, int index) {
		
		JSONObject jsonObject = null;
		
		if (jsonString.length() > 0) {
			
			int respCount = getJSONResponseCount(jsonString);
			
			if(respCount > 0)
			{
				JSONArray jRSArray = getJSONArrayFromRS(jsonString);
				
				try {
					jsonObject = jRSArray.getJSONObject(index);

				} catch (JSONException e) {
                    logE("getJSONObjectFromRS: broken response - " + logger.stackTraceToString(e));
                    e.printStackTrace();
				}
			}
			else
				logE("getJSONObjectFromRS: response count 0");
		}	
		else
			logE("getJSONObjectFromRS: empty JSON");

		return jsonObject;
	}		
	
	/**
	 * Returns the first RS entry, the form used for single-object responses.
	 */
	public JSONObject getJSONObjectFromRS(String jsonString) {
		
		return getJSONObjectFromRS(jsonString, 0);
	}	
	
	/**
	 * Builds the form body as key=value pairs joined by &, URL-encoding each value as UTF-8, then
	 * appends sig last so no trailing & remains. The signature covers the raw, unencoded values.
	 * The body order follows Hashtable enumeration, which is unordered; GetPostSig sorts the keys,
	 * so the signature does not depend on that order.
	 */
	private String PostData(String func, Hashtable<String, String> params, boolean useSafeUrl) throws IOException
	{	
		StringBuffer response = new StringBuffer();
		
		String postform = "";
		
		Enumeration<String> en = params.keys();
		while(en.hasMoreElements())
		{
			String key = en.nextElement();
			postform += key + "=" + URLEncoder.encode(params.get(key),"UTF-8") + "&";
		}
		
		postform += "sig=" + GetPostSig(params, func);
		
		URL url;
		long time = System.currentTimeMillis();
		
		// This branch casts to HttpsURLConnection, so SafeApiURL must be an https URL or the cast
		// throws ClassCastException. Both branches write the body before reading, because the
		// request is completed when the input stream is opened.
		if(useSafeUrl)	
		{
			url = new URL(SafeApiURL + func.toLowerCase());

            logD("WAYN API: START: " + url.toString());
			
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			// Timeouts are in milliseconds: 60 s on the secure URL, 30 s on the plain one, and 5 s
			// for HomeGetTown only.
			conn.setConnectTimeout(60000);
			conn.setReadTimeout(60000);
			conn.setDoOutput(true);
			OutputStreamWriter wr;
				wr = new OutputStreamWriter(conn.getOutputStream(),"UTF-8");
				wr.write(postform);
				wr.flush();
				wr.close();
			    BufferedReader rd = new BufferedReader(
					       new InputStreamReader(conn.getInputStream(), "UTF-8"), 8000);
					    String line;
					    // Each line is re-terminated with a newline, so a non-empty body always
					    // comes back ending in one.
					    while ((line = rd.readLine()) != null) {
					    	response.append(line + "\n");
					    }
					    rd.close();
		}
		else
		{
			url = new URL(ApiURL + func.toLowerCase());

            logD("WAYN API: START: " + url.toString());
			
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			
			if(func.equalsIgnoreCase("HomeGetTown"))
			{
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(5000);
			}
		
			conn.setDoOutput(true);
			OutputStreamWriter wr;
				wr = new OutputStreamWriter(conn.getOutputStream(),"UTF-8");
				wr.write(postform);
				wr.flush();
				wr.close();
			    BufferedReader rd = new BufferedReader(
			       new InputStreamReader(conn.getInputStream(), "UTF-8"), 8000);
			    String line;
			    while ((line = rd.readLine()) != null) {
			    	response.append(line + "\n");
			    }
			    rd.close();
		}

        // Elapsed time is measured from before the connection opened, so it covers connecting,
        // writing and reading. An IOException skips both the log line and the timing call.
        logD("WAYN API: " + url.toString() + " - " + String.valueOf(System.currentTimeMillis() - time));
		Stats.trackTiming(Stats.TimingCategory.HTTP_REQUEST, System.currentTimeMillis() - time, Stats.TimingEvent.POST_DATA, func);

		return response.toString();
	}

    /**
     * Builds the text around the file bytes of a multipart/form-data body. Element 0 holds one
     * part per parameter followed by the file part's headers; element 1 holds the closing
     * boundary. It adds sig to params itself, computed before sig is present, so the caller's
     * table keeps a sig entry afterwards. Values are URL-encoded even inside multipart parts.
     */
    private String[] preparePostFormData(String func, Hashtable<String, String> params, String fileName, String boundary) throws UnsupportedEncodingException {
        final String NEWLINE = "\r\n";
        final String PREFIX = "--";

        StringBuffer beforeContentData = new StringBuffer();

        params.put("sig", GetPostSig(params, func)); // add signature

        Enumeration<String> en = params.keys();
        while(en.hasMoreElements())
        {
            final String key = en.nextElement();

            beforeContentData.append(PREFIX + boundary + NEWLINE); // boundary
            beforeContentData.append("Content-Disposition: form-data; name=\"" + key + "\""); // key name
            beforeContentData.append(NEWLINE + NEWLINE);
            beforeContentData.append(URLEncoder.encode(params.get(key),"UTF-8") + NEWLINE); // key value
        }

        beforeContentData.append(PREFIX + boundary + NEWLINE); // boundary
        // The file part is always labelled image/jpeg, whatever the file actually holds.
        beforeContentData.append("Content-Disposition: form-data; name=\"file\";filename=\"" + fileName + "\"" + NEWLINE);
        beforeContentData.append("Content-Type: image/jpeg" + NEWLINE + NEWLINE);

        StringBuffer afterContentData = new StringBuffer();
        afterContentData.append(NEWLINE);
        // The final boundary carries a trailing -- to mark the end of the multipart body.
        afterContentData.append(PREFIX + boundary + PREFIX + NEWLINE);

        String[] retVal = new String[2];

        retVal[0] = beforeContentData.toString();
        retVal[1] = afterContentData.toString();

        return retVal;
    }



	/**
	 * Streams a multipart upload to ApiURL plus photoupload, ignoring func and the secure URL.
	 * Progress is a whole percentage of all body bytes. For example, a 10000-byte file with a
	 * 900-byte preamble and an 11-byte trailer totals 10911 bytes, so after the preamble the
	 * listener gets 900*100/10911 = 8. The preamble is never empty, so the divisor is never 0,
	 * even for an empty file.
	 */
	public String PostPhotoUpload(String func, Hashtable<String, String> params, File file, ConnectionListener listener) throws IOException
	{	
		StringBuffer response = new StringBuffer();
				
		// The same boundary string goes into the Content-Type header and into the body, so both
		// must change together.
		String boundary = "*****";					

        // prepare form data
        String[] formData = preparePostFormData(func, params, file.getName(), boundary);

		HttpURLConnection conn = null;
		long totalBytesRead = 0;
		
		// total bytes to send
        long totalBytestoSend = file.length() + formData[0].getBytes().length + formData[1].getBytes().length;

		long time = System.currentTimeMillis();
        // notify listener/task progress (0%)
		if (listener != null) {
			listener.connectionProgress(0);
		}

        // prepare input file stream
        FileInputStream fileInputStream;
        try {
            // A missing file becomes a plain IOException, which createSnapshot logs and turns into
            // an empty response.
            fileInputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new IOException("File " + file.getName() + " not found.");
        }

        DataOutputStream out = null;
        BufferedReader in = null;
		try {
        
			// setup connection
			URL url = new URL(ApiURL + "photoupload");
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
					
			out = new DataOutputStream(conn.getOutputStream());
			
			// start writing POST form data
			out.writeBytes(formData[0]);
			
			// notify listener/task progress
			totalBytesRead += formData[0].getBytes().length;
			out.flush();
			if (listener != null) {
				listener.connectionProgress((int)(totalBytesRead * 100 / totalBytestoSend));
			}

			// active listener check of connection cancellation
			if (listener != null && listener.isConnectionCancelled()) {
				// Cancellation is checked here, before each file chunk, and again before the
				// trailer. ConnectionCancelledException is caught below, so a cancelled upload
				// returns an empty string instead of throwing.
				throw new ConnectionCancelledException();
			}
			
			byte buffer[] = new byte[2048];

			// transfer data to output stream
			int bytesRead = fileInputStream.read(buffer);

			// Reads up to 2048 bytes at a time. read returns -1 only at end of file, and a short
			// read still writes exactly bytesRead bytes.
			while (bytesRead != -1) {
				
				// active listener check of connection cancellation
				if (listener != null && listener.isConnectionCancelled()) {
					throw new ConnectionCancelledException();
				}
                
                out.write(buffer, 0, bytesRead);

                // flush after each write so data is sent throughout the communication
                out.flush();

                totalBytesRead += bytesRead;
                if (listener != null) {
                	listener.connectionProgress((int)(totalBytesRead * 100 / totalBytestoSend));
                }
                                          
                bytesRead = fileInputStream.read(buffer);
			}
			// active listener check of connection cancellation before finishing 
			if (listener != null && listener.isConnectionCancelled()) {
				throw new ConnectionCancelledException();
			}
			
			// finish writing POST form data
			out.writeBytes(formData[1]);
			
			// notify listener/task progress
			totalBytesRead += formData[1].getBytes().length;
			out.flush();
			if (listener != null) {
				listener.connectionProgress((int)(totalBytesRead * 100 / totalBytestoSend));
			}
			
			// finish with stream
			out.close();
	
			in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"), 8000);
			String line;
			while ((line = in.readLine()) != null) {
				response.append(line + "\n");
			}
	
            logD("WAYN API: " + url.toString() + " - " + String.valueOf(System.currentTimeMillis() - time));
			Stats.trackTiming(Stats.TimingCategory.HTTP_REQUEST, System.currentTimeMillis() - time, Stats.TimingEvent.POST_PHOTO_UPLOAD, func);

		} catch (ConnectionCancelledException cce) {
			// do nothing
		} finally {
			// disconnect HTTP connection
			if (conn != null) {
				// The finally block disconnects and closes the file and both streams, whether the
				// upload finished, was cancelled or threw. close skips nulls, so streams that were
				// never opened are passed over without error.
				conn.disconnect();
			}
			close(fileInputStream);
			close(out);
			close(in);
		}

		return response.toString();
	}

    /**
     * Closes when non-null and ignores any IOException, so an IOException raised while cleaning up
     * in finally never replaces the exception already propagating.
     */
    private void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

	/**
	 * Sorts the keys case-insensitively, appends each key followed by its value, adds a suffix,
	 * and hashes the whole string with Md5. For example, {b=2, A=1} under the secret-based method
	 * gives "A1b2" plus ApiSecret. Under the no-secret method the suffix is the member token,
	 * except for MemberRegister and the three GeneralGet lookups, which append the lowercased
	 * function name instead. A null value or token is appended as the text null.
	 */
	private String GetPostSig(Hashtable<String, String> params, String func)
	{
	    String s = "";
	    
	    Vector<String> v = new Vector<String>(params.keySet());
	    Collections.sort(v, String.CASE_INSENSITIVE_ORDER);

	    Iterator<String> it = v.iterator();
	    
	    
		while(it.hasNext())
		{
		    String key = it.next();
		    s += key;
		    s += params.get(key);
		}
		
		if(ApiAuthMethod == 1 && (func.equalsIgnoreCase("MemberRegister") || func.equalsIgnoreCase("GeneralGetCountries") || func.equalsIgnoreCase("GeneralGetNationalities") || func.equalsIgnoreCase("GeneralGetCities")))
		{
			s += func.toLowerCase();
		}
		else 
		{
			switch(ApiAuthMethod)
			{
				case 0:
					s += ApiSecret;
					break;
				case 1:
					s += ApiMemberToken;
					break;
				default:
					break;
			}
		}
		
		return Md5(s);
	}

	/**
	 * Hex MD5 of the UTF-8 bytes. BigInteger drops leading zero digits, so the loop pads the
	 * result back to 32 characters; a digest starting with byte 0x0a would otherwise come out 31
	 * long. null is hashed as the empty string, and if the encoding or algorithm were missing the
	 * result is empty.
	 */
	public static String Md5(String value) {
		String hashtext = "";
		try {
			if (value == null) {
				value = "";
			}
			byte[] bytesOfMessage = value.getBytes("UTF-8");
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] thedigest = md.digest(bytesOfMessage);
			BigInteger bigInt = new BigInteger(1,thedigest);
			hashtext = bigInt.toString(16);
			while(hashtext.length() < 32 ){
				hashtext = "0"+hashtext;
			}
		} catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
		}
		return hashtext;
	}

	/**
	 * Returns the raw GeneralGetURL response and leaves parsing to the caller.
	 */
	public String GeneralGetURL(String urltype, long member_key)
	{
		String response = "";
		
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("urltype", urltype);
		params.put("member_key", String.valueOf(member_key));
		
		response = createSnapshot("GeneralGetURL", WAYNAPI_FUNCACCESSLEVEL.ALL, params, null);
		
		return response;
	}

	/**
	 * Asks the server whether the stored session is still valid, sending ApiMemberKey as
	 * member_key. An empty response, a non-OK result or a parse failure all give false.
	 */
	public boolean checkAccess() {
		boolean ok = false;
		
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("member_key", String.valueOf(ApiMemberKey));
		
		String response = createSnapshot("GeneralCheckAccess", WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);
		
		if (response.equals("")) {
            logE("GeneralCheckAccess: empty response.");
		} else {
		  try {
            ok = isJSONResponseOK(response);
          } catch (JSONException e) {
              logE("GeneralCheckAccess: broken response - " + logger.stackTraceToString(e));
              e.printStackTrace();
          }
		}
		
		return ok;
	}
	
	/**
	 * Parses an integer and gives 0 for anything that does not parse, such as "abc", "" or null
	 * (Integer.parseInt throws NumberFormatException for null as well). "42" gives 42.
	 */
	public static int safeZero(String val)
	{
		int i = 0;
		try
		{
			i = (val == "" ? 0 : Integer.parseInt(val));
		}
		catch(NumberFormatException ex)
		{
			
		}
		
		return i;
	}

    /**
     * Clears the session locally only; no request is sent. Under the secret-based method, later
     * MEMBER calls then send uid 0 and an empty utk.
     */
    public void logoff() {
        ApiMemberKey = 0;
        ApiMemberToken = "";
    }

	/**
	 * onlyVote 0 asks MeetingsGetMembers for a member; setMeet sends the same function with
	 * onlyVote 1. Every String argument must be non-null for the Hashtable. Returns the first RS
	 * entry or null.
	 */
	public JSONObject getMeetPeople(int memberKey, int meet_member_key, String answer, String gender, String ageFrom, String ageTo, String townKey, String townName, String countryCode) {

		JSONObject object = null;
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("member_key", String.valueOf(memberKey));
		params.put("meet_member_key", String.valueOf(meet_member_key));
		params.put("answer", answer);
		params.put("gender", gender);
		params.put("age_from", ageFrom);
		params.put("age_to", ageTo);
		params.put("town_key", townKey);
		params.put("town_name", townName);
		params.put("country_code", countryCode);
		params.put("onlyVote", "0");
		String apiResponse = createSnapshot("MeetingsGetMembers", WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);

		try {
			if (isJSONResponseOK(apiResponse)) {
				object = getJSONObjectFromRS(apiResponse);
			} else {
                logE("getMeetPeople: response error - " + getErrorDescFromJSONResponse(apiResponse));
			}
		} catch (JSONException e) {
            logE("getMeetPeople: broken response - " + logger.stackTraceToString(e));
            e.printStackTrace();
		}

		return object;
	}

	/**
	 * Sends a vote through the same MeetingsGetMembers call with every filter empty. The response
	 * is not read, so the caller learns nothing about the outcome.
	 */
	public void setMeet(int memberKey, int meet_member_key, String answer) {

		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("member_key", String.valueOf(memberKey));
		params.put("meet_member_key", String.valueOf(meet_member_key));
		params.put("answer", answer);
		params.put("gender", "");
		params.put("age_from", "");
		params.put("age_to", "");
		params.put("town_key", "");
		params.put("town_name", "");
		params.put("country_code", "");
		params.put("onlyVote", "1");

		createSnapshot("MeetingsGetMembers", WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);
	}

	/**
	 * Returns the whole RS array for a town-name lookup, or null when the response is not OK.
	 * Unlike getJSONObjectFromRS, it does not check count.
	 */
	public JSONArray getLocationHint(String townName) {

		JSONArray array = null;
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("name", townName);

		String apiResponse = createSnapshot("GeneralGetLocationHint", WAYNAPI_FUNCACCESSLEVEL.ALL, params, null);

		try {
			if (isJSONResponseOK(apiResponse)) {
				array = getJSONArrayFromRS(apiResponse);
			} else {
                logE("getLocationHint: response error - " + getErrorDescFromJSONResponse(apiResponse));
			}
		} catch (JSONException e) {
            logE("getLocationHint: broken response - " + logger.stackTraceToString(e));
            e.printStackTrace();
		}

		return array;
	}

	/**
	 * Returns display strings for three counters, each capped at "99+": 150 unread messages become
	 * "99+" and 42 becomes "42". A failed or non-OK response leaves all three at "0". The request
	 * table is cleared and reused as the result, so it ends holding only messages, selections and
	 * friend_requests.
	 */
	public Hashtable<String, String> memberNotificationsCount(int memberKey) {
		
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("member_key", String.valueOf(memberKey));
		// include wayn messages in messages_count
		params.put("with_wayn_messages", "1");
		
		String apiResponse = createSnapshot("MemberNotificationsCount", WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);
		
		String unreadString;
		String selectionsString;
		String friendRequestsString;
		
		int unreadMessages = 0;
		int selections = 0;
		int friendRequests = 0;
		
		try {
			if (isJSONResponseOK(apiResponse)) {
								
				JSONObject jrespObject = getJSONObjectFromRS(apiResponse);
								
				unreadMessages = jrespObject.getInt("messages_count");
				selections = jrespObject.getInt("selections_count");
				friendRequests = jrespObject.getInt("friend_requests_count");
			} else {
                logE("memberNotificationsCount: response error - " + getErrorDescFromJSONResponse(apiResponse));
			}
		} catch (JSONException e) {
            logE("memberNotificationsCount: broken response - " + logger.stackTraceToString(e));
            e.printStackTrace();
		}
		
		if(unreadMessages>99)
			unreadString = "99+";
		else
			unreadString = String.valueOf(unreadMessages);
		
		if(selections>99)
			selectionsString = "99+";
		else
			selectionsString = String.valueOf(selections);
		
		if(friendRequests>99)
			friendRequestsString = "99+";
		else
			friendRequestsString = String.valueOf(friendRequests);
		
		params.clear();
		params.put("messages", unreadString);
		params.put("selections", selectionsString);
		params.put("friend_requests", friendRequestsString);
		
		return params;
	}

	/**
	 * Returns the raw MemberEditDetails response. An empty townKey is sent as "0"; townKey must
	 * not be null, because its length is read.
	 */
	public String editProfile(int memberKey, String memberForename, String memberSurname, String memberDOB, String memberSex, String memberTown, String memberCountry, String townKey){

		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("member_key", String.valueOf(memberKey));
		params.put("member_forename", memberForename);
		params.put("member_surname", memberSurname);
		params.put("member_dob", memberDOB);
		params.put("member_sex", memberSex);
		params.put("member_town", memberTown);
		params.put("member_country", memberCountry);
		params.put("town_key", (townKey.length()==0 ? "0":townKey));
		
		String apiResponse = createSnapshot("MemberEditDetails", WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);
			
		return apiResponse;
	}

	/**
	 * Reads RS straight from the response after the OK check. If RS is missing, the JSONException
	 * is logged and null is returned.
	 */
	public JSONArray memberGetNotificationsSettings(int memberKey){
		
		JSONArray array = null;
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("member_key", String.valueOf(memberKey));
		
		String apiResponse = createSnapshot("MemberGetNotificationsSettings", WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);
		
		try {
			if (isJSONResponseOK(apiResponse)) {
				JSONObject response = new JSONObject(apiResponse);
				array = response.getJSONArray("RS");
			} else {
                logE("memberGetNotificationsSettings: response error - " + getErrorDescFromJSONResponse(apiResponse));
			}
		} catch (JSONException e) {
            logE("memberGetNotificationsSettings: broken response - " + logger.stackTraceToString(e));
            e.printStackTrace();
		}
		
		return array;
	}
	
	/**
	 * Follows the same pattern as memberGetNotificationsSettings, for MemberGetBestPhotos.
	 */
	public JSONArray getMemberBestPhotos(int memberKey) {

		JSONArray array = null;
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("member_key", String.valueOf(memberKey));

		String apiResponse = createSnapshot("MemberGetBestPhotos", WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);

		try {
			if (isJSONResponseOK(apiResponse)) {
				JSONObject response = new JSONObject(apiResponse);
				array = response.getJSONArray("RS");
			} else {
                logE("getMemberBestPhotos: response error - " + getErrorDescFromJSONResponse(apiResponse));
			}
		} catch (JSONException e) {
            logE("getMemberBestPhotos: broken response - " + logger.stackTraceToString(e));
            e.printStackTrace();
		}

		return array;
	}

    /**
     * Returns the first RS entry describing the link between the two members, or null on any
     * failure.
     */
    public JSONObject getFriendsCheckConnection(int memberKey, int contact_member_key)
    {
        JSONObject object = null;

        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("member_key", String.valueOf(memberKey));
        params.put("contact_member_key", String.valueOf(contact_member_key));

        String apiResponse = createSnapshot("FriendsCheckConnection", WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);

        try {
            if(isJSONResponseOK(apiResponse))
            {
                object = getJSONObjectFromRS(apiResponse);
            }
            else {
                logE("getFriendsCheckConnection: response error - " + getErrorDescFromJSONResponse(apiResponse));
            }
        } catch (JSONException e) {
            logE("getFriendsCheckConnection: broken response - " + logger.stackTraceToString(e));
            e.printStackTrace();
        }

        return object;
    }

	/**
	 * Runs the registration on an AsyncTask so the network call happens off the calling thread.
	 * This method returns at once and the response is ignored. The single null argument given to
	 * execute is never read.
	 */
	public void memberAddMobileDevice(final int memberKey, final String push_id) {

		AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>(){

			@Override
			protected Object doInBackground(Object... params2) {

				Hashtable<String, String> params = new Hashtable<String, String>();
				params.put("member_key", String.valueOf(memberKey));
				params.put("device_id", DeviceID);
				params.put("device_type", "android");
				params.put("push_id", push_id);
				
				createSnapshot("MemberAddMobileDevice", WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);
								
				return null;
			}
			
		};
		
		task.execute(new Object[]{null});
	}

	/**
	 * Background counterpart of memberAddMobileDevice that sends this reader's DeviceID for
	 * removal. Its response is ignored too.
	 */
	public void memberDeleteMobileDevice(final int memberKey) {

		AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>(){

			@Override
			protected Object doInBackground(Object... params2) {

				Hashtable<String, String> params = new Hashtable<String, String>();
				params.put("member_key", String.valueOf(memberKey));
				params.put("device_id", DeviceID);
				
				createSnapshot("MemberDeleteMobileDevice", WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);
								
				return null;
			}
			
		};
		
		task.execute(new Object[]{null});
	}

	/**
	 * Returns true only when the link call answers OK, and only then calls the two WCommon
	 * setters. An empty, non-OK or unparsable response gives false.
	 */
	public boolean linkFBAccount(int member_key, String facebook_key
		, String facebook_token, String facebook_token_expire_time) {
		boolean ok = true;
		
		Hashtable<String, String> params = new Hashtable<String, String>();

		params.put("member_key", String.valueOf(member_key));
    	params.put("facebook_key", facebook_key);
        params.put("facebook_token", facebook_token);
        params.put("expire_time", facebook_token_expire_time);

        String response
        	= createSnapshot("FBLinkAccount", WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);

        try {
            if (isJSONResponseOK(response)) {
            	WCommon.setLoggedMemberFBConnected(true);
            	WCommon.setLoggedMemberAllowShareTQonFB(true);
            } else {
            	ok = false;
            }
        }
        catch(JSONException e) {
            e.printStackTrace();
            ok = false;
        }	
		
		return ok;
	}

	/**
	 * Asks the server to fetch the photo from photo_url into folder_key 0 rather than uploading
	 * bytes. is_profile maps to isProfilePhoto "1" or "0". Returns true only for an OK response.
	 */
	public boolean photoUploadFromURL(int member_key, String photo_url, String file_name, boolean is_profile) {
		boolean ok = false;
		
		Hashtable<String, String> params = new Hashtable<String, String>();

		params.put("member_key", String.valueOf(member_key));
		params.put("folder_key", String.valueOf(0));
        params.put("notes", "");
        if (is_profile)
        {
        	params.put("isProfilePhoto", "1");
        }
        else
        {
        	params.put("isProfilePhoto", "0");
        }
        params.put("file_url", photo_url);
        params.put("file_name", file_name);

        String response
        	= createSnapshot("PhotoUploadFromURL", WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);

        try {
            if (isJSONResponseOK(response)) {
            	ok = true;
            }
        }
        catch(JSONException e) {
            e.printStackTrace();
        }	
		
		return ok;
	}
	
	/**
	 * Returns the first RS entry or null. Its log lines are tagged getRatePhoto.
	 */
	public JSONObject getPhotoToRate(int member_key) {

		JSONObject object = null;
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("member_key", String.valueOf(member_key));
		
        String apiResponse
        	= createSnapshot("PhotosGetPhotoToRate", WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);

		try {
			if (isJSONResponseOK(apiResponse)) {
				object = getJSONObjectFromRS(apiResponse);
			} else {
                logE("getRatePhoto: response error - " + getErrorDescFromJSONResponse(apiResponse));
			}
		} catch (JSONException e) {
            logE("getRatePhoto: broken response - " + logger.stackTraceToString(e));
            e.printStackTrace();
		}

		return object;
	}

	/**
	 * The rating is sent and the response is not read.
	 */
	public void ratePhoto(int member_key, int photo_key, int rate_value) {

		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("member_key", String.valueOf(member_key));
		params.put("photo_key", String.valueOf(photo_key));
		params.put("rate", String.valueOf(rate_value));
		
        createSnapshot("PhotosRatePhoto", WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);
	}

	/**
	 * Sends no parameters of its own, only the fields createSnapshot adds. Returns RS or null.
	 */
	public JSONArray getImportServices() {		
		JSONArray array = null;
		
		Hashtable<String, String> params = new Hashtable<String, String>();
		
		String apiResponse = createSnapshot("FriendsImportGetServices", WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);
		
		try {
			if (isJSONResponseOK(apiResponse)) {
				JSONObject response = new JSONObject(apiResponse);
				array = response.getJSONArray("RS");
			} else {
				logE("getImportServices: response error - " + getErrorDescFromJSONResponse(apiResponse));
			}
		} catch (JSONException e) {
			logE("getImportServices: broken response - " + logger.stackTraceToString(e));
			e.printStackTrace();
		}
		
		return array;
	}

	/**
	 * Returns the raw response text. The email argument is sent under the key UserName.
	 */
	public String friendsImportFromService(int member_key, String service_name, String email, String password) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("member_key", String.valueOf(member_key));
		params.put("service_name", service_name);
		params.put("UserName", email);
		params.put("password", password);
		
		String apiResponse = createSnapshot("FriendsImportFromService", WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);
		
		return apiResponse;
	}

	public String friendsImportFromGmail(int member_key, String token, String secret) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("member_key", String.valueOf(member_key));
		params.put("token", token);
		params.put("secret", secret);		
		
		String apiResponse = createSnapshot("FriendsImportFromGmail", WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);
		
		return apiResponse;
	}
	
	/**
	 * params is final so the anonymous task can read it. The report runs on an AsyncTask and its
	 * response is ignored.
	 */
	public void photoAbuse(int member_key, int photo_key) {
		final Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("member_key", String.valueOf(member_key));
		params.put("photo_key", String.valueOf(photo_key));
			
		new AsyncTask<Void, Void, Void>(){

			@Override
			protected Void doInBackground(Void... p) {
				createSnapshot("PhotosReportAbuse", WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);							
				return null;
			}
		}.execute();
	}
	
	/**
	 * Returns raw text for one page of folders. This call names its paging keys pageSize and page,
	 * while getPhotoList and browsePhotos use page_size and page_num.
	 */
	public String getPhotoAlbums(int member_key, int owner_key,  int pageSize, int page)
	{
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("member_key", String.valueOf(member_key));
		params.put("user_key", String.valueOf(owner_key));
		params.put("pageSize", String.valueOf(pageSize));
		params.put("page", String.valueOf(page));
		params.put("with_general", "1");	
		
		String apiResponse = createSnapshot("PhotosGetFolders", WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);
		
		return apiResponse;
	}
	
	public String getPhotoList(int member_key, int owner_key,  int album_key, String album_type, int pageSize, int page)
	{
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("member_key", String.valueOf(member_key));
		params.put("user_key", String.valueOf(owner_key));
		params.put("folder_type", album_type);
		params.put("folder_key", String.valueOf(album_key));
		params.put("page_size", String.valueOf(pageSize));
		params.put("page_num", String.valueOf(page));
		params.put("thumb_size", "100");
		
		String apiResponse = createSnapshot("PhotosGetListByFolder", WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);
		
		return apiResponse;		
	}
	
	public String browsePhotos(int member_key, int sort_order, int pageSize, int page)
	{
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("member_key", String.valueOf(member_key));
		params.put("sort_order", String.valueOf(sort_order));
		params.put("page_size", String.valueOf(pageSize));
		params.put("page_num", String.valueOf(page));		

		String apiResponse = createSnapshot("PhotosBrowse", WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);
		
		return apiResponse;		
	}

	/**
	 * The create, delete and rename folder calls below, and the photo delete and note edit calls,
	 * all drop the response string.
	 */
	public void createPhotosFolder(int member_key, String album_name) {

		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("member_key", String.valueOf(member_key));
		params.put("folder_name", album_name);
		createSnapshot("PhotosCreateFolder", WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);
	}

	public void deletePhotosFolder(int member_key, int album_key) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("member_key", String.valueOf(member_key));
		params.put("folder_key", String.valueOf(album_key));
		createSnapshot("PhotosDeleteFolder", WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);
	}

	public void renamePhotosFolder(int member_key, int album_key, String album_name) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("member_key", String.valueOf(member_key));
		params.put("folder_key", String.valueOf(album_key));
		params.put("folder_name", album_name);
		createSnapshot("PhotosRenameFolder", WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);		
	}
	
	public void deletePhoto(int member_key, int photo_key){
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("member_key", String.valueOf(member_key));
		params.put("photo_key", String.valueOf(photo_key));
		createSnapshot("PhotoDelete", WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);		
	}
	
	public void editPhotoNote(int member_key, int photo_key, String note){
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("member_key", String.valueOf(member_key));
		params.put("photo_key", String.valueOf(photo_key));
		params.put("note", note);
		createSnapshot("PhotosEditPhotoNote", WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);		
	}
	
	/**
	 * HomeGetTown is the one call PostData gives a 5-second timeout. The raw response is returned.
	 */
	public String homeGetTown(int member_key, String lat, String lon){
				
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("member_key", String.valueOf(member_key));
		params.put("lat", lat);
		params.put("lon", lon);
		
		String apiResponse = createSnapshot("HomeGetTown", WAYNAPI_FUNCACCESSLEVEL.ALL, params, null);
		
                 
		return apiResponse;		
	}
	
	
	/**
	 * Static plain GET outside the signed API. lat and lon are appended unencoded and units=metric
	 * is fixed. Returns the body text, or an empty string if the request fails.
	 */
	public static String getWeather(String lat, String lon)
	{	
		// current weather from OpenWeatherMap, metric units
		String url = WaynConnector.WEATHER_URL + "?lat=" + lat + "&lon=" + lon + "&units=metric";
		
		return HTTPGetRequest(url);
	}
	
	/**
	 * Sent at ALL level, so under the secret-based method no uid goes with it. top becomes
	 * pageSize.
	 */
	public String getNearPlaces(double lat, double lon, int top)
	{
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("pageSize", String.valueOf(top));
		params.put("lat", String.valueOf(lat));
		params.put("lon", String.valueOf(lon));
		
		String apiResponse = createSnapshot("ExploreGetNearPlaces", WAYNAPI_FUNCACCESSLEVEL.ALL, params, null);
		
		return apiResponse;
	}
	
	public String getLatestTownPhotos(int member_key, int townKey, int top)
	{
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("member_key", String.valueOf(member_key));
		params.put("pageSize", String.valueOf(top));
		params.put("town_key", String.valueOf(townKey));
		
		String apiResponse = createSnapshot("ExploreGetLatestPhotos", WAYNAPI_FUNCACCESSLEVEL.ALL, params, null);
		
		return apiResponse;
	}
	
	public String getBestTips(int member_key, int townKey, int cityKey, String countryCode, int top)
	{
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("member_key", String.valueOf(member_key));
		params.put("pageSize", String.valueOf(top));
		params.put("town_key", String.valueOf(townKey));
		params.put("city_key", String.valueOf(cityKey));
		params.put("country_code", countryCode);
		
		String apiResponse = createSnapshot("ExploreGetBestTips", WAYNAPI_FUNCACCESSLEVEL.ALL, params, null);
		
		return apiResponse;
	}
	
	/**
	 * Reads the body line by line with a 60-second connect and read timeout. Errors are printed,
	 * and whatever was read before the failure, often nothing, is returned.
	 */
	private static String HTTPGetRequest(String urlString) {
       
 	   StringBuffer response = new StringBuffer();
 	   
		try {
			URL url = new URL(urlString);
			URLConnection conn = url.openConnection();
			
			conn.setConnectTimeout(60000);
			conn.setReadTimeout(60000);
			
			BufferedReader rd = new BufferedReader(
					       new InputStreamReader(conn.getInputStream(), "UTF-8"), 8000);
					    String line;
					    while ((line = rd.readLine()) != null) {
					    	response.append(line + "\n");
					    }
					    rd.close();
						
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
 	   
 	   return response.toString();
    }

    /**
     * PostPhotoUpload polls this from the thread running the upload. It calls
     * isConnectionCancelled before and between chunks, and connectionProgress with a percentage
     * from 0 to 100.
     */
    public interface ConnectionListener {
        public boolean isConnectionCancelled();
        public void connectionProgress(int percent);
    }

    /**
     * Exception for cancelled connection.
     */
    public class ConnectionCancelledException extends Exception {

        public ConnectionCancelledException() {}

        public ConnectionCancelledException(String message) {
            super(message);
        }
    }
}
