// Stand-in for Cling UPnP's LocalDevice: a device hosted by this stack (none is hosted here).
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.UDADeviceType;

public class LocalDevice extends Device {

	public LocalDevice(DeviceIdentity identity, UDADeviceType type, DeviceDetails details, Service... services) {
		super(identity, type, details, services);
	}
}
