/*
 * A searchable playlist entry with album, genre, owning playlist and an index starting at -1.
 */
package com.belvelor.control.bindings.cling;

import com.belvelor.control.util.SearchableItem;

public class Track extends PlayableObject implements SearchableItem {
	Playlist playlist;
	int index = -1;
	String album;
	String genre;
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getId() {
		return id;
	}
	
	@Override
	public String getFriendlyName() {
		String result = ""; 
		// Artist "A" and name "Intro" give "A - Intro"; an empty artist gives just "Intro".
		if (!artist.isEmpty()) {
			result += artist + " - ";
		}
		
		result += name;
		
		return result;
	}
}
