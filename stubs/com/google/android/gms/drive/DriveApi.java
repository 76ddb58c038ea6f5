// Stand-in for the Drive Android API's DriveApi (com.google.android.gms.drive.DriveApi), reached
// as Drive.DriveApi: sync, root folder, folder/file handles and new contents, answered from the
// local folder store (DriveStore). Results come as already completed PendingResults.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;

public class DriveApi {

	public interface MetadataBufferResult extends Result {
		public MetadataBuffer getMetadataBuffer();
	}

	public interface DriveContentsResult extends Result {
		public DriveContents getDriveContents();
	}

	DriveApi() {
	}

	/**
	 * The local store is the storage itself, so syncing only makes sure it is there.
	 */
	public PendingResult<Status> requestSync(GoogleApiClient client) {
		try {
			new DriveStore(client);
			return PendingResults.immediatePendingResult(DriveStore.success());
		} catch (IOException e) {
			return PendingResults.immediatePendingResult(DriveStore.failure(e));
		}
	}

	public DriveFolder getRootFolder(GoogleApiClient client) {
		return new DriveFolder(new DriveId(DriveStore.ROOT_ID));
	}

	public DriveFolder getFolder(GoogleApiClient client, DriveId id) {
		return new DriveFolder(id);
	}

	public DriveFile getFile(GoogleApiClient client, DriveId id) {
		return new DriveFile(id);
	}

	/**
	 * Empty contents, to be filled and handed to DriveFolder.createFile.
	 */
	public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
		try {
			File file = new DriveStore(client).newTempFile();
			return contentsResult(DriveStore.success(), new DriveContents(null, file, DriveFile.MODE_WRITE_ONLY));
		} catch (IOException e) {
			return contentsResult(DriveStore.failure(e), null);
		}
	}

	static PendingResult<DriveContentsResult> contentsResult(final Status status, final DriveContents contents) {
		DriveContentsResult result = new DriveContentsResult() {
			@Override
			public Status getStatus() {
				return status;
			}

			@Override
			public DriveContents getDriveContents() {
				return contents;
			}
		};
		return PendingResults.immediatePendingResult(result);
	}
}
