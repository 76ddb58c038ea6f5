// Stand-in for Cling UPnP's ManufacturerDetails: the manufacturer named in a device description.
package org.fourthline.cling.model.meta;

public class ManufacturerDetails {

	private final String manufacturer;

	public ManufacturerDetails(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public String getManufacturer() {
		return manufacturer;
	}
}
