/*
 * Copies app configuration between Google Drive and local storage through a connected
 * GoogleApiClient of the Play services Drive API. prepareFolders starts a worker thread that
 * requests a sync and finds or creates the "Talk2HUEConfig" folder under the Drive root, with
 * "default" inside it. It then uploads the local default configuration items into "default" as new
 * files. Last, it downloads the files of every other non-trashed child folder into a private local
 * "configurations" directory. Every Drive call blocks on await, so the static helpers must run off
 * the main thread, and all progress goes to the ProgressListener.
 */
package com.belvelor.control.maintenance.googledrive;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.belvelor.control.Context;
import com.belvelor.control.maintenance.ConfigurationManager;
import com.belvelor.control.maintenance.StreamHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GoogleDriveTasks {
	
	/**
	 * Both callbacks are invoked on the worker thread started by prepareFolders, not on the UI
	 * thread, so implementations must post to the UI themselves.
	 */
	public static interface ProgressListener {
		public void onIntermediateMessage(String message);
		public void onFinished(List<String> value);
	}
	
	/**
	 * Tag
	 */
	public static final String TAG = "GoogleDriveTasks";

	/**
	 * Create default folder and write default config into it,
	 * then copy all other config folders from google drive to local.
	 * Reports progress to the listener.
	 * @param client
	 * @param listener
	 */
	public static void prepareFolders(final GoogleApiClient client, final ProgressListener listener) {
		// All awaits below block, so the whole run happens on this new thread; prepareFolders
		// itself returns at once after t.start().
		Thread t = new Thread(new Runnable()  {
		    @Override
		    public void run() {
						try {
							listener.onIntermediateMessage("Starting synchronization.");
							// The sync status is not inspected; the run goes on whether or not the
							// sync succeeded.
							Drive.DriveApi.requestSync(client).await();
							Log.d(TAG, "Google drive synced.");
							List<String> result = new ArrayList<String>();
							DriveFolder driveRoot = Drive.DriveApi.getRootFolder(client);
							// In this branch and in the other missing-folder and failed-query
							// branches below, only an intermediate message is sent and onFinished
							// is never called.
							if(driveRoot == null) {
								 Log.d(this.getClass().getSimpleName(), "Root folder was null." );
								 listener.onIntermediateMessage("Root folder could not be accessed.");
							} else {
								// getOrCreateFolder yields null when the query or creation fails,
								// or when the first title match is a file rather than a folder.
								DriveFolder appFolder  = getOrCreateFolder(client, driveRoot, "Talk2HUEConfig");
								if(appFolder == null) {
									 Log.d(this.getClass().getSimpleName(), "Talk2HUEConfig folder not found." );
									 listener.onIntermediateMessage("Talk2HUEConfig folder could not be found or created.");
								} else {
									Log.d(TAG, "Folder drive id: " + appFolder.getDriveId() );

									listener.onIntermediateMessage("GoogleDrive Folder: drive.google.com -> Talk2HUEConfig");
									listener.onIntermediateMessage("Help see http://help.example/config_doc.html");
									String defaultConfig = "default";
								
									DriveFolder defaultFolder = getOrCreateFolder(client, appFolder, defaultConfig);
		
									if(defaultFolder == null) {
										 Log.d(this.getClass().getSimpleName(), "Configurations folder not found." );
										 listener.onIntermediateMessage("Configurations folder could not be found or created.");
									} else {									
										// A null query lists all children of appFolder, including
										// files and the "default" folder itself; the loop at 376
										// filters those out.
										DriveApi.MetadataBufferResult	children = appFolder.queryChildren(client, null).await();
										if(!children.getStatus().isSuccess()) {
											Log.d(TAG,"Had list children error." );
											listener.onIntermediateMessage("Configurations folder could not be queried.");
										} else {
											// Folder for configuration default has been found, write the config into it.
											// Write configuration into default folder.
											writeConfigurationToFolder(client, defaultFolder, defaultConfig);
											listener.onIntermediateMessage("Created folder " + defaultConfig + ".");
											// Copy all folders except default to local.
											File rootFolder = Context.getStaticContext().getApp().getDir("configurations", Context.getStaticContext().getApp().MODE_PRIVATE);
											Log.d(TAG, rootFolder.getAbsolutePath() + " : " + Context.getStaticContext().getApp().getFilesDir().getAbsolutePath() );
											Log.d(TAG, "Found " + children.getMetadataBuffer().getCount() + " child folder in config.");
											Iterator<Metadata> cIter = children.getMetadataBuffer().iterator();
											boolean foundAnyFolder = false;
											while(cIter.hasNext()) {
												Metadata folder = cIter.next();
												Log.d(TAG, "Found folder: " + folder.getTitle());
												// Example: children "default", "notes.txt" and a
												// trashed folder "old" are all skipped; only live
												// folders with another title are copied.
												if(!folder.isFolder() || folder.isTrashed() || folder.getTitle().equals(defaultConfig)) {
													Log.d(TAG, "Skipping folder: " + folder.getTitle());
													continue;
												} else {
													foundAnyFolder = true;
													listener.onIntermediateMessage("Found Folder: " + folder.getTitle());
													String folderResult = folder.getTitle() + ": ";
													// A failing folder, also one with an I/O error, is
													// reported and the loop continues.
													boolean res = false;
													// An IOException from the path checks or the file
													// copy leaves res false, so that folder is reported
													// as "Fail." and the loop moves on to the next one.
													try {
														res = copyFolderFromDriveToLocal(rootFolder,folder);
													} catch (IOException e) {
														e.printStackTrace();
													}
													if(!res) {
														folderResult += "Fail.";													
													} else {
														folderResult += "Ok";
													}
													listener.onIntermediateMessage("Folder " + folderResult);
												}
											} // end while
											if(!foundAnyFolder) {
												listener.onIntermediateMessage("No folders found, please add a new one copied from default.");
											}
											listener.onIntermediateMessage("Synchronization done.");
											// result is never filled, so onFinished receives an
											// empty list here just as it does in the exception
											// path.
											listener.onFinished(result);
										}
									}
								}
							}
						} catch (Exception e) {
							// Any other exception ends the run; the listener is told so.
							e.printStackTrace();
							// Any exception escaping the steps above, including runtime ones from
							// the Drive calls, ends the run here with an empty result.
							listener.onIntermediateMessage("Synchronization failed.");
							listener.onFinished(new ArrayList<String>());
						}
						
				}

		/**
		 * Copy a folder from google drive into local configs folder.
		 * 
		 * @param rootFolder
		 * @param folder
		 * @return
		 * @throws IOException 
		 */
		private boolean copyFolderFromDriveToLocal(File rootFolder, Metadata folder) throws IOException {
			// Declared inside the anonymous Runnable, so it uses the captured client; it returns
			// true only when the folder lists at least two children and every one is downloaded.
			DriveId id = folder.getDriveId();
			DriveFolder fol = Drive.DriveApi.getFolder(client, id);

			Log.d(TAG, "Get or create named config folder: " + folder.getTitle());
			File namedFolder = new File(rootFolder.getAbsolutePath() + "/" + folder.getTitle());
			// Titles come from Drive and may contain path parts; "../x" resolves outside
			// rootFolder and an empty title resolves to rootFolder itself, so both are rejected.
			if(!isInsideFolder(rootFolder, namedFolder)) {
				Log.d(TAG, "Folder name not usable: " + folder.getTitle());
				return false;
			}
			// The result of mkdir is ignored, so an existing local folder is simply reused and its
			// files are overwritten.
			namedFolder.mkdir();
			Log.d(TAG,namedFolder.getAbsolutePath());
			DriveApi.MetadataBufferResult	children = fol.listChildren(client).await();
			if(!children.getStatus().isSuccess()) {
				Log.d(this.getClass().getSimpleName(), "List folder error.");
			} else {
				// Example: a remote folder holding one file gives a count of 1, so nothing is
				// copied and the method falls through to return false.
				if(children.getMetadataBuffer().getCount() < 2) {
					// Should be at least 2 files.
					Log.d(this.getClass().getSimpleName(), "Not enough files found: " + children.getMetadataBuffer().getCount());
				} else {
					Metadata child = null;
					// A failure partway through returns false at once, and files already written
					// for earlier children stay on disk.
					for(Iterator<Metadata> i = children.getMetadataBuffer().iterator(); i.hasNext(); ) {
						child = i.next();
						// Copy child file to namedFolder
						
						 String fileName = child.getTitle();
						 DriveId fileId = child.getDriveId();
						 DriveFile file = Drive.DriveApi.getFile(client, fileId);
						 // The download progress callback is required by open but ignores the
						 // progress it receives.
						 DriveApi.DriveContentsResult contents = file.open(client, DriveFile.MODE_READ_ONLY, new DriveFile.DownloadProgressListener() {
							 
								@Override
								public void onProgress(long bytesDownloaded, long bytesExpected) {
								}
						 }).await();
						 if(!contents.getStatus().isSuccess()) {
							 Log.d(TAG,"File download failed: " + fileName);
							 return false;
						 } else {
							 File copy = new File(namedFolder.getAbsolutePath() + "/" + fileName);
							 // The same containment check as for folders, applied to the file
							 // title inside namedFolder.
							 if(!isInsideFolder(namedFolder, copy)) {
								 Log.d(TAG,"File name not usable: " + fileName);
								 return false;
							 }
							 // FileOutputStream truncates any local file of the same name, so
							 // remote content always replaces the local copy.
							 FileOutputStream output = new FileOutputStream(copy);
							 InputStream input = contents.getDriveContents().getInputStream();
							 try {
								 StreamHelper.writeToStream(input, output );
							 } finally {
								input.close();
								output.close();
							 }
							 Log.d(TAG,"Written file: " + copy.getAbsolutePath());					
						 }
					}
					return true;
				}
			}
			return false;
		}
		});
		t.start();
	}

		/**
		 * Iterate through configItem and write all values to folder by item.fileName. 
		 * @param client
		 * @param defaultFolder
		 */
		private static void writeConfigurationToFolder(final GoogleApiClient client, DriveFolder defaultFolder, final String configName) {
			// Five items are written in a fixed order, and each one is attempted whether or not
			// the ones before it succeeded.
			writeConfigurationItemToFolder(client, defaultFolder, configName, ConfigurationManager.CONFIG_ITEM.CI_ITEMCONTROLS);
			writeConfigurationItemToFolder(client, defaultFolder, configName, ConfigurationManager.CONFIG_ITEM.CI_COMMANDS_DE);
			writeConfigurationItemToFolder(client, defaultFolder, configName, ConfigurationManager.CONFIG_ITEM.CI_COMMANDS_EN);
			writeConfigurationItemToFolder(client, defaultFolder, configName, ConfigurationManager.CONFIG_ITEM.CI_COMMANDS_FR);
			writeConfigurationItemToFolder(client, defaultFolder, configName, ConfigurationManager.CONFIG_ITEM.CI_PROPERTIES);
		}
		
		private static void writeConfigurationItemToFolder(final GoogleApiClient client, DriveFolder defaultFolder, final String configName,
													final ConfigurationManager.CONFIG_ITEM ci) {
			Context ctx = Context.getStaticContext();
			final String fileName = ctx.getConfigurationManager().getFileNameForConfiguration(ci, ctx);
			// Reads the item from the local configuration named configName ("default" when called
			// from prepareFolders).
			InputStream content = ctx.getConfigurationManager().loadConfigurationItemFromFolder(configName, ci, ctx);
			writeFileToFolder(client, defaultFolder, fileName, content);
		}

		/**
		 * Write inputStream with fileName to defaultFolder.
		 * File must not exist. Creates one.
		 * @param client
		 * @param defaultFolder
		 * @param fileName
		 * @param content
		 */
		private static boolean writeFileToFolder(final GoogleApiClient client, DriveFolder defaultFolder, final String fileName, InputStream content) {
			FileOutputStream output = null;

			try {
	
				// An existing non-trashed file with this title is left untouched and reported as
				// false; content is still closed in the finally block.
				if(fileExists(client, defaultFolder, fileName)) {
					Log.d(TAG, "File already existed: " + fileName);
					return false;
				}

				// The file is first created from fresh, empty DriveContents and then reopened
				// write-only to receive the actual bytes.
				DriveApi.DriveContentsResult result = Drive.DriveApi.newDriveContents(client).await();
				if(!result.getStatus().isSuccess()) {
					Log.d(TAG,"New drive contents error.");
					return false;
				} else {
					MetadataChangeSet changeSetItem = new MetadataChangeSet.Builder().setTitle(fileName).build();
					// Create file in folder
					Log.d(TAG,"Creating file: " + fileName);
					DriveFolder.DriveFileResult driveFileResult = defaultFolder.createFile(client,
							changeSetItem, result.getDriveContents()).await();
					DriveFile file = driveFileResult.getDriveFile();
					DriveApi.DriveContentsResult openResult = file.open(client, DriveFile.MODE_WRITE_ONLY, null).await();
					if(openResult != null && openResult.getStatus().isSuccess()) {
						DriveContents contents = openResult.getDriveContents();

						ParcelFileDescriptor descriptor = contents.getParcelFileDescriptor();
						// Read over the existing contents
						FileInputStream fis = new FileInputStream(descriptor.getFileDescriptor()); 
						byte[] existingBytes = new byte[fis.available()];
						fis.read(existingBytes);

						// Writes go through the descriptor of the reopened contents, which the
						// commit below uploads.
						output = new FileOutputStream(descriptor.getFileDescriptor());

						int len = StreamHelper.writeToStream(content, output);
						Log.d(TAG,"Written file. Bytes: " + len);
						// A failed commit is logged and the method returns false.
						Status commitStatus = contents.commit(client, null).await();
						if(!commitStatus.getStatus().isSuccess()) {
							Log.d(TAG,"File could not be committed.");
						}
						content.close();
						output.close();

						Log.d(TAG,"Written file: " + fileName);
						// The return value reflects only the commit status, not how many bytes
						// were copied.
						return commitStatus.getStatus().isSuccess();
					} else {
						Log.d(TAG,"Could not write file: " + fileName);
						return false;
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				try {
					content.close();
				} catch(Exception e) {
				}
			}
			return false;
		}

		/**
		 * Get or create folder with name.
		 * @param client
		 * @param parent
		 * @param name
		 * @return
		 */
		private static DriveFolder getOrCreateFolder(final GoogleApiClient client, DriveFolder parent, final String name) {
			// Only the first match is considered: if a non-trashed file named like the folder is
			// listed first, null is returned even if a matching folder also exists.
			DriveFolder folder = null;
			// Query if folder with name exists
		Query query = new Query.Builder()
		.addFilter(Filters.eq(SearchableField.TITLE, name))
		.addFilter(Filters.eq(SearchableField.TRASHED, false))
		.build();
		
		DriveApi.MetadataBufferResult	matches = parent.queryChildren(client, query).await();
		if(!matches.getStatus().isSuccess()) {
			Log.d(TAG,"Had folder error." );
		} else {
			if(matches.getMetadataBuffer().getCount() > 0) {
				Log.d(TAG, "Folder existed: " + name + " count: " + matches.getMetadataBuffer().getCount());
				if(matches.getMetadataBuffer().get(0).isFolder()) {
					DriveId id = matches.getMetadataBuffer().get(0).getDriveId();
					folder = Drive.DriveApi.getFolder(client, id);
				} else {
					Log.d(TAG, "Result was no folder.");
				}
			} else {
				// A new folder is created only when the query succeeded and found no non-trashed
				// child with that title; a failed query creates nothing.
				Log.d(TAG, "Creating folder: " + name);
				MetadataChangeSet changeSetFolder = new MetadataChangeSet.Builder().setTitle(name).build();
				DriveFolder.DriveFolderResult addFolderResult = parent.createFolder(client, changeSetFolder).await();
				if(!addFolderResult.getStatus().isSuccess()) {
					Log.d(TAG,"Had folder error.");
				} else {
					folder = addFolderResult.getDriveFolder();
				}
			}
		}
			return folder;
		}

		private static boolean isInsideFolder(File base, File target) throws IOException {
			// getCanonicalPath resolves "..", "." and symbolic links, and it throws IOException if
			// the path cannot be resolved.
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			// Appending the separator rejects sibling paths that merely share the prefix: with
			// base "/d/cfg", target "/d/cfgX" fails while "/d/cfg/a" passes; the base path itself
			// fails too.
			return targetPath.startsWith(basePath + File.separator);
		}

		private static boolean fileExists(final GoogleApiClient client, DriveFolder folder, String filename) {
		Query query = new Query.Builder()
		.addFilter(Filters.eq(SearchableField.TITLE, filename))
		.addFilter(Filters.eq(SearchableField.TRASHED, false))
		.build();
		
		// A failed query is treated as "not found", so writeFileToFolder will go on to create the
		// file.
		DriveApi.MetadataBufferResult	matches = folder.queryChildren(client, query).await();
		if(!matches.getStatus().isSuccess()) {
			Log.d(TAG,"Had folder error.");
		} else {
			if(matches.getMetadataBuffer().getCount() > 0) {
				return true;
			}
		}
		return false;
		}
}
