/*
 * Shows a list of four command types, labelled from string resources, and turns a tap into a new,
 * empty command of that type. The tapped label is compared with the stored labels to pick the
 * Command subclass, which is handed to the hosting activity through its IConfigurationEditor
 * callbacks.
 */
package com.belvelor.control.configuration;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.belvelor.control.R;
import com.belvelor.control.Talk2HUEApplication;
import com.belvelor.control.commands.Command;
import com.belvelor.control.commands.StringCommand;
import com.belvelor.control.commands.SwitchCommand;
import com.belvelor.control.commands.TalkCommand;

/**
 * Lists the available command types and creates a new command of the chosen type
 *
 */
public class AddCommandFragment extends Fragment
{ 
	public static final String TAG = "AddCommandFragment";
	/**
	 * The label fields are static, so every instance shares them; they only hold real labels after
	 * onCreateView has read them from resources, and the click handler compares against them.
	 */
	static String COMMAND_STANDARD_COMMAND = "";
	static String COMMAND_SWITCH_COMMAND = "";
	static String COMMAND_TALK_COMMAND = "";
	static String COMMAND_STRING_COMMAND = "";
	
	private View mView = null;
	private ListView mListView = null;
	private ArrayAdapter<String> mListAdapter = null;
	private IConfigurationEditor mListener = null;
	Talk2HUEApplication mApp = null;
	

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
	    // Read string from resources
		COMMAND_STANDARD_COMMAND = getResources().getString(R.string.command_type_standard);
		COMMAND_SWITCH_COMMAND = getResources().getString(R.string.command_type_switch);
		COMMAND_TALK_COMMAND = getResources().getString(R.string.command_type_talk);
		COMMAND_STRING_COMMAND = getResources().getString(R.string.command_type_string);
		
	    // The application supplies the IContext passed to each new command.
	    mApp = (Talk2HUEApplication)getActivity().getApplication();
	    
		View result = inflater.inflate(R.layout.config_add_command, container, false);
		
		mView = result;
		// The hosting activity must implement IConfigurationEditor; any other activity makes this
		// cast throw ClassCastException.
		mListener = (IConfigurationEditor)getActivity();

		// The listview in the fragments
		mListView = (ListView)mView.findViewById(R.id.config_command_types_list);
		
		// Create adapter, and set it on the ListView
		mListAdapter = new ArrayAdapter<String>(this.getActivity().getBaseContext(), android.R.layout.simple_list_item_1);
		mListView.setAdapter(mListAdapter);
		
		// Read configurations
		mApp.getContext().getConfigurationManager().getConfigurations();
		
		// Update UI
		mListAdapter.clear();
		// Adding in this order fixes each label's list position, which the click handler turns
		// back into a label via getItem.
		mListAdapter.add(COMMAND_STANDARD_COMMAND);
		mListAdapter.add(COMMAND_SWITCH_COMMAND);
		mListAdapter.add(COMMAND_TALK_COMMAND);
		mListAdapter.add(COMMAND_STRING_COMMAND);
		mListAdapter.notifyDataSetChanged();

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> aParent, View view, int aPosition, long id) 
			{
				// Determine selected command type and create corresponding command object
				String selectedType = mListAdapter.getItem(aPosition);
				Command createdCommand = null;
				Log.d(TAG, "Creating command of type: " + selectedType);
				
				// Types are told apart by label text, so if two resource labels were equal the
				// earlier branch would always win.
				if (selectedType.equals(COMMAND_STANDARD_COMMAND))
				{
					// New commands start with empty strings for every text argument.
					createdCommand = new Command(mApp.getContext(), "", "", "");
				}
				else if (selectedType.equals(COMMAND_SWITCH_COMMAND))
				{
					createdCommand = new SwitchCommand(mApp.getContext(), "", "", "");
					
					// Only the switch type shows an extra long toast hint when created.
					Toast toast = Toast.makeText(AddCommandFragment.this.getActivity().getBaseContext(), getResources().getString(R.string.add_switch_command_hint), Toast.LENGTH_LONG);
					toast.show();
				}
				else if (selectedType.equals(COMMAND_TALK_COMMAND))
				{
					createdCommand = new TalkCommand(mApp.getContext(), "", "");
				}
				else if (selectedType.equals(COMMAND_STRING_COMMAND))
				{
					createdCommand = new StringCommand(mApp.getContext(), "", "", "");
				}
				
				// Every label in the adapter comes from one of the four constants, so a branch
				// normally matches; the error callback covers a label that matches none.
				if (createdCommand != null)
				{
					Log.d(TAG, "Creating command successful: " + selectedType);
					mListener.onAddCommand(createdCommand);
				}
				else
				{
					Log.d(TAG, "Creating command failed: " + selectedType);
					mListener.onAddCommandError();
				}
			}
		});
		
		return result;
	}
}
