package com.android.vending.billing;

/**
 * Tests alone may mark an item as bought in the billing stand-in; the app's code never can.
 * The app sees it when it next asks the store (BillingService.refresh or a new connection).
 */
public class Paid {

	public static void set(String sku) {
		InAppBillingServiceStandIn.ownedSkus.add(sku);
	}

	public static void clear() {
		InAppBillingServiceStandIn.ownedSkus.clear();
	}
}
