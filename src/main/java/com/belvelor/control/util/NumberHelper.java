/*
 * Turns spoken or typed text into a list index, from either a digit run or a localized number word
 * loaded from string resources. The constructor fills the word sets through init, and
 * getIndexFromText reads digits first, then lets any matched word override them.
 */
package com.belvelor.control.util;

import android.app.Application;

import com.belvelor.control.commonlib.R;
import com.belvelor.control.speech.KeyWord;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * NumberHelper is a helper class which reads an index from a text string.
 */
public class NumberHelper {
	Application mApplication = null;
	/**
	 * There is one synonym set per supported number. There are no sets for seven, eight or nine,
	 * so those words give no index unless written as digits.
	 */
	public KeyWord ONE_STRINGS = new KeyWord();
	public KeyWord TWO_STRINGS = new KeyWord();
	public KeyWord THREE_STRINGS = new KeyWord();
	public KeyWord FOUR_STRINGS = new KeyWord();
	public KeyWord FIVE_STRINGS = new KeyWord();
	public KeyWord SIX_STRINGS = new KeyWord();
	public KeyWord TEN_STRINGS = new KeyWord();
	
	public NumberHelper(Application application) {
		mApplication = application;
		init();
	}

	public void init() {
		ONE_STRINGS.addSynonym(mApplication.getResources().getString(
				R.string.sc_numbers_one));
		TWO_STRINGS.addSynonym(mApplication.getResources().getString(
				R.string.sc_numbers_two));
		TWO_STRINGS.addSynonym(mApplication.getResources().getString(
				R.string.sc_numbers_two_syn1));
		TWO_STRINGS.addSynonym(mApplication.getResources().getString(
				R.string.sc_numbers_two_syn2));
		THREE_STRINGS.addSynonym(mApplication.getResources().getString(
				R.string.sc_numbers_three));
		FOUR_STRINGS.addSynonym(mApplication.getResources().getString(
				R.string.sc_numbers_four));
		FIVE_STRINGS.addSynonym(mApplication.getResources().getString(
				R.string.sc_numbers_five));
		SIX_STRINGS.addSynonym(mApplication.getResources().getString(
				R.string.sc_numbers_six));
		TEN_STRINGS.addSynonym(mApplication.getResources().getString(
				R.string.sc_numbers_ten));
	}

	public int getIndexFromText(String text, boolean zeroBased) {
		int index = -1;
		Pattern pattern = Pattern.compile("[0-9]+", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(text);
		// Only the first digit run counts. For example, "light 3 and 4" gives 3, or 2 when
		// zero-based. A run too large for an int makes Integer.valueOf throw
		// NumberFormatException.
		if (matcher.find()) {
			index = Integer.valueOf(matcher.group()) - (zeroBased ? 1 : 0);
			// Zero-based "0" would give -1, so it is clamped to 0 and not mistaken for the
			// not-found value.
			if (index < 0) {
				index = 0;
			}
			System.out.println("Found number: " + index);
		}

		// Words are tried in this order and the first match wins, replacing any digit result. If
		// nothing matches at all, -1 is returned.
		if (ONE_STRINGS.matchedInText(text)) {
			index = zeroBased ? 0 : 1;
		} else if (TWO_STRINGS.matchedInText(text)) {
			index = zeroBased ? 1 : 2;
		} else if (THREE_STRINGS.matchedInText(text)) {
			index = zeroBased ? 2 : 3;
		} else if (FOUR_STRINGS.matchedInText(text)) {
			index = zeroBased ? 3 : 4;
		} else if (FIVE_STRINGS.matchedInText(text)) {
			index = zeroBased ? 4 : 5;
		} else if (SIX_STRINGS.matchedInText(text)) {
			index = zeroBased ? 5 : 6;
		} else if (TEN_STRINGS.matchedInText(text)) {
			index = zeroBased ? 9 : 10;
		}

		return index;
	}
}
