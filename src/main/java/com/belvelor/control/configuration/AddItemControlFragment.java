/*
 * Lists two item control types and builds a new, empty ItemControl or SwitchItemControl for the
 * tapped one, handing it to the hosting IConfigurationEditor activity. A binding named "rest" is
 * fetched once when the view is created, and each new control is given an executor requested from
 * that binding at click time.
 */
package com.belvelor.control.configuration;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belvelor.control.R;
import com.belvelor.control.Talk2HUEApplication;
import com.belvelor.control.bindings.IBinding;
import com.belvelor.control.itemcontrols.ItemControl;
import com.belvelor.control.itemcontrols.SwitchItemControl;

/**
 * Lists the available itemcontrol types and creates a new itemcontrol of the chosen type
 *
 */
public class AddItemControlFragment extends Fragment
{
	/**
	 * Static and shared by all instances; set from resources in onCreateView before the click
	 * handler compares against them.
	 */
	static String ITEMCONTROL_STANDARD = "";
	static String ITEMCONTROL_SWITCH = "";
	
	private View mView = null;
	private ListView mListView = null;
	private ArrayAdapter<String> mListAdapter = null;
	private IConfigurationEditor mListener = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
	    // Read string from resources
	    ITEMCONTROL_STANDARD = getResources().getString(R.string.itemcontrol_type_standard);
	    ITEMCONTROL_SWITCH = getResources().getString(R.string.itemcontrol_type_switch);
	    
		// Reuses the add-command layout and its list id; only the list contents differ.
		View result = inflater.inflate(R.layout.config_add_command, container, false);
		
		mView = result;
		// Throws ClassCastException unless the hosting activity implements IConfigurationEditor.
		mListener = (IConfigurationEditor) getActivity();

		// The listview in the fragments
		mListView = (ListView)mView.findViewById(R.id.config_command_types_list);
		
		// Create adapter, and set it on the ListView
		mListAdapter = new ArrayAdapter<String>(this.getActivity().getBaseContext(), android.R.layout.simple_list_item_1);
		mListView.setAdapter(mListAdapter);
		
		// Held final so the click listener can capture it along with the binding fetched from it.
		final Talk2HUEApplication app = (Talk2HUEApplication)getActivity().getApplication();
		
		// Read configurations
		app.getContext().getConfigurationManager().getConfigurations();

    	// Get binding
    	final IBinding binding = app.getContext().getBindingFactory().getBinding("rest", app.getContext());
    	
		// Update UI
		mListAdapter.clear();
		// Position 0 is the standard type and position 1 the switch type; getItem maps a tap back
		// to these labels.
		mListAdapter.add(ITEMCONTROL_STANDARD);
		mListAdapter.add(ITEMCONTROL_SWITCH);

		mListAdapter.notifyDataSetChanged();

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> aParent, View view, int aPosition, long id) 
			{
				// Determine selected itemcontrol type and create corresponding itemcontrol object
				String selectedType = mListAdapter.getItem(aPosition);
				ItemControl createdItemControl = null;
				
				if (selectedType.equals(ITEMCONTROL_STANDARD))
				{
					// The standard control takes three empty strings, the switch control two.
					createdItemControl = new ItemControl(binding.getBindingExecutor(app.getContext()), "", "", "");
				}
				else if (selectedType.equals(ITEMCONTROL_SWITCH))
				{
					createdItemControl = new SwitchItemControl(binding.getBindingExecutor(app.getContext()), "", "");
				}
				
				// Null only if the tapped label matches neither constant, which then reports an
				// error instead.
				if (createdItemControl != null)
					mListener.onAddItemControl(createdItemControl);
				else
					mListener.onAddItemControlError();
			}
		});
		
		return result;
	}
}
