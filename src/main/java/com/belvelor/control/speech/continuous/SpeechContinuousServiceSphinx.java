/*
 * Runs a pocketsphinx keyphrase search in the background. When the heard text contains the app's
 * continuous command, it passes the rest of the text to the talk dialog and posts to a local TCP
 * listener. State lives in static fields: the current state, the last update time, and the service
 * and messenger instances. This lets setState act on whichever instance onCreate stored. setState
 * sets up the recognizer on first activation and sends start or cancel messages through the
 * messenger, whose handler switches the search or stops the recognizer. Recognizer callbacks
 * refresh lastUpdate, and only partial results in the active-and-running state reach checkResult.
 */
package com.belvelor.control.speech.continuous;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.belvelor.control.Context;
import com.belvelor.control.Talk2HUEApplication;
import com.belvelor.control.TalkActivity;
import com.belvelor.control.activation.RESTCallBackgroundTask;
import com.belvelor.control.activation.TCPListenService;
import com.belvelor.control.speech.SpeechDialog;

import edu.cmu.pocketsphinx.Assets;
import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;
import edu.cmu.pocketsphinx.SpeechRecognizer;
import edu.cmu.pocketsphinx.SpeechRecognizerSetup;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SpeechContinuousServiceSphinx extends Service implements RecognitionListener,ISpeechContinuous {

	public static final String TAG = "SpeechContinuousSphinx";
	
	public static final int MSG_RECOGNIZER_START_LISTENING = 1;
	public static final int MSG_RECOGNIZER_CANCEL = 2;
	public static final int MSG_RECOGNIZER_INTERMEDIATE_CANCEL = 3;
	
	/**
	 * Both are set in onCreate and cleared in onDestroy only by the instance that set them;
	 * setState does nothing while either is null.
	 */
	private static Messenger mServerMessengerInstance = null;
	private static SpeechContinuousServiceSphinx mServiceInstance = null;
	/**
	 * Static, so one listener is shared by all instances and is told of every state change that
	 * setState completes.
	 */
	private static SpeechContinuousDialogListener mListener = null;
	
	/**
	 * Name of the only search registered in setupRecognizer, and the only search that switchSearch
	 * starts without a timeout.
	 */
	private static final String KWS_SEARCH = "wakeup";
	
	private HashMap<String, Integer> captions;
	
	/**
	 * Static and read through getCurrentState, so it survives a new service instance; the
	 * watchdog's idle check relies on lastUpdate below.
	 */
	public static ISpeechContinuous.SCS_STATE currentState = ISpeechContinuous.SCS_STATE.SCS_STATE_INACTIVE;
	/**
	 * Refreshed by every partial result, final result and checkResult; the watchdog compares it
	 * against its idle limit.
	 */
	public static Date lastUpdate = new Date();
	private SpeechRecognizer recognizer;
	
	// Messenger handling the recognizer control messages
	protected final Messenger mServerMessenger = new Messenger(new IncomingHandler(this));
	/**
	 * Set after the wait in initialize whatever its outcome; invalidate clears it so the next
	 * activation repeats the setup.
	 */
	private boolean mIsInitialized = false;
	

	@Override
	public void setListener(SpeechContinuousDialogListener listener) {
		mListener = listener;
	}

	@Override
	public void setState(SCS_STATE state) {
		
		Log.d(TAG, "setState: "+state);
		
		// Guards calls that arrive before onCreate has run or after onDestroy has cleared the
		// statics.
		if(mServerMessengerInstance == null || mServiceInstance == null ) {
			Log.d(TAG, "Service instance was null: "+mServiceInstance+" " + mServerMessengerInstance);
			return;
		}
		
		// return if the state does not change
		if(state == currentState) {
			Log.d(TAG,"State did not change, doing nothing: "+state);
			return;
		}
		Log.d(TAG, "Changing state to: "+state);
		switch(state) {
		case SCS_STATE_ACTIVE_AND_RUNNING:
			if(currentState == ISpeechContinuous.SCS_STATE.SCS_STATE_ACTIVE_AND_RUNNING_BUT_ERROR) {
				// coming back from the error state, do nothing
				Log.d(TAG, "Continuous recognizer returned back from error.");
			} else {
				// The first call blocks for up to 30 s during setup. If setup failed, recognizer
				// is null, no start message is sent and the state stays as it was.
				mServiceInstance.initialize();
				if(mServiceInstance.recognizer == null) {
					Log.d(TAG, "Recognizer was null");
					return;
				}
				Log.d(TAG, "Send message start listening: "+" setState");
				// The message has no target of its own; send queues it to IncomingHandler, so
				// switchSearch runs later on the handler's looper, not inside setState.
				Message msg = Message.obtain(null, MSG_RECOGNIZER_START_LISTENING);
				try {
					mServerMessengerInstance.send(msg);
				} catch (RemoteException e) {
				}				
			}
			break;
		case SCS_STATE_INACTIVE:
		case SCS_STATE_ACTIVE_BUT_NOT_RUNNING:
			// Set before the cancel is queued; the assignment after the switch writes the same
			// value again.
			currentState = state;
			// stop in any case and ignore result
			Message msg = Message.obtain(null, MSG_RECOGNIZER_CANCEL);
			try {
				mServerMessengerInstance.send(msg);
			} catch (RemoteException e) {
			}
			break;
		case SCS_STATE_ACTIVE_AND_RUNNING_BUT_ERROR:
			// Only records the state and leaves the recognizer running, which is why a return to
			// active-and-running skips the restart.
			Log.d(TAG, "Continuous recognizer is in error state.");
			break;
		}
				
		// Reached by every case that did not return early, so a failed setup above leaves the old
		// state in place.
		currentState = state;
		
		if(mListener != null) {
			mListener.stateChanged(state);
		}
	}

	@Override
	public SCS_STATE getCurrentState() {
		return currentState;
	}

	@Override
	public Date getLastUpdate() {
		return lastUpdate;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	
	@Override
	public void onCreate() { 
		Log.d(TAG,"Speech continuous sphinx service onCreate");
		super.onCreate();

		// save the instance of the service
		mServerMessengerInstance = mServerMessenger;
		mServiceInstance = this;
		((Talk2HUEApplication) getApplication()).setSpeechContinuousService(this);
	}

	/**
	 * To be called when service needs complete re-initialization.
	 */
	@Override
	public void invalidate() {
	
		// With the flag cleared, the next activation runs setupRecognizer again, which shuts down
		// the old recognizer; if the state is already inactive, setState returns early but the
		// flag stays cleared.
		mIsInitialized = false;
	
		setState(SCS_STATE.SCS_STATE_INACTIVE);
	}
	
	private void initialize() {
				
		if(mIsInitialized == false) {
	
			captions = new HashMap<String, Integer>();
			
			Log.d(TAG,"Preparing the recognizer");
	
			// doInBackground copies the model assets and builds the recognizer off the calling
			// thread; onPostExecute then shows a toast or starts the keyword search on the main
			// thread.
			AsyncTask<Void, Void, Exception> initializeTask = new AsyncTask<Void, Void, Exception>(){
			    
				@Override
				protected Exception doInBackground(Void... params) {
					try {
						Assets assets = new Assets(SpeechContinuousServiceSphinx.this);
						File assetDir = assets.syncAssets();
						setupRecognizer(assetDir);
					} catch (IOException e) {
						return e;
					}
					return null;
				}
			
				@Override
				protected void onPostExecute(Exception result) {
					if (result != null) {				
						Context.getStaticContext().getApp().showSafeToast("Failed to init recognizer " + result, Toast.LENGTH_LONG);
					} else {
				        switchSearch(KWS_SEARCH);			
					}
				}
			}.execute();
			
			// wait for initialization to finish
			Log.d(TAG,"Waiting for initialization.");
			try {
				// get waits only for doInBackground, up to 30 s; on timeout or failure the stack
				// trace is printed and initialization is still marked done.
				initializeTask.get(30000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			} catch (TimeoutException e) {
				e.printStackTrace();
			}
			
			Log.d("TalkActivity","Initialization of sphinx speech continuous service done.");
			mIsInitialized = true;
		}
	}
	
	
	@Override
	public void onPartialResult(Hypothesis hypothesis) {

		lastUpdate = new Date();
		// Hypotheses outside the running state still count as activity for the watchdog but
		// trigger nothing.
		if(currentState != SCS_STATE.SCS_STATE_ACTIVE_AND_RUNNING) {
			Log.d(TAG,"onpartialresult, but wrong state: "+currentState);	
			return;
		}
	
        if (hypothesis == null)
            return;

        String text = hypothesis.getHypstr();
        Log.d(TAG,"Partial result: "+text+" Rate: "+hypothesis.getProb()+" Score: "+hypothesis.getBestScore());
        // The probability is passed as an int, which checkResult compares against 0.5.
        checkResult(text, hypothesis.getProb());
        
	}

	@Override
	public void onResult(Hypothesis hypothesis) {
		lastUpdate = new Date();
        String text = null;
        if (hypothesis != null) {
            text = hypothesis.getHypstr();
            Log.d(TAG,"Result: "+text);
            // Final results only refresh lastUpdate and show a toast; they never trigger the
            // command.
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
        }
	}

	@Override
	public void onBeginningOfSpeech() {
	}

	@Override
	public void onEndOfSpeech() {
        // Returns to the keyword search whenever speech ends while another search is active.
        if (!recognizer.getSearchName().equals(KWS_SEARCH))
            switchSearch(KWS_SEARCH);
	}

    /**
     * Stops the current search before starting the next one; a non-keyword search runs for 10000
     * ms, and onTimeout then switches back to the keyword search.
     */
    private void switchSearch(String searchName) {
    	
    	recognizer.stop();
    	
    	Log.d(TAG, "Switch search: "+searchName);
    	
    	try {
        	if(searchName.equals(KWS_SEARCH)) {
        		recognizer.startListening(searchName);	
        	} else {
        	    recognizer.startListening(searchName, 10000);	    		
        	}
        	
    	} catch(Exception ex) {
    		// Any failure to start is reported as an invalid master command, since the keyphrase
    		// comes from getContinuousCommand.
    		Context.getStaticContext().getApp().showSafeToast("Master command invalid: "+Context.getStaticContext().getContinuousCommand()+" try \"Ok Paula\"", Toast.LENGTH_LONG);
    	}
    	Log.d(TAG, "Switch search: "+searchName);
    	
    }

	private void setupRecognizer(File assetsDir) throws IOException {
		// The recognizer can be configured to perform multiple searches
		// of different kind and switch between them

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Context.getStaticContext().getApp());
		// id of the pocketsphinx recognition threshold set in settings (1 to 8)
		int sphinx_sensitivity_id = Integer.valueOf(sharedPref.getString("pref_key_sphinx_sensitivity", "4"));
		// Covers ids outside 1 to 8. For example, a stored "4" maps to 1e-5f; ids 1 to 8 run from
		// the largest threshold, 1, down to Float.MIN_VALUE.
		float sphinx_sensitivity = 1e-20f; // default
		
		// change id to actual threshold value for pocketsphinx
		switch(sphinx_sensitivity_id) {
			case 1:
				sphinx_sensitivity = 1;
				break;
			case 2:
				sphinx_sensitivity = 0.1f;
				break;
			case 3:
				sphinx_sensitivity = 1e-3f;
				break;
			case 4:
				sphinx_sensitivity = 1e-5f;
				break;
			case 5:
				sphinx_sensitivity = 1e-10f;
				break;
			case 6:
				sphinx_sensitivity = 1e-20f;
				break;
			case 7: 
				sphinx_sensitivity = 1e-30f;
				break;
			case 8: 
				sphinx_sensitivity = Float.MIN_VALUE;
				break;
		}
		Log.d(TAG, "Setting sphinx sensitivity to "+sphinx_sensitivity+" id: "+sphinx_sensitivity_id);
				
		// the recognizer of an earlier setup (before invalidate) is released first
		if(recognizer != null) {
			recognizer.shutdown();
		}
		// The acoustic model and dictionary are read from the directory that Assets.syncAssets
		// returned, so setup needs those files there.
		recognizer = SpeechRecognizerSetup.defaultSetup()
		        .setAcousticModel(new File(assetsDir, "en-us-ptm"))
		        .setDictionary(new File(assetsDir, "cmudict-en-us.dict"))
		        .setKeywordThreshold(sphinx_sensitivity)
		        .setBoolean("-allphone_ci", true)
		        .getRecognizer();
		// Routes the recognizer's callbacks (partial result, end of speech, timeout, error) to
		// this service.
		recognizer.addListener(this);
		
		// Create listening to master command
		recognizer.addKeyphraseSearch(KWS_SEARCH, Context.getStaticContext().getContinuousCommand().toLowerCase());

	}

	@Override
	public void onError(Exception error) {
        // Only logs the error; the state is left unchanged, and recovery is left to the watchdog's
        // idle check.
        Log.d(TAG,error.getMessage());
	
	}

	@Override
	public void onTimeout() {
        switchSearch(KWS_SEARCH);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A later setState is ignored until a new instance is created.
		if(mServiceInstance == this) {
			mServiceInstance = null;
			mServerMessengerInstance = null;
		}
		
		if(recognizer != null) {
			// Cancel discards the running search before shutdown releases the recognizer.
			recognizer.cancel();
			recognizer.shutdown();			
		}

	}
	
	/**
     * Handles the recognizer control messages (start listening, cancel).
     */
    public static class IncomingHandler extends Handler {
        private WeakReference<SpeechContinuousServiceSphinx> mtarget;

        public IncomingHandler(SpeechContinuousServiceSphinx target) {
            mtarget = new WeakReference<SpeechContinuousServiceSphinx>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            SpeechContinuousServiceSphinx target = mtarget.get();
            switch (msg.what) {
                case MSG_RECOGNIZER_START_LISTENING:
                	// Acts on the static service instance that onCreate stored, not on the weakly
                	// referenced target.
                	mServiceInstance.switchSearch(KWS_SEARCH);
                	Log.d(TAG,"start listening");
                	break;
                case MSG_RECOGNIZER_CANCEL:
                case MSG_RECOGNIZER_INTERMEDIATE_CANCEL:
            	    if(mServiceInstance != null && mServiceInstance.recognizer != null) {
            	    	// Cancel drops the pending result, then stop ends the search, so a
            	    	// cancelled search produces no command.
            	    	mServiceInstance.recognizer.cancel();
            	    	mServiceInstance.recognizer.stop();
            	    }
                	Log.d(TAG,"message canceled recognizer");
                    break;
            }
        }
    }


	private void checkResult(String text, int nbest) {
		lastUpdate = new Date();

		Log.d(TAG,"onResults "+text+" prob: "+nbest);

        	Talk2HUEApplication app  = (Talk2HUEApplication)this.getApplication();
            // Case-insensitive substring match, so the command may appear anywhere in the partial
            // hypothesis.
            if(text.toLowerCase().contains(app.getContext().getContinuousCommand().toLowerCase())) {
	            // Cancels the recognizer so the same utterance cannot trigger again while the
	            // dialog runs.
	            setState(SCS_STATE.SCS_STATE_ACTIVE_BUT_NOT_RUNNING);
	            Log.d(TAG,"Calling speech by TCP");

	            URL url = null;
				try {
					url = new URL("http://localhost:" + TCPListenService.SERVERPORT);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}

				if(url != null) {
		            Log.d(TAG,"Start TCP background task.");
					SpeechDialog.SD_TYPE dialog_type_offline = SpeechDialog.SD_TYPE.SD_TYPE_LONG;
					// A long dialog is used unless TTS on offline recognition is off and the int
					// probability is below 0.5, that is, zero or negative; a probability of 0 then
					// gives a short dialog.
					if(app.getContext().getDialogPromptsManager().getTTSOnOfflineRecognition()) {
						dialog_type_offline = SpeechDialog.SD_TYPE.SD_TYPE_LONG;
					} else if(nbest < 0.5) {
						// short dialog on low recognition probability
						dialog_type_offline = SpeechDialog.SD_TYPE.SD_TYPE_SHORT;
					}
					// Removes the command from the lowercased text. For example, with the command
					// "Hello", the text "hello lights on" becomes " lights on", keeping the
					// leading space.
					TalkActivity.setSpeechDialogParam(text.toLowerCase().replace(app.getContext().getContinuousCommand().toLowerCase(),""), false, dialog_type_offline);
	            	// Posts to the local TCP listener with empty arguments; the dialog parameters
	            	// set above are what carry the recognized text.
	            	RESTCallBackgroundTask task = new RESTCallBackgroundTask("","","","POST");
	            	task.execute(url);
				}                    
            }
            
	}

}
