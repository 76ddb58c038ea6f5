/*
 * A note that counts as relevant only while the UPnP binding exists and is active and the UPnP
 * service's library holds no playlists.
 */
package com.belvelor.control.bindings.cling;

import com.belvelor.control.IContext;
import com.belvelor.control.bindings.IBinding;
import com.belvelor.control.customer.Note;
import com.belvelor.control.upnplib.R;

public class UPNPNoPlaylistsNote extends Note {

	public UPNPNoPlaylistsNote(IContext context) {
		super(context, "upnp_no_playlist", R.string.note_upnp_no_playlists);
	}

	@Override
	public boolean isRelevant() {
		IBinding binding = mContext.getBindingFactory().getBinding("upnp",mContext);
		// A missing or inactive binding ends the check here, before the service is looked up.
		if (binding == null || !binding.isActive()) {
			return false;
		}
		// The app object must implement UPNPServiceProvider, or this cast throws
		// ClassCastException.
		ClingUPNPService service = ((UPNPServiceProvider) mContext.getApp()).getUpnpService();
		return service.getLibrary().isEmpty();
	}

}
