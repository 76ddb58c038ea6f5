/*
 * Builds the Hue settings screen from the hueprefs XML and attaches behavior to three of its
 * preferences. A groups button opens HUEGroupConfActivity. A multi-select scene list is filled
 * with the scene names HUEManager reports, once when the fragment is created and again on every
 * click, and each click marks TalkActivity dirty. The dimming factor field accepts only whole
 * numbers from 3 to 40 and shows an error toast otherwise.
 */
package com.belvelor.control.bindings.hue;

import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.widget.Toast;

import com.belvelor.control.Context;
import com.belvelor.control.R;
import com.belvelor.control.SettingsActivity;
import com.belvelor.control.TalkActivity;

import java.util.Map;
import java.util.TreeMap;

public class HueSettingsFragment extends PreferenceFragment {

    private SettingsActivity mListener;

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setListener(SettingsActivity listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.hueprefs);

        // findPreference returns null when the key is not in the loaded XML, so the click handler
        // is attached only if the button exists.
        Preference hueGroupsButton = findPreference("pref_key_hue_groups");
        if (hueGroupsButton != null) {
            hueGroupsButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Log.d(getClass().getSimpleName(), "On edit groups.");

                    Intent intent = new Intent(getActivity().getBaseContext(), HUEGroupConfActivity.class);
                    startActivity(intent);

                    return true;
                }

            });
        }

        final MultiSelectListPreference sceneList = (MultiSelectListPreference) findPreference("pref_key_hue_scenes");
        if (sceneList != null) {
            setHUEListData(sceneList);
            sceneList.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Refilling on every click picks up scenes HUEManager reports after the screen
                    // was created; the dirty flag is set whether or not the user then changes the
                    // selection.
                    setHUEListData(sceneList);
                    TalkActivity.setDirty(true);
                    return true;
                }
            });
        }

        EditTextPreference dimmingFactor = (EditTextPreference) findPreference("pref_key_dimming");
        dimmingFactor.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning false makes the preference keep its old value. The bound check is
                // inclusive: "3" and "40" pass, "2" and "41" fail, and "abc" or an empty entry
                // throws NumberFormatException, which the catch turns into the same toast and
                // rejection.
                boolean valid = true;
                try {
                    Integer dimFactor = Integer.valueOf(newValue.toString());
                    if (dimFactor.intValue() < 3 || dimFactor.intValue() > 40) {
                        Context.getStaticContext().getApp().showSafeToast(getResources().getString(R.string.settings_hue_dim_error), Toast.LENGTH_LONG);
                        valid = false;
                    }
                } catch (Exception e) {
                    Context.getStaticContext().getApp().showSafeToast(getResources().getString(R.string.settings_hue_dim_error), Toast.LENGTH_LONG);
                    valid = false;
                }
                return valid;
            }
        });

    }

    /**
     * Uses the scene map's keys, in the TreeMap's sorted order, both as shown labels and as stored
     * values. A null map leaves the preference unchanged; an empty map gives it empty lists.
     */
    protected static void setHUEListData(MultiSelectListPreference sceneListPreference) {
        TreeMap<String, String> sceneMap = HUEManager.getInstance(Context.getStaticContext()).getAllScenes();
        if (sceneMap != null) {
            CharSequence scenes[] = new CharSequence[sceneMap.size()];
            int ix = 0;
            for (Map.Entry<String, String> entry : sceneMap.entrySet()) {
                scenes[ix++] = entry.getKey();
            }
            sceneListPreference.setEntries(scenes);
            sceneListPreference.setEntryValues(scenes);
            sceneListPreference.setDefaultValue("1");
        }
    }

}
