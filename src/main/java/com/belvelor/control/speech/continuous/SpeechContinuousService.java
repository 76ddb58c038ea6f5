/*
 * Runs speech recognition in a loop: each cycle creates a SpeechRecognizer, listens once, destroys
 * it and queues a new start. The loop continues until a result contains the configured continuous
 * command. setState posts start or cancel messages through the static messenger to
 * IncomingHandler, which mutes the beep via BeepHandlerService and opens or closes a cycle.
 * SpeechRecognitionListener callbacks then end cycles and queue restarts. The state, listener and
 * running instance are static, so setState acts on the instance whose onCreate ran last and does
 * nothing before that or after its onDestroy. A five-second timer restarts a cycle in which no
 * speech began, and network errors enter an error state and retry after five seconds.
 */
package com.belvelor.control.speech.continuous;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.belvelor.control.Context;
import com.belvelor.control.Talk2HUEApplication;
import com.belvelor.control.TalkActivity;
import com.belvelor.control.activation.RESTCallBackgroundTask;
import com.belvelor.control.activation.TCPListenService;
import com.belvelor.control.speech.SpeechDialog;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

public class SpeechContinuousService extends Service implements ISpeechContinuous {

    public static final String TAG                                  = "SpeechContService";

    public static final int MSG_RECOGNIZER_START_LISTENING          = 1;
    public static final int MSG_RECOGNIZER_CANCEL                   = 2;
    public static final int MSG_RECOGNIZER_INTERMEDIATE_CANCEL      = 3;

    /**
     * Published in onCreate and cleared in onDestroy; setState is a no-op while either reference
     * is null.
     */
    private static Messenger mServerMessengerInstance = null;
    private static SpeechContinuousService mServiceInstance = null;
    /**
     * Static, so it is shared by all instances; setState calls it with each new state.
     */
    private static SpeechContinuousDialogListener mListener = null;

    /**
     * Static; the recognizer callbacks read it so they can drop events that arrive after the
     * service became inactive.
     */
    private static SCS_STATE currentState = SCS_STATE.SCS_STATE_INACTIVE;

    /**
     * Refreshed by the begin, end, error, ready and results callbacks, so it marks the last
     * recognizer event.
     */
    public static Date lastUpdate = new Date();

    protected SpeechRecognizer mSpeechRecognizer;
    protected Intent mSpeechRecognizerIntent;
    /**
     * Created during construction, so messages run on that thread's looper. The messenger wraps it
     * so that setState and the timer share one ordered queue.
     */
    protected final IncomingHandler mHandler = new IncomingHandler(this);
    protected final Messenger mServerMessenger = new Messenger(mHandler);

    /**
     * True from listeningCycleStart until listeningCycleEnd; START messages are skipped while it
     * is set, so startListening is not called twice.
     */
    protected boolean mIsListening;
    /**
     * Every cancel path checks and clears this flag before calling cancel on the timer.
     */
    protected volatile boolean mIsCountDownOn;

    /**
     * Cleared by listeningCycleEnd, so the next initialize builds a fresh recognizer and intent.
     */
    private boolean mIsInitialized = false;

    public SpeechContinuousService() {
        super();
    }

    @Override
    public void setListener(SpeechContinuousDialogListener listener) {
        mListener = listener;
    }

    @Override
    public void setState(SCS_STATE state){

        if(mServerMessengerInstance == null || mServiceInstance == null)
        {
            return;
        }

        // Nothing to do if the state is unchanged
        if (state == currentState)
        {
            Log.d("TalkActivity", "State did not change, doing nothing: " + state);
            return;
        }
        else
        {
            Log.d("TalkActivity", "Changing state to: " + state);
        }

        switch (state)
        {
            case SCS_STATE_INACTIVE:
            case SCS_STATE_ACTIVE_BUT_NOT_RUNNING:
                currentState = state;
                // a restart still waiting after a network error is dropped with the cancel
                mServiceInstance.mHandler.removeMessages(MSG_RECOGNIZER_START_LISTENING);
                // The handler treats CANCEL as an unmute of the beep followed by the end of the
                // current cycle.
                Message msg = Message.obtain(null, SpeechContinuousService.MSG_RECOGNIZER_CANCEL);
                try {
                    mServerMessengerInstance.send(msg);
                } catch (RemoteException e) {
                }
                // Stopping the timer here keeps it from sending INTERMEDIATE_CANCEL and START
                // after deactivation.
                if(mServiceInstance.mIsCountDownOn)
                {
                    mServiceInstance.mIsCountDownOn = false;
                    mServiceInstance.mNoSpeechCountDown.cancel();
                }
                break;
            case SCS_STATE_ACTIVE_AND_RUNNING:
                // onReadyForSpeech takes this path once a delayed retry has already opened a
                // cycle. Only the state and listener are updated, and no second start is sent.
                if(currentState == SCS_STATE.SCS_STATE_ACTIVE_AND_RUNNING_BUT_ERROR)
                {
                    Log.d("TalkActivity", "Continuous recognizer returned back from error.");
                    break;
                }
                // Builds the recognizer before START is handled, if an earlier cycle end cleared
                // it.
                mServiceInstance.initialize();
                Log.d("TalkActivity", "Send message start listening:  setState");
                msg = Message.obtain(null, SpeechContinuousService.MSG_RECOGNIZER_START_LISTENING);
                try {
                    mServerMessengerInstance.send(msg);
                } catch (RemoteException e) {
                }
                break;
            // Only recorded here; onError schedules the retry itself.
            case SCS_STATE_ACTIVE_AND_RUNNING_BUT_ERROR:
                Log.d("TalkActivity", "Continuous recognizer is in error state.");
                break;
        }

        // Every call that passes the early returns stores the state and then notifies the
        // listener.
        currentState = state;

        if (mListener != null)
        {
            mListener.stateChanged(state);
        }
    }

    @Override public SCS_STATE getCurrentState(){
        return currentState;
    }

    @Override
    public Date getLastUpdate(){return lastUpdate; }

    @Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
			Log.d("TalkActivity", "Speech continuous service onCreate");
			super.onCreate();
			
			// Makes this instance the target of the static setState path.
			mServerMessengerInstance = mServerMessenger;
			mServiceInstance = this;

            ((Talk2HUEApplication)getApplication()).setSpeechContinuousService(this);
	}

    @Override
    public void invalidate(){}

	private void initialize()
	{
		if (!mIsInitialized)
		{
			mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
	        mSpeechRecognizer.setRecognitionListener(new SpeechRecognitionListener(this));
	        mSpeechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
	        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
	        
	        // Up to five candidates come back, and onResults scans all of them for the command.
	        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
			
			// Builds a tag from the app's Context locale; language "en" with country "US" gives
			// "en-US".
			String prompt_language = Context.getStaticContext().getLocale().getLanguage()  + "-" + Context.getStaticContext().getLocale().getCountry();

	        Log.d(getClass().getSimpleName(), "Setting continuous recognizer language to " + prompt_language);		
	        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, prompt_language); 
	        
	        Log.d("TalkActivity", "Initialization of speech continuous service done.");
	        
	        mIsInitialized = true;
		}
	}
	
	/**
     * Initializes the recognizer if needed and starts listening.
     */
	private void listeningCycleStart() {
        mServiceInstance.initialize();

        // Set before startListening, so if that call throws, later START messages are still
        // skipped until listeningCycleEnd runs.
        mIsListening = true;
        try
        {
        	mSpeechRecognizer.startListening(mSpeechRecognizerIntent);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
    }

    /**
     * Cancels and destroys the recognizer so the next cycle creates a new one.
     */
    private void listeningCycleEnd()
    {
	        // The recognizer is cancelled before it is destroyed; a failing destroy is only
	        // logged.
	        if (mSpeechRecognizer != null)
	        {
	        	mSpeechRecognizer.cancel();
	        	
	        	try
	        	{
	        		mSpeechRecognizer.destroy();
	        	}
	        	catch(Exception e)
	        	{
	        		Log.d(TAG, "Destroy failed");
	        		e.printStackTrace();
	        	}
	        }
			
        // Forces the next listeningCycleStart to create a new recognizer.
        mServiceInstance.mIsInitialized = false;
        mIsListening = false;
    }
        
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Undoes any mute so the changed stream does not outlive the service.
		BeepHandlerService.muteBeep(false);
		// Drops restarts that onError queued with a delay.
		mHandler.removeMessages(MSG_RECOGNIZER_START_LISTENING);
		// A later setState is ignored until a new instance is created.
		if (mServiceInstance == this)
		{
			// The identity check keeps the references of a newer instance whose onCreate has
			// already run.
			mServiceInstance = null;
			mServerMessengerInstance = null;
		}
		
        if (mIsCountDownOn)
        {
            mNoSpeechCountDown.cancel();
        }

        if (mSpeechRecognizer != null)
        {
        	try
        	{
        		mSpeechRecognizer.destroy();
        	}
        	catch(Throwable e)
        	{
        		Log.d(TAG, "Continuous service destroy failed: " + e.getMessage());
        	}
        }
	}
	
	
    /**
     * Holds the service weakly, so queued messages do not keep a destroyed service reachable.
     */
    public static class IncomingHandler extends Handler
    {
        private WeakReference<SpeechContinuousService> mtarget;

        public IncomingHandler(SpeechContinuousService target)
        {
            mtarget = new WeakReference<SpeechContinuousService>(target);
        }


        @Override
        public void handleMessage(Message msg)
        {
            final SpeechContinuousService target = mtarget.get();

            switch (msg.what)
            {
                case MSG_RECOGNIZER_START_LISTENING:

                    // The beep is muted only on Jelly Bean and later; muteBeep ignores repeats, so
                    // every restart can call it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    {
                        BeepHandlerService.muteBeep(true);                             
                    }
                    
                    // A START that arrives while a cycle is open is ignored.
                    if (!target.mIsListening)
                    {
                    	Log.d("TalkActivity", "message start listening");
                    	
                        target.listeningCycleStart();
                    }
                    break;

                // CANCEL unmutes the beep and then falls through to end the cycle.
                // INTERMEDIATE_CANCEL alone ends the cycle but keeps the beep muted between timer
                // restarts.
                case SpeechContinuousService.MSG_RECOGNIZER_CANCEL:
                	BeepHandlerService.muteBeep(false);
                    
                case SpeechContinuousService.MSG_RECOGNIZER_INTERMEDIATE_CANCEL:
                    target.listeningCycleEnd();
                    Log.d("TalkActivity", "message canceled recognizer");
                    break;
            }
        }
    }
	
	/**
	 * Restarts listening if no speech began within five seconds.
	 */
	protected CountDownTimer mNoSpeechCountDown = new CountDownTimer(5000, 5000) {
	       @Override
	      public void onTick(long millisUntilFinished) {
	           Log.d(getClass().getName(), "Timer tick");
	       }

	       @Override
	       public void onFinish() {
               Log.d(getClass().getName(), "Timer onFinish");
               // Cleared first, so the cancel paths do not cancel a timer that has already
               // finished.
               mIsCountDownOn = false;
               // Both messages go through the same queue, so the old cycle ends before the new one
               // starts.
               Message message = Message.obtain(null, MSG_RECOGNIZER_INTERMEDIATE_CANCEL);
               try
               {
                   mServerMessenger.send(message);
                   Log.d(getClass().getName(), "Send message start listening:  onFinish");
                   message = Message.obtain(null, MSG_RECOGNIZER_START_LISTENING);
                   mServerMessenger.send(message);
               }
               catch (RemoteException e)
               {}
	        }
	};
	
	
	/**
	 * Receives recognizer callbacks for one cycle and decides whether to restart, retry later, or
	 * hand off on the command.
	 */
	protected class SpeechRecognitionListener implements RecognitionListener
    {

		private SpeechDialog.SD_TYPE DIALOG_TYPE = SpeechDialog.SD_TYPE.SD_TYPE_LONG;
		
		SpeechContinuousService mService;
		
        public SpeechRecognitionListener(SpeechContinuousService speechContinuousService) {
        	mService = speechContinuousService;
        	
        	// Uses the long dialog type on API 20 and later and the medium type below; the type is
        	// passed on when the command is heard.
        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH)
        	{
        		DIALOG_TYPE = SpeechDialog.SD_TYPE.SD_TYPE_MEDIUM;
        	}
		}


		@Override
        public void onBeginningOfSpeech()
        {
			lastUpdate = new Date();
            Log.d(getClass().getSimpleName(), "Speech continuous service:  onBeginningOfSpeech");
          //speech input will be processed, so there is no need for count down anymore
            if (mIsCountDownOn)
            {
               mIsCountDownOn = false;
               mNoSpeechCountDown.cancel();
            }
        }

        @Override
        public void onBufferReceived(byte[] buffer)
        {

        }

        @Override
        public void onEndOfSpeech()
        {
            lastUpdate = new Date();
            Log.d(getClass().getSimpleName(), "Speech continuous service:  onEndOfSpeech");
        }

        @Override
        public void onError(int errorCode)
        {
            lastUpdate = new Date();
            Log.d(getClass().getSimpleName(), "Speech continuous service:  onError. Error: " + errorCode);
            
            // After deactivation an error must not trigger another cycle.
            if (currentState == SCS_STATE.SCS_STATE_INACTIVE)
            {
	            Log.d(getClass().getSimpleName(), "Speech error and service no longer started. Exit.");
	            
	            return;
            }
            
            // Zero means every error other than network, server or busy restarts at once.
            long delay = 0;
            if (errorCode == SpeechRecognizer.ERROR_SERVER
            || errorCode == SpeechRecognizer.ERROR_NETWORK
            || errorCode == SpeechRecognizer.ERROR_NETWORK_TIMEOUT)
            {
            	Log.d(getClass().getSimpleName(), "Speech coninuous. Network error. Waiting...");
            	
            	// The restart below is sent 5 s later, without blocking the callback thread; other
            	// errors restart at once.
            	mService.setState(SCS_STATE.SCS_STATE_ACTIVE_AND_RUNNING_BUT_ERROR);
            	
            	// The five-second retry sits in mHandler, and a later setState to an inactive
            	// state removes it.
            	delay = 5000;
            }
            else if (errorCode == SpeechRecognizer.ERROR_RECOGNIZER_BUSY)
            {
            	Log.d(getClass().getSimpleName(), "Speech coninuous. Recognizer busy. Skipping...");
            	
            	// A busy recognizer is left alone: the cycle is not ended and no restart is
            	// queued.
            	return;
            }
            
            if (mIsCountDownOn)
            {
              mIsCountDownOn = false;
              mNoSpeechCountDown.cancel();
            }
            
            // Destroys the failed recognizer so the restart builds a new one.
            listeningCycleEnd();
            
            Log.d(getClass().getSimpleName(), "Send message start listening:  onError: " + errorCode);
            Message message = Message.obtain(null, SpeechContinuousService.MSG_RECOGNIZER_START_LISTENING);
            // Sent directly on mHandler so the retry can be delayed.
            mHandler.sendMessageDelayed(message, delay);
        }

        @Override
        public void onEvent(int arg0, Bundle arg1)
        {
            Log.d(getClass().getSimpleName(), "Speech continuous service:  onEvent");
        }

        @Override
        public void onPartialResults(Bundle arg0)
        {
            Log.d(getClass().getSimpleName(), "Speech continuous service:  onPartialResults");
        }

        @Override
        public void onReadyForSpeech(Bundle arg0)
        {
            lastUpdate = new Date();

            // A cycle that became ready after deactivation is not timed or promoted.
            if (currentState == SCS_STATE.SCS_STATE_INACTIVE)
            {
	            Log.d(getClass().getSimpleName(), "onReadyForSpeech but service no longer started. Exit.");
	            
	            return;
            }
            
            if (currentState == SCS_STATE.SCS_STATE_ACTIVE_AND_RUNNING_BUT_ERROR)
            {
            	Log.d(getClass().getSimpleName(), "onReadyForSpeech and was error before. Returning back to normal.");

                // The retry succeeded, so the state returns to running; coming from the error
                // state, setState only records it.
                setState(SCS_STATE.SCS_STATE_ACTIVE_AND_RUNNING);
            }
        	
            // The timer runs only on Jelly Bean and later, so older versions get no restart when
            // no speech is heard.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
               mIsCountDownOn = true;
               mNoSpeechCountDown.start();
            }
            
            Log.d(getClass().getName(), "onReadyForSpeech");
        }

        @Override
        public void onResults(Bundle results)
        {
            lastUpdate = new Date();

            Log.d(getClass().getSimpleName(), "onResults " + results);
            ArrayList<String> matches = results
                    .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

            Log.d(getClass().getSimpleName(), "onResults " + matches);

            // Each candidate is checked case-insensitively for the continuous command.
            for (String candidate : matches)
            {
                // With command "Computer", the candidate "computer lights on" matches.
                if(candidate.toLowerCase().contains(Context.getStaticContext().getContinuousCommand().toLowerCase())){
                    // Continuous command found, disable automatic starting of speech recognizer

                    mService.setState(SCS_STATE.SCS_STATE_ACTIVE_BUT_NOT_RUNNING);

                    // By this point setState has queued CANCEL, which unmutes the beep and ends
                    // this cycle.
                    Log.d(getClass().getSimpleName(), "Calling speech by TCP");
                    // Send activation to the local endpoint

                    URL url = null;
                    try {
                        // Targets the local listener's port on the same device.
                        url = new URL("http://localhost:" + TCPListenService.SERVERPORT);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }

                    if(url != null)
                    {
                        Log.d(getClass().getSimpleName(), "Start TCP background task.");
                        // Strips every occurrence of the command from the first match, not from
                        // the matched candidate; "computer lights on" becomes " lights on".
                        TalkActivity.setSpeechDialogParam(matches.get(0).toLowerCase().replace(Context.getStaticContext().getContinuousCommand().toLowerCase(), ""), false, DIALOG_TYPE);
                        new RESTCallBackgroundTask("","", "", "POST").execute(url);
                    }

                    // No restart is queued, because the service is now active but not running.
                    return;
                }
            }
            
            // No candidate held the command, so this cycle ends and listening repeats.
            if (mIsCountDownOn == true)
            {
               mIsCountDownOn = false;
               mNoSpeechCountDown.cancel();
            }
            
            listeningCycleEnd();

            //repeat listening
            Message message = Message.obtain(null, SpeechContinuousService.MSG_RECOGNIZER_START_LISTENING);
            try
            {
                // The START is queued after listeningCycleEnd cleared mIsListening, so the handler
                // opens a new cycle.
                mServerMessenger.send(message);
            }
            catch (RemoteException e)
            {}
        }

        @Override
        public void onRmsChanged(float rmsdB)
        {
        }


    }

}
