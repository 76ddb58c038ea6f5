package com.belvelor.control;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.belvelor.control.activation.ActivityOpenHelper;
import com.belvelor.control.speech.continuous.BeepHandlerService;
import com.belvelor.control.speech.continuous.SpeechContinuousService;

import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Steps of a user (and the host's part that Host leaves out) for the tests.
 */
public class UserSteps {

	/**
	 * The talk screen as the TTHI screen opens it once its server is known: the host first creates
	 * the beeper and continuous services that the Application started (Robolectric creates no
	 * started service).
	 */
	public static TalkActivity talkScreen() {
		ActivityOpenHelper.openTalkActivity(start(), true);
		return (TalkActivity) Host.next();
	}

	/** Starts the app; returns its first screen. */
	public static Activity start() {
		Activity first = Host.start();
		if (Host.app().getContinuousService() == null) {
			Robolectric.buildService(BeepHandlerService.class).create();
			Robolectric.buildService(SpeechContinuousService.class).create();
		}
		return first;
	}

	/** Picks an entry of an activity's options menu and returns the screen it opens (or null). */
	public static Activity menu(Activity activity, int id) {
		activity.onOptionsItemSelected(new RoboMenuItem(id));
		return Host.next();
	}

	/** The preference screen shown in the settings (the topmost fragment). */
	public static PreferenceFragment shown(Activity settings) {
		settings.getFragmentManager().executePendingTransactions();
		return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
	}

	public static Preference click(PreferenceFragment screen, String key) {
		Preference preference = screen.findPreference(key);
		preference.performClick(screen.getPreferenceScreen());
		ShadowLooper.idleMainLooper();
		return preference;
	}

	/** Opens a list preference and taps the entry of the given value. */
	public static void choose(PreferenceFragment screen, String key, String value) {
		ListPreference list = (ListPreference) click(screen, key);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Arrays.asList(list.getEntryValues()).indexOf(value));
		ShadowLooper.idleMainLooper();
	}

	/** Opens a text preference, types the text and presses OK. */
	public static void type(PreferenceFragment screen, String key, String text) {
		EditTextPreference field = (EditTextPreference) click(screen, key);
		field.getEditText().setText(text);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Presses a button of the dialog shown last. */
	public static void press(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}
}
