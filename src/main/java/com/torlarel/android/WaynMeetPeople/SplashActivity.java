/*
 * Runs at launch: it records campaign and referrer attribution, checks network connectivity and
 * then checks whether a stored login still works. When connected, CheckLoginAsyncTask builds a
 * WaynConnector from the default shared preferences, calls checkAccess and treats a positive
 * member_key as logged in. In that case it loads the member and opens WaynAndroidActivity.
 * Otherwise it logs off, registers for C2DM and slides in buttons for login, registration and
 * Facebook connect. With no connection a message box is shown, and the activity finishes when it
 * is dismissed. onDestroy walks the view tree to detach background drawables.
 */
package com.torlarel.android.WaynMeetPeople;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.torlarel.android.WaynMeetPeople.lib.CustomExceptionHandler;
import com.torlarel.android.WaynMeetPeople.lib.RateDialogManager;
import com.torlarel.android.WaynMeetPeople.lib.Stats;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;
import com.torlarel.android.WaynMeetPeople.lib.WaynCommon;
import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;

public class SplashActivity extends Activity {

	/**
	 * Holds this activity; the background task and the button listeners use it as their Context.
	 */
	Context _context;
	WaynCommon common;
	Intent notificationRedirect = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/*
		 * Install the app-wide handler for uncaught exceptions.
		 */
		CustomExceptionHandler customExceptionHandler = new CustomExceptionHandler();
		// Installed before the rest of startup so that later uncaught exceptions reach it; it
		// replaces any earlier default handler.
		Thread.setDefaultUncaughtExceptionHandler(customExceptionHandler);

		Intent intent = getIntent();
		Uri uri = intent.getData();
		if (uri != null) {
			String utm_source = uri.getQueryParameter("utm_source");
			String referrer = uri.getQueryParameter("referrer");

			// When utm_source is present, the campaign is set from the URI path, not from the
			// utm_source value; the referrer parameter is used only when utm_source is absent.
			if (utm_source != null) {
				Stats.setCampaign(this, uri.getPath());
			} else if (referrer != null) {
				Stats.setReferrer(this, referrer);
			}
		}
		// Values stored by ReferralReceiver are applied after the URI values, so when both exist
		// these calls run last; null or empty strings are skipped.
		String referralString = ReferralReceiver
				.retrieveReferralString(getApplicationContext());
		if (referralString != null && referralString.length() > 0) {
			Stats.setReferrer(this, referralString);
		}

		String referralCampaign = ReferralReceiver
				.retrieveReferralCampaign(getApplicationContext());
		if (referralCampaign != null && referralCampaign.length() > 0) {
			Stats.setCampaign(this, referralCampaign);
		}

		setContentView(R.layout.splash);
		_context = this;
		common = new WaynCommon(_context);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		/*
		 * check the internet connection on startup, then start the login
		 * check task
		 */
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = connMgr.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which takes the same branch
		// as a disconnected one.
		if (nInfo != null && nInfo.isConnected()) {
			new CheckLoginAsyncTask().execute();
		} else {
			Stats.trackEvent(this, Stats.EventCategory.SPLASH,
					Stats.EventAction.CONNECTION, "no_internet_connection");
			// This local WaynCommon shadows the field, which is not yet used on this path.
			WaynCommon common = new WaynCommon(this);
			common.MsgBox(
					"Your internet connection is not available. Application will be closed now.",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public void onBackPressed() {
		Stats.trackEvent(this.getApplicationContext(),
				Stats.EventCategory.SPLASH, Stats.EventAction.CLICK, "back");
		finish();
	}

	@Override
	public void onStart() {
		super.onStart();
		Stats.trackView(this.getApplicationContext(), "ActivitySplash");
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		unbindDrawables(findViewById(R.id.rootView));
		System.gc();
		super.onDestroy();
	}

	/**
	 * Depth first, clears each view's background drawable callback, then empties every ViewGroup.
	 * Errors from removeAllViews are swallowed; AdapterView, for example, throws
	 * UnsupportedOperationException there.
	 */
	private void unbindDrawables(View view) {
		if (view != null) {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				try {
					((ViewGroup) view).removeAllViews();
				} catch (Exception e) {
				}
			}
		}
	}

	private class CheckLoginAsyncTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Any exception in the checks leaves logged false, so network or server failures lead
			// to the not-logged buttons.
			boolean logged = false;
			try {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(_context);

				WaynConnector wayn = new WaynConnector(prefs, "splash");

				if (wayn.api.checkAccess()) {
					// Passing checkAccess is not enough: a member_key of 0 or below still counts
					// as not logged in.
					if (wayn.member_key() > 0) {
						logged = true;
						WCommon.loadMemberFromServer(wayn);
					}
				}
				// logoff and C2DM registration run on this background thread, before onPostExecute
				// shows the buttons.
				if (!logged) {
					common.logoff(_context);
					// Register for C2DM push messages
					common.C2DMregister();
				}
			} catch (Exception e) {

			}
			return logged;
		}

		@Override
		protected void onPostExecute(Boolean logged) {
			// onPostExecute runs on the UI thread, so the views and activity launches below are
			// touched only after the background check.
			if (logged) {
				RateDialogManager.userLogged(SplashActivity.this);

				Intent home = new Intent(_context, WaynAndroidActivity.class);
				startActivity(home);
				// Finishing means Back from the home screen does not return to the splash.
				finish();
			} else {
				Stats.trackEvent(getApplicationContext(),
						Stats.EventCategory.SPLASH, Stats.EventAction.SHOW,
						"buttons_for_not_logged");
				LinearLayout buttonsContainer = (LinearLayout) findViewById(R.id.splash_buttons_container);
				// The buttons are wired only when the container exists in the layout.
				if (buttonsContainer != null) {
					Animation bottomSlideIn = AnimationUtils.loadAnimation(
							_context, R.anim.bottom_slide_in);
					buttonsContainer.startAnimation(bottomSlideIn);
					buttonsContainer.setVisibility(View.VISIBLE);

					ImageButton loginButton = (ImageButton) findViewById(R.id.splash_button_login);
					loginButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Stats.trackEvent(getApplicationContext(),
									Stats.EventCategory.SPLASH,
									Stats.EventAction.CLICK,
									"login");
							Intent login = new Intent(_context,
									LoginActivity.class);
							// Login, registration and Facebook connect are started without
							// finishing the splash, so Back comes back here.
							_context.startActivity(login);
						}
					});

					ImageButton regButton = (ImageButton) findViewById(R.id.splash_button_reg);
					regButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Stats.trackEvent(getApplicationContext(),
									Stats.EventCategory.SPLASH,
									Stats.EventAction.CLICK,
									"register");
							Intent registration = new Intent(_context,
									RegistrationActivity.class);
							_context.startActivity(registration);
						}
					});

					ImageButton fbButton = (ImageButton) findViewById(R.id.splash_button_fb);
					fbButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Stats.trackEvent(getApplicationContext(),
									Stats.EventCategory.SPLASH,
									Stats.EventAction.CLICK,
									"fb_connect");
							Intent registration = new Intent(_context,
									FBconnectActivity.class);
							_context.startActivity(registration);
						}
					});
				}
			}
		}
	}
}
