// Stand-in for Cling UPnP's ControlPoint: searches the network (here the in-memory household) for
// devices, putting those found into the registry, and sends action invocations to devices. Both
// run on the calling thread, so an ActionCallback has been answered when execute returns.
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.message.header.UDADeviceTypeHeader;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.transport.Household;

public class ControlPoint {

	private final Registry registry;
	private final Household household;

	public ControlPoint(Registry registry, Household household) {
		this.registry = registry;
		this.household = household;
	}

	/**
	 * Searches for all devices.
	 */
	public void search() {
		search(null);
	}

	/**
	 * Every device of the searched type (or every device without a header) that answers is added
	 * to the registry, which tells its listeners about the ones it did not know yet.
	 */
	public void search(UDADeviceTypeHeader header) {
		for (RemoteDevice device : household.getDevices()) {
			if (header == null || device.getType().implementsVersion(header.getValue())) {
				registry.addDevice(device);
			}
		}
	}

	/**
	 * A UPnP error from the device arrives as an HTTP 500 response, as a SOAP fault would.
	 */
	public void execute(ActionCallback callback) {
		ActionInvocation invocation = callback.getActionInvocation();
		try {
			household.invoke(invocation);
		} catch (Household.ActionError e) {
			UpnpResponse response = new UpnpResponse(500, "Internal Server Error");
			callback.failure(invocation, response, "Error: " + e.getMessage() + " (HTTP response was: " + response + ")");
			return;
		}
		callback.success(invocation);
	}
}
