package com.torlarel.android.WaynMeetPeople;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

/**
 * Receives the install referrer Google Play broadcasts after the install, and keeps it with its
 * campaign for SplashActivity.
 */
public class ReferralReceiver extends BroadcastReceiver {

	private static final String REFERRER_KEY = "install_referrer";
	private static final String CAMPAIGN_KEY = "install_referrer_campaign";

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
			// The referrer is a query string, for example "utm_source=mail&utm_campaign=spring".
			// The campaign is null when it has no utm_campaign.
			String referrer = intent.getStringExtra("referrer");
			String campaign = Uri.parse("?" + referrer).getQueryParameter("utm_campaign");
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putString(REFERRER_KEY, referrer)
					.putString(CAMPAIGN_KEY, campaign)
					.commit();
		}
	}

	/**
	 * null when no referrer was received.
	 */
	public static String retrieveReferralString(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(REFERRER_KEY, null);
	}

	public static String retrieveReferralCampaign(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(CAMPAIGN_KEY, null);
	}
}
