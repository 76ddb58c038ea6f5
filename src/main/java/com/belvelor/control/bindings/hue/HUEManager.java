/*
 * Gives the app one shared entry point to the Hue SDK for acting on the currently selected bridge:
 * switching lights or groups on and off, coloring and dimming groups, activating scenes, blinking
 * a light, and creating, renaming or deleting groups. Most public methods use the same guard:
 * checkConnection makes sure an SDK instance exists, checkBridge fetches the selected bridge, and
 * on failure showError raises a toast and the method returns false, null or 0. Commands go to the
 * bridge asynchronously, so a true return only means the request was issued; listener callbacks
 * report results later, often not at all. Lookups read the bridge's resource cache rather than
 * querying the bridge.
 */
package com.belvelor.control.bindings.hue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.philips.lighting.hue.listener.PHGroupListener;
import com.philips.lighting.hue.listener.PHLightListener;
import com.philips.lighting.hue.listener.PHSceneListener;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHBridgeResource;
import com.philips.lighting.model.PHGroup;
import com.philips.lighting.model.PHHueError;
import com.philips.lighting.model.PHLight;
import com.philips.lighting.model.PHLightState;
import com.philips.lighting.model.PHScene;
import com.belvelor.control.IContext;
import com.belvelor.control.IExtendedApplication;
import com.belvelor.control.bindings.IBinding;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HUEManager {
    public static final String TAG = "QuickStart";

    private static final int MAX_HUE = 65535;
    /**
     * Group identifier that setGroupByIdentifierToColor treats specially: for it, the reference
     * brightness comes from the first cached light instead of from a group's member lights.
     */
    private static final String GROUP_ALL = "0";

    /**
     * Process-wide instance; it keeps the context from the first getInstance call.
     */
    private static HUEManager fInstance = null;

    private IContext mContext = null;
    private PHHueSDK phHueSDK = null;

    public HUEManager(IContext context) {
        mContext = context;
        phHueSDK = PHHueSDK.create();
    }

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static HUEManager getInstance(IContext context) {
        if (fInstance == null) {
            fInstance = new HUEManager(context);
        }

        return fInstance;
    }

    /**
     * Checks only that an SDK instance exists, re-creating it if the field is null; it returns
     * false only when creation yields null. A selected bridge is not checked here, which is why
     * callers follow up with checkBridge.
     */
    public boolean checkConnection() {
        if (phHueSDK == null) {
            phHueSDK = PHHueSDK.create();
            if (phHueSDK == null) {
                return false;
            }
        }

        return true;
    }

    /**
     * Unlike checkConnection, this never creates the SDK; it is true only when an SDK exists and a
     * bridge has been selected on it.
     */
    public boolean isReady() {
        if (phHueSDK != null) {
            PHBridge bridge = phHueSDK.getSelectedBridge();
            if (bridge != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Dereferences phHueSDK directly, so call it only after checkConnection has returned true; the
     * result is null while no bridge is selected.
     */
    private PHBridge checkBridge() {
        return phHueSDK.getSelectedBridge();
    }

    /**
     * Returns false only when the SDK or bridge is missing; once a bridge exists it returns true
     * even if an empty identifier made it show an error and skip activation. The activation
     * outcome goes to sceneListener, whose callbacks are all empty.
     */
    public boolean selectSceneByIdentifier(String sceneIdentifier, String groupIdentifier) {
        if (!checkConnection()) {
            showError("HUE not available.");
        } else {
            PHBridge bridge = checkBridge();
            if (bridge == null) {
                showError("HUE bridge not available.");
            } else {
                if (sceneIdentifier != null && sceneIdentifier.length() > 0 && groupIdentifier != null && groupIdentifier.length() > 0) {
                    bridge.activateScene(sceneIdentifier, groupIdentifier, sceneListener);
                    Log.d("TalkActivity", "Setting scene with identifier " + sceneIdentifier + " on group " + groupIdentifier);
                } else {
                    showError("Scene or group was empty.");
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Same return rule as selectSceneByIdentifier: true whenever a bridge exists, even when an
     * empty group identifier only produced an error toast.
     */
    public boolean switchGroupByIdentifier(String groupIdentifier, boolean state) {
        if (!checkConnection()) {
            showError("HUE not available.");
        } else {
            PHBridge bridge = checkBridge();
            if (bridge == null) {
                showError("HUE bridge not available.");
            } else {
                if (groupIdentifier != null && groupIdentifier.length() > 0) {
                    PHLightState lightState = new PHLightState();
                    lightState.setOn(state);
                    // A null listener means nothing reports whether the bridge accepted the
                    // change.
                    bridge.setLightStateForGroup(groupIdentifier, lightState, null);
                    Log.d("TalkActivity", "Setting group with identifier " + groupIdentifier + " on group " + groupIdentifier + " on: " + state);
                } else {
                    showError("Scene or group was empty.");
                }
                return true;
            }
        }

        return false;
    }


    /**
     * Works in two modes. LIGHTER and DARKER take the brightness of one reference light and step
     * it by a configured percentage; every other command copies color values from hueColor. Either
     * way the group is switched on and one group request is sent. Unlike the sibling methods, an
     * empty group identifier returns false.
     */
    public boolean setGroupByIdentifierToColor(String groupIdentifier, HUEColor hueColor) {
        if (!checkConnection()) {
            showError("HUE not available.");
        } else {
            PHBridge bridge = checkBridge();
            if (bridge == null) {
                showError("HUE bridge not available.");
            } else {
                if (groupIdentifier != null && groupIdentifier.length() > 0) {
                    PHLightState lightState = new PHLightState();
                    // Every command, including dimming, also turns the group on.
                    lightState.setOn(true);
                    Log.d(TAG, "Color command: " + hueColor.getCommand());
                    if (hueColor.getCommand() == HUEColor.HUECommand.LIGHTER || hueColor.getCommand() == HUEColor.HUECommand.DARKER) {
                        Log.d(TAG, "Searching lamp in group:" + groupIdentifier + "!");
                        PHLightState oldState = null;
                        // Only this comparison trims the identifier; the group lookup below
                        // compares it untrimmed.
                        if (!(groupIdentifier.trim().equals(GROUP_ALL))) {
                            List<PHGroup> allGroups = bridge.getResourceCache().getAllGroups();
                            for (PHGroup group : allGroups) {
                                if (group.getIdentifier().equals(groupIdentifier)) {
                                    Log.d(TAG, "Group found.");
                                    List<String> lightsIDs = group.getLightIdentifiers();
                                    if (lightsIDs != null && lightsIDs.size() > 0) {
                                        // The whole group is dimmed relative to its first light's
                                        // last known state, so groups with mixed brightness all
                                        // jump to one value.
                                        String lightID = lightsIDs.get(0);
                                        Log.d(TAG, "First light of group: " + lightID);
                                        // This only logs; the search below still runs with that
                                        // identifier.
                                        if (lightID == null || lightID.isEmpty()) {
                                            Log.d(TAG, "Did not find light for group: " + groupIdentifier);
                                        }
                                        // get last state of first light in group
                                        List<PHLight> allLights = bridge.getResourceCache().getAllLights();
                                        for (PHLight light : allLights) {
                                            Log.d(this.getClass().getSimpleName(), "Group " + light.getName() + " Hue: " + light.getLastKnownLightState().getHue() + " Saturation: " + light.getLastKnownLightState().getSaturation() + " Ct: " + light.getLastKnownLightState().getCt() + " identifier: " + light.getIdentifier());
                                            if (light.getIdentifier().equals(lightID)) {
                                                Log.d(TAG, "Found light of group: " + light.getIdentifier());
                                                oldState = light.getLastKnownLightState();
                                                break;
                                            }
                                        }
                                    }
                                    // Stops at the first group with a matching identifier, whether
                                    // or not a reference light was found in it.
                                    break;
                                }
                            }
                        } else {
                            Log.d(TAG, "Searching in group all");
                            List<PHLight> allLights = bridge.getResourceCache().getAllLights();
                            if (allLights != null && allLights.size() > 0) {
                                Log.d(TAG, "Found light for group all");
                                // For group "0" the first cached light serves as the reference,
                                // whichever light that is.
                                oldState = allLights.get(0).getLastKnownLightState();
                            }

                        }
                        // Without a reference state no brightness is set, so the request below
                        // only switches the group on.
                        if (oldState != null) {
                            Integer oldBrightness = oldState.getBrightness();
                            Integer newBrightness = oldBrightness;
                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext.getApp());
                            // Default of 20 percent. The preference is stored as a string, and a
                            // value that fails to parse leaves this default in place because the
                            // exception is swallowed.
                            int dimfactorInPercent = 20;
                            if (sharedPref != null && sharedPref.contains("pref_key_dimming")) {
                                try {
                                    String dimFactorInPercentString = sharedPref.getString("pref_key_dimming", "20");
                                    dimfactorInPercent = Integer.valueOf(dimFactorInPercentString);
                                } catch (Exception e) {
                                }
                            }
                            // Dim by the configured percentage of the brightness range
                            int dimmingFactor = (int) (2.56 * dimfactorInPercent);
                            Log.d(TAG, "Dim factor: " + dimfactorInPercent + " delta: " + dimmingFactor);
                            // LIGHTER clamps at 254 and DARKER stops at 20, so dimming never turns
                            // the lights off. With a step of 51, brightness 230 becomes 281 and is
                            // clamped to 254, and brightness 50 becomes -1 and is raised to 20.
                            if (hueColor.getCommand() == HUEColor.HUECommand.LIGHTER) {
                                newBrightness += dimmingFactor;
                                if (newBrightness > 254) newBrightness = 254;
                            } else {
                                newBrightness -= dimmingFactor;
                                if (newBrightness < 20) newBrightness = 20;
                            }
                            Log.d(TAG, "Old brightness: " + oldBrightness + " Setting brightness to " + newBrightness);
                            lightState.setBrightness(newBrightness);
                        } else {
                            Log.d(TAG, "Found no old light state.");

                        }
                    } else {
                        Log.d(TAG, "Color class: " + hueColor.getClass().getName());
                        // XY colors put the light into xy mode with their x and y values; any
                        // other HUEColor uses hue/saturation mode.
                        if (hueColor instanceof HUEColorXY) {
                            HUEColorXY xyColor = (HUEColorXY) hueColor;
                            lightState.setColorMode(PHLight.PHLightColorMode.COLORMODE_XY);
                            lightState.setX(xyColor.getXVal());
                            lightState.setY(xyColor.getYVal());
                            Log.d(TAG, "Setting xy color to " + xyColor.getXVal() + ", " + xyColor.getYVal());
                        } else {
                            lightState.setColorMode(PHLight.PHLightColorMode.COLORMODE_HUE_SATURATION);
                        }
                        Integer hue = hueColor.getHue();
                        Integer sat = hueColor.getSaturation();
                        Integer bri = hueColor.getBrightness();
                        Integer ct = hueColor.getCt();

                        // Each value is sent only when it is positive, so 0 means leave that
                        // attribute as it is. For example, a color with brightness 0 changes hue
                        // but keeps the current brightness.
                        if (hue > 0) {
                            lightState.setHue(hue);
                        }
                        if (sat > 0) {
                            lightState.setSaturation(hueColor.getSaturation());
                        }
                        if (bri > 0) {
                            lightState.setBrightness(bri);
                        }
                        if (ct > 0) {
                            lightState.setCt(ct);
                        }
                    }

                    // A single group request carries everything collected above; the null listener
                    // means failures are not reported.
                    bridge.setLightStateForGroup(groupIdentifier, lightState, null);
                    Log.d(TAG, "Setting group with identifier " + groupIdentifier + " on group " + groupIdentifier +
                            " color: " + hueColor +
                            " hue: " + hueColor.getHue() +
                            " saturation: " + hueColor.getSaturation() +
                            " brightness: " + hueColor.getBrightness());
                } else {
                    showError("Scene or group was empty.");
                    return false;
                }
                return true;
            }
        }

        return false;
    }

    /**
     * The index refers to the order of the cached scene list, and an index at or past its size
     * shows an error. Unlike selectSceneByIdentifier, the group identifier is passed through
     * unchecked, and true is returned only when activation was actually requested.
     */
    public boolean selectSceneByIndex(int sceneIndex, String groupIdentifier) {
        if (!checkConnection()) {
            showError("HUE not available.");
        } else {
            PHBridge bridge = checkBridge();
            if (bridge == null) {
                showError("HUE bridge not available.");
            } else {
                List<PHScene> allScenes = bridge.getResourceCache().getAllScenes();
                if (sceneIndex < allScenes.size()) {
                    bridge.activateScene(allScenes.get(sceneIndex).getSceneIdentifier(), groupIdentifier, sceneListener);
                    return true;
                } else {
                    showError("HUE scene with index " + sceneIndex + " not available.");
                }
            }
        }

        return false;
    }


    /**
     * Shows a toast only when the context has an app and the "hue" binding is both active and
     * configured, so the failure messages stay silent for users who have not set Hue up. The app
     * is cast to IExtendedApplication to reach showSafeToast.
     */
    public void showError(String text) {

        if (mContext != null && mContext.getApp() != null) {

            // Only show errors if hue binding is active and configured
            IBinding hueBinding = mContext.getBindingFactory().getBinding("hue", mContext);
            if (hueBinding.isActive() && hueBinding.isConfigured()) {
                ((IExtendedApplication) mContext.getApp()).showSafeToast(text, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Builds a name-to-identifier map sorted by cleaned scene name. It returns null when the SDK
     * or bridge is unavailable and an empty map when the bridge has no scenes.
     */
    public TreeMap<String, String> getAllScenes() {
        TreeMap<String, String> scenes = null;
        if (!checkConnection()) {
            showError("HUE not available.");
        } else {
            PHBridge bridge = checkBridge();
            if (bridge == null) {
                showError("HUE bridge not available.");
            } else {
                scenes = new TreeMap<String, String>();
                List<PHScene> allScenes = bridge.getResourceCache().getAllScenes();
                Pattern patternOn = Pattern.compile(" on [0-9]*");
                Pattern patternOff = Pattern.compile(" off [0-9]*");
                // Each pattern's first match is removed together with any identical later text,
                // because replace acts on every occurrence of the matched string. "Relax on 12"
                // becomes "Relax". Scenes whose cleaned names coincide overwrite each other, so
                // only the last one is kept.
                for (PHScene scene : allScenes) {
                    Log.d("TalkActivity", "Adding scene. Name: " + scene.getName());
                    String sceneName = scene.getName();
                    Matcher m = patternOn.matcher(sceneName);
                    if (m.find()) sceneName = sceneName.replace(m.group(), "");
                    m = patternOff.matcher(sceneName);
                    if (m.find()) sceneName = sceneName.replace(m.group(), "");
                    scenes.put(sceneName, scene.getSceneIdentifier());
                }
            }
        }

        return scenes;
    }

    /**
     * Maps group name to identifier, sorted by name. Groups with the same name overwrite each
     * other, so only the last survives. Returns null when the SDK or bridge is unavailable.
     */
    public TreeMap<String, String> getAllGroupsAsMap() {
        TreeMap<String, String> groups = null;
        if (!checkConnection()) {
            showError("HUE not available for getting groups.");
        } else {
            PHBridge bridge = checkBridge();
            if (bridge == null) {
                showError("HUE bridge not available for getting groups.");
            } else {
                groups = new TreeMap<String, String>();
                List<PHGroup> allGroups = bridge.getResourceCache().getAllGroups();
                for (PHGroup group : allGroups) {
                    Log.d("TalkActivity", "Adding scene. Name: " + group.getName());
                    groups.put(group.getName(), group.getIdentifier());
                }
            }
        }

        return groups;
    }

    /**
     * Returns the cache's list as the cache gives it, or null when the SDK or bridge is
     * unavailable.
     */
    public List<PHGroup> getAllGroups() {
        List<PHGroup> allGroups = null;
        if (!checkConnection()) {
            showError("HUE not available for getting groups.");
        } else {
            PHBridge bridge = checkBridge();
            if (bridge == null) {
                showError("HUE bridge not available for getting groups.");
            } else {
                allGroups = bridge.getResourceCache().getAllGroups();
            }
        }

        return allGroups;
    }

    /**
     * A return of 0 covers both "no groups" and "no bridge selected"; only a missing SDK shows a
     * toast.
     */
    public int getNumOfGroups() {
        int count = 0;
        if (!checkConnection()) {
            showError("HUE not available for getting group count.");
        } else {
            PHBridge bridge = checkBridge();
            if (bridge != null) {
                count = bridge.getResourceCache().getAllGroups().size();
            }
        }

        return count;
    }

    /**
     * Returns the cached lights, or null when the SDK or bridge is unavailable.
     */
    public List<PHLight> getAllLights() {
        List<PHLight> allLights = null;
        if (!checkConnection()) {
            showError("HUE not available for getting groups.");
        } else {
            PHBridge bridge = checkBridge();
            if (bridge == null) {
                showError("HUE bridge not available for getting groups.");
            } else {
                allLights = bridge.getResourceCache().getAllLights();
            }
        }

        return allLights;
    }


    public boolean lightsOn() {
        return switchLights(true);
    }

    public boolean lightsOff() {
        return switchLights(false);
    }

    /**
     * Sends one request per cached light rather than one group request, pausing 50 ms between
     * requests. The pauses block the calling thread: five lights mean four pauses, 200 ms in
     * total. An interrupt only prints a stack trace, and the loop keeps going.
     */
    public boolean switchLights(boolean on) {
        if (!checkConnection()) {
            showError("HUE not available for switching lights.");
        } else {
            PHBridge bridge = checkBridge();
            if (bridge == null) {
                showError("HUE bridge not available for switching lights.");
            } else {

                PHLightState lightState;
                List<PHLight> allLights = bridge.getResourceCache().getAllLights();
                int counter = 0;
                for (PHLight light : allLights) {
                    // The first light is sent without a pause; the delay only spaces out the
                    // requests that follow.
                    if (counter != 0) {
                        try {
                            Thread.sleep(50L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    lightState = new PHLightState();
                    lightState.setOn(on);
                    bridge.updateLightState(light, lightState, listener);
                    counter++;
                }
                return true;
            }
        }

        return false;
    }


    // If you want to handle the response from the bridge, create a PHLightListener object.
    PHLightListener listener = new PHLightListener() {

        @Override
        public void onSuccess() {
        }

        @Override
        public void onStateUpdate(Map<String, String> successAttributes, List<PHHueError> errors) {
            // This is the only callback that does anything; the success and error results of the
            // per-light updates are otherwise dropped.
            Log.w(TAG, "Light has updated");
        }

        @Override
        public void onError(int code, String message) {
        }

        @Override
        public void onReceivingLightDetails(PHLight light) {
        }

        @Override
        public void onReceivingLights(List<PHBridgeResource> lights) {
        }

        @Override
        public void onSearchComplete() {
        }
    };

    /**
     * Every callback is empty, so the result of a scene activation is never shown to the user.
     */
    PHSceneListener sceneListener = new PHSceneListener() {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onError(int code, String message) {
        }

        @Override
        public void onStateUpdate(Map<String, String> stringStringMap, List<PHHueError> phHueErrors) {

        }

        @Override
        public void onScenesReceived(List<PHScene> phScenes) {

        }

        @Override
        public void onSceneReceived(PHScene phScene) {

        }
    };

    /**
     * Stops the heartbeat before disconnecting the selected bridge. With no bridge selected it
     * does nothing, and it expects phHueSDK to be non-null.
     */
    protected void destroy() {
        PHBridge bridge = phHueSDK.getSelectedBridge();
        if (bridge != null) {

            if (phHueSDK.isHeartbeatEnabled(bridge)) {
                phHueSDK.disableHeartbeat(bridge);
            }

            phHueSDK.disconnect(bridge);
        }
    }

    /**
     * Toggles the light twice starting from its last known on/off state, with a 500 ms pause in
     * between. The light therefore ends where it started: on goes to off, then back to on. The
     * pause blocks the calling thread.
     */
    public boolean makeLightBlink(PHLight light) {
        if (!checkConnection()) {
            showError("HUE not available for blink.");
        } else {
            PHBridge bridge = checkBridge();
            if (bridge == null) {
                showError("HUE bridge not available for blink.");
            } else {
                boolean on = light.getLastKnownLightState().isOn();
                PHLightState lightState;
                for (int i = 0; i < 2; i++) {
                    if (i != 0) {
                        try {
                            Thread.sleep(500L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    lightState = new PHLightState();
                    on = !on;
                    lightState.setOn(on);
                    bridge.updateLightState(light, lightState, listener);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Light identifiers are sent in the order of the given list. True means the create request was
     * sent; success or failure arrives later as a toast from the callback.
     */
    public boolean addGroup(String groupName, final List<PHLight> lights) {
        if (!checkConnection()) {
            showError("HUE not available for blink.");
        } else {
            PHBridge bridge = checkBridge();
            if (bridge == null) {
                showError("HUE bridge not available for blink.");
            } else {
                List<String> lightIDs = new ArrayList<>();
                for (PHLight light : lights) {
                    lightIDs.add(light.getIdentifier());
                }
                bridge.createGroup(groupName,
                        lightIDs,
                        new PHGroupListener() {
                            @Override
                            public void onReceivingAllGroups(List<PHBridgeResource> list) {

                            }

                            @Override
                            public void onReceivingGroupDetails(PHGroup phGroup) {

                            }

                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError(int code, String message) {
                                ((IExtendedApplication) mContext.getApp()).showSafeToast("Group not created: " + message, Toast.LENGTH_SHORT);
                            }

                            @Override
                            public void onStateUpdate(Map<String, String> stringStringMap, List<PHHueError> phHueErrors) {

                            }

                            @Override
                            public void onCreated(PHGroup phGroup) {
                                ((IExtendedApplication) mContext.getApp()).showSafeToast("Group created", Toast.LENGTH_SHORT);
                            }
                        });
                return true;
            }
        }

        return false;
    }

    /**
     * Deletes by the group's identifier only. Both success and failure are reported as toasts once
     * the bridge answers.
     */
    public boolean deleteGroup(PHGroup group) {
        if (!checkConnection()) {
            showError("HUE not available for blink.");
        } else {
            PHBridge bridge = checkBridge();
            if (bridge == null) {
                showError("HUE bridge not available for blink.");
            } else {
                bridge.deleteGroup(group.getIdentifier(),
                        new PHGroupListener() {
                            @Override
                            public void onReceivingAllGroups(List<PHBridgeResource> list) {

                            }

                            @Override
                            public void onReceivingGroupDetails(PHGroup phGroup) {

                            }

                            @Override
                            public void onSuccess() {
                                ((IExtendedApplication) mContext.getApp()).showSafeToast("Group deleted", Toast.LENGTH_SHORT);
                            }

                            @Override
                            public void onError(int code, String message) {
                                ((IExtendedApplication) mContext.getApp()).showSafeToast("Group not deleted: " + message, Toast.LENGTH_SHORT);
                            }

                            @Override
                            public void onStateUpdate(Map<String, String> stringStringMap, List<PHHueError> phHueErrors) {

                            }

                            @Override
                            public void onCreated(PHGroup phGroup) {

                            }
                        });
                return true;
            }
        }

        return false;
    }

    /**
     * True means the update request was sent with the group's new name and lights. An error
     * arrives later as a toast from the listener.
     */
    public boolean updateGroup(PHGroup group, String groupName, List<PHLight> lights) {
        if (!checkConnection()) {
            showError("HUE not available for group update.");
        } else {
            PHBridge bridge = checkBridge();
            if (bridge == null) {
                showError("HUE bridge not available for group update.");
            } else {
                List<String> lightIDs = new ArrayList<>();
                for (PHLight light : lights) {
                    lightIDs.add(light.getIdentifier());
                }
                // Sends a new PHGroup that has the old identifier but the new name, and whose
                // light list fully replaces the old members.
                PHGroup updatedGroup = new PHGroup(groupName, group.getIdentifier());
                updatedGroup.setLightIdentifiers(lightIDs);
                bridge.updateGroup(updatedGroup,
                        new PHGroupListener() {
                            @Override
                            public void onReceivingAllGroups(List<PHBridgeResource> list) {

                            }

                            @Override
                            public void onReceivingGroupDetails(PHGroup phGroup) {

                            }

                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError(int code, String message) {
                                ((IExtendedApplication) mContext.getApp()).showSafeToast("Group not updated: " + message, Toast.LENGTH_SHORT);
                            }

                            @Override
                            public void onStateUpdate(Map<String, String> stringStringMap, List<PHHueError> phHueErrors) {

                            }

                            @Override
                            public void onCreated(PHGroup phGroup) {

                            }
                        });
                return true;
            }
        }

        return false;
    }
}
