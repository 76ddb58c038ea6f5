/*
 * Replies with a fixed spoken response and does nothing else: execute() returns null, getPrompt()
 * always returns the response whatever the repeat setting is, and the dialog always ends
 * afterwards.
 */
package com.belvelor.control.commands;

import com.belvelor.control.IContext;

public class ExecutableTalkCommand extends ExecutableCommand {

	public ExecutableTalkCommand(int score, IContext context, Command command, String response, String fullCommand) {
		super(score, context, command, "", "", response, fullCommand);
	}

	public CommandResult execute() {
		return null;
	}

	 public String getPrompt() {
		 return mResponse;
	 }

	@Override
	public boolean dialogMustBeTerminatedAfter() {
		return true;
	}
	 
	
}
