package com.belvelor.control.configuration;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belvelor.control.R;

/**
 * Offers a choice so we can switch to the list of items or commands
 *
 */
public class ChooseItemsOrCommands extends Fragment
{
	private IConfigurationEditor mListener = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// The host activity must implement IConfigurationEditor, otherwise this cast throws.
		mListener = (IConfigurationEditor)getActivity();
		
    	View result = inflater.inflate(R.layout.config_choose_item_or_command, container, false);
    	
    	// Choose items button, starts chooser for items
    	Button items = (Button)result.findViewById(R.id.config_choose_items);
    	// Both buttons only forward to the listener, and the activity decides which fragment is
    	// shown next.
    	items.setOnClickListener(new View.OnClickListener() 
    	{
    		public void onClick(View v)
    		{
    			// Switch to the edit selected items fragment
    			mListener.onChooseEditItems();
    		}
    	});

    	// Choose commands button
    	Button commands = (Button)result.findViewById(R.id.config_choose_commands);
    	commands.setOnClickListener(new View.OnClickListener() 
    	{
    		public void onClick(View v)
    		{
    			// Switch to the edit selected commands fragment
    			mListener.onChooseEditCommands();
    		}
    	});
    	
        return result;
    }
}
