/*
 * Runs one recognition pass for a phrase from a wearable and reports the outcome as a
 * notification. startDialog sets the state to running, hands the phrase to the app's command
 * processor, optionally replies through WearableCommunicator and ends in idle. Listeners therefore
 * see running and then idle on every call.
 */
package com.belvelor.control.wearable;

import android.util.Log;

import com.belvelor.control.R;
import com.belvelor.control.Talk2HUEApplication;
import com.belvelor.control.commands.ExecutableCommand;

import java.util.ArrayList;
import java.util.List;

public class WearableSpeechDialog {
	public enum WSD_STATE
	{
		WSD_STATE_IDLE,
		WSD_STATE_RUNNING,
	}
	
	public interface SpeechDialogListener {
		public void stateChanged(WSD_STATE state);
	}

	/**
	 * Each constructor call sets this, so the latest instance wins. getInstance returns null until
	 * one is built.
	 */
	public static WearableSpeechDialog mInstance = null;	
	
	WSD_STATE mCurrentState = WSD_STATE.WSD_STATE_IDLE;
	WearableCommunicator mCommunicator = null;
	
	private Talk2HUEApplication mApp = null;
	
	private List<SpeechDialogListener> mListeners =
    		new ArrayList<WearableSpeechDialog.SpeechDialogListener>();
	
	public WearableSpeechDialog(Talk2HUEApplication app)
	{
		mApp = app;
		mCommunicator = new WearableCommunicator(mApp);
		
		mInstance = this;
	}
	
	public void addListener( SpeechDialogListener toAdd) {
		mListeners.add(toAdd);
	}
	
	/**
	 * The switch does nothing. Listeners are called synchronously, in registration order, after
	 * the state is stored, and a listener added twice is notified twice.
	 */
	private void setState(WSD_STATE state)
	{
		switch (state)
		{
		case WSD_STATE_IDLE:
			break;
		case WSD_STATE_RUNNING:
			break;
		}
		
		mCurrentState = state;
		
      	// notify all the listeners
    	for (SpeechDialogListener hl : mListeners)
    		hl.stateChanged(state);
	}
	
	public WSD_STATE getState()
	{
		return mCurrentState;
	}
	
    public static WearableSpeechDialog getInstance()
	{
		return mInstance;
	}
    
    public void startDialog(String initialCommand, boolean instaClose)
    {
		setState(WSD_STATE.WSD_STATE_RUNNING);

		ExecutableCommand event =
				mApp.getCommandProcessor()
					.sendCommand(initialCommand);
		
		// A non-null command means the processor recognized the phrase. The notification then
		// shows its prompt plus the swipe text.
		if (event != null) {
			Log.d(getClass().getName(), "Initial command recognized.");
			if (instaClose)
			{
				mCommunicator.sendDemand(
						event.getPrompt() + " " + mApp.getResources().getString(R.string.sc_wear_swipe_done),
						mApp.getResources().getString(R.string.sc_wear_swipe_new));
			}
			endDialog();
		}
		else
		{
			Log.d(getClass().getName(), "Initial command not recognized.");
			
			String message = initialCommand + " " +
					mApp.getResources().getString(R.string.sc_not_understood);

			// Without instaClose nothing is sent to the wearable, though the dialog still ends.
			if (instaClose)
			{
				mCommunicator.sendDemand(
						message + " " + mApp.getResources().getString(R.string.sc_not_understood_end) +
						" " + mApp.getResources().getString(R.string.sc_wear_swipe_retry),
						mApp.getResources().getString(R.string.sc_wear_swipe_new));
			}			
			endDialog();
		}
    }
    
	public void endDialog()
	{
		setState(WSD_STATE.WSD_STATE_IDLE);			
		Log.d(getClass().getSimpleName(), "Speech dialog finished");
	}
}
