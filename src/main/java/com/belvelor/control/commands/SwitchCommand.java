/*
 * Recognizes on and off voice commands. The base Command match must first accept the keywords. The
 * text is then searched for an off word, and otherwise for an on word. Either one yields a switch
 * command scored one above the base match. The on and off word lists are static and shared by all
 * instances, and each constructor call adds its resource strings to them.
 */
package com.belvelor.control.commands;

import android.util.Log;

import com.belvelor.control.IContext;
import com.belvelor.control.commonlib.R;
import com.belvelor.control.speech.KeyWord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SwitchCommand extends Command {
	/**
	 * Because the lists are static, getSpeakableCommands reads their first synonym, so it relies
	 * on at least one instance having been constructed.
	 */
	public static KeyWord ON_STRINGS = new KeyWord();
	public static KeyWord OFF_STRINGS = new KeyWord();

	public SwitchCommand(IContext context, String name, String itemControlId, String response) {
		super(context, name, itemControlId, response);
		ON_STRINGS.addSynonym(fContext.getApp().getResources().getString(R.string.sc_on));
		ON_STRINGS.addSynonym(fContext.getApp().getResources().getString(R.string.sc_on_syn1));
		ON_STRINGS.addSynonym(fContext.getApp().getResources().getString(R.string.sc_on_syn2));
		ON_STRINGS.addSynonym(fContext.getApp().getResources().getString(R.string.sc_on_syn3));
		
		OFF_STRINGS.addSynonym(fContext.getApp().getResources().getString(R.string.sc_off));
		OFF_STRINGS.addSynonym(fContext.getApp().getResources().getString(R.string.sc_off_syn1));
		OFF_STRINGS.addSynonym(fContext.getApp().getResources().getString(R.string.sc_off_syn2));
	}

	@Override
	public ExecutableCommand match(String fullCommand) {
		boolean isMatch = true;
		
		// Checks whether all keywords are matched;
		ExecutableCommand baseCommand = super.match(fullCommand);
		// A null base match means some keyword was missing.
		if (baseCommand == null) {
			isMatch = false;
		}

		if (isMatch) {
			int score = baseCommand.getScore();
			// Although we found the command there is no way to just execute it.
			// Search whether "on" or "off" are in the command string.
			if (OFF_STRINGS.matchedInText(fullCommand, true)) {
				Log.d(getClass().getSimpleName(), "Matched off value in : " + fullCommand + " Calling command " + fItemControlId);
				// A base score of 3 becomes 4, one more than a plain keyword match.
				return new ExecutableSwitchCommand(score+1, fContext, this, fItemControlId, "", false, mResponse, fullCommand);
			} else if (ON_STRINGS.matchedInText(fullCommand, true)) {
				Log.d(getClass().getSimpleName(), "Matched on value in : " + fullCommand + " Calling command " + fItemControlId);
				return new ExecutableSwitchCommand(score+1, fContext, this, fItemControlId, "", true, mResponse, fullCommand);
			}
			// When the keywords are found but there is no on or off word, the method falls through
			// and returns null, the same as no match.
			Log.d("SwitchCommand", "Matched keyword but did not find on or off in " + fullCommand);
		} else {
			return null;
		}
		return null;
	}

	@Override
	public List<String> getSpeakableCommands() {
		List<String> list = new ArrayList<String>();
		// Join the first synonym of every keyword of the command
		String base = new String();
		Iterator<KeyWord> it = fKeyWords.iterator();
		while (it.hasNext()) {
			KeyWord keyWord = it.next();  
			if (keyWord.getSynonyms().size() > 0) {
				base += keyWord.getSynonymsWithCase().get(0) + " ";
			}
		}
		// Each spoken form is the keyword phrase followed by the first on or off word. The base
		// already ends in a space, so two spaces separate them.
		list.add(base + " " + ON_STRINGS.getSynonyms().get(0));
		list.add(base + " " + OFF_STRINGS.getSynonyms().get(0));
		return list;
	}
}
