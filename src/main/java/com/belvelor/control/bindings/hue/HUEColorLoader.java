/*
 * Builds, once at class loading, phrase-to-setting tables for English, German and French, plus a
 * table from language code to those tables. getColorFromString picks the table for the app's
 * current locale language and returns the first phrase found inside the given text. Entries follow
 * the HUEColorHS convention that -1 leaves a value unset: colors carry hue and often saturation
 * and ct, phrases such as "dimmed" carry only brightness, and relative phrases carry only a
 * LIGHTER or DARKER command.
 */
package com.belvelor.control.bindings.hue;

import android.util.Pair;

import com.belvelor.control.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class HUEColorLoader {

    //Special HUE Colors
    public static Map<String, HUEColor> COLORS_EN = new HashMap<String, HUEColor>();
    /**
     * Assigned inside the static block below, like the locale table.
     */
    public static Map<String, HUEColor> COLORS_DE;
    public static Map<String, HUEColor> COLORS_FR;

    public static Map<String, Map<String, HUEColor>> LOCALETOCOLORMAPPING;

    static {
        // Local alias; entries added through it land in the public map.
        final Map<String, HUEColor> colorsEN = COLORS_EN;
        //bright yellow
        colorsEN.put("yellow", new HUEColorHS(20609, 254, -1, 369));
        //bright green
        colorsEN.put("green", new HUEColorHS(25600, 254, -1, 290));
        //bright blue
        colorsEN.put("blue", new HUEColorHS(47104, 254, -1, 500));
        //hard-coded hue string for pink
        colorsEN.put("pink", new HUEColorHS(56100));
        //hard-coded hue string for red
        colorsEN.put("red", new HUEColorHS(65280));
        //bright white
        colorsEN.put("white", new HUEColorHS(34111, 254, -1, 153));
        //hard-coded hue string for orange
        colorsEN.put("orange", new HUEColorHS(10233, 254, -1, 500));
        //special colors
        colorsEN.put("dimmed", new HUEColorHS(-1, -1, 100));
        // Two phrases may share one setting; here both set brightness 100 and leave hue and
        // saturation unset.
        colorsEN.put("very dark", new HUEColorHS(-1, -1, 100));
        colorsEN.put("very bright", new HUEColorHS(-1, -1, 254));

        //relative command colors
        colorsEN.put("brighter", new HUEColorHS(HUEColor.HUECommand.LIGHTER, -1, -1, -1));
        // Relative entries hold only a command; every value is -1.
        colorsEN.put("darker", new HUEColorHS(HUEColor.HUECommand.DARKER, -1, -1, -1));

        //German
        COLORS_DE = new HashMap<String, HUEColor>();
        final Map<String, HUEColor> colorsDE = COLORS_DE;
        //bright yellow
        colorsDE.put("gelb", new HUEColorHS(20609, 254, -1, 369));
        //bright green
        colorsDE.put("grün", new HUEColorHS(25600, 254, -1, 290));
        //bright blue
        colorsDE.put("blau", new HUEColorHS(47104, 254, -1, 500));
        //hard-coded hue string for pink
        colorsDE.put("pink", new HUEColorHS(56100));
        //hard-coded hue string for red
        colorsDE.put("rot", new HUEColorHS(65280));
        //bright white
        colorsDE.put("weiß", new HUEColorHS(34111, 254, -1, 153));
        //hard-coded hue string for orange
        colorsDE.put("orange", new HUEColorHS(10233, 254, -1, 500));
        //violet
        colorsDE.put("violett", new HUEColorHS(53212, 254, -1, 184));
        //special colors
        colorsDE.put("gedimmt", new HUEColorHS(-1, -1, 100));
        // Both spellings map to the same dimmed setting.
        colorsDE.put("gedämmt", new HUEColorHS(-1, -1, 100));
        colorsDE.put("sehr dunkel", new HUEColorHS(-1, -1, 100));
        colorsDE.put("sehr hell", new HUEColorHS(-1, -1, 254));

        //relative command colors
        colorsDE.put("heller", new HUEColorHS(HUEColor.HUECommand.LIGHTER, -1, -1, -1));
        colorsDE.put("dunkler", new HUEColorHS(HUEColor.HUECommand.DARKER, -1, -1, -1));

        //French
        COLORS_FR = new HashMap<String, HUEColor>();
        final Map<String, HUEColor> colorsFR = COLORS_FR;
        //bright yellow
        colorsFR.put("jaune", new HUEColorHS(20609, 254, -1, 369));
        //bright green
        colorsFR.put("vert", new HUEColorHS(25600, 254, -1, 290));
        //bright blue
        colorsFR.put("bleu", new HUEColorHS(47104, 254, -1, 500));
        //hard-coded hue string for pink
        colorsFR.put("pink", new HUEColorHS(56100));
        //hard-coded hue string for red
        colorsFR.put("rouge", new HUEColorHS(65280));
        //violet
        colorsFR.put("violet", new HUEColorHS(53212, 254, -1, 184));
        //bright white
        colorsFR.put("blanche", new HUEColorHS(34111, 254, -1, 153));
        //hard-coded hue string for orange
        colorsFR.put("orange", new HUEColorHS(10233, 254, -1, 500));
        //special colors
        colorsFR.put("très noir", new HUEColorHS(-1, -1, 100));
        colorsFR.put("très claire", new HUEColorHS(-1, -1, 254));

        //relative command colors
        colorsFR.put("augmente", new HUEColorHS(HUEColor.HUECommand.LIGHTER, -1, -1, -1));
        colorsFR.put("baisse", new HUEColorHS(HUEColor.HUECommand.DARKER, -1, -1, -1));
        // French has two phrases for each direction.
        colorsFR.put("éclaircir", new HUEColorHS(HUEColor.HUECommand.LIGHTER, -1, -1, -1));
        colorsFR.put("obscurcir", new HUEColorHS(HUEColor.HUECommand.DARKER, -1, -1, -1));

        LOCALETOCOLORMAPPING = new HashMap<String, Map<String, HUEColor>>();
        // Keys are language codes only, so every German, English or French locale shares a table
        // regardless of country; no other language has one.
        LOCALETOCOLORMAPPING.put(Locale.GERMANY.getLanguage(), colorsDE);
        LOCALETOCOLORMAPPING.put(Locale.US.getLanguage(), colorsEN);
        LOCALETOCOLORMAPPING.put(Locale.FRANCE.getLanguage(), colorsFR);
    }

    static Pair<String, HUEColor> getColorFromString(String data) {

        // The current locale's language must be one of the three keys for a table to be found.
        Map<String, HUEColor> colorMap = LOCALETOCOLORMAPPING.get(Context.getStaticContext().getLocale().getLanguage());
        // Matching is a case-sensitive substring test, and HashMap order decides which phrase wins
        // when several occur; in "sehr heller" both "sehr hell" and "heller" match, so either
        // setting may be returned.
        for (String colorName : colorMap.keySet()) {
            if (data.contains(colorName)) {
                return new Pair<String, HUEColor>(colorName, colorMap.get(colorName));
            }
        }

        // null when no phrase of the table occurs in data.
        return null;
    }
}
