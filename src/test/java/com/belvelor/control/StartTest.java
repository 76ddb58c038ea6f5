package com.belvelor.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.belvelor.control.activation.TCPListenService;
import com.belvelor.control.billing.BillingService;
import com.belvelor.control.bindings.tthi.TTHIActivity;
import com.belvelor.control.speech.continuous.BeepHandlerService;
import com.belvelor.control.speech.continuous.SpeechContinuousService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/**
 * The Application's onCreate runs to its end and the music flavor starts to the TTHI screen;
 * another installed edition keeps the program at its start.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void applicationStartsItsServicesAndTheMusicFlavorOpensTheTTHIScreen() {
		Talk2HUEApplication app = Host.app();
		ShadowApplication shadow = shadowOf(app);
		List<String> started = new ArrayList<String>();
		for (Intent intent : shadow.getAllStartedServices()) {
			started.add(intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction());
		}
		// onCreate bound billing, started the beeper and the TCP listener, added the notes (which
		// build the command processor) and, last, started the continuous service.
		assertTrue(shadow.getBoundServiceConnections().contains(BillingService.mServiceInstance));
		assertEquals("com.android.vending.billing.InAppBillingService.BIND", started.get(0));
		assertTrue(started.contains(BeepHandlerService.class.getName()));
		assertTrue(started.contains(TCPListenService.class.getName()));
		assertEquals(SpeechContinuousService.class.getName(), started.get(started.size() - 1));

		assertTrue(Host.start() instanceof TTHIActivity);
		assertTrue(BillingService.mServiceInstance.isConnected());
	}

	@Test
	public void anotherEditionInstalledKeepsTheProgramAtItsStart() {
		// Other packages, and this edition itself, do not count.
		install("com.google.android.googlequicksearchbox");
		install(Host.app().getPackageName());
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(Host.next() instanceof TTHIActivity);

		install("com.belvelor.control.pro");
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(Host.next());
		assertEquals(Host.app().getString(R.string.err_duplicate_apps), ShadowToast.getTextOfLatestToast());
	}

	private static void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(Host.app().getPackageManager()).installPackage(info);
	}
}
