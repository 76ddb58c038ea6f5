// Stand-in for the Drive Android API's DriveContents (com.google.android.gms.drive.DriveContents):
// the bytes of a file of the local folder store (DriveStore). Read-only contents are the stored
// file itself; contents opened for writing are a scratch file that commit copies into the store.
package com.google.android.gms.drive;

import android.os.ParcelFileDescriptor;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class DriveContents {

	// null for new contents that are not yet a file
	private final DriveId driveId;
	final File file;
	private final int mode;

	DriveContents(DriveId driveId, File file, int mode) {
		this.driveId = driveId;
		this.file = file;
		this.mode = mode;
	}

	public InputStream getInputStream() {
		try {
			return new FileInputStream(file);
		} catch (FileNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public ParcelFileDescriptor getParcelFileDescriptor() {
		try {
			return ParcelFileDescriptor.open(file, mode == DriveFile.MODE_READ_ONLY
					? ParcelFileDescriptor.MODE_READ_ONLY : ParcelFileDescriptor.MODE_READ_WRITE);
		} catch (FileNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Stores the written bytes (and the metadata changes, may be null) in the file.
	 */
	public PendingResult<Status> commit(GoogleApiClient client, MetadataChangeSet changes) {
		if (driveId == null || mode == DriveFile.MODE_READ_ONLY) {
			return PendingResults.immediatePendingResult(DriveStore.failure(new IllegalStateException("Contents cannot be committed")));
		}
		try {
			new DriveStore(client).commit(driveId.id, file, changes);
			discard();
			return PendingResults.immediatePendingResult(DriveStore.success());
		} catch (IOException e) {
			return PendingResults.immediatePendingResult(DriveStore.failure(e));
		}
	}

	// drops the scratch file once its bytes are in the store
	void discard() {
		file.delete();
	}
}
