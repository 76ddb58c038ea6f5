/*
 * Builds a configuration with two "tthi"-bound item controls, two commands and one property, saves
 * it, makes it current, and checks that a command processor created afterwards loads it back field
 * by field. describe turns a configuration into text so that the saved and the loaded versions
 * compare in one assertEquals, and command attaches a keyword with a single synonym. The test ends
 * by deleting the configuration and checking that the listed configurations and the next
 * processor's choice change with it.
 */
package com.belvelor.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.belvelor.control.commands.Command;
import com.belvelor.control.commands.SwitchCommand;
import com.belvelor.control.itemcontrols.IBindingExecutor;
import com.belvelor.control.itemcontrols.ItemControl;
import com.belvelor.control.itemcontrols.SwitchItemControl;
import com.belvelor.control.maintenance.Configuration;
import com.belvelor.control.maintenance.ConfigurationManager;
import com.belvelor.control.speech.KeyWord;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A configuration is saved, listed, chosen, loaded back by the next command processor and
 * deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

	@Test
	public void configurationIsSavedChosenLoadedByTheNextProcessorAndDeleted() {
		Talk2HUEApplication app = Host.app();
		IContext context = app.getContext();
		// One executor of the "tthi" binding serves both item controls.
		IBindingExecutor tthi = context.getBindingFactory().getBinding("tthi", context).getBindingExecutor(context);

		Configuration living = new Configuration(context, "living");
		ItemControl lamp = new SwitchItemControl(tthi, "itunes.lamp", "itunes.lamp");
		ItemControl music = new ItemControl(tthi, "itunes.music", "itunes.music", "loud");
		// Setting a result and a canBeExecutedBefore entry on music makes these non-default fields
		// part of what must survive the save and the load, since describe prints both.
		music.setHasResult(true);
		music.getCanBeExecutedBefore().add("itunes.lamp");
		living.getParsedItemControls().put(lamp.getId(), lamp);
		living.getParsedItemControls().put(music.getId(), music);
		living.getParsedCommands().add(command(new SwitchCommand(context, "lamp", "itunes.lamp", ""), "lamp"));
		living.getParsedCommands().add(command(new Command(context, "music", "itunes.music", "ok"), "music"));
		// The property is compared too, through getProperties in describe.
		living.addProperty("binding.tthi.urlprefix", "https://127.0.0.1:50009");
		assertTrue(living.save());

		ConfigurationManager manager = context.getConfigurationManager();
		// The saved configuration is listed after the "default" shipped in the assets, with a
		// "Custom: " prefix.
		assertEquals("[default, Custom: living]", manager.getConfigurations().toString());
		manager.setCurrentConfiguration("Custom: living");
		// The chosen name is stored in the default shared preferences under "pref_key_configs".
		assertEquals("Custom: living", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_key_configs", null));

		// After the reset, getCommandProcessor gives a processor created after the save, so the
		// configuration below is the one that processor loaded.
		app.resetCommandProcessor();
		CommandProcessor processor = app.getCommandProcessor();
		Configuration loaded = processor.getContext().getConfigurationManager().getCurrentConfiguration();
		assertEquals("living", loaded.getName());
		// The text covers every item field, every command field and the properties, in iteration
		// order, so any loss or reordering fails here.
		assertEquals(describe(living), describe(loaded));
		// The processor's command text contains the music command's name followed by a space.
		assertTrue(processor.getCommands().contains("music "));

		// "default" ships in the assets and stays; a deleted configuration is no longer listed, and
		// the next processor falls back to "default".
		assertFalse(new Configuration(context, "default").delete());
		// delete takes the listed name with its prefix and returns true.
		assertTrue(new Configuration(context, "Custom: living").delete());
		assertEquals("[default]", manager.getConfigurations().toString());
		app.resetCommandProcessor();
		assertEquals("default", app.getCommandProcessor().getContext().getConfigurationManager().getCurrentConfiguration().getName());
	}

	/**
	 * Adds a keyword with a single synonym and returns the same command, so it can be built inline
	 * inside add.
	 */
	private static Command command(Command command, String synonym) {
		KeyWord keyWord = new KeyWord();
		keyWord.addSynonym(synonym);
		command.addKeyWord(keyWord);
		return command;
	}

	/** Everything a configuration holds, as text. */
	private static String describe(Configuration configuration) {
		// The class names are included, so a SwitchItemControl that came back as a plain
		// ItemControl would differ; getKeyWords().get(0) needs each command to have at least one
		// keyword.
		List<String> parts = new ArrayList<String>();
		for (ItemControl item : configuration.getParsedItemControls().values()) {
			parts.add(item.getClass().getSimpleName() + " " + item.getId() + " " + item.getItemName() + " "
					+ item.getBinding() + " " + item.getData() + " " + item.hasResult() + " " + item.getCanBeExecutedBefore());
		}
		for (Command command : configuration.getParsedCommands()) {
			parts.add(command.getClass().getSimpleName() + " " + command.getName() + " " + command.getItemControlId() + " "
					+ command.getResponse() + " " + command.getKeyWords().get(0).getSynonyms());
		}
		parts.add(configuration.getProperties().toString());
		return parts.toString();
	}
}
