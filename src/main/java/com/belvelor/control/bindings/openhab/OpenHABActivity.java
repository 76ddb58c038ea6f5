/*
 * Runs the openHAB import flow and keeps the state its fragments share: server, credentials, URL
 * prefix, item controls and generated commands. It opens with OpenHABServerListFragment, can ask
 * for a host and port by dialog and start a configuration fetch for that server, and swaps in
 * ChooseImportCommandsFragment for picking items. When the user confirms,
 * setItemControlActivations turns each checked switch control into a SwitchCommand whose keywords
 * come from the item name, and save writes a new configuration from that state, switches on the
 * openHAB binding and opens ConfigurationActivity. save must come after a server is set and after
 * the activations are applied.
 */
package com.belvelor.control.bindings.openhab;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.belvelor.control.Context;
import com.belvelor.control.R;
import com.belvelor.control.Talk2HUEApplication;
import com.belvelor.control.activation.ActivityOpenHelper;
import com.belvelor.control.bindings.IBinding;
import com.belvelor.control.bindings.openhab.ChooseImportCommandsFragment.ItemControlActivation;
import com.belvelor.control.commands.Command;
import com.belvelor.control.commands.SwitchCommand;
import com.belvelor.control.configuration.ConfigurationActivity;
import com.belvelor.control.configuration.ConfigurationCreator;
import com.belvelor.control.itemcontrols.ItemControl;
import com.belvelor.control.itemcontrols.SwitchItemControl;
import com.belvelor.control.maintenance.Configuration;
import com.belvelor.control.speech.KeyWord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpenHABActivity extends FragmentActivity implements IOpenHABImporter {

    private static final String TAG = "OpenHABActivity";

    /**
     * Intent extra key; a non-empty value given with it replaces the name save would otherwise
     * build from the host.
     */
    public static final String NEW_CONFIG_NAME = "CONFIG_NAME";

    /**
     * Null until a server is entered or set by a fragment; save reads its host, so it must be set
     * first.
     */
    private ServiceInfo mCurrentServiceInfo = null;
    /**
     * Empty until set; save stores these three values as configuration properties only when item
     * controls exist.
     */
    String mUsername = "";
    String mPassword = "";
    String mUrlString = "";
    /**
     * Replaced as a whole by setItemControls; getItemControls hands out this same map, not a copy.
     */
    Map<String, ItemControl> mItemControls = new HashMap<String, ItemControl>();
    /**
     * Rebuilt by setItemControlActivations each time the user confirms a selection.
     */
    List<Command> mCommands = new ArrayList<Command>();

    @Override
    public String getUsername() {
        return mUsername;
    }

    @Override
    public void setUsername(String username) {
        mUsername = username;
    }

    @Override
    public String getPassword() {
        return mPassword;
    }

    @Override
    public void setPassword(String password) {
        mPassword = password;
    }

    @Override
    public String getUrlString() {
        return mUrlString;
    }

    @Override
    public void setUrlString(String urlString) {
        mUrlString = urlString;
    }

    @Override
    public ServiceInfo getCurrentServiceInfo() {
        return mCurrentServiceInfo;
    }

    @Override
    public void setCurrentServiceInfo(ServiceInfo info) {
        mCurrentServiceInfo = info;
    }

    @Override
    public Map<String, ItemControl> getItemControls() {
        return mItemControls;
    }

    @Override
    public List<Command> getCommands() {
        return mCommands;
    }



    @Override
    public void setItemControls(Map<String, ItemControl> itemControls) {
        mItemControls = itemControls;
    }

    /**
     * Not part of IOpenHABImporter; replaces the command list reference.
     */
    public void setCommands(List<Command> commands) {
        mCommands = commands;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.openhab);
        // The server list is added without a back stack entry, so Back from it leaves the
        // activity. A recreated activity gets its fragments back from the saved state.
        if (savedInstanceState == null) {
            OpenHABServerListFragment serverListFragment = new OpenHABServerListFragment();
            getSupportFragmentManager().beginTransaction()
                .add(R.id.openhab_container, serverListFragment)
                .commit();
        }
    }

    /**
     * Opens a dialog asking for host and port. On OK with an IP address and a port above zero, it
     * stores the server and asks OpenHABServerListFragment to fetch its configuration.
     */
    public void enterServiceInfo() {

        // opens a dialog to enter ip and port of the OpenHAB server
        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent because the dialog supplies the container when setView
        // attaches it.
        final View dialoglayout = inflater.inflate(R.layout.serviceinfo, null);
        new AlertDialog.Builder(this)
            .setView(dialoglayout)
            .setTitle(getString(R.string.openhab_server_info))
            .setPositiveButton(getResources().getString(R.string.btn_ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        EditText ipInput = (EditText) dialoglayout.findViewById(R.id.field_ip);
                        EditText portInput = (EditText) dialoglayout.findViewById(R.id.field_port);
                        // An empty or non-numeric port makes Integer.valueOf throw
                        // NumberFormatException; the catch shows the same error toast as a failed
                        // check.
                        try {
                            String ipStr = ipInput.getText().toString();
                            int port = Integer.valueOf(portInput.getText().toString());
                            Log.d(TAG, ipStr + " || " + port);
                            if (checkIPAddressString(ipStr) && port > 0) {
                                ServiceInfo newServiceInfo = new ServiceInfo();
                                newServiceInfo.host = ipStr;
                                newServiceInfo.port = port;
                                setCurrentServiceInfo(newServiceInfo);
                                // Stored first, so the fetch and a later save both read this same
                                // server.
                                OpenHABServerListFragment.getOpenHABConfiguration((Talk2HUEApplication) getApplication(), OpenHABActivity.this,
                                    getCurrentServiceInfo());
                            } else {
                                Toast.makeText(getBaseContext(), getResources().getString(R.string.error_serviceinfo), Toast.LENGTH_LONG).show();
                            }
                        } catch (Throwable e) {
                            Toast.makeText(getBaseContext(), getResources().getString(R.string.error_serviceinfo), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }
                }
            )
            .setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    // Empty handler: the dialog closes and nothing is stored.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                }
            )
            .show();
    }

    private boolean checkIPAddressString(String ipStr) {

        return Patterns.IP_ADDRESS.matcher(ipStr).matches();
    }

    @Override
    public void openChooseImportItemsFragment() {

        // replace with addToBackStack lets Back return to the server list instead of leaving the
        // activity.
        ChooseImportCommandsFragment newFragment = new ChooseImportCommandsFragment();
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.openhab_container, newFragment)
            .addToBackStack(null)
            .commit();
    }

    @Override
    public void setItemControlActivations(List<ItemControlActivation> itemControlActivations) {
        Log.d(TAG, "Setting itemControlActivations: " + itemControlActivations.size());
        // Clearing first means a second OK press rebuilds the list rather than adding duplicates.
        mCommands.clear();
        for (ItemControlActivation activation : itemControlActivations) {
            if (activation.activated) {
                Log.d(TAG, "Found activated item: " + activation.itemControl);
                Command command = null;
                ItemControl itemControl = activation.itemControl;
                String name = itemControl.getItemName();
                // Only switch controls produce a command; any other type leaves command null.
                if (itemControl instanceof SwitchItemControl) {
                    command = new SwitchCommand(Context.getStaticContext(),
                        name, name, "");
                }
                addKeyWord(command, name);
                // A command is kept only if keywords were added. Example: an item named "Switch"
                // splits to one part that addKeyWord skips, so its SwitchCommand gets no keyword
                // and is dropped.
                if (command == null || command.getKeyWords().size() <= 0) {
                    Log.d(TAG, "Not adding command");
                } else {
                    mCommands.add(command);
                    Log.d(TAG, "Adding command " + command.getName() + "");
                }
            }
        }
    }

    /**
     * Splits the item name on spaces after turning underscores and hyphens into spaces, skips the
     * parts "switch" and "sw", expands fixed abbreviations ignoring case, and adds each remaining
     * part of two or more characters as a keyword with one synonym. Example: "FF_LR_Lamp" gives
     * "First floor", "Living" and "Lamp". The one-letter "c" survives because it becomes
     * "Corridor" before the length check; empty parts from doubled separators are dropped. Returns
     * false only when the name has nothing but separators, since split then yields no parts.
     */
    private boolean addKeyWord(Command command, String name) {

        boolean result = false;
        String[] splitted = name.replace("_", " ").replace("-", " ").split(" ");
        if (splitted.length > 0) {
            for (String part : splitted) {
                if (part.equalsIgnoreCase("switch") || part.equalsIgnoreCase("sw")) {
                    continue;
                }
                if (part.equalsIgnoreCase("gr")) {
                    part = "Ground";
                }
                if (part.equalsIgnoreCase("sr")) {
                    part = "Sleeping";
                }
                if (part.equalsIgnoreCase("c")) {
                    part = "Corridor";
                }
                if (part.equalsIgnoreCase("ff")) {
                    part = "First floor";
                }
                if (part.equalsIgnoreCase("sf")) {
                    part = "Second floor";
                }
                if (part.equalsIgnoreCase("lr")) {
                    part = "Living";
                }
                if (part.equalsIgnoreCase("sz")) {
                    part = "Schlafzimmer";
                }
                if (part.equalsIgnoreCase("wz")) {
                    part = "Wohnzimmer";
                }
                if (part.length() >= 2) {
                    KeyWord keyWord = new KeyWord();
                    keyWord.addSynonym(part);
                    command.addKeyWord(keyWord);
                }
            }
            result = true;
        } else {
            Log.d(TAG, "Did not find keyword parts");
        }
        return result;
    }

    @Override
    public boolean save() {
        boolean result = false;
        try {
            // If no server was set this throws, the catch below swallows it, and save returns
            // false.
            String configName = "obenhab-" + mCurrentServiceInfo.host;
            Intent intent = this.getIntent();
            if (intent != null) {
                String configNameFromIntent = intent.getStringExtra(NEW_CONFIG_NAME);
                if (configNameFromIntent != null && ! configNameFromIntent.isEmpty()) {
                    configName = configNameFromIntent;
                }
            }

            Context context = Context.getStaticContext();
            Configuration generatedConfiguration = new Configuration(context, configName);
            // Without item controls the configuration is still created, but without controls,
            // commands or connection properties, and the binding is not switched on.
            if (mItemControls.size() > 0) {
                generatedConfiguration.setParsedItemControls(mItemControls);
                generatedConfiguration.setParsedCommands(mCommands);
                generatedConfiguration.prepareDefaultCommands();
                generatedConfiguration.addProperty("binding.openhab.urlprefix", mUrlString);
                generatedConfiguration.addProperty("binding.openhab.username", mUsername);
                generatedConfiguration.addProperty("binding.openhab.password", mPassword);

                // The binding is looked up by the name "openhab" and switched on only when the
                // factory returns one.
                IBinding openHABBinding = context.getBindingFactory().getBinding("openhab", context);
                if (openHABBinding != null) {
                    openHABBinding.setActive(true);
                }

            }

            // On failure the user gets a toast and is sent to TalkActivity with false returned; on
            // success ConfigurationActivity opens and save returns true.
            if (! ConfigurationCreator.createNewConfigurationBasedOnDefault(configName, generatedConfiguration)) {
                context.getApp().showToast("Could not create OpenHAB configuration " + configName);
                ActivityOpenHelper.openTalkActivity(this, true);
            } else {
                context.getApp().showToast("Successfully created OpenHAB configuration " + configName + " with " + mItemControls.size() + " items! Please add the commands now.");
                Intent configurationIntent = new Intent(this.getApplicationContext(), ConfigurationActivity.class);
                startActivity(configurationIntent);
                result = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
