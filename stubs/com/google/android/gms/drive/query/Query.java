// Stand-in for the Drive Android API's Query (com.google.android.gms.drive.query.Query): the
// filters a folder's children must all pass (DriveFolder.queryChildren).
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.List;

public class Query {

	private final List<Filter> filters;

	private Query(List<Filter> filters) {
		this.filters = filters;
	}

	/**
	 * Whether the item with this metadata passes every filter.
	 */
	public boolean matches(Metadata metadata) {
		for (Filter filter : filters) {
			if (!filter.matches(metadata)) {
				return false;
			}
		}
		return true;
	}

	public static class Builder {

		private final List<Filter> filters = new ArrayList<Filter>();

		public Builder addFilter(Filter filter) {
			filters.add(filter);
			return this;
		}

		public Query build() {
			return new Query(new ArrayList<Filter>(filters));
		}
	}
}
