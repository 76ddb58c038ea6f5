package com.belvelor.control;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;

import com.belvelor.control.bindings.IBinding;
import com.belvelor.control.bindings.hue.HueSettingsFragment;
import com.belvelor.control.bindings.openhab.OpenHABSettingsFragment;
import com.belvelor.control.configuration.ConfigurationActivity;
import com.belvelor.control.configuration.ContinuousSettingsFragment;
import com.belvelor.control.maintenance.googledrive.GoogleDriveConnectionActivity;
import com.belvelor.control.maintenance.googledrive.SynchronizeGoogleDriveActivity;
import com.belvelor.control.settings.LayoutSettingsFragment;

/**
 * Hosts the settings screens. SettingsFragment comes first; each sub-screen replaces it and the
 * back key returns to it. The entries that start other activities or binding screens are joined
 * here by their keys.
 */
public class SettingsActivity extends Activity {

    public static final String TAG = "SettingsActivity";
    private static final String TAG_SETTINGS = "settings";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a re-creation the fragment manager restores the fragments itself (and creates
        // them in super.onCreate).
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment(), TAG_SETTINGS)
                    .commit();
            // Runs SettingsFragment.onCreate now, so its preferences can be looked up below.
            getFragmentManager().executePendingTransactions();
        }

        joinPreferences((PreferenceFragment) getFragmentManager().findFragmentByTag(TAG_SETTINGS));
    }

    public void openLayoutSettingsFragment() {
        LayoutSettingsFragment fragment = new LayoutSettingsFragment();
        fragment.setListener(this);
        openFragment(fragment);
    }

    public void openContinuousFragment() {
        ContinuousSettingsFragment fragment = new ContinuousSettingsFragment();
        fragment.setListener(this);
        openFragment(fragment);
    }

    private void openFragment(Fragment fragment) {
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .addToBackStack(null)
                .commit();
    }

    private void joinPreferences(PreferenceFragment settings) {
        // SYNC_TYPE_LOCAL_TO_REMOTE pushes the local configurations to Google Drive,
        // SYNC_TYPE_REMOTE_TO_LOCAL pulls them.
        setSyncClick(settings.findPreference("pref_key_sync_upload"), GoogleDriveConnectionActivity.SYNC_TYPE_LOCAL_TO_REMOTE);
        setSyncClick(settings.findPreference("pref_key_sync_download"), GoogleDriveConnectionActivity.SYNC_TYPE_REMOTE_TO_LOCAL);

        Preference configurationsButton = settings.findPreference("pref_key_edit_configs");
        if (configurationsButton != null) {
            // The editor makes its new item controls for the rest binding, so only flavors that
            // have that binding can open it.
            configurationsButton.setEnabled(Context.getStaticContext().getBindingFactory().getBinding("rest", Context.getStaticContext()) != null);
            configurationsButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Log.d(TAG, "On edit configurations.");
                    startActivity(new Intent(SettingsActivity.this, ConfigurationActivity.class));
                    return true;
                }
            });
        }

        // The binding screens are offered only while their binding is active; otherwise the
        // entry is removed (it must sit directly in the preference screen for that).
        Preference hueButton = settings.findPreference("pref_key_settings_hue");
        if (hueButton != null) {
            if (isBindingActive("hue")) {
                hueButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        HueSettingsFragment fragment = new HueSettingsFragment();
                        fragment.setListener(SettingsActivity.this);
                        openFragment(fragment);
                        return true;
                    }
                });
            } else {
                settings.getPreferenceScreen().removePreference(hueButton);
            }
        }

        Preference openHABButton = settings.findPreference("pref_key_settings_openhab");
        if (openHABButton != null) {
            if (isBindingActive("openhab")) {
                openHABButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        OpenHABSettingsFragment fragment = new OpenHABSettingsFragment();
                        fragment.setListener(SettingsActivity.this);
                        openFragment(fragment);
                        return true;
                    }
                });
            } else {
                settings.getPreferenceScreen().removePreference(openHABButton);
            }
        }
    }

    private void setSyncClick(Preference syncButton, final int syncType) {
        if (syncButton != null) {
            syncButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Log.d(TAG, "On sync, type: " + syncType);
                    Intent i = new Intent(SettingsActivity.this, SynchronizeGoogleDriveActivity.class);
                    i.putExtra(GoogleDriveConnectionActivity.EXTRA_SYNC_TYPE, syncType);
                    startActivity(i);
                    return true;
                }
            });
        }
    }

    /**
     * False when the flavor has no such binding (getBinding answers null) or it is not active.
     */
    private boolean isBindingActive(String bindingId) {
        IBinding binding = Context.getStaticContext().getBindingFactory().getBinding(bindingId, Context.getStaticContext());
        return binding != null && binding.isActive();
    }
}
