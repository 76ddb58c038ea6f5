// Stand-in for the Play Store's in-app billing service (bound with
// "com.android.vending.billing.InAppBillingService.BIND" in package com.android.vending): an
// IInAppBillingService.Stub that answers unpaid. Billing is supported, every requested sku is
// listed with a title and price, purchases list only the skus in ownedSkus (empty: nothing in
// the main code fills it; a test may, from this package), and a buy intent never completes a
// purchase (the stand-in store has no purchase screen, so it answers as if the user canceled).
// Register it with Robolectric before the Application binds, e.g.
//   shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
//       new Intent(BIND_ACTION).setPackage(VENDING_PACKAGE), COMPONENT, InAppBillingServiceStandIn.newBinder(application));
// or hand newBinder(...) to the BillingService ServiceConnection's onServiceConnected.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class InAppBillingServiceStandIn extends Service {

	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String VENDING_PACKAGE = "com.android.vending";
	public static final ComponentName COMPONENT = new ComponentName(VENDING_PACKAGE, InAppBillingServiceStandIn.class.getName());

	static final int RESULT_OK = 0;
	static final int RESULT_USER_CANCELED = 1;
	static final int RESULT_BILLING_UNAVAILABLE = 3;
	static final String TYPE_INAPP = "inapp";
	static final String PRICE = "0,99 \u20ac";

	/**
	 * Skus that count as bought. Only tests (in this package) add to it.
	 */
	static final Set<String> ownedSkus = Collections.synchronizedSet(new LinkedHashSet<String>());

	@Override
	public IBinder onBind(Intent intent) {
		return newBinder(this);
	}

	/**
	 * A binder of the stand-in billing service; its context makes the (inert) buy intents.
	 */
	public static IBinder newBinder(final Context context) {
		return new IInAppBillingService.Stub() {

			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type) {
				return apiVersion >= 3 && TYPE_INAPP.equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
			}

			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
				Bundle result = new Bundle();
				ArrayList<String> details = new ArrayList<String>();
				ArrayList<String> skus = skusBundle != null ? skusBundle.getStringArrayList("ITEM_ID_LIST") : null;
				if (skus != null) {
					for (String sku : skus) {
						try {
							JSONObject object = new JSONObject();
							object.put("productId", sku);
							object.put("type", type);
							object.put("price", PRICE);
							object.put("title", sku);
							object.put("description", sku);
							details.add(object.toString());
						} catch (JSONException e) {
							throw new IllegalStateException(e);
						}
					}
				}
				result.putInt("RESPONSE_CODE", RESULT_OK);
				result.putStringArrayList("DETAILS_LIST", details);
				return result;
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
				// The intent goes to nobody: sending it completes no purchase.
				Intent nothing = new Intent(BIND_ACTION + ".NO_PURCHASE").setPackage(VENDING_PACKAGE);
				Bundle result = new Bundle();
				result.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
				result.putParcelable("BUY_INTENT", PendingIntent.getBroadcast(context, 0, nothing, PendingIntent.FLAG_IMMUTABLE));
				return result;
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				ArrayList<String> items = new ArrayList<String>();
				ArrayList<String> data = new ArrayList<String>();
				ArrayList<String> signatures = new ArrayList<String>();
				synchronized (ownedSkus) {
					for (String sku : ownedSkus) {
						try {
							JSONObject purchase = new JSONObject();
							purchase.put("packageName", packageName);
							purchase.put("productId", sku);
							purchase.put("purchaseState", 0);
							data.add(purchase.toString());
						} catch (JSONException e) {
							throw new IllegalStateException(e);
						}
						items.add(sku);
						signatures.add("");
					}
				}
				Bundle result = new Bundle();
				result.putInt("RESPONSE_CODE", RESULT_OK);
				result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
				result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
				result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
				return result;
			}
		};
	}
}
