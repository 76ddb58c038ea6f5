// Stand-in for Cling UPnP's Registry: the devices discovered so far, keyed by UDN, and the
// listeners told about them. Listeners are called on the thread that changes the registry.
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.types.UDN;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Registry {

	private final List<RegistryListener> listeners = new ArrayList<RegistryListener>();
	private final Map<UDN, RemoteDevice> remoteDevices = new LinkedHashMap<UDN, RemoteDevice>();

	public synchronized void addListener(RegistryListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public synchronized void removeListener(RegistryListener listener) {
		listeners.remove(listener);
	}

	/**
	 * A device already known by its UDN is not added again and nobody is told.
	 */
	public void addDevice(RemoteDevice device) {
		List<RegistryListener> toTell;
		synchronized (this) {
			UDN udn = device.getIdentity().getUdn();
			if (remoteDevices.containsKey(udn)) {
				return;
			}
			remoteDevices.put(udn, device);
			toTell = new ArrayList<RegistryListener>(listeners);
		}
		for (RegistryListener listener : toTell) {
			listener.remoteDeviceAdded(this, device);
		}
	}

	public void removeAllRemoteDevices() {
		List<RemoteDevice> removed;
		List<RegistryListener> toTell;
		synchronized (this) {
			removed = new ArrayList<RemoteDevice>(remoteDevices.values());
			remoteDevices.clear();
			toTell = new ArrayList<RegistryListener>(listeners);
		}
		for (RemoteDevice device : removed) {
			for (RegistryListener listener : toTell) {
				listener.remoteDeviceRemoved(this, device);
			}
		}
	}
}
