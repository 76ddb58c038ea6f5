package com.belvelor.control.configuration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.belvelor.control.R;
import com.belvelor.control.Talk2HUEApplication;
import com.belvelor.control.bindings.openhab.OpenHABActivity;
import com.belvelor.control.maintenance.Configuration;
import com.belvelor.control.maintenance.ConfigurationManager;

import java.util.List;

/**
 * Lists the configurations and lets the user open, add or delete them
 *
 */
public class ChooseConfigurationFragment extends Fragment
{
	/**
	 * Menu.FIRST is used as the id of the delete entry in the context menu, which is handled in
	 * onContextItemSelected.
	 */
	public static final int MENU_DELETE_ENTRY = Menu.FIRST;
	public static final String TAG = "ChooseConfigurationFragment";
	
	private View mView = null;
	private ListView mListView = null;
	private ArrayAdapter<String> mListAdapter = null;
	private IConfigurationEditor mListener = null;
	private LayoutInflater mInflater = null;
	private Activity mActivity = null;
	Talk2HUEApplication mApp = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
	    // Load layout
		View result = inflater.inflate(R.layout.config_choose_config, container, false);
	
		// Getting references from our current activity
		mView = result;
		// The inflater is kept so the menu handlers can build their dialog layouts later.
		mInflater = inflater;
		mActivity = getActivity();
		
		// Since our current activity is an IConfigurationEditor get a listener reference to it
		mApp = (Talk2HUEApplication)this.getActivity().getApplication();
		// The host activity must implement IConfigurationEditor, otherwise this cast throws.
		mListener = (IConfigurationEditor)getActivity();
		
		// The listview in the fragments
		mListView = (ListView)mView.findViewById(R.id.config_choose_config_list);
		
		// Create adapter, and set it on the ListView
		mListAdapter = new ArrayAdapter<String>(this.getActivity().getBaseContext(), android.R.layout.simple_list_item_1);
		mListView.setAdapter(mListAdapter);
		
		// Read the available configurations
		List<String> config = mApp.getContext().getConfigurationManager().getConfigurations();
		// The adapter is filled here and then cleared and refilled in onStart.
		mListAdapter.addAll(config);
		mListAdapter.notifyDataSetChanged();

		// Tapping on the listview will open the next fragment if its not the default config
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> aParent, View view, int aPosition, long id) 
			{
				// Open config if not default
				if (!mListAdapter.getItem(aPosition).equals("default"))
					mListener.onChooseConfiguration(mListAdapter.getItem(aPosition));
				else
				{
					Toast toast = Toast.makeText(getActivity().getBaseContext(), getResources().getString(R.string.error_edit_config_default), Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		});
		
		// Register for context menu
		this.registerForContextMenu(mListView);
		
		// To show menu "add"
		setHasOptionsMenu(true);	
		
		return result;
	}

	@Override
	public void onStart() 
	{
		// Reloading on every start picks up configurations created while away, such as by the
		// openHAB import activity. Clearing first prevents the entries added in onCreateView from
		// appearing twice.
		super.onStart();
		// Reload the configurations
		List<String> config = mApp.getContext().getConfigurationManager().getConfigurations();
		mListAdapter.clear();	
		mListAdapter.addAll(config);
		mListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Menu creation
	 */
	@Override
	public void onCreateOptionsMenu(Menu aMenu, MenuInflater aInflater) 
	{
		aInflater.inflate(R.menu.add_delete, aMenu);
		super.onCreateOptionsMenu(aMenu, aInflater);
	}
	
	/**
	 * Return choice from the menu
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    // The method returns true for every item, including ones it does not handle.
	    switch (item.getItemId()) 
	    {
			case R.id.add:
				final View dialoglayout = mInflater.inflate(R.layout.config_create_config, null);
				new AlertDialog.Builder(getActivity())
				    .setView(dialoglayout)
			        .setTitle(getResources().getString(R.string.add))
			        .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() 
			        {
			            public void onClick(DialogInterface dialog, int which)
			            {
			            	// Yes button: Get name and either start the openHAB import or create a new configuration from the default one
			            	EditText name = (EditText)(dialoglayout.findViewById(R.id.create_config_name));
			            	final String configName = name.getText().toString();
			            	
			            	// An empty name only shows a toast, and the dialog still closes.
			            	if (configName == null || configName.isEmpty())
			            	{
			            		Toast toast = Toast.makeText(mActivity.getBaseContext(), getResources().getString(R.string.error_create_config_no_name), Toast.LENGTH_LONG);
			            		toast.show();
			            	}
			            	else
			            	{
			            		CheckBox createFromOpenHABCB = (CheckBox)dialoglayout.findViewById(R.id.create_config_from_openhab);
			            		// The import runs in a separate activity, with the name passed in
			            		// the "CONFIG_NAME" extra. The new entry then appears through the
			            		// reload in onStart.
			            		if (createFromOpenHABCB.isChecked())
			            		{
			            			// Start the configuration import activity
							    	Intent intent = new Intent(mApp.getBaseContext(), OpenHABActivity.class);
									intent.putExtra("CONFIG_NAME", configName);
									startActivity(intent);
			            		}
			            		else
			            		{
				            		// A new configuration is a copy of the "default" folder
				            		// written under the new name.
				            		Configuration newConfig = new Configuration(mApp.getContext(), configName);
				            		newConfig.loadConfigurationFromFolder("default", false);
				            		newConfig.writeConfigurationToFolder(configName);
				            		Log.d(TAG, "Written new config: " + configName);
			            			
				    				// Add new config to the conig list and notify the list view
				                	// that the data has changed
				    				mListAdapter.add("Custom: " + configName);
				    				mListAdapter.notifyDataSetChanged();
			            		}
			            	}
			            }
			    	})
			        .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() 
			        {
			            public void onClick(DialogInterface dialog, int which)
			            {
			            	// No button: Do nothing
			            }
			    	}).show();
				break;
			default:
				break;
	    }
	    
		return true;
	}	
	
	/**
	 * Displays the context menu
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
	    super.onCreateContextMenu(menu, v, menuInfo);
	    // Only the configuration list gets the delete entry.
	    if (v.getId() == mListView.getId()) 
	    {
	    	// Add menu items
	    	menu.add(Menu.NONE, MENU_DELETE_ENTRY, Menu.NONE, R.string.delete);
	    }
	}	
	
	/**
	 * After the user made a choice in the context menu this handler automatically
	 * gets called 
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
	    {
			case MENU_DELETE_ENTRY: 
			{
            	AdapterView.AdapterContextMenuInfo amci = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            	// This is the displayed list entry. The default check uses the name derived from
            	// it by ConfigurationManager.
            	final String config = (String)mListView.getItemAtPosition(amci.position);

            	// The default configuration can not be deleted
            	if (!ConfigurationManager.getConfigNameFromListEntry(config).equals("default"))
            	{
	            	final View dialoglayout = mInflater.inflate(R.layout.yes_no, null);
			    	new AlertDialog.Builder(getActivity())
			    	    .setView(dialoglayout)
				        .setTitle(getResources().getString(R.string.delete_configuration))
				        .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() 
				        {
				            public void onClick(DialogInterface dialog, int which)
				            {
				            	// Yes button: Delete the config
				            	Log.d(TAG, "Deleting entry: " + config);
				            	// The Configuration is built from the full list entry text. The
				            	// entry is removed from the adapter only when delete reports
				            	// success.
				            	Configuration conf = new Configuration(mApp.getContext(), config);
				            	if (conf.delete())
				            	{
									mListAdapter.remove(config);
									mListAdapter.notifyDataSetChanged();
				            	}
				            }
				    	})
				        .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() 
				        {
				            public void onClick(DialogInterface dialog, int which)
				            {
				            	// No button: Do nothing
				            }
				    	}).show();    
                }

            	break;
			}
			default:
				break;
	    }

		// The base class result is returned in every case, including after handling the delete
		// entry.
		return super.onContextItemSelected(item);
	}	
}
