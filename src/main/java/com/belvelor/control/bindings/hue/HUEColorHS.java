/*
 * Holds a hue/saturation/brightness setting with optional color temperature and command, fixed at
 * construction. Every constructor sets hue, while saturation, brightness and ct stay -1 when not
 * passed, and the command stays NONE.
 */
package com.belvelor.control.bindings.hue;

public class HUEColorHS implements HUEColor {

    private int mHue; // value from 0 -> 65535
    private int mSaturation = -1; // value from 0 -> 254
    private int mBrightness = -1; // value from 0 -> 254

    private int mCt = -1; // value from 153 to 500

    HUECommand mCommand = HUECommand.NONE;

    public HUEColorHS(int hue) { mHue = hue; }
    public HUEColorHS(int hue, int saturation) { mHue = hue; mSaturation = saturation; }
    public HUEColorHS(int hue, int saturation, int brightness) { mHue = hue; mSaturation = saturation; mBrightness = brightness; }
    public HUEColorHS(int hue, int saturation, int brightness, int ct) { mHue = hue; mSaturation = saturation; mBrightness = brightness; mCt = ct; }

    /**
     * The command forms leave ct at -1; HUEColorLoader uses them with all values -1 for pure
     * LIGHTER/DARKER entries.
     */
    public HUEColorHS(HUECommand command, int hue, int saturation, int brightness) {
        mCommand = command;
        mHue = hue;
        mSaturation = saturation;
        mBrightness = brightness;
    }
    public HUEColorHS(HUECommand command, int hue, int saturation, int brightness, int ct) {
        mCommand = command;
        mHue = hue;
        mSaturation = saturation;
        mBrightness = brightness;
        mCt = ct;
    }

    @Override
    public HUECommand getCommand() { return mCommand; }

    @Override
    public int getHue() { return mHue; }
    @Override
    public int getSaturation() { return mSaturation; }
    @Override
    public int getBrightness() { return mBrightness; }
    @Override
    public Integer getCt() { return mCt; }


}
