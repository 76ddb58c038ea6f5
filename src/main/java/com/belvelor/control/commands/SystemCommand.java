/*
 * Recognises built-in voice commands by testing spoken text against five keyword sets (abort, list
 * commands, timer, time, date), which the constructor loads from string resources. match walks the
 * sets in a fixed priority order and wraps the first hit in an ExecutableSystemCommand tagged with
 * the matching ESC_Type, or returns null when no set hits. getSpeakableCommands offers one phrase
 * each from the time and help sets.
 */
package com.belvelor.control.commands;

import android.util.Log;

import com.belvelor.control.IContext;
import com.belvelor.control.commonlib.R;
import com.belvelor.control.speech.KeyWord;

import java.util.ArrayList;
import java.util.List;

/**
 * Built in system commands
 *
 */
public class SystemCommand extends Command
{
	/**
	 * Each KeyWord holds the synonyms for one command type; they are filled once in the
	 * constructor and only read afterwards.
	 */
	KeyWord fAbortStrings = new KeyWord();
	KeyWord fListCommandsStrings = new KeyWord();
	KeyWord fTimeCommandStrings = new KeyWord();
	KeyWord fDateCommandStrings = new KeyWord();
	KeyWord fTimerCommandStrings = new KeyWord();
	
	public SystemCommand(IContext context, String aName, String aResponse) 
	{
		// Passes an empty string as the third base argument; match below is overridden and never
		// calls the base match, so recognition rests only on these keyword sets.
		super(context, aName, "", aResponse);
		
		// Every synonym is looked up through the application's resources, so the recognised words
		// follow the resource strings rather than fixed text.
		fAbortStrings.addSynonym(fContext.getApp().getResources().getString(R.string.sc_abort));
		fAbortStrings.addSynonym(fContext.getApp().getResources().getString(R.string.sc_abort_syn1));
		fAbortStrings.addSynonym(fContext.getApp().getResources().getString(R.string.sc_abort_syn2));
		fAbortStrings.addSynonym(fContext.getApp().getResources().getString(R.string.sc_abort_syn3));
		fAbortStrings.addSynonym(fContext.getApp().getResources().getString(R.string.sc_abort_syn4));
		fAbortStrings.addSynonym(fContext.getApp().getResources().getString(R.string.sc_abort_syn5));
		
		fListCommandsStrings.addSynonym(fContext.getApp().getResources().getString(R.string.sc_help));
		fListCommandsStrings.addSynonym(fContext.getApp().getResources().getString(R.string.sc_help_syn1));
		fListCommandsStrings.addSynonym(fContext.getApp().getResources().getString(R.string.sc_help_syn2));
		
		fTimeCommandStrings.addSynonym(fContext.getApp().getResources().getString(R.string.sc_time));
		fTimeCommandStrings.addSynonym(fContext.getApp().getResources().getString(R.string.sc_time_syn1));
		fTimeCommandStrings.addSynonym(fContext.getApp().getResources().getString(R.string.sc_time_syn2));
		
		fDateCommandStrings.addSynonym(fContext.getApp().getResources().getString(R.string.sc_date));
		fDateCommandStrings.addSynonym(fContext.getApp().getResources().getString(R.string.sc_date_syn1));
		
		fTimerCommandStrings.addSynonym(fContext.getApp().getResources().getString(R.string.sc_timer));
		fTimerCommandStrings.addSynonym(fContext.getApp().getResources().getString(R.string.sc_timer_syn1));
	}

	@Override
	public ExecutableCommand match(String aFullCommand) 
	{
		ExecutableCommand result = null;
		
		// Abort is checked first, so text that also contains, say, a help synonym still yields an
		// abort command; at most one command is built.
		if (fAbortStrings.matchedInText(aFullCommand))
		{
			Log.d(this.getClass().getSimpleName(), "Matched abort value in : " + aFullCommand);
			// Every system command gets a fixed score of 1 and receives the full spoken text along
			// with this command's response.
			result = new ExecutableSystemCommand(1, fContext, this, ExecutableSystemCommand.ESC_Type.ESCT_ABORT, aFullCommand, mResponse, aFullCommand);
		}
		else if (fListCommandsStrings.matchedInText(aFullCommand))
		{
			Log.d(this.getClass().getSimpleName(), "Matched list commands value in : " + aFullCommand);
			result = new ExecutableSystemCommand(1, fContext, this, ExecutableSystemCommand.ESC_Type.ESCT_LISTCOMMANDS, aFullCommand, mResponse, aFullCommand);
		}
		else if (fTimerCommandStrings.matchedInText(aFullCommand))
		{
			// Timer sits ahead of time in the chain, so text matching synonyms from both sets is
			// classified as a timer command.
			Log.d(this.getClass().getSimpleName(), "Matched timer commands value in : " + aFullCommand);
			result = new ExecutableSystemCommand(1, fContext, this, ExecutableSystemCommand.ESC_Type.ESCT_TIMER, aFullCommand, mResponse, aFullCommand);
		}
		else if (fTimeCommandStrings.matchedInText(aFullCommand))
		{
			Log.d(this.getClass().getSimpleName(), "Matched time commands value in : " + aFullCommand);
			result = new ExecutableSystemCommand(1, fContext, this, ExecutableSystemCommand.ESC_Type.ESCT_TIME, aFullCommand, mResponse, aFullCommand);
		}
		else if (fDateCommandStrings.matchedInText(aFullCommand))
		{
			Log.d(this.getClass().getSimpleName(), "Matched date commands value in : " + aFullCommand);
			result = new ExecutableSystemCommand(1, fContext, this, ExecutableSystemCommand.ESC_Type.ESCT_DATE, aFullCommand, mResponse, aFullCommand);
		}
		
		// Null tells the caller that none of the five keyword sets matched.
		return result;
	}
	
	@Override
	public List<String> getSpeakableCommands() 
	{
		List<String> result = new ArrayList<String>();
		// Takes index 0 of each synonym list, which needs the constructor to have added at least
		// one synonym; only time and help are offered, so the list always has exactly two entries.
		result.add(fTimeCommandStrings.getSynonymsWithCase().get(0));
		result.add(fListCommandsStrings.getSynonymsWithCase().get(0));
		
		return result;
	}
}
