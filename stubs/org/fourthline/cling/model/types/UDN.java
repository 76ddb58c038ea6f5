// Stand-in for Cling UPnP's UDN: a unique device name "uuid:<identifier>".
package org.fourthline.cling.model.types;

public class UDN {

	private final String identifierString;

	public UDN(String identifierString) {
		this.identifierString = identifierString;
	}

	public String getIdentifierString() {
		return identifierString;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof UDN && identifierString.equals(((UDN) o).identifierString);
	}

	@Override
	public int hashCode() {
		return identifierString.hashCode();
	}

	@Override
	public String toString() {
		return "uuid:" + identifierString;
	}
}
