/*
 * Drives the talk screen under Robolectric and checks the speech flows end to end, with the test
 * playing the host's part. Each test starts from the state the @Before method builds: Wi-Fi
 * connected, one recognizer registered, a stored TTHI configuration, the server found again over
 * NSD, the talk screen shown and TTS initialised. Tests then press buttons or change settings,
 * feed recognizer callbacks through say() and silence(), and read the answer from the last
 * TextToSpeech shadow. mServices is shared state: runServices() mirrors the app's service starts
 * and stops into live ServiceControllers there, and stopServices() destroys whatever is left.
 */
package com.belvelor.control.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.widget.Button;
import android.widget.ListView;

import com.belvelor.control.Host;
import com.belvelor.control.R;
import com.belvelor.control.SettingsActivity;
import com.belvelor.control.Talk2HUEApplication;
import com.belvelor.control.TalkActivity;
import com.belvelor.control.speech.continuous.BeepHandlerService;
import com.belvelor.control.speech.continuous.ISpeechContinuous.SCS_STATE;
import com.belvelor.control.speech.continuous.SpeechContinuousService;
import com.belvelor.control.speech.continuous.SpeechContinuousServiceSphinx;
import com.belvelor.control.wearable.WearService;
import com.belvelor.control.wearable.WearableCommunicator;
import com.google.android.gms.wearable.WearableListenerService;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Speech jobs from the talk screen: push-to-talk, continuous listening online and offline, the
 * wearable and the notification trigger. The tests play the host's part: the services the app
 * starts are created, the platform recognizer delivers what is "said", the TTS engine reports
 * that it is ready, the network announces the TTHI server configured on an earlier run.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {

	/**
	 * Matches a spoken clock reading: one or two hour digits, a colon, then two minute digits,
	 * e.g. "9:05" or "14:30".
	 */
	private static final String TIME = "\\d{1,2}:\\d\\d";

	/**
	 * Live services keyed by fully qualified class name, so each class is created once and later
	 * starts only reach onStartCommand; runServices() removes the entries it sees stopped, which
	 * is what switchingTheContinuousTypeSwapsTheServices checks.
	 */
	private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
	private Talk2HUEApplication mApp;
	/**
	 * The talk screen reached in setup; tests that go through the trigger get a second
	 * TalkActivity from awaitTalkFromTrigger and must use that one.
	 */
	private TalkActivity mTalk;

	@Before
	public void startAtTalkScreen() throws Exception {
		mApp = Host.app();
		// Network, recognizer and preference are all set up before Host.start(), so the app starts
		// with them already present.
		shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Registers a resolve entry for the RecognitionService intent so a lookup for recognition
		// services finds one; without it the package manager shadow resolves none.
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.serviceInfo = new ServiceInfo();
		recognizer.serviceInfo.packageName = "com.google.android.googlequicksearchbox";
		recognizer.serviceInfo.name = "RecognitionService";
		shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);
		// the configuration read from the TTHI server on an earlier run
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("pref_key_configs", "Custom: TTHI-127.0.0.1").commit();

		// Runs after the preference write above, so the app starts with the configuration already
		// stored; runServices() then creates the services the start asked for.
		Host.start();
		runServices();
		// the network announces that server again
		NsdManager nsd = (NsdManager) mApp.getSystemService(Context.NSD_SERVICE);
		NsdServiceInfo found = new NsdServiceInfo();
		found.setServiceName("tthi");
		found.setServiceType("_talktohome._tcp.");
		// The shadow returns only listeners whose discovery has already been started, so this loop
		// has to follow Host.start() and runServices().
		for (NsdManager.DiscoveryListener listener : shadowOf(nsd).getDiscoveryListeners("_talktohome._tcp.")) {
			listener.onServiceFound(found);
		}
		NsdServiceInfo resolved = new NsdServiceInfo();
		resolved.setServiceName("tthi");
		resolved.setHost(InetAddress.getByName("127.0.0.1"));
		resolved.setPort(50009);
		for (NsdManager.ResolveListener listener : shadowOf(nsd).getResolveListeners(found)) {
			listener.onServiceResolved(resolved);
		}
		// next() takes the activity the app started and also runs any services it started
		// meanwhile.
		mTalk = (TalkActivity) next();
		// Completes the last TextToSpeech instance's init with SUCCESS, so the screen can speak
		// and lastSpoken() has a list to read.
		ttsReady();
	}

	@After
	public void stopServices() {
		// The continuous service is set inactive and the looper drained first, so the app's own
		// stop work runs before the services are destroyed below.
		if (mApp.getContinuousService() != null) {
			mApp.getContinuousService().setState(SCS_STATE.SCS_STATE_INACTIVE);
		}
		ShadowLooper.idleMainLooper();
		for (ServiceController<? extends Service> service : mServices.values()) {
			service.destroy();
		}
	}

	@Test
	public void pushToTalkExecutesWhatIsSaid() {
		// The click starts a dialog with a platform recognizer, which say() then feeds.
		mTalk.findViewById(R.id.speak_button).performClick();
		assertEquals(SpeechDialog.SD_STATE.SD_STATE_RUNNING, mTalk.getSpeechDialog().getState());

		say("what time is it");

		assertTrue(lastSpoken(), lastSpoken().matches(TIME));
		assertEquals("what time is it", text(mTalk, R.id.edit_text_out));
		assertEquals(SpeechDialog.SD_STATE.SD_STATE_IDLE, mTalk.getSpeechDialog().getState());
	}

	@Test
	public void continuousOnlineOpensTheDialogOnTheWakeCommand() throws Exception {
		Button cont = (Button) mTalk.findViewById(R.id.btn_Cont);
		cont.performClick();
		// The click only requests the continuous service; runServices() creates it, and only after
		// that does a recognizer exist to inspect.
		runServices();
		// The expected label is the listen text, a space and the wake command in double quotes.
		assertEquals(mApp.getString(R.string.btn_listen_cont_listen_text) + " \"Paula\"", cont.getText().toString());
		SpeechRecognizer listening = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		assertNotNull(shadowOf(listening).getLastRecognizerIntent());
		// Beeps stay muted while continuous listening runs; the end of this test expects them
		// unmuted once the looper runs after the stop.
		assertTrue(BeepHandlerService.isBeepMuted());

		// Wake command plus command in one utterance: the assertions below expect a new talk
		// screen opened through the trigger, whose text field holds only "what time is it".
		say("Paula what time is it");
		TalkActivity talk = awaitTalkFromTrigger();

		assertEquals("what time is it", text(talk, R.id.edit_text_out).trim());
		assertTrue(lastSpoken(), lastSpoken().matches(TIME));
		// listening again with a fresh recognizer
		assertEquals(SCS_STATE.SCS_STATE_ACTIVE_AND_RUNNING, mApp.getContinuousService().getCurrentState());
		// After the command the service must listen with a new recognizer instance, not the one
		// that heard the wake word.
		assertNotSame(listening, ShadowSpeechRecognizer.getLatestSpeechRecognizer());

		cont = (Button) talk.findViewById(R.id.btn_Cont);
		cont.performClick();
		assertEquals(SCS_STATE.SCS_STATE_INACTIVE, mApp.getContinuousService().getCurrentState());
		assertEquals(mApp.getString(R.string.btn_listen_cont_text), cont.getText().toString());
		// Unmuting happens on posted work, so the looper is drained before the beep check.
		ShadowLooper.idleMainLooper();
		assertFalse(BeepHandlerService.isBeepMuted());
	}

	@Test
	public void watchdogRestartsAStalledListener() {
		mTalk.findViewById(R.id.btn_Cont).performClick();
		runServices();
		SpeechRecognizer stalled = ShadowSpeechRecognizer.getLatestSpeechRecognizer();

		// the recognizer went quiet half a minute ago
		SpeechContinuousService.lastUpdate = new java.util.Date(System.currentTimeMillis() - 31000);
		// Advancing the looper by 20 seconds runs whatever the service posted for that span; with
		// lastUpdate 31 seconds back, the stalled recognizer must be destroyed and replaced.
		ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
		// The restart may start services, so runServices() runs before the new recognizer is read.
		runServices();

		assertTrue(shadowOf(stalled).isDestroyed());
		SpeechRecognizer restarted = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		assertNotSame(stalled, restarted);
		assertNotNull(shadowOf(restarted).getLastRecognizerIntent());
		assertEquals(SCS_STATE.SCS_STATE_ACTIVE_AND_RUNNING, mApp.getContinuousService().getCurrentState());
	}

	@Test
	public void aNetworkErrorRestartsListeningFiveSecondsLater() {
		mTalk.findViewById(R.id.btn_Cont).performClick();
		runServices();
		SpeechRecognizer failed = ShadowSpeechRecognizer.getLatestSpeechRecognizer();

		long start = System.currentTimeMillis();
		// The error handling must not block: the call returns well inside the five seconds, and
		// the service reports the error state meanwhile.
		shadowOf(failed).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
		assertTrue(System.currentTimeMillis() - start < 5000);
		assertEquals(SCS_STATE.SCS_STATE_ACTIVE_AND_RUNNING_BUT_ERROR, mApp.getContinuousService().getCurrentState());
		// After 4 of the 5 seconds the failed recognizer is still the newest, so no restart yet;
		// the fifth second below brings the new one.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertSame(failed, ShadowSpeechRecognizer.getLatestSpeechRecognizer());

		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		SpeechRecognizer restarted = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		assertNotSame(failed, restarted);
		assertNotNull(shadowOf(restarted).getLastRecognizerIntent());
	}

	@Test
	public void switchingTheContinuousTypeSwapsTheServices() throws Exception {
		PreferenceFragment continuous = openContinuousSettings();

		// Index 1 of the type list selects the offline service; choose() runs the services, so the
		// online one is stopped and dropped from mServices and the wake command becomes "Ok Emma".
		choose(continuous, "pref_key_continuous_type", 1);
		assertTrue(mApp.getContinuousService() instanceof SpeechContinuousServiceSphinx);
		assertFalse(mServices.containsKey(SpeechContinuousService.class.getName()));
		assertEquals("Ok Emma", mApp.getContext().getContinuousCommand());

		// Index 0 switches back: the online service returns and the wake command is "Paula" again.
		choose(continuous, "pref_key_continuous_type", 0);
		assertTrue(mApp.getContinuousService() instanceof SpeechContinuousService);
		assertFalse(mServices.containsKey(SpeechContinuousServiceSphinx.class.getName()));
		assertEquals("Paula", mApp.getContext().getContinuousCommand());
	}

	@Test
	public void continuousOfflineOpensTheDialogOnTheWakePhrase() throws Exception {
		PreferenceFragment continuous = openContinuousSettings();
		choose(continuous, "pref_key_continuous_type", 1);
		// Sensitivity entry 1 must show up below as a keyword threshold of exactly 0.1 (delta 0)
		// for the "wakeup" search.
		choose(continuous, "pref_key_sphinx_sensitivity", 1); // "2"
		runServices();
		// Back from settings to the first talk screen, whose continuous button is pressed next.
		continuous.getActivity().onBackPressed();
		ShadowLooper.idleMainLooper();

		mTalk.findViewById(R.id.btn_Cont).performClick();
		ShadowLooper.idleMainLooper();
		runServices();
		edu.cmu.pocketsphinx.SpeechRecognizer sphinx = edu.cmu.pocketsphinx.SpeechRecognizer.getLatest();
		assertEquals(0.1f, sphinx.getKeywordThreshold("wakeup"), 0f);

		// The offline recognizer hearing the phrase must open a talk screen through the trigger;
		// the command itself is then heard by the platform recognizer.
		assertTrue(sphinx.hear("ok emma"));
		TalkActivity talk = awaitTalkFromTrigger();
		// a short dialog: the command is heard by the platform recognizer
		say("what time is it");
		assertTrue(lastSpoken(), lastSpoken().matches(TIME));
		assertEquals(SCS_STATE.SCS_STATE_ACTIVE_AND_RUNNING, mApp.getContinuousService().getCurrentState());
		assertEquals(SpeechDialog.SD_STATE.SD_STATE_IDLE, talk.getSpeechDialog().getState());
	}

	@Test
	public void wearableCommandIsAnsweredOnTheWatch() throws Exception {
		// WearService is built by hand, not through runServices(), but it is put in mServices so
		// stopServices() destroys it.
		ServiceController<WearService> wear = Robolectric.buildService(WearService.class).create();
		mServices.put(WearService.class.getName(), wear);
		// Binding with the wearable listener action yields the MessageBinder used to hand a
		// message to the service.
		WearableListenerService.MessageBinder binder = (WearableListenerService.MessageBinder) wear.get().onBind(
				new Intent("com.google.android.gms.wearable.BIND_LISTENER"));
		// The command goes as UTF-8 bytes on the start-activity path; the wait below expects it to
		// open a talk screen with startSpeech set.
		binder.deliverMessage(WearService.START_ACTIVITY_PATH, "What time is it".getBytes("UTF-8"));
		awaitTalkFromTrigger();

		// The answer must be notification id 1, its text being the time, a space and the
		// swipe-done string.
		Notification shown = watchNotification();
		String done = " " + mApp.getString(R.string.sc_wear_swipe_done);
		String answer = shown.extras.getString(Notification.EXTRA_TEXT);
		assertTrue(answer, answer.endsWith(done) && answer.replace(done, "").matches(TIME));

		// the voice reply spoken on the watch
		NotificationCompat.Action reply = new NotificationCompat.WearableExtender(shown).getActions().get(0);
		// The voice reply is packed as RemoteInput results under EXTRA_VOICE_REPLY and sent
		// through the PendingIntent of the first wearable action.
		Intent spoken = new Intent();
		Bundle results = new Bundle();
		results.putCharSequence(WearableCommunicator.EXTRA_VOICE_REPLY, "what day is it");
		android.app.RemoteInput.addResultsToIntent(new android.app.RemoteInput[] {
				new android.app.RemoteInput.Builder(WearableCommunicator.EXTRA_VOICE_REPLY).build() }, spoken, results);
		reply.getActionIntent().send(mApp, 0, spoken);
		ShadowLooper.idleMainLooper();

		answer = watchNotification().extras.getString(Notification.EXTRA_TEXT);
		// The second answer replaces the first under the same id: a word, a one- or two-digit day,
		// a comma and a four-digit year, then the swipe-done suffix.
		assertTrue(answer, answer.endsWith(done) && answer.replace(done, "").matches("\\w+ \\d{1,2}, \\d{4}"));
	}

	@Test
	public void notificationEventStartsTheDialog() {
		// A broadcast with this action and event "jarvisevent" must start a dialog: the start
		// prompt is spoken and the dialog runs before anything is said.
		mTalk.sendBroadcast(new Intent("com.usk.app.notifymyandroid.NEW_NOTIFICATION").putExtra("event", "jarvisevent"));
		ShadowLooper.idleMainLooper();
		assertEquals(mApp.getString(R.string.sc_start_dialog), lastSpoken());
		assertEquals(SpeechDialog.SD_STATE.SD_STATE_RUNNING, mTalk.getSpeechDialog().getState());

		say("the date");
		assertEquals("the date", text(mTalk, R.id.edit_text_out));
		assertEquals(SpeechDialog.SD_STATE.SD_STATE_IDLE, mTalk.getSpeechDialog().getState());
	}

	@Test
	public void dialogRules() {
		SpeechDialog dialog = mTalk.getSpeechDialog();
		// silence gives one retry, a second miss (here not understood) ends the dialog
		mTalk.findViewById(R.id.speak_button).performClick();
		// First miss: the retry prompt is spoken and the dialog keeps running.
		silence();
		assertEquals(mApp.getString(R.string.sc_no_input_retry), lastSpoken());
		assertEquals(SpeechDialog.SD_STATE.SD_STATE_RUNNING, dialog.getState());
		// An utterance that is not understood counts as the second miss and ends the dialog.
		say("fly me to the moon");
		assertEquals(SpeechDialog.SD_STATE.SD_STATE_IDLE, dialog.getState());

		// a recognizer that fails before it is ready counts as silence too
		mTalk.findViewById(R.id.speak_button).performClick();
		// ERROR_CLIENT comes before onReadyForSpeech, unlike silence(), which signals ready first.
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_CLIENT);
		assertEquals(mApp.getString(R.string.sc_no_input_retry), lastSpoken());
		silence();
		assertEquals(SpeechDialog.SD_STATE.SD_STATE_IDLE, dialog.getState());

		// a go-on word keeps the dialog open; after a command, silence ends it at once
		mTalk.findViewById(R.id.speak_button).performClick();
		// The trailing "and then" makes this a go-on utterance, so the continue prompt follows the
		// command.
		say("what time is it and then");
		assertEquals(mApp.getString(R.string.sc_continue_dialog), lastSpoken());
		assertEquals(SpeechDialog.SD_STATE.SD_STATE_RUNNING, dialog.getState());
		silence();
		assertEquals(SpeechDialog.SD_STATE.SD_STATE_IDLE, dialog.getState());

		// the wake command alone asks again; an abort word ends the dialog, also after go on
		mTalk.findViewById(R.id.speak_button).performClick();
		// The wake command on its own, even in lower case, only repeats the start prompt.
		say("paula");
		assertEquals(mApp.getString(R.string.sc_start_dialog), lastSpoken());
		say("what time is it go on");
		// "go on" kept the dialog open, but "thank you" ends it with the positive abort feedback
		// even when followed by "go on".
		say("thank you go on");
		assertEquals(mApp.getString(R.string.sc_abort_feedback_positive), lastSpoken());
		assertEquals(SpeechDialog.SD_STATE.SD_STATE_IDLE, dialog.getState());
	}

	// ---- the host's part

	/** Creates and starts the services the app started, destroys those it stopped, as Android does. */
	private void runServices() {
		// Draining first lets pending app work issue its start and stop calls before the queues
		// are read.
		ShadowLooper.idleMainLooper();
		Intent intent;
		// Stops are read before starts, so a service that is both stopped and started in one batch
		// is destroyed and then created anew.
		while ((intent = shadowOf(mApp).getNextStoppedService()) != null) {
			// A stop for a service never created here is not in the map and is ignored.
			ServiceController<? extends Service> stopped = mServices.remove(intent.getComponent().getClassName());
			if (stopped != null) {
				stopped.destroy();
			}
		}
		while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
			if (intent.getComponent() == null) {
				continue; // the billing service, which Host connects
			}
			String name = intent.getComponent().getClassName();
			// A service is created once; later start intents for it skip creation.
			if (!mServices.containsKey(name)) {
				try {
					// The component's class name must load and be a Service; a class that does not
					// load fails the test.
					mServices.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
			}
			// Each start, new or repeated, gets onStartCommand with flags 0 and start id 1.
			mServices.get(name).startCommand(0, 1);
		}
		// Services created here may post work of their own, which this drain runs.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Screen changes go through here, so services the new activity starts are live before the test
	 * goes on.
	 */
	private Activity next() {
		Activity activity = Host.next();
		runServices();
		return activity;
	}

	private void ttsReady() {
		// Only the newest TextToSpeech instance is initialised, so this must follow the creation
		// of the screen that speaks.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		ShadowLooper.idleMainLooper();
	}

	/** Waits for the talk screen that the localhost trigger opens (its server runs on a thread). */
	private TalkActivity awaitTalkFromTrigger() throws InterruptedException {
		Intent intent = null;
		// Polls up to 1000 times at 10 ms, about ten seconds, because the trigger server answers
		// on its own thread; peek leaves the intent for next() to take.
		for (int i = 0; i < 1000 && (intent = shadowOf(mApp).peekNextStartedActivity()) == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertNotNull("no talk screen opened", intent);
		// The extra is the string "true", not a boolean.
		assertEquals("true", intent.getStringExtra("startSpeech"));
		TalkActivity talk = (TalkActivity) next();
		ttsReady();
		runServices();
		return talk;
	}

	/** The platform recognizer hears the text. */
	private void say(String text) {
		// Uses the newest recognizer, since the app creates a fresh one after results and errors.
		ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
		// Callbacks go in the order ready, end of speech, then one result list holding just this
		// text.
		recognizer.triggerOnReadyForSpeech(new Bundle());
		recognizer.triggerOnEndOfSpeech();
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
		recognizer.triggerOnResults(results);
		// A result can start or stop services, so they are run before the test checks anything.
		runServices();
	}

	/** The platform recognizer hears nothing. */
	private void silence() {
		ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
		recognizer.triggerOnReadyForSpeech(new Bundle());
		// A speech timeout after ready stands for hearing nothing; three seconds of looper time
		// run what the error handling posted in that span.
		recognizer.triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
	}

	private String lastSpoken() {
		List<String> spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
		// Nothing spoken yet makes this get(-1) and throws, which fails the test.
		return spoken.get(spoken.size() - 1);
	}

	private static String text(Activity activity, int id) {
		return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
	}

	private Notification watchNotification() {
		// A missing notification fails here by assertion rather than with a NullPointerException
		// later.
		Notification notification = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertNotNull(notification);
		return notification;
	}

	private PreferenceFragment openContinuousSettings() {
		// After the continuous entry is clicked the fragment is looked up again, so the test gets
		// whatever fragment the click placed in the content area.
		shadowOf(mTalk).clickMenuItem(R.id.action_settings);
		SettingsActivity settings = (SettingsActivity) next();
		click(fragment(settings), "pref_key_settings_continuous");
		ShadowLooper.idleMainLooper();
		return fragment(settings);
	}

	private static PreferenceFragment fragment(Activity activity) {
		return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/** Clicks the preference in the fragment's list, as a finger would. */
	private static void click(PreferenceFragment fragment, String key) {
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		// Walks the adapter, not the visible children, so preferences outside the visible area are
		// found too; items that are not a Preference are skipped.
		for (int position = 0; position < list.getAdapter().getCount(); position++) {
			Object item = list.getAdapter().getItem(position);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				// Passes the position as both position and id, as a tap on that row would.
				list.performItemClick(null, position, position);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	/** Opens the list preference and chooses the entry at index. */
	private void choose(PreferenceFragment fragment, String key, int index) {
		click(fragment, key);
		// The list preference shows its entries in an alert dialog; clicking the entry at index
		// stores its value, then runServices() applies any service change that causes.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		runServices();
	}
}
