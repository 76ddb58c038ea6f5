/*
 * Covers the TTHI setup screen with the TTHIScreens helpers and a TTHIServer started per test:
 * entering or discovering a server, logging in, fetching its commands, storing them as a
 * configuration, and reaching the talk screen. Each test reads the server's request log, the
 * default shared preferences and the current configuration to check what setup left behind. The
 * library test writes a one-item file to a temporary folder and uses it to feed a first
 * configuration that a second server's commands are appended to.
 */
package com.belvelor.control.bindings.tthi;

import static com.belvelor.control.bindings.tthi.TTHIScreens.assertToast;
import static com.belvelor.control.bindings.tthi.TTHIScreens.enterServer;
import static com.belvelor.control.bindings.tthi.TTHIScreens.request;
import static com.belvelor.control.bindings.tthi.TTHIScreens.start;
import static com.belvelor.control.bindings.tthi.TTHIScreens.talkScreen;
import static com.belvelor.control.bindings.tthi.TTHIScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.belvelor.control.Host;
import com.belvelor.control.IContext;
import com.belvelor.control.R;
import com.belvelor.control.TalkActivity;
import com.belvelor.control.bindings.BindingHost;
import com.belvelor.control.maintenance.Configuration;
import com.belvelor.tthiserver.TTHIServer;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The TTHI screen of the music flavor: finding the server, fetching its commands, saving them and
 * going on to the talk screen, against the TTHI stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TTHISetupTest {

	/**
	 * JUnit deletes the folder and the library file in it after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(Host.app());
	}

	/**
	 * Fills the latest alert dialog, which must be titled "Login", and settles so the request made
	 * with these credentials has finished.
	 */
	private static void login(String user, String password) throws InterruptedException {
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Login", shadowOf(login).getTitle());
		((EditText) login.findViewById(R.id.field_user)).setText(user);
		((EditText) login.findViewById(R.id.field_password)).setText(password);
		login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		BindingHost.settle();
	}

	@Test
	public void serverEnteredByHandWithLoginLeadsToTheTalkScreen() throws Exception {
		TTHIServer server = new TTHIServer(0, "anna", "secret");
		try {
			Activity tthi = start();
			// An address with an octet above 255 is refused before any connection, with the
			// error_serviceinfo toast.
			enterServer(tthi, "300.1.2.3", "" + server.getPort());
			assertEquals(Host.app().getString(R.string.error_serviceinfo), ShadowToast.getTextOfLatestToast());
			enterServer(tthi, "127.0.0.1", "" + server.getPort());
			BindingHost.settle();
			login("anna", "secret");
			TalkActivity talk = (TalkActivity) Host.next();
			// The first request the server logs is the command listing for English.
			assertEquals("list_commands en", server.requests().get(0));
			// A configuration named after the host is created and made current.
			assertEquals("Custom: TTHI-127.0.0.1", prefs().getString("pref_key_configs", null));
			assertEquals(server.getPort(), prefs().getInt("pref_key_saved_tthi_serverport", 0));
			// The saved URL prefix uses https with the server's host and port.
			assertEquals("https://127.0.0.1:" + server.getPort(), Host.app().getContext().getConfigurationManager().getCurrentConfiguration().getProperties().getProperty("binding.tthi.urlprefix"));
			type(talk, "play");
			// "play" is read as the third request: index 0 is the listing and index 1 is a request
			// made during setup.
			assertEquals("itunes.play ", request(server, 2));
		} finally {
			server.stop();
		}
	}

	@Test
	public void setupErrors() throws Exception {
		TTHIServer server = new TTHIServer(0, "anna", "secret");
		Activity tthi = start();
		// A port that is not a number is refused with the same toast as a bad address.
		enterServer(tthi, "127.0.0.1", "port");
		assertEquals(Host.app().getString(R.string.error_serviceinfo), ShadowToast.getTextOfLatestToast());
		enterServer(tthi, "127.0.0.1", "" + server.getPort());
		BindingHost.settle();
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		login("anna", "wrong");
		// A wrong password brings up a new login dialog, not the same one again.
		assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
		server.stop();
		login("anna", "secret");
		// With the server stopped, the fetch fails and the toast names the host after a space; no
		// activity follows and the server has logged no request.
		assertToast(Host.app().getString(R.string.tthi_get_items_failed) + " 127.0.0.1");
		assertNull(Host.next());
		assertTrue(server.requests().isEmpty());
	}

	@Test
	public void savedServerIsFoundAgainOnTheNextStart() throws Exception {
		TTHIServer server = new TTHIServer(0, null, null);
		talkScreen(server);
		// A second start of the app reaches the saved server without manual entry.
		Host.start();
		BindingHost.settle();
		assertTrue(Host.next() instanceof TalkActivity);
		// The listing is logged at index 2: first setup, the request after it, then the listing
		// from the restart.
		assertEquals(2, server.requests().lastIndexOf("list_commands en"));
		server.stop();
		// Restarted on another port, the server is found by discovery and the app goes on.
		server = new TTHIServer(0, null, null);
		try {
			Activity tthi = Host.start();
			ShadowNsdManager nsd = shadowOf((NsdManager) tthi.getBaseContext().getSystemService(Context.NSD_SERVICE));
			NsdServiceInfo found = new NsdServiceInfo();
			found.setServiceName("TTHI");
			found.setServiceType("_talktohome._tcp.");
			nsd.getDiscoveryListeners("_talktohome._tcp.").get(0).onServiceFound(found);
			found.setHost(InetAddress.getByName("127.0.0.1"));
			found.setPort(server.getPort());
			nsd.getResolveListeners(found).get(0).onServiceResolved(found);
			// Resolution alone takes the app on to the talk screen, and the new port replaces the
			// saved one.
			assertTrue(Host.next() instanceof TalkActivity);
			assertEquals(server.getPort(), prefs().getInt("pref_key_saved_tthi_serverport", 0));
		} finally {
			server.stop();
		}
	}

	@Test
	public void commandsSavedAsNewConfigurationAndAppendedToAnExistingOne() throws Exception {
		// A first server offers one item; the app saves it as TTHI-127.0.0.1.
		File library = folder.newFile("library.txt");
		FileWriter writer = new FileWriter(library);
		// One item and one playlist line, so the first configuration gets one item control.
		writer.write("item itunes.stop itemControl pause stop\nplaylist Jazz Classics = So What\n");
		writer.close();
		TTHIServer small = new TTHIServer(library, 0, null, null);
		TalkActivity talk = talkScreen(small);
		small.stop();
		// The binding's own setup page saves the full server's commands where the user says.
		TTHIServer server = new TTHIServer(0, null, null);
		try {
			IContext context = Host.app().getContext();
			// The binding's own config page opens the setup screen on top of the talk screen.
			context.getBindingFactory().getBinding("tthi", context).showConfigPage(context, talk);
			Activity tthi = Host.next();
			// The server is busy (its lock held) until the screen has handled the tap.
			synchronized (server) {
				enterServer(tthi, "127.0.0.1", "" + server.getPort());
			}
			BindingHost.settle();
			AlertDialog store = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) store.findViewById(R.id.field_name)).setText("Kitchen");
			store.findViewById(R.id.save_new_config).performClick();
			talk = (TalkActivity) Host.next();
			assertEquals("Custom: Kitchen", prefs().getString("pref_key_configs", null));
			// 9 item controls come from the full server's library in the new configuration
			// "Kitchen".
			assertEquals(9, Host.app().getContext().getItemControls().size());

			context = Host.app().getContext();
			context.getBindingFactory().getBinding("tthi", context).showConfigPage(context, talk);
			Host.next();
			BindingHost.settle();
			store = ShadowAlertDialog.getLatestAlertDialog();
			ListView configs = (ListView) store.findViewById(R.id.save_to_config_list);
			// Position 1 of the save list is the earlier configuration.
			assertEquals("Custom: TTHI-127.0.0.1", configs.getItemAtPosition(1));
			shadowOf(configs).performItemClick(1);
			store.findViewById(R.id.append_to_config).performClick();
			assertTrue(Host.next() instanceof TalkActivity);
			assertEquals("Custom: TTHI-127.0.0.1", prefs().getString("pref_key_configs", null));
			Configuration appended = Host.app().getContext().getConfigurationManager().getCurrentConfiguration();
			// The one item of the earlier configuration plus the server's 9 give 10, and
			// itunes.stop is still there.
			assertEquals(10, appended.getParsedItemControls().size());
			assertTrue(appended.getParsedItemControls().containsKey("itunes.stop"));
			// Appending updates the URL prefix to the second server's port.
			assertEquals("https://127.0.0.1:" + server.getPort(), appended.getProperties().getProperty("binding.tthi.urlprefix"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void mailInstructionsRefuseABadAddressAndSendToAGoodOne() throws Exception {
		Activity tthi = start();
		// The first address lacks a domain and must be refused; the second must open a mail
		// chooser.
		for (String address : new String[] { "anna@", "anna@example.com" }) {
			tthi.findViewById(R.id.tthi_server_mail).performClick();
			AlertDialog mail = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) mail.findViewById(R.id.field_email)).setText(address);
			mail.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
		}
		assertEquals(Host.app().getString(R.string.tthi_mail_address_error), ShadowToast.getTextOfLatestToast());
		Intent chooser = shadowOf(tthi).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("anna@example.com", mail.getData().getSchemeSpecificPart());
		assertEquals(Host.app().getString(R.string.tthi_mail_content), mail.getStringExtra(Intent.EXTRA_TEXT));
		// Only one activity was started, so the refused address started none.
		assertNull(shadowOf(tthi).getNextStartedActivity());
	}
}
