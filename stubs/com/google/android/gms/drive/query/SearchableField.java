// Stand-in for the Drive Android API's SearchableField (com.google.android.gms.drive.query.SearchableField):
// the Metadata fields a Filter can test.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public abstract class SearchableField<T> {

	public static final SearchableField<String> TITLE = new SearchableField<String>() {
		@Override
		String valueOf(Metadata metadata) {
			return metadata.getTitle();
		}
	};

	public static final SearchableField<Boolean> TRASHED = new SearchableField<Boolean>() {
		@Override
		Boolean valueOf(Metadata metadata) {
			return Boolean.valueOf(metadata.isTrashed());
		}
	};

	private SearchableField() {
	}

	abstract T valueOf(Metadata metadata);
}
