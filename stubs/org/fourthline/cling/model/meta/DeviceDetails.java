// Stand-in for Cling UPnP's DeviceDetails: friendly name, manufacturer and model from a device
// description.
package org.fourthline.cling.model.meta;

public class DeviceDetails {

	private final String friendlyName;
	private final ManufacturerDetails manufacturerDetails;
	final String modelName;
	final String modelNumber;

	public DeviceDetails(String friendlyName, ManufacturerDetails manufacturerDetails, String modelName, String modelNumber) {
		this.friendlyName = friendlyName;
		this.manufacturerDetails = manufacturerDetails;
		this.modelName = modelName;
		this.modelNumber = modelNumber;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public ManufacturerDetails getManufacturerDetails() {
		return manufacturerDetails;
	}
}
