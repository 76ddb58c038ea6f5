/*
 * Holds an x/y color pair read through getXVal and getYVal; the shared getters return fixed
 * values: null command, hue 0, saturation 254, brightness and ct -1.
 */
package com.belvelor.control.bindings.hue;

public class HUEColorXY implements HUEColor {

    private float mX;
    private float mY;

    HUEColorXY(float x, float y) {
        mX = x;
        mY = y;
    }


    public float getXVal() { return mX; }
    public float getYVal() { return mY; }

    @Override
    public HUECommand getCommand() {
        return null;
    }

    @Override
    public int getHue() {
        return 0;
    }

    @Override
    public int getSaturation() {
        return 254;
    }

    @Override
    public int getBrightness() { return -1; }

    @Override
    public Integer getCt() { return -1; }

}
