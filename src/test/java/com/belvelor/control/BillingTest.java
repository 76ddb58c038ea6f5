package com.belvelor.control;

import static com.belvelor.control.UserSteps.click;
import static com.belvelor.control.UserSteps.menu;
import static com.belvelor.control.UserSteps.shown;
import static com.belvelor.control.UserSteps.talkScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.android.vending.billing.Paid;
import com.belvelor.control.billing.BillingActivity;
import com.belvelor.control.billing.BillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The billing screen, opened by the settings' specials entry.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	@After
	public void unpaid() {
		Paid.clear();
	}

	private static String items(ListView list) {
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			items.append(list.getAdapter().getItem(i)).append(';');
		}
		return items.toString();
	}

	@Test
	public void specialsListTheItemsAndBuyingLeavesThemUnpaid() {
		TalkActivity talk = talkScreen();
		// Robolectric answers the Application's bindService itself once the looper runs (with no
		// binder), after Host.start connected the stand-in: connect it again, as the store would.
		Host.connectBilling();
		PreferenceFragment settings = shown(menu(talk, R.id.action_settings));
		click(settings, "pref_key_specials");
		BillingActivity billing = (BillingActivity) Host.next();
		ListView list = (ListView) billing.findViewById(com.belvelor.control.commonlib.R.id.billing_products_list);
		String unpaid = "lava_lamp - lava_lamp;partymode - partymode;premium_features - premium_features;";
		assertEquals(unpaid, items(list));

		// buying: the stand-in store's purchase screen answers as if the user canceled
		shadowOf(list).performItemClick(2);
		ShadowActivity.IntentSenderRequest request = shadowOf(billing).getLastIntentSenderRequest();
		assertEquals(BillingActivity.REQUEST_CODE_PURCHASE, request.requestCode);
		shadowOf(billing).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		assertEquals(unpaid, items(list));
		assertFalse(BillingService.mServiceInstance.isItemPurchased("premium_features"));

		// a test marks it paid: the next connection to the store shows it bought
		Paid.set("premium_features");
		Host.connectBilling();
		click(settings, "pref_key_specials");
		list = (ListView) Host.next().findViewById(com.belvelor.control.commonlib.R.id.billing_products_list);
		assertTrue(items(list), items(list).contains("premium_features - premium_features (Bought);"));
		assertTrue(BillingService.mServiceInstance.isItemPurchased("premium_features"));
	}
}
