/*
 * Shows the progress of a Drive synchronization as a list. When the client connects, the screen is
 * replaced by a list that shows a "Please wait" placeholder. doAction reads the sync direction
 * from the intent and starts the matching GoogleDriveTasksPlay task, with this activity as its
 * listener. Messages from the background thread are posted to the UI thread, and the first message
 * clears the placeholder.
 */
package com.belvelor.control.maintenance.googledrive;

import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belvelor.control.R;

import java.util.List;

/**
 * 
 * Sync Talk settings with Google Drive.
 *
 */
public class SynchronizeGoogleDriveActivity extends GoogleDriveConnectionActivity implements GoogleDriveTasks.ProgressListener{
    public static final String TAG = "SynchronizeGoogleDriveActivity";
    private ListView mResultsListView;
    private ArrayAdapter<String> mResultsAdapter;

    @Override
    public void onConnected(Bundle connectionHint) {
        // The superclass handler runs first; the listener callbacks use mResultsAdapter, which
        // exists only after this method has run.
        super.onConnected(connectionHint);
        Log.d(getClass().getSimpleName(), "GoogleAPIClient connected.");
        //first screen setup
        setContentView(R.layout.activity_listfiles);
        mResultsListView = (ListView) findViewById(R.id.listViewResults);
        mResultsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        mResultsListView.setAdapter(mResultsAdapter);
        mResultsAdapter.add("Please wait");
        mResultsAdapter.notifyDataSetChanged();
    }

    @Override
    protected void doAction() {
        // Resetting the flag lets the next run's first message clear the previous output.
        isFirstMessage = true;
        // A missing extra defaults to local-to-remote; any other value starts no task and leaves
        // the placeholder on screen.
        int syncType=getIntent().getIntExtra(GoogleDriveConnectionActivity.EXTRA_SYNC_TYPE,GoogleDriveConnectionActivity.SYNC_TYPE_LOCAL_TO_REMOTE);
        switch (syncType){
            case GoogleDriveConnectionActivity.SYNC_TYPE_LOCAL_TO_REMOTE:
                Log.d(TAG,"Syncing local to remote");
                GoogleDriveTasksPlay.syncFromLocalToRemote(getGoogleApiClient(),this,service);
                break;
            case GoogleDriveConnectionActivity.SYNC_TYPE_REMOTE_TO_LOCAL:
                Log.d(TAG,"Syncing remote to local");
                GoogleDriveTasksPlay.prepareFolders(getGoogleApiClient(),this,service);
                break;
        }
    }

    // Gets called from the background thread
    @Override
    public void onIntermediateMessage(String message) {
        // Code that must operate on the UI thread
        runOnUiThread(new Thread(new Runnable() {
            public void run() {
                // Clears the "Please wait" placeholder (or an earlier run's output) once, before
                // the first real message.
                if (isFirstMessage){
                    mResultsAdapter.clear();
                    isFirstMessage=false;
                }
                //TODO add special adapter to add more columns
                //TODO maybe open adapter once and add more messages in the sync method already
                mResultsAdapter.add(message);
                mResultsAdapter.notifyDataSetChanged();
            }
        }));
    }

    @Override
    public void onFinished(final List<String> results) {
        // Code that must operate on the UI thread
        runOnUiThread(new Thread(new Runnable() {
            public void run() {
                // Final results follow the messages; both task methods pass an empty list, so
                // nothing is added in practice.
                mResultsAdapter.addAll(results);
                mResultsAdapter.notifyDataSetChanged();
            }
        }));
    }

    /**
     * Shared by doAction and the UI-thread message callback to detect the first message of a run.
     */
    boolean isFirstMessage=true;
}
