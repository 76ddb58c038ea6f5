// Stand-in for the Drive Android API's MetadataBuffer (com.google.android.gms.drive.MetadataBuffer):
// the Metadata a listing or query of the local folder store found.
package com.google.android.gms.drive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MetadataBuffer implements Iterable<Metadata> {

	private final List<Metadata> items;

	MetadataBuffer(List<Metadata> items) {
		this.items = new ArrayList<Metadata>(items);
	}

	public int getCount() {
		return items.size();
	}

	public Metadata get(int index) {
		return items.get(index);
	}

	@Override
	public Iterator<Metadata> iterator() {
		return items.iterator();
	}
}
