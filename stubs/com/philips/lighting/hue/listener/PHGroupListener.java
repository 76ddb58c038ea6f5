/*
 * Stand-in for the Philips Hue Java SDK's PHGroupListener: the answers to a group request
 * (PHBridge.createGroup, deleteGroup) of the in-memory bridge.
 */
package com.philips.lighting.hue.listener;

import com.philips.lighting.model.PHBridgeResource;
import com.philips.lighting.model.PHGroup;
import com.philips.lighting.model.PHHueError;

import java.util.List;
import java.util.Map;

public interface PHGroupListener {

    public void onReceivingAllGroups(List<PHBridgeResource> groups);

    public void onReceivingGroupDetails(PHGroup group);

    public void onSuccess();

    public void onError(int code, String message);

    public void onStateUpdate(Map<String, String> successAttributes, List<PHHueError> errors);

    public void onCreated(PHGroup group);
}
