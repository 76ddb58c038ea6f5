// Stand-in for Cling UPnP's AndroidUpnpServiceImpl: the bound Android service that owns the UPnP
// stack. Here the stack reaches an in-memory household of zone players (transport.Household)
// instead of the network; its binder implements AndroidUpnpService.
package org.fourthline.cling.android;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.transport.Household;

public class AndroidUpnpServiceImpl extends Service {

	private Registry registry;
	private ControlPoint controlPoint;
	protected Binder binder = new UpnpBinder();

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("AndroidUpnpService", "Starting UPnP stack");
		registry = new Registry();
		controlPoint = new ControlPoint(registry, new Household());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		Log.d("AndroidUpnpService", "Stopping UPnP stack");
		if (registry != null) {
			registry.removeAllRemoteDevices();
		}
		super.onDestroy();
	}

	protected class UpnpBinder extends Binder implements AndroidUpnpService {

		public Registry getRegistry() {
			return registry;
		}

		public ControlPoint getControlPoint() {
			return controlPoint;
		}
	}
}
