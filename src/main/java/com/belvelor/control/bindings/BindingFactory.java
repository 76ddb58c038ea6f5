/*
 * Builds the set of integration bindings for the running app variant and decides which screen the
 * user sees next. The constructor fills a TreeMap keyed by binding id, choosing entries by package
 * name. It then lets an optional static extra factory add or change entries, and fails if the map
 * ends up empty. checkAllBindingStatesOk and forwardToNextPage both walk that map in sorted key
 * order. An active binding that must be configured but is not ready therefore gets its config page
 * before the main activity is started.
 */
package com.belvelor.control.bindings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.belvelor.control.IContext;
import com.belvelor.control.Talk2HUEApplication;
import com.belvelor.control.TalkActivity;
import com.belvelor.control.bindings.hue.HUEBinding;
import com.belvelor.control.bindings.openhab.OpenHABBinding;
import com.belvelor.control.bindings.rest.RESTBinding;
import com.belvelor.control.bindings.tthi.TTHIBinding;
import com.belvelor.control.speech.continuous.ISpeechContinuous;

import java.util.Map;
import java.util.TreeMap;

public class BindingFactory implements IBindingFactory {
	public static String TAG = "BindingFactory";
	
	/**
	 * Static and shared by all instances, so it must be set before a BindingFactory is constructed
	 * to affect that instance's map.
	 */
	private static AdditionalBindingFactory mAdditionalBindingFactory = null;
	
	/**
	 * TreeMap keeps ids sorted, e.g. "hue" < "openhab" < "rest" < "tthi", which fixes which
	 * unready binding is sent to configuration first.
	 */
	private Map<String, IBinding> mBindings = new TreeMap<String, IBinding>();
	
	private IContext mContext;
	
	public BindingFactory(IContext context) {
		initializeBindings(context);
	}
	
	public static void setAdditionalBindingFactory(AdditionalBindingFactory additionalBindingFactory) {
		mAdditionalBindingFactory = additionalBindingFactory;
	}
	
	/**
	 * Package names other than the four matched here add nothing on their own, so they rely on the
	 * extra factory or end in the exception.
	 */
	public void initializeBindings(IContext context) {
		String packageName = context.getApp().getPackageName();
		
		if (packageName.equals("com.belvelor.control.pro")) {
			mBindings.put("hue", new HUEBinding(context));
			mBindings.put("tthi", new TTHIBinding(context));
			mBindings.put("rest", new RESTBinding(context));
			mBindings.put("openhab", new OpenHABBinding(context));
		} else if (packageName.equals("com.belvelor.control.music")) {
			mBindings.put("tthi", new TTHIBinding(context));
		} else if (packageName.equals("com.belvelor.control.trial") ||
			packageName.equals("com.belvelor.control")) {
			mBindings.put("hue", new HUEBinding(context));
		}
		
		// Runs after the built-in entries, so it can overwrite a binding under an existing id as
		// well as add new ones.
		if (mAdditionalBindingFactory != null) {
			mAdditionalBindingFactory.initializeBindings(context, mBindings);
		}
		
		// Checked last so that bindings supplied only by the extra factory count.
		if (mBindings.size() == 0) {
			throw new RuntimeException("No binding was created for package: " + packageName);
		}
	}
	
	@Override
	public IBinding getBinding(String id, IContext context) {
		IBinding binding = null;
		
		// Unknown ids are logged and yield null, which callers must handle.
		if (mBindings.containsKey(id)) {
			binding = mBindings.get(id);
		} else {
			Log.d(TAG, "Binding did not exist: " + id);
		}
		
		return binding;
	}
	
	/**
	 * Returns true unless some active binding that must be configured is not ready. The loop does
	 * not stop at the first failure, so every such binding is marked not configured.
	 */
	public boolean checkAllBindingStatesOk() {
		boolean ret = true;
		
		for (Map.Entry<String, IBinding> entry : mBindings.entrySet())
		{
		   IBinding binding = entry.getValue();
		   
		   // Inactive bindings and those needing no configuration never affect the result.
		   if (!binding.isActive()) {
			   Log.d(TAG, "Binding: " + binding.getName() + " not active.");
			   continue;
		   } else if (!binding.mustBeConfigured()) {
			   Log.d(TAG, "Checking binding: " + binding.getName() + " must not be configured.");
			   continue;
		   }
		   
		   boolean isReady = binding.isReady();
		   
		   Log.d(TAG, "Checking binding: " + binding.getName() + " IsReady: " + binding.isReady() + " MustBeConfigured: " + binding.mustBeConfigured() + " isConfigured: " + binding.isConfigured());
		   if(!isReady) {
		       ret = false;
		       binding.setConfigured(false);
		       Log.d(TAG, "Setting binding: " + binding.getName() + " to not configured.");
		   }
		}
		
		if (ret) {
			Log.d(TAG, "All bindings ok.");
		}
		
		return ret;
	}
	
	public void forwardToNextPage(Activity activity, IContext context, boolean resetSpeechEngine) {
		// Forward to the config page of the first active binding that is not ready
		for (Map.Entry<String, IBinding> entry : mBindings.entrySet())
		{
		   IBinding binding = entry.getValue();
		   
		   // Only the first match in key order is handled. It is marked configured before its
		   // config page opens, and the method returns without starting the main activity.
		   if (binding.isActive() && binding.mustBeConfigured() && !binding.isReady()) {
		       binding.setConfigured(true);
		       
		       Log.d(TAG, "Forwarding to config page for: " + binding.getName());
		       
		       ((Talk2HUEApplication)context.getApp()).showSafeToast("Configuring " + binding.getName() + "!", Toast.LENGTH_SHORT);
		       
		       binding.showConfigPage(context, activity);
		       return;
		   }
		}
		
	    // Start the main actionbar driven activity
        Talk2HUEApplication app = ((Talk2HUEApplication)context.getApp());
        // Determine whether speech should be started immediately for the user
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(app.getBaseContext());
        boolean startSpeechAutomatically = false;
        // An absent preference leaves speech auto-start off.
        if(sharedPreferences != null && sharedPreferences.contains("pref_key_speech_on_start")) {
        	startSpeechAutomatically = sharedPreferences.getBoolean("pref_key_speech_on_start", false);
        }
        
        // The command processor is reset only when the caller asks for it; otherwise the existing
        // one is kept.
        if (resetSpeechEngine) {
        	app.resetCommandProcessor();
        }
        
        Log.d(TAG, "Starting main activity.");
        final Intent intent = new Intent(app, TalkActivity.class);
        // Only set if set that way by the user in the preferences
        // If already on (e.g. screen rotation), this does nothing
        if(startSpeechAutomatically &&
        	(app.getContinuousService() == null ||
            app.getContinuousService().getCurrentState() == ISpeechContinuous.SCS_STATE.SCS_STATE_INACTIVE)) {
        	
        	// Sent as the string "true" rather than a boolean, so the receiver must read it as a
        	// string.
        	intent.putExtra("startSpeech", "true");
        }
        // CLEAR_TASK together with NEW_TASK replaces the current task, leaving the main activity
        // as its only screen. NEW_TASK is also needed because the activity is started from the
        // application context rather than from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        app.startActivity(intent);
	}
}
