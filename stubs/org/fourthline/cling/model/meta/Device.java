// Stand-in for Cling UPnP's Device: a described device with its identity, type, details and
// services. Devices are equal by UDN.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.ServiceId;
import org.fourthline.cling.model.types.UDADeviceType;

public abstract class Device {

	private final DeviceIdentity identity;
	private final UDADeviceType type;
	private final DeviceDetails details;
	private final Service[] services;

	protected Device(DeviceIdentity identity, UDADeviceType type, DeviceDetails details, Service... services) {
		this.identity = identity;
		this.type = type;
		this.details = details;
		this.services = services;
		for (Service service : services) {
			service.device = this;
		}
	}

	public DeviceIdentity getIdentity() {
		return identity;
	}

	public UDADeviceType getType() {
		return type;
	}

	public DeviceDetails getDetails() {
		return details;
	}

	public Service[] findServices() {
		return services.clone();
	}

	/**
	 * Searches only this device's own services and returns the first match; Cling also searches
	 * embedded devices, which this stub does not model.
	 */
	public Service findService(ServiceId serviceId) {
		for (Service service : services) {
			if (service.getServiceId().equals(serviceId)) {
				return service;
			}
		}
		return null;
	}

	/**
	 * Hydrated once the description of every service (its actions) is known.
	 */
	public boolean isFullyHydrated() {
		for (Service service : services) {
			if (!service.hasActions()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Manufacturer, model name and model number, e.g. "Acme Player 5 P5".
	 */
	public String getDisplayString() {
		if (details == null) {
			return identity.getUdn().toString();
		}
		StringBuilder sb = new StringBuilder();
		if (details.getManufacturerDetails() != null && details.getManufacturerDetails().getManufacturer() != null) {
			sb.append(details.getManufacturerDetails().getManufacturer());
		}
		if (details.modelName != null) {
			sb.append(sb.length() > 0 ? " " : "").append(details.modelName);
		}
		if (details.modelNumber != null) {
			sb.append(sb.length() > 0 ? " " : "").append(details.modelNumber);
		}
		return sb.length() > 0 ? sb.toString() : identity.getUdn().toString();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Device && identity.getUdn().equals(((Device) o).identity.getUdn());
	}

	@Override
	public int hashCode() {
		return identity.getUdn().hashCode();
	}

	@Override
	public String toString() {
		return "(" + getClass().getSimpleName() + ") " + identity.getUdn() + " " + type;
	}
}
