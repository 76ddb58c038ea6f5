/*
 * Wraps a bound Cling UPnP Android service and turns app commands into UPnP actions, mostly on the
 * device the device manager marks as current. Most methods build an argument map, hand it with a
 * service name to a new UPNPAction and return that action's CommandResult. Composite methods such
 * as searchMusicInLibrary, startPlaylist and startRadiostation chain these calls (clear queue,
 * enqueue, set transport URI, seek, play) and, in most chains, return the first failure. Group
 * topology is read from ZoneGroupState XML, and groups are changed by pointing member devices'
 * transport URIs at a coordinator. Every action is built with upnpService, which stays null until
 * startService has bound and onServiceConnected has run; registry events reach the registered
 * ClingUPNPListeners through BrowseRegistryListener.
 */
package com.belvelor.control.bindings.cling;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.belvelor.control.commands.CommandResult;
import com.belvelor.control.commands.CommandResult.CommandStatus;
import com.belvelor.control.upnplib.R;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.android.FixedAndroidLogHandler;
import org.fourthline.cling.model.message.header.UDADeviceTypeHeader;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.registry.DefaultRegistryListener;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.support.contentdirectory.DIDLParser;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;
import org.seamless.util.logging.LoggingUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Service for Cling UPNP. Handles the connection with the Cling libraries and acts as a translation and simplification layer.
 * It depends on the device manager for currently active devices.
 *
 */
public class ClingUPNPService {
	// Variables
	public final String TAG 					= "UPNPService";
	/**
	 * Supplies the current device that most actions target, and also device lookup by UUID, the
	 * device lists and the stored group list.
	 */
	private UPNPDeviceManager mDeviceManager 	= null;
	/**
	 * Cache of playlists and radio stations, filled by getPlaylists and getRadioStations and read
	 * by the search and start methods.
	 */
	private UPNPMusicLibrary mLibrary			= null;
	/**
	 * Only used to reach string resources for user-facing messages.
	 */
	private Application mApplication			= null;
	
	/**
	 * Set by startSearch while no service is bound; onServiceConnected clears it and runs the
	 * deferred search.
	 */
	boolean searchRequested					= false;
	
	// Constructor 
	public ClingUPNPService(Application app, UPNPDeviceManager deviceManager, UPNPMusicLibrary library) {
		mDeviceManager = deviceManager;
		mLibrary = library;
		mApplication = app;
	}
	
	/*
	 * If the given device is the coordinator of a group, the name of that group is returned. Otherwise null is returned.
	 */
	public String getCoordinatedGroup(String udn, List<GroupObject> allGroups) {
		// If this device is in list of coordinators return the group name
		for (GroupObject group : allGroups) {
			// equals is called on the group's coordinator, and groups built by
			// getGroupsFromZoneGroupData always have a non-null one. The first match wins, so if
			// two groups share a coordinator only the earlier name is returned.
			if (group.coordinator.equals(udn))
			{
				Log.d(TAG, "Device is coordinator of group " + group.name);
				return group.name;
			}
		}		
		return null;
	}
	
	public UPNPMusicLibrary getLibrary() {
		return mLibrary;
	}
	
	// Transport actions
	public CommandResult avTransportStop() {
		// Every AVTransport and RenderingControl call in this class uses InstanceID 0.
		Map<String, String> arguments = new TreeMap<String, String>();
		arguments.put("InstanceID", "0");
		// The device is read at call time, so a setCurrentDevice between two commands retargets
		// the later one.
		UPNPAction stopAction = new UPNPAction(upnpService, mDeviceManager.getCurrentDevice(), "upnp-org", "AVTransport");
		return stopAction.executeAVAction("Stop", arguments);			
	}
	
	public CommandResult avTransportPlay() {
		Map<String, String> arguments = new TreeMap<String, String>();
		arguments.put("InstanceID", "0");
		// A Speed of "1" is normal playback speed in the UPnP AVTransport Play action.
		arguments.put("Speed", "1");
		UPNPAction playAction = new UPNPAction(upnpService, mDeviceManager.getCurrentDevice(), "upnp-org", "AVTransport");
		CommandResult result = playAction.executeAVAction("Play", arguments);
		// Only an ERROR status gets the spoken play-failed text; otherwise the result is returned
		// as the action produced it.
		if (result.status == CommandStatus.ERROR)
			result.setSpeakableMessage(mApplication.getResources().getString(R.string.command_play_failed));
		return result;
	}
	
	public CommandResult avTransportPause() {
		Map<String, String> arguments = new TreeMap<String, String>();
		arguments.put("InstanceID", "0");
		UPNPAction pauseAction = new UPNPAction(upnpService, mDeviceManager.getCurrentDevice(), "upnp-org", "AVTransport");
		return pauseAction.executeAVAction("Pause", arguments);			
	}
	
	public CommandResult avSeekToTitle(int title) {
		Map<String, String> arguments = new TreeMap<String, String>();
		arguments.put("InstanceID", "0");
		// Seek by TRACK_NR is 1-based here: startPlaylist passes 1 for the first track and the
		// search code adds one to 0-based indexes. This request is built the same way as the one
		// in avSeekIndex.
		arguments.put("Unit", "TRACK_NR");
		arguments.put("Target", ""+title);
		UPNPAction seekAction = new UPNPAction(upnpService, mDeviceManager.getCurrentDevice(), "upnp-org", "AVTransport");
		return seekAction.executeAVAction("Seek", arguments);			
	}
	
	public enum PlayMode { 
		NORMAL,
		REPEAT_ALL,
		REPEAT_ONE,
		SHUFFLE_NOREPEAT,
		SHUFFLE,
		SHUFFLE_REPEAT_ONE,
		UNDEFINED
	};		
	
	/**
	 * Each constant is sent as the string of its own name. UNDEFINED matches no case, so value
	 * keeps its initial value.
	 */
	public CommandResult avSetPlayMode(PlayMode mode) {
		Map<String, String> arguments = new TreeMap<String, String>();
		arguments.put("InstanceID", "0");
		String value = "";
		switch(mode) {
		case NORMAL:
			value = "NORMAL";
			break;
		case REPEAT_ALL:
			value = "REPEAT_ALL";
			break;
		case REPEAT_ONE:
			value = "REPEAT_ONE";
			break;
		case SHUFFLE_NOREPEAT:
			value = "SHUFFLE_NOREPEAT";
			break;
		case SHUFFLE:
			value = "SHUFFLE";
			break;
		case SHUFFLE_REPEAT_ONE:
			value = "SHUFFLE_REPEAT_ONE";
			break;
		}
		arguments.put("NewPlayMode", value);
		UPNPAction setPlayModeAction = new UPNPAction(upnpService, mDeviceManager.getCurrentDevice(), "upnp-org", "AVTransport");
		return setPlayModeAction.executeAVAction("SetPlayMode", arguments);					
	}
	/**
	 * Maps the PlayMode output of GetTransportSettings back to the enum. A failed action, a
	 * missing key or an unrecognised string all yield UNDEFINED, so callers can treat UNDEFINED as
	 * unknown.
	 */
	public PlayMode avGetPlayMode() {
		PlayMode playMode = PlayMode.UNDEFINED;
		
		Map<String, String> arguments = new TreeMap<String, String>();
		arguments.put("InstanceID", "0");
		UPNPAction playMode_action = new UPNPAction(upnpService, mDeviceManager.getCurrentDevice(), "upnp-org", "AVTransport");
		CommandResult transportSettingsResult = playMode_action.executeAVAction("GetTransportSettings", arguments);
		if (transportSettingsResult.status != CommandStatus.SUCCESS) {
			Log.d(TAG, "GetTransportSettings failed.");
		}
		else {
			// getResult is read from the same action object that just executed, so it holds that
			// call's outputs.
			Map<String, Object> outputMap = playMode_action.getResult();
			if (outputMap == null || !outputMap.containsKey("PlayMode")) {
				Log.d(TAG, "GetPlayMode failed.");
			}
			else {
				// The concatenation turns any value into text, including null, which becomes
				// "null" and falls through to UNDEFINED.
				String value = outputMap.get("PlayMode") + "";
				if ("NORMAL".equals(value))
					playMode = PlayMode.NORMAL;
				else if ("REPEAT_ALL".equals(value))
					playMode = PlayMode.REPEAT_ALL;
				else if ("REPEAT_ONE".equals(value))
					playMode = PlayMode.REPEAT_ONE;
				else if ("SHUFFLE_NOREPEAT".equals(value))
					playMode = PlayMode.SHUFFLE_NOREPEAT;
				else if ("SHUFFLE".equals(value))
					playMode = PlayMode.SHUFFLE;
				else if ("SHUFFLE_REPEAT_ONE".equals(value))
					playMode = PlayMode.SHUFFLE_REPEAT_ONE;			
							
				Log.d(TAG, "playMode is " + playMode);
			}				
		}
		return playMode;
	}
	
	/**
	 * Passes 0 as the UPNPAction timeout; startRadiostation uses the three-argument overload with
	 * 10000 ms instead.
	 */
	public CommandResult avAddURIToQueue(String uri, String metaData) {
		return avAddURIToQueue(uri, metaData, 0);
	}
	
	/**
	 * Adds the given uri to the current queue. 
	 * @param uri Uri for playlist or track 
	 * @param metaData Meta data
	 * @param timeout After this time in milliseconds timer will trigger and this action fail.
	 * @return Result of command.
	 */
	public CommandResult avAddURIToQueue(String uri, String metaData, int timeout) {
		Map<String, String> arguments = new TreeMap<String, String>();
		arguments.put("InstanceID", "0");
		arguments.put("EnqueuedURI", uri);
		arguments.put("EnqueuedURIMetaData", metaData);
		arguments.put("DesiredFirstTrackNumberEnqueued", "0");
		arguments.put("EnqueueAsNext", "false");
		Log.d(TAG, "avAddURIToQueue uri : " + uri);
		Log.d(TAG, "avAddURIToQueue meta: " + metaData);
		UPNPAction addToQueue_action = new UPNPAction(upnpService, mDeviceManager.getCurrentDevice(), "upnp-org", "AVTransport", timeout);
		return addToQueue_action.executeAVAction("AddURIToQueue", arguments);				
	}
	
	/**
	 * Sets the Transport URI for the current device.
	 * @param uri URI for playlist or radiostation.
	 * @param metaData
	 * @return
	 */
	public CommandResult avSetAVTransportURI(String uri, String metaData) {
		return avSetAVTransportURI(mDeviceManager.getCurrentDevice(), uri, metaData);
	}
	
	/**
	 * Takes an explicit device so that group code can address devices other than the current one;
	 * avSetPartyMode and addToGroup send x-rincon URIs to member devices through it.
	 */
	public CommandResult avSetAVTransportURI(Device device, String uri, String metaData) {
		Map<String, String> arguments = new TreeMap<String, String>();
		arguments.put("InstanceID", "0");
		arguments.put("CurrentURI", uri);
		arguments.put("CurrentURIMetaData", metaData);
		Log.d(TAG, "avSetAVTransportURI uri : " + uri);
		Log.d(TAG, "avSetAVTransportURI meta: " + metaData);
		UPNPAction setAVTransport_action = new UPNPAction(upnpService, device, "upnp-org", "AVTransport");
		return setAVTransport_action.executeAVAction("SetAVTransportURI", arguments);				
	}
	
	public CommandResult avTransportNext() {
		Map<String, String> arguments = new TreeMap<String, String>();
		arguments.put("InstanceID", "0");
		UPNPAction nextAction = new UPNPAction(upnpService, mDeviceManager.getCurrentDevice(), "upnp-org", "AVTransport");
		return nextAction.executeAVAction("Next", arguments);			
	}
	
	public CommandResult avTransportPrevious() {
		Map<String, String> arguments = new TreeMap<String, String>();
		arguments.put("InstanceID", "0");
		UPNPAction previousAction = new UPNPAction(upnpService, mDeviceManager.getCurrentDevice(), "upnp-org", "AVTransport");
		return previousAction.executeAVAction("Previous", arguments);			
	}	

	/**
	 * Reads the current Track from GetPositionInfo and seeks relative to it. Example: at track 5,
	 * jumping 3 forward seeks 8, and 3 backward seeks 2. Forward jumps have no upper bound, so
	 * track 5 plus 100 seeks 105 and the device decides what happens.
	 */
	public CommandResult avTransportJumpNTitles(int jumpNTitles, boolean forward) {
		// Stays ERROR when the Track key is missing or the numbers are rejected; a failed
		// GetPositionInfo passes its own result through instead.
		CommandResult result = new CommandResult(CommandStatus.ERROR);
		
		Map<String, String> arguments 	= new TreeMap<String, String>();
		arguments.put("InstanceID", "0");
		UPNPAction getPositionInfo_action = new UPNPAction(upnpService, mDeviceManager.getCurrentDevice(), "upnp-org", "AVTransport");
		CommandResult positionResult 	= getPositionInfo_action.executeAVAction("GetPositionInfo", arguments);
		if (positionResult.status != CommandStatus.SUCCESS) {
			result = positionResult;
		}
		else if(!getPositionInfo_action.getResult().containsKey("Track")) {
			Log.d(TAG, "Did not find key Track");
		}
		else {
			int currentTrack = -1;
			try {
				// A Track value that is not a number leaves currentTrack at -1, which the guard
				// below rejects.
				currentTrack = Integer.valueOf(getPositionInfo_action.getResult().get("Track")+"");
			}
			catch(Exception e) {
				// ignore exception, default is no change.
			}
			
			// A track of 0 or less, or a jump count of 0 or less, sends no Seek and returns ERROR.
			if (currentTrack > 0 && jumpNTitles > 0) {
				if (forward == true) {
					// Jump forward
					int newPosition = currentTrack + jumpNTitles;
					Log.d(TAG, "Go forward. New position: " + newPosition);
					result = avSeekIndex(newPosition);
				}
				else {
					// Jump backward
					int newPosition = currentTrack - jumpNTitles;
					// A backward jump past the start is clamped to the first track, as track numbers
					// count from one.
					if (newPosition < 1) newPosition = 1;
					Log.d(TAG, "Go backward. New position: " + newPosition);
					result = avSeekIndex(newPosition);
				}
				
			}
			else {
				Log.d(TAG, "Number were invalid. Current track: " + currentTrack + " count: " + jumpNTitles);
			}
		}
		
		return result;
	}
	
	/**
	 * The action and its getResult map are local here, so the caller receives only the
	 * CommandResult; avTransportJumpNTitles runs its own GetPositionInfo to read Track.
	 */
	public CommandResult getPositionInfo() {
		Map<String, String> arguments = new TreeMap<String, String>();
		arguments.put("InstanceID", "0");
		UPNPAction getPositionInfo_action = new UPNPAction(upnpService, mDeviceManager.getCurrentDevice(), "upnp-org", "AVTransport");
		return getPositionInfo_action.executeAVAction("GetPositionInfo", arguments);			
	}
	
	/**
	 * Builds the same request as avSeekToTitle; target is the 1-based track number.
	 */
	public CommandResult avSeekIndex(int index) {
		Map<String, String> arguments = new TreeMap<String, String>();
		arguments.put("InstanceID", "0");
		arguments.put("Unit", "TRACK_NR");
		arguments.put("Target", ""+index);
		UPNPAction seekAction = new UPNPAction(upnpService, mDeviceManager.getCurrentDevice(), "upnp-org", "AVTransport");
		return seekAction.executeAVAction("Seek", arguments);			
	}
	
	/**
	 * The composite start and search methods call this first, so each one replaces the queue
	 * instead of appending to it.
	 */
	public CommandResult avRemoveAllTracksFromQueue() {
		Map<String, String> arguments = new TreeMap<String, String>();
		arguments.put("InstanceID", "0");
		UPNPAction deleteQueue_action = new UPNPAction(upnpService, mDeviceManager.getCurrentDevice(), "upnp-org", "AVTransport");
		return deleteQueue_action.executeAVAction("RemoveAllTracksFromQueue", arguments);			
	}
	
	// Rendering actions:
	public CommandResult louder() {
		Map<String, String> arguments = new TreeMap<String, String>();
		arguments.put("InstanceID", "0");
		arguments.put("Channel", "Master");
		UPNPAction getVolume_action = new UPNPAction(upnpService, mDeviceManager.getCurrentDevice(), "upnp-org", "RenderingControl");
		CommandResult result = getVolume_action.executeActionWithResult("GetVolume", arguments);
		if (result.status == CommandStatus.SUCCESS) {
			Map<String, Object> outputMap = getVolume_action.getResult();
			if (outputMap == null || !outputMap.containsKey("CurrentVolume")) {
				// Command Result can still indicate success when volume not present.
			}
			else {
				Log.d(TAG, "Get volume succeeded.");
				try {
					// outputMap.get returns an object which is parsed  to a string and from there to an integer.
					String strVolume = outputMap.get("CurrentVolume") + "";
					Log.d(TAG, "Volume is " + strVolume);
					Integer volume = Integer.valueOf(strVolume);
					// Reading and writing are two separate requests, so a volume change made on
					// the device between them is replaced by this value.
					volume  += 10;
					if (volume > 100) volume = 100;
				
					Map<String, String> setVolumeArguments = new TreeMap<String, String>();
					setVolumeArguments.put("InstanceID", "0");
					setVolumeArguments.put("Channel", "Master");
					setVolumeArguments.put("DesiredVolume", volume.toString());
					UPNPAction setVolume_action = new UPNPAction(upnpService, mDeviceManager.getCurrentDevice(), "upnp-org", "RenderingControl");
					result = setVolume_action.executeAVAction("SetVolume", setVolumeArguments);
				}
				catch(Exception e) { 
					// ignore exception. Command could not be parsed.
					Log.d(TAG, "Volume could not be parsed." );
				}
			}
		}
		return result;			
	}

	/**
	 * Mirror of louder: subtracts 10 with a floor of 0. Example: 5 becomes -5 and is raised to 0,
	 * and 60 becomes 50.
	 */
	public CommandResult moreQuiet() {
		Map<String, String> arguments = new TreeMap<String, String>();
		arguments.put("InstanceID", "0");
		arguments.put("Channel", "Master");
		UPNPAction getVolume_action = new UPNPAction(upnpService, mDeviceManager.getCurrentDevice(), "upnp-org", "RenderingControl");
		CommandResult result = getVolume_action.executeActionWithResult("GetVolume", arguments);
		if (result.status != CommandStatus.SUCCESS) {
			Log.d(TAG, "Get volume failed.");
		}
		else {
			
			Map<String, Object> outputMap = getVolume_action.getResult();
			if (outputMap == null || !outputMap.containsKey("CurrentVolume")) {
				// Command Result can still indicate success when volume not present.
			}
			else {
				Log.d(TAG, "Get volume succeeded.");
				try {
					// outputMap.get returns an object which is parsed  to a string and from there to an integer.
					String strVolume = outputMap.get("CurrentVolume") + "";
					Log.d(TAG, "Volume is " + strVolume);
					Integer volume = Integer.valueOf(strVolume);
					volume  -= 10;
					if (volume < 0) volume = 0;
				
					Map<String, String> setVolumeArguments = new TreeMap<String, String>();
					setVolumeArguments.put("InstanceID", "0");
					setVolumeArguments.put("Channel", "Master");
					setVolumeArguments.put("DesiredVolume", volume.toString());
					UPNPAction setVolume_action = new UPNPAction(upnpService, mDeviceManager.getCurrentDevice(), "upnp-org", "RenderingControl");
					result = setVolume_action.executeAVAction("SetVolume", setVolumeArguments);
				}
				catch(Exception e) { 
					// ignore exception. Command could not be parsed.
					Log.d(TAG, "Volume could not be parsed." );
				}
			}
		}
		return result;			
	}
	
	/**
	 * Passed to the library's browse. All matters here only in searchMusicInLibrary, where it
	 * makes a found radio station's name always spoken.
	 */
	public static enum SearchType {
		Artist,
		Album,
		Title,
		Genre,
		Radiostation,
		All
	}
	
	/*
	 * Searches for a titles using the given filter and type.
	 */
	public CommandResult searchMusicInLibrary(SearchType type, String query) {
		// Matches the query against the cached library and acts on the result type. A single track
		// already in the queue is seeked to. A single track from another playlist starts that
		// playlist and then seeks. Several tracks rebuild the queue, and a radio station is
		// started.
		Log.d(TAG, "Searching for " + query + " type: " + type.toString());
		
		// Get current playlist to update library on metadata.
		Playlist currentQueuedPlaylist = getPlaylistByObjectId("Q:0", "currentPlaylist", 0);
		UPNPMusicLibrary.extractFieldsFromMetadata(currentQueuedPlaylist);

		// Browse library
		UPNPMusicLibrary.SearchResult result 	= mLibrary.browse(type, query, currentQueuedPlaylist);
		List<Track> tracks 		= result.tracks;
		
		
		// Check result
		CommandResult commandResult = new CommandResult(CommandStatus.ERROR);
		String resultMessage = "";
		String speakableText = "";
		switch(result.status) {
		case NOT_FOUND:
			Log.d(TAG, "No tracks found with query " + query);
			// An empty library means no playlists were loaded, which gets its own message instead
			// of the query text.
			if (mLibrary.isEmpty()) {
				commandResult.setMessages(mApplication.getResources().getString(R.string.no_sonos_playlists));
			}
			else {
				commandResult.setMessages(mApplication.getResources().getString(R.string.command_browse_failed) + " " + query);
			}
			break;
		case FOUND:
			switch(result.type) {
			case Title:
			case Artist:
			case Album:
			case Genre:
				// found one that is in current Queue, just jump to that title.
				if (tracks.size() == 1 && result.isInCurrentQueue) {
					Log.d(TAG, "Found one track that is in current queue.");
					avSeekIndex(tracks.get(0).index+1);
					
					// The cast truncates: a similarity of 0.873 shows as 87, giving text such as
					// "query -> name 87%".
					resultMessage = query + " -> " + tracks.get(0).getFriendlyName() + " " + (int)(result.similarity* 100.0) + "%";
					speakableText = tracks.get(0).getFriendlyName();
				}
				// found one that is not in current queue, but pick it from a playlist.
				else if (tracks.size() == 1 && !result.isInCurrentQueue) {
					Log.d(TAG, "Found one track that is in other playlist.");
					Track track = tracks.get(0);
					// Clears the queue, loads the track's playlist and plays it from the first
					// title. On failure that result, with its own messages, is returned at once.
					commandResult = startPlaylist(track.playlist);
					if (commandResult.status != CommandStatus.SUCCESS) {
						return commandResult;
					}
					
					int index = track.index;
					// When Shuffle is on, index should be looked up again.
					PlayMode mode = avGetPlayMode();
					switch(mode) {
					case SHUFFLE_NOREPEAT:
					case SHUFFLE:
					case SHUFFLE_REPEAT_ONE:
						Log.d(TAG, "Shuffle is on, searching for new index");
						// When shuffle is on, the index should be found again, because the result will have changed.
						Playlist newQueuedPlaylist = getPlaylistByObjectId("Q:0", "currentPlaylist", 0);
						if (newQueuedPlaylist != null) {
							UPNPMusicLibrary.extractFieldsFromMetadata(newQueuedPlaylist);
							for(Track newtrack : newQueuedPlaylist.tracks) {
								// Matches by name only. The first match in the new queue wins, so
								// duplicate titles resolve to the earliest one; with no match the
								// old index is kept.
								if (newtrack.getName() != null && newtrack.getName().equals(track.getName()) ) {
									index = newtrack.index;
									Log.d(TAG, "Found new index " + (index + 1));
									break;
								}
							}
						}
						break;
					}
						
					// The seek result is ignored because the playlist is already playing; Play is
					// sent again below.
					avSeekIndex(index+1);
					
					resultMessage = query + " -> " + track.getFriendlyName() + " " + (int)(result.similarity* 100.0) + "%";
					speakableText = track.getFriendlyName();
				}
				else {
					// Rebuilds the queue from scratch: clear it, enqueue each track with its own
					// metadata, then point the transport at the queue. A failure returns at once,
					// leaving whatever was enqueued so far.
					if (tracks.size() > 0) {
						Log.d(TAG, "Found " + tracks.size() + " tracks.");
						// remove all tracks
						commandResult = avRemoveAllTracksFromQueue();
						if (commandResult.status != CommandStatus.SUCCESS) {
							Log.d(TAG, "RemoveAllTracks failed.");
							return commandResult;
						}
						// add all tracks to queue.
						for(Track track : tracks) {
							commandResult = avAddURIToQueue(track.uri, track.metaData);
							if (commandResult.status != CommandStatus.SUCCESS) {
								Log.d(TAG, "Add to queue failed.");
								return commandResult;
							}
						}

						// Sets the transport URI to this device's queue so the Play below plays
						// the rebuilt queue; a failure here is only logged.
						initializeQueue();
						
						// Only Artist sets a message; Album, Title and Genre leave both texts
						// empty.
						switch(result.type) {
						case Artist:
							resultMessage = tracks.get(0).artist;
							speakableText = tracks.get(0).artist;
							break;
						case Album:
							break;
						case Title:
							break;
						case Genre:						
							break;
						}
					}
					else {
						Log.d(TAG, "No tracks found.");
					}
				}	
				// Covers all three branches above; with no tracks Play is skipped and the ERROR
				// result is kept.
				if (tracks.size() > 0) {
					// just play
					commandResult = avTransportPlay();
					if (commandResult.status != CommandStatus.SUCCESS) {
						Log.d(TAG, "Play failed.");
						return commandResult;
					}
					// The flag is set on the Play result, which then receives the texts below if
					// it has no message yet.
					commandResult.alwaysSpeakMessage = true;
				}
				
				break;
			case Radiostation:
				// The station result is returned whether or not it succeeded; its messages are
				// only replaced when empty.
				commandResult = startRadiostation(result.radioStation); 
				// A station is always spoken only when the user searched everything, since in that
				// case the kind of result was not asked for.
				if (type == SearchType.All)
					commandResult.alwaysSpeakMessage = true;
				
				resultMessage = result.radioStation.getFriendlyName();
				speakableText = result.radioStation.getFriendlyName();
				break;
			}
		}
		// A message set by NOT_FOUND or by a failing action is kept; otherwise the found name is
		// used.
		if (commandResult.getMessage().isEmpty()) {
			commandResult.setMessages(resultMessage, speakableText);
		}
		return commandResult;
	}
	
	/**
	 * Browses a device library container for the query and plays it: the DIDL Result is read for a
	 * title and URI, then the queue is cleared, the URI enqueued with the whole Result as
	 * metadata, and Play sent. Unlike startPlaylist it neither sets the transport URI nor seeks.
	 * For Radiostation and All no ObjectID argument is added.
	 */
	public CommandResult searchMusic(SearchType type, String query) {
		Map<String, String> arguments = new TreeMap<String, String>();
		Log.d(TAG, "Searching for " + query + " type: " + type.toString());
		
		// The query follows the library container's id after a colon, e.g. "A:ARTIST:queen", which
		// lists that container's entries matching it.
		switch(type) {
		case Title:
			// Uri.encode percent-encodes the query, so "the who" is sent as "the%20who".
			arguments.put("ObjectID", "A:TRACKS:" + Uri.encode(query));
			break;
		case Album:
			arguments.put("ObjectID", "A:ALBUM:" + Uri.encode(query));
			break;
		case Artist:
			arguments.put("ObjectID", "A:ARTIST:" + Uri.encode(query));
			break;
		case Genre:
			arguments.put("ObjectID", "A:GENRE:" + Uri.encode(query));
			break;
		case Radiostation:
			break;			
		default:
			break;
		}

		arguments.put("BrowseFlag", "BrowseDirectChildren");
		arguments.put("Filter", "*");
		arguments.put("StartingIndex", "0");
		// Only the first ten children are requested, but a positive TotalMatches is what marks the
		// result as playable.
		arguments.put("RequestedCount", "10");
		arguments.put("SortCriteria", "*");
		
		UPNPAction browseAction = new UPNPAction(upnpService, mDeviceManager.getCurrentDevice(), "upnp-org", "ContentDirectory");
		CommandResult result = browseAction.executeActionWithResult("Browse", arguments);
		if (result.status == CommandStatus.SUCCESS) {
			Map<String, Object> outputMap = browseAction.getResult();
			if (outputMap != null && outputMap.containsKey("TotalMatches") && outputMap.containsKey("Result")) {
				boolean isValidPlaylist = false;
				// A missing value would be concatenated as "null", which fails the parse and
				// leaves isValidPlaylist false.
				String strTotalMatches = outputMap.get("TotalMatches") + "";
				try {
					int totalMatches = Integer.valueOf(strTotalMatches);
					if (totalMatches > 0) isValidPlaylist = true;
				}
				catch(Exception e) {
					// ignore exception, playlist is not valid.
				}
				if (isValidPlaylist) {
					Log.d(TAG, "Playing " + strTotalMatches + " titles");
					PlayableObject playlist 	= new PlayableObject();
					// The raw DIDL Result is parsed for the URI and also sent unchanged as the
					// enqueue metadata.
					playlist.metaData 			= outputMap.get("Result") + "";

					// The return value is ignored; if parsing fails or no container has a
					// resource, playlist.uri keeps whatever a new PlayableObject starts with.
					getTitleAndUriFromPlaylistMetaData(playlist);
					
					// remove all tracks
					result = avRemoveAllTracksFromQueue();
					if (result.status != CommandStatus.SUCCESS) {
						Log.d(TAG, "RemoveAllTracks failed.");
					}
					else {
						// add all tracks to queue.
						result = avAddURIToQueue(playlist.uri, playlist.metaData);
						if (result.status != CommandStatus.SUCCESS) {
							Log.d(TAG, "Add to queue failed.");
						}
						else {							
							// just play
							result = avTransportPlay();
							if (result.status != CommandStatus.SUCCESS) {
								Log.d(TAG, "Play failed.");
							}
						}
					}
				}
				else {
					Log.d(TAG, "Invalid playlist");
				}
				
			}				
		}
		
		return result;			
	}
	
	/**
	 * Gets all playlists from current device.
	 * @return returns map of all found devices.
	 */
	public TreeMap<String, String> getPlaylists() {
		TreeMap<String, String> results = new TreeMap<String, String>();
		
		// Playlists
		for(int id = 0; id < 15; id++) {
			String objectId = "SQ:" + id;
			
			Playlist playlist = getPlaylistByObjectId(objectId, "" + id, 0);
			if (playlist != null) {
				mLibrary.addPlaylist(playlist);
			}
		}
		
		// Add all playlists to result.
		Map<String, Playlist> playlists = mLibrary.getPlaylists();
		for (Entry<String, Playlist> entry : playlists.entrySet()) {
			results.put(entry.getValue().name, entry.getKey());
		}
		
		return results;
	}
	
	/**
	 * Two Browse steps on one object: BrowseMetadata checks that TotalMatches is positive and
	 * keeps the metadata, then BrowseDirectChildren with the same arguments and a 6000 ms timeout
	 * keeps the children data. Any failed step returns null; id is set only when both succeed.
	 */
	private Playlist getPlaylistByObjectId(String objectId, String id, int numberOfResults) {
		Log.d(TAG, "Checking for playlist with objectid: " + objectId);
		UPNPAction playlistAction;
		String totalMatches;
		Playlist playlist 			= new Playlist();
		boolean isValidPlaylist 	= false;
		Map<String, String> arguments = new TreeMap<String, String>();

		arguments.put("ObjectID", objectId);
		arguments.put("BrowseFlag", "BrowseMetadata");
		arguments.put("Filter", "*");
		arguments.put("StartingIndex", "0");
		// Every caller in this class passes 0.
		arguments.put("RequestedCount", ""+numberOfResults);
		arguments.put("SortCriteria", "*");
		playlistAction = new UPNPAction(upnpService, mDeviceManager.getCurrentDevice(), "upnp-org", "ContentDirectory");
		CommandResult result = new CommandResult(CommandStatus.ERROR);
		
		// Get number of items in playlist.
		result = playlistAction.executeActionWithResult("Browse", arguments);
		if (result.status != CommandStatus.SUCCESS) {
			playlist = null;
		}
		else {
			// Check if total matches is valid.
			Map<String, Object> outputMap = playlistAction.getResult();
			boolean foundResults = (outputMap != null && outputMap.containsKey("TotalMatches") && outputMap.containsKey("Result"));
			if (!foundResults) {
				playlist = null;
			}
			else {
				totalMatches = "" + outputMap.get("TotalMatches");
				try {
					int iTotalMatches = Integer.valueOf(totalMatches);
					// A TotalMatches of "0" or a value that is not a number leaves isValidPlaylist
					// false, and the method returns null.
					if (iTotalMatches > 0) isValidPlaylist = true;
				}
				catch(Exception e) {
					// ignore exception. This is not a playlist.
				}
				if (isValidPlaylist) {
					// Valid playlist
					playlist.metaData	= "" + outputMap.get("Result");
	
					// A new action is needed because each UPNPAction holds the outputs of its own
					// call; the argument map is reused with only BrowseFlag changed.
					playlistAction 		= new UPNPAction(upnpService, mDeviceManager.getCurrentDevice(), "upnp-org", "ContentDirectory", 6000);
					arguments.put("BrowseFlag", "BrowseDirectChildren");
					CommandResult childrenResult = playlistAction.executeActionWithResult("Browse", arguments);
					if (childrenResult.status != CommandStatus.SUCCESS) {
						Log.d(TAG, "Browse children failed.");
						playlist = null;
					}
					else {
						outputMap 			= playlistAction.getResult();
						playlist.id 		= id;
						// If the children response lacks Result, the concatenation stores the text
						// "null".
						playlist.childrenData = "" + outputMap.get("Result");
						Log.d(TAG, "Found playlist with objectid: " + objectId);
					}
				}
				else {
					playlist = null;
					Log.d(TAG, "Invalid playlist: " + objectId);
				}
			}
		}		
		return playlist;
	}
	
	/*
	 * This function tries to guess all groups from the given device.
	 */
	public List<GroupObject> getAllGroups(Device device) {
		// device must not be null, since its identity is read for this log before any request. The
		// method returns an empty list, never null, when anything fails.
		Log.d(TAG, "Get all groups. Current device: " + device.getIdentity().getUdn());
		List<GroupObject> groups = new ArrayList<GroupObject>();
		
		Map<String, String> arguments = new TreeMap<String, String>();

		// GetZoneGroupState takes no input arguments, so the map stays empty.
		UPNPAction zoneGroupAction = new UPNPAction(upnpService, device, "upnp-org", "ZoneGroupTopology");
		CommandResult result = new CommandResult(CommandStatus.ERROR);
		
		// Get the zone group state.
		result = zoneGroupAction.executeActionWithResult("GetZoneGroupState", arguments);
		if (result.status == CommandStatus.SUCCESS) {
			Map<String, Object> outputMap = zoneGroupAction.getResult();
			
			boolean foundResults = (outputMap != null && outputMap.containsKey("ZoneGroupState"));
			if (foundResults) {
				Log.d(TAG, "Found ZoneGroupState.");
				String xml = "" + outputMap.get("ZoneGroupState");
				getGroupsFromZoneGroupData(xml, groups);
			}
			else
				Log.d(TAG, "No ZoneGroupState data found. " + (outputMap != null ? outputMap.size() : 0));	
		}	
		return groups;
	}
	
	/**
	 * Adds one GroupObject per ZoneGroup that has a member whose UUID equals the group's
	 * Coordinator attribute; only members with both UUID and ZoneName count. Ids "0", "1", ... are
	 * given in order to added groups only. Example: if the second of three groups has no matching
	 * member, the first and third get ids 0 and 1. Any exception returns false, and groups added
	 * before it stay in the list.
	 */
	private boolean getGroupsFromZoneGroupData(String data, List objects) {
		boolean success 						= true;
		DIDLParser parser 						= new DIDLParser();
		// Parse using plain xml because library can not handle this data.
		try {
			// The DIDL result is only logged, but if this parse throws, the method stops before
			// the DOM parse and returns false.
			DIDLContent didl 					= parser.parse(data);
			Log.d(TAG, "DIDL group parse succeded. items: " + didl.getItems().size() + " containers: " + didl.getContainers().size() + " meta: " + didl.getDescMetadata());
			// go through original xml data to get item data.
			int counter=0;
			
			DocumentBuilderFactory dbf 			= DocumentBuilderFactory.newInstance();
			// Data comes from the network: no document type declarations or entity expansion.
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch(ParserConfigurationException e) {
				// feature not supported by this parser
			}
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db 					= dbf.newDocumentBuilder();
			InputSource is 						= new InputSource();
			is.setCharacterStream(new StringReader(data));

			Document doc 						= db.parse(is);
			// Only the first ZoneGroups element is read.
			NodeList nodes 						= doc.getElementsByTagName("ZoneGroups");
			if (nodes.getLength() > 0)
			{
				// Get "ZoneGroups"
				Element rootNode 	= (Element)nodes.item(0);
				// Get all "ZoneGroup" elements
				NodeList zonegroups = rootNode.getElementsByTagName("ZoneGroup");
				// Loop all groups
				for (int i = 0; i < zonegroups.getLength(); i++) {
					Element zonegroup 		= (Element)zonegroups.item(i);
					Log.d(TAG, "Zonegroup name: " + zonegroup.getTagName());
					// Coordinator uuid.
					String coordinator 		= zonegroup.getAttribute("Coordinator");
					// Initialize group object.
					GroupObject object 		= new GroupObject();
					
					// Get all "ZoneGroupMember" elements
					NodeList zonegroupmembers = zonegroup.getElementsByTagName("ZoneGroupMember");
					// Loop all members
					for (int j = 0; j < zonegroupmembers.getLength(); j++) {
						NamedNodeMap attributes 	= ((Element)zonegroupmembers.item(j)).getAttributes();
						// Create new member
						GroupMember member 			= new GroupMember();
						// add all properties
						for (int p = 0; p < attributes.getLength(); p++) {
							// Attribute names are compared case-sensitively, so only "UUID" and
							// "ZoneName" are taken.
							if ("UUID".equals( attributes.item(p).getNodeName())) {
								member.UUID 		= attributes.item(p).getTextContent();
								Log.d(TAG, "Member UUID: " + member.UUID);
							}
							else if ("ZoneName".equals( attributes.item(p).getNodeName())) {
								member.name 		= attributes.item(p).getTextContent();
							}
						}
						// Don't add empty zonegroup members.
						if (member.UUID != null && member.name != null) {
							// Add member to group.
							Log.d(TAG, "Found group member. UUID: " + member.UUID + " name: " + member.name);							
							object.members.add(member);
							// Test if this member is a coordinator for the group.
							if (coordinator != null && coordinator.equals(member.UUID)) {
								Log.d(TAG, "Found coordinating group member. Name: " + member.name);
								member.isCoordinator 	= true;
								object.coordinator = coordinator;
								object.UUID = member.UUID;
								object.name = member.name;
							}
						}
					}
						
					// Add group to resultset.
					if (object.UUID != null && object.name != null && object.coordinator != null) {
						Log.d(TAG, "Adding group. Coordinator: " + coordinator + " name: " + object.name);
						objects.add(object);
						// The id is set after the add on the same object, so the listed group gets
						// it too.
						object.id 			= ""+   counter;
						counter++;
					}
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			success 					= false;
		}
		return success;
	}
	
	/**
	 * Returns the device manager's result; on success every later action targets the new device.
	 */
	public boolean setGroup(String deviceId) {
		Log.d(TAG, "Set group: " + deviceId);
		return mDeviceManager.setCurrentDevice(deviceId);
	}	
	
	/**
	 * Browses up to ten children of R:0/0, stores each parsed station in the library and maps name
	 * to id. Ids are list positions, so every refresh hands out "0", "1", ... again; two stations
	 * with the same name keep only the later id in the returned map.
	 */
	public TreeMap<String, String> getRadioStations() {
		TreeMap<String, String> results = new TreeMap<String, String>();
		
		// Radiostations
		Map<String, String> arguments = new TreeMap<String, String>();
		arguments.put("ObjectID", "R:0/0");
		arguments.put("BrowseFlag", "BrowseDirectChildren");
		arguments.put("Filter", "*");
		arguments.put("StartingIndex", "0");
		arguments.put("RequestedCount", "10");
		arguments.put("SortCriteria", "*");
		
		UPNPAction browseAction = new UPNPAction(upnpService, mDeviceManager.getCurrentDevice(), "upnp-org", "ContentDirectory");
		CommandResult result = browseAction.executeActionWithResult("Browse", arguments);
		if (result.status == CommandStatus.SUCCESS) {
			Map<String, Object> outputMap = browseAction.getResult();
			if (outputMap != null && outputMap.containsKey("TotalMatches") && outputMap.containsKey("Result")) {
				boolean isValidPlaylist = false;
				String strTotalMatches = outputMap.get("TotalMatches") + "";
				try {
					int totalMatches = Integer.valueOf(strTotalMatches);
					if (totalMatches > 0) isValidPlaylist = true;
				}
				catch(Exception e) {
					// ignore exception, playlist is not valid.
				}
				if (isValidPlaylist) {
					List<PlayableObject> playables = new ArrayList<PlayableObject>();
					
					// The parse result is ignored; a failed parse just leaves playables empty.
					getUriFromStationlistChildrenData(outputMap.get("Result") + "", playables);
					
					// Add radiostations to library of found items
					for(PlayableObject playable : playables) {
						results.put(playable.name, playable.id);
						mLibrary.addRadioStation(playable.id, playable);
					}
				}				
			}				
		}
		
		return results;
	}

	/**
	 * Needs getPlaylists to have filled the library first; the id is the library key it returned.
	 */
	public CommandResult startPlaylist(String id) {
		CommandResult result = new CommandResult(CommandStatus.ERROR);

		// An unknown id sends nothing to the device and returns ERROR.
		if (mLibrary.hasPlaylist(id)) {
			Log.d(TAG, "Found playlist: " + id);
			PlayableObject playlist = mLibrary.getPlaylist(id);
			
			result = startPlaylist(playlist);
		}

		return result;
	}
	
	/**
	 * Chain of clear queue, enqueue the playlist URI, set transport URI to the queue, seek to
	 * title 1 and play. The first failing step is returned and the rest are skipped; a failing
	 * initializeQueue is only logged, so the seek and play still run.
	 */
	private CommandResult startPlaylist(PlayableObject playlist) {
		CommandResult result = new CommandResult(CommandStatus.ERROR);

		// clear queue.
		result = avRemoveAllTracksFromQueue();
		if (result.status != CommandStatus.SUCCESS) {
			Log.d(TAG, "avRemoveAllTracksFromQueue failed.");
		}
		else {
			// add playlist to queue
			String uri 		= playlist.uri;
			// Only the URI is enqueued, with empty metadata.
			String metaData = "";
			result = avAddURIToQueue(uri, metaData);
			if (result.status != CommandStatus.SUCCESS) {
				Log.d(TAG, "addURIToQueue failed.");
			}
			else {
				// Make sure that queue is set as AVTransportURI.
				initializeQueue();
				
				// Seek to first element
				result = avSeekToTitle(1);
				if (result.status != CommandStatus.SUCCESS) {
					Log.d(TAG, "Seek to title 0 failed.");
				}
				else {
					// Play the playlist
					result = avTransportPlay();
					if (result.status != CommandStatus.SUCCESS) {
						Log.d(TAG, "Play failed.");
					}	
				}					
			}						
		}			
	
		return result;		
	}
	
	// Sets the queue of the current device as its AVTransportURI.
	private void initializeQueue() {

		// Without a current device it returns without sending anything, and the caller is not
		// told.
		if (mDeviceManager.getCurrentDevice() == null )
			return;
			
		// Example: a UDN identifier string ID1 gives "x-rincon-queue:ID1#0".
		String uri = "x-rincon-queue:" + mDeviceManager.getCurrentDevice().getIdentity().getUdn().getIdentifierString() + "#0";

		Log.d(TAG, "SetTransportURI for " + uri);
		CommandResult commandResult = avSetAVTransportURI(uri, "");
		if (commandResult.status != CommandStatus.SUCCESS) {
			Log.d(TAG, "setAVTransportURI failed.");					
		}
	}

	/**
	 * Every station whose id matches is started, one after another, and only the last start's
	 * result is returned.
	 */
	public CommandResult startRadiostation(String id) {
		CommandResult result = new CommandResult(CommandStatus.ERROR);

		Map<String, PlayableObject> stationMapping = mLibrary.getRadioStations();
		// The library keys stations by name; the list hands over their ids. An unknown id sends
		// nothing to the device and returns ERROR.
		for (PlayableObject station : stationMapping.values()) {
			if (station.id.equals(id)) {
				Log.d(TAG, "Found playlist: " + id);
				result = startRadiostation(station);
			}
		}

		return result;
	}
	
	/**
	 * Same chain as startPlaylist, except that the enqueue uses a 10000 ms timeout.
	 */
	public CommandResult startRadiostation(PlayableObject station) {
		CommandResult result = new CommandResult(CommandStatus.ERROR);

		// clear queue.
		result = avRemoveAllTracksFromQueue();
		if (result.status != CommandStatus.SUCCESS) {
			Log.d(TAG, "avRemoveAllTracksFromQueue failed.");
		}
		else {
			// add playlist to queue
			String uri 		= station.uri;
			String metaData = "";

			result = avAddURIToQueue(uri, metaData, 10000);
			if (result.status != CommandStatus.SUCCESS) {
				Log.d(TAG, "addURIToQueue failed.");
			}
			else {
				// Make sure that queue is set as AVTransportURI.
				initializeQueue();

				// Seek to first element
				result = avSeekToTitle(1);
				if (result.status != CommandStatus.SUCCESS) {
					Log.d(TAG, "Seek to title 0 failed.");
				}
				else {
					// Play the playlist
					result = avTransportPlay();
					if (result.status != CommandStatus.SUCCESS) {
						Log.d(TAG, "Play failed.");
					}

				}					
			}						
		}			

		return result;
	}

	/**
	 * Refresh the groups of the current device.
	 */
	public void refreshGroups() {
		// getAllGroups reads the device's identity, so this needs a current device.
		mDeviceManager.setCurrentGroups(getAllGroups(mDeviceManager.getCurrentDevice()));
	}

	/**
	 * Addresses only the given device, which need not be the current one.
	 */
	public CommandResult avBecomeCoordinatorOfStandaloneGroup(Device device) {
		Map<String, String> arguments = new TreeMap<String, String>();
		arguments.put("InstanceID", "0");
		UPNPAction becomeCoordinatorAction = new UPNPAction(upnpService, device, "upnp-org", "AVTransport");
		return becomeCoordinatorAction.executeAVAction("BecomeCoordinatorOfStandaloneGroup", arguments);			
	}
	
	/*
	 * Turn party mode on or off.
	 */
	public CommandResult avSetPartyMode(boolean partyModeActive) {
		// On: every other known device gets the transport URI "x-rincon:" plus the current
		// device's UDN, so it follows the current device. Each result replaces the last, so an
		// earlier failure is hidden by a later success, and with no other devices SUCCESS is
		// returned. Off: every other device is made standalone, results are ignored and SUCCESS is
		// returned.
		CommandResult result = new CommandResult(CommandStatus.SUCCESS);
		Device currentDevice = mDeviceManager.getCurrentDevice();
		Map<String, DeviceDisplay> devices = mDeviceManager.getAllDevices();
		if (partyModeActive) {

			Log.d(TAG, "Partymodus on. Current devices: " + devices.size());
			// If partymode is on, the current device should be coordinator(master) of all devices.
			Device newMainDevice = currentDevice;
			for (Entry<String, DeviceDisplay> entry : devices.entrySet()) {
				DeviceDisplay device = entry.getValue();
				Device realDevice = device.getDevice();
				Log.d(TAG, "Checking device: " + realDevice.getIdentity().getUdn());
				// Compares references, so only the same Device instance as the current one is
				// skipped.
				if (realDevice == newMainDevice) continue;

				Log.d(TAG, "Changing coordinator from " + device.getName() + ":" + mDeviceManager.getUdnFromDevice(realDevice) + " to " + mDeviceManager.getUdnFromDevice(newMainDevice));
				result = avSetAVTransportURI(realDevice, "x-rincon:" + mDeviceManager.getUdnFromDevice(newMainDevice), "");
				if (result.status != CommandStatus.SUCCESS) {
					Log.d(TAG, "Change group avSetAvTransportURI failed.");
				}
			}
		}
		else {
			// Loop all devices and let them be their own master.
			for (Entry<String, DeviceDisplay> entry : devices.entrySet()) {
				DeviceDisplay device = entry.getValue();
				if (device.getDevice() == currentDevice) continue;
				
				avBecomeCoordinatorOfStandaloneGroup(device.getDevice());
			}
		}
		return result;		
	}
	

	/*
	 * Adds the other devices to the current device as new coordinator.
	 */
	public CommandResult addToGroup(GroupMember mainMember, List<GroupMember> allDevices) {
		CommandResult result = new CommandResult(CommandStatus.SUCCESS);
		
		// Skips mainMember by reference, silently skips members whose devices are not found, and
		// stops at the first failure. Members already moved before that stay moved; otherwise the
		// last result or the initial SUCCESS is returned.
		for(GroupMember member : allDevices) {
			// Skip current device, so keep default result.
			if (member == mainMember) continue;

			Device device = mDeviceManager.getDevice(member.UUID);
			// The main member is looked up again on every pass; if it is not found, every member
			// is skipped.
			Device mainMemberDevice = mDeviceManager.getDevice(mainMember.UUID);
			if (device == null || mainMemberDevice == null) {
				Log.d(TAG, "Device was not found: " + member.UUID + " main member: " + mainMember.UUID);
				// When device is not found, continue with next.
				continue;
			}

			Log.d(TAG, "Changing coordinator from " + mDeviceManager.getUdnFromDevice(device)+ " to " + mDeviceManager.getUdnFromDevice(mainMemberDevice));
			result = avSetAVTransportURI(device, "x-rincon:" + mDeviceManager.getUdnFromDevice(mainMemberDevice), "");
			if (result.status != CommandStatus.SUCCESS) {
				Log.d(TAG, "Change group avSetAvTransportURI failed.");
				// On error-> return error result.
				return result;
			}
		}		
		return result;
	}
	
	/*
	 * Returns the given devices to single player.
	 */
	public CommandResult removeFromGroup(GroupMember mainMember, List<GroupMember> devices) {
		CommandResult result = new CommandResult(CommandStatus.SUCCESS);
		
		// Like addToGroup: mainMember is skipped by reference, members whose devices are not found
		// are skipped, and the first failure is returned with earlier members already standalone.
		for(GroupMember member : devices) {
			// Skip current device, not to remove itself.
			if (member == mainMember) continue;

			Log.d(TAG, "Changing coordinator " + member.name + " to standalone. was before " + mainMember.name);
			Device device = mDeviceManager.getDevice(member.UUID);
			if (device == null) {
				Log.d(TAG, "Device was not found: " + member.UUID);
				// When device is not found, continue with next.
				continue;
			}
			
			result = avBecomeCoordinatorOfStandaloneGroup(device);
			if (result.status != CommandStatus.SUCCESS) {
				Log.d(TAG, "Remove from group avBecomeCoordinatorOfStandaloneGroup failed.");					
				// On error-> return error result.
				return result;
			}
		}		
		return result;
	}
	
	/**
	 * Reads only the first container: its title is used only if non-empty, and its URI comes from
	 * the last non-empty resource, since later ones overwrite earlier ones. Example: resources "",
	 * "u1", "u2" give "u2". Items are ignored, and a parse exception returns false.
	 */
	public boolean getTitleAndUriFromPlaylistMetaData(PlayableObject playlist) {
		boolean success = true;
		DIDLParser parser = new DIDLParser();
		
		try {
			DIDLContent didl = parser.parse(playlist.metaData);
			Log.d(TAG, "DIDL parse succeded. items: " + didl.getItems().size());
			if (didl.getContainers().size() > 0) {
				Container container = didl.getFirstContainer();
				String title = container.getTitle();
				if (title != null && !title.isEmpty()) {
					playlist.name = title;
				}
				for (Res resource : container.getResources()) {
					String uri =  resource.getValue();
					if (uri != null && !uri.isEmpty()) {
						playlist.uri = uri;
					}					
				}
			}
		}
		catch(Exception e) {
			success = false;
		}
		
		return success;
	}
	/**
	 * Containers are ignored; each item's first resource gives the URI, and the title is copied as
	 * is. On an exception, items added before it stay in the list and false is returned.
	 */
	public boolean getUriFromStationlistChildrenData(String data, List<PlayableObject> objects) {
		boolean success 						= true;
		DIDLParser parser 						= new DIDLParser();
		
		try {
			DIDLContent didl = parser.parse(data);
			Log.d(TAG, "DIDL parse succeded. items: " + didl.getItems().size());
			int counter=0;
			for (Item item : didl.getItems()) {
				PlayableObject object = new PlayableObject();
				object.name = item.getTitle();
				object.id = ""+counter;
				// A station with no resources gets an empty URI. Ids are list positions "0", "1",
				// ... in DIDL order, and getRadioStations lists stations under these ids.
				object.uri = item.getResources().size() > 0 ? item.getResources().get(0).getValue() : "";
				objects.add(object);
				counter++;
			}
		}
		catch(Exception e) {
			success = false;
		}
		
		return success;
	}
	
	
	// Cling related things
	/**
	 * Listener for Cling UPNPService events.
	 *
	 */
	public static interface ClingUPNPListener {
		/**
		 * Called from BrowseRegistryListener; a discovery failure is followed by deviceRemoved for
		 * the same device.
		 */
		public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception ex);
		
		public void deviceAdded(Device device);
		
		public void deviceRemoved(Device device);
	}
	
	// Registry callbacks iterate this list on the library's threads while screens add and remove
	// themselves.
	List<ClingUPNPListener> listeners = new CopyOnWriteArrayList<ClingUPNPListener>();
	
	public void addListener(ClingUPNPListener listener)
	{
		// equals is used for the check, so a listener already in the list is not added twice.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}
	
	public void removeListener(ClingUPNPListener listener)
	{
		// The list iterates a snapshot, so a removal during a notification does not stop the loop
		// already running.
		listeners.remove(listener);
	}
	
	// Upnp service
	private AndroidUpnpService upnpService;

	/**
	 * The immediate search asks only for ZonePlayer devices through a UDA device type header,
	 * while the deferred search in onServiceConnected sends an unfiltered search.
	 */
	public void startSearch() {
		Log.d("UPNP", "Start search");
		
		if (upnpService != null) {
	        UDADeviceType type = new UDADeviceType("ZonePlayer");
	        UDADeviceTypeHeader header = new UDADeviceTypeHeader(type);

	        upnpService.getControlPoint().search(header);        	
		}
		else {
			// When no service is active yet, make note of this search request.
			// Search will happen on service initiation.
			searchRequested		= true;
			Log.d(TAG, "Search: UPNP Service was null, mark for search");
		}
	}
	
	public void searchAgain() {
        // Does nothing while no service is bound; unlike startSearch it does not mark a search for
        // later.
        if (upnpService != null) {
	        upnpService.getRegistry().removeAllRemoteDevices();
	        startSearch();
        }

	}
	
	/**
	 * Checks if all stored coordinating devices are still available.
	 */
	public boolean checkStoredDevices() {
		// False when there is no current device, or when any coordinating entry or its device is
		// null; with a current device and an empty map it returns true.
		boolean success = true;
		
		Device currentDevice = mDeviceManager.getCurrentDevice();
		if (currentDevice != null) {
			Map<String, DeviceDisplay> devices = mDeviceManager.getCoordinatingDevices();
			for (Entry<String, DeviceDisplay> entry : devices.entrySet()) {
				DeviceDisplay displayDevice = entry.getValue();
				if (displayDevice == null) {
					success = false;
					break;
				}
				
				Device device = displayDevice.getDevice();
				if (device == null) {
					Log.d(TAG, "Device not found.");
					success = false;
					break;
				}				
			}
		}
		else {
			Log.d(TAG, "Current device was null, check stored devices failed.");
			success = false;
		}
		return success;
	}
	
	public void startService(Context c) {
		// Fix the logging integration between java.util.logging and Android internal logging.
		LoggingUtil.resetRootHandler(
		        new FixedAndroidLogHandler()
		);
		
		Log.d("UPNP", "Binding UPNP service");
		// Binding is asynchronous: upnpService is only set later in onServiceConnected, and
		// stopService must be called with a Context that can unbind this connection.
		c.bindService(
		            new Intent(c, AndroidUpnpServiceImpl.class),
		            serviceConnection,
		            Context.BIND_AUTO_CREATE
		);
	}
	
	public void stopService(Context c) {
		// The registry listener is removed before unbinding, so no more device callbacks arrive.
		// Android does not call onServiceDisconnected for an unbind, so upnpService keeps its
		// reference afterwards.
		if (upnpService != null)
			upnpService.getRegistry().removeListener(listener);
		
		c.unbindService(serviceConnection);
	}
	
	private ArrayAdapter<DeviceDisplay>	listAdapter;
	/**
	 * A single listener instance, added on connect and removed in stopService.
	 */
	BrowseRegistryListener listener = new BrowseRegistryListener();
	private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d("UPNP", "onServiceConnected");
            // The binder of AndroidUpnpServiceImpl implements AndroidUpnpService, which makes this
            // cast hold.
            upnpService = (AndroidUpnpService) service;

            // Getting ready for future device advertisements
            upnpService.getRegistry().addListener(listener);

            // Runs the search that startSearch could not send while unbound.
            if (searchRequested) {
            	searchRequested = false;
        		Log.d(TAG, "UPNP Service search, because requested before.");
            	upnpService.getControlPoint().search();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only called when the connection to the service is lost; actions built afterwards get
            // a null service.
            upnpService = null;
        }
    };
    
    // The registry listener for browsing.
    protected class BrowseRegistryListener extends DefaultRegistryListener {

    	/**
    	 * Discovery start is already passed on as an addition, so a listener can get deviceAdded
    	 * twice for one device: at discovery start and again when it is added.
    	 */
    	@Override
    	public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
    		deviceAdded(device);
    	}

    	@Override
    	public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, final Exception ex) {
    		// Listeners hear of the failure before the deviceRemoved callback for the same device.
    		for (ClingUPNPListener listener: listeners) {
    			listener.remoteDeviceDiscoveryFailed(registry, device, ex);
    		}
    		
    		deviceRemoved(device);
    	}

    	@Override
    	public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
    		deviceAdded(device);
    	}

    	@Override
    	public void remoteDeviceRemoved(Registry registry, final RemoteDevice device) {
    		deviceRemoved(device);
    	}

    	@Override
    	public void localDeviceAdded(Registry registry, LocalDevice device) {
    		deviceAdded(device);
    	}

    	@Override
    	public void localDeviceRemoved(Registry registry, LocalDevice device) {
    		deviceRemoved(device);
    	}

    	/**
    	 * Local and remote devices are both forwarded here without telling them apart.
    	 */
    	public void deviceAdded(final Device device) {
    		for (ClingUPNPListener listener: listeners) {
    			listener.deviceAdded(device);
    		}
    	}

    	public void deviceRemoved(final Device device) {
    		for (ClingUPNPListener listener: listeners) {
    			listener.deviceRemoved(device);
        	}		
    	}
    }
	
	/**
	 * Built by getGroupsFromZoneGroupData from UUID and ZoneName attributes; isCoordinator is true
	 * for the member matching the group's Coordinator, and id is not set there.
	 */
	public class GroupMember {
		public String UUID			= null;
		public String id			= null;
		public String name			= null;
		public boolean isCoordinator = false;
	}
	
	/**
	 * UUID and name are copied from the coordinating member, coordinator holds the Coordinator
	 * attribute, and id is the group's position among added groups.
	 */
	public class GroupObject {
		public String UUID			= null;
		public String name			= null;
		public String coordinator	= null;
		public String id			= null;
		public String metaData		= null;
		List<GroupMember>	members = new ArrayList<GroupMember>();
	}
	
}
