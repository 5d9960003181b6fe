/*
 * Holds process-wide static state and small helpers shared across the app. This covers the logged
 * member's data, cached font faces, explore filter settings, photo file paths, dialog and fade
 * helpers, logoff, and a background meet request. The member field is read and written only
 * through synchronized methods, which return 0, "" or false while no member is set. The member is
 * filled from SharedPreferences by loadMemberFrom, from the server by loadMemberFromServer, and
 * cleared by logoff. Fonts are loaded from assets on first use and reused. FragmentSwitcher
 * declares the navigation calls an implementer provides, and ExploreFilter carries five filter
 * values from preferences into request parameters.
 */
package com.torlarel.android.WaynMeetPeople.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.torlarel.android.WaynMeetPeople.PhotoUploadActivity;
import com.torlarel.android.WaynMeetPeople.WaynAndroidActivity;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

/**
 * Static helpers holding the logged member data, fonts, explore filter,
 * UI and file utilities.
 * 
 */
public class WCommon {

	/**
	 * A null value means no logged member. All access goes through methods synchronized on the
	 * class.
	 */
	private static MemberData member;

	/**
	 * Each font is loaded on first use and then shared by the matching get and set methods.
	 */
	private static Typeface veryLightFont;
	private static Typeface lightFont;
	private static Typeface boldFont;
	private static Typeface mediumFont;
	private static Typeface mediumItalicFont;

	/**
	 * These are the possible values for each explore filter category. ENABLED is the default for
	 * missing preferences and for new ExploreFilter objects.
	 */
	public static final int EXPLORE_FILTER_DISABLED = 0;
	public static final int EXPLORE_FILTER_ENABLED = 1;
	public static final int EXPLORE_FILTER_PART = 2;

	/**
	 * Keys in the default SharedPreferences that hold the per-category filter values.
	 */
	public static final String EXPLORE_FILTER_KEY_PEOPLE = "explore_filter_people";
	public static final String EXPLORE_FILTER_KEY_PLACES = "explore_filter_places";
	public static final String EXPLORE_FILTER_KEY_PHOTOS = "explore_filter_photos";
	public static final String EXPLORE_FILTER_KEY_TIPS = "explore_filter_tips";
	public static final String EXPLORE_FILTER_KEY_QUESTIONS = "explore_filter_questions";

	/**
	 * Generates file name to store photo on sdcard
	 */
	public static String generatePicutreFileName() {
		// The name has one-second resolution, so two calls within the same second return the same
		// path.
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy_MM_dd__HH_mm_ss");
		String date = dateFormat.format(new Date());
		return Environment.getExternalStorageDirectory() + "/WaynPhotos/"
				+ date + ".jpg";
	}

	/**
	 * Returns true only when the directory did not exist before this call. It returns false when
	 * the directory was already there.
	 */
	public static boolean createPicutreDirectoryIfNeeded() {
		boolean result = false;
		String dirName = Environment.getExternalStorageDirectory()
				+ "/WaynPhotos/";
		File dir = new File(dirName);
		if (!dir.exists()) {
			dir.mkdirs();
			result = true;
		}
		return result;
	}

	/**
	 * Any key missing from the default preferences falls back to EXPLORE_FILTER_ENABLED (1).
	 */
	public static ExploreFilter createExploreFilter(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		ExploreFilter filter = new ExploreFilter();
		filter.people = preferences.getInt(EXPLORE_FILTER_KEY_PEOPLE,
				EXPLORE_FILTER_ENABLED);
		filter.places = preferences.getInt(EXPLORE_FILTER_KEY_PLACES,
				EXPLORE_FILTER_ENABLED);
		filter.photos = preferences.getInt(EXPLORE_FILTER_KEY_PHOTOS,
				EXPLORE_FILTER_ENABLED);
		filter.tips = preferences.getInt(EXPLORE_FILTER_KEY_TIPS,
				EXPLORE_FILTER_ENABLED);
		filter.questions = preferences.getInt(EXPLORE_FILTER_KEY_QUESTIONS,
				EXPLORE_FILTER_ENABLED);
		return filter;
	}

	/**
	 * Passing null clears the logged member. logoff does this.
	 */
	public static synchronized void setMember(MemberData memberData) {
		member = memberData;
	}

	/**
	 * Loads the logged member's data from the server and keeps it. Blocks on the API call, so it
	 * runs off the UI thread.
	 */
	public static void loadMemberFromServer(WaynConnector wayn) {
		// The Member object is not kept; only the value returned by getMemberDataClone is stored.
		setMember(new Member(wayn.member_key(), wayn.api, true).getMemberDataClone());
	}

	/**
	 * True only when nothing is held in memory and a saved copy exists under the preferences key.
	 * This lets callers restore the member instead of replacing a live one.
	 */
	public static synchronized boolean shouldLoadMember(
			SharedPreferences preferences) {
		return member == null
				&& preferences.contains("member_data_sp_key_key");
	}

	/**
	 * Does nothing when no member is set, so existing saved data is left unchanged.
	 */
	public static synchronized void saveMemberTo(SharedPreferences preferences) {
		if (member != null) {
			member.saveToSharedPreferences(preferences);
		}
	}

	/**
	 * Creates an empty MemberData first, so after this call the member is never null, even with no
	 * saved data. It is filled from preferences only when the key exists.
	 */
	public static synchronized void loadMemberFrom(
			SharedPreferences preferences) {
		if (member == null) {
			member = new MemberData();
		}
		if (preferences.contains("member_data_sp_key_key")) {
			member.initializeFromSharedPreferences(preferences);
		}
	}

	public static synchronized void setLoggedMemberKey(int key) {
		if (member != null) {
			member.setKey(key);
		}
	}

	/**
	 * Returns 0 when no member is set, so callers cannot tell a missing member from a key of 0.
	 */
	public static synchronized int getLoggedMemberKey() {
		if (member != null) {
			return member.getKey();
		} else {
			return 0;
		}
	}

	public static synchronized void setLoggedMemberGender(String gender) {
		if (member != null) {
			member.setSex(gender);
		}
	}

	public static synchronized String getLoggedMemberGender() {
		if (member != null) {
			return member.getSex();
		} else {
			return "";
		}
	}

	public static synchronized boolean isLoggedMemberVIP() {
		if (member != null) {
			return member.isVIP();
		} else {
			return false;
		}
	}

	public static synchronized void setLoggedMemberFBConnected(
			boolean fbConnected) {
		if (member != null) {
			member.setFbConnected(fbConnected);
		}
	}

	public static synchronized boolean isLoggedMemberFBConnected() {
		if (member != null) {
			return member.isFbConnected();
		} else {
			return false;
		}
	}

	public static synchronized void setLoggedMemberAllowShareTQonFB(boolean on) {
		if (member != null) {
			member.setFbShareTq(on);
		}
	}

	public static synchronized boolean getLoggedMemberAllowShareTQonFB() {
		if (member != null) {
			return member.isFbShareTq();
		} else {
			return false;
		}
	}

	/**
	 * A profile photo key of 0 counts as having no profile photo.
	 */
	public static synchronized boolean haveProfilePhoto() {
		return member != null && member.getProfilePhotoKey() != 0;
	}
	
	/**
	 * Returns "" when no member is set; otherwise returns the member's thumbnail value.
	 */
	public static synchronized String getProfilePhotoUrl() {
		String photo="";
		if (member != null){
			photo = member.getProfilePhotoThumb();
		}
		return photo;
	}

	public static synchronized void setProfilePhotoKey(int profilePhotoKey) {
		if (member != null) {
			member.setProfilePhotoKey(profilePhotoKey);
		}
	}

	public static synchronized int getProfilePhotoKey() {
		if (member != null) {
			return member.getProfilePhotoKey();
		} else {
			return 0;
		}
	}

	/**
	 * Each get method loads its asset only when the cached field is null. The asset manager comes
	 * from the given context.
	 */
	public static Typeface getMediumFont(Context context) {
		if (mediumFont == null) {
			mediumFont = Typeface.createFromAsset(context.getAssets(),
					"Roboto-Medium.ttf");
		}
		return mediumFont;
	}

	public static Typeface getMediumItalicFont(Context context) {
		if (mediumItalicFont == null) {
			mediumItalicFont = Typeface.createFromAsset(context.getAssets(),
					"Roboto-MediumItalic.ttf");
		}
		return mediumItalicFont;
	}

	/**
	 * The "light" face is loaded from Roboto-Regular.ttf.
	 */
	public static Typeface getLightFont(Context context) {
		if (lightFont == null) {
			lightFont = Typeface.createFromAsset(context.getAssets(),
					"Roboto-Regular.ttf");
		}
		return lightFont;
	}

	public static Typeface getBoldFont(Context context) {
		if (boldFont == null) {
			boldFont = Typeface.createFromAsset(context.getAssets(),
					"Roboto-Bold.ttf");
		}
		return boldFont;
	}

	/**
	 * The "very light" face is loaded from Roboto-Light.ttf.
	 */
	public static Typeface getVeryLightFont(Context context) {
		if (veryLightFont == null) {
			veryLightFont = Typeface.createFromAsset(context.getAssets(),
					"Roboto-Light.ttf");
		}
		return veryLightFont;
	}

	/**
	 * Shares the cached typeface with getMediumFont. The subpixel flag is ORed in so existing
	 * paint flags are kept. Any exception while applying the font is ignored.
	 */
	public static void setMediumFont(TextView tv) {
		if (mediumFont == null) {
			mediumFont = Typeface.createFromAsset(tv.getContext().getAssets(),
					"Roboto-Medium.ttf");
		}
		try {
			tv.setTypeface(mediumFont);
			tv.setPaintFlags(tv.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		} catch (Exception e) {
		}
	}

	public static void setMediumItalicFont(TextView tv) {
		if (mediumItalicFont == null) {
			mediumItalicFont = Typeface.createFromAsset(tv.getContext()
					.getAssets(), "Roboto-MediumItalic.ttf");
		}
		try {
			tv.setTypeface(mediumItalicFont);
			tv.setPaintFlags(tv.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		} catch (Exception e) {
		}
	}

	public static void setBoldFont(TextView tv) {
		if (boldFont == null) {
			boldFont = Typeface.createFromAsset(tv.getContext().getAssets(),
					"Roboto-Bold.ttf");
		}
		try {
			tv.setTypeface(boldFont);
			tv.setPaintFlags(tv.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		} catch (Exception e) {
		}
	}

	public static void setLightFont(TextView tv) {
		if (lightFont == null) {
			lightFont = Typeface.createFromAsset(tv.getContext().getAssets(),
					"Roboto-Regular.ttf");
		}
		try {
			tv.setTypeface(lightFont);
			tv.setPaintFlags(tv.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		} catch (Exception e) {
		}
	}

	public static void setVeryLightFont(TextView tv) {
		if (veryLightFont == null) {
			veryLightFont = Typeface.createFromAsset(tv.getContext()
					.getAssets(), "Roboto-Light.ttf");
		}
		try {
			tv.setTypeface(veryLightFont);
			tv.setPaintFlags(tv.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		} catch (Exception e) {
		}
	}

	/**
	 * ORs the underline flag into the current paint flags, so existing flags such as subpixel
	 * rendering are kept.
	 */
	public static void setUnderline(TextView tv) {
		tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
	}

	/**
	 * Shows dialog box to display text messages to the user
	 */
	public static void showMessageBox(Context context,
			boolean showCancelButton, String title, String message,
			DialogInterface.OnClickListener onOKListener,
			DialogInterface.OnClickListener onCancelListener) {
		// When the context is null, no dialog is shown and no listener is called.
		if (context != null) {

			if (onOKListener == null) {
				// A no-op default means the OK button always appears and just closes the dialog.
				onOKListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				};
			}

			if (showCancelButton && onCancelListener == null) {
				onCancelListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				};
			}

			AlertDialog.Builder dBuilder = new AlertDialog.Builder(context);
			// The dialog is cancelable only when a Cancel button is shown. Without one, the user
			// must press OK to dismiss it.
			dBuilder.setMessage(message).setCancelable(showCancelButton)
					.setPositiveButton("OK", onOKListener);
			if (showCancelButton) {
				dBuilder.setNegativeButton("Cancel", onCancelListener);
			}
			// An empty title leaves the dialog without a title. The title must not be null.
			if (title.length() > 0) {
				dBuilder.setTitle(title);
			}
			AlertDialog alert = dBuilder.create();
			alert.show();
		}
	}

	
	/**
	 * Shows UI element
	 */
	public static void showElement(Context context, View el, int miliseconds) {
		// Only acts on INVISIBLE views. GONE and VISIBLE views are left unchanged.
		if (el.getVisibility() == View.INVISIBLE) {

			// A zero or negative duration skips the fade. If loading or starting the animation
			// fails, the view is still made visible.
			if (miliseconds > 0) {
				try {
					Animation myanim = AnimationUtils.loadAnimation(context,
							android.R.anim.fade_in);
					myanim.setDuration(miliseconds);
					el.startAnimation(myanim);
				} catch (Exception e) {
				}
			}
			el.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides UI element
	 */
	public static void hideElement(Context context, View el, int miliseconds) {

		// Only acts on VISIBLE views. The view becomes INVISIBLE rather than GONE, so it keeps its
		// layout space.
		if (el.getVisibility() == View.VISIBLE) {
			if (miliseconds > 0) {
				try {
					Animation myanim = AnimationUtils.loadAnimation(context,
							android.R.anim.fade_out);
					myanim.setDuration(miliseconds);
					el.startAnimation(myanim);
				} catch (Exception e) {
				}
			}
			el.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Any state other than VISIBLE goes to showElement, which changes only INVISIBLE views. A GONE
	 * view therefore stays GONE.
	 */
	public static void toggleElement(Context context, View el, int miliseconds) {
		if (el.getVisibility() == View.VISIBLE) {
			hideElement(context, el, miliseconds);
		} else {
			showElement(context, el, miliseconds);
		}
	}

	/**
	 * Passes the given intent under "redirect" for PhotoUploadActivity. The "is_registration"
	 * extra is always false from here.
	 */
	public static void showPhotoUpload(Context currentContext,
			Intent registrationIntent, boolean isProfile, boolean hasProfile) {
		Intent intentPhoto = new Intent(currentContext, PhotoUploadActivity.class);
		intentPhoto.putExtra("redirect", registrationIntent);
		intentPhoto.putExtra("is_profile", isProfile);
		intentPhoto.putExtra("has_profile_photo", hasProfile);
		intentPhoto.putExtra("is_registration", false);
		currentContext.startActivity(intentPhoto);
	}

	/**
	 * Logs the member off and deletes the files cache
	 */
	public static void logoff(Context context) throws MalformedURLException,
			IOException {

		// The steps run in this order: remove the device on the server, log off the connector,
		// clear the member, log out of Facebook, then delete the cache. An exception from either
		// network call propagates and stops the later steps.
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		WaynConnector wayn = new WaynConnector(mPrefs, "common_logoff");

		wayn.api.memberDeleteMobileDevice(wayn.member_key());
		wayn.logoff();
		setMember(null);

		// logoff from facebook
		WCommon.fbLogoff(context);

		// The cache directory is renamed to its path with the current milliseconds appended, then
		// deleted. For a cache at ".../cache" this gives something like ".../cache1234567890". The
		// original path is free as soon as the rename succeeds.
		File sdRoot = new File(
				Environment.getExternalStorageDirectory()
						+ Constants.WAYN_FILE_CACHE_DIR);
		File toDel = new File(sdRoot.getAbsolutePath()
				+ System.currentTimeMillis());

		sdRoot.renameTo(toDel);

		WCommon.deleteDirectory(toDel);
	}

	public static void fbLogoff(Context context) throws MalformedURLException,
			IOException {

		// A new Facebook object is built for the app id, and the logout goes through the given
		// context.
		Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		facebook.logout(context);
	}

	/**
	 * Deletes directory and files
	 */
	public static boolean deleteDirectory(File path) {
		// Deletes depth-first so that each directory is empty before its own delete. If listFiles
		// returns null, the method returns true without deleting the path. For a path that does
		// not exist, it returns the result of delete.
		if (path.exists()) {
			File[] files = path.listFiles();
			if (files == null) {
				return true;
			}

			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}

		}
		return (path.delete());
	}

	/**
	 * Produces badge text, e.g. 150 gives "99+", 5 gives "5", and 0 or a negative number gives "".
	 */
	public static String getNumberStringValue(int number) {
		if (number > 99) {
			return "99+";
		} else if (number > 0) {
			return String.valueOf(number);
		} else {
			return "";
		}
	}

	/**
	 * Joins the non-empty parts with ", ". For example, ("", "Paris", "France") gives "Paris,
	 * France" and ("", "", "") gives "". All arguments must be non-null.
	 */
	public static String generateExploreTitle(String place, String town,
			String country) {
		String result = place;
		if (town.length() > 0) {
			if (result.length() > 0) {
				result = result + ", " + town;
			} else {
				result = town;
			}
		}
		if (country.length() > 0) {
			if (result.length() > 0) {
				result = result + ", " + country;
			} else {
				result = country;
			}
		}
		return result;
	}

	/**
	 * Logs every back-stack entry name at error level under the tag "ttt", from index 0 up.
	 */
	public static void logFragmentManagerStack(FragmentManager fragmentManager) {
		int count = fragmentManager.getBackStackEntryCount();
		Log.e("ttt",
				"--------- Log fragment manager stack: " + count
						+ "-----------------");
		for (int i = 0; i < count; ++i) {
			FragmentManager.BackStackEntry entry = fragmentManager
					.getBackStackEntryAt(i);
			Log.e("ttt", "entry " + i + ": " + entry.getName());
		}
		Log.e("ttt",
				"-----------------------------------------------------------------------");
	}

	/**
	 * Starts the request on a new thread and returns at once. The caller gets no result or error.
	 */
	public static void setMeet(final Context context, final int to_member_key,
			final String meet_answer) {
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		WaynConnector wayn = new WaynConnector(mPrefs, "common_set_meet");
		Thread threadRequest = new Thread(new SetMeetThread(wayn,
				to_member_key, meet_answer));
		threadRequest.start();
	}

	/**
	 * Exceptions from the API call are swallowed, and the handler is messaged whether or not the
	 * call succeeded.
	 */
	static class SetMeetThread implements Runnable {

		int toMemberKey;
		String answer;

		WaynConnector wayn;

		public SetMeetThread(WaynConnector connector, int to_member_key,
				String meet_answer) {
			toMemberKey = to_member_key;
			answer = meet_answer;
			wayn = connector;
		}

		@Override
		public void run() {

			try {
				wayn.api.setMeet(wayn.member_key(), toMemberKey, answer);

			} catch (Exception e) {

			}

			SetMeetHandler.sendEmptyMessage(0);
		}

		/**
		 * The field initializer runs on the thread that constructs SetMeetThread, so the Handler
		 * is bound to that thread's Looper, not the worker thread's. handleMessage ignores the
		 * message.
		 */
		private Handler SetMeetHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

			}
		};
	}

	public interface FragmentSwitcher {

		/**
		 * Declared as the checked exception of getRetainedDataAndRemove.
		 */
		static class RetainDataException extends Exception {
			public RetainDataException(String detailMessage) {
				super(detailMessage);
			}
		}

		/**
		 * Stores a Bundle under a tag. It is paired with getRetainedDataAndRemove, which is called
		 * with the same tag.
		 */
		public void retainData(String tag, Bundle retainData);

		public Bundle getRetainedDataAndRemove(String tag)
				throws RetainDataException;

		public void showHome();

		/**
		 * Shows explore map
		 */
		public void showExploreMap(Bundle extras);

		public void showExploreTipsQuestions(Bundle extras);

		public void showExploreComments(Bundle extras);

		/**
		 * Shows member profile by given parameters
		 */
		public void showProfile(int profileMemberKey,
				boolean profileMemberValidated, int profilePhotoKey);

		public void showProfileWithPeopleList(int profileMemberKey,
				ArrayList<Person> peopleList, MembersList.ListType listType);

		public void showProfileWithPeopleList(int profileMemberKey,
				ArrayList<Person> peopleList, MembersList.ListType listType,
				WaynAndroidActivity.FragmentType fromFragment);

		public void showProfile(int profileMemberKey, ArrayList<Integer> arrays,
				MembersList.ListType type, WaynAndroidActivity.FragmentType fromFragment);

		public void showProfile(int profileMemberKey);

		public void showPhotoPreview(Bundle extras);

		public void showRates(Bundle extras);

		public void showFeedbackFragment();

		public void showVipBenefits();

		public void showMessageCompose(Bundle extras);

		public void showExplore(Bundle extras);

		/**
		 * Shows friends list
		 */
		public void showFriends(Bundle extras);

		public void showMessageRead(Bundle extras);

		public void showImportResults(Bundle extras);

		public void showPhotoAlbums(Bundle extras);

		public void showSoftwareLicences();

		public void showComments(Bundle extras);

		public void showAddTipQuestion(Bundle extras);

		public void showCheckinPOI(Bundle extras);

		public void showPhotoAlbum(Bundle extras);

		public void showMeetPeople();

		/**
		 * Shows backward fragment
		 */
		public void setPreviousFragment();

		public void showNotificationSettings();

		public void showEditProfile(Bundle extras);

		/**
		 * Shows member zone
		 */
		public void showMyProfile();

		/**
		 * Shows my data
		 */
		public void showMyData(Bundle extras);

		public void showRatesBars(Bundle extras);

		/**
		 * Shows about
		 */
		public void showAbout();

		/**
		 * Shows camera
		 */
		public void showCamera(Bundle extras);

	}

	/**
	 * Explore filter settings, sent as request parameters
	 */
	public static class ExploreFilter {
		/**
		 * Every category starts enabled, the same as createExploreFilter's defaults for missing
		 * preferences.
		 */
		public int people = EXPLORE_FILTER_ENABLED;
		public int places = EXPLORE_FILTER_ENABLED;
		public int photos = EXPLORE_FILTER_ENABLED;
		public int tips = EXPLORE_FILTER_ENABLED;
		public int questions = EXPLORE_FILTER_ENABLED;

		/**
		 * Writes each value as a decimal string and replaces any existing entries with the same
		 * keys. For example, places set to EXPLORE_FILTER_PART gives "filter_places" = "2".
		 */
		public void fillParams(Hashtable<String, String> params) {
			params.put("filter_people", String.valueOf(this.people));
			params.put("filter_places", String.valueOf(this.places));
			params.put("filter_photos", String.valueOf(this.photos));
			params.put("filter_tips", String.valueOf(this.tips));
			params.put("filter_questions", String.valueOf(this.questions));
		}
	}
}
