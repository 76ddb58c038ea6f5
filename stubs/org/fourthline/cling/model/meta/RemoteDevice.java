// Stand-in for Cling UPnP's RemoteDevice: a device found on the network.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.UDADeviceType;

public class RemoteDevice extends Device {

	public RemoteDevice(DeviceIdentity identity, UDADeviceType type, DeviceDetails details, Service... services) {
		super(identity, type, details, services);
	}
}
