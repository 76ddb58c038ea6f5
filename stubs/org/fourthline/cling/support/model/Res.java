// Stand-in for Cling UPnP's DIDL model Res: one resource (res element) of a DIDL object, its URI
// as value.
package org.fourthline.cling.support.model;

public class Res {

	private final String protocolInfo;
	private final String value;

	public Res(String protocolInfo, String value) {
		this.protocolInfo = protocolInfo;
		this.value = value;
	}

	public String getProtocolInfo() {
		return protocolInfo;
	}

	public String getValue() {
		return value;
	}
}
