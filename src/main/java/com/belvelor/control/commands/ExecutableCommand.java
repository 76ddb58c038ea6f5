/*
 * Wraps a matched Command together with the item control it targets, the match score and the
 * spoken sentence, and runs it. execute() hands the sentence to the item control and keeps the
 * result for getCommandResult(). getPrompt() decides what to say back, and providesResponse() and
 * dialogMustBeTerminatedAfter() both depend on whether a fixed response is set. Subclasses
 * override execute() and getPrompt() for other command kinds.
 */
package com.belvelor.control.commands;

import android.util.Log;

import com.belvelor.control.IContext;
import com.belvelor.control.itemcontrols.ItemControl;
import com.belvelor.control.speech.KeyWord;

public class ExecutableCommand {

	ItemControl fItemControl = null;
	Command fCommand = null;
	IContext fContext = null;
	String mResponse = "";
	String fData = "";
	int mScore = 0;
	String mFullCommand = "";
	CommandResult mCommandResult = null;
	String fPrompt = "";

	public static String TAG = "ExecutableCommand";

	/**
	 * The item control is looked up by id in the context's map; data is stored but not used by
	 * this base class.
	 */
	public ExecutableCommand(int score, IContext context, Command command,
			String itemControlID, String data, String response, String fullCommand) {

		fItemControl = context.getItemControls().get(
				itemControlID);

		fCommand = command;
		fContext = context;
		mResponse = response;

		// System commands pass an empty id and never have an item control, so the missing-control
		// error is logged only for other kinds.
		if (!(this instanceof ExecutableSystemCommand)) {
			if (fItemControl == null) {
				Log.e(getClass().getName(), "ItemCommand " + itemControlID
						+ " not found.");
			}
		}

		fData = data;
		mScore = score;
		mFullCommand = fullCommand;

	}

	public Command getCommand() {
		return fCommand;
	}

	/**
	 * Returns null when no item control was found.
	 */
	public CommandResult execute() {
		if (fItemControl != null) {
			mCommandResult = fItemControl.execute(mFullCommand);
			return mCommandResult;
		}
		else {
			return null;
		}
	}
	
	public CommandResult getCommandResult() {
		return mCommandResult;
	}

	/**
	 * Priority is the fixed response, then a prompt set through setPrompt(), then the first
	 * synonym of each keyword. For keywords Light and On this gives "Light On  ", but only when
	 * repeating commands is enabled; otherwise "".
	 */
	public String getPrompt() {
		String result = "";
		
		if (mResponse != null && !mResponse.isEmpty()) {
			result = mResponse;
		}
		else if (fPrompt != null && !fPrompt.isEmpty()) {
			result = fPrompt;
		}
		else {
			String speakableResult = new String();
	
			for (KeyWord keyWord : fCommand.getKeyWords()) {
				if (keyWord.getSynonyms().size() > 0) {
					speakableResult += keyWord.getSynonymsWithCase().get(0)
							+ " ";
				}
			}
	
			result = speakableResult;

			if (fContext.getDialogPromptsManager().getRepeatCommand()) {
				result += " ";
			}
			else {
				result = "";
			}
		}

		return result;
	}

	public void setPrompt(String pPrompt) {
		fPrompt = pPrompt;
	}
	
	public boolean providesResponse() {
		if (mResponse != null && !mResponse.isEmpty()) {
			Log.d(TAG, "Has response: " + mResponse + ".");
			return true;
		}
		else {
			return false;
		}
	}
	public boolean hasResult() {
		if (fItemControl != null) {
			return fItemControl.hasResult();
		}
		else {
			return false;
		}
	}
	
	/**
	 * A non-empty fixed response ends the dialog after this command.
	 */
	public boolean dialogMustBeTerminatedAfter() {
		if (mResponse != null && !mResponse.isEmpty()) {
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public int getScore() {
		return mScore;
	}
	
}
