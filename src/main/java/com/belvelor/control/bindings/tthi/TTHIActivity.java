/*
 * Finds servers that advertise "_talktohome._tcp." on the local network, lists them, and turns the
 * command list of the chosen server into a Configuration. A server comes from discovery (started
 * in onStart, stopped in onStop), from a tap on the list, from the manual entry dialog, or from
 * the host and port cached in preferences. getTTHIConfiguration sends an HTTPS GET in a background
 * task, and its callback either parses the XML reply with readTTHIItemsConfiguration or, on 401,
 * asks for credentials and retries. The parsed result is saved at once or offered in a save/merge
 * dialog, and both paths end in forwardToMainApp. The fields mCurrentServiceInfo, mUsername,
 * mPassword, mUrlString and mGeneratedConfiguration carry state between these asynchronous steps.
 */
package com.belvelor.control.bindings.tthi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvelor.control.IContext;
import com.belvelor.control.R;
import com.belvelor.control.Talk2HUEApplication;
import com.belvelor.control.activation.ActivityOpenHelper;
import com.belvelor.control.activation.RESTCallBackgroundTask;
import com.belvelor.control.bindings.IBinding;
import com.belvelor.control.commands.Command;
import com.belvelor.control.commands.ListCommand;
import com.belvelor.control.commands.StringCommand;
import com.belvelor.control.commands.SwitchCommand;
import com.belvelor.control.configuration.ConfigurationCreator;
import com.belvelor.control.discovery.DiscoveryChooser;
import com.belvelor.control.discovery.ServiceInfoListener;
import com.belvelor.control.itemcontrols.ItemControl;
import com.belvelor.control.itemcontrols.SwitchItemControl;
import com.belvelor.control.maintenance.Configuration;
import com.belvelor.control.speech.KeyWord;
import com.belvelor.control.util.MailHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//This Class is managing discovery process of TTHI's on local network and all intent handling
public class TTHIActivity extends Activity implements ServiceInfoListener {
	
	//Tag for debugging purposes
	private static final String TAG = "TTHIActivity";
	
	//Adapter listing the TTHI servers found on the local network
	private ServiceInfoListAdapter mServices = null;
	
	//Objects for implementing discovery
	DiscoveryChooser mDiscovery = null;
	
	//Internal Flag for Automatic loading
	boolean mAutoLoadConnection = true;
	
	//Intent extra keys
	public static final String EXTRA_NEW_CONFIG_NAME = "CONFIG_NAME";
	/**
	 * Read in onInfo: when true, and auto-loading is on, and the selected configuration name
	 * contains the discovered host, the list is skipped and the user is sent straight to the main
	 * screen.
	 */
	public static final String EXTRA_AUTO_FORWARD = "AUTO_FORWARD";
	/**
	 * When true, readTTHIItemsConfiguration saves the parsed configuration under its name and
	 * forwards, instead of opening the store dialog.
	 */
	public static final String EXTRA_AUTO_SAVE = "EXTRA_AUTO_SAVE";
	/**
	 * Read once in onCreate into mAutoLoadConnection, defaulting to true when absent; it gates
	 * both the cached-server attempt and the auto-forward in onInfo.
	 */
	public static final String EXTRA_AUTO_LOAD_CONNECTION = "AUTO_LOAD_CONNECTION";
	
	/**
	 * Set in onCreate and used for the context, the locale, toasts and the configuration manager.
	 */
	Talk2HUEApplication mApp;
	
	//Button and view objects
	private ListView mServiceListView;
	/**
	 * Shows the install note until the first server is listed, then the choose note set in onInfo.
	 */
	private TextView mServicesText;
	
	/**
	 * Opens showMailDialog; onSearchStart and onServerList also show and hide this same view
	 * through its id.
	 */
	private Button mMailButton;
	
	//Class encapsulating the IP address and ports of TTHI
	public class ServiceInfo {
		String host;
		String name;
		/**
		 * Boxed Integer, so onInfo compares ports with equals; plain int values assigned here are
		 * autoboxed.
		 */
		Integer port;
				
		@Override
		public String toString() {
			return host + " " + port;
		}	
	}
	
	/**
	 * The server of the most recent request; the credential retry, the store dialog's forward and
	 * the default configuration name in readTTHIItemsConfiguration all read it.
	 */
	private ServiceInfo mCurrentServiceInfo = null;
	
	/**
	 * The same list instance backs mServices; onInfo appends to it after skipping any entry with
	 * the same host and port.
	 */
	private List<ServiceInfo> mCurrentServiceList = new ArrayList<ServiceInfo>();
	
	/**
	 * Empty until the login dialog fills them; every later request sends them, and a generated
	 * configuration stores them as properties.
	 */
	String mUsername = "";
	String mPassword = "";
	
	/**
	 * Scheme, host and port prefix built by getTTHIConfiguration; saved as the
	 * binding.tthi.urlprefix property.
	 */
	String mUrlString = "";
	
	/**
	 * Result of the last parse; set back to null once it is saved or merged, which is why the
	 * dialog buttons test it for null.
	 */
	Configuration mGeneratedConfiguration = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Activate progress bar
	    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.tthi);
		mApp = ((Talk2HUEApplication)getApplication());
		// Makes sure the application has a command processor before the rest of the screen is
		// built.
		checkCommandProcessor();
		mServicesText = (TextView) findViewById(R.id.tthi_servers_note);
		mServicesText.setText(this.getResources().getString(R.string.tthi_install_note));
	    // The adapter is given mCurrentServiceList itself, and onInfo refreshes it with updateData
	    // after adding entries.
	    mServices = new ServiceInfoListAdapter(getApplicationContext(), mCurrentServiceList);
	    mServiceListView = (ListView) findViewById(R.id.tthi_servers_list);
		mServiceListView.setAdapter(mServices);
		
		//get the selected one
		mServiceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        	ServiceInfo currentServer = mServices.getItem(position);
	        	Log.d(TAG, "Selected "+currentServer.host);
	        	// Remembered so that a 401 retry and the store dialog's forward use this server;
	        	// showError is true because the user picked it.
	        	mCurrentServiceInfo = currentServer;
	        	setProgressBarIndeterminateVisibility(true);
	    		getTTHIConfiguration(currentServer, true);
	        	setProgressBarIndeterminateVisibility(false);
	        }
      	});
		
		mMailButton = (Button) findViewById(R.id.tthi_server_mail);
		mMailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMailDialog(TTHIActivity.this);
			}
		});
		// Shows the spinner and install instructions until onServerList hides them when the first
		// server arrives.
		onSearchStart();
		
		Intent intent = getIntent();
		if (intent != null) {
			// getBooleanExtra returns true when the caller did not set the extra.
			mAutoLoadConnection = intent.getBooleanExtra(EXTRA_AUTO_LOAD_CONNECTION, true);
		}
		
		if (mAutoLoadConnection) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			if (prefs != null) {
				// The host and port written by storeServerInfo on the last successful forward; the
				// default of 0 for a missing port fails the port > 0 test, so nothing is sent.
				if (prefs.contains("pref_key_saved_tthi_serverhost")) {
					String host = prefs.getString("pref_key_saved_tthi_serverhost", "");
					int port = prefs.getInt("pref_key_saved_tthi_serverport", 0);
					if (host != null && !host.isEmpty() && port > 0) {
						Log.d(TAG, "Checking server in cache: "+port);
						ServiceInfo currentServer = new ServiceInfo();
						currentServer.host = host;
						currentServer.port = port;
						mCurrentServiceInfo = currentServer;
			        	// Tried silently (showError false), so an unreachable cached server shows
			        	// no toast, and discovery still fills the list.
			        	getTTHIConfiguration(currentServer, false);
					}
				}
			}
		}
	}
	
	private boolean getTTHIConfiguration(final ServiceInfo info, final boolean showError) {
		String selectedLanguage = 	mApp.getContext().getLocale().getLanguage();
		mUrlString = "https://"+info.host+":"+info.port;
		String urlString = mUrlString	+ "?command=list_commands&param="+selectedLanguage+"&token=YOUR_TTHI_TOKEN";
		URL url = null;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		if (url != null) {
			Log.d(this.getClass().getSimpleName(), "Executing REST call: " + url.getPath());
			Log.d(this.getClass().getSimpleName(), "username: " + mUsername);
			String httpRequestMethod = "GET";
			// The answer is handled in onPostExecute, on the UI thread once the call has ended, so
			// the screen is not blocked while the server answers (at most the task's 9 s timeout).
			RESTCallBackgroundTask restTask = new RESTCallBackgroundTask("", mUsername, mPassword,httpRequestMethod) {
				@Override
				protected void onPostExecute(Long res) {
					// The request can end after the user has left this screen; returning early
					// keeps the callback from showing dialogs or forwarding from a closing
					// activity.
					if (isFinishing()) {
						return;
					}
					if (getError() == RESTCallBackgroundTask.RESULT_OK) {
						Log.d(TAG, "object result from asyncTask: "+res);
						
						// A reply that does not parse, or that cannot be saved in auto-save mode,
						// shows the failure toast only when showError is set.
						if (!readTTHIItemsConfiguration(getResult(), info) && showError) {
							Talk2HUEApplication.staticShowSafeToast(getResources().getString(R.string.tthi_get_items_failed)+" "+info.host, Toast.LENGTH_LONG);
						}
					} else if (getError() == 401) {
						// The login dialog stores the credentials in the fields and calls
						// getTTHIConfiguration again with the same server.
						askForUsernameAndPassword();
					}else if (getError() == RESTCallBackgroundTask.RESULT_ERROR) {
						if (showError) {
							Talk2HUEApplication.staticShowSafeToast(getResources().getString(R.string.tthi_get_items_failed)+" "+info.host, Toast.LENGTH_LONG);
						}
						Log.d(TAG, "Error: "+getError());
					} else {
						// Any other code is appended to the toast, so the user sees the numeric
						// error.
						if (showError) {
								Talk2HUEApplication.staticShowSafeToast(getResources().getString(R.string.tthi_get_items_failed)+" "+info.host+". Error: "+getError(), Toast.LENGTH_LONG);
						}
						Log.d(TAG, "Error: "+getError());
					}
				}
			};
			// The request is given up after 9000 ms.
			restTask.setTimeoutInMs(9000);
			restTask.execute(url);
		}
		return true;
	}
	
	/**
	 * Parse XML configuration into a Configuration object and either saves it or asks the user where to store it.
	 * 
	 * @param input XML string
	 * @param info containing host name and port of XML data provider
	 * @return whether the parsing operation was successful or not 
	 */
	private boolean readTTHIItemsConfiguration(String input, ServiceInfo info) {

	    boolean successful = false;
		// input must not be null: it is encoded here, before the try block, so a null reply would
		// throw out of this method.
		InputStream inputStream = new ByteArrayInputStream(input.getBytes(Charset.forName("UTF-8")));

		if (inputStream == null) {
			Log.d(this.getClass().getSimpleName(), "Config inputstream was null.");
			return false;
		}
		
		String configName = "TTHI-"+mCurrentServiceInfo.host;
		Intent intent = getIntent();
		if (intent != null) {
			String name = intent.getStringExtra(EXTRA_NEW_CONFIG_NAME);
			if (name != null && !name.isEmpty()) {
				configName = name;
			}
		} 
		// Defaults to false, which leads to the store dialog below.
		boolean autoSave = intent.getBooleanExtra(EXTRA_AUTO_SAVE, false);
		
		IContext context = mApp.getContext();
		
		//Prepare the objects
		mGeneratedConfiguration = new Configuration(context, configName);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Each item control created below gets this binding's executor.
		IBinding binding = context.getBindingFactory().getBinding(
				"tthi", context);
		
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document dom = builder.parse(inputStream);
			if (dom == null) {
				Log.d(TAG, "TTHI configuration could not be parsed.");
				return successful;
			}
			
			// Controls are keyed by item id, so a repeated module.item id keeps only the last
			// control while the commands list keeps every command.
			Map<String, ItemControl> itemControls = new HashMap<String, ItemControl>();
			List<Command> commands = new ArrayList<Command>();
			
			
			Element root = dom.getDocumentElement();
			if (root == null) {
				Log.d(TAG, "TTHI root element could not be parsed.");
				return successful;
			}
			// getElementsByTagName returns every descendant "module" element in document order,
			// not only direct children of the root.
			NodeList rootChildren = root.getElementsByTagName("module");
			
			for (int i = 0; i < rootChildren.getLength(); i++) {
				NodeList children = rootChildren.item(i).getChildNodes();
				
				String moduleName = "";
				// A first pass reads the module name so its position relative to "items" does not
				// matter; if several name children exist the last wins.
				for (int j =0; j< children.getLength(); j++) {
					Node child = children.item(j);
					if (child.getNodeName().equals("name")) {
						moduleName = child.getTextContent();
					}
				}
				Log.d(TAG, "Found module "+moduleName);
				for (int j =0; j< children.getLength(); j++) {
					Node child = children.item(j);
					if (child.getNodeName().equals("items")) {
						NodeList itemsChildren = child.getChildNodes();
						for (int k = 0; k < itemsChildren.getLength(); k++) {
							// Element names of the item children are not checked; whitespace text
							// nodes between tags have no children, leave the type empty and are
							// skipped below.
							NodeList itemNodeChildren = itemsChildren.item(k).getChildNodes();
							String itemName = "";
							String itemType = "";
							Node keyWordsNode = null;
							for (int l = 0; l < itemNodeChildren.getLength(); l++) {
								Node itemNodeChild = itemNodeChildren.item(l);
								if (itemNodeChild.getNodeName().equals("name")) {
									itemName = itemNodeChild.getTextContent();
								} else if (itemNodeChild.getNodeName().equals("type")) {
									itemType = itemNodeChild.getTextContent();
								} else if (itemNodeChild.getNodeName().equals("keywords")) {
									keyWordsNode = itemNodeChild;
								}
							}
							Log.d(TAG, "Found item: "+itemName+ " type: "+itemType);
							// For module "kitchen" and item "light" the id and label are both
							// "kitchen.light".
							String itemId = moduleName + "." +itemName;
							String itemLabel = itemId;
							
							ItemControl itemControl = null;
							Command command = null;
							// Only these four type strings produce a command; any other type
							// yields none and the item is dropped.
							if (itemType.equals("switchItemControl")) {
								itemControl = new SwitchItemControl(binding.getBindingExecutor(context), itemLabel, itemId);
								command = new SwitchCommand(mApp.getContext(), itemId, itemLabel, "");
							} else if (itemType.equals("itemControl")) {
								itemControl = new ItemControl(binding.getBindingExecutor(context), itemLabel, itemId, "");
								command = new Command(mApp.getContext(), itemId, itemLabel, "");
							} else if (itemType.equals("stringItemControl")) {
								itemControl = new ItemControl(binding.getBindingExecutor(context), itemLabel, itemId, "");
								command = new StringCommand(mApp.getContext(), itemId, itemLabel, "");
							} else if (itemType.equals("listItemControl")) {
								itemControl = new ItemControl(binding.getBindingExecutor(context), itemLabel, itemId, "");
								command = new ListCommand(mApp.getContext(),null, itemId, itemLabel, "");
							}
							if (command != null) {
								// An item is kept only when it has a keywords node that yields at
								// least one keyword with a synonym; without keywords nothing is
								// added.
								if (keyWordsNode == null) {
									Log.d(this.getClass().getSimpleName(), "No keywords.");
								} else {
									NodeList keyWordChildren = keyWordsNode.getChildNodes();
									for (int m = 0; m < keyWordChildren.getLength(); m++) {
										Node keyWordNode = keyWordChildren.item(m);
										KeyWord keyword = new KeyWord();
										// Each keyword child is scanned for "synonyms" children,
										// and the text of each node inside those becomes one
										// synonym.
										NodeList synonyms = keyWordNode.getChildNodes();
										for (int n = 0; n < synonyms.getLength(); n++) {
											Node synonym = synonyms.item(n);
											if (synonym.getNodeName().equals("synonyms")) {
												NodeList synList = synonym.getChildNodes();
												for (int o = 0; o < synList.getLength(); o++) {
													String syn = synList.item(o).getTextContent();
													// Null or empty text is skipped, so an empty entry
													// adds no synonym.
													if (syn != null && !syn.isEmpty()) {
														keyword.addSynonym(syn);
														Log.d(TAG, "Add synonym: "+syn);
													}
												}
											}
										}
										// Keywords that ended up with no synonyms are not attached
										// to the command.
										if (keyword.getSynonyms().size() > 0) {
											command.addKeyWord(keyword);
										}
									}
									// Command and control are added together, so every control in
									// the map has a matching command.
									if (command != null && command.getKeyWords().size() > 0) {
										commands.add(command);
										if (itemControl != null) {
											itemControls.put(itemControl.getId(), itemControl);
										}
									} else {
										Log.d(TAG, "No command.");
									}
								}
							}
						}
					}
				}
				
			}
			// When no item qualified, the configuration keeps no items or properties and the
			// binding is not activated, yet saving or the dialog still follows and the method
			// reports success.
			if (itemControls.size()> 0) {
				mGeneratedConfiguration.setParsedItemControls(itemControls);
				mGeneratedConfiguration.setParsedCommands(commands);
				mGeneratedConfiguration.prepareDefaultCommands();
				// Stores the server prefix and the current credentials so the binding can reach
				// this server later.
				mGeneratedConfiguration.addProperty("binding.tthi.urlprefix", mUrlString);
				mGeneratedConfiguration.addProperty("binding.tthi.username", mUsername);
				mGeneratedConfiguration.addProperty("binding.tthi.password", mPassword);
				IBinding tthiBinding = context.getBindingFactory()
						.getBinding("tthi", context);
				// Marks the tthi binding active once items were found.
				tthiBinding.setActive(true);
			}
			
			if (autoSave) {
				// Success or failure, the generated configuration is released here; on failure
				// false is returned, which makes the caller show the failure toast when showError
				// is set.
				if (ConfigurationCreator.createNewConfigurationBasedOnDefault(configName, mGeneratedConfiguration)) {
					mGeneratedConfiguration = null;
				} else {
					mGeneratedConfiguration = null;
					return false;
				}
				forwardToMainApp(info);
			} else {
				//Ask user whether this configuration should also be saved to an existing configuration
				showStoreDialog();
			}
			
			successful = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return successful;
	}
	 
		/**
		 * Shows the spinner and the install help; the views are looked up on every call.
		 */
		private void onSearchStart() {
			setProgressBarIndeterminateVisibility(true);
			TextView headline = (TextView) findViewById(R.id.tthi_search_headline);
	    		TextView preNote = (TextView) findViewById(R.id.tthi_servers_pre_note);
			TextView noteLink = (TextView) findViewById(R.id.tthi_servers_link);
	    		TextView instructions = (TextView) findViewById(R.id.tthi_server_instructions);
	    		TextView mailButton = (TextView) findViewById(R.id.tthi_server_mail);
			headline.setVisibility(View.VISIBLE);
	    		preNote.setVisibility(View.VISIBLE);
			noteLink.setVisibility(View.VISIBLE);
			instructions.setVisibility(View.VISIBLE);
			mailButton.setVisibility(View.VISIBLE);
		}
		
		/**
		 * Hides the help once servers are listed; INVISIBLE keeps the views' space in the layout.
		 */
		private void onServerList() {
			setProgressBarIndeterminateVisibility(false);
			TextView headline = (TextView) findViewById(R.id.tthi_search_headline);
	    		TextView preNote = (TextView) findViewById(R.id.tthi_servers_pre_note);
			TextView noteLink = (TextView) findViewById(R.id.tthi_servers_link);
	    		TextView instructions = (TextView) findViewById(R.id.tthi_server_instructions);
	    		TextView mailButton = (TextView) findViewById(R.id.tthi_server_mail);
			headline.setVisibility(View.INVISIBLE);
	    	  	preNote.setVisibility(View.INVISIBLE);
			noteLink.setVisibility(View.INVISIBLE);
			instructions.setVisibility(View.INVISIBLE);
			mailButton.setVisibility(View.INVISIBLE);
		}

	/**
	 * Store the server info and open the main talk activity.
	 * 
	 * @param info the selected server
	 */
	private void forwardToMainApp(ServiceInfo info) {
		setProgressBarIndeterminateVisibility(false);
		storeServerInfo(info);
		ActivityOpenHelper.openTalkActivity(this, true);
	}
	
	private void storeServerInfo(ServiceInfo info) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("pref_key_saved_tthi_serverhost", info.host);
	    editor.putInt("pref_key_saved_tthi_serverport", info.port);
	    // commit writes synchronously, so the cached server is stored before the next screen
	    // starts.
	    editor.commit();
	}
	
	/**
	 * For example "living_room-lamp" becomes "living room lamp".
	 */
	private String toSpeakableName(String nameToConvert) {
		return nameToConvert.replace("_", " ").replace("-", " ");
	}
	

	/**
	 * Show a dialog to check whether user wants to integrate the new config in an existing one or create a new one
	 */
	private void showStoreDialog() {
		// Two paths: a new configuration named in the text field, or a merge into a configuration
		// checked in the list.
		final View dialoglayout = getLayoutInflater().inflate(R.layout.save_to_config,null);
		Button saveNewConfiguration = (Button) dialoglayout.findViewById(R.id.save_new_config);
		saveNewConfiguration.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText nameInput = (EditText) dialoglayout.findViewById(R.id.field_name);
				String name = nameInput.getText().toString();
				// An empty name and an already saved generated configuration both show the no-name
				// error toast.
				if (name != null && !name.isEmpty()) {
					if (mGeneratedConfiguration == null) {
						mApp.showToast(getResources().getString(R.string.error_create_config_no_name));
					} else {
						// write into folder
						mGeneratedConfiguration.writeConfigurationToFolder(name);
						mApp.showToast(getResources().getString(R.string.created_tthi_config)+ mGeneratedConfiguration.getParsedItemControls().size());
						// Made current with the "Custom: " prefix, the same prefix the append path
						// strips from folder names.
						mApp.getContext().getConfigurationManager().setCurrentConfiguration("Custom: "+name);
						mGeneratedConfiguration = null;
						
						forwardToMainApp(mCurrentServiceInfo);
					}
				} else {
					mApp.showToast(getResources().getString(R.string.error_create_config_no_name));
				}
			}
		});
		
		final ListView existingConfigsList = (ListView) dialoglayout.findViewById(R.id.save_to_config_list);
		final ArrayAdapter<String> configsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice);
		configsAdapter.addAll(mApp.getContext().getConfigurationManager().getConfigurations());
		// Existing configurations are listed except "default", which cannot be chosen as a merge
		// target.
		configsAdapter.remove("default");
		existingConfigsList.setAdapter(configsAdapter);
		
		Button appendToConfig = (Button) dialoglayout.findViewById(R.id.append_to_config);
		appendToConfig.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = existingConfigsList.getCheckedItemPosition(); 
				// INVALID_POSITION means nothing in the list is checked.
				if (position == ListView.INVALID_POSITION) {
					mApp.showToast("No configuration was selected.");
				} else {
					String configName = configsAdapter.getItem(position);
					if (configName != null && !configName.isEmpty() && !configName.equals("default")) {
						Configuration existingConfig = new Configuration(mApp.getContext(), configName);
						// The target is reloaded from its folder so the merge starts from its
						// saved items and commands.
						existingConfig.loadConfigurationFromFolder(configName, false);
						if (mGeneratedConfiguration == null) {
							mApp.showToast("Configuration was not generated.");
						} else if (existingConfig == null || existingConfig.getParsedItemControls() == null) {
							mApp.showToast("Configuration was not be loaded: "+configName);
						} else {
							Iterator<Entry<String, ItemControl>> iterator = mGeneratedConfiguration.getParsedItemControls().entrySet().iterator();
							while (iterator.hasNext()) {
								Entry<String, ItemControl> generatedItem = iterator.next();
								// Existing controls win: a generated control is added only when
								// its id is not already present.
								if (!existingConfig.getParsedItemControls().containsKey(generatedItem.getKey())) {
									existingConfig.getParsedItemControls().put(generatedItem.getKey(), generatedItem.getValue());
								}
							}
							Iterator<Command> commandIterator = mGeneratedConfiguration.getParsedCommands().iterator();
							while (commandIterator.hasNext()) {
								Command generatedCommand = commandIterator.next();
								boolean found = false;
								for (Command current : existingConfig.getParsedCommands()) {
									// Commands are matched by name, and an existing command with
									// the same name is kept.
									if (current.getName().equals(generatedCommand.getName())) {
										found = true;
										break;
									}
								}
								if (!found) {
									existingConfig.getParsedCommands().add(generatedCommand);
								}
							}
							// putAll overwrites the existing properties of the same key, so the
							// URL prefix and credentials come from the new server.
							existingConfig.getProperties().putAll(mGeneratedConfiguration.getProperties());
							// The count shown is the number of generated controls, not the number
							// actually added.
							mApp.showToast(getResources().getString(R.string.created_tthi_config)+ mGeneratedConfiguration.getParsedItemControls().size());
							// write into folder
							existingConfig.writeConfigurationToFolder(configName.replace("Custom: ", ""));
							mApp.getContext().getConfigurationManager().setCurrentConfiguration(configName);
							mGeneratedConfiguration = null;
							forwardToMainApp(mCurrentServiceInfo);
						}
					} else {
						mApp.showToast(getResources().getString(R.string.error_append_config_not_selected));
					}
				}
				
			}
		});
		new AlertDialog.Builder(this)
		.setView(dialoglayout)
		.setTitle(getResources().getString(R.string.save_configuration))
		.show();
	}
	
	/**
	 * The positive button sends the instructions text only to an address MailHelper accepts;
	 * otherwise a toast shows. The dialog closes either way.
	 */
	private void showMailDialog(final Activity activity) {
		
		final View dialoglayout = getLayoutInflater().inflate(R.layout.tthi_instructions_mail,null);
					
		new AlertDialog.Builder(this)
		.setView(dialoglayout)
		.setTitle(getString(R.string.tthi_server_email_send_title))
		.setPositiveButton("Send", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int whichButton){
				EditText email_input = (EditText) dialoglayout.findViewById(R.id.field_email);
				try {
					String address = email_input.getText().toString();
					if (MailHelper.isValidEmail(address)) {
						MailHelper.sendMail(activity, address, "Talk to iTunes", TTHIActivity.this.getResources().getString(R.string.tthi_mail_content));
					}else {
						Toast.makeText(TTHIActivity.this.getBaseContext(), TTHIActivity.this.getResources().getString(R.string.tthi_mail_address_error) ,Toast.LENGTH_LONG).show();
					}
				} catch (NullPointerException e) {	
					// Reached if the email field is absent from the inflated layout.
					System.out.println(">>> getText(): "+e);
				}			    
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {

			}
		}).show();
		
	}
	
	
	/**
	 * Stores the entered credentials and resends the request for mCurrentServiceInfo with errors
	 * shown; Cancel leaves the server without an answer.
	 */
	private void askForUsernameAndPassword() {
		final View dialoglayout = getLayoutInflater().inflate(R.layout.logincredentials,null);
			
		new AlertDialog.Builder(this)
		.setView(dialoglayout)
		.setTitle("Login")
		.setPositiveButton("Login", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int whichButton){
				Object userField = dialoglayout
						.findViewById(R.id.field_user);
				// Logs the runtime class of the view found under the user field id.
				Log.d(TAG, "Object type: "+String.valueOf(userField.getClass()));
			    EditText usernameInput = (EditText)dialoglayout.findViewById(R.id.field_user);
			    EditText passwordInput = (EditText)dialoglayout.findViewById(R.id.field_password);
				try {
					mUsername = usernameInput.getText().toString();
					mPassword = passwordInput.getText().toString();
					Log.d(TAG, "username: " + mUsername);
					if (mCurrentServiceInfo != null) {
						getTTHIConfiguration(mCurrentServiceInfo, true);
					}
				} catch (NullPointerException e) {
					System.out.println(">>> getText(): "+e);
				}			    
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {

			}
		}).show();
		
	}
		@Override
		protected void onStart() {
			super.onStart();
			// Discovery is created in each onStart and torn down in each onStop, so servers are
			// only reported while the screen is visible.
			mDiscovery = new DiscoveryChooser(getBaseContext(), this, "_talktohome._tcp.");
			mDiscovery.setUp();
			mDiscovery.startDiscovery();		
		}
		
		@Override
		protected void onStop() {
			super.onStop();
			if (mDiscovery != null) {
				mDiscovery.stopDiscovery();
				mDiscovery.tearDown();
			}
			// Cleared so the next onStart always builds a fresh discovery object.
			mDiscovery = null;
		}
		
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			Log.w(TAG, "Inflating home menu");
			getMenuInflater().inflate(R.menu.add_serviceinfo_manual, menu);
			return true;
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// Only the manual entry item has an action; true is returned for every item.
			switch (item.getItemId()) {
				case R.id.serviceinfo_add_manual:
					enterServiceInfo();
					break;
				default:
					break;
			}
			return true;
		}
		
		private void enterServiceInfo() {
			final View dialoglayout = getLayoutInflater().inflate(R.layout.serviceinfo,null);
			EditText portField = (EditText) dialoglayout.findViewById(R.id.field_port);
			// Prefilled with 50009, which the user can change.
			portField.setText("50009");
			new AlertDialog.Builder(this)
			.setView(dialoglayout)
			.setTitle(getString(R.string.openhab_server_info))
			.setPositiveButton(this.getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int whichButton){
				    EditText ipInput = (EditText)dialoglayout.findViewById(R.id.field_ip);
				    EditText portInput = (EditText)dialoglayout.findViewById(R.id.field_port);
				    
					try {
						String ip = ipInput.getText().toString();
						// A non-numeric port makes Integer.valueOf throw, which the catch below
						// turns into the error toast.
						int port = Integer.valueOf(portInput.getText().toString());
						Log.d(TAG, ip + " || "+port);
						
						// Host names fail the IP pattern and only positive ports pass; the server
						// is then requested with errors shown.
						if(checkIPAddressString(ip) && port > 0) {
							ServiceInfo info = new ServiceInfo();
							info.host = ip;
							info.port = port;
							mCurrentServiceInfo = info;
							getTTHIConfiguration(mCurrentServiceInfo, true);
						} else {
							Toast.makeText(TTHIActivity.this.getBaseContext(),TTHIActivity.this.getResources().getString(R.string.error_serviceinfo),Toast.LENGTH_LONG).show();						
						}
					} catch (Throwable t) {
						Toast.makeText(TTHIActivity.this.getBaseContext(), TTHIActivity.this.getResources().getString(R.string.error_serviceinfo),Toast.LENGTH_LONG).show();
						t.printStackTrace();
					}
				}
			}).setNegativeButton(this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
	
				}
			}).show();
		}
		
	private boolean checkIPAddressString(String strIP) {
		// Matches dotted addresses such as 192.168.0.5.
		return Patterns.IP_ADDRESS.matcher(strIP).matches();
	}

	@Override
	public void onInfo(String host, final int port) {
		Log.d(TAG, "on Info: "+host);
		
		final ServiceInfo info = new ServiceInfo();
		info.host = host;
		info.port = port;
		
		boolean autoForward = false;
		Intent intent = getIntent();
		if (intent != null) {
			 autoForward = intent.getBooleanExtra(EXTRA_AUTO_FORWARD, false);
		}
		final boolean autoForwardFinal = autoForward;
		
		// The selected configuration name is read before posting, so the UI code uses the value of
		// this moment.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
		final String configSel = prefs.getString("pref_key_configs", null);
		
		this.runOnUiThread(new Thread(new Runnable() {
			public void run() {
				
				// A host and port pair already in the list is ignored; return only ends this run.
				for (int i = 0; i<mCurrentServiceList.size(); i++) {
					ServiceInfo current = mCurrentServiceList.get(i);
					if (current.host.equals(info.host) && current.port.equals(info.port)) {
						return;
					}
				}
				if (mAutoLoadConnection && autoForwardFinal
						&& configSel != null && !configSel.isEmpty()
						&& configSel.contains(info.host)) {
					Log.d(this.getClass().getName(), "Forwarding to config: "+info.host);
					forwardToMainApp(info);
				} else {
					// Otherwise the help is hidden, the server appended, the adapter refreshed and
					// the note switched to the choose text.
					onServerList();
					mCurrentServiceList.add(info);
					Log.d(TAG, "Updating data. Entries: "+mCurrentServiceList.size());
					mServices.updateData(mCurrentServiceList);
					mServicesText.setText(TTHIActivity.this.getResources().getString(R.string.tthi_choose_note));
				}
			}
			}));
	}
		
	/**
	 * Recreates the application's command processor when it is null.
	 */
	private void checkCommandProcessor() {
		Talk2HUEApplication app = ((Talk2HUEApplication)getApplication());
		if (app != null) {
			if (app.getCommandProcessor() == null) {
				Log.d(TAG, "Resetting command processor.");
				app.resetCommandProcessor();
			} 
		}
		else {
			Log.d(TAG, "App was null.");
		}
	}

}
