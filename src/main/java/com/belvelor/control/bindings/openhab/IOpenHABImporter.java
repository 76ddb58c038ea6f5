/*
 * Contract between the openHAB import fragments and the activity that hosts them: it holds the
 * server, credentials, URL prefix, imported item controls and generated commands, and offers the
 * step to the item selection screen and the final save.
 */
package com.belvelor.control.bindings.openhab;

import com.belvelor.control.bindings.openhab.ChooseImportCommandsFragment.ItemControlActivation;
import com.belvelor.control.commands.Command;
import com.belvelor.control.itemcontrols.ItemControl;

import java.util.List;
import java.util.Map;

public interface IOpenHABImporter {

    public boolean save();

    public void openChooseImportItemsFragment();

    /**
     * Expected before save, which stores the commands built here.
     */
    public void setItemControlActivations(List<ItemControlActivation> itemControlActivations);

    public String getUsername();

    public void setUsername(String username);

    public String getPassword();

    public void setPassword(String password);

    public String getUrlString();

    public void setUrlString(String urlString);

    public ServiceInfo getCurrentServiceInfo();

    public void setCurrentServiceInfo(ServiceInfo info);

    public Map<String, ItemControl> getItemControls();

    public void setItemControls(Map<String, ItemControl> controls);

    public List<Command> getCommands();

}
