/*
 * Shows the first full-screen coaching screen over a TalkActivity and, while it is open, listens
 * to the activity's speech dialog so that a successfully recognized command brings up a toast. The
 * speak button forwards to the activity's normal speak handling. The next button hands this same
 * dialog to CoachingContinuous, which can dismiss it when its own screen finishes. The listener is
 * added when the screen is built and removed in the dismiss callback, so every opening is paired
 * with one removal.
 */
package com.belvelor.control.customer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.belvelor.control.R;
import com.belvelor.control.Talk2HUEApplication;
import com.belvelor.control.TalkActivity;
import com.belvelor.control.speech.SpeechDialog;

public class Coaching implements SpeechDialog.SpeechDialogListener {
	
	/** The tag. */
	public static final String TAG = "Coaching";
	
	/** The m activity. */
	private TalkActivity mActivity;
	

	/**
	 * Instantiates the coaching.
	 *
	 * @param act the act
	 */
	public Coaching(TalkActivity act) {
		mActivity = act;
	}
	
	/**
	 * On coach mark.
	 */
	public void onCoachMark() {
		Log.d(TAG, "Show coaching");
		final Dialog dialog  = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.coach_mark);
		// onDismiss fires however the dialog is closed, so removing the listener here stops toasts
		// from appearing after coaching ends.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface arg0) {
				Log.d(TAG, "Coaching dialog 1 was dismissed.");
				mActivity.getSpeechDialog().removeListener(Coaching.this);			
			}
		});
		// Added before show, so commands recognized as soon as the screen appears are already
		// reported.
		mActivity.getSpeechDialog().addListener(this);
		ImageButton btn = (ImageButton) dialog.findViewById(R.id.coaching_speak_button);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mActivity.onSpeakButton(v);
			}
		});
		Button btn_next = (Button) dialog.findViewById(R.id.button_next);
		btn_next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A fresh CoachingContinuous is made on each press; passing this dialog lets its
				// next button close both screens together.
				CoachingContinuous cc = new CoachingContinuous((Talk2HUEApplication)mActivity.getApplication(), mActivity);
				cc.onCoachMark(dialog);
			}
		});
		dialog.show();
				
		
	}

	/**
	 * Only successful commands are acted upon; state changes and missing input are ignored here.
	 */
	@Override
	public void stateChanged(SpeechDialog.SD_STATE state) {
		
	}

	@Override
	public void onNoUserInput() {
		
	}

	@Override
	public void onDialogSuccessfulCommand() {
		mActivity.showToast(mActivity.getResources().getString(R.string.coaching_successful_command), Toast.LENGTH_LONG);
	}
}
