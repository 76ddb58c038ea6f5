package com.belvelor.control.maintenance;

import android.preference.PreferenceManager;
import android.util.Log;

import com.belvelor.control.IContext;
import com.belvelor.control.commands.Command;
import com.belvelor.control.commands.SystemCommand;
import com.belvelor.control.itemcontrols.ItemControl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the current configuration and lists the available ones. "default" ships in the assets
 * (read only); every other configuration is a folder under getDir("configurations") and is listed
 * as "Custom: " plus the folder name. Each configuration consists of the files of CONFIG_ITEM.
 */
public class ConfigurationManager {

	public static String TAG = "ConfigurationManager";

	public static final String DEFAULT_CONFIGURATION = "default";
	public static final String CUSTOM_PREFIX = "Custom: ";
	public static final String CONFIGURATIONS_FOLDER = "configurations";
	/**
	 * Asset folder of the default configuration.
	 */
	public static final String DEFAULT_ASSETS_FOLDER = "configurations/default";

	/**
	 * The files of a configuration. The commands exist once per language.
	 */
	public enum CONFIG_ITEM {
		CI_ITEMCONTROLS, CI_COMMANDS_DE, CI_COMMANDS_EN, CI_COMMANDS_FR, CI_PROPERTIES
	}

	private IContext mContext = null;
	private Configuration mCurrentConfiguration = null;
	private SystemCommand mSystemCommand = null;

	/**
	 * The given configuration is current until setCurrentConfiguration loads one; it is not
	 * parsed here.
	 */
	public ConfigurationManager(IContext context, Configuration configuration) {
		mContext = context;
		mCurrentConfiguration = configuration;
	}

	public Configuration getCurrentConfiguration() {
		return mCurrentConfiguration;
	}

	/**
	 * Loads the configuration of a list entry ("default" or "Custom: name") and stores the entry
	 * as pref_key_configs, which the next command processor loads. A custom configuration that
	 * cannot be loaded is replaced by "default".
	 */
	public void setCurrentConfiguration(String configuration) {
		String name = getConfigNameFromListEntry(configuration);
		Configuration newConfiguration = new Configuration(mContext, name);

		if (!newConfiguration.loadConfigurationFromFolder(name, true)
				&& !name.equals(DEFAULT_CONFIGURATION)) {
			Log.d(TAG, "Configuration " + name + " could not be loaded, using default.");
			name = DEFAULT_CONFIGURATION;
			newConfiguration = new Configuration(mContext, name);
			newConfiguration.loadConfigurationFromFolder(name, true);
		}
		mCurrentConfiguration = newConfiguration;

		String entry = name.equals(DEFAULT_CONFIGURATION) ? DEFAULT_CONFIGURATION : CUSTOM_PREFIX + name;
		Log.d(TAG, "Current configuration: " + entry);
		PreferenceManager.getDefaultSharedPreferences(mContext.getApp()).edit()
				.putString("pref_key_configs", entry).commit();
	}

	/**
	 * "default" first, then "Custom: " plus each folder name, sorted.
	 */
	public List<String> getConfigurations() {
		List<String> configurations = new ArrayList<String>();
		configurations.add(DEFAULT_CONFIGURATION);

		File folder = getConfigurationsFolder(mContext);
		String[] names = folder.list();
		if (names != null) {
			Arrays.sort(names);
			for (String name : names) {
				if (new File(folder, name).isDirectory()) {
					configurations.add(CUSTOM_PREFIX + name);
				}
			}
		}
		return configurations;
	}

	public Map<String, ItemControl> getParsedItemControls() {
		return mCurrentConfiguration.getParsedItemControls();
	}

	/**
	 * The commands of the current configuration followed by the system commands (abort, help,
	 * time, date, timer).
	 */
	public List<Command> getAllCommands() {
		List<Command> commands = new ArrayList<Command>();
		if (mCurrentConfiguration.getParsedCommands() != null) {
			commands.addAll(mCurrentConfiguration.getParsedCommands());
		}
		if (mSystemCommand == null) {
			mSystemCommand = new SystemCommand(mContext, "system", "");
		}
		commands.add(mSystemCommand);
		return commands;
	}

	public List<String> getSpeakableCommandStrings() {
		List<String> speakableCommands = new ArrayList<String>();
		for (Command command : getAllCommands()) {
			speakableCommands.addAll(command.getSpeakableCommands());
		}
		return speakableCommands;
	}

	/**
	 * The file name of the item, the same for every configuration, local or on Google Drive.
	 */
	public String getFileNameForConfiguration(CONFIG_ITEM item, IContext context) {
		return getItemFileName(item);
	}

	/**
	 * Opens one file of the configuration named by a list entry or by its name. Returns null when
	 * the file does not exist.
	 */
	public InputStream loadConfigurationItemFromFolder(String configName, CONFIG_ITEM item, IContext context) {
		return openConfigurationItem(context, configName, item);
	}

	/**
	 * "Custom: living" gives "living"; "default" stays "default".
	 */
	public static String getConfigNameFromListEntry(String entry) {
		return entry.replace(CUSTOM_PREFIX, "");
	}

	static String getItemFileName(CONFIG_ITEM item) {
		switch (item) {
		case CI_ITEMCONTROLS:
			return "itemcontrols.xml";
		case CI_COMMANDS_DE:
			return "commands_de.xml";
		case CI_COMMANDS_FR:
			return "commands_fr.xml";
		case CI_PROPERTIES:
			return "configuration.properties";
		default:
			return "commands_en.xml";
		}
	}

	/**
	 * The commands item for the context's language; English for any language other than German
	 * and French.
	 */
	static CONFIG_ITEM getCommandsItem(IContext context) {
		String language = context.getLocale().getLanguage();
		if (language.equals(Locale.GERMAN.getLanguage())) {
			return CONFIG_ITEM.CI_COMMANDS_DE;
		} else if (language.equals(Locale.FRENCH.getLanguage())) {
			return CONFIG_ITEM.CI_COMMANDS_FR;
		}
		return CONFIG_ITEM.CI_COMMANDS_EN;
	}

	static File getConfigurationsFolder(IContext context) {
		return context.getApp().getDir(CONFIGURATIONS_FOLDER, android.content.Context.MODE_PRIVATE);
	}

	static InputStream openConfigurationItem(IContext context, String configName, CONFIG_ITEM item) {
		String name = getConfigNameFromListEntry(configName);
		String fileName = getItemFileName(item);
		try {
			if (name.equals(DEFAULT_CONFIGURATION)) {
				return context.getApp().getAssets().open(DEFAULT_ASSETS_FOLDER + "/" + fileName);
			} else {
				return new FileInputStream(new File(new File(getConfigurationsFolder(context), name), fileName));
			}
		} catch (IOException e) {
			Log.d(TAG, "Configuration item " + fileName + " of " + name + " not found.");
			return null;
		}
	}
}
