package com.belvelor.control.configuration;

import com.belvelor.control.commands.Command;
import com.belvelor.control.itemcontrols.ItemControl;
import com.belvelor.control.maintenance.Configuration;

/**
 * Implemented by the activity hosting the editor fragments, which cast getActivity() to this type.
 */
public interface IConfigurationEditor {

	void onChooseConfiguration(String config);

	void onChooseItem(ItemControl item);
	
	void onChooseEditCommands();
	
	void onChooseEditItems();

	/**
	 * The returned object is modified in place by the fragment before onSaveItemControl or
	 * onAddItemControlCreate.
	 */
	ItemControl getCurrentItemControl();

	Configuration getCurrentConfiguration();

	void onSaveItemControl(ItemControl mItemControl);

	void onCancelItemControl(ItemControl mItemControl);

	void onChooseCommand(Command mCommand);

	void onSaveCommand(Command mCommand);

	void onCancelCommand(Command mCommand);

	/**
	 * Fragments write into the returned Command directly on save.
	 */
	Command getCurrentCommand();

	void onDeleteCommand(Command mCommand);

	void onDeleteItemControl(ItemControl mItemControl);

	void onAddItemControl(ItemControl mItemControl);

	/**
	 * Called instead of onSaveItemControl when the create flag is set in the fragment arguments.
	 */
	void onAddItemControlCreate(ItemControl mItemControl);

	void onAddItemControlError();

	void onAddCommand(Command mCommand);

	void onAddCommandCreate(Command mCommand);

	void onAddCommandError();	
	
	void onAskForCommandType();
	void onAskForItemControlType();

}
