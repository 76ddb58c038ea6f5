package com.belvelor.control.itemcontrols;

import com.belvelor.control.bindings.IBinding;
import com.belvelor.control.commands.CommandResult;

/**
 * Runs item controls on one binding. Each binding hands out its executor through
 * IBinding.getBindingExecutor.
 */
public interface IBindingExecutor {

	/**
	 * The binding name, such as "tthi" or "hue". Item controls report it as their binding and the
	 * configuration files store it.
	 */
	public abstract String getType();

	/**
	 * data is what the item control sends (its own data, a parameter, or both); fullCommand is the
	 * text left from the spoken command. Executors may return null.
	 */
	public abstract CommandResult executeItemControl(ItemControl item, String data, String fullCommand);

	public abstract IBinding getBinding();
}
