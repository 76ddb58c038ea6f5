/*
 * Exposes the lighting binding to the rest of the app. The constructor registers two localized
 * synonyms as the main keyword and decides activation: always on for the main and trial package
 * names, otherwise read from shared preferences. getBindingExecutor and getListPopulator hand out
 * fresh objects per call, and isReady asks the HUEManager singleton. showConfigPage puts
 * continuous speech into its inactive state before opening the setup activity. setActive persists
 * the active flag, while the configured flag lives only in memory.
 */
package com.belvelor.control.bindings.hue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.philips.lighting.quickstart.PHHomeActivity;
import com.belvelor.control.IContext;
import com.belvelor.control.IExtendedApplication;
import com.belvelor.control.R;
import com.belvelor.control.bindings.IBinding;
import com.belvelor.control.commands.ListPopulator;
import com.belvelor.control.itemcontrols.IBindingExecutor;
import com.belvelor.control.speech.KeyWord;
import com.belvelor.control.speech.continuous.ISpeechContinuous;

public class HUEBinding implements IBinding {

    public final static String LIST_HUE_SCENES = "hue_scene";
    public final static String LIST_HUE_GROUPS = "hue_group";

    public final static String PREFERENCE_HUE_ACTIVATION = "pref_key_hue_activation";

    /**
     * Kept only in memory, so every new instance starts unconfigured until setConfigured is
     * called.
     */
    boolean mConfigured = false;
    boolean mActive = false;
    KeyWord mKeyWord = new KeyWord();

    private IContext mContext;

    private static final String TAG = "HUEBinding";

    public HUEBinding(IContext context) {

        mContext = context;

        mKeyWord.addSynonym(context.getApp().getResources().getString(R.string.binding_hue_keyword1));
        mKeyWord.addSynonym(context.getApp().getResources().getString(R.string.binding_hue_keyword2));

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApp().getBaseContext());

        // The main package must match exactly, while any package name containing the trial name
        // also qualifies; for these the stored preference is not read.
        if (context.getApp().getPackageName() != null &&
            (context.getApp().getPackageName().equals("com.belvelor.control") || context.getApp().getPackageName().contains("com.belvelor.control.trial"))) {
            // always active for these packages
            mActive = true;
        }
        else {
            // Without a stored value mActive keeps its false default.
            if (sharedPref != null && sharedPref.contains(PREFERENCE_HUE_ACTIVATION))
                mActive = sharedPref.getBoolean(PREFERENCE_HUE_ACTIVATION, false);
        }
    }

    @Override
    public IBindingExecutor getBindingExecutor(IContext context) {
        // A new executor per call; each construction also rebuilds the executor's shared static
        // percent-word pattern.
        return new HUEExecutor(context, this);
    }

    @Override
    public ListPopulator getListPopulator(String item, IContext context) {
        // item must be non-null; an unknown key returns null, which callers must handle.
        if (item.equals(LIST_HUE_GROUPS))
            return new HUEListGroups(context);
        else if (item.equals(LIST_HUE_SCENES))
            return new HUEListScenes(context);
        else
            return null;
    }


    @Override
    public boolean isActive() {
        return mActive;
    }

    @Override
    public void setActive(boolean active) {
        mActive = active;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext.getApp());
        SharedPreferences.Editor editor = sharedPref.edit();
        Log.d(TAG, "Setting hue active to: " + active);
        editor.putBoolean(PREFERENCE_HUE_ACTIVATION, active);
        // commit writes synchronously, so the value is stored before this returns and a later
        // instance's constructor reads it, unless the package name forces activation.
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
    public boolean mustBeConfigured() {
        // Always true: the binding needs a setup step before use.
        return true;
    }

    @Override
    public boolean isReady() {
        boolean result = true;
        // Readiness depends only on the manager singleton built from this binding's context.
        if (!HUEManager.getInstance(mContext).isReady()) {
            Log.d(TAG, "HUE Device not ready");
            result = false;
        }
        return result;
    }

    @Override
    public KeyWord getMainKeyword() {
        return mKeyWord;
    }

    @Override
    public String getName() { return "hue"; }


    @Override
    public void showConfigPage(IContext context, Activity currentActivity) {

        // Skipped when the app has no continuous speech service.
        if (((IExtendedApplication)mContext.getApp()).getContinuousService() != null)
            ((IExtendedApplication)mContext.getApp()).getContinuousService().setState(ISpeechContinuous.SCS_STATE.SCS_STATE_INACTIVE);

        Intent pushSettings = new Intent(mContext.getApp().getApplicationContext(), PHHomeActivity.class);
        // NEW_TASK with CLEAR_TOP, plus CLEAR_TASK on API 11 and later where that flag exists,
        // makes the setup activity start at the root of a fresh task.
        pushSettings.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        pushSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            pushSettings.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        currentActivity.startActivity(pushSettings);
    }


}
