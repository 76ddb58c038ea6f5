package com.belvelor.control.bindings.hue;

/**
 * IntervalRoller - class for rolling values in a given interval with steps
 * Values between min and max
 * roll is moved by step and turns around at min and max
 */
public class IntervalRoller {

    private int mMin;
    private int mMax;
    private int mCurrent;
    private int mStep;
    private int mOffset;
    private boolean mUpwards;

    IntervalRoller(int min, int max, int step, int offset) {
        mMin = min;
        mMax = max;
        mStep = step;
        mOffset = offset;
        mCurrent = mMin;
        mUpwards = true;
    }

    public int getCurrent() {
        return mCurrent;
    }

    /**
     * Shifts the current value by offset times offsetCount, then clamps it to [min, max]. For
     * example, min 0, max 100, current 90, offset 10 and count 2 give 100, not 110.
     */
    public int getCurrentWithOffset(int offsetCount) {
        int result = mCurrent + (mOffset * offsetCount);
        if ( result > mMax)
            result = mMax;
        else if ( result < mMin)
            result = mMin;
        return result;
    }

    /**
     * Moves one step and bounces at the edges. With min 0, max 10 and step 4, the sequence is 0,
     * 4, 8, 10, 6, 2, 0, 4.
     */
    public void next() {
        if (mUpwards) {
            mCurrent += mStep;
            if (mCurrent > mMax) {
                mCurrent = mMax;
                mUpwards = false;
            }
        } else {
            mCurrent -= mStep;
            if (mCurrent < mMin) {
                mCurrent = mMin;
                mUpwards = true;
            }
        }
    }

}
