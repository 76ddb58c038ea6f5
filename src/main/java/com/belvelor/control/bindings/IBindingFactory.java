/*
 * Looks up bindings by id, checks that required bindings are ready, and routes to the next screen.
 */
package com.belvelor.control.bindings;

import android.app.Activity;

import com.belvelor.control.IContext;

public interface IBindingFactory {
	IBinding getBinding(String id, IContext context);
	
	boolean checkAllBindingStatesOk();
	void forwardToNextPage(Activity activity, IContext context, boolean resetSpeechEngine);

}
