/*
 * Note that becomes relevant when the continuous speech service is absent or inactive and the
 * notification beeps are either muted or at a low volume. Clicking it unmutes the beeps and raises
 * a low volume by a third of the maximum.
 */
package com.belvelor.control.customer;

import android.util.Log;

import com.belvelor.control.IContext;
import com.belvelor.control.R;
import com.belvelor.control.Talk2HUEApplication;
import com.belvelor.control.speech.continuous.BeepHandlerService;
import com.belvelor.control.speech.continuous.ISpeechContinuous;

/**
 * 
 *         Note indicating that the notification beeps are muted.
 */
public class MuteNote extends Note {

	/** TAG. */
	public static final String TAG = "MuteNote";
	
	/**
	 * Instantiates a new mute note.
	 *
	 * @param context the context
	 */
	public MuteNote(IContext context) {
		super(context, "mute_note", R.string.note_mute);
	}

	@Override
	public boolean isRelevant() {
		boolean ret = false;
		Talk2HUEApplication app = (Talk2HUEApplication)mContext.getApp();
		// A missing service counts the same as an inactive one; while the service is in any other
		// state the note is never relevant.
		if (app.getContinuousService() == null || 
				app.getContinuousService().getCurrentState() == ISpeechContinuous.SCS_STATE.SCS_STATE_INACTIVE) {
			// Muting is checked first, so when both conditions hold only the mute is logged;
			// either one alone makes the note relevant.
			if (BeepHandlerService.isBeepMuted()) {
				Log.d(TAG, "Music is muted");
				ret = true;
			}
			else if (BeepHandlerService.isVolumeLow()) {
				Log.d(TAG, "Music volume is low");
				ret = true;
			}
		}
		return ret;
	}
	
	@Override
	public void onClick() {
		if (BeepHandlerService.isBeepMuted()) {
			BeepHandlerService.muteBeep(false);
		}
		
		// Raise a low volume by a third of the maximum, capped at the maximum
		if (BeepHandlerService.isVolumeLow()) {
			int currentVolume = BeepHandlerService.getVolume();
			int maxVolume = BeepHandlerService.getMaxVolume();
			Log.d(TAG, "Current volume is " + currentVolume + ". Max volume: " + maxVolume);
			// Integer division: with current 2 and maximum 15, this gives 2 + 5 = 7; with current
			// 12 it gives 17, which is capped to 15. A maximum of 7 adds only 2.
			int newVolume = currentVolume + maxVolume / 3;
			if (newVolume > maxVolume) {
				newVolume = maxVolume;
			}
			Log.d(TAG, "Setting volume to " + newVolume + ". Max volume: " + maxVolume);
			BeepHandlerService.setVolume(newVolume);
		}
	}

}
