// Stand-in for the Drive Android API's query Filter (com.google.android.gms.drive.query.Filter):
// a condition on an item's Metadata, made by Filters.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public interface Filter {

	/**
	 * Whether the item with this metadata passes the filter.
	 */
	public boolean matches(Metadata metadata);
}
