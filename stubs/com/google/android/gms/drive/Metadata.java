// Stand-in for the Drive Android API's Metadata (com.google.android.gms.drive.Metadata): the
// title, kind and trash state of an item in the local folder store (DriveStore).
package com.google.android.gms.drive;

public class Metadata {

	private final DriveId driveId;
	private final String title;
	private final boolean folder;
	private final boolean trashed;

	Metadata(DriveId driveId, String title, boolean folder, boolean trashed) {
		this.driveId = driveId;
		this.title = title;
		this.folder = folder;
		this.trashed = trashed;
	}

	public DriveId getDriveId() {
		return driveId;
	}

	public String getTitle() {
		return title;
	}

	public boolean isFolder() {
		return folder;
	}

	public boolean isTrashed() {
		return trashed;
	}
}
