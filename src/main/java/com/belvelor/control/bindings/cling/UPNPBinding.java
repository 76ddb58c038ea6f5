/*
 * Plugs UPnP into the binding framework: it supplies keyword synonyms, an executor, three list
 * populators and a config page that starts ClingUPNPActivity. Whether the binding is active is
 * decided once in the constructor and stored by setActive under PREFERENCE_UPNP_ACTIVATION in
 * default shared preferences. Readiness depends on the application's UPNPDeviceManager having a
 * current device.
 */
package com.belvelor.control.bindings.cling;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.belvelor.control.IContext;
import com.belvelor.control.bindings.IBinding;
import com.belvelor.control.commands.ListPopulator;
import com.belvelor.control.itemcontrols.IBindingExecutor;
import com.belvelor.control.speech.KeyWord;
import com.belvelor.control.upnplib.R;

/**
 * UPNP Binding
 */
public class UPNPBinding implements IBinding {

    public static final String TAG = "UPNPBinding";
    public static final String PREFERENCE_UPNP_ACTIVATION = "pref_key_upnp_activation";
    public static String ITEMNAME_PLAYLIST = "upnp_playlist";
    public static String ITEMNAME_GROUP = "upnp_group";
    public static String ITEMNAME_RADIOSTATION = "upnp_radiostation";
    /**
     * Filled with the two synonyms from string resources, so the spoken keyword follows the app's
     * locale.
     */
    KeyWord mKeyWord = new KeyWord();
    boolean mConfigured = false;
    boolean mActive = false;
    private IContext mContext;

    public UPNPBinding(IContext context) {
        mContext = context;

        mKeyWord.addSynonym(context.getApp().getResources().getString(R.string.binding_upnp_keyword1));
        mKeyWord.addSynonym(context.getApp().getResources().getString(R.string.binding_upnp_keyword2));

        // A package name containing "upnp" makes the binding active without consulting the
        // preference.
        if (context.getApp().getPackageName() != null && context.getApp().getPackageName().contains("upnp")) {
            mActive = true;

        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApp().getBaseContext());
            // The stored flag is read only when present; otherwise mActive keeps its false
            // default.
            if (prefs != null && prefs.contains(PREFERENCE_UPNP_ACTIVATION)) {
                mActive = prefs.getBoolean(PREFERENCE_UPNP_ACTIVATION, false);
            }
        }
    }

    @Override
    public IBindingExecutor getBindingExecutor(IContext context) {
        // A new executor is created on each call and holds this binding.
        return new UPNPExecutor(context, this);
    }

    @Override
    public ListPopulator getListPopulator(String listName, IContext context) {
        // Maps the three list names to their populators; any other name returns null, so callers
        // must handle a missing populator.
        if (ITEMNAME_PLAYLIST.equals(listName)) {
            return new UPNPListPlaylists(context);
        } else if (ITEMNAME_GROUP.equals(listName)) {
            return new UPNPListGroups(context);
        } else if (ITEMNAME_RADIOSTATION.equals(listName)) {
            return new UPNPListRadiostations(context);
        }
        Log.d(TAG, "List populator not available: " + listName);
        return null;
    }

    @Override
    public boolean isActive() {
        return mActive;
    }

    @Override
    public void setActive(boolean active) {
        this.mActive = active;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApp());
        SharedPreferences.Editor editor = prefs.edit();
        Log.d(TAG, "Setting upnp active to: " + active);
        editor.putBoolean(PREFERENCE_UPNP_ACTIVATION, active);
        // commit writes synchronously, so the flag is stored before the method returns.
        editor.commit();
    }

    @Override
    public boolean isConfigured() {
        return this.mConfigured;
    }

    @Override
    public void setConfigured(boolean configured) {
        this.mConfigured = configured;
    }

    @Override
    public boolean mustBeConfigured() {
        return true;
    }

    @Override
    public boolean isReady() {
        // ready once a current device has been selected
        if (((UPNPServiceProvider) mContext.getApp()).getUPNPDeviceManager().getCurrentDevice() == null) {
            Log.d(TAG, "UPNP Device not ready");
            return false;
        }
        return true;
    }

    @Override
    public KeyWord getMainKeyword() {
        return mKeyWord;
    }

    @Override
    public String getName() {
        return "upnp";
    }

    @Override
    public void showConfigPage(IContext context, Activity caller) {
        Intent upnpIntent = new Intent(this.mContext.getApp().getApplicationContext(), ClingUPNPActivity.class);
        upnpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // NEW_TASK is set because the intent is built from the application context.
        upnpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Clear task (API 11+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Together with NEW_TASK, CLEAR_TASK clears the existing task so ClingUPNPActivity
            // becomes its root; the flag exists only from API 11.
            upnpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        caller.startActivity(upnpIntent);
    }

}
