/*
 * Lets SimilarityChecker match any item by its name and report its id.
 */
package com.belvelor.control.util;

public interface SearchableItem {
	public String getName();
	public String getId();
}
