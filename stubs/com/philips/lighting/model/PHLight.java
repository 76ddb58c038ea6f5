/*
 * Stand-in for the Philips Hue Java SDK's PHLight: one lamp of the in-memory bridge, with the
 * state the bridge last gave it.
 */
package com.philips.lighting.model;

public class PHLight extends PHBridgeResource {

    public enum PHLightColorMode {
        COLORMODE_HUE_SATURATION,
        COLORMODE_XY,
        COLORMODE_CT
    }

    private PHLightState mLastKnownLightState;

    PHLight(String name, String identifier, PHLightState state) {
        super(name, identifier);
        mLastKnownLightState = state;
    }

    public PHLightState getLastKnownLightState() {
        return mLastKnownLightState;
    }
}
