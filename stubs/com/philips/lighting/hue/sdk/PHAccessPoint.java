/*
 * Stand-in for the Philips Hue Java SDK's PHAccessPoint: a bridge found on the network, known
 * by its IP and MAC address.
 */
package com.philips.lighting.hue.sdk;

public class PHAccessPoint {

    private String mIpAddress;
    private String mMacAddress;

    PHAccessPoint(String ipAddress, String macAddress) {
        mIpAddress = ipAddress;
        mMacAddress = macAddress;
    }

    public String getIpAddress() {
        return mIpAddress;
    }

    public String getMacAddress() {
        return mMacAddress;
    }
}
