/*
 * Checks the UPnP player search screen from the app's start. It covers which players the screen
 * lists, and how choosing one stores it and makes it current before the talk screen opens. It also
 * covers how a stored player is taken up again on the next start, and how the options menu
 * searches again or switches the binding off. The group state on the host is changed between steps
 * to show that the list and the device manager's groups follow it.
 */
package com.belvelor.control.bindings.cling;

import static org.fourthline.cling.transport.UpnpHost.KITCHEN;
import static org.fourthline.cling.transport.UpnpHost.LIVING_ROOM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.belvelor.control.Host;
import com.belvelor.control.R;
import com.belvelor.control.TalkActivity;

import org.fourthline.cling.transport.UpnpHost;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** The player search screen (ClingUPNPActivity) in the upnp flavor, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class PlayerSearchUpnpTest {

	/** What ClingUPNPActivity stores as the chosen player and looks for on the next start. */
	private static final String STORED_PLAYER = "pref_key_upnpserver";
	/**
	 * Key of the kitchen player, used both in the stored preference and in the device manager's
	 * lookup.
	 */
	private static final String KITCHEN_ID = "192.168.1.22 - Sonos PLAY:1";

	@BeforeClass
	public static void host() {
		UpnpHost.bindRealServices();
	}

	/**
	 * The application provides the UPnP service and the device manager, so the tests read the
	 * current device from it.
	 */
	private static UPNPServiceProvider app() {
		return (UPNPServiceProvider) RuntimeEnvironment.getApplication();
	}

	@Test
	public void listsTheGroupCoordinatorsAndChoosingOneOpensTheTalkScreen() throws Exception {
		Activity search = UpnpHost.start();
		assertTrue(search instanceof ClingUPNPActivity);
		// The bathroom plays in the living room's group, so only the two coordinators are offered.
		assertEquals(Arrays.asList(LIVING_ROOM, KITCHEN), UpnpHost.listed(search));

		// Choosing from the list stores the player's key and makes it the current device. Both are
		// checked below.
		Activity talk = UpnpHost.choose(search, KITCHEN);
		assertTrue(talk instanceof TalkActivity);
		assertEquals(KITCHEN_ID, PreferenceManager.getDefaultSharedPreferences(talk).getString(STORED_PLAYER, null));
		assertEquals(app().getUPNPDeviceManager().getDevice(KITCHEN_ID), app().getUPNPDeviceManager().getCurrentDevice());
		// The player has playlists: no note about missing ones.
		assertFalse(talk.findViewById(R.id.note_field).getVisibility() == View.VISIBLE);
	}

	@Test
	public void theStoredPlayerIsFoundAgainOnTheNextStart() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(STORED_PLAYER, KITCHEN_ID).commit();
		// With a player stored, the search screen still opens first. It then moves on to the talk
		// screen by itself, with the stored player as the current device.
		assertTrue(UpnpHost.start() instanceof ClingUPNPActivity);

		assertTrue(Host.next() instanceof TalkActivity);
		assertEquals(app().getUPNPDeviceManager().getDevice(KITCHEN_ID), app().getUPNPDeviceManager().getCurrentDevice());
	}

	@Test
	public void searchNetworkListsTheGroupsAsTheyAreNow() throws Exception {
		Activity search = UpnpHost.start();
		Menu menu = new RoboMenu(search);
		// The menu is built into a Robolectric menu, so its items can be counted and selected
		// directly.
		search.onCreateOptionsMenu(menu);
		// Deactivating is offered only where the package is not the upnp one.
		assertEquals(1, menu.size());
		assertEquals(search.getString(com.belvelor.control.upnplib.R.string.searchLAN), menu.getItem(0).getTitle().toString());

		// The kitchen joins the living room's group on the host before the new search, so
		// afterwards only the living room coordinates a group.
		UpnpHost.join(KITCHEN, LIVING_ROOM);
		search.onOptionsItemSelected(menu.getItem(0));
		assertEquals(search.getString(com.belvelor.control.upnplib.R.string.searchingLAN), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(LIVING_ROOM), UpnpHost.listed(search));
		// The groups a command can choose from follow.
		assertEquals(Arrays.asList(LIVING_ROOM), new ArrayList<String>(app().getUPNPDeviceManager().getGroups().keySet()));
	}

	@Test
	public void deactivatingTheBindingGoesOnToTheTalkScreen() throws Exception {
		Activity search = UpnpHost.start();
		// The entry the menu offers outside the upnp package (item 1).
		search.onOptionsItemSelected(new RoboMenuItem(1));
		assertTrue(Host.next() instanceof TalkActivity);
		// The default of true makes this check fail unless the preference was written as false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(search).getBoolean("pref_key_upnp_activation", true));
	}

	@Test
	public void theNoPlaylistsNoteShowsWhenThePlayerHasNone() throws Exception {
		Activity search = UpnpHost.start();
		// The playlists are removed before choosing, so the talk screen finds none when it opens.
		UpnpHost.removePlaylists();
		Activity talk = UpnpHost.choose(search, LIVING_ROOM);
		TextView note = (TextView) talk.findViewById(R.id.note_field);
		assertEquals(View.VISIBLE, note.getVisibility());
		assertEquals(talk.getString(com.belvelor.control.upnplib.R.string.note_upnp_no_playlists), note.getText().toString());
	}
}
