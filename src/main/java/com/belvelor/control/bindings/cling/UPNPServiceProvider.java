/*
 * Interface the app object implements so UPnP code, such as the no-playlists note, can reach the
 * UPnP service and device manager.
 */
package com.belvelor.control.bindings.cling;

import android.app.Activity;
import android.content.res.Resources;

public interface UPNPServiceProvider {

	public UPNPDeviceManager getUPNPDeviceManager();
	public void openMainActivity(Activity activity, boolean askTTS);
	public ClingUPNPService getUpnpService();
	public void deactivateBinding();
	public void setUPNPReady();
	Resources getResources();
}
