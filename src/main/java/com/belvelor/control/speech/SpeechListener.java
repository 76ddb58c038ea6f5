/*
 * Bridges Android speech recognizer callbacks to the activity's SpeechDialog. Final results go to
 * handleUserInput, network and server errors to networkError, and all other errors to
 * userInputInvalid; every other callback only logs. The dialog is fetched from the activity on
 * each callback, so results reach whichever dialog the activity returns at that moment.
 */
package com.belvelor.control.speech;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.belvelor.control.TalkActivity;

import java.util.ArrayList;

/**
* Listens for callbacks from Speech Recognizer
*
*/

public class SpeechListener implements RecognitionListener {
    TalkActivity fActivity;

    public SpeechListener(TalkActivity activity) {
        fActivity = activity;
    }

    public void onReadyForSpeech(Bundle params) {
        Log.d(getClass().getCanonicalName(), "onReadyForSpeech");
    }

    public void onBeginningOfSpeech() {
        Log.d(getClass().getCanonicalName(), "onBeginningOfSpeech");
    }

    public void onRmsChanged(float rmsdB) {
    }

    public void onBufferReceived(byte[] buffer) {
        Log.d(getClass().getCanonicalName(), "onBufferReceived");
    }

    public void onEndOfSpeech() {
        Log.d(getClass().getCanonicalName(), "onEndofSpeech");
    }

    public void onError(int error) {
        Log.d(getClass().getCanonicalName(), "error " +  error);
        // network and server errors end the dialog with a network error message,
        // any other error is handled as if there was only an empty input
        if (error == SpeechRecognizer.ERROR_NETWORK ||
                error == SpeechRecognizer.ERROR_SERVER ||
                error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT) {
            fActivity.getSpeechDialog().networkError();
       } else {
            // This covers codes such as ERROR_NO_MATCH and ERROR_SPEECH_TIMEOUT, which then use
            // the dialog's single retry.
            fActivity.getSpeechDialog().userInputInvalid();
        }
    }

    public void onResults(Bundle results) {
        Log.d(getClass().getCanonicalName(), "onResults " + results);
        // Passes the whole list, of which handleUserInput reads only the first entry.
        ArrayList<String> data = results
                .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        fActivity.getSpeechDialog().handleUserInput(data);
    }

    /**
     * Partial results are ignored, so the dialog reacts only to final results.
     */
    public void onPartialResults(Bundle partialResults) {
        Log.d("TalkActivity", "onPartialResults");
    }

    public void onEvent(int eventType, Bundle params) {
        Log.d(getClass().getCanonicalName(), "onEvent " +eventType);
    }
}
