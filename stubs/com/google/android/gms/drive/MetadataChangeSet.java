// Stand-in for the Drive Android API's MetadataChangeSet (com.google.android.gms.drive.MetadataChangeSet):
// the metadata to give an item created or committed in the local folder store.
package com.google.android.gms.drive;

public class MetadataChangeSet {

	final String title;

	private MetadataChangeSet(String title) {
		this.title = title;
	}

	public static class Builder {

		private String title = null;

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public MetadataChangeSet build() {
			return new MetadataChangeSet(title);
		}
	}
}
