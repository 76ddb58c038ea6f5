package com.belvelor.control.itemcontrols;

import android.util.Log;

import com.belvelor.control.commands.CommandResult;

import java.util.ArrayList;
import java.util.List;

/**
 * One controllable item of a binding. Commands refer to it by id; the item name is what the
 * binding addresses (a URL, an OpenHAB item, "module.command" for TTHI and so on).
 */
public class ItemControl {

	public static String TAG = "ItemControl";

	protected String fId = "";
	protected String fItemName = "";
	protected String fData = "";
	protected boolean fHasResult = false;
	protected IBindingExecutor fExecutor = null;
	/**
	 * Names of the items this one may run before when several commands are spoken together.
	 */
	protected List<String> fCanBeExecutedBefore = new ArrayList<String>();

	public ItemControl(IBindingExecutor executor, String id, String itemName, String data) {
		fExecutor = executor;
		fId = id;
		fItemName = itemName;
		fData = data;
	}

	/**
	 * Sends the item's own data.
	 */
	public CommandResult execute(String fullCommand) {
		return executeData(fData, fullCommand);
	}

	/**
	 * Sends the parameter, after the item's own data when the item has some: data
	 * "username:u1 password:p1" and parameter "on" send "username:u1 password:p1 on".
	 */
	public CommandResult executeWithParam(String param, String fullCommand) {
		String data = param;
		if (fData != null && !fData.isEmpty()) {
			data = fData + " " + param;
		}
		return executeData(data, fullCommand);
	}

	/**
	 * Without an executor (binding missing in this build) nothing is sent and null is returned.
	 */
	private CommandResult executeData(String data, String fullCommand) {
		if (fExecutor == null) {
			Log.e(TAG, "ItemControl " + fId + " has no binding executor.");
			return null;
		}
		Log.d(TAG, "Executing " + fId + " on " + fExecutor.getType() + " with data: " + data);
		return fExecutor.executeItemControl(this, data, fullCommand);
	}

	// Getter & Setter
	public String getId() {
		return fId;
	}

	public void setId(String id) {
		fId = id;
	}

	public String getItemName() {
		return fItemName;
	}

	public void setItemName(String itemName) {
		fItemName = itemName;
	}

	/**
	 * The executor's binding name, or null without an executor.
	 */
	public String getBinding() {
		if (fExecutor != null) {
			return fExecutor.getType();
		}
		return null;
	}

	public void setBinding(IBindingExecutor executor) {
		fExecutor = executor;
	}

	public IBindingExecutor getExecutor() {
		return fExecutor;
	}

	public String getData() {
		return fData;
	}

	public void setData(String data) {
		fData = data;
	}

	public boolean hasResult() {
		return fHasResult;
	}

	public void setHasResult(boolean hasResult) {
		fHasResult = hasResult;
	}

	/**
	 * The live list, so callers may add names to it.
	 */
	public List<String> getCanBeExecutedBefore() {
		return fCanBeExecutedBefore;
	}

	/**
	 * Shown in the item list of the command editor.
	 */
	@Override
	public String toString() {
		return fId;
	}
}
