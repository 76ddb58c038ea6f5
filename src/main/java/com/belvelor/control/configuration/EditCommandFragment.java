/*
 * Shows a form for one voice command that it takes from the host activity, and writes the user's
 * edits back to that command when save is picked. onCreateView fills in the name, the response, up
 * to three keyword fields and, for any command that is not a TalkCommand, a spinner listing the
 * current configuration's item controls. onOptionsItemSelected reads those widgets back and checks
 * the required fields. It then passes the command to the activity as new or as saved, depending on
 * the ARG_CREATE_COMMAND argument. The widget fields are assigned in onCreateView only when both
 * the command and the configuration exist, and the save handler reads those same fields.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belvelor.control.Context;
import com.belvelor.control.R;
import com.belvelor.control.commands.Command;
import com.belvelor.control.commands.TalkCommand;
import com.belvelor.control.itemcontrols.ItemControl;
import com.belvelor.control.speech.KeyWord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class EditCommandFragment extends Fragment {

	public static final String TAG = "EditCommandFragment";
	
	/**
	 * Boolean argument key read on save: true sends the command to onAddCommandCreate, and false
	 * or a missing key sends it to onSaveCommand.
	 */
	public static final String ARG_CREATE_COMMAND = "create_command";

	/**
	 * The view
	 */
	private View mView = null;
	/**
	 * Item control selection
	 */
	private Spinner mItemControlSpinner = null;
	
	/**
	 * List adapter
	 */
	private ArrayAdapter<ItemControl> mListAdapter = null;
	
	/**
	 * Callback
	 */
	private IConfigurationEditor mListener = null;
	
	/**
	 * The Command.
	 */
	private Command mCommand = null;
	
	/**
	 * Menu save cancel
	 */
	Menu mOptionsMenu = null;
	
	/**
	 * Name 
	 */
	private EditText mNameText;
	
	/**
	 * Response
	 */
	private EditText mResponseText;
	
	/**
	 * Help text
	 */
	private TextView mItemControlHelpText;
	
	/*
	 *  Keywords
	 */
	private EditText mKeyword1Text;
	/**
	 * Each keyword field holds one KeyWord, with one synonym per line, so a command shows and
	 * saves at most three keywords.
	 */
	private EditText mKeyword2Text;
	private EditText mKeyword3Text;
	
	/**
	 * On create view
	 * @return the inflated view
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.config_edit_command,container, false);
        mView = view;
		
        // Get active command
       mListener = (IConfigurationEditor) getActivity();
        
       // The cast above requires the host activity to implement IConfigurationEditor, and the
       // command edited is whatever that activity reports as current.
       mCommand = mListener.getCurrentCommand();
       
        mItemControlSpinner = (Spinner) view.findViewById(R.id.command_item);
        // The adapter starts empty and is filled only for non-talk commands, so for a TalkCommand
        // the spinner has no items and save finds no item control.
        mListAdapter = new ArrayAdapter<ItemControl>(getActivity().getBaseContext(),
                android.R.layout.simple_list_item_1);
        
        mItemControlSpinner.setAdapter(mListAdapter);
        
        mItemControlHelpText = ((TextView) view.findViewById(R.id.command_item_text));
        
        // If either value is null, only a log line is written, and the name, response and keyword
        // widget fields stay unassigned.
        if(mCommand == null) {
        	Log.d(TAG,"Command was null.");
        } else if(mListener.getCurrentConfiguration() == null) {
        	Log.d(TAG,"configuration was null.");
        } else  {
	        // A TalkCommand has no item control to choose. INVISIBLE hides the widgets but keeps
	        // their layout space.
	        if(mCommand instanceof TalkCommand) {
	        	
	        	// Hide item control if talk command
	        	
	        	mItemControlSpinner.setVisibility(View.INVISIBLE);
	        	mItemControlHelpText.setVisibility(View.INVISIBLE);
	        	
	        } else {
	        	
	        	// Else show item control
	        	mItemControlSpinner.setVisibility(View.VISIBLE);
	        	mItemControlHelpText.setVisibility(View.VISIBLE);
	        	
	        	// Every item control from the configuration's parsed map is offered, in the order
	        	// the map's values() returns them.
	        	Collection<ItemControl> items = mListener.getCurrentConfiguration().getParsedItemControls().values();
	        	
	        	mListAdapter.addAll(items);

	        	mListAdapter.notifyDataSetChanged();
	        	
	        	// The command's stored id is looked up in the same map whose values were added to
	        	// the adapter, so getPosition can find that object. If the id is not in the map,
	        	// the spinner keeps its default selection.
	        	ItemControl itemControl = mListener.getCurrentConfiguration().getParsedItemControls().get(mCommand.getItemControlId());
	        	
	        	if(itemControl != null)
	        		mItemControlSpinner.setSelection(mListAdapter.getPosition(itemControl));
	        }

	        
        	// Get name
        	mNameText = ((EditText) view.findViewById(R.id.command_name));
        	mNameText.setText(mCommand.getName());
        	
        	// Get response
        	mResponseText = ((EditText) view.findViewById(R.id.edit_command_response));
        	mResponseText.setText(mCommand.getResponse());
        	
        	mKeyword1Text = ((EditText) view.findViewById(R.id.keyword_1));
        	mKeyword2Text = ((EditText) view.findViewById(R.id.keyword_2));
        	mKeyword3Text = ((EditText) view.findViewById(R.id.keyword_3));
        	
          	// For an index above 2 no field matches, so keywordField stays null. For example, a
          	// command with four keywords shows three, and because save rebuilds the list from
          	// three fields, the fourth is dropped on save.
          	for(int i = 0; i < mCommand.getKeyWords().size(); i ++) {
        		KeyWord keyWord = mCommand.getKeyWords().get(i);
        		
        		EditText keywordField = null;
        		switch(i) {
        		case 0: keywordField = mKeyword1Text; break;
        		case 1: keywordField = mKeyword2Text; break;
        		case 2: keywordField = mKeyword3Text; break;
        		}
        		
        		if(keywordField != null) {
        			String text = "";
            		// Synonyms are joined with newlines, e.g. ["Light", "Lamp"] becomes
            		// "Light\nLamp", which save later splits back into lines.
            		List<String> syns = keyWord.getSynonymsWithCase();
            		
            		for(int j = 0; j < syns.size(); j ++) {
            			if(j != 0) text += "\n";
            			text += syns.get(j);
            		}
        			
        			keywordField.setText(text);
        		}	
        	}
         	
        	mItemControlSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

    	    	@Override
    	    	public void onItemSelected(AdapterView<?> parent, View view,
    	    			int position, long id) {
    	    	}
    	    	
    	    	@Override
    	    	public void onNothingSelected(AdapterView<?> parent) {
    	    		
    	    	}
    	   });
        }
        
        return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
		// invoked.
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
	    	  // The name field is assigned only when onCreateView found both a command and a
	    	  // configuration, so this check separates a filled form from an empty one.
	    	  if(mNameText != null && mNameText.getText() != null) {
	    		String name = mNameText.getText().toString();
	    		
	    		String response = "";
	    		// Response
	    		if(this.mResponseText != null && this.mResponseText.getText() != null) {
	    			response = this.mResponseText.getText().toString();
	    		}
	    		
	    		String item_id = "";
	    		
	    		ItemControl itemControl = null;
		    	// getSelectedItemPosition returns -1 when nothing is selected, for example with
		    	// the empty adapter of a talk command; item_id then stays "".
		    	if(mItemControlSpinner.getSelectedItemPosition() > -1) {
		    		itemControl = mListAdapter.getItem(mItemControlSpinner.getSelectedItemPosition());
		    	}
	    		
	    		if(itemControl != null)
    				item_id = itemControl.getId();
	    		
	    		List<KeyWord> keywords = new ArrayList<KeyWord>();
	    		
	    		// Get keywords
	    		for(int i = 0; i < 3; i ++) {
	    			
	    			String text =  "";
	    			switch(i) {
	    			case 0: text = mKeyword1Text.getText().toString(); break;
	    			case 1: text = mKeyword2Text.getText().toString(); break;
	    			case 2: text = mKeyword3Text.getText().toString(); break;
	    			}
	    			
	    			
	    			KeyWord keyword = new KeyWord();
	    			
	    			// Splits on LF or CRLF and drops empty lines. For example, "Light\n\nLamp"
	    			// gives the synonyms Light and Lamp, and a field of blank lines gives no
	    			// synonyms.
	    			String[] synonyms = text.split("\\r?\\n");
	    			for(String s : synonyms) {
	    				if(!s.isEmpty()) {
	    					keyword.addSynonym(s);
	    				}
	    			}
	    			
	    			// A keyword with no synonyms is not stored, so an empty second field moves the
	    			// third keyword into second place.
	    			if(!keyword.getSynonyms().isEmpty()) 
	    			{
	    				keywords.add(keyword);
	    			}
	    		}
	    		
	    		// getBoolean returns false when the key is absent from the arguments bundle.
	    		boolean create = this.getArguments().getBoolean(ARG_CREATE_COMMAND);
	    			
	    		if(mCommand instanceof TalkCommand) {
	    			
	    			// A talk command needs a name, a response and at least one keyword; its item
	    			// control is not checked. Returning after the toast leaves the command
	    			// unchanged and the form open.
	    			if(name == null || name.isEmpty() ||
	    					response == null || response.isEmpty() ||
	    					keywords.isEmpty()) {
	    				Toast toast = Toast.makeText(getActivity().getBaseContext(),this.getResources().getString(R.string.edit_command_error), Toast.LENGTH_LONG);
	    	    		toast.show();
	    				return true;
	    			}
	    			// Else is ok 
	    			
	    			this.mCommand.setName(name);
	    			this.mCommand.setKeyWords(keywords);
	    			
	    			this.mCommand.setResponse(response);
	    			
	    			if(create) {
	    				mListener.onAddCommandCreate(mCommand);
	    			} else {
	    				mListener.onSaveCommand(mCommand);
	    			}
	    		} else {
	    			
	    			
	    			// Any other command needs a name, an item control id and at least one keyword;
	    			// its response may be empty.
	    			if(name == null || name.isEmpty() ||
	    					item_id == null || item_id.isEmpty() ||
	    					keywords.isEmpty()) {
	    				Toast toast = Toast.makeText(getActivity().getBaseContext(),"Please set text, keyword and item of command.", Toast.LENGTH_LONG);
	    	    		toast.show();
	    	    		return true;
	    			}
	    			
	    			this.mCommand.setName(name);
	    			this.mCommand.setItemControlId(item_id);
	    			this.mCommand.setKeyWords(keywords);
	    			
	    			this.mCommand.setResponse(response);
	    			
	    			if(create) {
	    				mListener.onAddCommandCreate(mCommand);
	    			} else {
	    				mListener.onSaveCommand(mCommand);
	    			}
	    		}
	    	  } else {
	    		  // Reached when the name widget was never set up. Returning false leaves the menu
	    		  // selection unconsumed.
	    		  Context.getStaticContext().getApp().showSafeToast(this.getResources().getString(R.string.edit_command_error), Toast.LENGTH_LONG);
	    		  return false;
	    	  }
	    	  break;
	      }
	      case R.id.cancel: {
	    	  // The command is handed back without applying any of the text typed into the form.
	    	  mListener.onCancelCommand(mCommand);
	    	  break;
	      }
		  }
		 // Save, cancel and any other menu id all end here and report the selection as handled.
		 return true;
	}
}
