// Stand-in for Cling UPnP's UDADeviceType: a device type "urn:schemas-upnp-org:device:<type>:<version>".
package org.fourthline.cling.model.types;

public class UDADeviceType {

	private final String type;
	private final int version;

	public UDADeviceType(String type) {
		this(type, 1);
	}

	public UDADeviceType(String type, int version) {
		this.type = type;
		this.version = version;
	}

	public String getType() {
		return type;
	}

	public int getVersion() {
		return version;
	}

	/**
	 * A device of this type answers a search for that type if the names match and this version is
	 * at least the one searched for.
	 */
	public boolean implementsVersion(UDADeviceType that) {
		return that != null && type.equals(that.type) && version >= that.version;
	}

	@Override
	public String toString() {
		return "urn:schemas-upnp-org:device:" + type + ":" + version;
	}
}
