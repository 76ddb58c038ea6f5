/*
 * Moves app configurations between the device and Drive on background threads, using the Play
 * services client to request a sync and read the root folder, and the REST Drive service for all
 * folder and file work. Both public entry points start a thread and return at once. Each one finds
 * or creates the top-level configuration folder and its "default" subfolder, lists the subfolders,
 * and uploads the default configuration. syncFromLocalToRemote then uploads each local
 * configuration directory into a Drive subfolder of the same name. prepareFolders instead
 * downloads every non-default Drive subfolder into the app's private "configurations" directory.
 * Progress reaches the caller through ProgressListener messages, and onFinished is called only
 * when a run reaches its end or throws.
 */
package com.belvelor.control.maintenance.googledrive;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.DriveFolder;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.belvelor.control.Context;
import com.belvelor.control.maintenance.ConfigurationManager;
import com.belvelor.control.maintenance.StreamHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 
 * Handles asynchronous tasks on Google Drive
 *
 */
public class GoogleDriveTasksPlay {

    /**
     * Log tag for the class; some early-exit branches inside the Runnables log with
     * getClass().getSimpleName() of the anonymous class instead.
     */
    final static public String TAG = "GoogleDriveTasks";
    /**
     * Drive folder MIME type; queries compare with "=" to select folders and with "!=" to select
     * plain files.
     */
    final static public String MIME_FOLDER = "application/vnd.google-apps.folder";
    final static public String MIME_TEXT_PLAIN = "text/plain";
    /**
     * Default upload content type; writeFileToFolder sends only names containing ".properties" as
     * text/plain, while the metadata type is always text/plain.
     */
    final static public String MIME_BINARY = "application/octet-stream";

    /**
     * Uploads the five configuration items in this fixed order; writeFileToFolder catches its own
     * errors, so one failed item does not stop the rest.
     */
    private static void writeConfigurationToFolder(Drive service, File folder, String configName, boolean overwrite) {
        writeConfigurationItemToFolder(service,folder,configName,ConfigurationManager.CONFIG_ITEM.CI_ITEMCONTROLS,overwrite);
        writeConfigurationItemToFolder(service,folder,configName,ConfigurationManager.CONFIG_ITEM.CI_COMMANDS_DE,overwrite);
        writeConfigurationItemToFolder(service,folder,configName,ConfigurationManager.CONFIG_ITEM.CI_COMMANDS_EN,overwrite);
        writeConfigurationItemToFolder(service,folder,configName,ConfigurationManager.CONFIG_ITEM.CI_COMMANDS_FR,overwrite);
        writeConfigurationItemToFolder(service,folder,configName,ConfigurationManager.CONFIG_ITEM.CI_PROPERTIES,overwrite);
    }

    /**
     * Takes the Drive title from the ConfigurationManager file name for the item and the content
     * from the stored configuration named configName; ownership of the stream passes to
     * writeFileToFolder, which closes it.
     */
    private static void writeConfigurationItemToFolder(Drive service, File folder, String configName, ConfigurationManager.CONFIG_ITEM item, boolean overwrite) {
        Context c=Context.getStaticContext();
        String itemFile = c.getConfigurationManager().getFileNameForConfiguration(item,c);
            InputStream stream = c.getConfigurationManager().loadConfigurationItemFromFolder(configName, item,c);
            writeFileToFolder(service, folder, itemFile, stream,overwrite);
    }


    /**
     * Returns true once the insert call completes without throwing; returns false both when a file
     * with that title already sits in folder (left untouched, stream never read) and on any
     * exception.
     */
    private static boolean writeFileToFolder(Drive service, File folder, String fileName, InputStream stream, boolean overwrite) {
        try {
            Log.d(TAG, "Check if file exists " + fileName + " in " + folder.getTitle());
            // Existence is decided by title and parent only, so a repeated sync keeps the Drive
            // copy and never replaces its content.
            if (fileExists(service, folder, fileName)) {
                Log.d(TAG, "File already existed: " + fileName);
            }
            else {
                Log.d(TAG, "File did not exist " + fileName + " in " + folder.getTitle());
                File body = new File();
                body.setTitle(fileName);
                body.setMimeType(MIME_TEXT_PLAIN);
                body.setDescription("Description");
                // The parent reference places the new file inside folder instead of the Drive
                // root.
                body.setParents(Arrays.asList(new ParentReference().setId(folder.getId())));
                //TODO make configurable, maybe need to save mime type
                String mimeType = MIME_BINARY;
                // Example: "x.properties" is uploaded as text/plain, while "x.json" is uploaded as
                // application/octet-stream.
                if (fileName.contains(".properties")){
                    mimeType = MIME_TEXT_PLAIN;
                }
                InputStreamContent content = new InputStreamContent(mimeType, stream);
                // A single insert call with media content creates the metadata and uploads the
                // stream.
                File file = service.files().insert(body, content).execute();
                if (file == null) {
                    Log.d(TAG,"File could not be written.");
                }
                stream.close();
                Log.d(TAG,"Written file: "+fileName);
                return true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG,"File could not be written: "+fileName);
        }
        finally {
            // Runs on every path, including the already-exists branch where the stream was opened
            // but not consumed; errors from close are ignored.
            try {
                stream.close();
            }
            catch (Exception e) {
            }
        }
        return false;
    }

    // Escapes a value for use inside a quoted Drive query string
    private static String escapeQueryValue(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again: O'Neil becomes O\'Neil, and a\'b becomes a\\\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    // Returns true if target lies below the given base folder
    private static boolean isInsideFolder(java.io.File base, java.io.File target) throws IOException {
        // Canonical paths resolve ".." and symbolic links, so a title such as "../x" resolves
        // outside base.
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // The trailing separator requires target to lie strictly below base: base itself fails,
        // and /data/configurations2 does not match the prefix /data/configurations/.
        return targetPath.startsWith(basePath + java.io.File.separator);
    }

    /**
     * Returns the first non-trashed folder titled folderName, or creates one and returns it; any
     * exception yields null. With a null parent the search is not limited to the root, so a
     * matching folder anywhere in the account is reused.
     */
    private static File getOrCreateFolder(Drive service, File parent, String folderName) {
        if (parent == null) {
            try {
                Drive.Files.List request = service.files().list()
                        .setQ("mimeType = '" + MIME_FOLDER + "' and trashed != true and title = '" + escapeQueryValue(folderName) + "' ");
                FileList childFiles = request.execute();

                // if non trashed, return folder
                Log.d(TAG, "Child files: " + childFiles.size());
                if (childFiles != null) {
                    // Returns on the first item, so when several folders share the title, Drive's
                    // result order decides which one is used.
                    for (File child : childFiles.getItems()) {
                        Log.i(TAG, "Folder exists [title]=" + child.getTitle() + " [id]=" + child.getId());
                        return child;
                    }
                }
                Drive.Files.List list = service.files().list();
                Log.d(TAG, "Creating new folder:  " + folderName);
                File body = new File();
                body.setTitle(folderName);
                body.setMimeType(MIME_FOLDER);
                // An insert without content creates a metadata-only folder, and with no parents
                // set Drive places it in the root.
                return service.files().insert(body).execute();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            try {
                Drive.Files.List request = service.files().list()
                        .setQ("mimeType = '" + MIME_FOLDER + "' and title = '" + escapeQueryValue(folderName) + "' and trashed != true and '"+parent.getId()+"' in parents ");
                FileList childFiles = request.execute();
                if (childFiles != null) {
                    for (File child : childFiles.getItems()) {
                        Log.i(TAG, "Folder existed: " + child.getTitle());
                        return child;
                    }
                }
                Drive.Files.List list = service.files().list();
                Log.d(TAG, "Files size:  " + list.size());
                File body = new File();
                body.setTitle(folderName);
                body.setMimeType(MIME_FOLDER);
                body.setParents(Arrays.asList(new ParentReference().setId(parent.getId())));
                return service.files().insert(body).execute();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * A query error counts as "does not exist", so writeFileToFolder goes on to attempt an insert;
     * folders with the same title never count, because the query excludes the folder MIME type.
     */
    private static boolean fileExists(Drive service, File parentFolder, String fileName) {
            try {
                Drive.Files.List request = service.files().list()
                        .setQ("mimeType != '" + MIME_FOLDER + "' and title = '" + escapeQueryValue(fileName) + "' and trashed != true and '"+parentFolder.getId()+"' in parents ");
                FileList childFiles = request.execute();
                if (childFiles != null && childFiles.getItems().size()>0) {
                    return true;
                }
                return false;
            }
            catch (Exception e) {
            }
        return false;
    }

    /**
     * The listener is called from the new thread, not the caller's; early exits send only an
     * intermediate message and skip onFinished.
     */
    public static void syncFromLocalToRemote(final GoogleApiClient client, final GoogleDriveTasks.ProgressListener listener, final Drive service) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Context c = Context.getStaticContext();
                    listener.onIntermediateMessage("Starting synchronization.");
                    // await() blocks until the sync request completes, which is why the whole
                    // sequence runs on its own thread.
                    com.google.android.gms.drive.Drive.DriveApi.requestSync(client).await();
                    Log.d(TAG,"Google drive synced.");
                    ArrayList<String> results=new ArrayList<String>();
                    // Only null is checked here; every later step uses the REST service rather
                    // than this folder.
                    DriveFolder root = com.google.android.gms.drive.Drive.DriveApi.getRootFolder(client);
                    if (root == null) {
                        Log.d(getClass().getSimpleName(), "Root folder was null.");
                        listener.onIntermediateMessage("Root folder could not be accessed.");
                        return;
                    }
                    File talk2HueFolder = getOrCreateFolder(service, null, "Talk2HUEConfig");
                    if (talk2HueFolder == null) {
                        Log.d(getClass().getSimpleName(), "Talk2HUEConfig folder not found.");
                        listener.onIntermediateMessage("Talk2HUEConfig folder could not be found or created.");
                        return;
                    }
                    Log.d(TAG, "Folder drive id: " + talk2HueFolder.getId());
                    listener.onIntermediateMessage("GoogleDrive Folder: drive.google.com -> Talk2HUEConfig");
                    listener.onIntermediateMessage("Help see http://help.example/config_doc.html");
                    File defaultFolder = getOrCreateFolder(service, talk2HueFolder, "default");
                    if (defaultFolder == null) {
                        Log.d(getClass().getSimpleName(), "Configurations folder not found.");
                        listener.onIntermediateMessage("Configurations folder could not be found or created.");
                        return;
                    }
                    FileList folders = null;
                    try {
                        Drive.Files.List request = service.files().list()
                                .setQ("mimeType = '" + MIME_FOLDER + "' and trashed != true and '" + talk2HueFolder.getId() + "' in parents ");
                        folders = request.execute();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A failed subfolder listing stops the run before anything is uploaded.
                    if (folders == null) {
                        Log.d(TAG, "Had list children error.");
                        listener.onIntermediateMessage("Configurations folder could not be queried.");
                        return;
                    }
                    String selectedConfigName = "default";
                    // The default configuration is always uploaded first, under the configuration
                    // name "default".
                    writeConfigurationToFolder(service,defaultFolder,selectedConfigName,false);
                    listener.onIntermediateMessage("Synced folder default.");
                    // getDir creates the private directory when it is missing.
                    java.io.File localConfigurationsFolder = c.getApp().getDir("configurations", android.content.Context.MODE_PRIVATE);
                    if (localConfigurationsFolder.isDirectory()) {
                        // Every entry name, whether a file or a directory, becomes a Drive
                        // subfolder: the local entry "kitchen" maps to the Drive folder "kitchen"
                        // and is loaded as configuration "Custom: kitchen".
                        for (String folder:localConfigurationsFolder.list()){
                            Log.d(TAG,"Writing configuration from local to drive: "+folder);
                            String configurationName="Custom: "+folder;
                            File configurationFolder=getOrCreateFolder(service, talk2HueFolder, folder);
                            if (configurationFolder == null) {
                                Log.d(getClass().getSimpleName(), "Configuration folder not found: "+configurationName);
                                listener.onIntermediateMessage("Configuration folder could not be found: "+configurationName);
                                // One subfolder that cannot be found or created ends the whole
                                // run, leaving later entries unsynced and onFinished uncalled.
                                return;
                            }
                            writeConfigurationToFolder(service, configurationFolder, configurationName, false);
                            listener.onIntermediateMessage("Synced folder "+folder+".");
                        }
                        // Completion is reported only inside this branch, that is, when
                        // localConfigurationsFolder is a directory.
                        listener.onIntermediateMessage("Synchronization done.");
                        // results is never filled, so the listener always receives an empty list;
                        // outcomes are reported only through messages.
                        listener.onFinished(results);
                        return;
                    }
                }
                catch (Exception e) {
                    // Any unexpected exception is reported with a failure message and an empty
                    // result list.
                    e.printStackTrace();
                    listener.onIntermediateMessage("Synchronization failed.");
                    listener.onFinished(new ArrayList<String>());
                }
            }
        });
        t.start();
    }


    /**
     * Runs the same preamble as syncFromLocalToRemote, including the upload of the default
     * configuration, then downloads each non-default Drive subfolder.
     */
    public static void prepareFolders(final GoogleApiClient client, final GoogleDriveTasks.ProgressListener listener, final Drive service) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Context c=Context.getStaticContext();
                    listener.onIntermediateMessage("Starting synchronization.");
                    com.google.android.gms.drive.Drive.DriveApi.requestSync(client).await();
                    Log.d(TAG,"Google drive synced.");
                    ArrayList<String> results=new ArrayList<String>();
                    DriveFolder root = com.google.android.gms.drive.Drive.DriveApi.getRootFolder(client);
                    if (root == null) {
                        Log.d(getClass().getSimpleName(), "Root folder was null.");
                        listener.onIntermediateMessage("Root folder could not be accessed.");
                        return;
                    }
                    File talk2HueFolder = getOrCreateFolder(service, null, "Talk2HUEConfig");
                    if (talk2HueFolder == null) {
                        Log.d(getClass().getSimpleName(), "Talk2HUEConfig folder not found.");
                        listener.onIntermediateMessage("Talk2HUEConfig folder could not be found or created."); 
                        return;
                    }
                    Log.d(TAG, "Folder drive id: "+talk2HueFolder.getId());
                    listener.onIntermediateMessage("GoogleDrive Folder: drive.google.com -> Talk2HUEConfig");
                    listener.onIntermediateMessage("Help see http://help.example/config_doc.html");
                    File defaultFolder = getOrCreateFolder(service, talk2HueFolder, "default");
                    if (defaultFolder==null){
                        Log.d(getClass().getSimpleName(),"Configurations folder not found.");
                        listener.onIntermediateMessage("Configurations folder could not be found or created.");
                        return;
                    }
                    FileList children=null;
                    try {
                        Drive.Files.List request = service.files().list()
                              .setQ("mimeType = '" + MIME_FOLDER + "' and trashed != true and '"+ talk2HueFolder.getId() +"' in parents ");
                        children  = request.execute();
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                    if (children == null) {
                        Log.d(TAG,"Had list children error.");
                        listener.onIntermediateMessage("Configurations folder could not be queried.");
                        return;
                    }
                    String selectedConfigName = "default";
                    writeConfigurationToFolder(service,defaultFolder,selectedConfigName,false);
                    listener.onIntermediateMessage("Synced folder default.");
                    java.io.File localConfigurationsFolder = c.getApp().getDir("configurations",android.content.Context.MODE_PRIVATE);
                    // Logs the resolved configurations path alongside the app files directory.
                    Log.d(TAG, localConfigurationsFolder.getAbsolutePath()+" : "+c.getApp().getFilesDir().getAbsolutePath());
                    // Set for every non-default folder found, whether or not its copy succeeded.
                    boolean foundSpecialFolder=false;
                    for (File child : children.getItems()) {
                        Log.d(TAG,"Found folder: "+ child.getTitle());
                        // The "default" folder is never downloaded, so it cannot overwrite local
                        // data.
                        if (child.getTitle().equals("default")){
                            Log.d(TAG,"Skipping folder: "+ child.getTitle());
                            continue;
                        }
                        //TODO can there be more than one file?
                        listener.onIntermediateMessage("Found Folder: "+child.getTitle());
                        String result=child.getTitle()+": ";
                        // Each Drive folder is copied to localConfigurationsFolder/<title>. A
                        // failure, also an I/O error, marks only that folder's line and the loop
                        // continues.
                        boolean ok = false;
                        try {
                            ok = copyFolderFromDriveToLocal(service,localConfigurationsFolder,child);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (!ok){
                            result +="Fail.";
                        }
                        else {
                            result +="Ok";
                        }
                        listener.onIntermediateMessage("Folder "+result);
                        // Marks that at least one non-default folder existed, even if its copy
                        // failed.
                        foundSpecialFolder=true;
                    }
                    if (foundSpecialFolder==false) {
                        listener.onIntermediateMessage("No folders found, please add a new one copied from default.");
                    }
                    listener.onIntermediateMessage("Synchronization done.");
                    // results stays empty, and per-folder outcomes appear only in the "Folder ...:
                    // Ok/Fail." messages.
                    listener.onFinished(results);
                }
                catch (Exception e){
                    e.printStackTrace();
                    listener.onIntermediateMessage("Synchronization failed.");
                    listener.onFinished(new ArrayList<String>());
                }
                return;
            }

            /**
             * Copies all files of a Drive configuration folder into a local folder of the same name.
             *
             * @param service
             * @param localConfigurationsFolder local configurations folder
             * @param child Drive folder to copy
             * @throws IOException
             */
            private boolean copyFolderFromDriveToLocal(Drive service, java.io.File localConfigurationsFolder, File child) throws IOException {
                Log.d(TAG,"Get or create named config folder: "+ child.getTitle());
                java.io.File namedConfigAppFolder =new java.io.File(localConfigurationsFolder.getAbsolutePath()+"/"+child.getTitle());
                // Drive folder titles become local path segments. They are checked before mkdir so
                // that no directory is created outside localConfigurationsFolder.
                if (!isInsideFolder(localConfigurationsFolder, namedConfigAppFolder)) {
                    Log.d(TAG,"Invalid config folder name: "+ child.getTitle());
                    return false;
                }
                // If the directory already exists it is reused. Only the last segment is created,
                // since localConfigurationsFolder already exists.
                namedConfigAppFolder.mkdir();
                Log.d(TAG,namedConfigAppFolder.getAbsolutePath());
                Drive.Files.List request=service.files().list()
                        .setQ("mimeType != '" + MIME_FOLDER + "' and trashed != true and '"+ child.getId() +"' in parents ");
                FileList files=request.execute();
                if (files==null){
                    Log.d(getClass().getSimpleName(),"List folder error.");
                    return false;
                }
                else {
                    // With zero or one file the copy fails, although the local directory has
                    // already been created.
                    if (files.getItems().size() >= 2) {
                        //TODO can there be more than 2 files?
                        for (File file : files.getItems()) {
                            Log.d(TAG,"Found file "+file.getTitle()+" mime type: "+file.getMimeType());
                            String fileName=file.getTitle();
                            java.io.File namedConfig = new java.io.File(namedConfigAppFolder.getAbsolutePath()+"/"+ fileName);
                            // File titles are checked like folder titles, and one bad name stops
                            // the remaining files of this folder.
                            if (!isInsideFolder(namedConfigAppFolder, namedConfig)) {
                                Log.d(TAG,"Invalid file name: "+fileName);
                                return false;
                            }
                            InputStream inputStream = getContentFile(service, file);
                            if (inputStream==null){
                                Log.d(TAG,"Inputstream null");
                                return false;
                            }
                            // FileOutputStream truncates an existing local file, so downloaded
                            // content replaces it.
                            FileOutputStream fos = new FileOutputStream(namedConfig);
                            try {
                                StreamHelper.writeToStream(inputStream, fos);
                            }
                            finally {
                                inputStream.close();
                                fos.close();
                            }
                            Log.d(TAG,"Written file: "+namedConfig.getAbsolutePath());
                        }
                    }
                    else {
                        Log.d(getClass().getSimpleName(),"Not enough files found: "+files.getItems().size());
                        return false;
                    }
                }
                return true;
            }
        });
        t.start();
    }

    /**
     * Downloads the file body through the service's request factory, so the request uses the
     * service's credentials. Returns null for a null file, a missing or empty download URL, or any
     * request error; the caller owns and must close the returned stream.
     */
    private static InputStream getContentFile(Drive service, File file) {
        if (file!=null) {
            // TODO check for non binary download
            if (file.getDownloadUrl() != null && file.getDownloadUrl().length() > 0) {
                try {
                    GenericUrl url = new GenericUrl(file.getDownloadUrl());
                    HttpResponse response = service.getRequestFactory().buildGetRequest(url).execute();
                    return response.getContent();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

}
