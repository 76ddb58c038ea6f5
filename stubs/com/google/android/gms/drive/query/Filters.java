// Stand-in for the Drive Android API's Filters (com.google.android.gms.drive.query.Filters): builds
// the Filter conditions of a Query.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public class Filters {

	private Filters() {
	}

	/**
	 * The field's value equals the given value.
	 */
	public static <T> Filter eq(final SearchableField<T> field, final T value) {
		return new Filter() {
			@Override
			public boolean matches(Metadata metadata) {
				T actual = field.valueOf(metadata);
				return actual == null ? value == null : actual.equals(value);
			}
		};
	}
}
