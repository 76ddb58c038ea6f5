/*
 * Carries the outcome of executing a command: a status, an optional error code and method name,
 * and separate texts for display and for speech. getDisplayMessage() and getSpeakableMessage()
 * combine the status with localized resource strings to produce what is shown or spoken.
 */
package com.belvelor.control.commands;

import android.app.Application;

import com.belvelor.control.commonlib.R;

public class CommandResult  {

	public CommandResult(CommandStatus status) {
		this.status = status;
	}

	public CommandStatus status = CommandStatus.NOTSET;
	public int errorCode = -1;
	public String method = "";
	public boolean alwaysSpeakMessage = false;

	public enum CommandStatus {
		SUCCESS, NODEVICE, TIMEOUT, ERROR, NOTSET
	}

	private String message = "";
	private String speakableMessage = "";

	/**
	 * NOTSET falls through every case and yields "". For ERROR with method "switch" and message
	 * "x", the result is "switch", the error-after-method text and "x", separated by spaces.
	 */
	public String getDisplayMessage(Application app) {

		String message = "";

		switch (status) {
		case SUCCESS:
			message = this.message;
			break;
		case NODEVICE:
			message = this.method
					+ " "
					+ app.getResources().getString(R.string.command_nodevice);
			break;
		case TIMEOUT:
			message = this.method
					+ " "
					+ app.getResources().getString(
							R.string.command_timeout_after_method);
			break;
		case ERROR:
			if (!this.method.isEmpty()) {
				message = this.method
						+ " "
						+ app.getResources().getString(
								R.string.command_error_after_method);
			} else {
				message = app.getResources().getString(
						R.string.command_error);
			}

			// The literal "Internal Server Error" message is suppressed so only the generic error
			// text remains.
			if (!"Internal Server Error".equals(this.message)) {
				message += " " + this.message;
			}
			
			break;
		}

		return message;
	}

	public String getSpeakableMessage(Application app) {

		String message = "";

		// TIMEOUT always speaks the timeout text. ERROR speaks its own message unless it is
		// "Internal Server Error", in which case it falls into default. SUCCESS, NODEVICE and
		// NOTSET speak only when alwaysSpeakMessage is set.
		switch (status) {
		case TIMEOUT:
			message = app.getResources().getString(R.string.command_timeout);
			break;
		case ERROR:
			if (!"Internal Server Error".equals(this.speakableMessage)) {
				message = this.speakableMessage;
				break;
			}
		default:
			if (this.alwaysSpeakMessage) {
				message = this.speakableMessage;
			}
			break;
		}

		return message;
	}

	public boolean isSpeakableMessageValid(Application app) {
		String message = getSpeakableMessage(app);
		return message != null && !message.isEmpty();
	}

	/**
	 * Only SUCCESS counts as successful.
	 */
	public boolean isSuccessful() {
		boolean result = false;

		switch (status) {
		case SUCCESS:
			result = true;
		}

		return result;
	}

	/**
	 * Uses the same text for display and speech.
	 */
	public void setMessages(String message) {
		this.message = message;
		this.speakableMessage = message;
	}

	public void setMessages(String message, String speakableMessage) {
		this.message = message;
		this.speakableMessage = speakableMessage;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}

	public void setSpeakableMessage(String speakableMessage) {
		this.speakableMessage = speakableMessage;
	}
	
	public String getMessage() {
		return message;
	}
}
