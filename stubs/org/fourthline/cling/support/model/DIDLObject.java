// Stand-in for Cling UPnP's DIDLObject: what containers and items of DIDL-Lite share (id, parent,
// dc:title, dc:creator, res elements).
package org.fourthline.cling.support.model;

import java.util.ArrayList;
import java.util.List;

public abstract class DIDLObject {

	protected String id;
	protected String parentID;
	protected String title;
	protected String creator;
	protected List<Res> resources = new ArrayList<Res>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getParentID() {
		return parentID;
	}

	public void setParentID(String parentID) {
		this.parentID = parentID;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public List<Res> getResources() {
		return resources;
	}
}
