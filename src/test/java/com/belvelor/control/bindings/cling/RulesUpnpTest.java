/*
 * Calls the UPnP service, its music library and the device manager directly, below the command
 * layer, with the living room chosen through the running app. The tests check how library search
 * ranks titles, artists and stations, and whether a match lies in the current queue. They also
 * check how the zone group state becomes groups with coordinators and members, and that typed
 * volume steps stay between 0 and 100.
 */
package com.belvelor.control.bindings.cling;

import static org.fourthline.cling.transport.UpnpHost.KITCHEN;
import static org.fourthline.cling.transport.UpnpHost.LIVING_ROOM;
import static org.fourthline.cling.transport.UpnpHost.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belvelor.control.bindings.cling.ClingUPNPService.GroupMember;
import com.belvelor.control.bindings.cling.ClingUPNPService.GroupObject;
import com.belvelor.control.bindings.cling.ClingUPNPService.SearchType;
import com.belvelor.control.bindings.cling.UPNPMusicLibrary.SearchResult;
import com.belvelor.control.bindings.cling.UPNPMusicLibrary.SearchResultStatus;

import org.fourthline.cling.transport.UpnpHost;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the UPnP jobs rest on, with the living room chosen in the running app. */
@RunWith(RobolectricTestRunner.class)
public class RulesUpnpTest {

	private Activity talk;
	/**
	 * The service and the device manager are the app's own instances, fetched after the living
	 * room has been chosen.
	 */
	private ClingUPNPService service;
	private UPNPDeviceManager devices;

	@BeforeClass
	public static void host() {
		UpnpHost.bindRealServices();
	}

	@Before
	public void chooseTheLivingRoom() throws Exception {
		talk = UpnpHost.choose(UpnpHost.start(), LIVING_ROOM);
		service = ((UPNPServiceProvider) RuntimeEnvironment.getApplication()).getUpnpService();
		devices = ((UPNPServiceProvider) RuntimeEnvironment.getApplication()).getUPNPDeviceManager();
	}

	/**
	 * Keeps the order of the results, so the assertions also check the order.
	 */
	private static List<String> names(List<? extends PlayableObject> objects) {
		List<String> names = new ArrayList<String>();
		for (PlayableObject object : objects) {
			names.add(object.name);
		}
		return names;
	}

	@Test
	public void librarySearchMatchesTitlesThenArtistsThenStations() {
		UPNPMusicLibrary library = service.getLibrary();
		// Playlist key "0" is the party mix, the living room's queue, passed so that a title in it
		// is found in place.
		Playlist partyMix = library.getPlaylists().get("0");

		// A title of the queue is played from there, at its place.
		SearchResult result = library.browse(SearchType.Title, "Get Lucky", partyMix);
		assertTrue(result.isInCurrentQueue);
		// Get Lucky is the second queue entry, at index 1.
		assertEquals(1, result.tracks.get(0).index);
		// Another one comes from the playlist holding it.
		result = library.browse(SearchType.Title, "yesterday", partyMix);
		assertFalse(result.isInCurrentQueue);
		assertEquals("Classics", result.tracks.get(0).playlist.name);
		// The start or end of a title counts as a full match, ahead of an artist.
		result = library.browse(SearchType.All, "queen", null);
		assertEquals(SearchType.Title, result.type);
		// The names in the results are lowercase. The title match comes first, so the artist Queen
		// is not reached here.
		assertEquals(Arrays.asList("dancing queen"), names(result.tracks));
		// An artist gives all of its tracks, each once however often the playlists were listed.
		result = library.browse(SearchType.Artist, "queen", null);
		assertEquals(Arrays.asList("don't stop me now", "bohemian rhapsody"), names(result.tracks));
		// Stations by their names, when searching everything only.
		result = library.browse(SearchType.All, "jazz radio", null);
		assertEquals(SearchType.Radiostation, result.type);
		assertEquals("Jazz Radio", result.radioStation.name);
		// The same query as a station-only search finds nothing, and a query that matches nothing
		// gives NOT_FOUND under All.
		assertEquals(SearchResultStatus.NOT_FOUND, library.browse(SearchType.Radiostation, "jazz radio", null).status);
		assertEquals(SearchResultStatus.NOT_FOUND, library.browse(SearchType.All, "xxx", null).status);
	}

	@Test
	public void zoneGroupStateGivesEachGroupWithItsCoordinatorAndMembers() {
		List<GroupObject> groups = service.getAllGroups(devices.getCurrentDevice());
		// The kitchen alone and the living room with the bathroom make two groups, with the living
		// room's group first.
		assertEquals(2, groups.size());
		GroupObject livingRoom = groups.get(0);
		assertEquals(LIVING_ROOM, livingRoom.name);
		// The coordinator is held as a UDN, here the current device's.
		assertEquals(devices.getUdnFromDevice(devices.getCurrentDevice()), livingRoom.coordinator);
		assertEquals(Arrays.asList(LIVING_ROOM, "Bathroom"), Arrays.asList(livingRoom.members.get(0).name, livingRoom.members.get(1).name));
		assertTrue(livingRoom.members.get(0).isCoordinator);
		assertFalse(livingRoom.members.get(1).isCoordinator);
		assertEquals(KITCHEN, groups.get(1).name);
		// Looking up a coordinator's UDN gives its group's name, while a plain member's UUID gives
		// null.
		assertEquals(LIVING_ROOM, service.getCoordinatedGroup(livingRoom.coordinator, groups));
		assertNull(service.getCoordinatedGroup(livingRoom.members.get(1).UUID, groups));

		// Members named in a command, in its order; their names ignore case.
		List<GroupMember> members = devices.getGroupMembersFromString("group bathroom and kitchen");
		assertEquals(Arrays.asList("Bathroom", KITCHEN), Arrays.asList(members.get(0).name, members.get(1).name));

		// After the kitchen joins the living room on the host, a new read of the group state shows
		// one group of all three players.
		UpnpHost.join(KITCHEN, LIVING_ROOM);
		groups = service.getAllGroups(devices.getCurrentDevice());
		assertEquals(1, groups.size());
		assertEquals(3, groups.get(0).members.size());
	}

	@Test
	public void volumeStaysWithinZeroAndHundred() {
		// From 95, one step of 10 stops at 100 instead of 105, and a second step stays at 100.
		// From 5, a step down stops at 0.
		UpnpHost.setVolume(LIVING_ROOM, 95);
		UpnpHost.type(talk, "louder");
		assertEquals("100", state(LIVING_ROOM).split(" ")[2]);
		UpnpHost.type(talk, "louder");
		assertEquals("100", state(LIVING_ROOM).split(" ")[2]);
		UpnpHost.setVolume(LIVING_ROOM, 5);
		UpnpHost.type(talk, "quieter");
		assertEquals("0", state(LIVING_ROOM).split(" ")[2]);
	}
}
