// Stand-in for the Google Play services wearable MessageEvent (com.google.android.gms.wearable.MessageEvent):
// a message from a paired device, with its path and payload.
package com.google.android.gms.wearable;

public interface MessageEvent {

	public String getPath();

	public byte[] getData();
}
