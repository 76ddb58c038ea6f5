package com.belvelor.control.customer;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belvelor.control.IContext;

/**
 * 
 *         This is a display message for communicating urgent stuff to the customer.
 */
public abstract class Note {
	
	/** The text. */
	private int mTextId;
	
	/** The preference key name. (indicator for shown preferencs) */
	private String mPrefKeyName;
	
	/** The name of this notification. For identification. */
	private String mName;
	
	/** The context. */
	protected IContext mContext;
	
	/**
	 * Instantiates a new note.
	 *
	 * @param context the context
	 * @param name the name (for identification)
	 * @param textId the text id
	 */
	public Note(IContext context, String name, int textId) {
		mContext = context;
		mTextId = textId;
		mName = name;
		// For "mute_note" the key is "pref_key_note_ + mute_note_shown", with " + " inside it;
		// stored counts are only found under this exact text.
		mPrefKeyName = "pref_key_note_ + " + mName + "_shown";
	}
	
	/**
	 * Gets the text of the note.
	 *
	 * @return the text
	 */
	public String getText() {
		return mContext.getApp().getResources().getString(mTextId);
	}
	
	/**
	 * No of shows.
	 *
	 * @return the int
	 */
	public int noOfShows(){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext.getApp().getBaseContext());
		// Zero when the note has never been dismissed.
		return settings.getInt(mPrefKeyName, 0);
	}
	
	/**
	 * On click.
	 */
	public void onClick() {
		// By default a click counts as a dismissal.
		dismissed();
	}
	
	/**
	 * Dismissed.
	 */
	public void dismissed() {
		// update number of times shown
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext.getApp().getBaseContext());
		// Read, add one and write back; commit() writes synchronously.
		int noOfShows = settings.getInt(mPrefKeyName, 0) + 1;
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(mPrefKeyName, noOfShows);
    	editor.commit();
	}
	
	/**
	 * Checks If this note is relevant.
	 *
	 * @return true, if is relevant
	 */
	public abstract boolean isRelevant();
}
