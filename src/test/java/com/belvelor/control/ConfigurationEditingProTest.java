package com.belvelor.control;

import static com.belvelor.control.UserSteps.click;
import static com.belvelor.control.UserSteps.menu;
import static com.belvelor.control.UserSteps.press;
import static com.belvelor.control.UserSteps.shown;
import static com.belvelor.control.UserSteps.talkScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.belvelor.control.configuration.ConfigurationActivity;
import com.belvelor.control.configuration.ChooseConfigurationFragment;
import com.belvelor.control.itemcontrols.ItemControl;
import com.belvelor.control.maintenance.Configuration;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.openhab.server.OpenHABServer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The configuration editor, opened from the settings (its item controls use the pro
 * flavor's rest binding; the REST host is the openHAB stand-in). Adding and deleting items and
 * standard commands: ConfigurationEditorProTest.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationEditingProTest {

	private OpenHABServer server;

	@Before
	public void startServer() throws Exception {
		server = new OpenHABServer(0, getClass().getResourceAsStream("/openhab/items.txt"));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static ConfigurationActivity editor() {
		click(shown(menu(talkScreen(), R.id.action_settings)), "pref_key_edit_configs");
		return (ConfigurationActivity) Host.next();
	}

	private static View view(ConfigurationActivity editor, int id) {
		editor.getSupportFragmentManager().executePendingTransactions();
		Fragment shown = editor.getSupportFragmentManager().findFragmentById(R.id.configuration_container);
		return shown.getView().findViewById(id);
	}

	private static void type(ConfigurationActivity editor, int id, String text) {
		((EditText) view(editor, id)).setText(text);
	}

	private static void option(ConfigurationActivity editor, int id) {
		editor.getSupportFragmentManager().executePendingTransactions();
		editor.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
		ShadowLooper.idleMainLooper();
	}

	/** Taps the row showing this text (in a list or spinner); false if there is none. */
	private static boolean tap(ConfigurationActivity editor, int id, String row) {
		AdapterView<?> list = (AdapterView<?>) view(editor, id);
		for (int i = 0; i < list.getCount(); i++) {
			if (row.equals(list.getItemAtPosition(i).toString())) {
				if (list instanceof ListView) {
					list.performItemClick(null, i, i);
				} else {
					((Spinner) list).setSelection(i);
				}
				return true;
			}
		}
		return false;
	}

	private static void addCommand(ConfigurationActivity editor, int type, String name, String keyword, String response, String item) {
		option(editor, R.id.add);
		tap(editor, R.id.config_command_types_list, editor.getString(type));
		type(editor, R.id.command_name, name);
		type(editor, R.id.keyword_1, keyword);
		type(editor, R.id.edit_command_response, response);
		if (item != null) {
			assertTrue(tap(editor, R.id.command_item, item));
		}
		option(editor, R.id.save);
	}

	@Test
	public void aNewConfigurationIsEditedSavedAndItsCommandsWorkOnTheTalkScreen() throws Exception {
		String items = "http://127.0.0.1:" + server.getPort() + "/rest/items/";
		server.setCredentials("anna", "secret");
		ConfigurationActivity editor = editor();
		option(editor, R.id.add);
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.create_config_name)).setText("office");
		press(DialogInterface.BUTTON_POSITIVE);
		File office = new File(Host.app().getDir("configurations", android.content.Context.MODE_PRIVATE), "office");
		assertEquals("[commands_de.xml, commands_en.xml, commands_fr.xml, configuration.properties, itemcontrols.xml]",
				Arrays.toString(sorted(office.list())));
		assertTrue(tap(editor, R.id.config_choose_config_list, "Custom: office"));

		view(editor, R.id.config_choose_items).performClick();
		option(editor, R.id.add);
		tap(editor, R.id.config_command_types_list, editor.getString(R.string.itemcontrol_type_switch));
		type(editor, R.id.edit_item_id, "switch");
		type(editor, R.id.edit_item_to_control, items + "Switch_X");
		option(editor, R.id.save);
		// edit it: id, item and data (the server's login)
		assertTrue(tap(editor, android.R.id.list, "switch"));
		assertEquals("rest", ((Spinner) view(editor, R.id.edit_item_binding)).getSelectedItem());
		type(editor, R.id.edit_item_id, "heating");
		type(editor, R.id.edit_item_to_control, items + "Heating");
		type(editor, R.id.edit_item_data, "username:anna password:secret");
		option(editor, R.id.save);
		assertTrue(tap(editor, android.R.id.list, "heating"));
		option(editor, R.id.cancel);
		editor.onBackPressed();

		view(editor, R.id.config_choose_commands).performClick();
		addCommand(editor, R.string.command_type_switch, "heating", "heating", "", "heating");
		addCommand(editor, R.string.command_type_string, "temperature", "temperature", "", "heating");
		addCommand(editor, R.string.command_type_talk, "hello", "hello\nhi", "Hello there", null);
		editor.onBackPressed();
		editor.onBackPressed();
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Host.next() instanceof TalkActivity);

		Configuration saved = Host.app().getContext().getConfigurationManager().getCurrentConfiguration();
		assertEquals("office", saved.getName());
		ItemControl heating = saved.getParsedItemControls().get("heating");
		assertEquals("rest " + items + "Heating username:anna password:secret false",
				heating.getBinding() + " " + heating.getItemName() + " " + heating.getData() + " " + heating.hasResult());
		CommandProcessor processor = Host.app().getCommandProcessor();
		processor.sendCommand("heating on");
		assertEquals("ON", server.getState("Heating"));
		processor.sendCommand("temperature 21");
		assertEquals("21", server.getState("Heating"));
		assertTrue(processor.sendCommand("hi").getPrompt().contains("Hello there"));
	}

	@Test
	public void aConfigurationIsDeletedButDefaultIsNot() {
		assertTrue(new Configuration(Host.app().getContext(), "office").writeConfigurationToFolder("office"));
		ConfigurationActivity editor = editor();
		ListView list = (ListView) view(editor, R.id.config_choose_config_list);
		assertEquals("default", list.getItemAtPosition(0));
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		delete(editor, 0);
		assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
		delete(editor, 1);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, list.getCount());
		assertFalse(new File(Host.app().getDir("configurations", android.content.Context.MODE_PRIVATE), "office").exists());
	}

	@Test
	public void theEditorRefusesDefaultAnEmptyNameAndATalkCommandWithoutAnswer() {
		assertTrue(new Configuration(Host.app().getContext(), "office").writeConfigurationToFolder("office"));
		ConfigurationActivity editor = editor();
		assertTrue(tap(editor, R.id.config_choose_config_list, "default"));
		assertEquals(editor.getString(R.string.error_edit_config_default), ShadowToast.getTextOfLatestToast());
		option(editor, R.id.add);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(editor.getString(R.string.error_create_config_no_name), ShadowToast.getTextOfLatestToast());
		assertEquals("[office]", Arrays.toString(Host.app().getDir("configurations", android.content.Context.MODE_PRIVATE).list()));

		assertTrue(tap(editor, R.id.config_choose_config_list, "Custom: office"));
		view(editor, R.id.config_choose_commands).performClick();
		addCommand(editor, R.string.command_type_talk, "hello", "hello", "", null);
		assertEquals(editor.getString(R.string.edit_command_error), ShadowToast.getTextOfLatestToast());
		assertTrue(view(editor, R.id.command_name) != null);
	}

	@Test
	public void choosingAnotherConfigurationSavesTheOneEdited() {
		assertTrue(new Configuration(Host.app().getContext(), "home").writeConfigurationToFolder("home"));
		assertTrue(new Configuration(Host.app().getContext(), "office").writeConfigurationToFolder("office"));
		ConfigurationActivity editor = editor();
		assertTrue(tap(editor, R.id.config_choose_config_list, "Custom: office"));
		view(editor, R.id.config_choose_commands).performClick();
		addCommand(editor, R.string.command_type_talk, "hello", "hello", "Hello there", null);
		editor.onBackPressed();
		editor.onBackPressed();
		// the user backs out of the save question, picks another configuration and saves then
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		assertTrue(tap(editor, R.id.config_choose_config_list, "Custom: home"));
		press(DialogInterface.BUTTON_POSITIVE);
		Configuration office = new Configuration(Host.app().getContext(), "office");
		office.loadConfigurationFromFolder("office", false);
		assertEquals(1, office.getParsedCommands().size());
	}

	/** Chooses "delete" in the context menu of a row. */
	private static void delete(ConfigurationActivity editor, final int position) {
		editor.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(ChooseConfigurationFragment.MENU_DELETE_ENTRY) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		});
		ShadowLooper.idleMainLooper();
	}

	private static String[] sorted(String[] names) {
		Arrays.sort(names);
		return names;
	}
}
