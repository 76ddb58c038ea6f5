/*
 * Stand-in for the Philips Hue Java SDK's PHGroup: a named set of lamps on the in-memory bridge.
 */
package com.philips.lighting.model;

import java.util.ArrayList;
import java.util.List;

public class PHGroup extends PHBridgeResource {

    private List<String> mLightIdentifiers;

    PHGroup(String name, String identifier, List<String> lightIdentifiers) {
        super(name, identifier);
        mLightIdentifiers = new ArrayList<String>(lightIdentifiers);
    }

    public PHGroup(String name, String identifier) {
        this(name, identifier, new ArrayList<String>());
    }

    public void setLightIdentifiers(List<String> lightIdentifiers) {
        mLightIdentifiers = new ArrayList<String>(lightIdentifiers);
    }

    public List<String> getLightIdentifiers() {
        return mLightIdentifiers;
    }
}
