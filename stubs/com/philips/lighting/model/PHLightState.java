/*
 * Stand-in for the Philips Hue Java SDK's PHLightState: the attributes of a lamp. As a request,
 * only the attributes that were set (non-null) are sent to the bridge.
 */
package com.philips.lighting.model;

public class PHLightState {

    Boolean mOn = null;
    Integer mBrightness = null;
    Integer mHue = null;
    Integer mSaturation = null;
    Integer mCt = null;
    Float mX = null;
    Float mY = null;
    PHLight.PHLightColorMode mColorMode = null;

    public PHLightState() {
    }

    public Boolean isOn() {
        return mOn;
    }

    public void setOn(Boolean on) {
        mOn = on;
    }

    public Integer getBrightness() {
        return mBrightness;
    }

    public void setBrightness(Integer brightness) {
        mBrightness = brightness;
    }

    public Integer getHue() {
        return mHue;
    }

    public void setHue(Integer hue) {
        mHue = hue;
    }

    public Integer getSaturation() {
        return mSaturation;
    }

    public void setSaturation(Integer saturation) {
        mSaturation = saturation;
    }

    public Integer getCt() {
        return mCt;
    }

    public void setCt(Integer ct) {
        mCt = ct;
    }

    public void setX(Float x) {
        mX = x;
    }

    public void setY(Float y) {
        mY = y;
    }

    public void setColorMode(PHLight.PHLightColorMode colorMode) {
        mColorMode = colorMode;
    }
}
