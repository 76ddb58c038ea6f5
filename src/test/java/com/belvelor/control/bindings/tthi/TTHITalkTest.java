/*
 * Runs the talk screen of the music flavor against a TTHIServer prepared as the app's setup leaves
 * it. Each test reaches the talk screen through TTHIScreens.talkScreen, types commands, and checks
 * both the request the server logged and the player's resulting state or the spoken text. Request
 * indexes count from the log size after setup, so setup's own requests are skipped. Purchases are
 * set through Paid, and stopServer clears them so a purchase does not carry over into the next
 * test.
 */
package com.belvelor.control.bindings.tthi;

import static com.belvelor.control.bindings.tthi.TTHIScreens.assertToast;
import static com.belvelor.control.bindings.tthi.TTHIScreens.request;
import static com.belvelor.control.bindings.tthi.TTHIScreens.talkScreen;
import static com.belvelor.control.bindings.tthi.TTHIScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.provider.AlarmClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.Paid;
import com.belvelor.control.Host;
import com.belvelor.control.R;
import com.belvelor.control.TalkActivity;
import com.belvelor.control.bindings.BindingHost;
import com.belvelor.tthiserver.TTHIServer;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The talk screen of the music flavor against the TTHI stand-in, set up as the app does it.
 * The JDK's TLS serves both ends (Conscrypt has no native part on every host).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TTHITalkTest {

	private TTHIServer server;
	/**
	 * The server's "itunes" player; tests read its playing state, volume, playlist and track.
	 */
	private TTHIServer.Player itunes;

	@Before
	public void startServer() throws Exception {
		server = new TTHIServer(0, null, null);
		itunes = server.player("itunes");
	}

	@After
	public void stopServer() {
		server.stop();
		// Clears purchases after each test; the premium tests set them with Paid.set.
		Paid.clear();
	}

	private String string(int id) {
		return Host.app().getString(id);
	}

	@Test
	public void typedCommandsDriveThePlayer() throws Exception {
		// The process-wide HTTPS defaults are taken before the app connects, to check at the end
		// that they are the same objects.
		HostnameVerifier hosts = HttpsURLConnection.getDefaultHostnameVerifier();
		SSLSocketFactory sockets = HttpsURLConnection.getDefaultSSLSocketFactory();
		TalkActivity talk = talkScreen(server);
		// n starts after the requests setup made, and each check moves it on by one.
		int n = server.requests().size();
		type(talk, "play");
		// A request is the player and command, a space, then the parameter; with no parameter the
		// request ends in a space.
		assertEquals("itunes.play ", request(server, n++));
		assertTrue(itunes.isPlaying());
		type(talk, "pause");
		assertEquals("itunes.pause ", request(server, n++));
		assertFalse(itunes.isPlaying());
		type(talk, "next");
		assertEquals("itunes.next ", request(server, n++));
		assertEquals("Blue in Green", server.getTrack(itunes));
		type(talk, "volume 30");
		assertEquals("itunes.volume 30", request(server, n++));
		assertEquals(30, itunes.getVolume());
		type(talk, "playlist morning run");
		// The typed lower-case name is matched to the playlist's real spelling.
		assertEquals("itunes.playlist Morning Run", request(server, n++));
		assertEquals("Eye of the Tiger", server.getTrack(itunes));
		type(talk, "playlist 3");
		// A number picks the list entry with that number: 1 is Jazz Classics, 2 Morning Run, 3
		// Rock Anthems, as the spoken list below shows.
		assertEquals("itunes.playlist Rock Anthems", request(server, n++));
		assertEquals("Rock Anthems", itunes.getPlaylist());
		// An item with a result, marked so as the item editor does it: its answer is spoken.
		Host.app().getContext().getItemControls().get("itunes.current").setHasResult(true);
		String spoken = type(talk, "current song");
		assertEquals("itunes.current ", request(server, n++));
		assertTrue(spoken, spoken.endsWith(" Playing Thunderstruck from Rock Anthems at volume 30"));
		// the server's certificate is trusted for the app's connections, not process-wide
		assertSame(hosts, HttpsURLConnection.getDefaultHostnameVerifier());
		assertSame(sockets, HttpsURLConnection.getDefaultSSLSocketFactory());
	}

	@Test
	public void matchingRules() throws Exception {
		TalkActivity talk = talkScreen(server);
		int n = server.requests().size();
		// Partial words still match the closest playlist.
		type(talk, "playlist jaz classic");
		assertEquals("itunes.playlist Jazz Classics", request(server, n++));
		// A bare "playlist" speaks the count, the help text and the numbered entries in lower
		// case.
		assertEquals("3 " + string(R.string.sc_list_help) + " jazz classics 1 morning run 2 rock anthems 3 ", type(talk, "playlist"));
		assertTrue(type(talk, "volume").endsWith(string(R.string.command_no_param)));
		// Nothing is spoken for a shuffle without a parameter.
		assertNull(type(talk, "shuffle"));
		type(talk, "pause");
		assertEquals("itunes.pause ", request(server, n++));
	}

	@Test
	public void anEntryIsChosenWholeWhenAShorterOneIsPartOfIt() throws Exception {
		File library = File.createTempFile("library", ".txt");
		// "Rock" is part of the other two names, so the longer name typed must win over it.
		Files.write(library.toPath(), ("item itunes.playlist listItemControl playlist playlist\n"
				+ "playlist Rock = Paint It Black\nplaylist Rock Anthems = Thunderstruck\nplaylist Classic Rock = Layla\n").getBytes("UTF-8"));
		server.stop();
		server = new TTHIServer(library, 0, null, null);
		TalkActivity talk = talkScreen(server);
		int n = server.requests().size();
		type(talk, "playlist rock anthems");
		assertEquals("itunes.playlist Rock Anthems", request(server, n++));
		// named without the list's keyword
		type(talk, "rock anthems");
		assertEquals("itunes.playlist Rock Anthems", request(server, n++));
		type(talk, "playlist classic rock");
		assertEquals("itunes.playlist Classic Rock", request(server, n++));
	}

	@Test
	public void tappingACommandInTheListExecutesIt() throws Exception {
		TalkActivity talk = talkScreen(server);
		int n = server.requests().size();
		ListView list = (ListView) talk.findViewById(R.id.in);
		int position = 0;
		// Walks the rows until one reads "shuffle", one or more spaces, then "on"; this assumes
		// such a row exists.
		while (!list.getItemAtPosition(position).toString().matches("shuffle +on")) {
			position++;
		}
		shadowOf(list).performItemClick(position);
		assertEquals("itunes.shuffle ON", request(server, n));
		assertTrue(itunes.isShuffle());
	}

	@Test
	public void systemCommands() throws Exception {
		TalkActivity talk = talkScreen(server);
		Locale locale = Host.app().getContext().getLocale();
		SimpleDateFormat time = new SimpleDateFormat("h:mm", locale);
		String before = time.format(new Date());
		String spoken = type(talk, "what's the time");
		// The time is formatted before and after the command, so a minute change in between still
		// passes.
		assertTrue(spoken, Arrays.asList(before, time.format(new Date())).contains(spoken));
		DateFormat date = DateFormat.getDateInstance(DateFormat.LONG, locale);
		before = date.format(new Date());
		spoken = type(talk, "what day is it");
		assertTrue(spoken, Arrays.asList(before, date.format(new Date())).contains(spoken));
		spoken = type(talk, "help");
		assertTrue(spoken, spoken.startsWith(string(R.string.sc_help_feedback) + "play ! pause ! "));
		assertTrue(spoken, spoken.contains("playlist  Morning Run! ") && spoken.contains("what time is it! "));
		assertEquals(string(R.string.sc_abort_feedback_negative), type(talk, "cancel"));
		// No clock app: the timer is refused; with one, it gets the alarm intent.
		assertEquals(string(R.string.sc_timer_not_started), type(talk, "timer 5"));
		ComponentName clock = new ComponentName("com.example.clock", "com.example.clock.Timer");
		shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(clock);
		IntentFilter filter = new IntentFilter(AlarmClock.ACTION_SET_TIMER);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(clock, filter);
		assertEquals(string(R.string.sc_timer_started) + 5, type(talk, "timer 5"));
		Intent alarm = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(AlarmClock.ACTION_SET_TIMER, alarm.getAction());
		// 5 minutes gives a length of 300 seconds.
		assertEquals(300, alarm.getIntExtra(AlarmClock.EXTRA_LENGTH, 0));
	}

	@Test
	public void serverStoppedShowsConnectionFailed() throws Exception {
		TalkActivity talk = talkScreen(server);
		server.stop();
		type(talk, "play");
		assertToast(string(R.string.connection_musicserver_failed));
		// With the server down, local commands such as the time still work.
		assertTrue(type(talk, "the time").matches("\\d+:\\d\\d"));
	}

	@Test
	public void otherPlayersAreIgnoredAndPremiumItemsNeedAPurchase() throws Exception {
		TalkActivity talk = talkScreen(server);
		int n = server.requests().size();
		String notPurchased = string(R.string.info_item_not_purchased);
		// A command of another player is ignored with nothing spoken.
		assertNull(type(talk, "radio"));
		assertTrue(type(talk, "search tiger").endsWith(notPurchased));
		for (int i = 0; i < 6; i++) {
			type(talk, "the time");
		}
		// 8 successful commands: only the whitelisted ones are free.
		assertTrue(type(talk, "next").endsWith(notPurchased));
		type(talk, "pause");
		assertEquals("itunes.pause ", request(server, n++));
		// Purchases are read again only when billing connects, so both calls are needed.
		Paid.set("premium_features");
		Host.connectBilling();
		type(talk, "next");
		assertEquals("itunes.next ", request(server, n++));
		type(talk, "search tiger");
		assertEquals("itunes.search tiger", request(server, n++));
		assertEquals("Eye of the Tiger", server.getTrack(itunes));
		// No request was logged beyond those checked, so refused commands sent nothing.
		assertEquals(n, server.requests().size());
	}

	@Test
	public void talkScreenShowsAdsTutorialPollAndMuteNote() throws Exception {
		AudioManager audio = (AudioManager) Host.app().getSystemService(android.content.Context.AUDIO_SERVICE);
		// Voice call volume 0 makes the talk screen show the mute note.
		audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 0, 0);
		TalkActivity talk = talkScreen(server);
		assertEquals(View.VISIBLE, talk.findViewById(R.id.adView).getVisibility());
		AlertDialog tutorial = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.menu_tutorial), shadowOf(tutorial).getTitle());
		tutorial.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TextView note = (TextView) talk.findViewById(R.id.note_field);
		assertEquals(string(R.string.note_mute), note.getText().toString());
		note.performClick();
		// Tapping the note raises the volume above 0 and hides it.
		assertTrue(audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL) > 0);
		assertEquals(View.INVISIBLE, note.getVisibility());
		for (int i = 0; i < 5; i++) {
			type(talk, "the time");
		}
		// After five more commands the tutorial is still the latest dialog; the poll appears on
		// the next one.
		assertEquals(tutorial, ShadowAlertDialog.getLatestAlertDialog());
		type(talk, "the time");
		AlertDialog poll = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.poll1_header), shadowOf(poll).getTitle());
		type(talk, "the time");
		// Paid: the next start shows no ads, and neither the tutorial nor the poll again.
		Paid.set("premium_features");
		Host.start();
		BindingHost.settle();
		talk = (TalkActivity) Host.next();
		assertEquals(View.INVISIBLE, talk.findViewById(R.id.adView).getVisibility());
		// The poll is still the latest dialog, so the paid start showed no new dialog.
		assertEquals(poll, ShadowAlertDialog.getLatestAlertDialog());
	}
}
