/*
 * Holds the app-wide state that screens and services share: locale, resources, the configuration
 * manager, dialog prompts, the binding factory and the continuous-listening settings. The
 * constructor registers the instance as the static singleton before it builds the managers, and
 * each manager receives this object. The command and sensitivity setters store the new value, then
 * invalidate any running continuous service so it picks up the change. setContinuousListenType
 * deactivates that service, chooses the command for the new type and asks the application to
 * restart the matching service.
 */
package com.belvelor.control;

import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;

import com.belvelor.control.bindings.BindingFactory;
import com.belvelor.control.bindings.IBindingFactory;
import com.belvelor.control.itemcontrols.ItemControl;
import com.belvelor.control.maintenance.Configuration;
import com.belvelor.control.maintenance.ConfigurationManager;
import com.belvelor.control.speech.DialogPromptsManager;
import com.belvelor.control.speech.continuous.ISpeechContinuous;

import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class Context implements IContext {

	public static String TAG = "Context";

	/**
	 * Holds the most recently constructed instance; it stays null until the first constructor
	 * call, so getStaticContext returns null before then.
	 */
	static private Context mStaticContext = null;
		
	private Locale mLocale = null;
	Resources mResources = null;
	private Properties mProperties = new Properties();
	Talk2HUEApplication mApp = null;
	private ConfigurationManager mConfigurationManager = null;
	BindingFactory mBindingFactory = null;	
	/**
	 * The command now in effect, copied from the online or offline field by
	 * setContinuousListenType or by the two setters; null until one of them runs.
	 */
	private String mCurrentContinuousCommand;
	private String mContinuousCommandGoogle = "Paula";
	private String mContinuousCommandSphinx = "Ok Emma";
	private int mContinuousCommandSensitivity = 4;
	private DialogPromptsManager mDialogPromptsManager = null;
	/**
	 * Null until setContinuousListenType is first called, because the constructor does not set it.
	 */
	private ContinuousListenType mContinuousListenType; 
	
	public final static ContinuousListenType DEFAULT_CONTINUOUS_LISTEN_TYPE = ContinuousListenType.CLT_ONLINE;
		
	/** Constructor for the Context singleton object. 
	 *  
	 *  @param application This gives the context object a handle to the application
	 *  @param locale The locale used by the application
	 *  @param currentResources This gives the context object a handle to the current
	 *  resources of the application.
	 */
	public Context(Talk2HUEApplication application, Locale locale, Resources currentResources)
	{
		mApp = application;
		mLocale = locale;
		mResources = currentResources;
		// Assigned before the managers below are built, so any of them that reaches
		// getStaticContext while it is being constructed already finds this instance.
		mStaticContext = this;
		mConfigurationManager = new ConfigurationManager(this, new Configuration(this, "-"));
		
		mDialogPromptsManager = new DialogPromptsManager(application, this);
		mBindingFactory = new BindingFactory(this);
	}
	
	/** Returns the statically instantiated context object
	 * 	This function only gives access to the global singleton instance.
	 *  
	 * @return static context instance
	 */
	public static Context getStaticContext()
	{
		return mStaticContext;
	}
	
	public Locale getLocale() {
		return mLocale;
	}
	
	public ConfigurationManager getConfigurationManager() {
		return mConfigurationManager;
	}
	
	public IBindingFactory getBindingFactory() {
		return mBindingFactory;
	}

	public DialogPromptsManager getDialogPromptsManager()
	{
		return mDialogPromptsManager;
	}

	public void setContinuousListenType(ContinuousListenType t)
	{
		// The current service is made inactive first, so it stops acting on the old type and
		// command while the switch happens.
		if (getApp().getContinuousService() != null)
			getApp().getContinuousService().setState(ISpeechContinuous.SCS_STATE.SCS_STATE_INACTIVE);
		
		mContinuousListenType = t;
		
		switch (t)
		{
		case CLT_ONLINE:
			{
				String sContinuousCommand = PreferenceManager.getDefaultSharedPreferences(getApp()).getString("pref_key_master_command", null);
				// A missing or empty preference falls back to the stored online command, which
				// setContinuousCommand also keeps up to date.
				if ((null != sContinuousCommand) && (!sContinuousCommand.isEmpty()))
				{
					Log.d(TAG, "Preferences master command: " + sContinuousCommand);
					setContinuousCommand(sContinuousCommand);
				} else
				{
					setContinuousCommand(mContinuousCommandGoogle);					
				}
			}
			break;
		case CLT_OFFLINE:
			{
				// Assigned directly rather than through setOfflineContinuousCommand, so no
				// invalidate is sent; the restart below starts the service fresh anyway.
				mCurrentContinuousCommand = mContinuousCommandSphinx;
			}
			break;
		}
		// Passing false makes the application stop both continuous services before it starts the
		// one whose name matches t.
		mApp.startContinuousService(t.toString(), false);
	}

	public ContinuousListenType getContinuousListenType()
	{
		return mContinuousListenType;
	}
	
	public String getContinuousCommand()
	{
		return mCurrentContinuousCommand;
	}
	
	/**
	 * Also overwrites the online default, so a later switch to CLT_ONLINE with an empty preference
	 * reuses this command.
	 */
	public void setContinuousCommand(String continuousCommand)
	{
		Log.d(TAG,"Setting continuous command to: " + continuousCommand);
		mCurrentContinuousCommand = continuousCommand;				
		mContinuousCommandGoogle = continuousCommand;
		if (mApp.getContinuousService() != null)
			mApp.getContinuousService().invalidate();
	}

	public void setOfflineContinuousCommand(String offlineMasterCommand)
	{
		Log.d(TAG,"Setting offline continuous command to: " + offlineMasterCommand);
		mCurrentContinuousCommand = offlineMasterCommand;
		mContinuousCommandSphinx = offlineMasterCommand;
		if (mApp.getContinuousService() != null)
			mApp.getContinuousService().invalidate();
	}
	
	/**
	 * A null argument throws NullPointerException when it is unboxed into the int field.
	 */
	public void setMasterCommandSensitivity(Integer masterCommandSensitivity)
	{
		mContinuousCommandSensitivity = masterCommandSensitivity;
		if (mApp.getContinuousService() != null)
			mApp.getContinuousService().invalidate();
	}
	
	public int getMasterCommandSensitivity()
	{
		return mContinuousCommandSensitivity;
	}
	
	public Resources getResources() {
		return mResources;
	}

	public Map<String, ItemControl> getItemControls() {
		return mConfigurationManager.getParsedItemControls();
	}
	
	public Properties getProperties() {
		return mConfigurationManager.getCurrentConfiguration().getProperties();
	}
	
	public Talk2HUEApplication getApp()
	{
		return mApp;
	}
}
