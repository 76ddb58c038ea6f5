/*
 * Stand-in for the Philips Hue Java SDK's PHHueSDK: the one SDK instance of the process. Its
 * network holds one in-memory bridge (see PHBridge); search reports its access point and connect
 * reports the bridge to the registered PHSDKListeners, on the calling thread. The listener
 * selects the connected bridge (setSelectedBridge); disconnect drops the selection again, the
 * bridge keeps its state.
 */
package com.philips.lighting.hue.sdk;

import com.philips.lighting.model.PHBridge;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class PHHueSDK {

    private static PHHueSDK sInstance = null;

    /** Bridges on the network, by the IP address of their access point. */
    private final Map<String, PHBridge> mBridges = new LinkedHashMap<String, PHBridge>();
    private final List<PHAccessPoint> mAccessPoints = new ArrayList<PHAccessPoint>();
    private final List<PHSDKListener> mListeners = new CopyOnWriteArrayList<PHSDKListener>();
    private final Set<PHBridge> mHeartbeatBridges = new HashSet<PHBridge>();
    private volatile PHBridge mSelectedBridge = null;

    private PHHueSDK() {
        PHAccessPoint accessPoint = new PHAccessPoint("192.168.1.20", "00:17:88:1a:2b:3c");
        mAccessPoints.add(accessPoint);
        mBridges.put(accessPoint.getIpAddress(), new PHBridge());
    }

    /**
     * Every call returns the same instance.
     */
    public static synchronized PHHueSDK create() {
        if (sInstance == null) {
            sInstance = new PHHueSDK();
        }
        return sInstance;
    }

    public PHBridge getSelectedBridge() {
        return mSelectedBridge;
    }

    public void setSelectedBridge(PHBridge bridge) {
        mSelectedBridge = bridge;
    }

    public void registerSDKListener(PHSDKListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterSDKListener(PHSDKListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Reports the access points of the network to the listeners.
     */
    public void search() {
        for (PHSDKListener listener : mListeners) {
            listener.onAccessPointsFound(new ArrayList<PHAccessPoint>(mAccessPoints));
        }
    }

    /**
     * Reports the access point's bridge to the listeners; an access point not on the network
     * connects nothing.
     */
    public void connect(PHAccessPoint accessPoint) {
        PHBridge bridge = mBridges.get(accessPoint.getIpAddress());
        if (bridge != null) {
            for (PHSDKListener listener : mListeners) {
                listener.onBridgeConnected(bridge);
            }
        }
    }

    public synchronized void enableHeartbeat(PHBridge bridge) {
        mHeartbeatBridges.add(bridge);
    }

    public synchronized void disableHeartbeat(PHBridge bridge) {
        mHeartbeatBridges.remove(bridge);
    }

    public synchronized boolean isHeartbeatEnabled(PHBridge bridge) {
        return mHeartbeatBridges.contains(bridge);
    }

    public synchronized void disconnect(PHBridge bridge) {
        mHeartbeatBridges.remove(bridge);
        if (mSelectedBridge == bridge) {
            mSelectedBridge = null;
        }
    }
}
