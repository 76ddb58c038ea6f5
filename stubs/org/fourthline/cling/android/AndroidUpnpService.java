// Stand-in for Cling UPnP's AndroidUpnpService: what the binder of AndroidUpnpServiceImpl offers
// to its clients (the registry of discovered devices and the control point).
package org.fourthline.cling.android;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

public interface AndroidUpnpService {

	public Registry getRegistry();

	public ControlPoint getControlPoint();
}
