/*
 * Matches spoken text against the command's keywords and sends whatever text is left, lowercased,
 * as a parameter to the item control. Each keyword needs at least one of its synonyms in the text.
 * Every synonym found raises the score by one. If too little text remains, it answers with a
 * prompt naming the command and asking for a parameter.
 */
package com.belvelor.control.commands;

import com.belvelor.control.IContext;
import com.belvelor.control.commonlib.R;
import com.belvelor.control.speech.KeyWord;

import java.util.Iterator;

public class StringCommand extends Command {
    public StringCommand(IContext context, String name, String itemControlId,
			String response) {
		super(context, name, itemControlId, response);
	}

	@Override
	public ExecutableCommand match(String fullCommand) {
		boolean isMatch = true;
		
		String param = fullCommand.toLowerCase();
		int score = 0;
		for (KeyWord keyWord : fKeyWords) {
			boolean foundAnyStringOfKeyWord = false;
			for (String synonym : keyWord.getSynonyms()) {
				if (synonym == null) {
					System.out.println("Synonym was null in command " + fName);
					continue;
				}
				// There is no break after a hit, so a keyword matched by two synonyms adds 2 and
				// removes both from the parameter.
				if (fullCommand.contains(synonym)) {
					foundAnyStringOfKeyWord = true;
					// Add additional score per match
					score++;
					
					// We can directly remove the string
					param = param.replace(synonym, "");
				} 
			}
			if (!foundAnyStringOfKeyWord) {
				isMatch = false;
			}
		}
		// With no keywords at all the loop never runs, so any text matches and the whole
		// lowercased text becomes the parameter.
		if (isMatch) {
			// With keyword "say", the text "say hello" leaves " hello", which is trimmed to
			// "hello" with score 1. The text "say" alone leaves "" and gets the prompt.
			if (param.length() > 1) {
				while ((param.length() > 1) && param.startsWith(" ")) {
					param = param.substring(1);
				}
				
				return new ExecutableStringCommand(score, fContext, this, 
						fItemControlId, param, mResponse, param);
			} else {
				// We were given no parameter to our text command. In this case
				// we speak a prompt like "Please for text deliver a parameter"
				String prompt = "";
				Iterator<KeyWord> it = fKeyWords.iterator();
				while (it.hasNext()) {
					KeyWord keyWord = it.next();  
					if (keyWord.getSynonyms().size() > 0) {
						prompt += keyWord.getSynonymsWithCase().get(0) + " ";
					}
				}
				// The command's name is spoken back only when repeating commands is turned on.
				String errorPrompt = fContext.getDialogPromptsManager().getRepeatCommand() ? prompt + "! " : "";
				errorPrompt += fContext.getApp().getResources().getString(R.string.command_no_param);
				return new ExecutableCommand(score, fContext, null, "", "", errorPrompt, param);
			}
		} else {
			return null;
		}
	}
}
