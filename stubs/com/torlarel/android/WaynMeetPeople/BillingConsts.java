// Stand-in for the in-app billing sample's constants: the purchase states.
package com.torlarel.android.WaynMeetPeople;

public class BillingConsts {

	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED
	}
}
