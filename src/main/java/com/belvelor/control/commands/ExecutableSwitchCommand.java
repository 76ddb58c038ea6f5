/*
 * Executes an on/off command: the stored flag decides whether the item control's on or off action
 * runs, and the fallback prompt appends the localized on or off word to the keyword words.
 */
package com.belvelor.control.commands;

import android.util.Log;

import com.belvelor.control.IContext;
import com.belvelor.control.commonlib.R;
import com.belvelor.control.itemcontrols.SwitchItemControl;
import com.belvelor.control.speech.KeyWord;

public class ExecutableSwitchCommand extends ExecutableCommand {

	/**
	 * Set once by the constructor; true selects executeOn(), false executeOff().
	 */
	boolean fOn = false;

	ExecutableSwitchCommand(int score, IContext context, Command command, String itemCommand,
			String data, boolean on, String response, String fullCommand) {
		super(score, context, command, itemCommand, data, response, fullCommand);
		fOn = on;
	}

	public boolean getOn() {
		return fOn;
	}

	/**
	 * When the control is missing or not a SwitchItemControl nothing runs, and the stored result
	 * is returned, which stays null unless execute() succeeded before.
	 */
	public CommandResult execute() {
		if (fItemControl != null) {
			if (fItemControl instanceof SwitchItemControl) {
				SwitchItemControl switchItemControl = (SwitchItemControl) fItemControl;
				if (fOn) {
					mCommandResult = switchItemControl.executeOn();
				} else {
					mCommandResult = switchItemControl.executeOff();
				}
			} else {
				Log.e(getClass().getName(), "ItemControl is not switchable.");
			}
		}

		return mCommandResult;
	}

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
	
			// The keyword loop already ends with a space, so this adds a second one: "Light  on".
			if (fOn) {
				speakableResult += " "
						+ fContext.getApp().getResources()
								.getString(R.string.sc_on);
			} else {
				speakableResult += " "
						+ fContext.getApp().getResources()
								.getString(R.string.sc_off);
			}
	
			result = speakableResult;
	
			// When repeating is disabled the whole built text is discarded and "" is returned.
			if (fContext.getDialogPromptsManager().getRepeatCommand()) {
				result += " ";
			}
			else {
				result = "";
			}
		}

		return result;
	}
}
