// Stand-in for the Play In-app Billing v3 helper: the purchases owned, by sku.
package com.torlarel.android.WaynMeetPeople.iap;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
