package com.belvelor.control.maintenance;

import android.util.Log;

import com.belvelor.control.IContext;
import com.belvelor.control.IExtendedApplication;
import com.belvelor.control.bindings.IBinding;
import com.belvelor.control.bindings.IBindingFactory;
import com.belvelor.control.commands.Command;
import com.belvelor.control.commands.CommandListParser;
import com.belvelor.control.itemcontrols.IBindingExecutor;
import com.belvelor.control.itemcontrols.ItemControl;
import com.belvelor.control.itemcontrols.SwitchItemControl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A named configuration: properties, item controls keyed by id and the commands of the current
 * language. Nothing is read until loadConfigurationFromFolder is called. The command files of the
 * other languages are kept as read and written back unchanged.
 */
public class Configuration {

	public static String TAG = "Configuration";

	public static final String ROOT_NAME = "itemControls";
	public static final String ITEM_ITEMCONTROL = "itemControl";
	public static final String ITEM_SWITCHITEMCONTROL = "switchItemControl";
	public static final String ITEM_CANBEEXECUTEDBEFORE = "canBeExecutedBefore";
	public static final String ATTR_ID = "id";
	public static final String ATTR_ITEMNAME = "itemName";
	public static final String ATTR_BINDING = "binding";
	public static final String ATTR_DATA = "data";
	public static final String ATTR_HASRESULT = "hasResult";

	private static final ConfigurationManager.CONFIG_ITEM[] COMMAND_ITEMS = {
		ConfigurationManager.CONFIG_ITEM.CI_COMMANDS_DE,
		ConfigurationManager.CONFIG_ITEM.CI_COMMANDS_EN,
		ConfigurationManager.CONFIG_ITEM.CI_COMMANDS_FR
	};

	private IContext mContext = null;
	private String mName = "";
	private Properties mProperties = new Properties();
	/**
	 * null after a load that found no readable item controls.
	 */
	private Map<String, ItemControl> mParsedItemControls = new LinkedHashMap<String, ItemControl>();
	private List<Command> mParsedCommands = new ArrayList<Command>();
	/**
	 * Command files of the languages other than the current one, as read.
	 */
	private Map<ConfigurationManager.CONFIG_ITEM, byte[]> mOtherCommandFiles = new HashMap<ConfigurationManager.CONFIG_ITEM, byte[]>();
	private boolean mCommandsForAllLanguages = false;

	/**
	 * The name may be a list entry; "Custom: living" is named "living".
	 */
	public Configuration(IContext context, String name) {
		mContext = context;
		mName = ConfigurationManager.getConfigNameFromListEntry(name);
	}

	/**
	 * Reads item controls, the commands of the current language, the other languages' command
	 * files and the properties of the configuration named by a list entry or name. Returns false,
	 * leaving the item controls null, when the item controls could not be read; showErrors then
	 * also shows a toast. A missing commands file gives no commands.
	 */
	public boolean loadConfigurationFromFolder(String configName, boolean showErrors) {
		String name = ConfigurationManager.getConfigNameFromListEntry(configName);
		Log.d(TAG, "Loading configuration " + name + " into " + mName);

		InputStream input = ConfigurationManager.openConfigurationItem(mContext, name,
				ConfigurationManager.CONFIG_ITEM.CI_ITEMCONTROLS);
		mParsedItemControls = parseItemControls(input);
		close(input);

		ConfigurationManager.CONFIG_ITEM commandsItem = ConfigurationManager.getCommandsItem(mContext);
		input = ConfigurationManager.openConfigurationItem(mContext, name, commandsItem);
		mParsedCommands = new CommandListParser(mContext, mContext.getBindingFactory()).parse(input);
		close(input);
		if (mParsedCommands == null) {
			mParsedCommands = new ArrayList<Command>();
		}

		mOtherCommandFiles.clear();
		for (ConfigurationManager.CONFIG_ITEM item : COMMAND_ITEMS) {
			if (item != commandsItem) {
				input = ConfigurationManager.openConfigurationItem(mContext, name, item);
				if (input != null) {
					try {
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						StreamHelper.writeToStream(input, bytes);
						mOtherCommandFiles.put(item, bytes.toByteArray());
					} catch (IOException e) {
						e.printStackTrace();
					}
					close(input);
				}
			}
		}

		mProperties = new Properties();
		input = ConfigurationManager.openConfigurationItem(mContext, name,
				ConfigurationManager.CONFIG_ITEM.CI_PROPERTIES);
		if (input != null) {
			try {
				mProperties.load(input);
			} catch (IOException e) {
				e.printStackTrace();
			}
			close(input);
		}

		if (mParsedItemControls == null) {
			Log.d(TAG, "Configuration " + name + " could not be loaded.");
			if (showErrors) {
				((IExtendedApplication) mContext.getApp())
						.showToast("Configuration could not be loaded: " + name);
			}
			return false;
		}
		Log.d(TAG, "Loaded " + mParsedItemControls.size() + " item controls and "
				+ mParsedCommands.size() + " commands.");
		return true;
	}

	/**
	 * Writes all items into the folder of the given name under getDir("configurations"). The
	 * commands go to the current language's file; other languages get the files read with the
	 * configuration, or, after prepareDefaultCommands, these commands too. "default" is read only.
	 */
	public boolean writeConfigurationToFolder(String configName) {
		String name = ConfigurationManager.getConfigNameFromListEntry(configName);
		if (name.equals(ConfigurationManager.DEFAULT_CONFIGURATION)) {
			Log.d(TAG, "The default configuration can not be written.");
			return false;
		}

		File folder = new File(ConfigurationManager.getConfigurationsFolder(mContext), name);
		folder.mkdirs();
		Log.d(TAG, "Writing configuration to " + folder.getAbsolutePath());

		boolean result = true;
		OutputStream output = null;
		try {
			output = openItemForWriting(folder, ConfigurationManager.CONFIG_ITEM.CI_ITEMCONTROLS);
			writeItemControls(mParsedItemControls, output);
			output.close();

			ConfigurationManager.CONFIG_ITEM commandsItem = ConfigurationManager.getCommandsItem(mContext);
			for (ConfigurationManager.CONFIG_ITEM item : COMMAND_ITEMS) {
				if (item == commandsItem) {
					output = openItemForWriting(folder, item);
					CommandListParser.writeToFile(mParsedCommands, output);
					output.close();
				} else if (mOtherCommandFiles.containsKey(item)) {
					output = openItemForWriting(folder, item);
					output.write(mOtherCommandFiles.get(item));
					output.close();
				} else if (mCommandsForAllLanguages) {
					output = openItemForWriting(folder, item);
					CommandListParser.writeToFile(mParsedCommands, output);
					output.close();
				}
			}

			output = openItemForWriting(folder, ConfigurationManager.CONFIG_ITEM.CI_PROPERTIES);
			mProperties.store(output, "Configuration " + name);
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
			close(output);
			result = false;
		}
		return result;
	}

	/**
	 * Writes the configuration into its own folder.
	 */
	public boolean save() {
		return writeConfigurationToFolder(mName);
	}

	/**
	 * Deletes the configuration's folder. "default" can not be deleted.
	 */
	public boolean delete() {
		if (mName.equals(ConfigurationManager.DEFAULT_CONFIGURATION)) {
			return false;
		}
		File folder = new File(ConfigurationManager.getConfigurationsFolder(mContext), mName);
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
		boolean deleted = folder.delete();
		Log.d(TAG, "Deleted configuration " + mName + ": " + deleted);
		return deleted;
	}

	/**
	 * Makes the parsed commands the commands of every language that has no commands file of its
	 * own, as for configurations generated from a server's item list.
	 */
	public void prepareDefaultCommands() {
		mCommandsForAllLanguages = true;
	}

	public void addProperty(String key, String value) {
		mProperties.setProperty(key, value);
	}

	// Getter & Setter
	public String getName() {
		return mName;
	}

	public Properties getProperties() {
		return mProperties;
	}

	public Map<String, ItemControl> getParsedItemControls() {
		return mParsedItemControls;
	}

	public void setParsedItemControls(Map<String, ItemControl> itemControls) {
		mParsedItemControls = itemControls;
	}

	public List<Command> getParsedCommands() {
		return mParsedCommands;
	}

	public void setParsedCommands(List<Command> commands) {
		mParsedCommands = commands;
	}

	private OutputStream openItemForWriting(File folder, ConfigurationManager.CONFIG_ITEM item) throws IOException {
		return new FileOutputStream(new File(folder, ConfigurationManager.getItemFileName(item)));
	}

	private void close(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The root holds one element per item control, named after its type, with the attributes id,
	 * itemName, binding, data and hasResult, and one canBeExecutedBefore element per item name.
	 * The executor comes from the binding factory; a binding missing in this build leaves it null.
	 * Returns null for a null stream or a parse failure.
	 */
	private Map<String, ItemControl> parseItemControls(InputStream input) {
		if (input == null) {
			return null;
		}

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// Parser does not support these features
		}

		Map<String, ItemControl> itemControls = new LinkedHashMap<String, ItemControl>();
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document dom = builder.parse(input);
			NodeList items = dom.getDocumentElement().getChildNodes();

			for (int i = 0; i < items.getLength(); i++) {
				if (!(items.item(i) instanceof Element)) {
					continue;
				}
				Element item = (Element) items.item(i);

				String id = item.getAttribute(ATTR_ID);
				String itemName = item.getAttribute(ATTR_ITEMNAME);
				String binding = item.getAttribute(ATTR_BINDING);
				String data = item.getAttribute(ATTR_DATA);

				IBindingExecutor executor = null;
				IBindingFactory bindingFactory = mContext.getBindingFactory();
				if (bindingFactory != null && !binding.isEmpty()) {
					IBinding iBinding = bindingFactory.getBinding(binding, mContext);
					if (iBinding != null) {
						executor = iBinding.getBindingExecutor(mContext);
					}
				}

				ItemControl itemControl;
				if (item.getNodeName().equals(ITEM_SWITCHITEMCONTROL)) {
					itemControl = new SwitchItemControl(executor, id, itemName);
					itemControl.setData(data);
				} else if (item.getNodeName().equals(ITEM_ITEMCONTROL)) {
					itemControl = new ItemControl(executor, id, itemName, data);
				} else {
					Log.d(TAG, "Item control " + item.getNodeName() + " unknown.");
					continue;
				}
				itemControl.setHasResult(Boolean.parseBoolean(item.getAttribute(ATTR_HASRESULT)));

				NodeList beforeItems = item.getElementsByTagName(ITEM_CANBEEXECUTEDBEFORE);
				for (int j = 0; j < beforeItems.getLength(); j++) {
					itemControl.getCanBeExecutedBefore().add(beforeItems.item(j).getTextContent());
				}

				itemControls.put(id, itemControl);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return itemControls;
	}

	private static void writeItemControls(Map<String, ItemControl> itemControls, OutputStream output) throws IOException {
		try {
			Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = dom.createElement(ROOT_NAME);
			dom.appendChild(root);

			if (itemControls != null) {
				for (ItemControl itemControl : itemControls.values()) {
					Element item = dom.createElement(itemControl instanceof SwitchItemControl
							? ITEM_SWITCHITEMCONTROL : ITEM_ITEMCONTROL);
					item.setAttribute(ATTR_ID, itemControl.getId());
					item.setAttribute(ATTR_ITEMNAME, itemControl.getItemName());
					item.setAttribute(ATTR_BINDING, itemControl.getBinding() != null ? itemControl.getBinding() : "");
					item.setAttribute(ATTR_DATA, itemControl.getData() != null ? itemControl.getData() : "");
					item.setAttribute(ATTR_HASRESULT, String.valueOf(itemControl.hasResult()));

					for (String before : itemControl.getCanBeExecutedBefore()) {
						Element beforeItem = dom.createElement(ITEM_CANBEEXECUTEDBEFORE);
						beforeItem.setTextContent(before);
						item.appendChild(beforeItem);
					}
					root.appendChild(item);
				}
			}

			Transformer tr = TransformerFactory.newInstance().newTransformer();
			tr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			tr.setOutputProperty(OutputKeys.INDENT, "yes");
			tr.setOutputProperty(OutputKeys.METHOD, "xml");
			tr.transform(new DOMSource(dom), new StreamResult(output));
		} catch (Exception e) {
			throw new IOException("Item controls could not be written: " + e.getMessage());
		}
	}
}
