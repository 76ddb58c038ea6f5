/*
 * Supplies the radio stations reported by the UPnP service as a sorted map for selection lists,
 * tagged with the radio station ID prefix the executor parses.
 */
package com.belvelor.control.bindings.cling;

import android.util.Pair;

import com.belvelor.control.IContext;
import com.belvelor.control.commands.ListChangeListener;
import com.belvelor.control.commands.ListPopulator;

import java.util.TreeMap;

/**
 * List populator that collects radio stations from UPNP
 */
public class UPNPListRadiostations implements ListPopulator {

    private IContext mContext;

    public UPNPListRadiostations(IContext context){
        mContext = context;
    }

    public TreeMap<String, String> populateList(){
        TreeMap<String, String> lists = ((UPNPServiceProvider)mContext.getApp()).getUpnpService().getRadioStations();
        // A null map from the service is replaced by an empty one.
        if(lists == null){
            lists = new TreeMap<String, String>();
        }
        return lists;
    }

    @Override
    public Pair<String, String> createParams(String commandParamInput) {
        return new Pair<String, String>("", "");
    }

    @Override
    public String getControlItem() {
        return UPNPExecutor.RADIOSTATION_ID_PREFIX;
    }

    /**
     * The listener is ignored, and no change source is registered.
     */
    @Override
    public void addChangeListener(ListChangeListener listener) {
    }

    @Override
    public String getNoEntriesPrompt() {
        // No prompt text is given for an empty list.
        return "";
    }
}
