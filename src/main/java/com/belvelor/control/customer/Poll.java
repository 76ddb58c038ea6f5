/*
 * Shows a feedback poll in full-screen alert dialogs. The first screen offers like, dislike or
 * dismiss. The like screen offers rating in the store or sending mail, and the dislike screen
 * offers sending mail. Dialogs and layouts live in static fields, so a button on a later screen
 * can dismiss every screen opened so far. Later screens open on top of the first instead of
 * replacing it. Rating tries the store app's market link first and falls back to the web page when
 * no activity handles it.
 */
package com.belvelor.control.customer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;

import com.belvelor.control.R;
import com.belvelor.control.util.MailHelper;

/**
 * 
 *
 * Implements a dialog to inquiry a user about the experiences with Talk.
 */

public class Poll {

	/** debug setTag. */
	public static String TAG = "Poll";		
			
	/**
	 * Static state is shared by all calls and holds the most recent dialog of each kind; each
	 * start method overwrites its pair, and nothing clears them on dismiss.
	 */
	static View mPollDialoglayout = null;
	static View mLikeDialoglayout = null;
	static View mDislikeDialoglayout = null;
	static AlertDialog mPollDialog = null;
	static AlertDialog mLikeDialog = null;
	static AlertDialog mDislikeDialog = null;
		
	
	/**
	 * Start poll.
	 *
	 * @param activity the activity
	 * @param inflater the inflater
	 */
	public static void startPoll(final Activity activity, final LayoutInflater inflater) {			
		// Inflated without a parent because the builder's setView attaches it to the dialog.
		mPollDialoglayout = inflater.inflate(R.layout.poll_1, null);
		Button btnLike = (Button) mPollDialoglayout.findViewById(R.id.poll1_like);
		btnLike.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				startPollLike(activity, inflater);					
			}
		});				
		Button btnDislike = (Button) mPollDialoglayout.findViewById(R.id.poll1_dislike);
		btnDislike.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startPollDislike(activity, inflater);
				
			}
		});
		final Button btnNoBother = (Button) mPollDialoglayout.findViewById(R.id.poll1_nobother);
        btnNoBother.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closes only the first screen.
				mPollDialog.dismiss();
			}
		});
        mPollDialog = new AlertDialog.Builder(activity).setView(mPollDialoglayout)
       			.setTitle(activity.getResources().getString(R.string.poll1_header))
       			.show();
      // setLayout is called after show, once the dialog window exists, to stretch it to the full
      // screen; the same pattern follows in the other two screens.
      mPollDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

	 }
	

	/**
	 * Start poll like.
	 *
	 * @param activity the activity
	 * @param inflater the inflater
	 */
	public static void startPollLike(final Activity activity, final LayoutInflater inflater) {									
		mLikeDialoglayout = inflater.inflate(R.layout.poll_like, null);
		Button btnRate = (Button) mLikeDialoglayout.findViewById(R.id.poll_like_rate);
		btnRate.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				// The null checks cover screens never opened, for example the dislike dialog when
				// the user went straight to like.
				showRating(activity, activity.getPackageName());
				if (mPollDialog != null) {
					mPollDialog.dismiss();
				}
				if (mLikeDialog != null) {
					mLikeDialog.dismiss();
				}
				if (mDislikeDialog != null) {
					mDislikeDialog.dismiss();
				}
			}
		});				
		Button btnMail = (Button) mLikeDialoglayout.findViewById(R.id.poll1_like_mail);
		btnMail.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				// Starts the mail but leaves all poll screens open.
				MailHelper.sendMail(activity, "feedback@mail.example", "Feedback or question",  "");					
			}
		});
		mLikeDialog = new AlertDialog.Builder(activity).setView(mLikeDialoglayout)
       			.setTitle(activity.getResources().getString(R.string.poll_like_header))
       			.show();
        mLikeDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);		
	 }			
		
	
	/**
	 * Start poll dislike.
	 *
	 * @param activity the activity
	 * @param inflater the inflater
	 */
	public static void startPollDislike(final Activity activity, final LayoutInflater inflater) {									
		mDislikeDialoglayout = inflater.inflate(R.layout.poll_dislike, null);
		Button btnSendMail = (Button) mDislikeDialoglayout.findViewById(R.id.poll1_dislike_mail);
		btnSendMail.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				// Unlike the like screen's mail button, this one adds the app name to the subject
				// and then closes every poll screen.
				MailHelper.sendMail(activity, "feedback@mail.example", "Feedback or question regarding " + activity.getResources().getString(R.string.app_name), "");					
				if (mPollDialog != null) {
					mPollDialog.dismiss();
				}
				if (mLikeDialog != null) {
					mLikeDialog.dismiss();
				}
				if (mDislikeDialog != null) {
					mDislikeDialog.dismiss();
				}
			}
		});				
		mDislikeDialog = new AlertDialog.Builder(activity).setView(mDislikeDialoglayout)
      			.setTitle(activity.getResources().getString(R.string.poll_dislike_header))
      			.show();
       mDislikeDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);		
	 }				
				
	
	/**
	 * Show rating.
	 *
	 * @param activity the activity
	 * @param packageName the package name
	 */
	public static void showRating(Activity activity, String packageName) {
		// Opens google play to rate the app
		Intent intent = new Intent(Intent.ACTION_VIEW);		
		// The market scheme targets an installed store app; if nothing handles it, the same intent
		// is retried with the https page, and if that also fails only a log line is written.
		intent.setData(Uri.parse("market://details?id=" + packageName));
		if (!startActivityChecked(activity, intent)) {
			intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName ));
		    if (!startActivityChecked(activity, intent)){
				Log.d(TAG, "Rating failed.");
		    }
		}
	}		
	
	/**
	 * Start activity checked.
	 *
	 * @param activity the activity
	 * @param in the intent
	 * @return true, if the intent was started, otherwise false.
	 */
	public static boolean startActivityChecked(Activity activity, Intent in){
		boolean started = false;
		try{
			// started stays false when no activity matches, so ActivityNotFoundException becomes a
			// false return instead of a crash.
			activity.startActivity(in);
			started = true;
		}
		catch(ActivityNotFoundException e){}
		return started;			
	}	
}
