/*
 * Relays a phrase sent from a wearable to the app's speech handling. A message on the start path
 * has its bytes decoded with the platform charset and stored, lower-cased, as the speech dialog
 * parameter. If the app's static context is absent the app is launched; otherwise a POST goes to
 * the local TCP listener port.
 */
package com.belvelor.control.wearable;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.philips.lighting.quickstart.PHHomeActivity;
import com.belvelor.control.Context;
import com.belvelor.control.TalkActivity;
import com.belvelor.control.activation.RESTCallBackgroundTask;
import com.belvelor.control.activation.TCPListenService;
import com.belvelor.control.speech.SpeechDialog;

import java.net.MalformedURLException;
import java.net.URL;

public class WearService extends WearableListenerService {
	public static final String START_ACTIVITY_PATH = "/start/SpeechActivity";
	
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
    	
        Log.d(getClass().getSimpleName(), "Received event");

        // Messages on any other path are ignored.
        if (messageEvent.getPath().equals(START_ACTIVITY_PATH) ) {
        	byte[] b = messageEvent.getData();
            String command = new String(b);
            
        	
			Log.d( getClass().getSimpleName(), "Calling speech by TCP" );
			
			URL url = null;
			String local_host = "localhost";
			int port = TCPListenService.SERVERPORT;
			
			try {
				url = new URL("http://" + local_host + ":" + port);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}

			if (url != null) {
				Log.d( getClass().getSimpleName(), "Start TCP background task." );

				// The command is stored before either branch runs, so it is in place whichever
				// route picks it up.
				TalkActivity.setSpeechDialogParam(
						command.toLowerCase(),	// command
						true,
						SpeechDialog.SD_TYPE.SD_TYPE_LONG);
				
				
				if (Context.getStaticContext() == null
						|| Context.getStaticContext().getApp() == null) {
					// the app is not running yet, so start it from this service
					Intent homeActivity = new Intent(this, PHHomeActivity.class);					
					// Starting an activity from a service context needs NEW_TASK, since there is
					// no calling task.
					homeActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(homeActivity);
				}
				else {				
					new RESTCallBackgroundTask("", "", "", "POST").execute(url);
				}
			}
        }
    }
}
