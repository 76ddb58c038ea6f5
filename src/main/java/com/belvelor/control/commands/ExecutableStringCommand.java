/*
 * Executes a command that carries a free-text value: execute() passes the stored data together
 * with the full sentence to the item control, and the fallback prompt adds that data after the
 * keyword words.
 */
package com.belvelor.control.commands;

import com.belvelor.control.IContext;
import com.belvelor.control.speech.KeyWord;

public class ExecutableStringCommand extends ExecutableCommand {

	ExecutableStringCommand(int score, IContext context, Command command, String itemCommand,
			String data, String response, String fullCommand) {
		super(score, context, command, itemCommand, data, response, fullCommand);
	}

	public CommandResult execute() {
		if (fItemControl != null) {
			// Returns null when no item control was found.
			mCommandResult = fItemControl.executeWithParam(fData, mFullCommand);
			return mCommandResult;
		}
		else {
			return null;
		}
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
	
			// With keyword Play and data "jazz" this yields "Play jazz", plus a trailing space if
			// repeating is enabled.
			speakableResult += fData;
			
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

}
