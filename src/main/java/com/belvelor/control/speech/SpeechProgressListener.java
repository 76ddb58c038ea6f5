/*
 * Tracks text-to-speech progress through a speaking flag: onStart sets it, and onDone and onError
 * clear it. onError also tells the activity that TTS failed.
 */
package com.belvelor.control.speech;

import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.belvelor.control.TalkActivity;

/**
 * handles speech progress for TTS
 */
public class SpeechProgressListener extends UtteranceProgressListener {

    /**
     * The utterance id is ignored, so the end of any utterance clears the flag.
     */
    private boolean mIsSpeaking = false;

    TalkActivity fActivity;
    public SpeechProgressListener(TalkActivity activity) {
        fActivity = activity;
    }
    @Override
    public void onDone(String s) {
        mIsSpeaking = false;

        Log.d(getClass().getSimpleName(), "TTS done");
    }

    @Override
    public void onError(String s) {
        mIsSpeaking = false;
        Log.d(getClass().getSimpleName(), "TTS error: " + s);
        fActivity.setTTSHasError(true);
    }

    @Override
    public void onStart(String s) {
        mIsSpeaking = true;
        Log.d(getClass().getSimpleName(), "TTS start");
    }

    public boolean isSpeaking() {
        return mIsSpeaking;
    }
}
