/*
 * Plain holder for a playable item's id, name, URI, metadata and artist.
 */
package com.belvelor.control.bindings.cling;

public class PlayableObject {
		public String id;
		public String name;
		public String uri;
		
		public String metaData;
		
		public String artist;
		
		public String getFriendlyName() {
			return name;
		}
	}
