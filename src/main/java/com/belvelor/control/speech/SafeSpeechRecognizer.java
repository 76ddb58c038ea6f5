/*
 * Sits between the platform speech recognizer and the app's listener, turning its callbacks into
 * exactly one onResults or onError per recognition cycle. A small state machine tracks whether
 * end-of-speech and a result or error have both arrived; the result is forwarded only when both
 * have, or, after an error, when a timer runs out. A one-permit semaphore keeps onError, onResults
 * and the timer's onFinish from handling the shared result at the same time. startListening waits
 * for the STOPPED state that sendResult or stopListening sets.
 */
package com.belvelor.control.speech;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.belvelor.control.Talk2HUEApplication;

import java.util.concurrent.Semaphore;

/**
 * Wraps a SpeechRecognizer, serializing the handling of its callbacks and, after an error, waiting on a
 * timer for the recognizer to stop before the result is passed on.
 */
public class SafeSpeechRecognizer {

    enum SR_STATE {
        SR_STATE_STOPPED, SR_STATE_STARTED, SR_STATE_WAITING_FOR_STOP, SR_STATE_STOPPED_BUT_NOT_RESULT
    }

    public static final String TAG = "SafeSpeechRecognizer";
    /**
     * Static and read only when a listener's timer is built, so setGoogleAppInfo must run before
     * createSpeechRecognizer to affect that recognizer.
     */
    private static int mSafeRecognizerTimeout = 2000;
    RecognitionListener mOriginalRecognitionListener;
    SafeSpeechRecognizerListener mSafeListener = new SafeSpeechRecognizerListener();
    SpeechRecognizer mOriginalRecognizer;
    Semaphore mSemaphore = new Semaphore(1);
    SR_STATE mState = SR_STATE.SR_STATE_STOPPED;

    private SafeSpeechRecognizer(SpeechRecognizer originalRecognizer) {

        mOriginalRecognizer = originalRecognizer;
        // Every platform callback goes to the wrapper listener first; the app listener is reached
        // only through it.
        mOriginalRecognizer.setRecognitionListener(mSafeListener);
    }

    public static void setGoogleAppInfo(PackageInfo googleInfo) {

        if (googleInfo != null) {

            Log.d(TAG, "Application com.google.android.googlequicksearchbox was found in version: " +
                       googleInfo.versionName);
            // The 2000 ms default is kept for this version-name prefix or version code and above;
            // any other version, or no package info, drops the wait to 100 ms.
            if (googleInfo.versionName.startsWith("4.1.24") || googleInfo.versionCode >= 300401292) {

                Log.d(TAG, "Keeping safespeechrecognizer timeout of " + mSafeRecognizerTimeout);
            } else {

                mSafeRecognizerTimeout = 100;
                Log.d(TAG, "Setting safespeechrecognizer timeout tp " + mSafeRecognizerTimeout);
            }

        } else {

            mSafeRecognizerTimeout = 100;
            Log.d(TAG, "Application com.google.android.googlequicksearchbox was not found. Setting safespeechrecognizer timeout tp " + mSafeRecognizerTimeout);
        }
    }
    public void setState(SR_STATE state) {

        Log.d(TAG, "SafeSpeechRecognizer setting state to " + state);
        mState = state;
    }

    public static SafeSpeechRecognizer createSpeechRecognizer(Context context) {

        SpeechRecognizer originalSpeechrecognizer = SpeechRecognizer.createSpeechRecognizer(context);
        return new SafeSpeechRecognizer(originalSpeechrecognizer);
    }

    /**
     * Must be set before recognition starts, because the wrapper forwards to this field without a
     * null check.
     */
    public void setRecognitionListener(RecognitionListener listener) {

        mOriginalRecognitionListener = listener;
    }

    public void destroy() {

        mOriginalRecognizer.destroy();
    }

    public void startListening(Intent recognizerIntent, Talk2HUEApplication app) {

        int count = 0;
        // Polls every 100 ms until STOPPED, giving up after 10 sleeps (about one second) and then
        // starting anyway; an interrupted sleep does not advance count.
        while (mState != SR_STATE.SR_STATE_STOPPED && count < 1000) {

            Log.d(TAG, "Start requested but waiting for old one to finish. State is: " + mState);
            try {
                Thread.sleep(100);
                count += 100;
            } catch (InterruptedException e) {

                e.printStackTrace();
            }
        }

        Log.d(TAG, "SafeSpeechRecognizer: start");
        // Exceptions from the platform start are printed and swallowed, so the state stays as it
        // was.
        try {
            mOriginalRecognizer.startListening(recognizerIntent);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public void stopListening() {

        Log.d(TAG, "SafeSpeechRecognizer: stop");
        mOriginalRecognizer.cancel();
        mOriginalRecognizer.stopListening();
        // a cancelled recognizer calls back no more, so the next start need not wait
        setState(SR_STATE.SR_STATE_STOPPED);
    }

    public class SafeSpeechRecognizerListener implements RecognitionListener {

        /**
         * Interval equals the duration, so the timer serves as a one-shot delay of
         * mSafeRecognizerTimeout ms.
         */
        protected CountDownTimer mDialogEndDown = new CountDownTimer(mSafeRecognizerTimeout, mSafeRecognizerTimeout) {

            @Override
            public void onTick(long millisUntilFinished) {

                Log.d(TAG, "SafeSpeechRecognizerListener Timer tick");
            }

            @Override
            public void onFinish() {

                try {
                    mSemaphore.acquire();
                } catch (InterruptedException e) {

                    e.printStackTrace();
                }
                Log.d(TAG, "SpeechListener Timer onFinish");
                // onEndOfSpeech may never be called after an error, so send a valid result once the
                // timer runs out.
                if (mResult.valid) {
                    sendResult();
                } else {

                    Log.d(TAG, "onFinish, but no valid result yet.");
                }
                mSemaphore.release();
            }

            // Restarts the timeout.
            public void restart() {
                
                cancel();
                start();
            }
        };

        SpeechResult mResult = new SpeechResult();

        @Override
        public void onReadyForSpeech(Bundle params) {

            Log.d(TAG, "onReadyForSpeech");
            SafeSpeechRecognizer.this.setState(SR_STATE.SR_STATE_STARTED);
            mOriginalRecognitionListener.onReadyForSpeech(params);
        }

        @Override
        public void onBeginningOfSpeech() {

            Log.d(TAG, "onBeginningOfSpeech");
            SafeSpeechRecognizer.this.setState(SR_STATE.SR_STATE_STARTED);
            // A new utterance discards any result or error left from the previous cycle.
            mResult.reset();
            mOriginalRecognitionListener.onBeginningOfSpeech();
        }

        /**
         * RMS, buffer, partial-result and event callbacks are not passed on to the app listener.
         */
        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {

            Log.d(TAG, "onBufferReceived");
        }

        @Override
        public void onEndOfSpeech() {

            Log.d(TAG, "onEndofSpeech");
            // End of speech after a stored result or error completes the cycle; otherwise the
            // state records that the result is still pending.
            if (mResult.valid) {
                sendResult();
            } else {
                SafeSpeechRecognizer.this.setState(SR_STATE.SR_STATE_STOPPED_BUT_NOT_RESULT);
            }
        }

        /**
         * Moves to STOPPED first, unblocking startListening, then clears the result and cancels
         * the timer so a pending onFinish sends nothing twice.
         */
        private void sendResult() {
            
            SafeSpeechRecognizer.this.setState(SR_STATE.SR_STATE_STOPPED);
            Log.d(TAG, "Send result.");
            // An error wins over a bundle: setResult does not clear lastError, so a cycle holding
            // both reports only the error.
            if (mResult.lastError != -1) {
                Log.d(TAG, "Sending error.");
                mOriginalRecognitionListener.onError(mResult.lastError);
            } else if (mResult.result != null) {
                mOriginalRecognitionListener.onResults(mResult.result);
            }
            Log.d(TAG, "Cancelling timer.");
            mResult.reset();
            mDialogEndDown.cancel();
            Log.d(TAG, "Setting state.");
        }

        @Override
        public void onError(int error) {

            Log.d(TAG, "error " + error + " current state is: " + mState);
            try {
                mSemaphore.acquire();
            } catch (InterruptedException e) {

                e.printStackTrace();
            }
            mResult.setError(error);
            // When already stopped (the recognizer failed before it was ready), the error is
            // forwarded at once.
            if (mState != SR_STATE.SR_STATE_STOPPED) {
                Log.d(TAG, "Starting timer after error");
                SafeSpeechRecognizer.this.setState(SR_STATE.SR_STATE_WAITING_FOR_STOP);
                mDialogEndDown.start();
            } else {

                Log.d(TAG, "Already stopped, but onError");
                sendResult();
            }
            mSemaphore.release();
        }

        @Override
        public void onResults(Bundle results) {

            Log.d(TAG, "onResults " + results);
            try {
                mSemaphore.acquire();
            } catch (InterruptedException e) {

                e.printStackTrace();
            }
            mResult.setResult(results);
            // If end of speech already came, the result goes out now; otherwise WAITING_FOR_STOP
            // leaves it for onEndOfSpeech.
            if (mState == SR_STATE.SR_STATE_STOPPED_BUT_NOT_RESULT) {
                sendResult();
            } else {
                SafeSpeechRecognizer.this.setState(SR_STATE.SR_STATE_WAITING_FOR_STOP);
            }
            mSemaphore.release();
        }

        @Override
        public void onPartialResults(Bundle partialResults) {

            Log.d(TAG, "onPartialResults");
        }

        @Override
        public void onEvent(int eventType, Bundle params) {

            Log.d(TAG, "onEvent " + eventType);
        }

        /**
         * One slot per cycle: valid turns true on either a result or an error, and lastError -1
         * means no error.
         */
        class SpeechResult {

            boolean valid = false;
            public int lastError = -1;
            Bundle result = null;

            public void setResult(Bundle result) {

                this.result = result;
                valid = true;
            }

            public void setError(int error) {

                valid = true;
                lastError = error;
            }

            /**
             * Clears valid and lastError but keeps the old bundle, which is ignored until valid is
             * set again.
             */
            public void reset() {

                valid = false;
                lastError = -1;
            }
        }

    }

}
