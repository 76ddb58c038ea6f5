/*
 * Supplies the UPnP groups known to the device manager as a sorted map for selection lists, tagged
 * with the group ID prefix the executor parses. Change listeners are forwarded to the device
 * manager.
 */
package com.belvelor.control.bindings.cling;

import android.util.Pair;

import com.belvelor.control.IContext;
import com.belvelor.control.commands.ListChangeListener;
import com.belvelor.control.commands.ListPopulator;

import java.util.TreeMap;

/**
 * List populator that collects the UPNP groups
 */
public class UPNPListGroups implements ListPopulator {

    private IContext mContext;

    public UPNPListGroups(IContext context){
        mContext = context;
    }

    public TreeMap<String, String> populateList(){
        TreeMap<String, String> groups = ((UPNPServiceProvider)mContext.getApp()).getUPNPDeviceManager().getGroups();
        // A null map from the device manager becomes an empty one, so callers never see null.
        if(groups == null){
            groups = new TreeMap<String, String>();
        }
        return groups;
    }

    @Override
    public Pair<String, String> createParams(String commandParamInput) {
        // The input is ignored, and both parameters are empty.
        return new Pair<String, String>("", "");
    }

    @Override
    public String getControlItem() {
        return UPNPExecutor.GROUP_ID_PREFIX;
    }

    @Override
    public void addChangeListener(ListChangeListener listener) {
        ((UPNPServiceProvider)mContext.getApp()).getUPNPDeviceManager().setChangeListener(listener);
    }

    @Override
    public String getNoEntriesPrompt() {
        return "";
    }
}
