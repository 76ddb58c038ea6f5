/*
 * Fills the generic entry list with the current configuration's commands and forwards tap, add and
 * delete to the IConfigurationEditor host, which does the editing itself.
 */
package com.belvelor.control.configuration;

import android.util.Log;

import com.belvelor.control.commands.Command;

import java.util.Collection;

/**
 * Lists the commands of the configuration being edited; rows show Command.toString, the command
 * name.
 */
public class ChooseCommandsFragment extends ChooseEntriesFragment<Command>
{
	public static final String TAG = "ChooseCommandsFragment";

	@Override
	Collection<Command> getEntries()
	{
		return mListener.getCurrentConfiguration().getParsedCommands();
	}

	@Override
	void onChoose(Command command)
	{
		mListener.onChooseCommand(command);
	}

	@Override
	void onAdd()
	{
		mListener.onAskForCommandType();
	}

	@Override
	void onDelete(Command command)
	{
		Log.d(TAG, "Deleting command: " + command.getName());
		// The base class removes the row from its adapter only after this call returns.
		mListener.onDeleteCommand(command);
	}
}
