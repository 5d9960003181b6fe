/*
 * Sends screen views, events, exceptions, referrer and campaign data, and timing samples to a
 * single Google Analytics tracker held in static fields. Every public reporting method except
 * trackTiming first does nothing when the context is null or the app is built debuggable. It then
 * calls init, which lazily creates the shared GoogleAnalytics instance and tracker from the
 * application context. trackTiming takes no context, so it only reports after some earlier call
 * has created the tracker. The four enums map code constants to the strings sent as category,
 * action and timing names.
 */
package com.torlarel.android.WaynMeetPeople.lib;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

/**
 * This class is helper class for Google Analytics
 * 
 * */
public class Stats {

	/**
	 * Category string passed as the first argument of trackEvent. The sent string can differ from
	 * the constant name, e.g. GENERAL_UI sends "ui_action" and ADD_TQ sends "add_tip_question".
	 */
	public static enum EventCategory {
		EXPLORE("explore"), NEWS("news"), FRIENDS("friends"), GENERAL_UI(
				"ui_action"), GENERAL_BACKEND("backend_action"), GENERAL_APP_FLOW(
				"app_flow_action"), ERROR_LOG("error_log"), RATE_POPUP(
				"rate_popup"), MESSAGES("messages"), MESSAGES_READ_PAGE(
				"messages_read_page"), MESSAGES_COMPOSE("messages_compose"), PROFILE(
				"profile"), PHOTOS("photos"), PHOTO_PREVIEW("photo_preview"), PHOTO_RATES(
				"photo_rates"), PHOTO_UPLOAD("photo_upload"), PHOTO_UPLOAD_POPUP(
				"photo_upload_popup"), PHOTO_UPLOAD_EXTERNAL(
				"photo_upload_external"), PHOTO_ALBUM("photo_album"), PHOTO_ALBUMS(
				"photo_albums"), SPLASH("splash"), LOGIN("login"), REGISTRATION(
				"registration"), VIP("vip"), CAMPAIGN("campaign"), NOTIFICATION_SETTINGS(
				"notification_settings"), FEEDBACK("feedback"), EDIT_PROFILE(
				"edit_profile"), MEET_PEOPLE("meet_people"), COMMENTS(
				"comments"), EXPLORE_TQ("explore_tq"), EXPLORE_COMMENTS(
				"explore_comments"), PROFILE_VIEWS("profile_views"), WHOS_AROUND(
				"whos_around"), FILTER_DIALOG("filter_dialog"), LOCATION_DIALOG(
				"location_dialog"), SELECTIONS("selections"), MEMBER_PROFILE(
				"member_profile"), MAIN_MENU("main_menu"), RATES_BARS(
				"rates_bars"), RATES("rates"), CONTATCS_IMPORT(
				"contacts_import"), ADD_TQ("add_tip_question"), FBCONNECT(
				"fbconnect"), WHEREAREYOUNOW("whereareyounow"), OPINIONS_GENERAL(
				"opinions_general"), URL_REDIRECT("url_redirect");

		private final String type;

		private EventCategory(String type) {
			this.type = type;
		}

		public String getType() {
			return type;
		}
	};

	/**
	 * Action string passed as the second argument of trackEvent, written in lowercase with
	 * underscores.
	 */
	public static enum EventAction {
		CLICK("click"), IMPRESSION("impression"), SUBMIT("submit"), HIDE("hide"), SHOW(
				"show"), SCROLL_UP("scroll_up"), SCROLL_DOWN("scroll_down"), CONNECTION(
				"connection"), VALIDATION("validation"), WARNING("warning"), NOTIFICATION_DISPLAYED(
				"notification_displayed"), NOTIFICATION_CLICKED(
				"notification_clicked"), OTHER("other"), TIP_ADDED("tip_added"), QUESTION_ANSWERED(
				"question_answered");

		private final String type;

		private EventAction(String type) {
			this.type = type;
		}

		public String getType() {
			return type;
		}
	}

	/**
	 * Category string used by trackTiming to group timing samples.
	 */
	public static enum TimingCategory {
		HTTP_REQUEST("http_request");

		private final String type;

		private TimingCategory(String type) {
			this.type = type;
		}

		public String getType() {
			return type;
		}
	}

	/**
	 * Name of the timed operation, passed as the third argument of trackTiming.
	 */
	public static enum TimingEvent {
		POST_DATA("PostData"), POST_PHOTO_UPLOAD("PostPhotoUpload");

		private final String type;

		private TimingEvent(String type) {
			this.type = type;
		}

		public String getType() {
			return type;
		}
	}


	/**
	 * Created once per process by the first init call and reused after that.
	 */
	private static GoogleAnalytics mGaInstance;
	/**
	 * Stays null until the first init call. trackTiming checks it instead of calling init.
	 */
	private static Tracker mGaTracker;

	/**
	 * Uses the application context, so the static singleton never keeps a reference to the
	 * caller's activity. If the tracker already exists, the method returns without doing anything.
	 */
	private static void init(Context context) {
		Context appContext = context.getApplicationContext();
		if (mGaTracker == null) {
			if (mGaInstance == null) {
				mGaInstance = GoogleAnalytics.getInstance(
						appContext);
				mGaInstance.setDebug(false);
			}

			// The tracker is obtained once and every later call goes through it.
			mGaTracker = mGaInstance.getTracker("YOUR_GA_TRACKING_ID");
		}
	}

	/**
	 * Track view inside application
	 */
	public static void trackView(Context context, String screenname) {
		// The null check comes before isDebuggable because isDebuggable reads from the context.
		if (context != null && !isDebuggable(context)) {
			init(context);
			mGaTracker.trackView(screenname);
		}
	}

	/**
	 * Track event action
	 */
	public static void trackEvent(Context context, EventCategory event_category,
			EventAction event_action, String event_label) {
		if (context != null && !isDebuggable(context)) {
			init(context);
			// The event value is always 1, so each call adds one to the event's total.
			mGaTracker.trackEvent(event_category.getType(), event_action.getType(),
					event_label, 1L);
		}
	}

	/**
	 * Track Exception
	 */
	public static void trackException(Context context, final Throwable e,
			String extraInfo, boolean fatal) {
		if (context != null && !isDebuggable(context)) {
			init(context);
			// This overload sends the Throwable together with the description. The other overload
			// sends only the description text.
			mGaTracker.trackException(extraInfo, e, fatal);
		}
	}

	/**
	 * Track Exception
	 */
	public static void trackException(Context context, String extraInfo,
			boolean fatal) {
		if (context != null && !isDebuggable(context)) {
			init(context);
			mGaTracker.trackException(extraInfo, fatal);
		}
	}

	/**
	 * Track referrer
	 */
	public static void setReferrer(Context context, String referrer) {
		if (context != null && !isDebuggable(context)) {
			init(context);
			mGaTracker.setReferrer(referrer);
		}
	}

	/**
	 * Track campaign
	 */
	public static void setCampaign(Context context, String campaign) {
		if (context != null && !isDebuggable(context)) {
			init(context);
			mGaTracker.setCampaign(campaign);
		}
	}

	/**
	 * Track Timing event
	 */
	public static void trackTiming(TimingCategory timing_category,
			long time_in_miliseconds, TimingEvent event, String extraInfo) {

		// There is no context here, so no init and no debuggable check are done. If no other Stats
		// call has run yet, the sample is silently dropped.
		if (mGaTracker != null) {
			mGaTracker.trackTiming(timing_category.getType(),
					time_in_miliseconds, event.getType(), extraInfo);
		}
	}

	/**
	 * Check if debuggable is set to true (if debug enabled)
	 */
	public static boolean isDebuggable(Context context) {
		// Tests the FLAG_DEBUGGABLE bit of the application flags. Any nonzero result means a
		// debuggable build, and every context-taking method then skips tracking.
		return (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
	}

}
