/*
 * Supplies HUE scenes as list entries. The scenes can be narrowed to the keys stored in the
 * pref_key_hue_scenes preference, and no parameters are built from the spoken text.
 */
package com.belvelor.control.bindings.hue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;

import com.belvelor.control.IContext;
import com.belvelor.control.R;
import com.belvelor.control.commands.ListChangeListener;
import com.belvelor.control.commands.ListPopulator;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class HUEListScenes implements ListPopulator {
    public static String TAG = "HUEListScenes";

    private IContext mContext;

    public HUEListScenes(IContext context) {
        mContext = context;
    }

    /**
     * Populate HUE scenes.
     */
    @Override
    public TreeMap<String, String> populateList() {

        TreeMap<String, String> scenes = HUEManager.getInstance(mContext).getAllScenes();

        if (scenes == null) {
            scenes = new TreeMap<>();
        } else {
            TreeMap<String, String> filtered = new TreeMap<>();

            SharedPreferences defaultSharedPref = PreferenceManager.getDefaultSharedPreferences(mContext.getApp());
            // Without a saved set, no filtering is done and every scene is returned. An empty
            // saved set filters everything out, leaving an empty map.
            Set<String> selectedScenes = defaultSharedPref.getStringSet("pref_key_hue_scenes", null);

            if (selectedScenes != null) {
                Log.d(TAG, selectedScenes.toString());
                for (Map.Entry<String, String> scene : scenes.entrySet()) {

                    if (selectedScenes.contains(scene.getKey())) {
                        filtered.put(scene.getKey(), scene.getValue());
                    }
                }

                scenes = filtered;
            }
        }

        return scenes;
    }

    /**
     * No parameters for the control.
     */
    @Override
    public Pair<String, String> createParams(String text) {
        // Both the parameter and the prompt are always empty, whatever the text.
        return new Pair<>("", "");
    }

    @Override
    public void addChangeListener(ListChangeListener listChangeListener) {

    }

    @Override
    public String getNoEntriesPrompt() {
        return mContext.getApp().getResources().getString(R.string.prompt_no_hue_scenes);
    }

    @Override
    public String getControlItem() {
        // The key under which the chosen scene is passed to the control.
        return "scene_id";

    }
}
