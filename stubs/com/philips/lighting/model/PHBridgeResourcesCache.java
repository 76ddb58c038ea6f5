/*
 * Stand-in for the Philips Hue Java SDK's PHBridgeResourcesCache: what is known of a bridge's
 * lamps, groups and scenes. It answers from the in-memory bridge's current state; each call
 * returns a new list or map (the lamps and groups in it are the bridge's own).
 */
package com.philips.lighting.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PHBridgeResourcesCache {

    private final PHBridge mBridge;

    PHBridgeResourcesCache(PHBridge bridge) {
        mBridge = bridge;
    }

    public List<PHLight> getAllLights() {
        return mBridge.lights();
    }

    public List<PHGroup> getAllGroups() {
        return new ArrayList<PHGroup>(mBridge.groups().values());
    }

    /**
     * Group identifier to group.
     */
    public Map<String, PHGroup> getGroups() {
        return mBridge.groups();
    }

    public List<PHScene> getAllScenes() {
        return mBridge.scenes();
    }
}
