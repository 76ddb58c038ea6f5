/*
 * Builds the main settings screen from the myprefs XML and wires its buttons. Some buttons open
 * sub-fragments through the hosting SettingsActivity; others start the TTHI, billing or talk
 * activity. The configuration list is filled from the static context's configuration manager on
 * creation and again on each resume. Choosing an entry switches the current configuration and
 * reopens the talk activity.
 */
package com.belvelor.control;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;

import com.belvelor.control.activation.ActivityOpenHelper;
import com.belvelor.control.billing.BillingActivity;
import com.belvelor.control.bindings.tthi.TTHIActivity;

import java.util.List;

public class SettingsFragment extends PreferenceFragment {

    /**
     * Refills the configuration list each time the fragment becomes visible again, so entries
     * added or removed elsewhere show up without recreating the fragment.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        ListPreference configurationsList = (ListPreference) findPreference("pref_key_configs");
        if (configurationsList != null) {
            setConfigs(configurationsList);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The cast assumes this fragment is hosted by SettingsActivity; any other host throws
        // ClassCastException here.
        final SettingsActivity settingsActivity = ((SettingsActivity)getActivity());

        // Must come before every findPreference call, which returns null for keys that are not yet
        // loaded.
        addPreferencesFromResource(R.xml.myprefs);

        Preference layoutSettingsButton = findPreference("pref_key_layout");

        if (layoutSettingsButton != null)
        {
            layoutSettingsButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    settingsActivity.openLayoutSettingsFragment();
                    return true;
                }
            });
        }

        Preference continuousButton = findPreference("pref_key_settings_continuous");
        continuousButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                settingsActivity.openContinuousFragment();
                return true;
            }
        });

        ListPreference configurationsList = (ListPreference) findPreference("pref_key_configs");
        if (configurationsList != null) {
            setConfigs(configurationsList);
            configurationsList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {

                    // The new value is the entry value, which setConfigs makes equal to the
                    // configuration name, so it can go straight to setCurrentConfiguration.
                    Context.getStaticContext().getConfigurationManager().setCurrentConfiguration(o.toString());
                    ActivityOpenHelper.openTalkActivity(SettingsFragment.this, true);
                    // Returning true lets the ListPreference persist the chosen value.
                    return true;
                }
            });
        }

        Preference searchTTHIButton = findPreference("pref_key_search_tthi");
        if (searchTTHIButton != null)
        {
            searchTTHIButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preferences) {
                    Log.d(this.getClass().getSimpleName(), "On search tthi.");
                    // Built from the application's base context, reached through the static
                    // Context, so that Context must already have been constructed.
                    Intent i = new Intent(Context.getStaticContext().getApp().getBaseContext(), TTHIActivity.class);
                    i.putExtra("EXTRA_AUTO_SAVE", true);
                    // Unlike the launch from MainActivity, no AUTO_FORWARD extra is added, and
                    // AUTO_LOAD_CONNECTION is false.
                    i.putExtra("AUTO_LOAD_CONNECTION", false);
                    startActivity(i);
                    return true;
                }
            });
        }

        Preference specialsButton = findPreference("pref_key_specials");
        if (specialsButton != null)
        {
            specialsButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preferences) {
                    Log.d(this.getClass().getSimpleName(), "On Specials.");
                    Intent i = new Intent(Context.getStaticContext().getApp().getBaseContext(), BillingActivity.class);
                    startActivity(i);
                    return true;
                }
            });
        }

        Preference refreshListsButton = findPreference("pref_key_refresh_lists");
        if (refreshListsButton != null)
        {
            refreshListsButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preferences) {
                    Log.d(this.getClass().getSimpleName(), "On Refresh lists.");
                    // Reopening the talk activity with true is the whole refresh step; this
                    // handler reloads nothing else itself.
                    ActivityOpenHelper.openTalkActivity(getActivity(), true);
                    return true;
                }
            });
        }

    }

    /**
     * Copies the configuration names into one array that serves as both entries and entry values,
     * so what is shown is also what is stored; an empty list yields empty arrays.
     */
    protected static void setConfigs(ListPreference lp)
    {
        List<String> configs = Context.getStaticContext().getConfigurationManager().getConfigurations();

        CharSequence entries[] = new CharSequence[configs.size()];

        int ix = 0;
        for (String config : configs) {
            entries[ix] = config;
            ++ix;
        }
        lp.setEntries(entries);
        lp.setEntryValues(entries);
        lp.setDefaultValue("1");
    }

}
