/*
 * Drives the talk screen with typed commands against the players the UPnP test host provides, then
 * reads each player's state back from the host. Each test starts at the search screen and chooses
 * the living room, so commands go to it unless a command names another room. A state string has
 * four space-separated fields: transport state, play mode, volume and current title. The shuffle
 * and volume tests read single fields by their position.
 */
package com.belvelor.control.bindings.cling;

import static org.fourthline.cling.transport.UpnpHost.BATHROOM;
import static org.fourthline.cling.transport.UpnpHost.KITCHEN;
import static org.fourthline.cling.transport.UpnpHost.LIVING_ROOM;
import static org.fourthline.cling.transport.UpnpHost.coordinator;
import static org.fourthline.cling.transport.UpnpHost.queue;
import static org.fourthline.cling.transport.UpnpHost.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belvelor.control.R;
import com.belvelor.control.bindings.BindingHost;

import org.fourthline.cling.transport.UpnpHost;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Typed commands of the user's UPnP configuration on the talk screen, after choosing the living
 * room (which plays the party mix from its queue, stopped at the first track, volume 30; the
 * bathroom is in its group).
 */
@RunWith(RobolectricTestRunner.class)
public class CommandsUpnpTest {

	private Activity talk;

	@BeforeClass
	public static void host() {
		UpnpHost.bindRealServices();
	}

	@Before
	public void chooseTheLivingRoom() throws Exception {
		// Each test gets a new talk screen, reached from the search screen by choosing the living
		// room.
		talk = UpnpHost.choose(UpnpHost.start(), LIVING_ROOM);
	}

	private void type(String command) {
		UpnpHost.type(talk, command);
	}

	@Test
	public void musicOnOffPlayPauseStop() {
		// "music on" and "play" both start playback, "music off" and "pause" both give
		// PAUSED_PLAYBACK, and only "stop" gives STOPPED. The volume of 30 and the title stay as
		// they were.
		type("music on");
		assertEquals("PLAYING NORMAL 30 Dancing Queen", state(LIVING_ROOM));
		type("music off");
		assertEquals("PAUSED_PLAYBACK NORMAL 30 Dancing Queen", state(LIVING_ROOM));
		type("play");
		assertEquals("PLAYING NORMAL 30 Dancing Queen", state(LIVING_ROOM));
		type("pause");
		assertEquals("PAUSED_PLAYBACK NORMAL 30 Dancing Queen", state(LIVING_ROOM));
		type("stop");
		assertEquals("STOPPED NORMAL 30 Dancing Queen", state(LIVING_ROOM));
	}

	@Test
	public void aCommandToAPlayerSwitchedOffIsReportedAsFailed() throws InterruptedException {
		// The command is still typed. The failure shows as the command error toast, not as a
		// changed state.
		UpnpHost.switchOff(LIVING_ROOM);
		type("louder");
		assertTrue(BindingHost.toastShown(talk.getString(R.string.command_error)));
	}

	@Test
	public void nextAndPreviousTracks() {
		// Track changes keep the STOPPED state. From Dancing Queen at queue position 0, "next"
		// gives Get Lucky, "previous" goes back, and "next 2" moves two places to Don't Stop Me
		// Now.
		type("next");
		assertEquals("STOPPED NORMAL 30 Get Lucky", state(LIVING_ROOM));
		type("previous");
		assertEquals("STOPPED NORMAL 30 Dancing Queen", state(LIVING_ROOM));
		type("next 2");
		assertEquals("STOPPED NORMAL 30 Don't Stop Me Now", state(LIVING_ROOM));
	}

	@Test
	public void louderAndQuieter() {
		// Each step moves the volume by 10, so 30 becomes 40, and two quiet steps from 40 give 20.
		type("louder");
		assertEquals("STOPPED NORMAL 40 Dancing Queen", state(LIVING_ROOM));
		type("quieter");
		type("quieter");
		assertEquals("STOPPED NORMAL 20 Dancing Queen", state(LIVING_ROOM));
	}

	@Test
	public void playlistByName() {
		// No such room: the living room stays the current one.
		type("speaker cellar");
		// The playlist replaces the queue, and playback starts at its first track.
		type("playlist jazz evening");
		assertEquals("PLAYING NORMAL 30 So What", state(LIVING_ROOM));
		assertEquals(Arrays.asList("So What", "Take Five", "Don't Know Why"), queue(LIVING_ROOM));
	}

	@Test
	public void radioStationByName() {
		type("radio jazz radio");
		assertEquals("PLAYING NORMAL 30 Jazz Radio", state(LIVING_ROOM));
	}

	@Test
	public void searchForATitleOrArtistAndPlayIt() {
		// An artist outside the queue: the playlist holding its one track, at that track.
		type("artist the beatles");
		assertEquals("PLAYING NORMAL 30 Yesterday", state(LIVING_ROOM));
		assertEquals(Arrays.asList("Bohemian Rhapsody", "Yesterday", "Dancing Queen"), queue(LIVING_ROOM));
		type("song so what");
		assertEquals("PLAYING NORMAL 30 So What", state(LIVING_ROOM));
		assertEquals(Arrays.asList("So What", "Take Five", "Don't Know Why"), queue(LIVING_ROOM));
		// Play with words searches titles, artists and radio stations.
		type("play classic fm");
		assertEquals("PLAYING NORMAL 30 Classic FM", state(LIVING_ROOM));
	}

	@Test
	public void searchForAnAlbumOrGenreAndPlayIt() {
		type("album kind of blue");
		assertEquals("PLAYING NORMAL 30 So What", state(LIVING_ROOM));
		assertEquals(Arrays.asList("So What", "Take Five", "Don't Know Why"), queue(LIVING_ROOM));
		// A genre's tracks of all playlists make the queue.
		type("genre rock");
		// Playback starts at the first of the collected tracks.
		assertEquals("PLAYING NORMAL 30 Don't Stop Me Now", state(LIVING_ROOM));
		assertEquals(Arrays.asList("Don't Stop Me Now", "Bohemian Rhapsody"), queue(LIVING_ROOM));
	}

	@Test
	public void shuffleAndRepeatOnAndOff() {
		type("shuffle on");
		// The second field is the play mode. "repeat off" returns it to NORMAL, although shuffle
		// had been switched on before repeat.
		assertEquals("SHUFFLE", state(LIVING_ROOM).split(" ")[1]);
		type("repeat on");
		assertEquals("REPEAT_ALL", state(LIVING_ROOM).split(" ")[1]);
		type("repeat off");
		assertEquals("NORMAL", state(LIVING_ROOM).split(" ")[1]);
		type("shuffle on");
		type("shuffle off");
		// Switching shuffle off puts the party mix back in its first order.
		assertEquals(Arrays.asList("Dancing Queen", "Get Lucky", "Don't Stop Me Now"), queue(LIVING_ROOM));
	}

	@Test
	public void partyModeOnAndOff() {
		type("party mode on");
		// Party mode makes the current player coordinator of every other player. Switching it off
		// gives each player its own group again.
		assertEquals(LIVING_ROOM, coordinator(KITCHEN));
		assertEquals(LIVING_ROOM, coordinator(BATHROOM));
		type("party mode off");
		assertEquals(KITCHEN, coordinator(KITCHEN));
		assertEquals(BATHROOM, coordinator(BATHROOM));
		assertEquals(LIVING_ROOM, coordinator(LIVING_ROOM));
	}

	@Test
	public void addAndRemoveAPlayerToAndFromAGroup() {
		// The first player named keeps the group.
		type("group kitchen bathroom");
		assertEquals(KITCHEN, coordinator(BATHROOM));
		// "separate" leaves each named player as the coordinator of itself.
		type("separate kitchen bathroom");
		assertEquals(BATHROOM, coordinator(BATHROOM));
		assertEquals(KITCHEN, coordinator(KITCHEN));
	}

	@Test
	public void chooseAGroup() {
		// "speaker kitchen" sends later commands to the kitchen, which plays at its own volume of
		// 20. The living room stays stopped.
		type("speaker kitchen");
		type("playlist classics");
		assertEquals("PLAYING NORMAL 20 Bohemian Rhapsody", state(KITCHEN));
		assertEquals("STOPPED NORMAL 30 Dancing Queen", state(LIVING_ROOM));
	}
}
