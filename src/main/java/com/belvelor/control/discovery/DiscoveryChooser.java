/*
 * Wraps NsdManager: setUp fetches the manager and builds one DiscoveryListener, and startDiscovery
 * and stopDiscovery both pass that same listener. A volatile flag keeps a stop from reaching
 * NsdManager when no discovery is running. Each found service is resolved separately, and only
 * resolved services reach the listener; lost services are just logged.
 */
package com.belvelor.control.discovery;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

/**
 * Finds the servers of one network service type (e.g. "_talktohome._tcp.") in the local network,
 * resolves each one and hands its host address and port to the listener.
 * Use: setUp, startDiscovery, ... stopDiscovery, tearDown.
 */
public class DiscoveryChooser {
	public static final String TAG = "DiscoveryChooser";

	private Context mContext;
	private ServiceInfoListener mListener;
	private String mServiceType;

	private NsdManager mNsdManager = null;
	private NsdManager.DiscoveryListener mDiscoveryListener = null;

	/**
	 * True between a started discovery and its stop; stopping a discovery that did not start
	 * throws in NsdManager.
	 */
	private volatile boolean mDiscoveryActive = false;

	public DiscoveryChooser(Context context, ServiceInfoListener listener, String nsdType) {
		mContext = context;
		mListener = listener;
		mServiceType = nsdType;
	}

	public void setUp() {
		mNsdManager = (NsdManager) mContext.getSystemService(Context.NSD_SERVICE);

		mDiscoveryListener = new NsdManager.DiscoveryListener() {
			@Override
			public void onDiscoveryStarted(String serviceType) {
				Log.d(TAG, "Discovery started: " + serviceType);
			}

			@Override
			public void onServiceFound(NsdServiceInfo serviceInfo) {
				Log.d(TAG, "Service found: " + serviceInfo.getServiceName());
				// Each resolve needs its own listener.
				mNsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
					@Override
					public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
						Log.d(TAG, "Resolve failed: " + serviceInfo.getServiceName() + " error: " + errorCode);
					}

					@Override
					public void onServiceResolved(NsdServiceInfo serviceInfo) {
						Log.d(TAG, "Resolved: " + serviceInfo.getServiceName() + " " + serviceInfo.getHost() + ":" + serviceInfo.getPort());
						// Runs on an NsdManager callback thread; the resolved InetAddress is
						// passed on in its textual form.
						mListener.onInfo(serviceInfo.getHost().getHostAddress(), serviceInfo.getPort());
					}
				});
			}

			@Override
			public void onServiceLost(NsdServiceInfo serviceInfo) {
				Log.d(TAG, "Service lost: " + serviceInfo.getServiceName());
			}

			@Override
			public void onDiscoveryStopped(String serviceType) {
				Log.d(TAG, "Discovery stopped: " + serviceType);
			}

			@Override
			public void onStartDiscoveryFailed(String serviceType, int errorCode) {
				Log.d(TAG, "Discovery failed: " + serviceType + " error: " + errorCode);
				// A failed start leaves nothing to stop, so clearing the flag keeps a later
				// stopDiscovery from calling NsdManager.
				mDiscoveryActive = false;
			}

			@Override
			public void onStopDiscoveryFailed(String serviceType, int errorCode) {
				Log.d(TAG, "Stopping discovery failed: " + serviceType + " error: " + errorCode);
			}
		};
	}

	/**
	 * Call setUp first; without it mNsdManager is null and this throws NullPointerException.
	 */
	public void startDiscovery() {
		// Set before the call, since onStartDiscoveryFailed may clear it again from its callback.
		mDiscoveryActive = true;
		mNsdManager.discoverServices(mServiceType, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
	}

	public void stopDiscovery() {
		if (mDiscoveryActive) {
			// Cleared before the call, so a repeated stopDiscovery does nothing.
			mDiscoveryActive = false;
			mNsdManager.stopServiceDiscovery(mDiscoveryListener);
		}
	}

	public void tearDown() {
		// Call stopDiscovery before this, since the listener it needs is dropped here; starting
		// again needs a new setUp.
		mDiscoveryListener = null;
		mNsdManager = null;
	}
}
