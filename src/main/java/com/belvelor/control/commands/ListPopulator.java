/*
 * Supplies the entries a list command matches, as a sorted name-to-value map, plus parameters,
 * prefix, empty-list prompt and change notification.
 */
package com.belvelor.control.commands;

import android.util.Pair;

import java.util.TreeMap;

public interface ListPopulator {
	TreeMap<String, String> populateList();
	Pair<String, String> createParams(String searchString);
	String getControlItem();
	String getNoEntriesPrompt();
	void addChangeListener(ListChangeListener listener);
}
