// Stand-in for Cling UPnP's DIDL model Container: a container element of DIDL-Lite (a playlist, a
// queue) and the items given inside it.
package org.fourthline.cling.support.model.container;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.item.Item;

import java.util.ArrayList;
import java.util.List;

public class Container extends DIDLObject {

	protected List<Item> items = new ArrayList<Item>();

	public List<Item> getItems() {
		return items;
	}
}
