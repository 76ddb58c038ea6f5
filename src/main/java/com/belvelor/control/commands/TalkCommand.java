/*
 * Reuses the base Command matching and, on a hit, turns it into an ExecutableTalkCommand with the
 * base score and this command's response; it advertises no speakable phrases.
 */
package com.belvelor.control.commands;

import com.belvelor.control.IContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Say something, unrelated to any items
 *
 */
public class TalkCommand extends Command
{
	public TalkCommand(IContext context, String aName, String aResponse) 
	{
		super(context, aName, "", aResponse);
	}

	@Override
	public ExecutableCommand match(String aCommand) 
	{
		ExecutableCommand baseCommand = super.match(aCommand);
		// No base match means null is returned.
		return baseCommand != null ? new ExecutableTalkCommand(baseCommand.getScore(), fContext, this, mResponse, aCommand) : null;
	}
	
	@Override
	public List<String> getSpeakableCommands()
	{
		ArrayList<String> result = new ArrayList<String>();
		return result;
	}
}
