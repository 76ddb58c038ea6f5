/*
 * Drives the app's screens under Robolectric the way a user would. talkScreen reaches the talk
 * screen through the TTHI screen. choose picks an options-menu item and returns the activity that
 * item started. shown, preference and click find the fragment in android.R.id.content and tap rows
 * of its preference list. The tests cover the settings, about and share screens, the local TCP
 * port that opens the talk screen, a spoken reply coming back through a wearable notification
 * action, and the address check for the instructions mail. Helpers idle the main looper after each
 * tap so that queued work runs before the asserts.
 */
package com.belvelor.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belvelor.control.activation.ActivityOpenHelper;
import com.belvelor.control.activation.RESTCallBackgroundTask;
import com.belvelor.control.activation.TCPListenService;
import com.belvelor.control.configuration.ContinuousSettingsFragment;
import com.belvelor.control.settings.LayoutSettingsFragment;
import com.belvelor.control.speech.continuous.SpeechContinuousService;
import com.belvelor.control.wearable.WearableCommunicator;

import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens of the talk screen's options menu, the local trigger port, the watch's voice
 * reply and the TTHI screen's instructions mail.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * The talk screen as the music flavor reaches it: from the TTHI screen, through the call its
	 * server choice makes. Android creates the continuous service the Application started;
	 * Robolectric leaves that to the test.
	 */
	static TalkActivity talkScreen() {
		Robolectric.buildService(SpeechContinuousService.class).create();
		Activity tthi = Host.start();
		// Starts the talk screen from the TTHI activity; the resulting start request is then taken
		// by Host.next.
		ActivityOpenHelper.openTalkActivity(tthi, true);
		return (TalkActivity) Host.next();
	}

	/**
	 * RoboMenu is Robolectric's in-memory menu. onCreateOptionsMenu fills it with the activity's
	 * real items, so findItem returns the item the activity expects. assertTrue fails the test if
	 * the activity does not handle that item.
	 */
	static Activity choose(Activity activity, int menuItem) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertTrue(activity.onOptionsItemSelected(menu.findItem(menuItem)));
		return Host.next();
	}

	@Test
	public void settingsAboutAndShareOpenFromTheTalkScreensMenu() {
		TalkActivity talk = talkScreen();

		SettingsActivity settings = (SettingsActivity) choose(talk, R.id.action_settings);
		assertNotNull(preference(settings, "pref_key_configs"));
		// Tapping the layout row replaces the fragment in android.R.id.content with the layout
		// screen, so the next preference lookup searches that screen.
		click(settings, "pref_key_layout");
		assertTrue(shown(settings) instanceof LayoutSettingsFragment);
		assertNotNull(preference(settings, "pref_key_bg_image"));
		// Settings is opened again from the talk menu because the shown fragment is still the
		// layout screen, whose list has no continuous row.
		settings = (SettingsActivity) choose(talk, R.id.action_settings);
		click(settings, "pref_key_settings_continuous");
		assertTrue(shown(settings) instanceof ContinuousSettingsFragment);
		assertNotNull(preference(settings, "pref_key_master_command"));

		Activity about = choose(talk, R.id.action_about);
		assertTrue(about instanceof AboutActivity);
		// The about screen's content view holds a TextView as its first child, with the name and
		// version on two lines.
		assertEquals("Belvelor Control\nVersion 1.2.29",
				((TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());

		assertTrue(choose(talk, R.id.action_share) instanceof ShareActivity);
		// The share screen starts a chooser, so the real send intent sits wrapped in the chooser's
		// EXTRA_INTENT.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text must carry an id= parameter naming this package.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=" + talk.getPackageName()));
	}

	@Test
	public void aPostToTheLocalPortOpensTheTalkScreenWithSpeechUntilTheListenerStops() throws Exception {
		Talk2HUEApplication app = Host.app();
		// Android creates the TCP listener the Application started.
		ServiceController<TCPListenService> listener = Robolectric.buildService(TCPListenService.class).create();
		// Retries until the answer is RESULT_OK, because the listener's socket thread comes up
		// asynchronously after create.
		assertEquals(RESTCallBackgroundTask.RESULT_OK, postToListener(RESTCallBackgroundTask.RESULT_OK));
		// Waits at most 200 × 10 ms, about 2 s, for the listener thread to start the talk screen.
		// peek leaves the intent in place for Host.next.
		for (int i = 0; i < 200 && shadowOf(app).peekNextStartedActivity() == null; i++) {
			Thread.sleep(10);
		}
		TalkActivity talk = (TalkActivity) Host.next();
		// startSpeech is sent as the string "true", not as a boolean extra.
		assertEquals("true", talk.getIntent().getStringExtra("startSpeech"));

		listener.destroy();
		// Once destroyed, the listener no longer answers, so the post ends in RESULT_ERROR and no
		// further screen is started.
		assertEquals(RESTCallBackgroundTask.RESULT_ERROR, postToListener(RESTCallBackgroundTask.RESULT_ERROR));
		assertNull(shadowOf(app).peekNextStartedActivity());
	}

	/**
	 * POSTs as the continuous services do, until the answer is the expected one: the listener's
	 * thread starts and stops on its own.
	 */
	private static int postToListener(int expected) throws Exception {
		// Seeds the loop so it runs at least once, unless expected is itself -1.
		int error = -1;
		// At most 50 tries spaced 50 ms apart, so about 2.5 s plus the time of each request.
		for (int i = 0; i < 50 && error != expected; i++) {
			RESTCallBackgroundTask post = new RESTCallBackgroundTask("", "", "", "POST");
			// get blocks for up to 10 s per request; a timeout throws TimeoutException and fails
			// the test.
			post.execute(new URL("http://localhost:" + TCPListenService.SERVERPORT)).get(10, TimeUnit.SECONDS);
			// getError is read only after get has returned, when the task has finished.
			error = post.getError();
			if (error != expected) {
				Thread.sleep(50);
			}
		}
		return error;
	}

	@Test
	public void theWatchsVoiceReplyReachesTheWearableDialog() throws Exception {
		Talk2HUEApplication app = Host.app();
		app.getWearableSpeechDialog().startDialog("what time is it", true);
		// The prompt begins with the time as one or two digits, a colon and two digits, for
		// example "9:05 Swipe...".
		assertTrue(notificationText().matches("\\d{1,2}:\\d\\d Swipe.*"));

		// The watch answers the notification's voice action with a spoken reply.
		NotificationCompat.Action action = new NotificationCompat.WearableExtender(notification()).getActions().get(0);
		Intent reply = new Intent();
		Bundle spoken = new Bundle();
		spoken.putCharSequence(WearableCommunicator.EXTRA_VOICE_REPLY, "open the garage door");
		// Packs the bundle into the intent as remote-input results, in the same form a watch reply
		// takes.
		RemoteInput.addResultsToIntent(action.getRemoteInputs(), reply, spoken);
		// Fires the action's PendingIntent with the reply filled in. Idling the main looper then
		// lets its receiver run before the notification is read.
		action.getActionIntent().send(app, 0, reply);
		ShadowLooper.idleMainLooper();
		// The phrase matches no command, so the updated notification starts with the phrase
		// followed by the not-understood text.
		assertTrue(notificationText(), notificationText().startsWith("open the garage door " + app.getString(R.string.sc_not_understood)));
	}

	private static Notification notification() {
		NotificationManager manager = (NotificationManager) Host.app().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// Reads the notification posted under id 1 by the wearable dialog.
		return shadowOf(manager).getNotification(1);
	}

	private static String notificationText() {
		// Throws NullPointerException if the notification has no EXTRA_TEXT.
		return notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void theTTHIScreenMailsTheInstructionsToAValidAddressOnly() {
		Activity tthi = Host.start();
		// Three bad addresses: empty, no domain, and a space with no @. Each must show the error
		// toast and start no activity.
		for (String wrong : new String[] { "", "name@", "name example.com" }) {
			mailTo(tthi, wrong);
			assertEquals(tthi.getString(R.string.tthi_mail_address_error), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(tthi).getNextStartedActivity());
		}
		mailTo(tthi, "name@example.com");
		// The mail intent is started through a chooser, so the ACTION_SENDTO intent is unwrapped
		// from EXTRA_INTENT.
		Intent mail = shadowOf(tthi).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		// For a mailto URI the scheme-specific part is the bare address.
		assertEquals("name@example.com", mail.getData().getSchemeSpecificPart());
		assertEquals("name@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Talk to iTunes", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(tthi.getString(R.string.tthi_mail_content), mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Opens the mail dialog with the screen's button, types the address and sends. */
	private static void mailTo(Activity tthi, String address) {
		tthi.findViewById(R.id.tthi_server_mail).performClick();
		// The button has just opened this dialog, so it is the latest one.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.field_email)).setText(address);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the click's queued work, such as the toast or the activity start, before the caller
		// checks the results.
		ShadowLooper.idleMainLooper();
	}

	private static Fragment shown(Activity activity) {
		// Applies any fragment commit left by the last click; without it findFragmentById could
		// still return the previous screen.
		activity.getFragmentManager().executePendingTransactions();
		return activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	private static Preference preference(Activity activity, String key) {
		// Throws ClassCastException if the shown fragment is not a preference screen.
		return ((PreferenceFragment) shown(activity)).findPreference(key);
	}

	/** Taps the preference's row in the shown preference list, as a user would. */
	static void click(Activity activity, String key) {
		// android.R.id.list is the ListView that a PreferenceFragment fills with its rows.
		ListView list = (ListView) shown(activity).getView().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Compares by identity: the adapter's items are the Preference objects themselves,
			// found again by key on each pass.
			if (adapter.getItem(i) == preference(activity, key)) {
				// Passes no row view; the position and the adapter's id are enough for the list's
				// click handling.
				list.performItemClick(null, i, adapter.getItemId(i));
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		// Reached when no row of the shown list holds the key, for example a key that lives on
		// another screen.
		throw new AssertionError("No row for " + key);
	}
}
