// Stand-in for the Drive Android API's DriveFile (com.google.android.gms.drive.DriveFile): a file
// of the local folder store (DriveStore) that opens for reading or for writing.
package com.google.android.gms.drive;

import android.os.ParcelFileDescriptor;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.io.File;
import java.io.IOException;

public class DriveFile {

	public static final int MODE_READ_ONLY = ParcelFileDescriptor.MODE_READ_ONLY;
	public static final int MODE_WRITE_ONLY = ParcelFileDescriptor.MODE_WRITE_ONLY;

	public interface DownloadProgressListener {
		public void onProgress(long bytesDownloaded, long bytesExpected);
	}

	private final DriveId driveId;

	DriveFile(DriveId driveId) {
		this.driveId = driveId;
	}

	/**
	 * Read-only contents read the file's bytes (reported to the listener as one download);
	 * write-only contents start empty and replace the bytes on commit.
	 */
	public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, DownloadProgressListener listener) {
		try {
			DriveStore store = new DriveStore(client);
			File content = store.content(driveId.id);
			if (mode == MODE_WRITE_ONLY) {
				return DriveApi.contentsResult(DriveStore.success(), new DriveContents(driveId, store.newTempFile(), mode));
			}
			if (listener != null) {
				listener.onProgress(content.length(), content.length());
			}
			return DriveApi.contentsResult(DriveStore.success(), new DriveContents(driveId, content, mode));
		} catch (IOException e) {
			return DriveApi.contentsResult(DriveStore.failure(e), null);
		}
	}
}
