package com.belvelor.control.bindings.cling;

import android.util.Log;

import com.belvelor.control.bindings.cling.ClingUPNPService.SearchType;
import com.belvelor.control.util.SimilarityChecker;
import com.belvelor.control.util.SimilarityResult;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.fourthline.cling.support.contentdirectory.DIDLParser;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Holds the stored playlists by id, an index of their tracks by artist and the radio stations, and
 * answers search queries by similarity against them.
 */
public class UPNPMusicLibrary {
	static public String TAG = "MusicLibrary";
	// Higher value = better matching
	/** Minimum similarity a search result needs to be used. */
	public static final double MIN_MATCHING_DISTANCE = 0.60;
	/** Similarity of a title in the current queue above which the search ends early. */
	public static final double MIN_MATCHING_DISTANCE_TO_END_SEARCH = 0.80;

	/** List of all playlists, id as key */
	Map<String, Playlist> mPlaylists = new TreeMap<String, Playlist>();
	/**
	 * Keys are lowercased creators or "Unknown artist". A playlist id added again has the tracks of
	 * its earlier listing replaced by its current ones.
	 */
	Map<String, List<Track>> mTitlesByArtist = new TreeMap<String, List<Track>>();
	/**
	 * Keyed by the station's name; searchRadioStation matches queries against these keys.
	 */
	Map<String, PlayableObject> mRadioStationMapping = new TreeMap<String, PlayableObject>();

	public boolean hasPlaylist(String id) {
		return mPlaylists.containsKey(id);
	}
	public PlayableObject getPlaylist(String id) {
		return mPlaylists.get(id);
	}

	/**
	 * Only playlists count; a library with radio stations but no playlists is still empty.
	 */
	public boolean isEmpty() { return mPlaylists.size() == 0; }

	/**
	 * Parses the playlist first and stores it only if parsing succeeds and the id is non-empty. A
	 * stored playlist with the same id is replaced. Returns true only when stored.
	 */
	public boolean addPlaylist(Playlist playlist) {
		boolean success = false;
		Log.d(TAG,"Trying to add playlist "+playlist.id);
		// A true return means parsing failed.
		if( extractFieldsFromMetadata(playlist)) {
			Log.d(TAG,"Could not extract fields from metadata.");
		} else {
			if(playlist.id != null && !playlist.id.isEmpty()) {
				// Add titles by artist, the earlier listing's ones out first (the playlists are listed
				// again and again, and may have changed)
				if( mPlaylists.containsKey(playlist.id) && mPlaylists.get(playlist.id).tracks != null) {
					for (Track track : mPlaylists.get(playlist.id).tracks) {
						mTitlesByArtist.get(track.artist).remove(track);
					}
				}
				if( playlist.tracks != null) {
					for (Track track : playlist.tracks) {
						if( mTitlesByArtist.containsKey(track.artist)) {
							mTitlesByArtist.get(track.artist).add(track);
						} else {
							List<Track> trackList = new ArrayList<Track>();
							trackList.add(track);
							mTitlesByArtist.put(track.artist,trackList);
						}

					}
				}
				mPlaylists.put(playlist.id, playlist);
				Log.d(TAG,"Adding playlist "+playlist.id+" size now: "+mPlaylists.size());
				success = true;
			} else {
				Log.d(TAG,"Could not add playlist.");
			}
		}
		return success;
	}

	/** Fills name, uri and tracks of the playlist from its DIDL data.
	 *
	 * @return true if parsing failed
	 */
	public static boolean extractFieldsFromMetadata(Playlist playlist) {
		DIDLParser parser = new DIDLParser();
		boolean hadError = false;
		try{
			// If metaData has no container, name and uri keep their previous values. A null or
			// malformed value ends up in the catch and counts as an error.
			DIDLContent content = parser.parse(playlist.metaData);
			Log.d(TAG,"DIDL parse succeded. items: "+content.getItems().size()+" containers: "+content.getContainers().size());
			if(content.getContainers().size() > 0) {
				Container container = content.getFirstContainer();
				Log.d(TAG,"DIDL playlist container. items: "+container.getItems().size());
				String title = container.getTitle();
				if(title != null && !title.isEmpty()) {
					playlist.name = title;
				}
				// When several res entries are present, the last non-empty one wins.
				for( Res res : container.getResources()) {
					String uri = res.getValue();
					if(uri != null && !uri.isEmpty()) {
						playlist.uri = uri;
					}
				}
			}
			// Try to parse children for each item to parse metadata and get first res uri
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// Rejects any DOCTYPE, so entity declarations are never processed. Parsers without
				// this feature go on without it.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
				// Feature not supported by this parser
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(playlist.childrenData));
			// childrenData is parsed twice: as DOM to copy each raw item element, and with
			// DIDLParser for typed fields. Both are paired by position, so they must list items in
			// the same order.
			Document doc = builder.parse(is);
			// Find all item elements
			NodeList nl = doc.getElementsByTagName("item");

			DIDLContent childrenContent = parser.parse(playlist.childrenData);
			Log.d(TAG,"DIDL parse children succeded. items: "+childrenContent.getItems().size()+" containers: "+childrenContent.getContainers().size());
			List<Track> tracks = new ArrayList<Track>();
			// Pair each item element with the corresponding parsed DIDL item
			for(int i=0;i<nl.getLength() && i < childrenContent.getItems().size();i++) {
				Element itemElement = (Element) nl.item(i);
				Item item = childrenContent.getItems().get(i);

				Track track = new Track();
				if(item.getTitle() != null) {
					// Lowercased because browse lowercases the query. The fallback strings keep
					// their capitals.
					track.name = item.getTitle().toLowerCase();
				} else {
					track.name = "Unknown title";
				}
				if(item.getCreator() != null) {
					track.artist = item.getCreator().toLowerCase();
				} else {
					track.artist = "Unknown artist";
				}
				NodeList albums = itemElement.getElementsByTagName("upnp:album");
				track.album = albums.getLength() > 0 ? albums.item(0).getTextContent().toLowerCase() : "Unknown album";
				NodeList genres = itemElement.getElementsByTagName("upnp:genre");
				track.genre = genres.getLength() > 0 ? genres.item(0).getTextContent().toLowerCase() : "Unknown genre";
				// Serialize the item element without XML declaration
				String childXmlContentData = "";
				try {
					DOMSource domSource = new DOMSource(itemElement);
					StringWriter writer = new StringWriter();
					StreamResult result = new StreamResult(writer);
					TransformerFactory tf = TransformerFactory.newInstance();
					Transformer transformer = tf.newTransformer();
					transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
					transformer.transform(domSource, result);
					childXmlContentData = writer.toString();
				} catch (TransformerException ex) {}

				// Wraps the single item in a DIDL-Lite root with the usual namespaces, so each
				// track carries standalone metadata.
				track.metaData = "<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:r=\"urn:schemas-rinconnetworks-com:metadata-1-0/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">" +
									childXmlContentData+
									"</DIDL-Lite>";
				for( Res res : item.getResources()) {
					String uri = res.getValue();
					if(uri != null && !uri.isEmpty()) {
						track.uri = uri;
					}
				}
				track.playlist = playlist;
				// Position among the item elements, counting skipped ones. For example, if item 1
				// of 0..2 has no uri, tracks holds indices 0 and 2.
				track.index = i;
				if( track.uri != null && ! track.uri.isEmpty()) {
					tracks.add(track);
				}
			}
			// Only reached when everything parsed. On an exception, name and uri may already be
			// updated while tracks keeps its old value.
			playlist.tracks = tracks;
			Log.d(TAG,"Found playlist + "+playlist.name+". Adding "+playlist.tracks.size()+" Tracks to playlist "+playlist.id);
		} catch(Exception ex) {
			Log.d(TAG,"Exception during playlist parsing: "+ex.getMessage());
			ex.printStackTrace();
			hadError = true;
		}
		return hadError;
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map<String, Playlist> getPlaylists() {
		return mPlaylists;
	}

	// Start of search section
	enum SearchResultStatus {
		NOT_FOUND,
		FOUND
	};

	/**
	 * tracks may be empty. radioStation is set only by the station search. similarity is
	 * meaningful only when FOUND.
	 */
	class SearchResult {
		public PlayableObject radioStation;
		List<Track> tracks;
		boolean isInCurrentQueue = false;
		// By which parameter we searched
		SearchType type;
		SearchResultStatus status = SearchResultStatus.NOT_FOUND;
		double similarity;
	}

	/** Searches for the given query term in all tracks of all stored playlists
	 *
	 * @param type Type of search to do
	 * @param query The search query string
	 * @param currentQueuedPlaylist The currently queued playlist (searched first)
	 */
	public SearchResult browse(SearchType type, String query, Playlist currentQueuedPlaylist) {
		SearchResult result = new SearchResult();

		// A null query throws here.
		query = query.toLowerCase();
		Log.d(TAG,"Browsing in "+mPlaylists.size()+" playlists.");

		// TODO If there is a search result anywhere want to continue the search anyway
		// Between results with similarity 0.7 and 1.0 we may be able to decide what was meant.
		switch(type) {
			case Title:
				result = searchTitle(query,currentQueuedPlaylist);
				break;
			case Artist:
				result = searchArtist(query,currentQueuedPlaylist);
				break;
			case Album:
			case Genre:
				result = searchAlbumOrGenre(type, query);
				break;
			// A Radiostation search returns an empty NOT_FOUND result; stations are only searched
			// under All.
			case Radiostation:
				break;
			// Order is title, artist, station. A later result replaces the current one only when
			// strictly more similar.
			case All:
				// First full search, better hits than partial artist, radiostation search
				SearchResult titleSearchResult = searchTitle(query,currentQueuedPlaylist);
				if(titleSearchResult.status == SearchResultStatus.FOUND) {
					Log.d(TAG,"Search for title found result. Similarity: "+titleSearchResult.similarity);
					result = titleSearchResult;
					// Titles are only returned above 0.60, so a title between 0.60 and 0.70 can
					// still lose to a better artist or station.
					if(titleSearchResult.similarity > 0.7) {
						Log.d(TAG,"Found very good title match. Using that. Similarity: "+titleSearchResult.similarity);
						break;
					}
				}

				// Then artist search
				SearchResult artistSearchResult = searchArtist(query,currentQueuedPlaylist);
				if(artistSearchResult.status == SearchResultStatus.FOUND) {
					Log.d(TAG,"Search for artist found result. Similarity: "+artistSearchResult.similarity);

					// Whatever has higher similarity wins; the title result is kept if equal
					if((result == null || result.status == SearchResultStatus.NOT_FOUND) || artistSearchResult.similarity > result.similarity) {
						Log.d(TAG,"Artist search result was better than title search. Similarity: "+artistSearchResult.similarity);
						result = artistSearchResult;
					}
				}


				// Then radiostation search
				SearchResult radioStationResult = searchRadioStation(query,currentQueuedPlaylist);
				if(radioStationResult.status == SearchResultStatus.FOUND) {
					Log.d(TAG,"Search for radio station found result. Similarity: "+radioStationResult.similarity);
					// TODO This currently does not incorporate two matching searches as one individual result
					if((result == null || result.status == SearchResultStatus.NOT_FOUND) || radioStationResult.similarity > result.similarity) {
						Log.d(TAG,"Radiostation search result was better than the others. Similarity: "+radioStationResult.similarity);
						result = radioStationResult;
					}
				}

				break;
		}
		return result;
	}

	/**
	 * The current queue is checked first; a match above 0.80 ends the search there. Otherwise its
	 * best match wins only if it is strictly better than the best over all stored playlists and
	 * above 0.60. Ties go to the other playlists.
	 */
	private SearchResult searchTitle(String query, Playlist currentQueuedPlaylist) {
		SearchResult result = new SearchResult();

		SimilarityChecker simCurrentPlaylist = new SimilarityChecker(query);
		List<Track> list = new ArrayList<Track>();
		boolean foundNearEndResult = false;

		// Search the current queued playlist first
		SimilarityResult res = null;
		if(currentQueuedPlaylist != null && currentQueuedPlaylist.tracks != null) {
			Log.d(TAG,"Checking for title "+query+" in "+currentQueuedPlaylist.tracks.size()+" entries in current queued playlist");
			simCurrentPlaylist.checkList(currentQueuedPlaylist.tracks);
			res = simCurrentPlaylist.getBestResult();
			if( res != null && res.distance > MIN_MATCHING_DISTANCE_TO_END_SEARCH) {
				Log.d(TAG,"Found best result: "+res.key);
				Track track = (Track) res.object;
				result.isInCurrentQueue = true;
				result.similarity = res.distance;
				result.status = SearchResultStatus.FOUND;
				result.type = SearchType.Title;
				// The index comes from the checker result, not from parsing.
				track.index = res.index;
				list.add(track);

				foundNearEndResult = true;
			}
		} else {
			Log.d(TAG,"Current playlist tracks were null.");
		}

		if(! foundNearEndResult ){
			SimilarityChecker simOtherPlaylists = new SimilarityChecker(query);
			// Check in all other playlists and tracks
			for(Map.Entry<String, Playlist> entry : mPlaylists.entrySet()) {
				Playlist playlist = entry.getValue();
				simOtherPlaylists.checkList(playlist.tracks);
			}
			SimilarityResult other_res = simOtherPlaylists.getBestResult();
			if( res != null && (other_res == null  || res.distance > other_res.distance) && res.distance > MIN_MATCHING_DISTANCE) {
				Log.d(TAG,"Using best result from current playlist: "+res.key);
				Track track = (Track) res.object;
				result.isInCurrentQueue = true;
				result.similarity = res.distance;
				result.status = SearchResultStatus.FOUND;
				result.type = SearchType.Title;
				track.index = res.index;
				list.add(track);
			} else if ( other_res != null && other_res.distance > MIN_MATCHING_DISTANCE) {
				Log.d(TAG,"Found best result: "+other_res.key);
				Track track = (Track) other_res.object;
				result.isInCurrentQueue = false;
				result.similarity = other_res.distance;
				result.status = SearchResultStatus.FOUND;
				result.type = SearchType.Title;
				track.index = other_res.index;
				list.add(track);
			}
		}
		result.tracks = list;
		return result;
	}

	/**
	 * Uses the current playlist's artist unless the best artist across the library is strictly
	 * more similar, so here ties favour the current playlist. A current-playlist hit yields one
	 * track; a library hit yields all of that artist's tracks.
	 */
	private SearchResult searchArtist(String query, Playlist currentQueuedPlaylist) {
		SearchResult result = new SearchResult();

		SimilarityChecker check = new SimilarityChecker(query);
		List<Track> list = new ArrayList<Track>();

		Log.d(TAG,"Searching for artist: "+query);
		Map<String, List<Track>> currentPlaylistMap = null;

		SimilarityResult currentPlaylistRes = null;
		if(currentQueuedPlaylist != null && currentQueuedPlaylist.tracks != null) {
			currentPlaylistMap = currentQueuedPlaylist.getTitlesByArtist();
			if(currentPlaylistMap != null) {
				check.checkList(currentPlaylistMap.keySet());
				currentPlaylistRes = check.getBestResult();
			}
		}


		// Then look at the artists of all playlists
		check.checkList(mTitlesByArtist.keySet());
		SimilarityResult res = check.getBestResult();

		boolean useOtherResult = false;



		if(res != null && currentPlaylistRes != null && (res.distance > currentPlaylistRes.distance)) {
			Log.d(TAG,"Best artist from other playlists was better, skipping current.");
			useOtherResult =  true;
		}

		boolean hadResult = false;
		if(currentPlaylistRes != null && currentPlaylistMap != null && ! useOtherResult && (currentPlaylistRes.distance > MIN_MATCHING_DISTANCE)) {
			Log.d(TAG,"Found best artist result in current playlist: "+currentPlaylistRes.key);
			List<Track> title_list = currentPlaylistMap.get(currentPlaylistRes.key);
			if(title_list != null) {
				// Only one search result for artist
				// TODO This might be a problem because we don't know which of the multiple songs are best
				Track track = title_list.get(0);
				result.isInCurrentQueue = true;
				result.similarity = currentPlaylistRes.distance;
				result.status = SearchResultStatus.FOUND;
				// Reported as a title result, although it was found by artist.
				result.type = SearchType.Title;

				list.add(track);
				hadResult = true;
			}
		}

		if(! hadResult && res != null && res.distance > MIN_MATCHING_DISTANCE) {
			Log.d(TAG,"Found best artist result: "+res.key);
			List<Track> title_list = mTitlesByArtist.get(res.key);
			if(title_list != null) {
				list.addAll(title_list);
				result.similarity = res.distance;
				result.status = SearchResultStatus.FOUND;
				result.type = SearchType.Artist;
			}
		}
		result.tracks = list;


		return result;
	}

	/**
	 * Picks the album or genre of the stored playlists that is most similar to the query and
	 * yields all of its tracks.
	 */
	private SearchResult searchAlbumOrGenre(SearchType type, String query) {
		SearchResult result = new SearchResult();
		Map<String, List<Track>> tracksByValue = new TreeMap<String, List<Track>>();
		for (Playlist playlist : mPlaylists.values()) {
			if (playlist.tracks != null) {
				for (Track track : playlist.tracks) {
					String value = type == SearchType.Album ? track.album : track.genre;
					if (!tracksByValue.containsKey(value)) {
						tracksByValue.put(value, new ArrayList<Track>());
					}
					tracksByValue.get(value).add(track);
				}
			}
		}

		Log.d(TAG,"Searching for "+type+": "+query);
		SimilarityChecker check = new SimilarityChecker(query);
		check.checkList(tracksByValue.keySet());
		SimilarityResult res = check.getBestResult();
		List<Track> list = new ArrayList<Track>();
		if(res != null && res.distance > MIN_MATCHING_DISTANCE) {
			Log.d(TAG,"Found best "+type+" result: "+res.key);
			list.addAll(tracksByValue.get(res.key));
			result.similarity = res.distance;
			result.status = SearchResultStatus.FOUND;
			result.type = type;
		}
		result.tracks = list;
		return result;
	}

	/**
	 * Never fills tracks; a hit is returned in radioStation.
	 */
	private SearchResult searchRadioStation(String query, Playlist currentQueuedPlaylist) {
		SearchResult result = new SearchResult();

		SimilarityChecker check = new SimilarityChecker(query);
		List<Track> list = new ArrayList<Track>();

		Log.d(TAG,"Searching for radiostation: "+query);
		check.checkList(mRadioStationMapping.keySet());
		SimilarityResult res = check.getBestResult();
		if(res != null && res.distance > MIN_MATCHING_DISTANCE) {
			Log.d(TAG,"Found best radio station: "+res.key);
			if(mRadioStationMapping.containsKey(res.key)) {
				result.radioStation = mRadioStationMapping.get(res.key);
				result.similarity = res.distance;
				result.status = SearchResultStatus.FOUND;
				result.type = SearchType.Radiostation;
			}
		}
		result.tracks = list;
		return result;
	}

	/**
	 * Keyed by object.name; the id argument is not used.
	 */
	public void addRadioStation(String id, PlayableObject object) { mRadioStationMapping.put(object.name,object); }
	public Map<String, PlayableObject> getRadioStations() { return mRadioStationMapping; }
}
