/*
 * Lists the application services that other code needs without depending on the concrete
 * application class: resources, the continuous speech service, notes and toasts.
 */
package com.belvelor.control;

import android.content.res.Resources;

import com.belvelor.control.customer.NoteManager;
import com.belvelor.control.speech.continuous.ISpeechContinuous;

public interface IExtendedApplication {
	public abstract Resources getResources();
	public abstract ISpeechContinuous getContinuousService();
	public abstract NoteManager getNoteManager();
	public abstract void showToast(String text);
	public abstract void showSafeToast(String text, int duration);
}
