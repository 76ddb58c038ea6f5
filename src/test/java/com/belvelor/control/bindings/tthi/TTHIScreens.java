package com.belvelor.control.bindings.tthi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;

import com.belvelor.control.Host;
import com.belvelor.control.R;
import com.belvelor.control.TalkActivity;
import com.belvelor.control.activation.TCPListenService;
import com.belvelor.control.bindings.BindingHost;
import com.belvelor.tthiserver.TTHIServer;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/**
 * The user's and the host's steps the TTHI tests share: the services the app starts (created as
 * Android would; TCPListenService is left out, its port is fixed and no job here needs it), the
 * manual server entry on the TTHI screen, typing on the talk screen, and waiting for the stand-in.
 */
class TTHIScreens {

	/** Creates the services the app asked for so far (each class once). */
	static void startServices() throws Exception {
		Set<String> started = new HashSet<String>();
		Intent intent;
		while ((intent = shadowOf(Host.app()).getNextStartedService()) != null) {
			if (intent.getComponent() != null && started.add(intent.getComponent().getClassName())
					&& !intent.getComponent().getClassName().equals(TCPListenService.class.getName())) {
				Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create();
			}
		}
	}

	/** Starts the app; returns its first screen (the TTHI screen). */
	static Activity start() throws Exception {
		startServices();
		Activity activity = Host.start();
		assertTrue(activity instanceof TTHIActivity);
		return activity;
	}

	/** Enters a server by hand through the TTHI screen's menu. */
	static void enterServer(Activity tthi, String ip, String port) {
		Menu menu = new RoboMenu(tthi);
		tthi.onCreateOptionsMenu(menu);
		tthi.onOptionsItemSelected(menu.findItem(R.id.serviceinfo_add_manual));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.field_ip)).setText(ip);
		((EditText) dialog.findViewById(R.id.field_port)).setText(port);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Starts the app, enters the server (no login) and returns the talk screen. */
	static TalkActivity talkScreen(TTHIServer server) throws Exception {
		enterServer(start(), "127.0.0.1", "" + server.getPort());
		BindingHost.settle();
		return (TalkActivity) Host.next();
	}

	/** Types a command on the talk screen and sends it; returns what the app spoke (or null). */
	static String type(TalkActivity talk, String text) {
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).clearLastSpokenText();
		((EditText) talk.findViewById(R.id.edit_text_out)).setText(text);
		talk.findViewById(R.id.button_send).performClick();
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
	}

	/** The request the stand-in served n-th (waits for it up to 5 s). */
	static String request(TTHIServer server, int n) throws InterruptedException {
		for (int i = 0; i < 500 && server.requests().size() <= n; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		return server.requests().size() > n ? server.requests().get(n) : null;
	}

	/** Waits up to 5 s for a toast with this text. */
	static void assertToast(String text) throws InterruptedException {
		for (int i = 0; i < 500 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}
}
