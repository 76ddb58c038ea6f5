package com.belvelor.control.wearable;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;

import com.belvelor.control.R;
import com.belvelor.control.Talk2HUEApplication;

public class WearableCommunicator {
    /**
     * RemoteInput delivers the spoken reply under this key, so the receiver must read it with the
     * same key.
     */
    public static final String EXTRA_VOICE_REPLY = "com.androidweardocs.EXTRA_VOICE_REPLY";
	public static final String EXTRA_MESSAGE = "com.androidweardocs.EXTRA_MESSAGE";
	public static final String ACTION_DEMAND = "com.androidweardocs.ACTION_DEMAND";

	Talk2HUEApplication mApp = null;
	
	public WearableCommunicator(Talk2HUEApplication app)
	{
		mApp = app;
	}
	
	/**
	 * Posts a notification whose wearable action opens voice input. Selecting it broadcasts to
	 * DemandIntentReceiver.
	 */
	public void sendDemand(String commandString, String replyString)
	{
        // When users activate the notification action,
        // Android Wear fires this intent through the PendingIntent.
        Intent demandIntent = new Intent(mApp, DemandIntentReceiver.class)
                .putExtra(EXTRA_MESSAGE, "Reply icon selected.")
                .setAction(ACTION_DEMAND);

        // With request code 0 and no flags, repeated calls get the same matching PendingIntent
        // back, and its existing extras are kept.
        PendingIntent demandPendingIntent = PendingIntent.getBroadcast(mApp, 0, demandIntent, 0 /* flags */);

        // The app name is shown as the prompt on the voice input.
        String replyLabel = mApp.getResources().getString(R.string.app_name);

        // Create the voice input used by the wearable device.
        RemoteInput remoteInput = new RemoteInput.Builder(EXTRA_VOICE_REPLY)
        		.setLabel(replyLabel)
        		.build();

        // Create the action for the notification. When the user selects an action
        // on a wearable device, the intent attached to that action fires.
        NotificationCompat.Action action = new NotificationCompat.Action.Builder(
                R.drawable.talk2hue_icon, replyString, demandPendingIntent)
                .addRemoteInput(remoteInput)
                .build();

        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender().addAction(action);

        Notification notification = new NotificationCompat.Builder(mApp)
                .setContentTitle(mApp.getResources().getString(R.string.app_name))
                .setContentText(commandString)
                .setSmallIcon(R.drawable.talk2hue_icon)
                .extend(wearableExtender).build();

        NotificationManagerCompat notificationManager = 
                NotificationManagerCompat.from(mApp);
        // A fixed id makes each call replace the previous notification instead of adding another.
        int notificationId = 1;
        // Issue the notification with notification manager.
        notificationManager.notify(notificationId, notification);
	}
}
