package org.fourthline.cling.transport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.belvelor.control.Host;
import com.belvelor.control.R;
import com.belvelor.control.bindings.cling.UPNPServiceProvider;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part for the UPnP flavor's tests. The Application binds the Cling service
 * (AndroidUpnpServiceImpl) in its onCreate, before any test code runs; Robolectric creates an app's
 * own bound service only with robolectric.bindRealServices set, so bindRealServices() must run
 * first (@BeforeClass). Tests also read the stand-in players' state here, and drive the screens.
 */
public class UpnpHost {

	public static final String LIVING_ROOM = "Living Room";
	public static final String KITCHEN = "Kitchen";
	public static final String BATHROOM = "Bathroom";

	public static void bindRealServices() {
		System.setProperty("robolectric.bindRealServices", "true");
	}

	/** The household behind the Cling service that the app bound. */
	private static Household household() {
		try {
			Object service = ((UPNPServiceProvider) RuntimeEnvironment.getApplication()).getUpnpService();
			Field field = service.getClass().getDeclaredField("upnpService");
			field.setAccessible(true);
			ControlPoint controlPoint = ((AndroidUpnpService) field.get(service)).getControlPoint();
			field = ControlPoint.class.getDeclaredField("household");
			field.setAccessible(true);
			return (Household) field.get(controlPoint);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Starts the program (its default configuration holds the UPnP commands) and returns the player
	 * search screen.
	 */
	public static Activity start() throws Exception {
		return Host.start();
	}

	/** The names the player search screen lists. */
	public static List<String> listed(Activity search) {
		ListView list = (ListView) search.findViewById(com.belvelor.control.upnplib.R.id.upnp_servers_list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(list.getAdapter().getItem(i).toString());
		}
		return names;
	}

	/** Chooses the player in the search screen and returns the screen the app goes on to. */
	public static Activity choose(Activity search, String zoneName) {
		ListView list = (ListView) search.findViewById(com.belvelor.control.upnplib.R.id.upnp_servers_list);
		shadowOf(list).performItemClick(listed(search).indexOf(zoneName));
		return Host.next();
	}

	/** Types the command into the talk screen and sends it. */
	public static void type(Activity talk, String command) {
		((TextView) talk.findViewById(R.id.edit_text_out)).setText(command);
		talk.findViewById(R.id.button_send).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static ZonePlayer player(String zoneName) {
		for (ZonePlayer player : household().players) {
			if (player.zoneName.equals(zoneName)) {
				return player;
			}
		}
		throw new AssertionError("no player " + zoneName);
	}

	/** Transport state, play mode, volume and the title played, e.g. "PLAYING NORMAL 30 Get Lucky". */
	public static String state(String zoneName) {
		ZonePlayer p = player(zoneName);
		Household.Media media = p.transportUri.startsWith("x-rincon-queue:") ? (p.track > 0 ? p.queue.get(p.track - 1) : null) : p.stream;
		return p.transportState + " " + p.playMode + " " + p.volume + " " + (media == null ? null : media.title);
	}

	public static String coordinator(String zoneName) {
		return player(zoneName).coordinator.zoneName;
	}

	public static List<String> queue(String zoneName) {
		List<String> titles = new ArrayList<String>();
		for (Household.Media media : player(zoneName).queue) {
			titles.add(media.title);
		}
		return titles;
	}

	public static void setVolume(String zoneName, int volume) {
		player(zoneName).volume = volume;
	}

	/** The player joins the target's group, as its own app would make it. */
	public static void join(String zoneName, String targetZoneName) {
		household().join(player(zoneName), player(targetZoneName));
	}

	/** The player is switched off: it answers no action any more. */
	public static void switchOff(String zoneName) {
		household().players.remove(player(zoneName));
	}

	/** The household keeps no saved queues (playlists). */
	public static void removePlaylists() {
		household().savedQueues.clear();
	}
}
