/*
 * Checks what the launch screen reports as the traffic source, and that it closes when there is no
 * network. A referrer broadcast, or a deep link in the launch intent, is turned into referrer and
 * campaign hits, which trackedSources reads back from the GAV2 log. ShadowLog.reset runs before
 * each launch so that only that launch's hits are counted.
 */
package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;

public class LaunchReferralTest extends AppTestBase {

	/** What the app handed to the analytics tracker as referrer and campaign, in order. */
	private static List<String> trackedSources() {
		List<String> out = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAV2")) {
			// A hit is the text after the first ": " in the message. If a message has none,
			// indexOf returns -1 and the text from index 1 on is used.
			String hit = item.msg.substring(item.msg.indexOf(": ") + 2);
			if (hit.startsWith("referrer ") || hit.startsWith("campaign "))
				out.add(hit);
		}
		return out;
	}

	private static Activity splash(Intent intent) throws Exception {
		final Activity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
		// The start buttons appearing marks the end of the splash screen's launch work, tracking
		// included.
		waitUntil(() -> splash.findViewById(R.id.splash_buttons_container).getVisibility() == View.VISIBLE);
		return splash;
	}

	@Test
	public void theInstallReferrerIsStoredAndPassedOnAtLaunch() throws Exception {
		Intent install = new Intent("com.android.vending.INSTALL_REFERRER").setClass(context(), ReferralReceiver.class)
				.putExtra("referrer", "utm_source=mail&utm_campaign=spring");
		context().sendBroadcast(install);
		// The receiver stores the referral string and its utm_campaign value. The wait ends once
		// "spring" can be read back.
		waitUntil(() -> "spring".equals(ReferralReceiver.retrieveReferralCampaign(context())));
		assertEquals("utm_source=mail&utm_campaign=spring", ReferralReceiver.retrieveReferralString(context()));

		ShadowLog.reset();
		splash(new Intent());
		assertEquals(List.of("referrer utm_source=mail&utm_campaign=spring", "campaign spring"), trackedSources());
	}

	@Test
	public void aLinkGivesItsCampaignOrReferrer() throws Exception {
		ShadowLog.reset();
		splash(new Intent(Intent.ACTION_VIEW, Uri.parse("waynmeetpeople://open/summer?utm_source=news&referrer=site")));
		// With utm_source in the query, the path "/summer" is tracked as the campaign and the
		// referrer parameter is dropped.
		assertEquals(List.of("campaign /summer"), trackedSources());

		ShadowLog.reset();
		splash(new Intent(Intent.ACTION_VIEW, Uri.parse("waynmeetpeople://open/x?referrer=partner")));
		// Without utm parameters, only the referrer parameter is tracked, and the path "/x" is
		// not.
		assertEquals(List.of("referrer partner"), trackedSources());
	}

	@Test
	public void withoutANetworkTheAppSaysSoAndCloses() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals("Your internet connection is not available. Application will be closed now.", latestDialogMessage());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dialog's close is posted to the main looper, so it is run before checking that the
		// activity is finishing.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
	}
}
