/*
 * Callback that receives the new state after each accepted state change.
 */
package com.belvelor.control.speech.continuous;

public interface SpeechContinuousDialogListener {

    public void stateChanged(ISpeechContinuous.SCS_STATE state);

}
