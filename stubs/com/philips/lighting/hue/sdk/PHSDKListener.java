/*
 * Stand-in for the Philips Hue Java SDK's PHSDKListener: told of the bridges a search found and
 * of a bridge that connected (PHHueSDK.search, connect).
 */
package com.philips.lighting.hue.sdk;

import com.philips.lighting.model.PHBridge;

import java.util.List;

public interface PHSDKListener {

    public void onAccessPointsFound(List<PHAccessPoint> accessPoints);

    public void onBridgeConnected(PHBridge bridge);
}
