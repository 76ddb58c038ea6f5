/*
 * Stand-in for the Philips Hue Java SDK's PHBridgeResource: the common part of what a bridge
 * keeps (lights, groups), a name and the identifier the bridge gave it.
 */
package com.philips.lighting.model;

public abstract class PHBridgeResource {

    private String mName;
    private String mIdentifier;

    PHBridgeResource(String name, String identifier) {
        mName = name;
        mIdentifier = identifier;
    }

    public String getName() {
        return mName;
    }

    public String getIdentifier() {
        return mIdentifier;
    }
}
