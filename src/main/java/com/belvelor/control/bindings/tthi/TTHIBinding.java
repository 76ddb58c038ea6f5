/*
 * Provides a binding for the TTHI module: it adds a localized keyword and hands out TTHIExecutor
 * instances for commands and TTHIListPopulator instances for list items. The active flag starts
 * true when the package name contains the music package. Otherwise it is read from default shared
 * preferences, and setActive writes it back there. Configuration is required but tracked only in
 * memory. showConfigPage opens TTHIActivity in a fresh task after making sure the application has
 * a command processor.
 */
package com.belvelor.control.bindings.tthi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.belvelor.control.IContext;
import com.belvelor.control.R;
import com.belvelor.control.Talk2HUEApplication;
import com.belvelor.control.bindings.IBinding;
import com.belvelor.control.commands.ListPopulator;
import com.belvelor.control.itemcontrols.IBindingExecutor;
import com.belvelor.control.speech.KeyWord;

public class TTHIBinding implements IBinding {
    public static final String TAG = "TTHIBinding";
    KeyWord mKeyWord = new KeyWord();
    /**
     * Kept only in memory, unlike mActive, so it returns to false whenever a new binding is
     * constructed.
     */
    boolean mConfigured = false;
    boolean mActive = false;

    public static final String PREFERENCE_TTHI_ACTIVATION = "pref_key_tthi_activation";
    IContext mContext;

    public TTHIBinding(IContext context){
        mContext = context;
        mKeyWord.addSynonym(context.getApp().getResources().getString(R.string.binding_tthi_keyword1));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApp().getBaseContext());

        // The package check runs first, so in the music package a stored preference is ignored at
        // construction.
        if(context.getApp().getPackageName() != null && context.getApp().getPackageName().contains("com.belvelor.control.music")){
            //Activate Music module
            mActive = true;
        }else if(prefs != null && prefs.contains(PREFERENCE_TTHI_ACTIVATION)) {
            mActive = prefs.getBoolean(PREFERENCE_TTHI_ACTIVATION, false);
        }
    }

    @Override
    public IBindingExecutor getBindingExecutor(IContext context) {
        return new TTHIExecutor(this);
    }

    @Override
    public ListPopulator getListPopulator(String itemName, IContext context) {
        return new TTHIListPopulator(context,itemName);
    }

    @Override
    public boolean isActive() {
        return mActive;
    }

    @Override
    public void setActive(boolean active) {
        mActive = active;
        // Both the in-memory flag and the stored preference are updated, so the next construction
        // outside the music package reads this value back.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApp());

        // save the state to storage
        SharedPreferences.Editor editor = prefs.edit();
        Log.d(TAG,"Setting tthi active to: "+active);
        editor.putBoolean(PREFERENCE_TTHI_ACTIVATION, active);
        // commit writes synchronously, so the value is on storage before the method returns.
        editor.commit();
    }

    @Override
    public boolean isConfigured() {
        return mConfigured;
    }

    @Override
    public void setConfigured(boolean configured) {
        mConfigured = configured;
    }

    @Override
    public boolean mustBeConfigured(){
        return true;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public KeyWord getMainKeyword(){
        return mKeyWord;
    };

    @Override
    public String getName() {
        return "tthi";
    }

    @Override
    public void showConfigPage(IContext context,Activity currentActivity){
        Log.d(TAG,"Show TTHI config page.");
        Talk2HUEApplication app = (Talk2HUEApplication)context.getApp();
        // A missing command processor is recreated before the activity starts.
        if(app.getCommandProcessor() == null){
            app.resetCommandProcessor();
        }
        Intent intent = new Intent(app, TTHIActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Flag to clear intent stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Allow to start activity from non-activity context.
        // FLAG_ACTIVITY_CLEAR_TASK exists only from API 11. Together with NEW_TASK it makes the
        // activity the root of a fresh task, and older versions rely on CLEAR_TOP alone.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        currentActivity.startActivity(intent);
    }
}
