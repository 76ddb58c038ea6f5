// Stand-in for Cling UPnP's ServiceId: a service id "urn:<namespace>:serviceId:<id>", equal by
// namespace and id.
package org.fourthline.cling.model.types;

public class ServiceId {

	private final String namespace;
	private final String id;

	/**
	 * Cling's ServiceId rejects a namespace or id with illegal characters; this stub accepts any
	 * string.
	 */
	public ServiceId(String namespace, String id) {
		this.namespace = namespace;
		this.id = id;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getId() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ServiceId)) {
			return false;
		}
		ServiceId that = (ServiceId) o;
		return namespace.equals(that.namespace) && id.equals(that.id);
	}

	@Override
	public int hashCode() {
		return 31 * namespace.hashCode() + id.hashCode();
	}

	@Override
	public String toString() {
		return "urn:" + namespace + ":serviceId:" + id;
	}
}
