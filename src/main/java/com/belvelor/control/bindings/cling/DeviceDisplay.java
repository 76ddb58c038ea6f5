/*
 * Wraps a UPnP device for list display. Equality and hash follow the device only, so a wrapper
 * with a new name still matches, and the label is a set group name or else the id.
 */
package com.belvelor.control.bindings.cling;

import org.fourthline.cling.model.meta.Device;

// UPNP classes
public class DeviceDisplay {
	
	Device device;
	private String name;

	public DeviceDisplay(Device device) {
		this.device = device;
	}

	public Device getDevice() {
		return device;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		DeviceDisplay that = (DeviceDisplay) o;

		return device.equals(that.device);
	}

	@Override
	public int hashCode() {
		return device.hashCode();
	}

	public String getId() {
		String id = 
				getDevice().getDetails() != null && getDevice().getDetails().getFriendlyName() != null
					? getDevice().getDetails().getFriendlyName()
					: getDevice().getDisplayString();

		// A partially loaded device gets " *", e.g. "Kitchen *", which callers use to skip it.
		id = device.isFullyHydrated() ? id : id + " *";

		return id;
	}

	public String toString() {
		return getName();
	}
	
	public String getName() {
		// The default label drops colons, e.g. "Room:1" becomes "Room1".
		return name == null ? getId().replaceAll(":", "") : name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
}
