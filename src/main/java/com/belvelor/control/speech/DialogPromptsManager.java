/*
 * Holds the dialog-start and success prompts plus two boolean switches, loading them once in the
 * constructor and writing changes back to the default shared preferences. Each prompt is stored
 * under a per-language key built from a prefix and the current locale's language code. Getters
 * return only the in-memory copies, so a change made elsewhere in the preferences after
 * construction is not seen by an existing instance.
 */
package com.belvelor.control.speech;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belvelor.control.IContext;
import com.belvelor.control.commonlib.R;

/** Responsible for storing and accessing prompts used in dialogs */
public class DialogPromptsManager {

    /**
     * Prefix joined with the language code, e.g. language "de" gives
     * "pref_key_prompt_start_dialog_de".
     */
    public static final String PREF_START_DIALOG_PREFIX = "pref_key_prompt_start_dialog_";
    public static final String PREF_SUCCESS_PREFIX = "pref_key_prompt_dialog_success_";
    public static final String PREF_REPEAT_COMMAND = "pref_key_repeat_command";
    public static final String PREF_TTS_ON_OFFLINE_RECOGNITION = "pref_key_sphinx_ttsoutput";

    private String mDialogStart = "";
    private String mSuccessfulCommand = "";
    private boolean mRepeatCommand = true;
    private boolean mTTSOnOfflineRecognition = false;
    Application mApp;
    IContext mContext;

    public DialogPromptsManager(Application app, IContext context) {
        
        mApp = app;
        mContext = context;
        // Resource strings are the defaults, kept only when no stored value exists for the current
        // language.
        mDialogStart = mApp.getResources().getString(R.string.sc_start_dialog);
        mSuccessfulCommand = mApp.getResources().getString(R.string.sc_command_done);
        mRepeatCommand = true;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mApp.getBaseContext());

        // contains() is checked first, so a stored empty string still replaces the resource
        // default, while a missing key leaves it untouched.
        if (settings.contains(PREF_START_DIALOG_PREFIX + mContext.getLocale().getLanguage())) {

            mDialogStart = settings.getString(PREF_START_DIALOG_PREFIX + mContext.getLocale().getLanguage(), "");
        }
        if (settings.contains(PREF_SUCCESS_PREFIX + mContext.getLocale().getLanguage())) {

            mSuccessfulCommand = settings.getString(PREF_SUCCESS_PREFIX + mContext.getLocale().getLanguage(), "");
        }
        // This key has no language suffix, so the setting is shared across all languages.
        if (settings.contains(PREF_REPEAT_COMMAND)) {

            mRepeatCommand = settings.getBoolean(PREF_REPEAT_COMMAND, true);
        }
        if (settings.contains(PREF_TTS_ON_OFFLINE_RECOGNITION)) {

            mTTSOnOfflineRecognition = settings.getBoolean(PREF_TTS_ON_OFFLINE_RECOGNITION, false);
        }
    }

    public String getDialogStart() {

        return mDialogStart;
    }

    /**
     * With the separator the prompt is prefixed by "! ", e.g. "Done" becomes "! Done".
     */
    public String getSuccessfulCommand(boolean withSeparator) {

        return withSeparator ? "! " + mSuccessfulCommand : mSuccessfulCommand;
    }

    /**
     * The language is read again at each call, so a locale changed since construction stores the
     * value under the new language's key while the field already holds it.
     */
    public void setDialogStart(String dialogStart) {

        mDialogStart = dialogStart;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mApp.getBaseContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_START_DIALOG_PREFIX + mContext.getLocale().getLanguage(), dialogStart);
        // commit() writes synchronously, so the value is on disk when this method returns.
        editor.commit();
    }

    public void setSuccessfulCommand(String successfulCommand) {

        mSuccessfulCommand = successfulCommand;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mApp.getBaseContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_SUCCESS_PREFIX + mContext.getLocale().getLanguage(), successfulCommand);
        editor.commit();
    }

    public void setRepeatCommand(boolean repeatCommand) {

        mRepeatCommand = repeatCommand;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mApp.getBaseContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREF_REPEAT_COMMAND, repeatCommand);
        editor.commit();
    }

    public boolean getRepeatCommand() {

        return mRepeatCommand;
    }

    /**
     * Only the field changes; nothing is written to preferences here.
     */
    public void setTTSOnOfflineRecognition(boolean ttsOnOffline) {

        mTTSOnOfflineRecognition = ttsOnOffline;
    }

    public boolean getTTSOnOfflineRecognition() {

        return mTTSOnOfflineRecognition;
    }
}
