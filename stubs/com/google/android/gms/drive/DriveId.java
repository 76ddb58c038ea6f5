// Stand-in for the Drive Android API's DriveId (com.google.android.gms.drive.DriveId): the id of
// an item in the local folder store (DriveStore).
package com.google.android.gms.drive;

public class DriveId {

	final String id;

	DriveId(String id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return "DriveId:" + id;
	}
}
