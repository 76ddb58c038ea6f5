/*
 * IBinding for openHAB: one main keyword taken from a string resource, an active flag stored in
 * the default SharedPreferences, and a configured flag kept only in memory. It always reports
 * itself ready and never requires configuration, hands out a new OpenHABExecutor for command
 * execution, and offers neither a list populator nor a configuration page.
 */
package com.belvelor.control.bindings.openhab;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.belvelor.control.IContext;
import com.belvelor.control.R;
import com.belvelor.control.bindings.IBinding;
import com.belvelor.control.commands.ListPopulator;
import com.belvelor.control.itemcontrols.IBindingExecutor;
import com.belvelor.control.speech.KeyWord;

public class OpenHABBinding implements IBinding {

    public static final String TAG = "OpenHABBinding";
    /**
     * Read by the constructor and written by setActive, so the active state persists across
     * restarts.
     */
    public static final String PREFERENCE_OPENHAB_ACTIVATION = "pref_key_openhab_activation";

    KeyWord mKeyWord = new KeyWord();
    /**
     * Not stored anywhere, so it is false again whenever a new binding is constructed.
     */
    boolean mConfigured = false;
    boolean mActive = false;
    private IContext mContext;

    public OpenHABBinding(IContext context) {
        mContext = context;
        mKeyWord.addSynonym(context.getApp().getResources().getString(R.string.binding_openhab_keyword1));
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApp().getBaseContext());
        // A package name containing "com.belvelor.control.pro" starts active regardless of the stored
        // flag. Otherwise the stored value is used, and the binding stays inactive when none is
        // stored.
        if (mContext.getApp().getPackageName() != null && mContext.getApp().getPackageName().contains("com.belvelor.control.pro")) {
            mActive = true; // PRO version has all bindings
        } else {
            if (sharedPrefs != null) {
                if (sharedPrefs.contains(PREFERENCE_OPENHAB_ACTIVATION)) {
                    mActive = sharedPrefs.getBoolean(PREFERENCE_OPENHAB_ACTIVATION, false);
                }
            }
        }
        Log.d(TAG, "Setting openhab active initially to: " + mActive);
    }

    @Override
    public boolean isActive() {
        return mActive;
    }

    @Override
    public void setActive(boolean active) {
        this.mActive = active;
        // Unlike the constructor, this path always writes the flag, even on the pro package where
        // the constructor ignores it; commit writes synchronously on the calling thread.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApp());
        SharedPreferences.Editor editor = sharedPrefs.edit();
        Log.d(TAG, "Setting openhab active to: " + active);
        editor.putBoolean(PREFERENCE_OPENHAB_ACTIVATION, active);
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
        return false;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public KeyWord getMainKeyword() {
        return mKeyWord;
    }

    @Override
    public IBindingExecutor getBindingExecutor(IContext context) {
        // A fresh executor per call, tied to this binding; the context argument is not passed on.
        return new OpenHABExecutor(this);
    }

    @Override
    public ListPopulator getListPopulator(String itemName, IContext context) {
        Log.d(TAG, "List populator not available: " + itemName);
        // Callers receive null and get no item lists from this binding.
        return null;
    }

    @Override
    public String getName() {
        // Same string OpenHABActivity.save passes to the binding factory.
        return "openhab";
    }

    @Override
    public void showConfigPage(IContext context, Activity currentActivity) {
    }
}
