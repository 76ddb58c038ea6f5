/*
 * Contract for one integration binding. Besides an executor, a list populator, a main keyword and
 * a name, it carries state flags. An active binding that must be configured but is not ready is
 * sent to its config page.
 */
package com.belvelor.control.bindings;

import android.app.Activity;

import com.belvelor.control.IContext;
import com.belvelor.control.commands.ListPopulator;
import com.belvelor.control.itemcontrols.IBindingExecutor;
import com.belvelor.control.speech.KeyWord;

public interface IBinding {
	boolean isConfigured();
	void setConfigured(boolean configured);
	
	boolean isActive();
	void setActive(boolean active);
	
	boolean isReady();
	boolean mustBeConfigured();
	
	IBindingExecutor getBindingExecutor(IContext context);
	ListPopulator getListPopulator(String itemName, IContext context);
	KeyWord getMainKeyword();
	String getName();
	
	void showConfigPage(IContext context, Activity activity);
}
