package com.belvelor.control.customer;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 *
 * This class manages the different kind of notes that can be presented to a partner
 *         in the main page.
 */
public class NoteManager {
	
	/** The maximum number of times, a note will be maximal shown. */
	public static final int MAX_SHOWS_OF_NOTE = 2;

	/**
	 * Insertion order decides priority in getRelevantNote.
	 */
	private List<Note> mNotes = new ArrayList<Note>();
	
	/**
	 * Adds the note to the note list.
	 *
	 * @param n the n
	 */
	public void addNote(Note n) {
		mNotes.add(n);
	}
	
	/**
	 * Gets the first note for display.
	 *
	 * @return the relevant note
	 */
	public Note getRelevantNote() { 
		// Returns the first note, in insertion order, that is relevant and was shown fewer than 2
		// times. Returns null when no note qualifies or the list is empty.
		for (Note n : mNotes) {
			if (n.isRelevant() && n.noOfShows() < MAX_SHOWS_OF_NOTE) {
				return n;
			}
		}
		return null;
	}
}
