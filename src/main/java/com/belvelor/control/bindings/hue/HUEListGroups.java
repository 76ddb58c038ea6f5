/*
 * Supplies HUE groups as list entries for a voice command. It also turns the spoken text into a
 * parameter string for the controller and a matching spoken prompt, covering lava mode or a colour
 * plus an on/off switch.
 */
package com.belvelor.control.bindings.hue;

import android.util.Log;
import android.util.Pair;

import com.belvelor.control.IContext;
import com.belvelor.control.R;
import com.belvelor.control.commands.ListChangeListener;
import com.belvelor.control.commands.ListPopulator;
import com.belvelor.control.commands.SwitchCommand;

import java.util.TreeMap;

public class HUEListGroups implements ListPopulator {
    public static String TAG = "HUEListGroups";

    private IContext mContext;

    public HUEListGroups(IContext context) {
        mContext = context;
    }

    /**
     * Populate HUE groups.
     */
    @Override
    public TreeMap<String, String> populateList() {

        // A null result from HUEManager becomes an empty map, so callers always receive a map.
        TreeMap<String, String> groups = HUEManager.getInstance(mContext).getAllGroupsAsMap();

        if (groups == null) {
            groups = new TreeMap<>();
        }

        return groups;
    }

    /**
     * Create command parameters for the controller.
     *
     * @param text the triggering text for this control.
     * @return params for the control.
     */
    @Override
    public Pair<String, String> createParams(String text) {
        String param = "";
        String prompt = "";

        // This is a plain case-sensitive substring test, so "lover" also selects lava mode. For
        // example, "lava on" gives the param " lava ON" and the prompt "lava " followed by the
        // sc_on string.
        if (text.contains("lava") || text.contains("lover")) {
            // Lava lamp mode
            param += " lava ";
            prompt += "lava ";
        } else {
            // Set colors
            Pair<String, HUEColor> hueColor = HUEColorLoader.getColorFromString(text);

            // With no recognised colour, the param and prompt receive nothing at this step.
            if (hueColor != null) {
                param += "hue:" + hueColor.second.getHue() + " saturation:" + hueColor.second.getSaturation() + " brightness:" + hueColor.second.getBrightness() + " command:" + hueColor.second.getCommand() + " ";
                prompt += hueColor.first + " ";
            }
        }

        // OFF is tested before ON, so text that matches both yields OFF, and text that matches
        // neither adds no switch part.
        if (SwitchCommand.OFF_STRINGS.matchedInText(text)) {
            param += "OFF";
            prompt += mContext.getApp().getString(R.string.sc_off);
        } else if (SwitchCommand.ON_STRINGS.matchedInText(text)) {
            param += "ON";
            prompt += mContext.getApp().getString(R.string.sc_on);
        }

        Log.d(TAG, "Created params for HUE List: " + param + " Prompt: " + prompt);

        return new Pair<>(param, prompt);
    }

    @Override
    public void addChangeListener(ListChangeListener listChangeListener) {
        // Not implemented
    }

    @Override
    public String getNoEntriesPrompt() {
        return mContext.getApp().getResources().getString(R.string.prompt_no_hue_groups);
    }

    @Override
    public String getControlItem() {
        // The key under which the chosen entry is passed to the control.
        return "group_id";
    }
}
