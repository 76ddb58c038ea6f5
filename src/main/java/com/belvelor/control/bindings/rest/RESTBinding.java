/*
 * Provides a binding for REST item controls: the constructor adds a localized keyword synonym, and
 * getBindingExecutor hands out a new RESTExecutor tied to this binding. The binding always reports
 * itself active and ready, never configured and not needing configuration. It offers no list
 * populator, and its setters and config page do nothing.
 */
package com.belvelor.control.bindings.rest;

import android.app.Activity;
import android.util.Log;

import com.belvelor.control.IContext;
import com.belvelor.control.R;
import com.belvelor.control.bindings.IBinding;
import com.belvelor.control.commands.ListPopulator;
import com.belvelor.control.itemcontrols.IBindingExecutor;
import com.belvelor.control.speech.KeyWord;

public class RESTBinding implements IBinding {
    public static final String TAG = "RESTBinding";
    KeyWord mKeyWord = new KeyWord();
    boolean mConfigured = false;
    public RESTBinding(IContext context){
        mKeyWord.addSynonym(context.getApp().getResources().getString(R.string.binding_rest_keyword1));
    }

    @Override
    public IBindingExecutor getBindingExecutor(IContext context) {
        // Each call creates a fresh executor that holds only a reference back to this binding.
        return new RESTExecutor(this);
    }

    @Override
    public ListPopulator getListPopulator(String itemName, IContext context) {
        Log.d(TAG,"List populator not available: "+itemName);
        // Every item name gets null here, so callers must cope with a missing populator for REST
        // items.
        return null;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void setActive(boolean active) {

    }

    @Override
    public boolean isConfigured() {
        return false;
    }

    @Override
    public void setConfigured(boolean configured) {

    }

    @Override
    public boolean mustBeConfigured(){
        // With this false and isConfigured false, callers see a binding that needs no setup step.
        return false;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    public KeyWord getMainKeyword(){
        return null;
    };


    @Override
    public String getName() {
        return "rest";
    }

    public void showConfigPage(IContext context,Activity currentActivity){

    }
}
