/*
 * Declares one int-returning query, getSuccessfulCommands, for dialog implementations.
 */
package com.belvelor.control.speech;

public interface ISpeechDialog {

    public int getSuccessfulCommands();
}
