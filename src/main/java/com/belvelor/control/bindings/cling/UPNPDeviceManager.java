/*
 * Tracks UPnP devices found on the network, the selected current device and the latest zone
 * groups. Coordinating devices live in mDevices, and the change listener is told when one is added
 * or removed. Non-coordinating devices are kept apart without notification and are used only for
 * lookups. Both maps are keyed by DeviceDisplay id and stay sorted. Selecting a device writes its
 * id and UDN to default shared preferences before it becomes current, and group member lookups
 * need setCurrentGroups to have been called.
 */
package com.belvelor.control.bindings.cling;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.belvelor.control.bindings.cling.ClingUPNPService.GroupMember;
import com.belvelor.control.bindings.cling.ClingUPNPService.GroupObject;
import com.belvelor.control.commands.ListChangeListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.fourthline.cling.model.meta.Device;

public class UPNPDeviceManager {

    public static final String TAG = "UPNPDeviceManager";
    private Application mApplication;
    private Device mCurrentDevice = null;
    private Map<String, DeviceDisplay> mDevices = new TreeMap<>();
    private Map<String, DeviceDisplay> mNonCoordinatingDevices = new TreeMap<>();
    private ListChangeListener mListener = null;
    /**
     * Set from outside through setCurrentGroups; it stays null until then, which makes
     * getGroupMembersFromString return an empty list.
     */
    List<ClingUPNPService.GroupObject> mCurrentGroups = null;

    public UPNPDeviceManager(Application app) {
        mApplication = app;
    }

    public void addDevice(DeviceDisplay d) {
        // A device whose id is already present is ignored and causes no listener call.
        if (!mDevices.containsKey(d.getId())) {
            if (mListener != null) {
                mListener.onChangedEvent();
            }
            Log.d(TAG, "Adding device: " + d.getId());
            mDevices.put(d.getId(), d);
        }
    }

    public void removeDevice(DeviceDisplay d) {
        // The listener fires only when an entry was actually removed; a null display is a no-op.
        if (d != null && mDevices.remove(d.getId()) != null && mListener != null) {
            mListener.onChangedEvent();
        }
    }

    public void removeDevice(Device d) {
        // Linear search of the coordinating devices by Device.equals; with no match toRemove stays
        // null and the call below does nothing.
        DeviceDisplay toRemove = null;
        for (Entry<String, DeviceDisplay> entry : mDevices.entrySet()) {
            DeviceDisplay display = entry.getValue();
            if (display.getDevice().equals(d)) {
                toRemove = display;
                break;
            }
        }
        removeDevice(toRemove);
    }

    public void addNonCoordinatingDevice(DeviceDisplay d) {
        if (!mNonCoordinatingDevices.containsKey(d.getId())) {
            Log.d(TAG, "Adding non-coordinating device: " + d.getId());
            mNonCoordinatingDevices.put(d.getId(), d);
        }
    }

    public void setCurrentDevice(String id, Device d) {
        Log.d(TAG, "Setting current upnp device to: " + id);
        // d must be non-null because its UDN is read below; both values are saved before the field
        // changes.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApplication.getBaseContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_key_upnpserver", id);
        editor.putString("pref_key_upnp_selected_device_udn", getUdnFromDevice(d));
        editor.commit();
        mCurrentDevice = d;
    }

    public String getUdnFromDevice(Device dev) {
        // Strips the "uuid:" prefix, so "uuid:1234-ab" becomes "1234-ab".
        return dev.getIdentity().getUdn().toString().replace("uuid:", "");
    }

    public Device getCurrentDevice() {
        return mCurrentDevice;
    }

    public Map<String, DeviceDisplay> getCoordinatingDevices() {
        // Returns the internal map itself, not a copy.
        return mDevices;
    }

    public TreeMap<String, String> getGroups() {
        // Maps display name to id, sorted by name. If two devices share a name, the one iterated
        // later in id order overwrites the earlier one.
        TreeMap<String, String> groups = new TreeMap<>();
        for (Entry<String, DeviceDisplay> entry : mDevices.entrySet()) {
            DeviceDisplay d = entry.getValue();
            groups.put(d.getName(), d.getId());
            Log.d(TAG, "GetGroups adding " + d.getName() + " " + d.getId());
        }
        return groups;
    }

    public boolean setCurrentDevice(String id) {
        // Only coordinating devices can be selected by id; an unknown id leaves the current device
        // unchanged.
        if (mDevices.containsKey(id)) {
            setCurrentDevice(id, mDevices.get(id).getDevice());
            return true;
        }
        Log.d(TAG, "Device " + id + " not found.");
        return false;
    }

    public void setChangeListener(ListChangeListener l) {
        mListener = l;
    }

    public int getNumberOfDevices() {
        return mDevices.size();
    }

    List<GroupObject> getCurrentGroups() {
        return mCurrentGroups;
    }

    void setCurrentGroups(List<GroupObject> groups) {
        this.mCurrentGroups = groups;
    }


    /**
     * Splits on single spaces and keeps words that match a member name, ignoring its case, in
     * command order. For example, "group kitchen bath" yields the members named "kitchen" and then
     * "bath".
     */
    public List<GroupMember> getGroupMembersFromString(String fullGroupMembersCommand) {
        Log.d(TAG, "Searching for group members in: " + fullGroupMembersCommand);
        List<GroupMember> groupMembers = new ArrayList<>();
        Map<String, GroupMember> membersByName = new TreeMap<>();
        if (mCurrentGroups != null) {
            for (ClingUPNPService.GroupObject go : mCurrentGroups) {
                for (ClingUPNPService.GroupMember gm : go.members) {
                    // Names are lowercased, and the first member with a given name wins when
                    // several groups contain it.
                    if (!membersByName.containsKey(gm.name.toLowerCase())) {
                        membersByName.put(gm.name.toLowerCase(), gm);
                    }
                }
            }

            // Splitting on single spaces turns double spaces into empty words, and a word that
            // appears twice adds its member twice.
            String[] strings = fullGroupMembersCommand.split(" ");
            for (String s : strings) {
                // Each word is looked up exactly as written, against the lowercased names.
                if (membersByName.containsKey(s)) {
                    Log.d(TAG, "Found matching group member: " + s);
                    groupMembers.add(membersByName.get(s));
                }
            }
        }
        return groupMembers;
    }

    /**
     * Coordinating devices are searched before non-coordinating ones, by id or by UDN (as zone
     * group members name them); null if neither holds the key.
     */
    public Device getDevice(String key) {
        for (Iterator<Map.Entry<String, DeviceDisplay>> it = mDevices.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, DeviceDisplay> entry = it.next();
            // A key matches either the map id or the device's UDN without its "uuid:" prefix.
            if (entry.getKey().equals(key) || getUdnFromDevice(entry.getValue().getDevice()).equals(key)) {
                DeviceDisplay device = entry.getValue();
                if (device != null) {
                    return entry.getValue().getDevice();
                }
            }
        }

        for (Iterator<Map.Entry<String, DeviceDisplay>> it = mNonCoordinatingDevices.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, DeviceDisplay> entry = it.next();
            if (entry.getKey().equals(key) || getUdnFromDevice(entry.getValue().getDevice()).equals(key)) {
                DeviceDisplay device = entry.getValue();
                if (device != null) {
                    return entry.getValue().getDevice();
                }
            }
        }
        return null;
    }

    public Map<String, DeviceDisplay> getAllDevices() {
        Map<String, DeviceDisplay> allDevices = new TreeMap<>();
        // Builds a new map; a non-coordinating entry overwrites a coordinating one that has the
        // same id.
        allDevices.putAll(mDevices);
        allDevices.putAll(mNonCoordinatingDevices);
        return allDevices;
    }

}
