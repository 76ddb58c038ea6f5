// Stand-in for one Sonos zone player on the network behind the Cling UPnP library (no such class
// exists in the library): its device description and the state its AVTransport, RenderingControl,
// ContentDirectory and ZoneGroupTopology actions read and change (transport state and URI, queue,
// current track, play mode, volume; the group topology is kept by the Household).
package org.fourthline.cling.transport;

import org.fourthline.cling.model.action.ActionArgumentValue;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Action;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.DeviceIdentity;
import org.fourthline.cling.model.meta.ManufacturerDetails;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.ServiceId;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.transport.Household.ActionError;
import org.fourthline.cling.transport.Household.Media;
import org.fourthline.cling.transport.Household.SavedQueue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

class ZonePlayer {

	private static final List<String> PLAY_MODES = Arrays.asList(
			"NORMAL", "REPEAT_ALL", "REPEAT_ONE", "SHUFFLE_NOREPEAT", "SHUFFLE", "SHUFFLE_REPEAT_ONE");

	final Household household;
	final String uuid;
	final String zoneName;
	final String ip;
	final RemoteDevice device;
	/** This player itself unless it is a member of another player's group. */
	ZonePlayer coordinator = this;

	String transportState = "STOPPED";
	/** "x-rincon-queue:<uuid>#0" plays the queue, "x-rincon:<uuid>" follows a coordinator. */
	String transportUri = "";
	/** What a transport URI other than the queue plays. */
	Media stream;
	List<Media> queue = new ArrayList<Media>();
	/** The queue's order before shuffling; null unless a shuffle mode is on. */
	List<Media> unshuffled;
	/** Number of the current queue entry, counting from 1; 0 for none. */
	int track;
	String playMode = "NORMAL";
	int volume;
	private long positionMs;
	private long playingSince;
	private final Random random;

	ZonePlayer(Household household, String uuid, String zoneName, String ip, String modelName, String modelNumber, int volume) {
		this.household = household;
		this.uuid = uuid;
		this.zoneName = zoneName;
		this.ip = ip;
		this.volume = volume;
		// Seeding the shuffle from the UUID's hash makes a given player reorder a given queue the
		// same way on every run, unlike a real player, whose shuffle order cannot be predicted.
		this.random = new Random(uuid.hashCode());
		String[] instance = {"InstanceID"};
		String[] none = {};
		// The stub puts AVTransport, RenderingControl, ContentDirectory and ZoneGroupTopology all
		// on the root device and declares only a few actions for each. A real zone player puts
		// AVTransport and RenderingControl in an embedded MediaRenderer device and
		// ContentDirectory in an embedded MediaServer device. It also offers further services,
		// such as DeviceProperties and AlarmClock, and further actions, such as GetMediaInfo and
		// the mute actions.
		device = new RemoteDevice(new DeviceIdentity(new UDN(uuid)), new UDADeviceType("ZonePlayer"),
				new DeviceDetails(ip + " - " + modelName, new ManufacturerDetails("Sonos, Inc."), modelName, modelNumber),
				new Service(new ServiceId("upnp-org", "AVTransport"),
						new Action("SetAVTransportURI", new String[] {"InstanceID", "CurrentURI", "CurrentURIMetaData"}, none),
						new Action("AddURIToQueue", new String[] {"InstanceID", "EnqueuedURI", "EnqueuedURIMetaData", "DesiredFirstTrackNumberEnqueued", "EnqueueAsNext"},
								new String[] {"FirstTrackNumberEnqueued", "NumTracksAdded", "NewQueueLength"}),
						new Action("RemoveAllTracksFromQueue", instance, none),
						new Action("Play", new String[] {"InstanceID", "Speed"}, none),
						new Action("Pause", instance, none),
						new Action("Stop", instance, none),
						new Action("Next", instance, none),
						new Action("Previous", instance, none),
						new Action("Seek", new String[] {"InstanceID", "Unit", "Target"}, none),
						new Action("SetPlayMode", new String[] {"InstanceID", "NewPlayMode"}, none),
						new Action("GetTransportSettings", instance, new String[] {"PlayMode", "RecQualityMode"}),
						new Action("GetTransportInfo", instance, new String[] {"CurrentTransportState", "CurrentTransportStatus", "CurrentSpeed"}),
						new Action("GetPositionInfo", instance, new String[] {"Track", "TrackDuration", "TrackMetaData", "TrackURI", "RelTime"}),
						new Action("BecomeCoordinatorOfStandaloneGroup", instance, none)),
				new Service(new ServiceId("upnp-org", "RenderingControl"),
						new Action("GetVolume", new String[] {"InstanceID", "Channel"}, new String[] {"CurrentVolume"}),
						new Action("SetVolume", new String[] {"InstanceID", "Channel", "DesiredVolume"}, none)),
				new Service(new ServiceId("upnp-org", "ContentDirectory"),
						new Action("Browse", new String[] {"ObjectID", "BrowseFlag", "Filter", "StartingIndex", "RequestedCount", "SortCriteria"},
								new String[] {"Result", "NumberReturned", "TotalMatches"})),
				new Service(new ServiceId("upnp-org", "ZoneGroupTopology"),
						new Action("GetZoneGroupState", none, new String[] {"ZoneGroupState"})));
	}

	void invoke(String service, ActionInvocation inv) throws ActionError {
		String action = inv.getAction().getName();
		if ("ZoneGroupTopology".equals(service)) {
			inv.setOutput("ZoneGroupState", household.zoneGroupState());
			return;
		}
		if ("ContentDirectory".equals(service)) {
			browse(inv);
			return;
		}
		if (!"0".equals(in(inv, "InstanceID"))) {
			throw new ActionError(718, "Invalid InstanceID");
		}
		if ("RenderingControl".equals(service)) {
			if (!"Master".equals(in(inv, "Channel"))) {
				throw new ActionError(402, "Invalid Args");
			}
			if ("GetVolume".equals(action)) {
				inv.setOutput("CurrentVolume", "" + volume);
			} else {
				volume = number(in(inv, "DesiredVolume"), 0, 100, 402, "Invalid Args");
			}
			return;
		}
		long now = System.currentTimeMillis();
		if ("Play".equals(action)) {
			if (current() == null) {
				throw new ActionError(701, "Transition not available");
			}
			if (!"PLAYING".equals(transportState)) {
				transportState = "PLAYING";
				playingSince = now;
			}
		} else if ("Pause".equals(action)) {
			if (!"PLAYING".equals(transportState)) {
				throw new ActionError(701, "Transition not available");
			}
			positionMs += now - playingSince;
			transportState = "PAUSED_PLAYBACK";
		} else if ("Stop".equals(action)) {
			transportState = "STOPPED";
			positionMs = 0;
		} else if ("Next".equals(action) || "Previous".equals(action)) {
			if (!onQueue() || queue.isEmpty()) {
				throw new ActionError(701, "Transition not available");
			}
			int target = track + ("Next".equals(action) ? 1 : -1);
			if (target < 1 || target > queue.size()) {
				// Only the repeating modes go round the queue.
				if ("NORMAL".equals(playMode) || "SHUFFLE_NOREPEAT".equals(playMode)) {
					throw new ActionError(711, "Illegal seek target");
				}
				target = target < 1 ? queue.size() : 1;
			}
			goToTrack(target, now);
		} else if ("Seek".equals(action)) {
			if (!"TRACK_NR".equals(in(inv, "Unit"))) {
				throw new ActionError(710, "Seek mode not supported");
			}
			if (!onQueue()) {
				throw new ActionError(701, "Transition not available");
			}
			goToTrack(number(in(inv, "Target"), 1, queue.size(), 711, "Illegal seek target"), now);
		} else if ("SetPlayMode".equals(action)) {
			setPlayMode(in(inv, "NewPlayMode"));
		} else if ("GetTransportSettings".equals(action)) {
			inv.setOutput("PlayMode", playMode);
			inv.setOutput("RecQualityMode", "NOT_IMPLEMENTED");
		} else if ("GetTransportInfo".equals(action)) {
			inv.setOutput("CurrentTransportState", transportState);
			inv.setOutput("CurrentTransportStatus", "OK");
			inv.setOutput("CurrentSpeed", "1");
		} else if ("GetPositionInfo".equals(action)) {
			Media media = current();
			// Playback time only accumulates here and is never capped at the duration, so RelTime
			// can grow past TrackDuration and a track never ends by itself. A real player moves on
			// to the next queue entry when a track finishes.
			long position = positionMs + ("PLAYING".equals(transportState) ? now - playingSince : 0);
			inv.setOutput("Track", "" + (onQueue() ? track : media != null ? 1 : 0));
			inv.setOutput("TrackDuration", Household.time(media != null ? media.seconds : 0));
			inv.setOutput("TrackMetaData", media != null ? Household.didl(media.item("-1", "-1")) : "");
			inv.setOutput("TrackURI", media != null ? media.uri : "");
			inv.setOutput("RelTime", Household.time(position / 1000));
		} else if ("AddURIToQueue".equals(action)) {
			addToQueue(inv);
		} else if ("RemoveAllTracksFromQueue".equals(action)) {
			queue.clear();
			if (unshuffled != null) {
				unshuffled.clear();
			}
			track = 0;
			if (onQueue()) {
				transportState = "STOPPED";
				positionMs = 0;
			}
		} else if ("SetAVTransportURI".equals(action)) {
			setTransportUri(in(inv, "CurrentURI"));
		} else if ("BecomeCoordinatorOfStandaloneGroup".equals(action)) {
			household.leave(this);
		}
	}

	private boolean onQueue() {
		return transportUri.startsWith("x-rincon-queue:");
	}

	/** What Play plays: the current queue entry, or the media of another transport URI. */
	private Media current() {
		if (onQueue()) {
			return track > 0 ? queue.get(track - 1) : null;
		}
		return stream;
	}

	private void goToTrack(int target, long now) {
		track = target;
		positionMs = 0;
		playingSince = now;
	}

	private void setTransportUri(String uri) throws ActionError {
		if (uri.startsWith("x-rincon:")) {
			ZonePlayer target = household.player(uri.substring("x-rincon:".length()));
			if (target == null || target == this) {
				throw new ActionError(402, "Invalid Args");
			}
			household.join(this, target);
			return;
		}
		Media media = null;
		if (uri.startsWith("x-rincon-queue:")) {
			if (!uri.equals("x-rincon-queue:" + uuid + "#0")) {
				throw new ActionError(402, "Invalid Args");
			}
		} else {
			media = household.find(uri);
			if (media == null) {
				throw new ActionError(716, "Resource not found");
			}
			media = media.copy();
		}
		// Playing something of its own takes a player out of its group.
		household.leave(this);
		transportUri = uri;
		stream = media;
		track = media == null && !queue.isEmpty() ? 1 : 0;
		transportState = "STOPPED";
		positionMs = 0;
	}

	/**
	 * A saved queue's URI enqueues its tracks, a track's or station's URI that one. Number 0 appends
	 * (or, with EnqueueAsNext, puts them after the current entry); n puts the first at number n.
	 */
	private void addToQueue(ActionInvocation inv) throws ActionError {
		String uri = in(inv, "EnqueuedURI");
		List<Media> added = new ArrayList<Media>();
		int saved = household.savedQueueNumber(uri, Household.SAVED_QUEUE_URI);
		if (saved >= 0) {
			for (Media media : household.savedQueues.get(saved).tracks) {
				added.add(media.copy());
			}
		} else if (household.find(uri) != null) {
			added.add(household.find(uri).copy());
		} else {
			throw new ActionError(716, "Resource not found");
		}
		int desired = number(in(inv, "DesiredFirstTrackNumberEnqueued"), 0, queue.size() + 1, 402, "Invalid Args");
		boolean asNext = "true".equals(in(inv, "EnqueueAsNext")) || "1".equals(in(inv, "EnqueueAsNext"));
		int position = desired > 0 ? desired - 1 : asNext && track > 0 ? track : queue.size();
		queue.addAll(position, added);
		if (unshuffled != null) {
			unshuffled.addAll(added);
		}
		if (track == 0) {
			track = queue.isEmpty() ? 0 : 1;
		} else if (track - 1 >= position) {
			track += added.size();
		}
		inv.setOutput("FirstTrackNumberEnqueued", "" + (position + 1));
		inv.setOutput("NumTracksAdded", "" + added.size());
		inv.setOutput("NewQueueLength", "" + queue.size());
	}

	/**
	 * Turning a shuffle mode on reorders the queue (as browsing Q:0 then shows it); turning it off
	 * restores the order. The current entry stays current.
	 */
	private void setPlayMode(String mode) throws ActionError {
		if (!PLAY_MODES.contains(mode)) {
			throw new ActionError(712, "Play mode not supported");
		}
		boolean shuffle = mode.startsWith("SHUFFLE");
		Media currentEntry = track > 0 ? queue.get(track - 1) : null;
		if (shuffle && unshuffled == null) {
			unshuffled = new ArrayList<Media>(queue);
			Collections.shuffle(queue, random);
		} else if (!shuffle && unshuffled != null) {
			queue = unshuffled;
			unshuffled = null;
		}
		if (currentEntry != null) {
			track = queue.indexOf(currentEntry) + 1;
		}
		playMode = mode;
	}

	/** ContentDirectory Browse of the queue "Q:0", the saved queues "SQ:n" and the radio stations "R:0/0". */
	private void browse(ActionInvocation inv) throws ActionError {
		String objectId = in(inv, "ObjectID");
		String container;
		List<Media> children;
		SavedQueue savedQueue = household.savedQueue(objectId);
		if ("Q:0".equals(objectId)) {
			container = Household.container(objectId, "Q:", "Queue", "object.container.playlistContainer", null);
			children = queue;
		} else if ("R:0/0".equals(objectId)) {
			container = Household.container(objectId, "R:0", "My Radio Stations", "object.container", null);
			children = household.stations;
		} else if (savedQueue != null) {
			container = Household.container(objectId, "SQ:", savedQueue.title, "object.container.playlistContainer",
					Household.SAVED_QUEUE_URI + objectId.substring("SQ:".length()));
			children = savedQueue.tracks;
		} else {
			throw new ActionError(701, "No such object");
		}
		String flag = in(inv, "BrowseFlag");
		if ("BrowseMetadata".equals(flag)) {
			inv.setOutput("Result", Household.didl(container));
			inv.setOutput("NumberReturned", "1");
			inv.setOutput("TotalMatches", "1");
		} else if ("BrowseDirectChildren".equals(flag)) {
			int start = number(in(inv, "StartingIndex"), 0, Integer.MAX_VALUE, 402, "Invalid Args");
			int count = number(in(inv, "RequestedCount"), 0, Integer.MAX_VALUE, 402, "Invalid Args");
			// A requested count of 0 asks for all.
			int end = count == 0 ? children.size() : (int) Math.min(children.size(), (long) start + count);
			StringBuilder items = new StringBuilder();
			for (int i = start; i < end; i++) {
				items.append(children.get(i).item(objectId + "/" + (i + 1), objectId));
			}
			inv.setOutput("Result", Household.didl(items.toString()));
			inv.setOutput("NumberReturned", "" + Math.max(0, end - start));
			inv.setOutput("TotalMatches", "" + children.size());
		} else {
			throw new ActionError(402, "Invalid Args");
		}
	}

	private static String in(ActionInvocation inv, String name) {
		ActionArgumentValue value = inv.getInput(name);
		return value == null || value.getValue() == null ? "" : value.getValue().toString();
	}

	private static int number(String value, int min, int max, int code, String description) throws ActionError {
		try {
			int n = Integer.parseInt(value.trim());
			if (n >= min && n <= max) {
				return n;
			}
		} catch (NumberFormatException e) {
			// answered below
		}
		throw new ActionError(code, description);
	}
}
