/*
 * Callbacks that the configuration editor fragments call on their host activity. The getters
 * supply the command, item control and configuration being edited, and the on methods report
 * choices, saves, cancels, deletions and additions.
 */
package com.belvelor.control.configuration;

import com.belvelor.control.commands.Command;
import com.belvelor.control.itemcontrols.ItemControl;
import com.belvelor.control.maintenance.Configuration;

public interface IConfigurationEditor {

	void onChooseConfiguration(String config);

	void onChooseItem(ItemControl item);
	
	void onChooseEditCommands();
	
	void onChooseEditItems();

	ItemControl getCurrentItemControl();

	Configuration getCurrentConfiguration();

	void onSaveItemControl(ItemControl itemControl);

	void onCancelItemControl(ItemControl itemControl);

	void onChooseCommand(Command command);

	void onSaveCommand(Command command);

	void onCancelCommand(Command command);

	Command getCurrentCommand();

	void onDeleteCommand(Command command);

	void onDeleteItemControl(ItemControl itemControl);

	void onAddItemControl(ItemControl itemControl);

	/**
	 * EditItemControlFragment calls this on save, instead of onSaveItemControl, when its create
	 * argument is true.
	 */
	void onAddItemControlCreate(ItemControl itemControl);

	void onAddItemControlError();

	void onAddCommand(Command command);

	/**
	 * EditCommandFragment calls this on save, instead of onSaveCommand, when its create argument
	 * is true.
	 */
	void onAddCommandCreate(Command command);

	void onAddCommandError();	
	
	void onAskForCommandType();
	void onAskForItemControlType();

}
