/*
 * Launches the talk screen from either a preference fragment or an activity, and both overloads
 * run the same steps. They put the app's continuous speech service into the inactive state,
 * optionally reset the command processor, and then start TalkActivity as the root of a fresh task.
 */
package com.belvelor.control.activation;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceFragment;

import com.belvelor.control.Talk2HUEApplication;
import com.belvelor.control.TalkActivity;
import com.belvelor.control.speech.continuous.ISpeechContinuous;

public class ActivityOpenHelper {
	public static void openTalkActivity(PreferenceFragment fragment, boolean closePreviousTalkInstance)
	{
		Talk2HUEApplication app = (Talk2HUEApplication)fragment.getActivity().getApplication();
		app.getContinuousService().setState(ISpeechContinuous.SCS_STATE.SCS_STATE_INACTIVE);
		if (closePreviousTalkInstance)
		{
			app.resetCommandProcessor();
		}
		Intent intent = new Intent(app.getBaseContext(), TalkActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// NEW_TASK together with CLEAR_TASK ends every activity already in the target task, so
		// TalkActivity becomes the only screen and Back does not return to the caller.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		fragment.startActivity(intent);
	}
	
	public static void openTalkActivity(Activity activity, boolean closePreviousTalkInstance)
	{
		Talk2HUEApplication app = (Talk2HUEApplication)activity.getApplication();
		app.getContinuousService().setState(ISpeechContinuous.SCS_STATE.SCS_STATE_INACTIVE);
		if (closePreviousTalkInstance)
		{
			app.resetCommandProcessor();
		}
		Intent intent = new Intent(app.getBaseContext(), TalkActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);		
	}	
}
