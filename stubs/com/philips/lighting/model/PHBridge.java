/*
 * Stand-in for the Philips Hue Java SDK's PHBridge. The bridge is a device; here it is kept in
 * memory: four lamps, two groups ("Living room", "Kitchen") and three scenes. Requests change
 * that state at once and answer the given listener (which may be null) on the calling thread.
 * Group "0" stands for all lamps, as on the device; it is not among the listed groups.
 */
package com.philips.lighting.model;

import com.philips.lighting.hue.listener.PHGroupListener;
import com.philips.lighting.hue.listener.PHLightListener;
import com.philips.lighting.hue.listener.PHSceneListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PHBridge {

    private static final String GROUP_ALL = "0";
    private static final int ERROR_RESOURCE_NOT_AVAILABLE = 3;
    private static final int ERROR_INVALID_VALUE = 7;

    private final Map<String, PHLight> mLights = new LinkedHashMap<String, PHLight>();
    private final Map<String, PHGroup> mGroups = new LinkedHashMap<String, PHGroup>();
    private final Map<String, PHScene> mScenes = new LinkedHashMap<String, PHScene>();
    private final PHBridgeResourcesCache mResourceCache = new PHBridgeResourcesCache(this);

    public PHBridge() {
        addLight("1", "Ceiling lamp", state(true, 200, 8000, 140, 366, PHLight.PHLightColorMode.COLORMODE_HUE_SATURATION));
        addLight("2", "Floor lamp", state(true, 150, 8000, 140, 366, PHLight.PHLightColorMode.COLORMODE_HUE_SATURATION));
        addLight("3", "Kitchen spot", state(false, 254, 0, 0, 233, PHLight.PHLightColorMode.COLORMODE_CT));
        addLight("4", "Hallway lamp", state(false, 100, 46920, 254, 153, PHLight.PHLightColorMode.COLORMODE_HUE_SATURATION));

        mGroups.put("1", new PHGroup("Living room", "1", Arrays.asList("1", "2")));
        mGroups.put("2", new PHGroup("Kitchen", "2", Arrays.asList("3")));

        PHScene relax = new PHScene("scene-relax", "Relax");
        relax.mLightStates.put("1", state(true, 144, 7688, 199, 447, PHLight.PHLightColorMode.COLORMODE_HUE_SATURATION));
        relax.mLightStates.put("2", state(true, 144, 7688, 199, 447, PHLight.PHLightColorMode.COLORMODE_HUE_SATURATION));
        mScenes.put(relax.getSceneIdentifier(), relax);
        PHScene read = new PHScene("scene-read", "Read");
        read.mLightStates.put("1", state(true, 254, 0, 0, 346, PHLight.PHLightColorMode.COLORMODE_CT));
        read.mLightStates.put("2", state(true, 254, 0, 0, 346, PHLight.PHLightColorMode.COLORMODE_CT));
        read.mLightStates.put("3", state(true, 254, 0, 0, 346, PHLight.PHLightColorMode.COLORMODE_CT));
        mScenes.put(read.getSceneIdentifier(), read);
        PHScene night = new PHScene("scene-night", "Nightlight");
        for (String lightId : mLights.keySet()) {
            night.mLightStates.put(lightId, state(true, 20, 6291, 251, 500, PHLight.PHLightColorMode.COLORMODE_HUE_SATURATION));
        }
        mScenes.put(night.getSceneIdentifier(), night);
    }

    private void addLight(String identifier, String name, PHLightState state) {
        mLights.put(identifier, new PHLight(name, identifier, state));
    }

    private static PHLightState state(boolean on, int brightness, int hue, int saturation, int ct, PHLight.PHLightColorMode colorMode) {
        PHLightState state = new PHLightState();
        state.mOn = on;
        state.mBrightness = brightness;
        state.mHue = hue;
        state.mSaturation = saturation;
        state.mCt = ct;
        state.mColorMode = colorMode;
        return state;
    }

    public PHBridgeResourcesCache getResourceCache() {
        return mResourceCache;
    }

    public void updateLightState(PHLight light, PHLightState lightState, PHLightListener listener) {
        Map<String, String> changes;
        synchronized (this) {
            PHLight target = mLights.get(light.getIdentifier());
            if (target == null) {
                changes = null;
            } else {
                // The stored state is changed in place, so getLastKnownLightState and the cache's
                // lamps show the request as soon as this call returns. In the Hue SDK, the cached
                // state changes only when a heartbeat reads the device again.
                apply(lightState, target.getLastKnownLightState());
                changes = changes("/lights/" + target.getIdentifier() + "/state/", lightState);
            }
        }
        // The listener hears back before this method returns. The Hue SDK instead sends the
        // request to the device and calls the listener later from a thread of its own, so callers
        // that post UI work from these callbacks see a different timing here.
        if (listener != null) {
            if (changes == null) {
                listener.onError(ERROR_RESOURCE_NOT_AVAILABLE, "resource, /lights/" + light.getIdentifier() + ", not available");
            } else {
                listener.onStateUpdate(changes, new ArrayList<PHHueError>());
            }
        }
    }

    public void setLightStateForGroup(String groupIdentifier, PHLightState lightState, PHGroupListener listener) {
        Map<String, String> changes = null;
        synchronized (this) {
            List<String> lightIds = lightIdentifiersOf(groupIdentifier);
            if (lightIds != null) {
                for (String lightId : lightIds) {
                    PHLight light = mLights.get(lightId);
                    if (light != null) {
                        apply(lightState, light.getLastKnownLightState());
                    }
                }
                changes = changes("/groups/" + groupIdentifier + "/action/", lightState);
            }
        }
        if (listener != null) {
            if (changes == null) {
                listener.onError(ERROR_RESOURCE_NOT_AVAILABLE, "resource, /groups/" + groupIdentifier + ", not available");
            } else {
                listener.onStateUpdate(changes, new ArrayList<PHHueError>());
            }
        }
    }

    /**
     * Gives each lamp of the scene that is also in the group the scene's state for it.
     */
    public void activateScene(String sceneIdentifier, String groupIdentifier, PHSceneListener listener) {
        String error = null;
        synchronized (this) {
            PHScene scene = mScenes.get(sceneIdentifier);
            List<String> lightIds = lightIdentifiersOf(groupIdentifier);
            if (scene == null) {
                error = "resource, /scenes/" + sceneIdentifier + ", not available";
            } else if (lightIds == null) {
                error = "resource, /groups/" + groupIdentifier + ", not available";
            } else {
                for (Map.Entry<String, PHLightState> entry : scene.mLightStates.entrySet()) {
                    PHLight light = mLights.get(entry.getKey());
                    if (light != null && lightIds.contains(entry.getKey())) {
                        apply(entry.getValue(), light.getLastKnownLightState());
                    }
                }
            }
        }
        if (listener != null) {
            if (error != null) {
                listener.onError(ERROR_RESOURCE_NOT_AVAILABLE, error);
            } else {
                Map<String, String> changes = new LinkedHashMap<String, String>();
                changes.put("/groups/" + groupIdentifier + "/action/scene", sceneIdentifier);
                listener.onStateUpdate(changes, new ArrayList<PHHueError>());
            }
        }
    }

    /**
     * The new group gets the next free number as its identifier and is handed to onCreated.
     */
    public void createGroup(String name, List<String> lightIdentifiers, PHGroupListener listener) {
        PHGroup group = null;
        int errorCode = 0;
        String error = null;
        synchronized (this) {
            if (name == null || name.trim().isEmpty()) {
                errorCode = ERROR_INVALID_VALUE;
                error = "invalid value, " + name + ", for parameter, name";
            } else if (lightIdentifiers == null || lightIdentifiers.isEmpty()) {
                errorCode = ERROR_INVALID_VALUE;
                error = "invalid value, " + lightIdentifiers + ", for parameter, lights";
            } else {
                for (String lightId : lightIdentifiers) {
                    if (!mLights.containsKey(lightId)) {
                        errorCode = ERROR_RESOURCE_NOT_AVAILABLE;
                        error = "resource, /lights/" + lightId + ", not available";
                        break;
                    }
                }
            }
            if (error == null) {
                int identifier = 1;
                for (String groupId : mGroups.keySet()) {
                    identifier = Math.max(identifier, Integer.parseInt(groupId) + 1);
                }
                group = new PHGroup(name, String.valueOf(identifier), lightIdentifiers);
                mGroups.put(group.getIdentifier(), group);
            }
        }
        if (listener != null) {
            if (error != null) {
                listener.onError(errorCode, error);
            } else {
                listener.onCreated(group);
            }
        }
    }

    public void deleteGroup(String groupIdentifier, PHGroupListener listener) {
        PHGroup removed;
        synchronized (this) {
            removed = mGroups.remove(groupIdentifier);
        }
        if (listener != null) {
            if (removed == null) {
                listener.onError(ERROR_RESOURCE_NOT_AVAILABLE, "resource, /groups/" + groupIdentifier + ", not available");
            } else {
                listener.onSuccess();
            }
        }
    }

    /**
     * Gives the stored group with the identifier of the given one that group's name and lamps.
     */
    public void updateGroup(PHGroup group, PHGroupListener listener) {
        PHGroup replaced;
        synchronized (this) {
            replaced = mGroups.containsKey(group.getIdentifier())
                    ? mGroups.put(group.getIdentifier(), new PHGroup(group.getName(), group.getIdentifier(), group.getLightIdentifiers()))
                    : null;
        }
        if (listener != null) {
            if (replaced == null) {
                listener.onError(ERROR_RESOURCE_NOT_AVAILABLE, "resource, /groups/" + group.getIdentifier() + ", not available");
            } else {
                listener.onSuccess();
            }
        }
    }

    synchronized List<PHLight> lights() {
        return new ArrayList<PHLight>(mLights.values());
    }

    synchronized Map<String, PHGroup> groups() {
        return new LinkedHashMap<String, PHGroup>(mGroups);
    }

    synchronized List<PHScene> scenes() {
        return new ArrayList<PHScene>(mScenes.values());
    }

    /**
     * Lamps of a group, all lamps for "0", null for an unknown group.
     */
    private List<String> lightIdentifiersOf(String groupIdentifier) {
        if (GROUP_ALL.equals(groupIdentifier)) {
            return new ArrayList<String>(mLights.keySet());
        }
        PHGroup group = mGroups.get(groupIdentifier);
        return group == null ? null : group.getLightIdentifiers();
    }

    /**
     * Copies the attributes the request sets. Without a colour mode in the request, the mode
     * follows the colour attributes it sets (xy before ct before hue/saturation).
     */
    private static void apply(PHLightState request, PHLightState target) {
        // Values are copied with no range check and whether or not the lamp is on. The Hue bridge
        // answers an out-of-range value with error 7, and a colour change on a lamp that is off
        // with error 201; neither error comes from this stub.
        if (request.mOn != null) target.mOn = request.mOn;
        if (request.mBrightness != null) target.mBrightness = request.mBrightness;
        if (request.mHue != null) target.mHue = request.mHue;
        if (request.mSaturation != null) target.mSaturation = request.mSaturation;
        if (request.mCt != null) target.mCt = request.mCt;
        if (request.mX != null) target.mX = request.mX;
        if (request.mY != null) target.mY = request.mY;

        PHLight.PHLightColorMode colorMode = request.mColorMode;
        if (colorMode == null) {
            if (request.mX != null || request.mY != null) {
                colorMode = PHLight.PHLightColorMode.COLORMODE_XY;
            } else if (request.mCt != null) {
                colorMode = PHLight.PHLightColorMode.COLORMODE_CT;
            } else if (request.mHue != null || request.mSaturation != null) {
                colorMode = PHLight.PHLightColorMode.COLORMODE_HUE_SATURATION;
            }
        }
        if (colorMode != null) target.mColorMode = colorMode;
    }

    private static Map<String, String> changes(String path, PHLightState request) {
        Map<String, String> changes = new LinkedHashMap<String, String>();
        if (request.mOn != null) changes.put(path + "on", String.valueOf(request.mOn));
        if (request.mBrightness != null) changes.put(path + "bri", String.valueOf(request.mBrightness));
        if (request.mHue != null) changes.put(path + "hue", String.valueOf(request.mHue));
        if (request.mSaturation != null) changes.put(path + "sat", String.valueOf(request.mSaturation));
        if (request.mCt != null) changes.put(path + "ct", String.valueOf(request.mCt));
        if (request.mX != null || request.mY != null) changes.put(path + "xy", "[" + request.mX + "," + request.mY + "]");
        return changes;
    }
}
