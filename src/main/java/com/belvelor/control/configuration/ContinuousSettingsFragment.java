/*
 * Preference screen for continuous listening. It loads the preferences from an XML resource and
 * fills list contents and current values from the application's context. Each change is mirrored
 * into that context by a listener that returns true, so the preference framework also stores the
 * new value. The stored continuous listen type decides which preferences are enabled. That choice
 * is applied on each resume and again whenever the type list changes.
 */
package com.belvelor.control.configuration;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.belvelor.control.Checks;
import com.belvelor.control.IContext;
import com.belvelor.control.R;
import com.belvelor.control.SettingsActivity;
import com.belvelor.control.Talk2HUEApplication;

import java.util.ArrayList;
import java.util.List;

public class ContinuousSettingsFragment extends PreferenceFragment {

    /**
     * @see android.preference.PreferenceFragment#onResume()
     */
    @Override
    public void onResume() {
        // Enabled states are reapplied from the stored type on every resume, not only in onCreate.
        // The stored value must be an enum constant name such as CLT_OFFLINE, which is the form
        // the type list writes as its entry values.
        super.onResume();

        // get current value
        String currentListenType = PreferenceManager
                .getDefaultSharedPreferences(
                        getActivity().getApplication()).getString(
                        "pref_key_continuous_type", null);

        // set visibilities
        setVisibilities(IContext.ContinuousListenType.valueOf(currentListenType));
    }

    private SettingsActivity mListener;

    /**
     * Sets the reference to the {@link SettingsActivity} that launched this
     * fragment.
     * 
     * @param listener
     *            The calling {@link SettingsActivity} object.
     */
    public void setListener(final SettingsActivity listener) {
        mListener = listener;
    }

    @SuppressWarnings("deprecation")
    /**
     * Called when the fragment is first created.
     * It adds the preferences from the continuous preferences resource and
     * populates the fields with the current values.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the xml preferences from resources
        addPreferencesFromResource(R.xml.continuousprefs);

        // Get app
        final Talk2HUEApplication app = (Talk2HUEApplication) getActivity()
                .getApplication();

        // Master command
        EditTextPreference masterCommandPref = (EditTextPreference) findPreference("pref_key_master_command");

        // Set onPreferenceChangeListener
        masterCommandPref
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(
                            final Preference preference, final Object newValue) {
                        // The typed master command goes straight to the context. Returning true
                        // lets the preference store keep the same text.
                        app.getContext().setContinuousCommand(newValue.toString());
                        return true;
                    }
                });

        // Offline master command
        ListPreference offlineMasterCommandPref = (ListPreference) findPreference("pref_key_master_command_sphinx");

        // Set onPreferenceChangeListener
        offlineMasterCommandPref
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(
                            final Preference preference, final Object newValue) {
                        // The offline master command is chosen from a list, and its selected entry
                        // value is passed to the context as a string.
                        app.getContext().setOfflineContinuousCommand(newValue.toString());
                        return true;
                    }
                });

        // Set EditText current value
        EditTextPreference dialogStartPref = (EditTextPreference) findPreference("pref_key_prompt_start_dialog");
        // The field is filled from the prompts manager, so the text shown is the manager's current
        // prompt rather than only what the preference store holds.
        dialogStartPref.setText(app.getContext().getDialogPromptsManager().getDialogStart());

        // Set onPreferenceChangeListener
        dialogStartPref
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(
                            final Preference preference, final Object newValue) {
                        app.getContext().getDialogPromptsManager()
                                .setDialogStart(newValue.toString());
                        return true;
                    }
                });

        // Set EditText current value
        EditTextPreference dialogSuccessPref = (EditTextPreference) findPreference("pref_key_prompt_dialog_success");
        dialogSuccessPref.setText(app.getContext().getDialogPromptsManager().getSuccessfulCommand(false));

        // Set onPreferenceChangeListener
        dialogSuccessPref
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(
                            final Preference preference, final Object newValue) {
                        app.getContext().getDialogPromptsManager()
                                .setSuccessfulCommand(newValue.toString());
                        return true;
                    }
                });

        // update sensitivity settings
        ListPreference sensitivityList = (ListPreference) findPreference("pref_key_sphinx_sensitivity");
        // Each preference from here on is wired up only if the XML resource defines it.
        if (sensitivityList != null) {
            // set values to list
            setSensitivity(sensitivityList);

            // Set onPreferenceChangeListener
            sensitivityList
                    .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                        @Override
                        public boolean onPreferenceChange(
                                final Preference preference, Object newValue) {
                            // restart the command processor; it reads the stored value, which the
                            // list stores only after this listener, so the new value goes to its context.
                            app.resetCommandProcessor();
                            // The value is one of the entries "1" to "8" from setSensitivity, so
                            // Integer.valueOf parses it. For example, choosing "6" sets
                            // sensitivity 6.
                            app.getContext().setMasterCommandSensitivity(Integer.valueOf(newValue.toString()));

                            return true;
                        }
                    });
        }

        // update repeat settings
        CheckBoxPreference repeatCommandPref = (CheckBoxPreference) findPreference("pref_key_prompt_dialog_repeat_command");
        if (repeatCommandPref != null) {
            // set current value
            repeatCommandPref.setChecked(app.getContext().getDialogPromptsManager()
                    .getRepeatCommand());

            // Set onPreferenceChangeListener
            repeatCommandPref
                    .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                        @Override
                        public boolean onPreferenceChange(
                                final Preference preference, Object newValue) {

                            boolean flag = false;
                            // A CheckBoxPreference passes a Boolean, whose toString is "true" or
                            // "false", so this comparison yields the new checked state.
                            if (newValue.toString().equalsIgnoreCase("true")) {
                                flag = true;
                            }

                            app.getContext().getDialogPromptsManager()
                                    .setRepeatCommand(flag);

                            return true;
                        }
                    });
        }

        // update continuous type settings
        ListPreference continuousTypePref = (ListPreference) findPreference("pref_key_continuous_type");
        if (continuousTypePref != null) {
            // set values to list
            setContinuousTypeList(continuousTypePref);

            // Set onPreferenceChangeListener
            continuousTypePref
                    .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                        @Override
                        public boolean onPreferenceChange(
                                final Preference preference, Object newValue) {
                            // The new value is one of the enum names that setContinuousTypeList
                            // sets as entry values, so valueOf finds a constant. Both the context
                            // and the enabled states change before the framework stores the value.
                            app.getContext().setContinuousListenType(
                                    IContext.ContinuousListenType.valueOf(newValue
                                            .toString()));

                            // The enabled states follow the new type immediately, without waiting
                            // for the next onResume.
                            ContinuousSettingsFragment.this.setVisibilities(IContext.ContinuousListenType
                                    .valueOf(newValue.toString()));

                            return true;
                        }
                    });
        }

        // ttsoutput cb
        CheckBoxPreference ttsOutputPref = (CheckBoxPreference) findPreference("pref_key_sphinx_ttsoutput");
        if (ttsOutputPref != null) {
            // set current value
            ttsOutputPref.setChecked(app.getContext().getDialogPromptsManager()
                    .getTTSOnOfflineRecognition());

            // Set onPreferenceChangeListener
            ttsOutputPref
                    .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                        @Override
                        public boolean onPreferenceChange(
                                final Preference preference, Object newValue) {

                            boolean flag = false;
                            // This uses the same Boolean-to-string test as the repeat-command
                            // checkbox above.
                            if (newValue.toString().equalsIgnoreCase("true")) {
                                flag = true;
                            }

                            app.getContext().getDialogPromptsManager()
                                    .setTTSOnOfflineRecognition(flag);

                            return true;
                        }
                    });
        }
    }

    /**
     * Enables the preferences that apply to the given continuous listen type.
     */
    private void setVisibilities(IContext.ContinuousListenType type) {
        // All four preferences are dereferenced in both listen type cases, so the XML must define
        // each of them.
        EditTextPreference masterCommandPref = (EditTextPreference) findPreference("pref_key_master_command");

        ListPreference sensitivityList = (ListPreference) findPreference("pref_key_sphinx_sensitivity");

        ListPreference offlineMasterCommandPref = (ListPreference) findPreference("pref_key_master_command_sphinx");

        CheckBoxPreference ttsOutputPref = (CheckBoxPreference) findPreference("pref_key_sphinx_ttsoutput");

        switch (type) {
        // Online listening uses only the typed master command, so the offline command list,
        // sensitivity and spoken output are switched off.
        case CLT_ONLINE:
            masterCommandPref.setEnabled(true);

            offlineMasterCommandPref.setEnabled(false);
            sensitivityList.setEnabled(false);
            ttsOutputPref.setEnabled(false);
            break;

        case CLT_OFFLINE:
            masterCommandPref.setEnabled(false);

            offlineMasterCommandPref.setEnabled(true);
            sensitivityList.setEnabled(true);
            ttsOutputPref.setEnabled(true);
            break;

        // Any other listen type leaves the enabled states as they were.
        default:
            break;
        }
    }

    /**
     * Sets the list of available continuous listen types.
     * 
     * @param lp
     *            The {@link ListPreference} associated with the list.
     */
    private void setContinuousTypeList(final ListPreference lp) {
        // Set items
        List<String> entries = new ArrayList<String>();

        // The labels come from string resources, while the stored values below are enum names.
        // Both lists are in the same order, so label i maps to value i, for example the offline
        // label to CLT_OFFLINE.
        entries.add(getResources().getString(R.string.continuous_online));
        entries.add(getResources().getString(R.string.continuous_offline));

        // ListPreference takes CharSequence arrays, so each list is copied into an array of the
        // same size.
        CharSequence[] entryArray = new CharSequence[entries.size()];
        int i = 0;

        for (String entry : entries) {
            entryArray[i] = entry;
            ++i;
        }

        // Set values
        List<String> values = new ArrayList<String>();
        values.add(IContext.ContinuousListenType.CLT_ONLINE.toString());
        values.add(IContext.ContinuousListenType.CLT_OFFLINE.toString());

        CharSequence[] valueArray = new CharSequence[values
                .size()];
        i = 0;

        for (String value : values) {
            valueArray[i] = value;
            ++i;
        }

        // Merge the two lists
        lp.setEntries(entryArray);
        // Entries and entry values must have the same length and order; here both hold two items.
        lp.setEntryValues(valueArray);

        // assign default value
        lp.setDefaultValue(IContext.ContinuousListenType.CLT_OFFLINE.toString());
    }

    /**
     * Sets the list of available Sensitivities.
     * 
     * @param lp
     *            The {@link ListPreference} associated with the list.
     */
    protected static void setSensitivity(final ListPreference lp) {
        // Set items
        List<String> sensitivities = new ArrayList<String>();
        // There are eight levels, and the shown label and the stored value are the same digit.
        sensitivities.add("1");
        sensitivities.add("2");
        sensitivities.add("3");
        sensitivities.add("4");
        sensitivities.add("5");
        sensitivities.add("6");
        sensitivities.add("7");
        sensitivities.add("8");

        CharSequence[] sensitivityArray = new CharSequence[sensitivities.size()];
        int i = 0;

        for (String config : sensitivities) {
            sensitivityArray[i] = config;
            ++i;
        }

        // Merge the two lists
        lp.setEntries(sensitivityArray);
        // The same array serves as both entries and values, so the stored string is the digit the
        // user picked, which the sensitivity listener parses as an integer.
        lp.setEntryValues(sensitivityArray);

        // assign default value
        lp.setDefaultValue("4");
    }
}
