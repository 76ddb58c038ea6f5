// Stand-in for the Google Play services WearableListenerService (com.google.android.gms.wearable.WearableListenerService):
// an android.app.Service that hands incoming messages to onMessageReceived. No Play services
// delivers them here: whoever plays the paired device binds the service and calls
// MessageBinder.deliverMessage(path, data) on the binder onBind returns.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {

	private final IBinder binder = new MessageBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void onMessageReceived(MessageEvent messageEvent) {
	}

	/**
	 * The binder through which messages reach the service.
	 */
	public class MessageBinder extends Binder {

		public void deliverMessage(final String path, final byte[] data) {
			onMessageReceived(new MessageEvent() {
				@Override
				public String getPath() {
					return path;
				}

				@Override
				public byte[] getData() {
					return data;
				}
			});
		}
	}
}
