/*
 * Shows a form for one item control supplied by the host activity and writes the edits back to it
 * on save. onCreateView fills in the id, the item name, the data and the result checkbox, and
 * selects the control's binding name in a spinner with two fixed entries. onOptionsItemSelected
 * reads the widgets and requires an id, an item name and a binding. It builds a new binding
 * executor only when the chosen binding name differs from the control's current one. It then hands
 * the control to the activity as created or saved, according to ARG_CREATE_ITEMCONTROL.
 */
package com.belvelor.control.configuration;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.belvelor.control.IContext;
import com.belvelor.control.R;
import com.belvelor.control.Talk2HUEApplication;
import com.belvelor.control.bindings.IBinding;
import com.belvelor.control.bindings.IBindingFactory;
import com.belvelor.control.itemcontrols.ItemControl;

public class EditItemControlFragment extends Fragment {

	public static final String TAG = "EditItemControlFragment";
	/**
	 * Boolean argument key: true sends the saved control to onAddItemControlCreate, and false or
	 * missing sends it to onSaveItemControl.
	 */
	public static final String ARG_CREATE_ITEMCONTROL = "create_itemcontrol";


	/**
	 * The view
	 */
	private View mView = null;
	/**
	 * Binding selection
	 */
	private Spinner mBindingSpinner = null;
	
	/**
	 * List adapter
	 */
	private ArrayAdapter<String> mListAdapter = null;
	
	/**
	 * Callback
	 */
	private IConfigurationEditor mListener = null;
	
	/**
	 * The Item Control.
	 */
	private ItemControl mItemControl = null;
	
	/**
	 * Menu save cancel
	 */
	Menu mOptionsMenu = null;
	
	/**
	 * Id 
	 */
	private EditText mIdText;
	
	/**
	 * Item to control
	 */
	private EditText mItemToControlText;
	
	/**
	 * Data
	 */
	private EditText mDataText;
	
	/**
	 * Bind response
	 */
	private CheckBox mHasStatusResult;
	
	/**
	 * Response
	 */
	private EditText mResponseText;
	
	/**
	 * On create view
	 * @return the inflated view
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.config_edit_itemcontrol,container, false);
        mView = view;
		
        // Get active item control
       mListener = (IConfigurationEditor) getActivity();
        
       // The host activity must implement IConfigurationEditor, and it decides which control is
       // edited here.
       mItemControl = mListener.getCurrentItemControl();
       
        mBindingSpinner = (Spinner) view.findViewById(R.id.edit_item_binding);
        mListAdapter = new ArrayAdapter<String>(getActivity().getBaseContext(),
                android.R.layout.simple_list_item_1);
        
        mBindingSpinner.setAdapter(mListAdapter);
        
        // The only binding names offered, at positions 0 ("rest") and 1 ("openhab"). Save compares
        // the selected string with the control's getBinding().
        mListAdapter.add("rest");
        mListAdapter.add("openhab");
        
        mListAdapter.notifyDataSetChanged();
        
        if(mItemControl == null) {
        	Log.d(TAG,"ItemControl was null.");
        } else if(mListener.getCurrentConfiguration() == null) {
        	Log.d(TAG,"configuration was null.");
        } else  {

	        // getPosition matches getBinding() against the two entries with equals, and returns -1
	        // for a name not in the list.
	        mBindingSpinner.setSelection(mListAdapter.getPosition(mItemControl.getBinding()));
	        
        	// Get id
        	mIdText = ((EditText) view.findViewById(R.id.edit_item_id));
        	mIdText.setText(mItemControl.getId());
        	
        	// Get item to control
        	mItemToControlText = ((EditText) view.findViewById(R.id.edit_item_to_control));
        	mItemToControlText.setText(mItemControl.getItemName());
        
        	
        	// Get data
        	mDataText = ((EditText) view.findViewById(R.id.edit_item_data));
        	mDataText.setText(mItemControl.getData());
        	
        	
        	// Get hasBindingResponse
        	mHasStatusResult = ((CheckBox) view.findViewById(R.id.edit_item_status_response));
        	mHasStatusResult.setChecked(mItemControl.hasResult());
        }
        
        return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		this.mOptionsMenu = menu;
		
		inflater.inflate(R.menu.save_cancel_menu,menu);
	}
	
	@Override
	public void onDestroyOptionsMenu() {
		super.onDestroyOptionsMenu();
		if(this.mOptionsMenu != null)
			this.mOptionsMenu.close();
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {

		 switch( item.getItemId() ) {

	      case R.id.save: {
	    	  
	    		String id = "";
	    		// These widgets stay null when onCreateView took a logging branch. Each value then
	    		// falls back to "", and the check below rejects the save.
	    		if(this.mIdText != null) {
	    			id = mIdText.getText().toString();
	    		}
	    		
	    		String itemToControl = "";
	    		if(this.mItemToControlText != null && this.mItemToControlText.getText() != null) {
	    			itemToControl = this.mItemToControlText.getText().toString();
	    		}
	    		
	    		String binding = "";
	    		if(this.mBindingSpinner != null && this.mListAdapter != null) {
	    	    	if(mBindingSpinner.getSelectedItemPosition() > -1) {
	    	    		binding = mListAdapter.getItem(mBindingSpinner.getSelectedItemPosition());
	    	    	}
	    		}
	    		
		    	String data =  "";
	    		if(this.mDataText != null) {
	    			data = mDataText.getText().toString();
	    		}
	    		
    			boolean hasResponse = false;
	    		if(this.mHasStatusResult != null) {
	    			hasResponse = mHasStatusResult.isChecked();
	    		}
        		
	    		// Id, item name and binding are required; data may be empty, and the checkbox
	    		// value is always accepted.
	    		if(id == null || id.isEmpty() ||
        					itemToControl == null || itemToControl.isEmpty() ||
        					binding == null || binding.isEmpty()) {
	    			
			    		Toast toast = Toast.makeText(getActivity().getBaseContext(),"Please set text, keyword and item of command.", Toast.LENGTH_LONG);
			    		toast.show();
			    		return true;
	    		}
	    			
	    			this.mItemControl.setId(id);
	    			this.mItemControl.setItemName(itemToControl);
	    			
	    			// A new executor is built only when the selection changes. For example,
	    			// switching from "rest" to "openhab" asks the factory for "openhab" and stores
	    			// that binding's executor, while an unchanged name keeps the existing one.
	    			if(!binding.equals(this.mItemControl.getBinding())) {
	    	    		
	    	    		// The cast requires the app's Application to be a Talk2HUEApplication,
	    	    		// which supplies the context passed to the factory and executor.
	    	    		IContext context = ((Talk2HUEApplication) this.getActivity().getApplication()).getContext();
	    	    		IBindingFactory factory = context.getBindingFactory();
	    	    		IBinding newBinding = factory.getBinding(binding, context);
	    	    		
	    	    		if(newBinding != null) {
	    	    			this.mItemControl.setBinding(newBinding.getBindingExecutor(context));
	    	    		} else {
	    	    			Log.d(TAG,"Binding was not found: " + binding);
	    	    			// When the factory has no binding for the name, the control is left
	    	    			// with a null binding rather than its old one.
	    	    			this.mItemControl.setBinding(null);
	    	    		}
	    	    	}
	    			
	    			this.mItemControl.setData(data);
	    			this.mItemControl.setHasResult(hasResponse);
	    		
    		boolean create = this.getArguments().getBoolean(ARG_CREATE_ITEMCONTROL);
	    			if(create) {
	    				mListener.onAddItemControlCreate(mItemControl);
	    			} else {
	    				mListener.onSaveItemControl(mItemControl);
	    			}
	    	  break;
	      }
	      case R.id.cancel: {
	    	  // The control is passed back without applying any field edits.
	    	  mListener.onCancelItemControl(mItemControl);
	    	  break;
	      }
		  }
		 return true;
	}
}
