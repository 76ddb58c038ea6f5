/*
 * Drives the openHAB binding end to end under Robolectric against a local OpenHABServer, which
 * each test gets anew, loaded from the items resource and stopped afterwards. The static helpers
 * fill and confirm dialogs, and importer walks from the talk screen through settings and the
 * configuration editor to the import screen. The import tests then hand that screen a server by
 * discovery or by hand, tick items and check the result. The other tests write a configuration
 * through BindingHost.useConfiguration, type commands on the talk screen and then read the item's
 * state back from the server.
 */
package com.belvelor.control.bindings.openhab;

import static com.belvelor.control.bindings.BindingHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.belvelor.control.Context;
import com.belvelor.control.Host;
import com.belvelor.control.R;
import com.belvelor.control.TalkActivity;
import com.belvelor.control.bindings.BindingHost;
import com.belvelor.control.commands.Command;
import com.belvelor.control.configuration.ConfigurationActivity;
import com.belvelor.control.maintenance.Configuration;
import com.belvelor.control.speech.KeyWord;
import com.belvelor.control.speech.continuous.SpeechContinuousService;

import com.belvelor.control.itemcontrols.SwitchItemControl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.openhab.server.OpenHABServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNsdManager;

@RunWith(RobolectricTestRunner.class)
public class OpenHABProTest {

	/**
	 * Recreated in startServer for every test; it is built with port 0 and every URL, address
	 * field and list row in the tests uses getPort rather than a fixed number.
	 */
	private OpenHABServer server;

	@Before
	public void startServer() throws Exception {
		// Runs before the server is built, so the server and the app state start together for each
		// test.
		BindingHost.freshProcess();
		server = new OpenHABServer(0, getClass().getResourceAsStream("/openhab/items.txt"));
	}

	@After
	public void stopServer() {
		// JUnit runs this after failing tests as well, so no test leaves its server running for
		// the next.
		server.stop();
	}

	/**
	 * Works for any TextView found by id in the dialog, EditText fields included; an id the dialog
	 * lacks gives a NullPointerException, and a view of another type gives a ClassCastException.
	 */
	static void fill(AlertDialog dialog, int id, String text) {
		((TextView) dialog.findViewById(id)).setText(text);
	}

	/**
	 * Pressing the positive button starts the dialog's work; settle comes after it so callers can
	 * read the latest dialog or Host.next right after ok returns.
	 */
	static void ok(AlertDialog dialog) throws InterruptedException {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		BindingHost.settle();
	}

	/** From the talk screen through settings and the configuration editor to a new configuration imported from openHAB. */
	static Activity importer(Activity talk) throws InterruptedException {
		// Each Host.next takes the activity the step before started, so the order settings,
		// configuration list, add dialog cannot change.
		shadowOf(talk).clickMenuItem(R.id.action_settings);
		Activity settings = Host.next();
		BindingHost.clickPreference(settings, "pref_key_edit_configs");
		Activity editor = Host.next();
		shadowOf(editor).clickMenuItem(R.id.add);
		// The add menu item opens the dialog, so it is the latest one right after the click.
		AlertDialog create = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		fill(create, R.id.create_config_name, "home");
		((CheckBox) create.findViewById(R.id.create_config_from_openhab)).setChecked(true);
		ok(create);
		return Host.next();
	}

	@Test
	public void discoveredServerIsListedAndChoosingItFetchesItsItems() throws Exception {
		Activity openhab = importer(Host.start());
		// the network announces the server
		ShadowNsdManager nsd = shadowOf((NsdManager) openhab.getBaseContext().getSystemService(android.content.Context.NSD_SERVICE));
		// Only name and type are set at first, as the discovery callback gets them; host and port
		// are filled in before the resolve callback, which the screen registers when it hears of
		// the service.
		NsdServiceInfo found = new NsdServiceInfo();
		found.setServiceName("openHAB");
		found.setServiceType("_openhab-server._tcp.");
		// Index 0 is the listener the import screen registered for the openHAB service type.
		nsd.getDiscoveryListeners("_openhab-server._tcp.").get(0).onServiceFound(found);
		found.setHost(InetAddress.getByName("127.0.0.1"));
		found.setPort(server.getPort());
		nsd.getResolveListeners(found).get(0).onServiceResolved(found);
		// Idles the main looper so whatever the callbacks posted has run before the list is read.
		ShadowLooper.idleMainLooper();

		ListView servers = (ListView) openhab.findViewById(R.id.openhab_servers_list);
		assertEquals(1, servers.getAdapter().getCount());
		// A row shows host and port separated by one space, so port 8080 gives the host address
		// followed by " 8080".
		assertEquals("127.0.0.1 " + server.getPort(), servers.getAdapter().getItem(0).toString());
		// The server is busy (its lock held) until the screen has handled the tap.
		synchronized (server) {
			shadowOf(servers).performItemClick(0);
			ShadowLooper.idleMainLooper();
		}
		// Settling after the lock is released lets the fetch the tap started reach the server and
		// finish.
		BindingHost.settle();
		// 4 is the number of rows the chooser lists for the items resource.
		assertEquals(4, ((ListView) openhab.findViewById(R.id.openhab_choose_commands_list)).getAdapter().getCount());
	}

	@Test
	public void recreatedImportScreenShowsItsServerListOnce() {
		Host.start();
		// setup runs the full lifecycle and recreate destroys and rebuilds the activity; the
		// container must still hold a single child, so a rebuilt screen does not add its server
		// list a second time.
		OpenHABActivity openhab = Robolectric.buildActivity(OpenHABActivity.class).setup().recreate().get();
		ShadowLooper.idleMainLooper();
		assertEquals(1, ((ViewGroup) openhab.findViewById(R.id.openhab_container)).getChildCount());
	}

	@Test
	public void aBadAddressFailsAndALateStateTimesOut() throws Exception {
		// The URL prefix has no scheme, so the first "kitchen on" must fail with the command_error
		// text followed by a space.
		BindingHost.useConfiguration("home",
				"<switchItemControl id='Kitchen_Switch' itemName='Kitchen_Switch' binding='openhab' data='' hasResult='false'/>"
						+ "<itemControl id='Temperature_Living' itemName='Temperature_Living' binding='openhab' data='' hasResult='true'/>",
				"<switchCommand name='Kitchen_Switch' itemControlId='Kitchen_Switch' response=''><keyword><text>kitchen</text></keyword></switchCommand>"
						+ "<command name='temperature' itemControlId='Temperature_Living' response=''><keyword><text>temperature</text></keyword></command>",
				"binding.openhab.urlprefix=127.0.0.1\\:" + server.getPort() + "\nbinding.openhab.username=\nbinding.openhab.password=\n");
		Activity talk = Host.start();
		type(talk, "kitchen on");
		assertTrue(BindingHost.toastShown(talk.getString(R.string.command_error) + " "));
		// Writes a valid http prefix into the live properties only; nothing is saved to the
		// configuration file.
		Context.getStaticContext().getProperties().setProperty(OpenHABExecutor.CONFIG_OPENHAB_LOCALURLPREFIX, "http://127.0.0.1:" + server.getPort());
		// The server is busy (its lock held): the switching's call still waits when the query starts.
		synchronized (server) {
			type(talk, "kitchen on");
			type(talk, "temperature");
		}
		// The spoken text goes into the assertion message, so a failure shows what was said
		// instead of the timeout text.
		assertTrue(BindingHost.spoken(), BindingHost.spoken().contains(talk.getString(R.string.command_timeout)));
	}

	@Test
	public void importsTheTickedSwitchesAndSwitchesThem() throws Exception {
		server.setCredentials("anna", "secret");
		Activity talk = Host.start();
		// On failure the message names the activity the app started with.
		assertTrue(String.valueOf(talk), talk instanceof TalkActivity);
		BindingHost.startServices(SpeechContinuousService.class);
		Activity openhab = importer(talk);
		// The server here needs credentials, so entering the address is followed by a login dialog
		// before the items are listed.
		shadowOf(openhab).clickMenuItem(R.id.serviceinfo_add_manual);
		AlertDialog address = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		fill(address, R.id.field_ip, "127.0.0.1");
		fill(address, R.id.field_port, String.valueOf(server.getPort()));
		ok(address);
		AlertDialog login = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		fill(login, R.id.field_user, "anna");
		fill(login, R.id.field_password, "secret");
		ok(login);

		ListView items = (ListView) openhab.findViewById(R.id.openhab_choose_commands_list);
		assertEquals(4, items.getAdapter().getCount());
		boolean ticked = false;
		// Only rows the ListView has created are visited, so Kitchen_Switch must be among the
		// visible rows for ticked to become true.
		for (int i = 0; i < items.getChildCount(); i++) {
			CheckBox item = (CheckBox) items.getChildAt(i).findViewById(R.id.command_activated);
			if (item.getText().toString().equals("Kitchen_Switch")) {
				item.performClick();
				// scrolled away, its row is reused for another item
				items.getAdapter().getView((i + 1) % 4, items.getChildAt(i), items);
				ticked = true;
			}
		}
		assertTrue(ticked);
		openhab.findViewById(R.id.openhab_choose_commands_ok).performClick();
		// Confirming the choice saves the commands and returns to the configuration editor.
		assertTrue(Host.next() instanceof ConfigurationActivity);

		type(talk, "switch kitchen on");
		// The switch request completes off the test thread, so the state is polled up to 250 times
		// every 20 ms, about 5 s, before the final check.
		for (int i = 0; i < 250 && !"ON".equals(server.getState("Kitchen_Switch")); i++) {
			Thread.sleep(20);
		}
		assertEquals("ON", server.getState("Kitchen_Switch"));

		// An item with a result, as the configuration editor (tested on its own) sets it: its state is spoken
		Configuration home = Context.getStaticContext().getConfigurationManager().getCurrentConfiguration();
		// The switch import leaves this item's result flag off, so it is set here and a command
		// with the keyword "temperature" is added to the parsed lists in memory.
		home.getParsedItemControls().get("Temperature_Living").setHasResult(true);
		Command temperature = new Command(Context.getStaticContext(), "temperature", "Temperature_Living", "");
		KeyWord word = new KeyWord();
		word.addSynonym("temperature");
		temperature.addKeyWord(word);
		home.getParsedCommands().add(temperature);
		type(talk, "temperature");
		// Passes only if the item's state, as the server returns it from the items resource, is
		// spoken.
		assertTrue(BindingHost.spoken(), BindingHost.spoken().contains("21.5"));
	}

	@Test
	public void openHABSettingsEditTheFourProperties() throws Exception {
		// Colons are escaped as the properties format writes them; the local URL points at port 1
		// and the remote one is set later to the test server.
		BindingHost.useConfiguration("home",
				"<switchItemControl id='Kitchen_Switch' itemName='Kitchen_Switch' binding='openhab' data='' hasResult='false'/>",
				"<switchCommand name='Kitchen_Switch' itemControlId='Kitchen_Switch' response=''><keyword><text>kitchen</text></keyword></switchCommand>",
				"binding.openhab.urlprefix=http\\://127.0.0.1\\:1\nbinding.openhab.username=\nbinding.openhab.password=\n");
		server.setCredentials("anna", "secret");
		Activity talk = Host.start();
		shadowOf(talk).clickMenuItem(R.id.action_settings);
		Activity settings = Host.next();
		BindingHost.clickPreference(settings, "pref_key_settings_openhab");

		// The first value has a scheme other than http and must be refused with the toast checked
		// below; the other three are stored.
		String[][] edits = {{"pref_key_openhab_local_url", "ftp://127.0.0.1"},
				{"pref_key_openhab_remote_url", "http://127.0.0.1:" + server.getPort()},
				{"pref_key_openhab_username", "anna"}, {"pref_key_openhab_password", "secret"}};
		for (String[] edit : edits) {
			BindingHost.clickPreference(settings, edit[0]);
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			if (edit[0].endsWith("local_url")) {
				// The local URL dialog is prefilled from urlprefix with the properties escapes
				// removed.
				assertEquals("http://127.0.0.1:1", ((TextView) dialog.findViewById(android.R.id.edit)).getText().toString());
			}
			fill(dialog, android.R.id.edit, edit[1]);
			ok(dialog);
		}
		assertTrue(BindingHost.toastShown("Invalid input, example: http://127.0.0.1:8080"));

		Properties saved = new Properties();
		// Reads the file the settings screen wrote for the "home" configuration in the app's
		// configurations directory.
		saved.load(new FileInputStream(new File(settings.getDir("configurations", 0), "home/configuration.properties")));
		// The refused edit left the local prefix as it was.
		assertEquals("http://127.0.0.1:1", saved.getProperty(OpenHABExecutor.CONFIG_OPENHAB_LOCALURLPREFIX));
		assertEquals("http://127.0.0.1:" + server.getPort(), saved.getProperty(OpenHABExecutor.CONFIG_OPENHAB_REMOTEURLPREFIX));
		assertEquals("anna", saved.getProperty(OpenHABExecutor.CONFIG_OPENHAB_USERNAME));
		assertEquals("secret", saved.getProperty(OpenHABExecutor.CONFIG_OPENHAB_PASSWORD));

		type(talk, "kitchen on");
		// Same 5 s poll as above; the switch must reach the server with the settings saved here.
		for (int i = 0; i < 250 && !"ON".equals(server.getState("Kitchen_Switch")); i++) {
			Thread.sleep(20);
		}
		assertEquals("ON", server.getState("Kitchen_Switch"));
	}

	@Test
	public void tickedSwitchNamesSplitIntoKeywords() {
		// The activity is built but not created; the test only calls its command-building methods.
		OpenHABActivity importer = Robolectric.buildActivity(OpenHABActivity.class).get();
		ChooseImportCommandsFragment chooser = new ChooseImportCommandsFragment();
		List<ChooseImportCommandsFragment.ItemControlActivation> activations = new ArrayList<ChooseImportCommandsFragment.ItemControlActivation>();
		// Six names: five are ticked and Cellar_Switch is left unticked.
		for (String name : Arrays.asList("Kitchen_Switch", "FF_LR_Switch", "sz-wz sw", "GR_C_Light", "Switch_X", "Cellar_Switch")) {
			ChooseImportCommandsFragment.ItemControlActivation activation = chooser.new ItemControlActivation();
			activation.itemControl = new SwitchItemControl(null, name, name);
			activation.activated = !name.startsWith("Cellar");
			activations.add(activation);
		}
		importer.setItemControlActivations(activations);

		List<String> commands = new ArrayList<String>();
		for (Command command : importer.getCommands()) {
			List<String> words = new ArrayList<String>();
			for (KeyWord word : command.getKeyWords()) {
				words.addAll(word.getSynonyms());
			}
			commands.add(command.getName() + words);
		}
		// Names are split at underscores, spaces and hyphens into keywords, and "Switch" gives no
		// keyword; Switch_X and the unticked Cellar_Switch get no command at all.
		assertEquals(Arrays.asList("Kitchen_Switch[kitchen]", "FF_LR_Switch[first floor, living]",
				"sz-wz sw[schlafzimmer, wohnzimmer]", "GR_C_Light[ground, corridor, light]"), commands);
	}
}
