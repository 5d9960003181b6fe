/*
 * Signs a user in through Facebook, or links Facebook to the member already signed in, and then
 * opens the next screen. onCreate starts Facebook authorization. On success the dialog listener
 * reads the Facebook user id and token on a background task, saves the token to shared
 * preferences, and then runs doLoginFB on a worker thread. doLoginFB links the account when a
 * member key exists and otherwise logs in by Facebook id. Its handler then picks the next step:
 * the redirect target, an error box that returns to the splash screen, or doRegisterFB, which
 * queries the Facebook profile and opens registration prefilled. justCloseOnFinish marks link-only
 * mode, in which leaving never opens the splash screen.
 */
package com.torlarel.android.WaynMeetPeople;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.torlarel.android.WaynMeetPeople.lib.Constants;
import com.torlarel.android.WaynMeetPeople.lib.CustomExceptionHandler;
import com.torlarel.android.WaynMeetPeople.lib.Locations;
import com.torlarel.android.WaynMeetPeople.lib.MyLogger;
import com.torlarel.android.WaynMeetPeople.lib.Stats;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;
import com.torlarel.android.WaynMeetPeople.lib.WaynCommon;
import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBconnectActivity extends Activity {
	Context _context;

	Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");

	private WaynCommon common;
	MyLogger logger;
	private SharedPreferences prefs;
	private WaynConnector wayn;

	/**
	 * Token expiry in seconds, set by the background task and passed as text to the server and to
	 * registration.
	 */
	private long acces_expiration;
	private String access_token;
	private String fb_uid;
	/**
	 * Intent started after success; read from the launch extras and also forwarded to registration
	 * as an extra.
	 */
	private Intent redirect;

	Hashtable<String, String> regParams;
	/**
	 * True when launched only to connect Facebook to the signed-in member: no redirect is read,
	 * success shows a toast, and leaving does not open the splash screen.
	 */
	private boolean justCloseOnFinish = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Check for crashes in the app.
		CustomExceptionHandler customExceptionHandler = new CustomExceptionHandler();
		// Installed before the layout is set, so a crash later in onCreate also reaches it.
		Thread.setDefaultUncaughtExceptionHandler(customExceptionHandler);

		setContentView(R.layout.fbconnect);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		_context = this;

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		wayn = new WaynConnector(prefs, "FBConnect");

		// Starts empty so that, if the profile request fails, the check in doLoginFB treats the
		// login as failed.
		fb_uid = "";
		access_token = null;

		common = new WaynCommon(_context);

		logger = new MyLogger("FBconnect");

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			justCloseOnFinish = extras.getBoolean("just_close_on_finish", false);
			
			if (!justCloseOnFinish)
			{
				redirect = (Intent) extras.get("redirect");
			}
			else
			{
				redirect = null;
			}
		}

		// Starts the Facebook login; the outcome arrives through the dialog listener, and for
		// login through the installed app only after onActivityResult forwards it.
		facebook.authorize(this, Constants.FBPerms, dialog);
	}

	@Override
	public void onBackPressed() {

		finish();

		if (!justCloseOnFinish) {
			Intent splash = new Intent(this, SplashActivity.class);
			startActivity(splash);
		}
	}

	@Override
	protected void onResume() {
		// Load user settings
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		wayn = new WaynConnector(prefs, "FBConnect");

		// A positive member key in preferences means a member is signed in, so this login screen
		// closes on resume; link-only mode skips this because linking needs a signed-in member.
		if (wayn.member_key() > 0 && !justCloseOnFinish) {
			finish();
		}

		super.onResume();
	}

	Facebook.DialogListener dialog = new Facebook.DialogListener() {
		@Override
		public void onComplete(Bundle values) {

			// The progress indicator stays up through both background stages and is dismissed by
			// whichever redirect or error path ends the flow.
			common.progressShow("");

			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					SharedPreferences.Editor editor = prefs.edit();

					try {
						// Graph request for the signed-in Facebook user; if the request or the
						// JSON parse fails, fb_uid stays empty and the handler in doLoginFB
						// reports an error.
						JSONObject fbJSON = new JSONObject(facebook.request("me"));

						fb_uid = fbJSON.getString("id");
					} catch (MalformedURLException e) {
						logger.writeError("FBconnect: login - " + logger.stackTraceToString(e));
						e.printStackTrace();
					} catch (JSONException e) {
						logger.writeError("FBconnect: login - " + logger.stackTraceToString(e));
						e.printStackTrace();
					} catch (IOException e) {
						logger.writeError("FBconnect: login - " + logger.stackTraceToString(e));
						e.printStackTrace();
					}

					access_token = facebook.getAccessToken();
					// Converted from milliseconds to seconds, e.g. 1,400,000,000,000 ms becomes
					// 1,400,000,000.
					acces_expiration = facebook.getAccessExpires() / 1000;

					// Save fb token and its expiration
					editor.putString("access_token", access_token);
					editor.putLong("access_expires", acces_expiration);
					// Saved even when the id lookup failed, since the token comes from the
					// Facebook session rather than from the request.
					editor.commit();

					return null;
				}

				@Override
				protected void onPostExecute(Void result) {

					// onPostExecute runs on the main thread, so doLoginFB and its Handler are
					// built there; network calls run on the new thread while the handler's message
					// is processed on the UI thread.
					Thread thread = new Thread(new doLoginFB());
					thread.start();

				}

			}.execute();

			return;
		}

		@Override
		public void onFacebookError(FacebookError error) {
			logger.writeError("FBconnect: login - " + error.getErrorType());
			// An empty string makes fbErrorMessage use its default text.
			fbErrorMessage("");
		}

		@Override
		public void onError(DialogError e) {
			logger.writeError("FBconnect: url failed - " + logger.stackTraceToString(e));
			fbErrorMessage("");
			return;
		}

		@Override
		public void onCancel() {
			Stats.trackEvent(getApplicationContext(), Stats.EventCategory.FBCONNECT, Stats.EventAction.OTHER, "FBconnect_canceled");
			// The user returns to the splash screen, or in link-only mode the activity only
			// closes.
			homeRedirect();
		}

	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result of the Facebook app login back to the SDK so it can call the dialog
		// listener; without this, login through the installed app would never complete.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}

	@Override
	public void onStart() {
		super.onStart();

		Stats.trackView(getApplicationContext(), "FBconnectActivity");
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Shared exit for cancel, errors and a missing redirect; in link-only mode it only closes the
	 * activity.
	 */
	private void homeRedirect() {
		common.progressDismiss();

		finish();

		if (!justCloseOnFinish) {
			Intent home = new Intent(_context, SplashActivity.class);
			// CLEAR_TOP removes activities above an existing splash screen instead of stacking a
			// new one on top of them.
			home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(home);
		}
	}

	private void mainRedirect() {
		// close fbconnect activity and redirect user
		common.progressDismiss();

		// With no redirect, which is always the case in link-only mode, this falls back to
		// homeRedirect.
		if (redirect != null) {
			redirect.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(redirect);
			finish();
		} else {
			homeRedirect();
		}
	}

	/**
	 * A non-empty argument replaces the default login or link text; every caller here passes an
	 * empty string. Facebook logout runs in the background while the box is shown, and OK leads to
	 * homeRedirect.
	 */
	private void fbErrorMessage(String message) {
		String messageText = "Couldn't log you in. Please try again.";

		if (justCloseOnFinish) {
			messageText = "Couldn't connect your account. Please try again.";
		}

		if (message != null && message.length() > 0) {
			messageText = message;
		}

		common.progressDismiss();

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					facebook.logout(_context);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				return null;
			}

		}.execute();

		common.MsgBox(messageText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				homeRedirect();
			}
		});
	}

	private void redirectToRegistration(String forename, String surname, String email, Date dob, String sex, String facebook_key, String facebook_token, String facebook_token_expiration) {
		Intent registration = new Intent(_context, RegistrationActivity.class);
		registration.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		registration.putExtra("forename", forename);
		registration.putExtra("surname", surname);
		registration.putExtra("email", email);

		// The birth date goes as yyyy-MM-dd text, e.g. 15 March 1990 becomes "1990-03-15", or as
		// an empty string when the birthday could not be parsed.
		String dobString = "";
		if (dob != null) {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			dobString = formatter.format(dob);
		}

		registration.putExtra("dob", dobString);
		registration.putExtra("sex", sex);
		registration.putExtra("facebook_key", facebook_key);
		registration.putExtra("facebook_token", facebook_token);
		registration.putExtra("facebook_token_expiration", facebook_token_expiration);
		registration.putExtra("redirect", redirect);
		startActivity(registration);

		// Closing here means back from registration does not return to this screen.
		finish();
	}

	// Logs to wayn servers
	class doLoginFB implements Runnable {
		/**
		 * Written by run on the worker thread and read by the handler after the message arrives.
		 */
		boolean isConnected;

		/**
		 * Created along with the runnable on the main thread, so handleMessage runs on the UI
		 * thread and may show dialogs and start activities.
		 */
		private Handler handlerLogin = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// Same test as in run: a missing Facebook id or token means no server call was
				// made.
				if ((fb_uid == null) || (fb_uid.length() == 0) || (access_token == null)) {
					fbErrorMessage("");
				} else {
					if (justCloseOnFinish) {
						if (isConnected) {
							Toast.makeText(_context, "Your Facebook account has been connected", Toast.LENGTH_SHORT).show();
							WCommon.setLoggedMemberFBConnected(true);
							WCommon.setLoggedMemberAllowShareTQonFB(true);
							mainRedirect();
						} else {
							WCommon.showMessageBox(_context, false, "", "Sorry, there was problem with connecting your Facebook account", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									mainRedirect();
								}
							}, null);
						}
					} else {
						// A new connector read from shared preferences tells whether loginWithFB
						// produced a member key.
						WaynConnector wayn = new WaynConnector(prefs, "fblogin");

						if (wayn.member_key() > 0) {
							WaynCommon common = new WaynCommon(_context);
							common.addPushMobileDevice();
							FBconnectActivity.this.common.progressDismiss();
							mainRedirect();
						} else {
							// No member matched this Facebook account, so the activity's connector
							// is logged off and doRegisterFB collects profile data; it is built
							// here on the main thread so its handler also posts to the UI thread.
							FBconnectActivity.this.wayn.logoff();
							Thread thread = new Thread(new doRegisterFB());
							thread.start();
						}
					}
				}
			}
		};

		@Override
		public void run() {
			if ((fb_uid != null) && (fb_uid.length() > 0) && (access_token != null)) {
				if (wayn.member_key() > 0) {

					// A signed-in member gets the Facebook account linked, with the expiry sent as
					// seconds text.
					isConnected = wayn.api.linkFBAccount(wayn.member_key(), fb_uid, access_token, String.valueOf(acces_expiration));
				} else {
					wayn.loginWithFB(fb_uid, access_token);
					// The logged member's data, loaded as the splash loads it
					if (wayn.member_key() > 0) WCommon.loadMemberFromServer(wayn);
				}
			}

			// Sent on every path, so the handler always decides the outcome.
			handlerLogin.sendEmptyMessage(0);
		}
	}

	// Register member with facebook data and redirect to registration screen
	// for user to fill in all details
	class doRegisterFB implements Runnable {

		String sForename = "";
		String sSurname = "";
		String sEmail = "";
		/**
		 * The deprecated constructor counts years from 1900 and months from zero, so this is 1
		 * February 1980; a successful run replaces it with the parsed date or null.
		 */
		Date dDob = new Date(80, 1, 1);
		String sSex = "";
		String country = "";
		String town = "";

		String sCity = "";

		/**
		 * Non-zero after a request or JSON failure; the handler then shows the error box instead
		 * of opening registration.
		 */
		int resultErrMsg = 0;

		// Handler to redirect user to registration screen when facebook data is loaded
		private Handler handlerRegister = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (resultErrMsg != 0) {
					fbErrorMessage("");
					return;
				}
				common.progressDismiss();
				redirectToRegistration(sForename, sSurname, sEmail, dDob, sSex, fb_uid, access_token, String.valueOf(acces_expiration));
			}
		};

		@Override
		public void run() {
			Bundle params = new Bundle();
			params.putString("method", "fql.query");
			params.putString("query", "SELECT uid, sex, email, first_name, last_name, name, birthday_date, pic_square, pic_big, hometown_location, current_location FROM user WHERE uid=me()");

			try {

				String response = facebook.request(params);

				// The query result is read as a JSON array, so it is wrapped under "data" for
				// JSONObject and its first row is taken; an empty array makes getJSONObject(0)
				// throw and sets the error flag.
				response = "{\"data\":" + response + "}";
				JSONObject fbJSON = new JSONObject(response);
				JSONArray jRSArray = fbJSON.getJSONArray("data");
				JSONObject jresultObject = jRSArray.getJSONObject(0);

				sForename = jresultObject.getString("first_name");
				sSurname = jresultObject.getString("last_name");
				// getString throws JSONException when a field is missing, which ends the whole run
				// with the error flag set.
				sEmail = jresultObject.getString("email");

				String fbBDate = jresultObject.getString("birthday_date");

				// Facebook sends the birthday month first (MM/DD/YYYY). It is reparsed as yyyy-MM-dd, so
				// only the calendar day is kept.
				SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");

				try {
					// An unparseable birthday leaves dDob null, which registration receives as an
					// empty dob string.
					Date dateObj = format.parse(fbBDate);

					SimpleDateFormat postFormater = new SimpleDateFormat("yyyy-MM-dd");

					String bd = postFormater.format(dateObj);
					dDob = postFormater.parse(bd);

				} catch (ParseException e) {
					logger.writeError("FBconnect: doRegisterFB - " + logger.stackTraceToString(e));
					e.printStackTrace();
					dDob = null;
				}

				sSex = jresultObject.getString("sex");

				// Any value other than "female", in any letter case, maps to "M".
				if (sSex.equalsIgnoreCase("female")) {
					sSex = "F";
				} else {
					sSex = "M";
				}

				sCity = "0";

				// get user hometown location
				JSONObject jFBLocation = null;

				try {
					// The empty catch leaves jFBLocation null when the field is absent or is not
					// an object, such as a JSON null, so the device location is used instead.
					jFBLocation = new JSONObject(jresultObject.getString("hometown_location"));
				} catch (Exception e) {
				}
				;

				if (jFBLocation != null) {
					// If the location object lacks country or city, getString throws and the outer
					// catch sets the error flag.
					country = jFBLocation.getString("country");
					town = jFBLocation.getString("city");
				}

				if ((country.length() == 0) || (town.length() == 0)) {
					// country or town not supplied. Lookup location from the device

					Hashtable<String, String> locationParams = Locations.getDeviceLocation(_context);

					country = locationParams.get("country_code");
					town = locationParams.get("town_name");
				}
			} catch (MalformedURLException e) {
				logger.writeError("FBconnect: doRegisterFB - " + logger.stackTraceToString(e));
				e.printStackTrace();
				resultErrMsg = 1;
			} catch (JSONException e) {
				logger.writeError("FBconnect: doRegisterFB - " + logger.stackTraceToString(e));
				e.printStackTrace();
				resultErrMsg = 1;
			} catch (IOException e) {
				logger.writeError("FBconnect: doRegisterFB - " + logger.stackTraceToString(e));
				e.printStackTrace();
				resultErrMsg = 1;
			}

			handlerRegister.sendEmptyMessage(0);
		}
	}
}
