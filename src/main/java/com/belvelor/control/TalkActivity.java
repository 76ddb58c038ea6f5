/*
 * Runs the main talk screen, where typed text, taps on the command list and speech recognition
 * results all end in sendMessage. sendMessage hands the text to the application's command
 * processor, can speak the returned prompt through a TextToSpeech engine, and logs the outcome
 * with the analytics tracker. A speech dialog and an application-wide continuous-listening service
 * share the screen. The single-command handlers refuse to act while continuous listening is in any
 * state but inactive, and checkSpeakContinuousIconState keeps the buttons in step with both.
 * Static setters let other code mark the command processor stale or set dialog parameters, and a
 * dialog asked for through the start intent is opened in onInit. Lifecycle callbacks keep fetching
 * the processor and registering listeners again, and onDestroy releases the engine and the
 * receiver.
 */
package com.belvelor.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.belvelor.control.activation.RESTCallBackgroundTask;
import com.belvelor.control.bindings.hue.HUELavaLampService;
import com.belvelor.control.commands.CommandResult;
import com.belvelor.control.commands.ExecutableCommand;
import com.belvelor.control.customer.Coaching;
import com.belvelor.control.customer.Note;
import com.belvelor.control.customer.Poll;
import com.belvelor.control.speech.SafeSpeechRecognizer;
import com.belvelor.control.speech.SpeechDialog;
import com.belvelor.control.speech.SpeechDialog.SD_STATE;
import com.belvelor.control.speech.SpeechDialog.SpeechDialogListener;
import com.belvelor.control.speech.SpeechListener;
import com.belvelor.control.speech.SpeechProgressListener;
import com.belvelor.control.speech.continuous.BeepHandlerService;
import com.belvelor.control.speech.continuous.ISpeechContinuous;
import com.belvelor.control.speech.continuous.ISpeechContinuous.SCS_STATE;
import com.belvelor.control.speech.continuous.SpeechContinuousDialogListener;
import com.belvelor.control.speech.continuous.SpeechContinuousWatchdog;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.acra.ACRA;

public class TalkActivity extends Activity 
	implements OnInitListener, SpeechDialogListener, SpeechContinuousDialogListener, CommandProcessor.CommandProcessorListener {
	// Debugging
	public static final String TAG = "TalkActivity";
	
	/**
	 * onStart offers the tutorial only while the stored count of successful commands is below
	 * this. With 1, that means only while the count is still 0.
	 */
	private static final int COMMANDS_FOR_TUTORIAL = 1;
	/**
	 * onSuccessfulCommand starts the poll once the stored success count reaches this value. With
	 * 6, a count of 5 shows nothing and a count of 6 or more starts the poll, provided it was
	 * never asked before.
	 */
	public static final int COMMANDS_FOR_POLL = 6;

    public static final String REQUEST_DIALOG_ACTIVITY = "com.belvelor.control.START_DIALOG";
    /**
     * onActivityResult matches this request code and opens a long speech dialog, whatever the
     * result code is.
     */
    public static final int REQUEST_START_DIALOG = 30;    
	
	// Layout Views
	private ListView mConversationView;
	private EditText mOutEditText;
	private Button mSendButton;
	private Button mSpeakButton;
	private ImageButton mContButton;

	// Array adapter for the conversation thread
	private ArrayAdapter<String> mConversationArrayAdapter;
	
	private CommandProcessor mCommandProcessor = null;
	

	private Tracker mTracker; // for google analytics
	
	/**
	 * Request code that onActivityResult treats as a recognizer result. A non-OK result marks the
	 * user input as invalid, and OK hands the list of matches to the dialog.
	 */
	private static final int REQUEST_CODE_SPEECH = 4712;
	private static final int REQUEST_CONNECT_DEVICE = 1;

    /**
     * speak always sleeps this long before its first check of the speaking state. After that it
     * polls every SPEAK_WAIT_STEP ms, so a wait that ends on the third poll is logged as 400 + 3 ×
     * 50 = 550 ms.
     */
    private static final int SPEAK_INITIAL_WAIT = 400;
    private static final int SPEAK_WAIT_STEP = 50;

	private TextToSpeech tts = null;
	
	/**
	 * Static, so setDirty can be called without an instance. checkCommandProcessor rebuilds the
	 * application's processor while this is true and then clears it, so a single setDirty(true)
	 * causes exactly one rebuild.
	 */
	private static volatile boolean mDirty = false;

	public static void setDirty(boolean dirty){
		mDirty = dirty;
	}

	/**
	 * Created the first time startSpeechIntent runs and reused on later calls. stopSpeech destroys
	 * it and sets it back to null, so the next start builds a new one with a new SpeechListener.
	 */
	private SafeSpeechRecognizer mSpeechRecognizerCustom = null;

	// this dialog handles the speech recognition.
	private SpeechDialog mSpeechDialog = new SpeechDialog((Talk2HUEApplication) TalkActivity.this.getApplication(), this);
	
	/**
	 * Set as the engine's utterance progress listener in checkTTS. Its isSpeaking is read by speak
	 * and by both button handlers to decide whether the engine has to be stopped.
	 */
	private SpeechProgressListener mSpeechProgressListener = new SpeechProgressListener(this);

	/**
	 * While true, the next checkTTS shuts down the current engine and builds a new one, then
	 * clears the flag.
	 */
	private boolean mTTSHasError = false; // true if an error occurred with TTS
	public void setTTSHasError(boolean ttsHasError){
		mTTSHasError = ttsHasError;		
	}
	
	/**
	 * These three statics are read inside the runnable that onInit posts. The parameter is reset
	 * to the empty string after use, while the wearable flag and the dialog type keep their last
	 * values.
	 */
	private static volatile String mSpeechDialogParam = "";
    private static volatile boolean mIsDialogWearable = false;
    private static volatile SpeechDialog.SD_TYPE mDialogType = SpeechDialog.SD_TYPE.SD_TYPE_LONG;
	/**
	 * Set in onCreate when the start intent carries a startSpeech extra, and cleared in onInit.
	 * This makes the dialog open once, after the TTS engine has reported.
	 */
	private boolean mSpeechDialogRequested = false;
	
	/**
	 * Static, so it remembers across activity instances whether the watchdog service was started.
	 * That way stateChanged sends start or stop only when the state really changes.
	 */
	private static volatile boolean mIsWatchdogRunning = false;
	
	public static void setSpeechDialogParam(final String speechDialogParam, final boolean isWearable, final SpeechDialog.SD_TYPE dialogType){
		mSpeechDialogParam = speechDialogParam;
        mIsDialogWearable = isWearable;
        mDialogType = dialogType;
	}
	
	public static void setDialogType (final SpeechDialog.SD_TYPE dialogType){
	    mDialogType = dialogType;
	}
	
	/**
	 * Called when the speech dialog changes state. Only the button icons and labels are refreshed.
	 */
	@Override
	public void stateChanged(SD_STATE state) {
		// state of dialog changed
		checkSpeakContinuousIconState();		
	}
	Talk2HUEApplication mApp = null;


	/**
	 * Empty callback that is part of the listener interfaces this class implements.
	 */
	public void onDialogSuccessfulCommand() {
		// do nothing
		
	}


	/**
	 * This method only reads the success counter and never changes it. The poll needs three
	 * things: it was never asked, the count is at least COMMANDS_FOR_POLL, and a continuous
	 * service exists and is inactive. If any one of these fails, nothing happens.
	 */
	public void onSuccessfulCommand(){
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplication().getBaseContext());
		
		int succesfullCommands = settings.getInt("pref_key_successful_commands", 0);
		final boolean pollWasAsked = settings.getBoolean("pref_key_poll_was_asked", false);
		
		if (!pollWasAsked && succesfullCommands >= COMMANDS_FOR_POLL && mApp.getContinuousService() != null && 
				mApp.getContinuousService().getCurrentState() == ISpeechContinuous.SCS_STATE.SCS_STATE_INACTIVE) {
			Log.d(TalkActivity.TAG, "Starting poll");
		    
		    // The asked flag is committed synchronously before the poll opens. So the poll is
		    // offered only once, even if the user leaves it unanswered.
		    Editor editor = settings.edit();
		    editor.putBoolean("pref_key_poll_was_asked", true);
		    editor.commit();
		    
		    Poll.startPoll(this, getLayoutInflater());
		}		
	}

	/**
	 * Shows a long coaching toast when the dialog reports that no input arrived.
	 */
	public void onNoUserInput() {
		showToast(getResources().getString(R.string.coaching_no_user_input), Toast.LENGTH_LONG);
		
	}
	
	/**
	 * Every continuous state other than INACTIVE counts as running, including the error state, so
	 * the watchdog service is started for it. INACTIVE stops the watchdog.
	 */
	@Override
	public void stateChanged(SCS_STATE state) {
		Log.d(TalkActivity.TAG, "TalkActivity reacts on continuous state change to: " + state);
		checkSpeakContinuousIconState();
		
		if (state == ISpeechContinuous.SCS_STATE.SCS_STATE_INACTIVE){
			// Thanks to the static flag, repeated INACTIVE notices cause a single stopService
			// call, and repeated active notices cause a single startService call.
			if (mIsWatchdogRunning){
				Log.d(TalkActivity.TAG, "Stopping continuous watchdog");
				Intent speechContWatchdogIntent = new Intent(this, SpeechContinuousWatchdog.class);
		        stopService(speechContWatchdogIntent);				
				mIsWatchdogRunning = false;
			}
		}
		else {
			if (!mIsWatchdogRunning){
				Log.d(TalkActivity.TAG, "Starting continuous watchdog");		
				Intent speechContWatchdogIntent = new Intent(this, SpeechContinuousWatchdog.class);
		        startService(speechContWatchdogIntent);
				mIsWatchdogRunning = true;
			}
		}					
	}

	/**
	 * Will be called after the dialog has closed
	 */
	public void afterDialogEnd(boolean aborted) {
		// no special handling necessary here
		
	}



    private NotifyMyAndroidReceiver mNMAReceiver = null;
    /**
     * Listens for the broadcast action registered in onCreate. Only an event extra equal to
     * "jarvisevent" opens a long speech dialog. Any other event, or a missing one, is only logged.
     */
    public class NotifyMyAndroidReceiver extends BroadcastReceiver {
        @Override
          public void onReceive(Context context, Intent intent) {
        	final String title = intent.getStringExtra("title");
        	final String event = intent.getStringExtra("event");
        	Log.d(getClass().getSimpleName(), "NotifyMyAndroid intent called. Title: " + title + " Event: " + event);

        	// Testing for null first stops a broadcast without an event extra from throwing.
        	if (event != null && event.equals("jarvisevent")){
	        	// now start the dialog
				mSpeechDialog.startDialog(true, SpeechDialog.SD_TYPE.SD_TYPE_LONG);
				
				Log.d("In", "Switched On By NMA");
        	}
          }
    } // END class NotifyMyAndroidReceiver


	


	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		Log.d(TAG, "onStop called");
	}
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen in this order: the views and background, the TTS engine, the command
        // processor, the receiver, the note banner and the ads. A dialog asked for in the intent
        // waits for onInit.
        super.onCreate(savedInstanceState);

        // The activity is attached to its application only by the time onCreate runs, so this is
        // where the dialog receives the application.
        mApp = (Talk2HUEApplication) getApplication();
        mSpeechDialog.setApp(mApp);

        setContentView(R.layout.main);
        Checks.checkIfIsReady(this);
       
        mTracker = ((Talk2HUEApplication)getApplication()).getDefaultTracker();
        
        Log.i(TAG, "Setting screen name: TalkActivity");
        mTracker.setScreenName("Image~TalkActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        
        // The lava lamp service gets a start command on every create. Calling startService on a
        // service that is already running just delivers another start command to it.
        Intent lavaLampIntent = new Intent(this, HUELavaLampService.class);
        startService(lavaLampIntent);
        
        final ListView lv = (ListView)findViewById(R.id.in);
        lv.setClickable(true);
        // List taps are lowercased before onClickList strips everything up to the first colon.
        lv.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                 Object o = lv.getItemAtPosition(position);
                 if (o != null)
                	 onClickList(o.toString().toLowerCase());
            }
       });
        Log.d(TalkActivity.TAG, "Oncreate called");
        
        final LinearLayout layout = (LinearLayout) findViewById(R.id.main_layout);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplication().getBaseContext());
        // The preference holds the name of a drawable resource. getIdentifier returns 0 when no
        // drawable has that name, and "None" clears the background outright.
        String bgImage = sharedPrefs.getString("pref_key_bg_image", "dark_wood_1280");
        		
    	int resourceId = getResources().getIdentifier(bgImage, "drawable", getPackageName());
        try {
        	if (bgImage.equals("None")){
        		layout.setBackgroundResource(0); // set none
        	}
        	else {
			    layout.setBackgroundResource(resourceId);
        	}
		} catch (Throwable e1) {
			if (!sharedPrefs.getBoolean("pref_msg_after_image_change_was_shown", false)){
				// show message only once
				mApp.showSafeToast("Image will be changed on next app restart.", Toast.LENGTH_LONG);		    	
			    Editor editor = sharedPrefs.edit();
	    	    editor.putBoolean("pref_msg_after_image_change_was_shown", true);
			    editor.commit();								
			}    	
			layout.setBackgroundResource(0); // set none
		}

        // The engine is created here, and its onInit callback later runs checkCommandProcessor
        // again and opens any dialog that was requested.
        checkTTS();        
        
        checkCommandProcessor();

		IntentFilter notifyMyAndroidIntentFilter = new IntentFilter();
		notifyMyAndroidIntentFilter.addAction("com.usk.app.notifymyandroid.NEW_NOTIFICATION");
        // The null check keeps repeated onCreate calls on the same instance from registering
        // twice. onDestroy unregisters the receiver and sets the field back to null.
        if (mNMAReceiver == null) {
            mNMAReceiver = new NotifyMyAndroidReceiver();
            registerReceiver(mNMAReceiver, notifyMyAndroidIntentFilter);
        }
        
        // Only the presence of the extra counts, not its value.
        if (getIntent().getStringExtra("startSpeech") != null){
        	Log.d(TalkActivity.TAG, "Start speech extra found in intent");
        	// the dialog is started in onInit
        	mSpeechDialogRequested = true;
        }

         final TextView noteField = (TextView) findViewById(R.id.note_field);
         final RelativeLayout noteFieldGroup = (RelativeLayout) findViewById(R.id.note_field_layout);
         // When there is no relevant note, both the text and its surrounding layout are hidden. A
         // tap on a note is refused while continuous listening is active; otherwise the note
         // handles the click and the banner is hidden.
         final Note relevantNote = mApp.getNoteManager().getRelevantNote();
         if (relevantNote != null){
        	 noteField.setText(relevantNote.getText());
        	 noteField.setOnClickListener(new OnClickListener() {
		    	  	@Override
					public void onClick(View v) {
       	  	    		if (mApp.getContinuousService() != null && mApp.getContinuousService().getCurrentState() != ISpeechContinuous.SCS_STATE.SCS_STATE_INACTIVE){
       	  	    			Log.d(TalkActivity.TAG, "Continuous running, so no single speech command.");
       	  	    			showToast(getResources().getString(R.string.error_speech_but_continuous_on) + " " +
       	  	    					mApp.getContext().getContinuousCommand());
       	  	    		} else {
       	  	    		    relevantNote.onClick(); 
					    	noteField.setVisibility(TextView.INVISIBLE);
					    	noteFieldGroup.setVisibility(TextView.INVISIBLE);
       	  	    		} 	    	    	
				 	}
			 });
         } else {
	    	noteField.setVisibility(TextView.INVISIBLE);
	    	noteFieldGroup.setVisibility(TextView.INVISIBLE);
         }

		 AdView adView = (AdView)this.findViewById(R.id.adView);
		 // When ads are off, the ad view is hidden and no request is made.
		 if( Checks.showAds()) {	
			    // Create ad request.
			    AdRequest adRequest = new AdRequest.Builder().build();
			    // Begin loading the ad.
			    adView.loadAd(adRequest);
		 } else {
			 adView.setVisibility(TextView.INVISIBLE);
		 }

        }
		
	
	/**
	 * Runs from onCreate, onInit, onStart, onResume and onActivityResult. The processor is rebuilt
	 * only when it is marked dirty or is missing. This activity is set as its listener every time,
	 * so callbacks always reach the current instance. If the application is null, the field keeps
	 * its old value.
	 */
	private void checkCommandProcessor(){
        Talk2HUEApplication app = ((Talk2HUEApplication)TalkActivity.this.getApplication());
        if (app != null){
        	if (mDirty  || app.getCommandProcessor() == null){
        		Log.d(TalkActivity.TAG, "Resetting command processor.");
        		app.resetCommandProcessor();
                mDirty = false;
        	} 
        	mCommandProcessor = app.getCommandProcessor();
        	mCommandProcessor.setListener(this);
        }
        else {
        	Log.d(TalkActivity.TAG, "App was null.");
        }
	}
	
	/**
	 * Will setup the text to speech engine if necessary
	 */
	private void checkTTS(){
		
		// if the tts engine is not initialized or an error occurred, we want to renew it
		if ((tts == null) || mTTSHasError){
			// An existing engine is shut down only when an error was reported. With no engine yet,
			// a new one is simply created.
			if ((tts != null) && mTTSHasError){
				tts.stop();
				tts.shutdown();
				tts = null;
				mTTSHasError = false;				
			}
			
			tts = new TextToSpeech(this, this);
			// The result is only logged. A missing or unsupported language still leaves the engine
			// in use.
			int result = tts.setLanguage(Locale.GERMANY);
	        if (result == TextToSpeech.LANG_MISSING_DATA ||
	            result == TextToSpeech.LANG_NOT_SUPPORTED) {
	            Log.e("TTS", "This Language is not supported");	            
	        } 

			tts.setOnUtteranceProgressListener(mSpeechProgressListener);
	        
	        HashMap<String, String> myHashRender = new HashMap<String, String>();
	        
	        // Each newly built engine queues a short greeting, and that includes engines rebuilt
	        // after an error.
	        tts.speak("Hallo" , TextToSpeech.QUEUE_ADD, myHashRender);
		}	
	}
	

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Fills the options menu whose items onOptionsItemSelected handles.
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.option_menu, menu);
        return true;
    }		
    	
    
	/**
	 * Refused while continuous listening is active. Otherwise the text after the first colon is
	 * trimmed and sent, so "light: light on" becomes "light on". With no colon, indexOf returns -1
	 * and substring(0) keeps the whole item.
	 */
	protected void onClickList(String item) {
		if (mApp.getContinuousService() != null && mApp.getContinuousService().getCurrentState() != ISpeechContinuous.SCS_STATE.SCS_STATE_INACTIVE){
			Log.d(TalkActivity.TAG, "Continuous running, so no single speech command.");
			showToast(getResources().getString(R.string.error_speech_but_continuous_on) + " " +
					mApp.getContext().getContinuousCommand());
		} else {
			final int splitPos = item.indexOf(':');
			final String command = item.substring(splitPos + 1).trim();
			sendMessage(command, true);
		}
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent ev) {
        // Every key press is printed to standard output.
        System.out.println("Key: " + keyCode);
        if (ev.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {            
                // The headset button starts recognition straight away without the speech dialog,
                // and the event is consumed. Other keys go to the default handling.
                case KeyEvent.KEYCODE_HEADSETHOOK:
                	startSpeechIntent(false, false);
                    return true;                
            }   
        }        
       return super.onKeyDown(keyCode, ev);
    }

    
    
	/**
	 * Is called by View, of the speak button was clicked 
	 */
	public void onSpeakButton(View view) {
		Log.i(TAG, "Speak button clicked");

		// A single dialog is refused while continuous listening is in any state but inactive. The
		// toast names the continuous command phrase.
		if (mApp.getContinuousService() != null && mApp.getContinuousService().getCurrentState() != ISpeechContinuous.SCS_STATE.SCS_STATE_INACTIVE){
			Log.d(TalkActivity.TAG, "Continuous running, so no single speech command.");
			showToast(getResources().getString(R.string.error_speech_but_continuous_on) + " " +
					mApp.getContext().getContinuousCommand());
		} else {
			// Works as a toggle. An idle dialog starts a long one, and any other state ends the
			// dialog, stops speech output that is still playing and destroys the recognizer.
			if (mSpeechDialog.getState() == SD_STATE.SD_STATE_IDLE) {
				mSpeechDialog.startDialog(false, SpeechDialog.SD_TYPE.SD_TYPE_LONG);
			} else {
				// end speech dialog nicely
				mSpeechDialog.endDialog(true);

				if (mSpeechProgressListener.isSpeaking()) {
					// stop him!
					tts.stop();
				}

				stopSpeech();
			}
		}
	}
		
	/**
	 * Is called by View, of the continuous speak button was clicked 
	 */
	public void onSpeakContButton(View view) {
		Log.i(TAG, "Speak continuous button clicked");
		
		// Without a continuous service, only a toast is shown and the icons stay as they are.
		if (mApp.getContinuousService() == null){				
			showToast("Continuous service not available.");  
		} else {
			
			// Only INACTIVE switches listening on. Every other state, including the error state,
			// is treated as on and gets switched off.
			if (mApp.getContinuousService().getCurrentState() == ISpeechContinuous.SCS_STATE.SCS_STATE_INACTIVE){
				Log.d(TalkActivity.TAG, "Starting continuous speech service.");
				// The disclaimer toast appears only for the online listen type.
				if (mApp.getContext().getContinuousListenType() == IContext.ContinuousListenType.CLT_ONLINE){
					showToast(getResources().getString(R.string.continuous_speech_disclaimer), Toast.LENGTH_LONG);						
				}
				mApp.getContinuousService().setState(ISpeechContinuous.SCS_STATE.SCS_STATE_ACTIVE_AND_RUNNING);				
			
			} 
			else {
				Log.d(TalkActivity.TAG, "Stopping continuous speech service.");
				mApp.getContinuousService().setState(ISpeechContinuous.SCS_STATE.SCS_STATE_INACTIVE);
				
				// Switching continuous off also ends any dialog, stops speech output and destroys
				// the recognizer, so nothing keeps listening.
				mSpeechDialog.endDialog();
				if (mSpeechProgressListener.isSpeaking())
					tts.stop(); // stop here too					
				
				stopSpeech();				
			}
			
			checkSpeakContinuousIconState();
		}		
	}
	
	/**
	 * Checks in order of priority. A running dialog sets only the speak icon and leaves the
	 * continuous label alone. After that come the error state, then the inactive state, and the
	 * last branch covers every other state.
	 */
	public void checkSpeakContinuousIconState() {
		final ImageButton speakButton = (ImageButton) findViewById(R.id.speak_button);
		final Button speakContButton = (Button)findViewById(R.id.btn_Cont);
		
		
		try {
			if (mSpeechDialog.getState() == SD_STATE.SD_STATE_RUNNING) {
				speakButton.setImageResource(R.drawable.listen_button_on);
			} else { // dialog is not running
				if (mApp.getContinuousService() != null && 
						mApp.getContinuousService().getCurrentState() == ISpeechContinuous.SCS_STATE.SCS_STATE_ACTIVE_AND_RUNNING_BUT_ERROR){
					speakButton.setImageResource(R.drawable.listen_button_off);						
					speakContButton.setText(getResources().getString(R.string.btn_listen_cont_error_text));
				}
				else {
					if (mApp.getContinuousService() != null && 
							mApp.getContinuousService().getCurrentState() == ISpeechContinuous.SCS_STATE.SCS_STATE_INACTIVE){
						speakButton.setImageResource(R.drawable.listen_button_off);
						speakContButton.setText(getResources().getString(R.string.btn_listen_cont_text));
					}
					else { // continuous "on" 
						speakButton.setImageResource(R.drawable.listen_button_on_cont);
						// The label names the phrase continuous listening waits for, in quotes.
						speakContButton.setText(getResources().getString(R.string.btn_listen_cont_listen_text) + " \"" +
								mApp.getContext().getContinuousCommand() + "\"");
					}
				}				 		
			}
		} catch (Throwable e) {
			// Any failure while loading the icons is logged and reported silently through ACRA
			// instead of ending the activity.
			Log.d (TalkActivity.TAG, "Continuous icon could not be loaded." + e.getMessage());
			ACRA.getErrorReporter().handleSilentException(e);
		}
	}
	
	@Override
	public void onInit(int status) {
		// Runs when the TextToSpeech engine has finished binding, whether or not it succeeded.
		checkCommandProcessor();
		// The engine is bound only now, so the language set in checkTTS is set again.
		if (status == TextToSpeech.SUCCESS)
			tts.setLanguage(Locale.GERMANY);
		
		// The flag is cleared before posting, so the request is carried out exactly once.
		if (mSpeechDialogRequested){
			mSpeechDialogRequested = false;

			final View v = findViewById(R.id.button_send);
			// Posting to a view runs the start on the UI thread after the current work is done.
			v.post(new Runnable() {
				@Override
				public void run() {
					// The wearable path switches continuous listening off only for the online
					// listen type. Offline continuous listening stays on while the wearable dialog
					// runs.
					if (mIsDialogWearable){
						if (mApp.getContext().getContinuousListenType() == IContext.ContinuousListenType.CLT_ONLINE
								&& mApp.getContinuousService() != null && mApp.getContinuousService().getCurrentState() != ISpeechContinuous.SCS_STATE.SCS_STATE_INACTIVE){
							Log.d(TalkActivity.TAG, "Continuous running and wearable, deactivating continuous online.");
							showToast(getResources().getString(R.string.error_wear_but_continuous_on));
							mApp.getContinuousService().setState(ISpeechContinuous.SCS_STATE.SCS_STATE_INACTIVE);
						}

						mApp.getWearableSpeechDialog().startDialog(mSpeechDialogParam, true);
					} else
						mSpeechDialog.startDialog(mSpeechDialogParam, mDialogType);
	
					mSpeechDialogParam = "";
				}
			});
		}
		
	}
	
    @Override
    public void onStart() {
        // The continuous listener is registered again on each start, so state changes reach this
        // instance and its icons.
        Checks.checkOnMainActivityStart(this);
    	checkCommandProcessor();

        if (mApp.getContinuousService() != null)
          mApp.getContinuousService().setListener(this); // register again

    	Log.d(TAG, "onStart");
        super.onStart();
        setupUI();
        
		// The tutorial prompt needs all of these: it was never asked, the success count is below
		// COMMANDS_FOR_TUTORIAL, and a continuous service exists and is inactive. Both answers
		// store the asked flag, so it appears only once.
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplication().getBaseContext());
		
		int succesfullCommands = settings.getInt("pref_key_successful_commands", 0);
		final boolean tutorialWasAsked = settings.getBoolean("pref_key_tutorial_was_asked", false);
		final TalkActivity activity = this;
		if (!tutorialWasAsked && succesfullCommands < COMMANDS_FOR_TUTORIAL && mApp.getContinuousService() != null && 
				mApp.getContinuousService().getCurrentState() == ISpeechContinuous.SCS_STATE.SCS_STATE_INACTIVE){
			View dialoglayout = getLayoutInflater().inflate(R.layout.tutorial_ask, null);
		    new AlertDialog.Builder(this)
		    .setView(dialoglayout)
		    .setTitle(getResources().getString(R.string.menu_tutorial)) 		    
		    .setPositiveButton(
		    	getResources().getString(R.string.yes),
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		        	    Editor editor = settings.edit();
		        	    editor.putBoolean("pref_key_tutorial_was_asked", true);
		        	    editor.commit();
		        	    
		        	    // Only the yes answer opens the coaching marks.
		        	    Coaching coaching = new Coaching(activity);
		        	    coaching.onCoachMark();		        	    
		            }
		    })
		    .setNegativeButton(
		        getResources().getString(R.string.no),
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialogInterface, int i) {
		        	    Editor editor = settings.edit();
		        	    editor.putBoolean("pref_key_tutorial_was_asked", true);
		        	    editor.commit();		        	    
		            }
		    })
		    .show();
		}
    }

    @Override
    public synchronized void onResume() {
        // Fetches the processor again, because a settings change can mark it dirty while the
        // activity is in the background.
        checkCommandProcessor();

    	Log.d(TAG, "onResume");
        super.onResume();
    }

    /**
     * Set up the UI and background operations
     */
    private void setupUI() {
        Log.d(TAG, "setupUI()");

        // Initialize the array adapter for the conversation thread
        if (mConversationArrayAdapter == null)
        	mConversationArrayAdapter = new ArrayAdapter<String>(this, R.layout.message);
        mConversationView = (ListView) findViewById(R.id.in);
        mConversationView.setAdapter(mConversationArrayAdapter);

        // Initialize the compose field with a listener for the return key
        mOutEditText = (EditText) findViewById(R.id.edit_text_out);
        // Return key presses in the edit field go through mWriteListener to sendMessage.
        mOutEditText.setOnEditorActionListener(mWriteListener);

        // Initialize the send button with a listener that for click events
        mSendButton = (Button) findViewById(R.id.button_send);
        mSendButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Send a message using content of the edit text widget
                TextView view = (TextView) findViewById(R.id.edit_text_out);
                String message = view.getText().toString();
                sendMessage(message, true);
            }
        });


        ListView lv = (ListView)findViewById(R.id.in);
        // This adapter replaces the conversation adapter that was set on the same list a few lines
        // above. The last setAdapter wins, so the list shows the processor's commands.
        ArrayAdapter<String> myarrayAdapter = 
                 new ArrayAdapter<String>(this, 
                           android.R.layout.simple_list_item_1, mCommandProcessor.getCommands() );
                  lv.setAdapter(myarrayAdapter);
                  // Turns on the list view's built-in text filter for the command list.
                  lv.setTextFilterEnabled(true);
                  myarrayAdapter.notifyDataSetChanged();
                  lv.setSelection(0);
                  
                  this.checkSpeakContinuousIconState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item that is handled returns true. Ids that are not handled go to the default
        // implementation.
        switch (item.getItemId()) {

            case R.id.action_settings:
            	Log.i(TAG, "Settings button clicked");
            	Intent s_intent = new Intent(this, SettingsActivity.class);
                startActivity(s_intent);
                return true;	
                
            case R.id.action_help:
            	Log.i(TAG, "Help button clicked");
            	Intent h_intent = new Intent(this, HelpActivity.class);
                startActivity(h_intent);
                return true;

            case R.id.action_about:
            	Log.i(TAG, "About button clicked");
            	Intent a_intent = new Intent(this, AboutActivity.class);
                startActivity(a_intent);
                return true;
                
            case R.id.action_share:
            	Log.i(TAG, "Share button clicked");
            	Intent sh_intent = new Intent(this, ShareActivity.class);
                startActivity(sh_intent);
                return true;       

            case R.id.action_feedback:
            	Log.i(TAG, "Feedback button clicked");
            	// Feedback opens the poll at any time, with none of the conditions
            	// onSuccessfulCommand checks.
            	Poll.startPoll(this, getLayoutInflater());
                return true;
                
            case R.id.action_tutorial:
            	Log.i(TAG, "Tutorial button clicked");
        	    Coaching coaching = new Coaching(this);
        	    coaching.onCoachMark();
                return true;

            case R.id.action_report:
            	Log.i(TAG, "Report button clicked");
            	// send a report without an exception
            	ACRA.getErrorReporter().handleSilentException(null);
            	showToast(getResources().getString(R.string.report_sent));
            	
        		PreferenceManager.getDefaultSharedPreferences(getApplication().getBaseContext());	
		        
        		final View dialoglayout = getLayoutInflater().inflate(R.layout.report_description, null);
	            new AlertDialog.Builder(this)
	            	.setView(dialoglayout)
				    .setTitle(getResources().getString(R.string.menu_report))
				    .setPositiveButton(
				    	getResources().getString(R.string.btn_ok),
				        new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton) {
				            	EditText descriptionTextField = (EditText) dialoglayout.findViewById(R.id.field_description);
				            	String description = descriptionTextField.getText().toString();
				            	try {
									// The description is URL-encoded before it goes into the query
									// string, so "lamp is off" becomes "lamp+is+off".
									description = URLEncoder.encode(description, "UTF-8");
						            URL url = new URL("https://reports.example/acra/crashlog.php?reportdescription=" + description);

									// make API call
						            RESTCallBackgroundTask task = new RESTCallBackgroundTask(description, "", "", "GET",
						                	new RESTCallBackgroundTask.ResultCallback() {
						                		@Override
				                				public void onResult(int errorCode, String errorText) {}
						            		}
						                );
						            task.execute(url);
								} catch (Throwable e) {
									e.printStackTrace();
								}
				            }
				    })
				    .setNegativeButton(
				        getResources().getString(R.string.cancel),
				        new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialogInterface, int i) {
				            }
				    })
				    .show();
            	
                 return true;
                 
        }
        
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Releases what onCreate set up: the TTS engine is stopped and shut down, and the receiver
        // is unregistered.
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        if (tts != null){
        	tts.stop();
        	tts.shutdown();
        	tts = null;
        }
       if (mNMAReceiver != null) {
    	  unregisterReceiver(mNMAReceiver);
          mNMAReceiver = null;
      }
    }
    
 
    
       /**
     * Sends a message.
     * @param message  A string of text to send.
     */
    public ExecutableCommand sendMessage(String message, boolean speakResult) {
       
    	// A null result means the processor matched no command, and only the "InvalidCommand"
    	// event is recorded. A non-null result gets the unmute step, the spoken prompt, the text
    	// copied into the edit field and a success or failure event.
    	ExecutableCommand executedCommand = mCommandProcessor.sendCommand(message);    
       
        if(executedCommand != null){
          // Undoes the beep muting that startSpeechIntent applies to short dialogs once a command
          // has been recognised.
          if (mSpeechDialog.getDialogType() == SpeechDialog.SD_TYPE.SD_TYPE_SHORT){
        	  Log.d(TalkActivity.TAG, "Unmuting");
              BeepHandlerService.muteBeep(false);	    	  
          }
          
          if(speakResult) {
        	  // only a running speech dialog waits for the voice before it listens again
        	  speak(executedCommand.getPrompt(), mSpeechDialog.getState() == SpeechDialog.SD_STATE.SD_STATE_RUNNING); 
          }
         
          // Puts the text that was sent into the edit field, so a spoken command is shown there as
          // well.
          mOutEditText.setText(message); 
          
          final CommandResult commandResult = executedCommand.getCommandResult(); 
          // A command that has no result object counts as successful. Only a result that reports
          // failure records "ErrorCommand".
          final boolean successful = (commandResult == null || commandResult.isSuccessful());
   
          
          if (successful){
	          // Record valid command in Google Analytics.
	          mTracker.send(new HitBuilders.EventBuilder()
	             .setCategory("Commands")
	             .setAction("ValidCommand")
	             .setLabel(message)
	             .build());         
          }
          else
          {
   	          // Record failed command in Google Analytics.
	          mTracker.send(new HitBuilders.EventBuilder()
	             .setCategory("Commands")
	             .setAction("ErrorCommand")
	             .setLabel(message)
	             .build());        	  
          }
        } else {
   	          // Record invalid command in Google Analytics.
	          mTracker.send(new HitBuilders.EventBuilder()
	             .setCategory("Commands")
	             .setAction("InvalidCommand")
	             .setLabel (message)
	             .build());
        }
        
        return executedCommand;
    }
    
    private OnEditorActionListener mWriteListener =
        new OnEditorActionListener() {
        // Because of the && short-circuit, the event is read only for IME_NULL, which is the
        // action the return key produces. The method returns true for every action, so all of them
        // are consumed.
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // If the action is a key-up event on the return key, send the message
            if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_UP) {
                String message = view.getText().toString();
                sendMessage(message, true);
            }
            return true;
        }
    };


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Fetches the processor again first, because the result may arrive after a settings
        // activity marked it dirty.
        checkCommandProcessor();
   		 
       Log.d(TalkActivity.TAG, "onActivityResult: " + requestCode);
       switch (requestCode) {
           // Any result other than OK, including a cancel, counts as invalid user input. On OK the
           // whole list of matches goes to the dialog.
           case REQUEST_CODE_SPEECH: {
        	   if (resultCode != Activity.RESULT_OK){        		
        		   mSpeechDialog.userInputInvalid();        		   
        	   } else {        		  
                   ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                   mSpeechDialog.handleUserInput(matches);
        	   }                   
        	   break;
           }	
           
           case REQUEST_START_DIALOG: {
               // start the dialog by intent
        	   mSpeechDialog.startDialog(false, SpeechDialog.SD_TYPE.SD_TYPE_LONG);
        	   Log.e(TalkActivity.TAG, "Speech dialog started by intent.");
        	   break;
           }
           
       }
   }


    /**
      * Talk to the phone
      */
  	public synchronized void startSpeechIntent(final boolean withGui, final boolean freeform) {
  		// Without a recognition service, the dialog is told so and nothing is started.
  		if (!SpeechRecognizer.isRecognitionAvailable(this)) {
		    Log.e(TalkActivity.TAG, "Speech recognition is not available.");
		    mSpeechDialog.noSpeechRecognition();
  		} else {      	
        	// Both missing network info and the dummy connection type are reported to the dialog
        	// as a network error.
        	final NetworkInfo ni = SpeechContinuousWatchdog.getNetworkInfo(getBaseContext());
        	if (ni != null){
        		Log.d(TalkActivity.TAG, "Connection type: " + ni.getType());
        	
	        	if (ni.getType() == ConnectivityManager.TYPE_DUMMY){
	        		// no network sent here, stop this
	    	        Log.d(TalkActivity.TAG, "Calling startSpeech, but network error.");
	    	        mSpeechDialog.networkError();
	        	}
	        	else 
	    	    {
	    	        Log.d(TalkActivity.TAG, "Calling startSpeech.");
	    	        
	    	        // we may want to mute the beep for a short dialog
	    	        if (mSpeechDialog.getDialogType() == SpeechDialog.SD_TYPE.SD_TYPE_SHORT){
	    	    		showToast(getResources().getString(R.string.sc_start_dialog), Toast.LENGTH_SHORT);
	    	        	BeepHandlerService.muteBeep(true);
	    	        }
	    	            	      	    	        			
	    	    	if (mSpeechRecognizerCustom == null){
	    		    	mSpeechRecognizerCustom = SafeSpeechRecognizer.createSpeechRecognizer(this);
	    	    		mSpeechRecognizerCustom.setRecognitionListener(new SpeechListener(this));        		
	    	    	}            	    	
	    	    	
	    	    	Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	    	    	intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
	    	    	intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
	    	    	        getPackageName());
	    	    	// Asks for at most 5 alternatives, which come back as the match list the
	    	    	// dialog handles.
	    	    	intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
	    			// The language tag joins the context's language and country with a hyphen, so
	    			// a German-Germany locale gives "de-DE".
	    			String promptLanguage = mApp.getContext().getLocale().getLanguage() + "-" + mApp.getContext().getLocale().getCountry();
	    			Log.d(TalkActivity.TAG, "Setting recognizer language to " + promptLanguage);
	    	    	intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, promptLanguage);
	    	    	
	                mSpeechRecognizerCustom.startListening(intent, mApp);
	                Log.i(TalkActivity.TAG, "Start custom speech listener");
	    	    }
        	} else {
        		// network error
    	        mSpeechDialog.networkError();
    	        Log.d(TalkActivity.TAG, "Calling startSpeech, but network error.");    	        
        	}
        }
    }
  	
	/**
	 * Does nothing when no recognizer exists. A failing destroy is only logged, and the field is
	 * cleared in any case, so the next start builds a new recognizer.
	 */
	public synchronized void stopSpeech(){
		Log.d(TalkActivity.TAG, "Calling stopSpeech.");
		

		if (mSpeechRecognizerCustom != null){
			Log.d(TalkActivity.TAG, "Destroying recognizer.");
			
			mSpeechRecognizerCustom.stopListening();
			
			try {
					mSpeechRecognizerCustom.destroy();
				} catch (Exception e) {
					Log.d(TalkActivity.TAG, "Destroy failed");
					e.printStackTrace();					
				}
			mSpeechRecognizerCustom = null;						
			
	    	// The beep is turned back on only when a recognizer was actually torn down.
	    	BeepHandlerService.muteBeep(false);
		}      	
		
    }
    
    
	private void showScreen() {

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
				WindowManager.LayoutParams.FLAG_FULLSCREEN |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				);
	}
	
	/**
	 * Short toast, for callers that don't pick a length.
	 */
	public void showToast(String text) {
		showToast(text, Toast.LENGTH_SHORT);
	}
	
	public void showToast(String text, int length) {
		final Toast toast = Toast.makeText(this, text, length);
		toast.show();
	}
	
	/**
	 * Speaks and returns at once, with no waiting.
	 */
	public void speak(String text){
		speak(text, false, 0);
	}
	
	
	/**
	 * Waits by polling when waitUntilFinished is true, because the timeout is 0.
	 */
	public void speak(String text, final boolean waitUntilFinished){
		speak (text, waitUntilFinished, 0);
	}	
	
	public void speak(String text, final boolean waitUntilFinished, final int timeout) {
		// Returns before the engine is touched, so null or empty text never creates an engine.
		if (text == null || text.isEmpty())
			return;
		
		// Builds the engine again if it is missing or an error was reported since the last call.
		checkTTS(); // just in case

        final HashMap<String, String> myHashRender = new HashMap<String, String>();
        // QUEUE_ADD appends the text behind anything still playing instead of cutting it off.
        tts.speak(text , TextToSpeech.QUEUE_ADD, myHashRender);

        // The wait blocks the calling thread. A timeout of 0 or less polls until both the progress
        // listener and the engine report silence. A positive timeout sleeps exactly that many
        // milliseconds, whether or not speech has ended.
        if (waitUntilFinished){
        	if (timeout <= 0){
        		int waited = SPEAK_INITIAL_WAIT;
        		// initial wait before polling the speaking state
				try {
					Thread.sleep(SPEAK_INITIAL_WAIT);
				} catch (InterruptedException e1) {
					// should not happen
				}
				
        		// The loop runs until both sources report silence and has no upper limit. An
        		// interrupt is swallowed and polling carries on.
        		while (mSpeechProgressListener.isSpeaking() || tts.isSpeaking()){
        			try {
						Thread.sleep(SPEAK_WAIT_STEP);
        				waited += SPEAK_WAIT_STEP;
					} catch (InterruptedException e) {
	        			// should not happen
					}
        		}    

	        	Log.d(TalkActivity.TAG, "Waited for speak for ms: " + waited);
        	} else {
        		try {
					Thread.sleep(timeout);
				} catch (InterruptedException e) {
					// should not happen
				}        		
        	}
        }        	
	}
	
	/**
	 * Get the speech dialog for this activity
	 */
	public SpeechDialog getSpeechDialog(){
		return mSpeechDialog;
	}    
	
	@Override
	public void onBackPressed(){
		Log.d(TAG, "Back pressed, going to home screen");
		// Back sends the home screen to the front instead of calling the default back handling, so
		// this activity is not finished and stays in its task.
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(startMain);
	}
	    
}
