// Stand-in for Cling UPnP's DIDL model Item: an item element of DIDL-Lite (a track, a station).
package org.fourthline.cling.support.model.item;

import org.fourthline.cling.support.model.DIDLObject;

public class Item extends DIDLObject {
}
