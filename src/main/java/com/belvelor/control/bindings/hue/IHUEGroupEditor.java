/*
 * Callbacks a Hue group editor screen provides: choosing, creating, editing, deleting and
 * cancelling edits of PHGroup light groups, plus light selection and reading the selected group.
 */
package com.belvelor.control.bindings.hue;

import com.philips.lighting.model.PHGroup;
import com.philips.lighting.model.PHLight;

import java.util.List;

public interface IHUEGroupEditor {

	public PHGroup getSelectedGroup();

	public void onAddGroup();

	public void onChooseGroup(PHGroup chosenGroup);

	public void onCreateGroup(String groupName, List<PHLight> lights);

	public void onEditGroup(String groupName, List<PHLight> lights);

	public void onCancelGroupEdit();

	public void onDeleteCommand(PHGroup group);

	public void onLightSelected(PHLight light);
}
