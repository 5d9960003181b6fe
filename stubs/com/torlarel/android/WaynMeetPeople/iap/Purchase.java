// Stand-in for the Play In-app Billing v3 helper: a purchase of one sku.
package com.torlarel.android.WaynMeetPeople.iap;

public class Purchase {

	private final String sku;
	private final String orderId;
	private final String token;
	private final String developerPayload;

	/**
	 * Made from fields; the sample's Purchase parses the store's JSON and keeps its signature.
	 */
	Purchase(String sku, String orderId, String token, String developerPayload) {
		this.sku = sku;
		this.orderId = orderId;
		this.token = token;
		this.developerPayload = developerPayload;
	}

	public String getSku() {
		return sku;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getToken() {
		return token;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	@Override
	public String toString() {
		return "Purchase(sku:" + sku + ", orderId:" + orderId + ", payload:" + developerPayload + ")";
	}
}
