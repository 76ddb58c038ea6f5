// Stand-in for Cling UPnP's Service: a service of a device with its id and actions.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.ServiceId;

public class Service {

	private final ServiceId serviceId;
	private final Action[] actions;
	Device device;

	public Service(ServiceId serviceId, Action... actions) {
		this.serviceId = serviceId;
		this.actions = actions;
		for (Action action : actions) {
			action.service = this;
		}
	}

	public ServiceId getServiceId() {
		return serviceId;
	}

	public Device getDevice() {
		return device;
	}

	public Action getAction(String name) {
		for (Action action : actions) {
			if (action.getName().equals(name)) {
				return action;
			}
		}
		return null;
	}

	public boolean hasActions() {
		return actions.length > 0;
	}

	@Override
	public String toString() {
		return "(Service) " + serviceId;
	}
}
