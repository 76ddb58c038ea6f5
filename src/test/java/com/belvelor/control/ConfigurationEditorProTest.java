/*
 * Drives the configuration editor end to end under Robolectric: a configuration "living" with one
 * rest-bound item control and one command is saved and made current, then the test goes from the
 * talk screen through the settings into the editor, adds and deletes an item control and a
 * command, leaves through the save question, and checks what the configuration manager holds
 * afterwards. Every private helper acts on the fragment in the editor's configuration container,
 * found through shown, which first commits pending fragment transactions so the screen opened by
 * the last click or menu choice is the one seen. Menus are driven by filling a RoboMenu through
 * the activity's panel callbacks, and deletion by a proxy MenuItem.
 */
package com.belvelor.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.belvelor.control.commands.Command;
import com.belvelor.control.configuration.ChooseCommandsFragment;
import com.belvelor.control.configuration.ChooseItemsFragment;
import com.belvelor.control.configuration.ConfigurationActivity;
import com.belvelor.control.itemcontrols.ItemControl;
import com.belvelor.control.itemcontrols.SwitchItemControl;
import com.belvelor.control.maintenance.Configuration;
import com.belvelor.control.speech.KeyWord;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The configuration editor (its item controls use the pro flavor's rest binding) lists,
 * adds, deletes and saves.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationEditorProTest {

	@Test
	public void editorListsAddsAndDeletesAnItemAndACommandAndSaves() {
		IContext context = Host.app().getContext();
		Configuration living = new Configuration(context, "living");
		// The item control is keyed in the parsed map by its id "lamp", the same text the items
		// list shows as its row.
		living.getParsedItemControls().put("lamp", new ItemControl(
				context.getBindingFactory().getBinding("rest", context).getBindingExecutor(context), "lamp", "http://127.0.0.1:1/lamp", ""));
		Command lampCommand = new Command(context, "lamp", "lamp", "");
		KeyWord keyWord = new KeyWord();
		keyWord.addSynonym("lamp");
		lampCommand.addKeyWord(keyWord);
		living.getParsedCommands().add(lampCommand);
		// Once saved, the configuration is listed as "Custom: living", the name that
		// setCurrentConfiguration and the editor's choose list both use.
		living.save();
		context.getConfigurationManager().setCurrentConfiguration("Custom: living");

		TalkActivity talk = ScreensTest.talkScreen();
		SettingsActivity settings = (SettingsActivity) ScreensTest.choose(talk, R.id.action_settings);
		ScreensTest.click(settings, "pref_key_edit_configs");
		ConfigurationActivity editor = (ConfigurationActivity) Host.next();
		// tapRow matches rows by their text, so the listed "Custom: living" must be given, not the
		// bare name "living".
		tapRow(editor, R.id.config_choose_config_list, "Custom: living");

		editor.findViewById(R.id.config_choose_items).performClick();
		// rows renders the whole list as one string, so one assertEquals checks both the count and
		// the order of the rows.
		assertEquals("[lamp]", rows(editor));
		menu(editor, R.id.add);
		// Picking the switch type opens the item form; the saved item is later asserted to be a
		// SwitchItemControl.
		tapRow(editor, R.id.config_command_types_list, editor.getString(R.string.itemcontrol_type_switch));
		type(editor, R.id.edit_item_id, "radio");
		type(editor, R.id.edit_item_to_control, "http://127.0.0.1:1/radio");
		menu(editor, R.id.save);
		assertEquals("[lamp, radio]", rows(editor));
		// Position 0 is "lamp", since the list reads [lamp, radio]; deleting it leaves "radio" as
		// the only item the command form can offer.
		delete(editor, 0);
		assertEquals("[radio]", rows(editor));
		// Leaves the items list so that the commands button of the same editor can be clicked
		// next.
		editor.onBackPressed();

		editor.findViewById(R.id.config_choose_commands).performClick();
		assertTrue(shown(editor) instanceof ChooseCommandsFragment);
		assertEquals("[lamp]", rows(editor));
		menu(editor, R.id.add);
		tapRow(editor, R.id.config_command_types_list, editor.getString(R.string.command_type_standard));
		type(editor, R.id.command_name, "radio");
		// One keyword field holds several synonyms, one per line: "radio\nmusic" ends up as the
		// synonyms [radio, music] checked at the end.
		type(editor, R.id.keyword_1, "radio\nmusic");
		// The item to control, chosen in the spinner: the only one left.
		Spinner item = (Spinner) shown(editor).getView().findViewById(R.id.command_item);
		assertEquals("radio", item.getItemAtPosition(0).toString());
		item.setSelection(0);
		menu(editor, R.id.save);
		assertEquals("[lamp, radio]", rows(editor));
		delete(editor, 0);
		assertEquals("[radio]", rows(editor));

		// Back to the items-or-commands screen, then out of the editor through its save question.
		editor.onBackPressed();
		editor.onBackPressed();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button answers the save question; idling the main looper lets the posted
		// work run so that Host.next finds the started talk screen.
		ShadowLooper.idleMainLooper();
		assertTrue(Host.next() instanceof TalkActivity);

		// The current configuration as the app's manager gives it after the editor has closed, not
		// the object built at the start.
		Configuration saved = Host.app().getContext().getConfigurationManager().getCurrentConfiguration();
		assertEquals("living", saved.getName());
		assertEquals("[radio]", saved.getParsedItemControls().keySet().toString());
		ItemControl radio = saved.getParsedItemControls().get("radio");
		assertEquals("rest", radio.getBinding());
		assertTrue(radio instanceof SwitchItemControl);
		assertEquals(1, saved.getParsedCommands().size());
		Command command = saved.getParsedCommands().get(0);
		// One string joins the name, the item control id and the first keyword's synonyms: "radio
		// radio [radio, music]" means a command named radio that controls item radio and has both
		// synonyms.
		assertEquals("radio radio [radio, music]", command.getName() + " " + command.getItemControlId() + " " + command.getKeyWords().get(0).getSynonyms());
	}

	/**
	 * executePendingTransactions commits queued fragment changes first; without it
	 * findFragmentById could still return the fragment that was being replaced.
	 */
	private static Fragment shown(ConfigurationActivity editor) {
		editor.getSupportFragmentManager().executePendingTransactions();
		return editor.getSupportFragmentManager().findFragmentById(R.id.configuration_container);
	}

	private static ListView list(ConfigurationActivity editor) {
		// Only works for a shown fragment whose layout holds a ListView with android.R.id.list, as
		// the items and commands lists do here.
		return (ListView) shown(editor).getView().findViewById(android.R.id.list);
	}

	private static String rows(ConfigurationActivity editor) {
		StringBuilder rows = new StringBuilder();
		ListView list = list(editor);
		for (int i = 0; i < list.getCount(); i++) {
			// Each row after the first is preceded by ", ": two rows lamp and radio give "[lamp,
			// radio]".
			rows.append(i == 0 ? "" : ", ").append(list.getItemAtPosition(i));
		}
		return "[" + rows + "]";
	}

	/**
	 * Clicks the first row whose text equals row, passing no view and the position as both
	 * position and id. It then commits transactions so the screen the click opens is in place, and
	 * fails with an AssertionError when no row matches.
	 */
	private static void tapRow(ConfigurationActivity editor, int listId, String row) {
		ListView list = (ListView) shown(editor).getView().findViewById(listId);
		for (int i = 0; i < list.getCount(); i++) {
			if (row.equals(list.getItemAtPosition(i).toString())) {
				list.performItemClick(null, i, i);
				shown(editor);
				return;
			}
		}
		throw new AssertionError("No row " + row);
	}

	/**
	 * Sets the text straight on the EditText of the shown fragment; the form reads its fields when
	 * save is chosen.
	 */
	private static void type(ConfigurationActivity editor, int field, String text) {
		((EditText) shown(editor).getView().findViewById(field)).setText(text);
	}

	/** Chooses an entry of the options menu that the shown screens make. */
	private static void menu(ConfigurationActivity editor, int item) {
		// A fresh menu is filled on every call, so it holds just the entries that the activity and
		// its current fragments add at that moment.
		Menu menu = new RoboMenu(editor);
		editor.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		// Selects the entry found by id as if it were tapped; the shown call after it commits the
		// screen change that add or save causes.
		editor.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(item));
		shown(editor);
	}

	/** Chooses "delete" in the context menu of a row of the shown list. */
	private static void delete(ConfigurationActivity editor, int position) {
		// No view is passed; the fragment's delete handler gets the row only from getMenuInfo,
		// with the position used as both position and id.
		final ContextMenu.ContextMenuInfo row = new AdapterView.AdapterContextMenuInfo(null, position, position);
		// The proxy answers getItemId with MENU_DELETE_ENTRY and getMenuInfo with the row; every
		// other method returns null, which for a primitive return type makes the proxy throw
		// NullPointerException.
		MenuItem item = (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[] { MenuItem.class },
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						return method.getName().equals("getItemId") ? ChooseItemsFragment.MENU_DELETE_ENTRY
								: method.getName().equals("getMenuInfo") ? row : null;
					}
				});
		// Sent with the context-menu feature, so the activity routes it the way a long-press menu
		// choice is routed to its fragments.
		editor.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
	}
}
