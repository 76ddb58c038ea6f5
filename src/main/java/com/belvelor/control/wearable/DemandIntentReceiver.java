package com.belvelor.control.wearable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;
import android.util.Log;

import com.belvelor.control.Talk2HUEApplication;

/**
 * Receives the voice reply spoken on the watch (the action of WearableCommunicator's
 * notification) and runs it as a new command through the wearable speech dialog.
 */
public class DemandIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (WearableCommunicator.ACTION_DEMAND.equals(intent.getAction())) {
			Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
			// Null when the action was selected without a spoken reply.
			if (remoteInput != null) {
				CharSequence reply = remoteInput.getCharSequence(WearableCommunicator.EXTRA_VOICE_REPLY);
				if (reply != null) {
					Log.d(getClass().getSimpleName(), "Voice reply: " + reply);
					// instaClose true answers on the watch again, as for the first command.
					((Talk2HUEApplication) context.getApplicationContext())
							.getWearableSpeechDialog().startDialog(reply.toString(), true);
				}
			}
		}
	}
}
