/*
 * Runs the second coaching screen, which teaches continuous listening. The start button switches
 * the application's continuous speech service on and registers this object with SpeechDialog as a
 * creation listener. Each speech dialog created afterwards gets this object added as its listener
 * in onDialogCreated, and a recognized command then speaks a confirmation and schedules
 * coachingDone half a second later. The coaching also ends when the screen is closed, and a
 * two-minute timeout reports an error unless mCoachingDone was set first. coachingDone switches
 * the service off, removes both listener registrations and sets that flag.
 */
package com.belvelor.control.customer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;

import com.belvelor.control.R;
import com.belvelor.control.Talk2HUEApplication;
import com.belvelor.control.TalkActivity;
import com.belvelor.control.speech.SpeechDialog;
import com.belvelor.control.speech.continuous.ISpeechContinuous;

public class CoachingContinuous  implements SpeechDialog.SpeechDialogListener, SpeechDialog.SpeechDialogCreationListener{
	
	/** The tag. */
	public static final String TAG = "CoachingContinuous";
	
	/** The m activity. */
	private TalkActivity mActivity;
	
	/**
	 * Supplies the continuous speech service whose state the buttons, the timeout and coachingDone
	 * change.
	 */
	private Talk2HUEApplication mApp;	
	
	/**
	 * Set only by coachingDone and read by the timeout runnable, so a coaching that already
	 * finished shows no error.
	 */
	boolean mCoachingDone = false;
	
	// Speech dialog
	private SpeechDialog mCurrentDialog = null;
	/**
	 * Created on the start press or on the first successful command, on the thread that runs these
	 * callbacks; both the timeout and the delayed coachingDone are posted to it.
	 */
	private Handler mCurrentHandler = null;

	/**
	 * Instantiates the continuous coaching.
	 *
	 * @param app the application
	 * @param act the act
	 */
	public CoachingContinuous(Talk2HUEApplication app, TalkActivity act) {
		mApp = app;
		mActivity = act;
	}
	
	/**
	 * On coach mark.
	 */
	public void onCoachMark(final Dialog previousDialog) {
		Log.d(TAG, "Show continuous coaching");
		final Dialog dialog  = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);	
		dialog.setContentView(R.layout.coach_mark_continuous);
		dialog.show();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface arg0) {
				// Closed by "next" or by the back key: either way the coaching ends here.
				coachingDone();
			}
		});
		ImageButton btn = (ImageButton) dialog.findViewById(R.id.coaching_speak_button);
		btn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Pressing the speak button on this screen only shows a toast and starts nothing.
				mActivity.showToast(mActivity.getResources().getString(R.string.coaching_cont_wrong_button_pressed));
			}
		});
		Button btn_start = (Button) dialog.findViewById(R.id.coaching_btn_Cont);
		btn_start.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only an inactive service starts a run; in any other state the pressed-twice
				// toast appears instead, so repeated presses add no further timeouts or
				// registrations.
				if(mApp.getContinuousService().getCurrentState() == ISpeechContinuous.SCS_STATE.SCS_STATE_INACTIVE) {
					mActivity.showToast(mActivity.getResources().getString(R.string.coaching_cont_button_pressed));					
					// From here on every SpeechDialog created is passed to onDialogCreated, which
					// is how recognized commands reach this object.
					SpeechDialog.addCreationListener(CoachingContinuous.this);
					mCurrentHandler = new Handler();
					// if within two minutes nothing was recognized, something is wrong
					mCurrentHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Log.d(TAG, "Coaching continuous handler terminated");
							// The runnable is never removed, so it always runs at 120000 ms; once
							// coachingDone has run it does nothing.
							if(!mCoachingDone) {
								mActivity.showToast(mActivity.getResources().getString(R.string.coaching_continuous_error));
								mApp.getContinuousService().setState(ISpeechContinuous.SCS_STATE.SCS_STATE_INACTIVE);
							}
						}
					}, 120000L);
					if(mApp.getContinuousService().getCurrentState() == ISpeechContinuous.SCS_STATE.SCS_STATE_INACTIVE) {
						Log.d("TalkActivity", "Starting continuous speech service.");
						mApp.getContinuousService().setState(ISpeechContinuous.SCS_STATE.SCS_STATE_ACTIVE_AND_RUNNING);
					}
					else {
						Log.d("TalkActivity", "Stopping continuous speech service.");
						mApp.getContinuousService().setState(ISpeechContinuous.SCS_STATE.SCS_STATE_INACTIVE);
					}
				    // Lets the activity refresh its continuous-speech icon to match the state just
				    // set.
				    mActivity.checkSpeakContinuousIconState();							
				}
				else {
					mActivity.showToast(mActivity.getResources().getString(R.string.coaching_cont_button_pressed_twice)); 
				}
			}
		});	
		Button btn_next = (Button) dialog.findViewById(R.id.button_next);
		btn_next.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				// Closes this screen and the first coaching screen together; the first screen's
				// dismiss listener then removes Coaching from the speech dialog.
				dialog.dismiss();
				previousDialog.dismiss();
				coachingDone();
			}
		});
	}

	@Override
	public void stateChanged(SpeechDialog.SD_STATE state) {
	}

	@Override
	public void onDialogSuccessfulCommand() {
		Log.d(TAG, "Coaching successful.");
		// mCurrentDialog is set only by onDialogCreated, so without a created dialog the spoken
		// confirmation is skipped but coaching still ends.
		if (mCurrentDialog != null) {
			mCurrentDialog.getActivity().speak(mActivity.getResources().getString(R.string.coaching_continuous_success), true);
		}
		// Reuses the timeout handler when the start button created one; otherwise a handler is
		// created here.
		if (mCurrentHandler == null) {
			mCurrentHandler = new Handler();
		}
		// coachingDone, which turns the service off, runs 500 ms after the confirmation is
		// requested rather than at once.
		mCurrentHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				coachingDone();
				}
			}, 500L);
	}
	
	/**
	 * The coaching was done.
	 */
	private void coachingDone() {
		// Stop the continuous service
		mApp.getContinuousService().setState(ISpeechContinuous.SCS_STATE.SCS_STATE_INACTIVE);
		// Null when no speech dialog was created during coaching, in which case there is no
		// listener to remove.
		if (mCurrentDialog != null) {
			mCurrentDialog.removeListener(CoachingContinuous.this);
		}
		// Stops further speech dialogs from being passed to onDialogCreated.
		SpeechDialog.removeCreationListener(CoachingContinuous.this);
		mCoachingDone = true;	
	}

	@Override
	public void onNoUserInput() {
		
	}

	@Override
	public void onDialogCreated(SpeechDialog dialog) {
		// Each new dialog replaces the stored reference, and adding this object as its listener
		// makes onDialogSuccessfulCommand fire for the commands it recognizes.
		mCurrentDialog = dialog;
		dialog.addListener(CoachingContinuous.this);
	}
	

}
