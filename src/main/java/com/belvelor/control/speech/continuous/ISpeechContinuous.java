/*
 * Contract for a continuous recognizer controller: four states with setter and getter, a change
 * listener, an invalidate hook, and a last-update time.
 */
package com.belvelor.control.speech.continuous;

import java.util.Date;

public interface ISpeechContinuous {

    public enum SCS_STATE{
        SCS_STATE_INACTIVE,
        SCS_STATE_ACTIVE_BUT_NOT_RUNNING,
        SCS_STATE_ACTIVE_AND_RUNNING,
        SCS_STATE_ACTIVE_AND_RUNNING_BUT_ERROR
    }

    void setListener(SpeechContinuousDialogListener listener);
    void invalidate();
    void setState(SCS_STATE state);
    SCS_STATE getCurrentState();
    Date getLastUpdate();
}
