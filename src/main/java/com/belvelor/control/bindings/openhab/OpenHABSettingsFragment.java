/*
 * A settings screen for the server's local and remote URL prefixes and its login, backed by the
 * current configuration's Properties. onCreate loads the preference XML and fills each field with
 * its stored value. It then attaches a listener to each field that writes an accepted value into
 * that same Properties object and saves the whole configuration at once. The keys used are the
 * ones OpenHABExecutor reads.
 */
package com.belvelor.control.bindings.openhab;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.belvelor.control.R;
import com.belvelor.control.SettingsActivity;
import com.belvelor.control.Talk2HUEApplication;

import java.util.Properties;

public class OpenHABSettingsFragment extends PreferenceFragment {
    private SettingsActivity mListener;

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setListener(SettingsActivity listener) {
        this.mListener = listener;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        addPreferencesFromResource(R.xml.openhabprefs);

        final Talk2HUEApplication app = (Talk2HUEApplication)getActivity().getApplication();
        // Captured once and shared by all four listeners, which change it in place before each
        // save.
        final Properties properties = app.getContext().getConfigurationManager().getCurrentConfiguration().getProperties();

        final EditTextPreference openhab_local_url = (EditTextPreference) findPreference("pref_key_openhab_local_url");
        openhab_local_url.setText(properties.getProperty(OpenHABExecutor.CONFIG_OPENHAB_LOCALURLPREFIX));

        openhab_local_url.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Accepts only values starting with "http", which also covers "https". Otherwise a
                // toast is shown, and the stored property and the shown value are left unchanged.
                if (newValue.toString().startsWith("http")) {
                    // Stored as entered. A prefix that ends in "/rest/items/" still works, because
                    // the executor removes that path.
                    properties.put(OpenHABExecutor.CONFIG_OPENHAB_LOCALURLPREFIX, newValue);
                    app.getContext().getConfigurationManager().getCurrentConfiguration().save();
                } else {
                    app.showSafeToast("Invalid input, example: http://127.0.0.1:8080", Toast.LENGTH_LONG);
                    return false;
                }

                return true;
            }
        });

        final EditTextPreference openhab_remote_url = (EditTextPreference) findPreference("pref_key_openhab_remote_url");
        openhab_remote_url.setText(properties.getProperty(OpenHABExecutor.CONFIG_OPENHAB_REMOTEURLPREFIX));

        openhab_remote_url.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                String newUrl = newValue.toString();

                if (newUrl.startsWith("http") || newUrl.isEmpty()) {
                    properties.put(OpenHABExecutor.CONFIG_OPENHAB_REMOTEURLPREFIX, newUrl);
                    app.getContext().getConfigurationManager().getCurrentConfiguration().save();
                } else {
                    app.showSafeToast("Invalid input, example: http://myserver.com:8080", Toast.LENGTH_LONG);
                    return false;
                }

                return true;
            }
        });

        final EditTextPreference openhab_user = (EditTextPreference) findPreference("pref_key_openhab_username");
        openhab_user.setText(properties.getProperty(OpenHABExecutor.CONFIG_OPENHAB_USERNAME));

        openhab_user.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                String username = newValue.toString();

                // No check is made, so any text, including an empty string, is saved. The executor
                // counts empty credentials as configured.
                properties.put(OpenHABExecutor.CONFIG_OPENHAB_USERNAME, username);
                app.getContext().getConfigurationManager().getCurrentConfiguration().save();

                return true;
            }
        });

        final EditTextPreference openhab_pwd = (EditTextPreference) findPreference("pref_key_openhab_password");
        openhab_pwd.setText(properties.getProperty(OpenHABExecutor.CONFIG_OPENHAB_PASSWORD));

        openhab_pwd.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                String pwd = newValue.toString();

                // Saved without any check, like the username. Returning true lets the field show
                // the new value.
                properties.put(OpenHABExecutor.CONFIG_OPENHAB_PASSWORD, pwd);
                app.getContext().getConfigurationManager().getCurrentConfiguration().save();

                return true;
            }
        });

    }

}
