/*
 * Declares what other code may ask of the shared context: the application, locale, configuration,
 * bindings and dialog prompts, plus the continuous-listening type, command and sensitivity.
 */
package com.belvelor.control;

import android.app.Application;

import com.belvelor.control.bindings.IBindingFactory;
import com.belvelor.control.itemcontrols.ItemControl;
import com.belvelor.control.maintenance.ConfigurationManager;
import com.belvelor.control.speech.DialogPromptsManager;

import java.util.Locale;
import java.util.Map;

/**
 * @description Interface to the Context object.
 * 
 */
public interface IContext {
	public abstract Application getApp();
	public abstract Locale getLocale();
	public abstract ConfigurationManager getConfigurationManager();
	public abstract IBindingFactory getBindingFactory();
	public abstract DialogPromptsManager getDialogPromptsManager();
	public abstract void setContinuousListenType(ContinuousListenType t);
	public abstract ContinuousListenType getContinuousListenType();	
	public abstract String getContinuousCommand();
	public abstract void setContinuousCommand(String sContinuousCommand);
	public abstract void setOfflineContinuousCommand(String offlineMasterCommand);
	public abstract void setMasterCommandSensitivity(Integer masterCommandSensitivity);
	public abstract Map<String, ItemControl> getItemControls();
	
	/**
	 * The application compares the toString of these constants with the stored preference string
	 * to choose which continuous service to start, so renaming a constant changes that match.
	 */
	public enum ContinuousListenType
	{
		CLT_ONLINE,
		CLT_OFFLINE
	}
}
