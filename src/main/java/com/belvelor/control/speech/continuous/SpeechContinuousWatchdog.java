package com.belvelor.control.speech.continuous;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.belvelor.control.R;
import com.belvelor.control.Talk2HUEApplication;

import java.util.Date;

/**
 * This is the background service to check if the continuous speech service is still running.
 */
public class SpeechContinuousWatchdog extends android.app.Service {

	/**
	 * Background service that polls the continuous service every CHECK_INTERVAL ms and restarts it
	 * when it goes quiet or the network changes.
	 */
	public static String TAG = "SpeechContinuousWatchdog";
	
	Talk2HUEApplication mApp;
	
	// maximum idle time before the continuous service is restarted
	private int MAX_ALLOWED_IDLE_TIME_IN_MS = 30000; 
	private int CHECK_INTERVAL = 20000; // check every 20 seconds
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate() { 
		mApp  = (Talk2HUEApplication)getApplication();
		Log.d(this.getClass().getSimpleName(),"Speech continuous watchdog service onCreate");
		super.onCreate();
		
		mWatchdogTimer.start();
		
	}

	@Override
	public void onDestroy() {
		Log.d(this.getClass().getSimpleName(),"Speech continuous watchdog service onCreate");
		super.onDestroy();
		
		mWatchdogTimer.cancel();
	}
	/**
	 * Timer-based watchdog for catching unhandled failures in sphinx service. 
	*/
	protected CountDownTimer mWatchdogTimer = new CountDownTimer(CHECK_INTERVAL, CHECK_INTERVAL) {

	    public void onTick(long millisUntilFinished) {
		
	    	Log.d(getClass().getName(),"Watchdog Timer tick");
	    	
	    	// check if it should be activated
	    	if(mApp.getContinuousService().getCurrentState() == ISpeechContinuous.SCS_STATE.SCS_STATE_INACTIVE) {
	    		return;
	    	}
	    	
	    	// calculate time delta since last update
	    	long last_activity_delta = new Date().getTime() - mApp.getContinuousService().getLastUpdate().getTime();

	    	NetworkInfo ni = getNetworkInfo(getBaseContext());
	    	// allow continuous speech only on wifi or wimax
	    	if(ni == null) {
	    		// The error state leaves the recognizer alone. A later switch to running does not
	    		// reinitialize it.
	    		mApp.getContinuousService().setState(ISpeechContinuous.SCS_STATE.SCS_STATE_ACTIVE_AND_RUNNING_BUT_ERROR);
	    		Log.d(getClass().getName(),"No connection:");
	    	} else if(ni.getType() != ConnectivityManager.TYPE_WIFI && ni.getType() != ConnectivityManager.TYPE_WIMAX) {
	    		// After this the state is INACTIVE, so the next tick returns early and the toast
	    		// appears once.
	    		mApp.getContinuousService().setState(ISpeechContinuous.SCS_STATE.SCS_STATE_INACTIVE);
	    		Talk2HUEApplication.staticShowSafeToast(getResources().getString(R.string.continuous_cancel_on_mobile)+" ("+ni.getType()+")", Toast.LENGTH_LONG);
	    		Log.d(getClass().getName(),"No mobile connection:");
	    	} else if(last_activity_delta < MAX_ALLOWED_IDLE_TIME_IN_MS) {
		    	// activity within the allowed idle time
	    	} else {
	    		// restart the continuous service
	    		Log.d(this.getClass().getSimpleName(), "Watchdog detected idle for " + MAX_ALLOWED_IDLE_TIME_IN_MS + " ms. Restarting continuous service.");
	            // Going through INACTIVE first is needed because setState ignores a request for
	            // the current state. This forces a cancel followed by a fresh start.
	            mApp.getContinuousService().setState(ISpeechContinuous.SCS_STATE.SCS_STATE_INACTIVE);
	            mApp.getContinuousService().setState(ISpeechContinuous.SCS_STATE.SCS_STATE_ACTIVE_AND_RUNNING);
	    	}
	
	    }

	    public void onFinish() {
	    	// Restarting on finish turns the one-shot timer into a repeating check.
	    	SpeechContinuousWatchdog.this.mWatchdogTimer.start();
	    }
	};
	
	public static NetworkInfo getNetworkInfo(Context context) {
	    Object cm = context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    
	    if(cm == null) {
	    	Log.d(TAG,"ConnectivityService was null.");
	    	// Callers treat a null result as no connection.
	    	return null;
	    }
	    
	    ConnectivityManager manager = (ConnectivityManager) cm;
	    if(manager == null) {
	    	Log.d(TAG,"ConnectivityService could not be casted.");
	    	return null;
	    }
	    
	    return manager.getActiveNetworkInfo();
	}

	/**
	 * If the user is currently connected to the internet.
	 */
	public static boolean isConnection(Context sContext) {

		// check if there is an active network
		NetworkInfo networkInfo = getNetworkInfo(sContext);
		
		if(networkInfo == null) {
			return false;
		}
		return true;
	}
	
	public static boolean isMobileConnection(Context sContext) {
	    NetworkInfo info = getNetworkInfo(sContext);
	    if(info != null) {
	    	Log.d(TAG,"Connection type: "+info.getTypeName());
	    } else {
	    	return false;
	    }
	    return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}
	
}
