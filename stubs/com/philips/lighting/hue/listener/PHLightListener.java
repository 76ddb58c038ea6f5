/*
 * Stand-in for the Philips Hue Java SDK's PHLightListener: the answers to a light request
 * (PHBridge.updateLightState) of the in-memory bridge.
 */
package com.philips.lighting.hue.listener;

import com.philips.lighting.model.PHBridgeResource;
import com.philips.lighting.model.PHHueError;
import com.philips.lighting.model.PHLight;

import java.util.List;
import java.util.Map;

public interface PHLightListener {

    public void onSuccess();

    public void onError(int code, String message);

    /**
     * successAttributes maps each changed attribute path (e.g. "/lights/1/state/on") to its new value.
     */
    public void onStateUpdate(Map<String, String> successAttributes, List<PHHueError> errors);

    public void onReceivingLightDetails(PHLight light);

    public void onReceivingLights(List<PHBridgeResource> lights);

    public void onSearchComplete();
}
