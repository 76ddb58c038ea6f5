/*
 * Stand-in for the Philips Hue Java SDK's PHScene: a stored scene of the in-memory bridge, the
 * light state it gives each of its lamps.
 */
package com.philips.lighting.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class PHScene {

    private String mSceneIdentifier;
    private String mName;
    /** Light identifier to the state the scene sets. */
    Map<String, PHLightState> mLightStates = new LinkedHashMap<String, PHLightState>();

    PHScene(String sceneIdentifier, String name) {
        mSceneIdentifier = sceneIdentifier;
        mName = name;
    }

    public String getSceneIdentifier() {
        return mSceneIdentifier;
    }

    public String getName() {
        return mName;
    }
}
