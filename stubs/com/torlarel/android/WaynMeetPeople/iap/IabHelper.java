// Stand-in for the Play In-app Billing v3 helper: no store here, so purchases answer unpaid unless a test called setTestPurchaseAnswer(true).
package com.torlarel.android.WaynMeetPeople.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private static volatile boolean paid;
	private static int orders;

	/** Only a test calls this: with true, purchase flows answer paid; false (the default) answers unpaid. */
	public static void setTestPurchaseAnswer(boolean paidAnswer) {
		paid = paidAnswer;
	}

	/** The key is not checked: no purchase data is signed here. */
	public IabHelper(Context context, String base64PublicKey) {
	}

	/**
	 * Answers success at once on the caller's thread; the sample helper binds the billing service
	 * and may report it unavailable.
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	/**
	 * Runs as a plain purchase; the sample helper asks the store for a subscription.
	 */
	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, requestCode, listener, extraData);
	}

	/**
	 * Answers at once, as no purchase screen is opened: cancelled by the user and no purchase,
	 * or, when a test set a paid answer, a purchase of the sku carrying the payload.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		if (!paid) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
			return;
		}
		String orderId;
		synchronized (IabHelper.class) {
			orderId = "order." + (++orders);
		}
		Purchase purchase = new Purchase(sku, orderId, UUID.randomUUID().toString(), extraData);
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
	}

	/** Nothing is owned here, so the inventory is empty. */
	public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory());
	}

	/**
	 * Accepts any purchase and answers at once; the sample helper consumes on a worker thread.
	 */
	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
	}

	/** No purchase screen is ever started, so no result belongs to this helper. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** No billing service is bound, so there is nothing to release. */
	public void dispose() {
	}
}
