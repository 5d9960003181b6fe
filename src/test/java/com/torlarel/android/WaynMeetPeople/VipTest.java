/*
 * Checks the VIP upgrade, from My Account and from the benefits screen, through the payment dialog
 * to the transaction the server stores. IabHelper.setTestPurchaseAnswer decides whether a purchase
 * is paid. openPackages waits for the payment dialog and its three package buttons, and
 * lastTransaction picks the member's latest transaction from the store.
 */
package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import server.Store;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;

import com.torlarel.android.WaynMeetPeople.iap.IabHelper;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;

public class VipTest extends AppTestBase {

	@After
	public void reset() {
		// Runs after every test, failed ones included, because the answer is set through a static
		// call and would otherwise carry over into the next test.
		IabHelper.setTestPurchaseAnswer(false);
	}

	@Test
	public void upgradeFromMyAccountOffersThePackagesAndAnUnpaidPurchaseIsCancelled() throws Exception {
		int me = loginNewMember("Ivo", "M");
		PeopleTestBase.loadLoggedMember();
		ProfileFragment account = startMain(new Intent().putExtra(WaynAndroidActivity.FRAGMENT_TO_SET_KEY,
				WaynAndroidActivity.FragmentType.MY_PROFILE), ProfileFragment.class);
		WaynAndroidActivity main = (WaynAndroidActivity) account.getActivity();
		waitUntil(() -> account.getView().findViewById(R.id.profile_vip_button).getVisibility() == View.VISIBLE);
		account.getView().findViewById(R.id.profile_vip_button).performClick();
		VipBenefitsFragment benefits = waitForScreen(main, VipBenefitsFragment.class);
		assertTrue(texts(benefits.getView()).contains("• Priority messages shown first in inboxes"));

		ViewGroup packages = openPackages(benefits);
		assertEquals("[1 month VIP, 3 months VIP, 12 months VIP]", texts(packages).toString());
		// Index 1 is the middle package, 3 months VIP. With the default unpaid answer, the test
		// waits for the stored transaction to reach status 35 and for the cancel dialog.
		packages.getChildAt(1).findViewById(R.id.payment_button_template).performClick();
		waitUntil(() -> lastTransaction(me) != null && "35".equals(lastTransaction(me).status));
		Store.Transaction t = lastTransaction(me);
		assertEquals("3", String.valueOf(t.value));
		assertEquals("M", t.quantity);
		waitUntil(() -> "User canceled.".equals(latestDialogMessage()));
		assertFalse(WCommon.isLoggedMemberVIP());
	}

	@Test
	public void paidPurchaseMakesTheMemberVipAndShowsMyAccount() throws Exception {
		int me = loginNewMember("Jan", "M");
		PeopleTestBase.loadLoggedMember();
		IabHelper.setTestPurchaseAnswer(true);
		VipBenefitsFragment benefits = startMain(new Intent().putExtra(WaynAndroidActivity.FRAGMENT_TO_SET_KEY,
				WaynAndroidActivity.FragmentType.VIP_BENEFITS), VipBenefitsFragment.class);
		WaynAndroidActivity main = (WaynAndroidActivity) benefits.getActivity();
		// Index 2 is the 12 months package, which matches the vip_12_months product id and the 365
		// days the account then shows.
		openPackages(benefits).getChildAt(2).findViewById(R.id.payment_button_template).performClick();
		ProfileFragment account = waitForScreen(main, ProfileFragment.class);
		Store.Transaction t = lastTransaction(me);
		assertEquals("20", t.status);
		assertEquals("vip_12_months", t.productId);
		assertTrue(WCommon.isLoggedMemberVIP());
		waitUntil(() -> account.getView().findViewById(R.id.profile_vip_info).getVisibility() == View.VISIBLE);
		assertTrue(texts(account.getView()).contains("365 days"));
		assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
	}

	/** Taps upgrade and waits for the payment dialog's package buttons. */
	private static ViewGroup openPackages(VipBenefitsFragment benefits) throws Exception {
		benefits.getView().findViewById(R.id.vip_upgrade_button).performClick();
		// The dialog's view and its buttons appear only after the fragment can be found, so both
		// the tag lookup and a child count of 3 are awaited before anything is cast.
		waitUntil(() -> benefits.getFragmentManager().findFragmentByTag("payment_dialog") != null
				&& ((ViewGroup) ((DialogFragment) benefits.getFragmentManager().findFragmentByTag("payment_dialog")).getView()
						.findViewById(R.id.payment_buttons_container)).getChildCount() == 3);
		return (ViewGroup) ((DialogFragment) benefits.getFragmentManager().findFragmentByTag("payment_dialog")).getView()
				.findViewById(R.id.payment_buttons_container);
	}

	private static Store.Transaction lastTransaction(int member) {
		Store.Transaction last = null;
		synchronized (server.store) {
			// Transactions are scanned in the store's iteration order and the last match wins, so
			// latest means last in that order.
			for (Store.Transaction t : server.store.transactions.values())
				if (t.member == member)
					last = t;
		}
		return last;
	}
}
