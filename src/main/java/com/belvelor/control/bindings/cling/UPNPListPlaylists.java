/*
 * Supplies the playlists reported by the UPnP service as a sorted map for selection lists, tagged
 * with the playlist ID prefix the executor parses.
 */
package com.belvelor.control.bindings.cling;

import android.util.Pair;

import com.belvelor.control.IContext;
import com.belvelor.control.commands.ListChangeListener;
import com.belvelor.control.commands.ListPopulator;
import com.belvelor.control.upnplib.R;

import java.util.TreeMap;

/**
 * List populator that collects playlists from UPNP
 */
public class UPNPListPlaylists implements ListPopulator {

    private IContext mContext;

    public UPNPListPlaylists(IContext context){
        mContext = context;
    }

    public TreeMap<String, String> populateList(){
        TreeMap<String, String> lists = ((UPNPServiceProvider)mContext.getApp()).getUpnpService().getPlaylists();
        // A null result from the service becomes an empty map, so callers can always iterate.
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
        return UPNPExecutor.PLAYLIST_ID_PREFIX;
    }

    /**
     * Registers nothing, and the listener is dropped.
     */
    @Override
    public void addChangeListener(ListChangeListener listener) {

    }

    @Override
    public String getNoEntriesPrompt() {
        // Text shown for an empty list, read from the app's resources.
        return ((UPNPServiceProvider)mContext.getApp()).getResources().getString(R.string.no_sonos_playlists);
    }
}
