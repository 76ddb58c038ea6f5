// Stand-in for the network behind the Cling UPnP library (no such class exists in the library): an
// in-memory household of Sonos zone players. It holds what the players share (music library tracks,
// saved queues, radio stations, the zone group topology) and hands each action invocation to the
// player whose device it addresses.
package org.fourthline.cling.transport;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.RemoteDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Household {

	/** A UPnP error answered by a device, e.g. 701 "Transition not available". */
	public static class ActionError extends Exception {
		final int code;

		ActionError(int code, String description) {
			super(description + " (" + code + ")");
			this.code = code;
		}
	}

	/** A library track or a radio station; each queue entry is a copy of its own. */
	static class Media {
		final String uri;
		final String title;
		final String creator;
		final String album;
		final String genre;
		final int seconds;

		Media(String uri, String title, String creator, String album, String genre, int seconds) {
			this.uri = uri;
			this.title = title;
			this.creator = creator;
			this.album = album;
			this.genre = genre;
			this.seconds = seconds;
		}

		Media copy() {
			return new Media(uri, title, creator, album, genre, seconds);
		}

		/** The DIDL-Lite item element of this media. */
		String item(String id, String parentId) {
			StringBuilder sb = new StringBuilder();
			sb.append("<item id=\"").append(escape(id)).append("\" parentID=\"").append(escape(parentId)).append("\" restricted=\"true\">");
			if (creator == null) {
				sb.append("<res protocolInfo=\"x-rincon-mp3radio:*:*:*\">").append(escape(uri)).append("</res>");
				sb.append("<dc:title>").append(escape(title)).append("</dc:title>");
				sb.append("<upnp:class>object.item.audioItem.audioBroadcast</upnp:class>");
			} else {
				sb.append("<res protocolInfo=\"x-file-cifs:*:audio/mpeg:*\" duration=\"").append(time(seconds)).append("\">").append(escape(uri)).append("</res>");
				sb.append("<dc:title>").append(escape(title)).append("</dc:title>");
				sb.append("<upnp:class>object.item.audioItem.musicTrack</upnp:class>");
				sb.append("<dc:creator>").append(escape(creator)).append("</dc:creator>");
				sb.append("<upnp:album>").append(escape(album)).append("</upnp:album>");
				sb.append("<upnp:genre>").append(escape(genre)).append("</upnp:genre>");
			}
			return sb.append("</item>").toString();
		}
	}

	static class SavedQueue {
		final String title;
		final List<Media> tracks;

		SavedQueue(String title, Media... tracks) {
			this.title = title;
			this.tracks = new ArrayList<Media>(Arrays.asList(tracks));
		}
	}

	static final String SAVED_QUEUE_URI = "file:///jffs/settings/savedqueues.rsq#";

	final List<ZonePlayer> players = new ArrayList<ZonePlayer>();
	final List<Media> tracks = new ArrayList<Media>();
	/** Saved queue n has the object id "SQ:n". */
	final List<SavedQueue> savedQueues = new ArrayList<SavedQueue>();
	/** The children of "R:0/0". */
	final List<Media> stations = new ArrayList<Media>();
	private int topologyVersion = 1;

	public Household() {
		Media dancingQueen = track("ABBA", "Dancing Queen", "Arrival", "Pop", 231);
		Media getLucky = track("Daft Punk", "Get Lucky", "Random Access Memories", "Dance", 369);
		Media dontStopMeNow = track("Queen", "Don't Stop Me Now", "Jazz", "Rock", 209);
		Media bohemianRhapsody = track("Queen", "Bohemian Rhapsody", "A Night at the Opera", "Rock", 354);
		Media yesterday = track("The Beatles", "Yesterday", "Help!", "Pop", 125);
		Media soWhat = track("Miles Davis", "So What", "Kind of Blue", "Jazz", 562);
		Media takeFive = track("Dave Brubeck", "Take Five", "Time Out", "Jazz", 324);
		Media dontKnowWhy = track("Norah Jones", "Don't Know Why", "Come Away with Me", "Jazz", 186);
		savedQueues.add(new SavedQueue("Party Mix", dancingQueen, getLucky, dontStopMeNow));
		savedQueues.add(new SavedQueue("Jazz Evening", soWhat, takeFive, dontKnowWhy));
		savedQueues.add(new SavedQueue("Classics", bohemianRhapsody, yesterday, dancingQueen));
		stations.add(new Media("x-rincon-mp3radio://stream.radioparadise.com/mp3-192", "Radio Paradise", null, null, null, 0));
		stations.add(new Media("x-rincon-mp3radio://jazz.example.net/live.mp3", "Jazz Radio", null, null, null, 0));
		stations.add(new Media("x-rincon-mp3radio://classic.example.net/live.mp3", "Classic FM", null, null, null, 0));

		ZonePlayer livingRoom = new ZonePlayer(this, "RINCON_000E58A0B1C201400", "Living Room", "192.168.1.21", "Sonos PLAY:5", "S5", 30);
		ZonePlayer kitchen = new ZonePlayer(this, "RINCON_000E58D3E4F501400", "Kitchen", "192.168.1.22", "Sonos PLAY:1", "S1", 20);
		ZonePlayer bathroom = new ZonePlayer(this, "RINCON_000E58A6B7C801400", "Bathroom", "192.168.1.23", "Sonos PLAY:1", "S1", 15);
		players.add(livingRoom);
		players.add(kitchen);
		players.add(bathroom);
		// Left over from earlier listening: the living room plays from a queue holding the party
		// mix, and the bathroom is grouped with it.
		for (Media track : savedQueues.get(0).tracks) {
			livingRoom.queue.add(track.copy());
		}
		livingRoom.transportUri = "x-rincon-queue:" + livingRoom.uuid + "#0";
		livingRoom.track = 1;
		join(bathroom, livingRoom);
	}

	private Media track(String artist, String title, String album, String genre, int seconds) {
		Media media = new Media("x-file-cifs://nas/Music/" + artist + "/" + album + "/" + title + ".mp3",
				title, artist, album, genre, seconds);
		tracks.add(media);
		return media;
	}

	public List<RemoteDevice> getDevices() {
		List<RemoteDevice> devices = new ArrayList<RemoteDevice>();
		for (ZonePlayer player : players) {
			devices.add(player.device);
		}
		return devices;
	}

	public void invoke(ActionInvocation invocation) throws ActionError {
		Device device = invocation.getAction().getService().getDevice();
		for (ZonePlayer player : players) {
			if (player.device.equals(device)) {
				player.invoke(invocation.getAction().getService().getServiceId().getId(), invocation);
				return;
			}
		}
		throw new ActionError(501, "Action Failed");
	}

	ZonePlayer player(String uuid) {
		for (ZonePlayer player : players) {
			if (player.uuid.equals(uuid)) {
				return player;
			}
		}
		return null;
	}

	/** A library track or a radio station with this URI, or null. */
	Media find(String uri) {
		for (Media media : tracks) {
			if (media.uri.equals(uri)) {
				return media;
			}
		}
		for (Media media : stations) {
			if (media.uri.equals(uri)) {
				return media;
			}
		}
		return null;
	}

	/** The saved queue with the object id "SQ:n", or null. */
	SavedQueue savedQueue(String objectId) {
		int n = savedQueueNumber(objectId, "SQ:");
		return n >= 0 ? savedQueues.get(n) : null;
	}

	/** The number of a saved queue named by prefix + number, or -1. */
	int savedQueueNumber(String name, String prefix) {
		if (name.startsWith(prefix)) {
			try {
				int n = Integer.parseInt(name.substring(prefix.length()));
				if (n >= 0 && n < savedQueues.size()) {
					return n;
				}
			} catch (NumberFormatException e) {
				// not a saved queue
			}
		}
		return -1;
	}

	/**
	 * The player joins the group of the target (of its coordinator). A coordinator that joins
	 * another group leaves its own members behind, see leave.
	 */
	void join(ZonePlayer player, ZonePlayer target) {
		ZonePlayer coordinator = target.coordinator;
		if (coordinator == player) {
			return;
		}
		leave(player);
		player.coordinator = coordinator;
		player.transportUri = "x-rincon:" + coordinator.uuid;
		player.stream = null;
		player.transportState = "STOPPED";
		topologyVersion++;
	}

	/**
	 * The player becomes a group of its own. If it coordinated others, the first of them in the
	 * household's order coordinates the rest from now on.
	 */
	void leave(ZonePlayer player) {
		ZonePlayer heir = null;
		for (ZonePlayer member : players) {
			if (member == player || member.coordinator != player) {
				continue;
			}
			if (heir == null) {
				heir = member;
				heir.transportUri = "";
			} else {
				member.transportUri = "x-rincon:" + heir.uuid;
			}
			member.coordinator = heir;
		}
		if (player.coordinator != player || heir != null) {
			player.coordinator = player;
			if (player.transportUri.startsWith("x-rincon:")) {
				player.transportUri = "";
			}
			topologyVersion++;
		}
	}

	/** The ZoneGroupState of ZoneGroupTopology: every group with its coordinator and members. */
	String zoneGroupState() {
		StringBuilder sb = new StringBuilder("<ZoneGroups>");
		for (ZonePlayer coordinator : players) {
			if (coordinator.coordinator != coordinator) {
				continue;
			}
			sb.append("<ZoneGroup Coordinator=\"").append(coordinator.uuid).append("\" ID=\"")
					.append(coordinator.uuid).append(':').append(topologyVersion).append("\">");
			for (ZonePlayer member : players) {
				if (member.coordinator == coordinator) {
					sb.append("<ZoneGroupMember UUID=\"").append(member.uuid)
							.append("\" Location=\"http://").append(member.ip).append(":1400/xml/device_description.xml\" ZoneName=\"")
							.append(escape(member.zoneName)).append("\"/>");
				}
			}
			sb.append("</ZoneGroup>");
		}
		return sb.append("</ZoneGroups>").toString();
	}

	static String didl(String content) {
		return "<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""
				+ " xmlns:r=\"urn:schemas-rinconnetworks-com:metadata-1-0/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">"
				+ content + "</DIDL-Lite>";
	}

	/** A DIDL-Lite container element; res is left out when uri is null. */
	static String container(String id, String parentId, String title, String upnpClass, String uri) {
		return "<container id=\"" + escape(id) + "\" parentID=\"" + escape(parentId) + "\" restricted=\"true\">"
				+ "<dc:title>" + escape(title) + "</dc:title><upnp:class>" + upnpClass + "</upnp:class>"
				+ (uri == null ? "" : "<res protocolInfo=\"file:*:audio/mpegurl:*\">" + escape(uri) + "</res>")
				+ "</container>";
	}

	static String time(long seconds) {
		return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
