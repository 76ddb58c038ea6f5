/*
 * Stand-in for the Philips Hue Java SDK's PHSceneListener: the answers to a scene request
 * (PHBridge.activateScene) of the in-memory bridge.
 */
package com.philips.lighting.hue.listener;

import com.philips.lighting.model.PHHueError;
import com.philips.lighting.model.PHScene;

import java.util.List;
import java.util.Map;

public interface PHSceneListener {

    public void onSuccess();

    public void onError(int code, String message);

    public void onStateUpdate(Map<String, String> successAttributes, List<PHHueError> errors);

    public void onScenesReceived(List<PHScene> scenes);

    public void onSceneReceived(PHScene scene);
}
