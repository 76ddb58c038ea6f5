package com.belvelor.control.discovery;

/**
 * Told about each server that DiscoveryChooser found and resolved. Called on a background thread.
 */
public interface ServiceInfoListener {
	void onInfo(String host, int port);
}
