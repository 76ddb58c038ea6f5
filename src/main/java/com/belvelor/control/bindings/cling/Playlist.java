/*
 * A playlist holding its tracks and raw child data alongside the inherited item fields.
 */
package com.belvelor.control.bindings.cling;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class Playlist extends PlayableObject {
	List<Track> tracks;
	String childrenData;
	
	/**
	 * Groups tracks into a TreeMap sorted by artist, each list keeping track order; null tracks
	 * give an empty map.
	 */
	Map<String, List<Track>> getTitlesByArtist() {
		Map<String, List<Track>> ret = new TreeMap<String, List<Track>>();
		
		// Order available titles by artist
		if (tracks != null) {
			for (Track title : tracks) {
				if (ret.containsKey(title.artist)) {
					ret.get(title.artist).add(title);
				} else {
					List<Track> newTitleList = new ArrayList<Track>();
					newTitleList.add(title);
					ret.put(title.artist, newTitleList);
				}
			}
		}
		
		return ret;
	}
	
}
