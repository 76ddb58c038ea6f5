/*
 * Application object that starts the app's background parts and owns shared objects. onCreate sets
 * up crash reporting, binds the in-app billing service, and starts the beep and TCP listen
 * services. It sets up the UPnP objects only when the package name contains "upnp", then registers
 * the notes and starts the continuous speech service chosen in preferences. The CommandProcessor
 * is created lazily and supplies the IContext that activities and notes use. Context also calls
 * startContinuousService when the listen type changes. Toast helpers post to the main looper so
 * background threads can use them.
 */
package com.belvelor.control;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.belvelor.control.activation.TCPListenService;
import com.belvelor.control.billing.BillingService;
import com.belvelor.control.bindings.BindingFactory;
import com.belvelor.control.bindings.cling.ClingUPNPService;
import com.belvelor.control.bindings.cling.UPNPBindingFactory;
import com.belvelor.control.bindings.cling.UPNPDeviceManager;
import com.belvelor.control.bindings.cling.UPNPMusicLibrary;
import com.belvelor.control.bindings.cling.UPNPNoPlaylistsNote;
import com.belvelor.control.bindings.cling.UPNPServiceProvider;
import com.belvelor.control.bindings.hue.HUENoGroupsNote;
import com.belvelor.control.customer.MuteNote;
import com.belvelor.control.customer.NoteManager;
import com.belvelor.control.speech.continuous.BeepHandlerService;
import com.belvelor.control.speech.continuous.ISpeechContinuous;
import com.belvelor.control.speech.continuous.SpeechContinuousService;
import com.belvelor.control.speech.continuous.SpeechContinuousServiceSphinx;
import com.belvelor.control.wearable.WearableSpeechDialog;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * ACRA sends crash reports silently to the form endpoint set here, with SSL certificate validation
 * left on.
 */
@ReportsCrashes(
		mode = ReportingInteractionMode.SILENT,
		resToastText = R.string.crash_report,
		disableSSLCertValidation = false,
		formUri = "https://crashreports.example/acra/crashlog.php"
)
public class Talk2HUEApplication extends Application implements IExtendedApplication, UPNPServiceProvider{

	public static final String TAG = "Talk2HUEApp";
	/**
	 * Set in onCreate and read by the posted toast runnables, including the static one.
	 */
	private static Talk2HUEApplication mInstance = null;
	
	BillingService mServiceConn = new BillingService();
	
	private CommandProcessor mCommandProcessor = null;
	
	protected NoteManager mNoteManager = new NoteManager();

	WearableSpeechDialog mWearableSpeechDialog = new WearableSpeechDialog(this);
	
	private Tracker mTracker;

	private ISpeechContinuous mSpeechContinuousService = null;

	private UPNPDeviceManager mUPNPDeviceManager = null;
	private ClingUPNPService mUpnpService = null;
	
	/**
	 * Creates the processor on first use, so getContext can be called at any point once the
	 * application exists.
	 */
	public CommandProcessor getCommandProcessor()
	{
		if (mCommandProcessor == null)
			resetCommandProcessor();
		return mCommandProcessor;
	}

	public IContext getContext()
	{
		return getCommandProcessor().getContext();
	}
	
	/**
	 * Replaces the processor: getContext then returns the new processor's context, while objects
	 * that kept the old context go on using it.
	 */
	public void resetCommandProcessor()
	{
		mCommandProcessor = new CommandProcessor(this, this.getResources());
	}
	
	public WearableSpeechDialog getWearableSpeechDialog()
	{
		return mWearableSpeechDialog;
	}
	
	public ISpeechContinuous getContinuousService()
	{
		return mSpeechContinuousService;
	}
	
	public NoteManager getNoteManager()
	{
		return mNoteManager;
	}
	
	public UPNPDeviceManager getUPNPDeviceManager()
	{
		return mUPNPDeviceManager;
	}

	public ClingUPNPService getUpnpService()
	{
		return mUpnpService;
	}

	public void openMainActivity(Activity activity, boolean askTTS)
	{
		getContext().getBindingFactory().forwardToNextPage(activity, getContext(), askTTS);
	}

	public void deactivateBinding()
	{
		getContext().getBindingFactory().getBinding("upnp", getContext()).setActive(false);
	}

	/**
	 * The chosen player's playlists fill the library, which searches and the no-playlists note read.
	 */
	public void setUPNPReady()
	{
		mUpnpService.getPlaylists();
	}
	
	public void setSpeechContinuousService(ISpeechContinuous speechContinuousService)
	{
		mSpeechContinuousService = speechContinuousService;
	}

	@Override
	protected void attachBaseContext(android.content.Context base) {
		super.attachBaseContext(base);
		// MultiDex is installed here so it is in place before onCreate runs and before classes
		// from secondary dex files load.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Initialised first so that crashes in the rest of onCreate are reported.
		ACRA.init(this);
		mInstance = this;


		Log.d(TAG,"Starting services");
		BillingService.setPackageName(getPackageName());
		Intent serviceIntent =
				new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Limiting the intent to the Play Store package makes it explicit, which bindService
		// requires on newer Android versions.
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConn, android.content.Context.BIND_AUTO_CREATE);

		Intent beeperIntent = new Intent(this, BeepHandlerService.class);
		startService(beeperIntent);

		// The UPnP flavor's binding and service exist before the first getContext builds the bindings.
		if (getPackageName().contains("upnp")) {
			BindingFactory.setAdditionalBindingFactory(new UPNPBindingFactory());
			mUPNPDeviceManager = new UPNPDeviceManager(this);
			mUpnpService = new ClingUPNPService(this, mUPNPDeviceManager, new UPNPMusicLibrary());
			mUpnpService.startService(this);
		}

		// Each note gets the IContext taken from the lazily created CommandProcessor.
		mNoteManager.addNote(new MuteNote(getContext()));
		mNoteManager.addNote(new HUENoGroupsNote(getContext()));
		mNoteManager.addNote(new UPNPNoPlaylistsNote(getContext()));
		
		Intent i = new Intent(this, TCPListenService.class);
		startService(i);

		String sContinuousType = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_key_continuous_type", null);
		// A missing or empty preference falls back to CLT_ONLINE, the default declared in Context.
		if ((null != sContinuousType) && (!sContinuousType.isEmpty()))
		{
			Log.d(TAG, "Continuous type: " + sContinuousType);
		} else
		{
		    sContinuousType = Context.DEFAULT_CONTINUOUS_LISTEN_TYPE.toString();
		}

		// true skips stopping the services, since this method has not started any yet.
		startContinuousService(sContinuousType, true);
	}

	/**
	 * Any string other than the name of CLT_ONLINE starts the offline service, for example
	 * "CLT_OFFLINE" or an unknown stored value. When initial is false, both services are stopped
	 * first, so the call starts at most one of the two.
	 */
	public void startContinuousService(String sContinuousType, boolean initial)
	{

		Intent speechContIntentOnline = new Intent(this, SpeechContinuousService.class);
		Intent speechContIntentSphinx = new Intent(this, SpeechContinuousServiceSphinx.class);

		if (!initial)
		{
			Log.d(TAG, "Stopping continuous services");
			stopService(speechContIntentOnline);
			stopService(speechContIntentSphinx);
		}
		
		if (sContinuousType.equals(IContext.ContinuousListenType.CLT_ONLINE.toString()))
		{
			Log.d(TAG, "Starting speech continuous service online.");
			startService(speechContIntentOnline);
		} else {
			Log.d(TAG, "Starting offline sphinx speech continuous service.");
			startService(speechContIntentSphinx);
		}
	}

	public void showToast(String text) {
		showToast(text, Toast.LENGTH_SHORT);
	}
	
	public void showToast(String text, int duration) {
		Toast toast = Toast.makeText(this, text, duration);
		toast.show();		
	}
	
	public void showSafeToast(final String text, final int duration) {
		// A Handler on the main looper lets this be called from any thread; the toast appears
		// after a 50 ms delay.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			public void run() {
				Toast.makeText(mInstance.getBaseContext(), text, duration).show();
			}
		}, 50);
	}

	/**
	 * Same as showSafeToast for callers without an application reference; it depends on mInstance,
	 * which is set in onCreate.
	 */
	public static void staticShowSafeToast(final String text, final int duration) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			public void run() {
				Toast.makeText(mInstance.getBaseContext(), text, duration).show();
			}
		}, 50);
	}
	
	@Override
	public void onTerminate()
	{
		super.onTerminate();		
		
		// Unbinds only when BillingService has an instance holding a connected billing service.
		if ((BillingService.mServiceInstance != null)&&(BillingService.mServiceInstance.getBillingService() != null))
			unbindService(mServiceConn );        

		Intent beeperIntent = new Intent(this, BeepHandlerService.class);
		stopService(beeperIntent);
        
		// Dropping the processor makes the next getCommandProcessor call build a new one.
		mCommandProcessor = null;
		
	}	
	
	/**
	 * synchronized so that concurrent first calls create only one tracker, which is then reused.
	 */
	synchronized public Tracker getDefaultTracker() {
		if (mTracker == null) {
			mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
			mTracker.enableAdvertisingIdCollection(true);
		}
		return mTracker;
	}
}
