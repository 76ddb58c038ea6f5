// Stand-in for Cling UPnP's DIDLContent: the top-level containers, items and desc metadata of a
// DIDL-Lite document, in document order.
package org.fourthline.cling.support.model;

import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;

import java.util.ArrayList;
import java.util.List;

public class DIDLContent {

	protected List<Container> containers = new ArrayList<Container>();
	protected List<Item> items = new ArrayList<Item>();
	/** Text of each top-level desc element. */
	protected List<String> descMetadata = new ArrayList<String>();

	public List<Container> getContainers() {
		return containers;
	}

	public Container getFirstContainer() {
		return containers.isEmpty() ? null : containers.get(0);
	}

	public List<Item> getItems() {
		return items;
	}

	public List<String> getDescMetadata() {
		return descMetadata;
	}
}
