/*
 * Describes a light setting as hue, saturation, brightness and color temperature values, or as a
 * relative brightness command.
 */
package com.belvelor.control.bindings.hue;

public interface HUEColor {

    public static enum HUECommand {
        NONE,
        LIGHTER,
        DARKER
    };

    public HUECommand getCommand();
    public int getHue();
    public int getSaturation();
    public int getBrightness();
    public Integer getCt();

 }
