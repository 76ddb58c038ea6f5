package com.belvelor.control;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.belvelor.control.billing.BillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part that Robolectric leaves to the tests, as Android would do it: starting the
 * activities that the app starts, and connecting the Play store's billing service (here the
 * billing stand-in), which Robolectric does not bind.
 */
public class Host {

	public static Talk2HUEApplication app() {
		return (Talk2HUEApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * Hands the billing stand-in to the connection that the Application bound at its start (after
	 * Robolectric's own answer to that bind, which carries no service).
	 */
	public static void connectBilling() {
		ShadowLooper.idleMainLooper();
		BillingService.mServiceInstance.onServiceConnected(InAppBillingServiceStandIn.COMPONENT,
				InAppBillingServiceStandIn.newBinder(app()));
	}

	/** Starts the program at MainActivity and returns the screen it goes on to. */
	public static Activity start() {
		connectBilling();
		Robolectric.buildActivity(MainActivity.class).setup();
		return next();
	}

	/** Starts the activity that the app asked for last (null if none) and returns it. */
	public static Activity next() {
		ShadowLooper.idleMainLooper();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			ShadowLooper.idleMainLooper();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
