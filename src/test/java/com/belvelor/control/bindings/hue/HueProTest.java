/*
 * Checks that the pro app, with the Hue activation preference stored, starts on the bridge screen.
 * Once a bridge is chosen, typed room commands must switch the test lamps.
 */
package com.belvelor.control.bindings.hue;

import static com.belvelor.control.bindings.BindingHost.lamp;
import static com.belvelor.control.bindings.BindingHost.type;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.belvelor.control.Host;
import com.belvelor.control.TalkActivity;
import com.belvelor.control.bindings.BindingHost;
import com.philips.lighting.quickstart.PHHomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Hue binding in the pro flavor, active once pref_key_hue_activation is set.
 */
@RunWith(RobolectricTestRunner.class)
public class HueProTest {

	@Before
	public void freshProcess() {
		BindingHost.freshProcess();
	}

	@Test
	public void activatedHueIsConfiguredAtStartAndSwitchesTheLights() {
		// The flag is committed before the start, because the binding only becomes active once it
		// is set.
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean(HUEBinding.PREFERENCE_HUE_ACTIVATION, true).commit();
		// a start with the activation stored
		Host.app().resetCommandProcessor();
		Activity home = Host.start();
		// The activity is passed as the failure message, so a wrong start screen is named in the
		// failure.
		assertTrue(String.valueOf(home), home instanceof PHHomeActivity);
		Activity talk = BindingHost.chooseBridge(home);
		assertTrue(String.valueOf(talk), talk instanceof TalkActivity);

		// On the test bridge, lamp 1 answers to the living room and lamp 3 to the kitchen.
		type(talk, "living room off");
		assertFalse(lamp("1").isOn());
		type(talk, "kitchen on");
		assertTrue(lamp("3").isOn());
	}
}
