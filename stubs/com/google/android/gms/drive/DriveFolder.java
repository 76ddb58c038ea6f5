// Stand-in for the Drive Android API's DriveFolder (com.google.android.gms.drive.DriveFolder): a
// folder of the local folder store (DriveStore) whose children can be listed, queried and created.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.IOException;
import java.util.ArrayList;

public class DriveFolder {

	public interface DriveFileResult extends Result {
		public DriveFile getDriveFile();
	}

	public interface DriveFolderResult extends Result {
		public DriveFolder getDriveFolder();
	}

	private final DriveId driveId;

	DriveFolder(DriveId driveId) {
		this.driveId = driveId;
	}

	public DriveId getDriveId() {
		return driveId;
	}

	public PendingResult<DriveApi.MetadataBufferResult> listChildren(GoogleApiClient client) {
		return queryChildren(client, null);
	}

	/**
	 * The children matching the query; a null query matches all.
	 */
	public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient client, Query query) {
		Status status;
		MetadataBuffer buffer;
		try {
			buffer = new MetadataBuffer(new DriveStore(client).children(driveId.id, query));
			status = DriveStore.success();
		} catch (IOException e) {
			buffer = new MetadataBuffer(new ArrayList<Metadata>());
			status = DriveStore.failure(e);
		}
		final Status resultStatus = status;
		final MetadataBuffer resultBuffer = buffer;
		DriveApi.MetadataBufferResult result = new DriveApi.MetadataBufferResult() {
			@Override
			public Status getStatus() {
				return resultStatus;
			}

			@Override
			public MetadataBuffer getMetadataBuffer() {
				return resultBuffer;
			}
		};
		return PendingResults.immediatePendingResult(result);
	}

	/**
	 * Creates a file with the given contents (from DriveApi.newDriveContents), which are used up.
	 */
	public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changes, DriveContents contents) {
		Status status;
		DriveFile file = null;
		try {
			String id = new DriveStore(client).create(driveId.id, changes, false, contents != null ? contents.file : null);
			if (contents != null) {
				contents.discard();
			}
			file = new DriveFile(new DriveId(id));
			status = DriveStore.success();
		} catch (IOException e) {
			status = DriveStore.failure(e);
		}
		final Status resultStatus = status;
		final DriveFile resultFile = file;
		DriveFileResult result = new DriveFileResult() {
			@Override
			public Status getStatus() {
				return resultStatus;
			}

			@Override
			public DriveFile getDriveFile() {
				return resultFile;
			}
		};
		return PendingResults.immediatePendingResult(result);
	}

	public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changes) {
		Status status;
		DriveFolder folder = null;
		try {
			String id = new DriveStore(client).create(driveId.id, changes, true, null);
			folder = new DriveFolder(new DriveId(id));
			status = DriveStore.success();
		} catch (IOException e) {
			status = DriveStore.failure(e);
		}
		final Status resultStatus = status;
		final DriveFolder resultFolder = folder;
		DriveFolderResult result = new DriveFolderResult() {
			@Override
			public Status getStatus() {
				return resultStatus;
			}

			@Override
			public DriveFolder getDriveFolder() {
				return resultFolder;
			}
		};
		return PendingResults.immediatePendingResult(result);
	}
}
