// Stand-in for Cling UPnP's UDADeviceTypeHeader: the search target "a device of this type" of an
// M-SEARCH.
package org.fourthline.cling.model.message.header;

import org.fourthline.cling.model.types.UDADeviceType;

public class UDADeviceTypeHeader {

	private final UDADeviceType value;

	public UDADeviceTypeHeader(UDADeviceType value) {
		this.value = value;
	}

	public UDADeviceType getValue() {
		return value;
	}
}
