package com.belvelor.control.itemcontrols;

import com.belvelor.control.commands.CommandResult;

/**
 * An item control that is switched on or off. The executors compare the sent "ON" and "OFF" in
 * upper case.
 */
public class SwitchItemControl extends ItemControl {

	public SwitchItemControl(IBindingExecutor executor, String id, String itemName) {
		super(executor, id, itemName, "");
	}

	/**
	 * The full command is empty, never null, since some executors trim it.
	 */
	public CommandResult executeOn() {
		return executeWithParam("ON", "");
	}

	public CommandResult executeOff() {
		return executeWithParam("OFF", "");
	}
}
