/*
 * Builds a settings screen from the layoutprefs XML resource and watches its background-image
 * list. When the user picks a new image, the listener clears the stored flag
 * "pref_msg_after_image_change_was_shown" in the default shared preferences, so the flag is false
 * again after every change.
 */
package com.belvelor.control.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.belvelor.control.Context;
import com.belvelor.control.R;
import com.belvelor.control.SettingsActivity;

public class LayoutSettingsFragment extends PreferenceFragment {

    private SettingsActivity mListener;

    public LayoutSettingsFragment() {}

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
        addPreferencesFromResource(R.xml.layoutprefs);
        // The lookup may return null if the XML has no preference with this key, so the listener
        // is attached only when one exists.
        ListPreference bgImageList = (ListPreference) findPreference("pref_key_bg_image");
        if (bgImageList != null) {
            bgImageList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(Context.getStaticContext().getApp());
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putBoolean("pref_msg_after_image_change_was_shown", false);
                    // commit() writes at once, before the new list value itself is saved.
                    editor.commit();
                    Log.d("LayoutPrefs", "Setting background image to: " + newValue.toString());
                    // Returning true lets the ListPreference store newValue; false would reject
                    // the selection.
                    return true;
                }
            });
        }
    }

}
