/*
 * Runs built-in commands that act without an item control: cancelling the dialog, listing the
 * available commands, telling the time or date, and starting a countdown timer through the
 * platform alarm clock. execute() writes its spoken answer into mResult, and getPrompt() returns
 * that text, so execute() must run before the prompt is read. Only the abort type sets the flag
 * that ends the dialog.
 */
package com.belvelor.control.commands;

import android.content.Intent;
import android.provider.AlarmClock;
import android.util.Log;

import com.belvelor.control.IContext;
import com.belvelor.control.commonlib.R;
import com.belvelor.control.speech.CurrentDialogSuccessfulCommandsCounter;
import com.belvelor.control.speech.ISpeechDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExecutableSystemCommand extends ExecutableCommand {

	public enum ESC_Type {
		ESCT_ABORT, ESCT_LISTCOMMANDS, ESCT_TIME, ESCT_DATE, ESCT_TIMER
	}

	private ESC_Type mType;
	private boolean mDialogMustBeTerminated = false;
	private String mResult = "";
	private int mSuccessfulCommands = 0;
	ISpeechDialog mSpeechDialog = null;

	/**
	 * The successful-command count is captured at construction time, not when execute() runs.
	 */
	ExecutableSystemCommand(int score, IContext context, Command command, ESC_Type type,
			String data, String response, String fullCommand) {
		super(score, context, command, "", data, response, fullCommand);
		mType = type;
		
		mSuccessfulCommands = CurrentDialogSuccessfulCommandsCounter.getCounter();
	}

	public ESC_Type getType() {
		return mType;
	}

	/**
	 * Returns "" until execute() has run.
	 */
	public String getPrompt() {
		return mResult;
	}

	/**
	 * Always returns null; the outcome is reported only through getPrompt().
	 */
	public CommandResult execute() {
		SimpleDateFormat formatter;

		switch (mType) {
		case ESCT_ABORT:
			
			
			// The positive abort text is used when at least one command succeeded in the current
			// dialog before this object was built.
			if (mSuccessfulCommands > 0) {
				mResult = fContext.getApp().getResources()
						.getString(R.string.sc_abort_feedback_positive);
			} else {
				mResult = fContext.getApp().getResources()
						.getString(R.string.sc_abort_feedback_negative);
			}
			
			mDialogMustBeTerminated = true;

			break;
		case ESCT_LISTCOMMANDS:
			mResult = fContext.getApp().getResources()
					.getString(R.string.sc_help_feedback);
			
			List<Command> commandList = fContext.getConfigurationManager().getAllCommands();
			int counter;
			
			// The counter allows up to six phrases per command, but getSpeakableCommands() returns
			// one, so each command adds exactly one phrase followed by "! ".
			for (Command command : commandList) {

				List<String> speakableCommands = command.getSpeakableCommands();
				counter = 0;
				for (String speakableCommand : speakableCommands) {
					if (counter <= 5) {
						mResult += speakableCommand + "! ";
						counter++;
					}
					else
					break;
				}

			}
			mResult += " "
						+ fContext
								.getApp().getResources()
								.getString(
										R.string.sc_list_help_system_commands);
			
			
			break;
		case ESCT_TIME:
			// Twelve-hour format without an AM/PM marker, e.g. "3:07".
			formatter = new SimpleDateFormat("h:mm", fContext.getLocale());
			mResult = formatter.format(new Date());
			break;
		case ESCT_DATE:
			DateFormat df = DateFormat.getDateInstance(DateFormat.LONG,
					fContext.getLocale());
			mResult = df.format(new Date());
			Log.d(getClass().getName(), "Date: " + mResult);
			break;
		case ESCT_TIMER:

			// Each run of digits in the data starts its own timer; "5 and 10" asks for 300 and
			// then 600 seconds, and mResult keeps the text for the last one started.
			Pattern p = Pattern.compile("[0-9]+", Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(fData);

			boolean wasStarted = false;
			Log.d(getClass().getName(), "Trying to match number in: " + fData);
			for (; m.find();) {
				int minutes = Integer.valueOf(m.group());
				Log.d(getClass().getName(), "Matched number: " + minutes);

				Intent i = new Intent(AlarmClock.ACTION_SET_TIMER)
						.putExtra(AlarmClock.EXTRA_MESSAGE,
								"Alarm started by speech")
						.putExtra(AlarmClock.EXTRA_LENGTH, minutes * 60)
						.putExtra(AlarmClock.EXTRA_SKIP_UI, true)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// A timer starts only if some installed activity handles the intent; otherwise it
				// is skipped.
				if (i.resolveActivity(fContext.getApp().getPackageManager()) != null) {
					fContext.getApp().startActivity(i);
					mResult = fContext.getApp().getResources()
							.getString(R.string.sc_timer_started)
							+ minutes;
					wasStarted = true;
				}
			}

			// The not-started text replaces mResult only when no number produced a started timer.
			if (!wasStarted) {
				mResult = fContext.getApp().getResources()
						.getString(R.string.sc_timer_not_started);
			}

			Log.d(getClass().getName(), "Timer: " + mResult);
			break;
		}

		return null;
	}

	@Override
	public boolean dialogMustBeTerminatedAfter() {
		return mDialogMustBeTerminated;
	}
	
}
