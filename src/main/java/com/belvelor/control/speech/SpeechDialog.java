/*
 * Runs one spoken command dialog as an idle/running state machine. A startDialog call sets it
 * running and asks the activity to listen. Recognition outcomes come back through handleUserInput,
 * noUserInput, networkError and the other entry points, and each either re-prompts, continues or
 * ends the dialog. A command counts as recognized when the activity's sendMessage returns a
 * non-null command, and a "go on" keyword keeps the dialog open unless that command demands
 * termination. The retry count and the successful-command counter are shared by every path and
 * cleared whenever the dialog enters RUNNING; instance listeners hear state changes, successes and
 * missing input.
 */
package com.belvelor.control.speech;

import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.belvelor.control.R;
import com.belvelor.control.Talk2HUEApplication;
import com.belvelor.control.TalkActivity;
import com.belvelor.control.commands.ExecutableCommand;
import com.belvelor.control.speech.continuous.ISpeechContinuous;

import java.util.ArrayList;
import java.util.List;

public class SpeechDialog {
    private TalkActivity mActivity;
    private Talk2HUEApplication mApp;

    public static final String TAG = "SpeechDialog";

    public enum SD_STATE {
        SD_STATE_IDLE,
        SD_STATE_RUNNING
    }

    public interface SpeechDialogListener {

        public void stateChanged(SpeechDialog.SD_STATE newState);

        public void onDialogSuccessfulCommand();

        public void onNoUserInput();

    }

    /**
     * identifies listeners informed about creation of SpeechDialog objects
     */
    public interface SpeechDialogCreationListener {

        /**
         * called whenever a new dialog is created
         *
         */
        public void onDialogCreated(SpeechDialog newDialog);

    }

    /**
     * Shared by every instance; each constructor notifies all entries, in insertion order, before
     * the activity is registered as a listener.
     */
    private static List<SpeechDialogCreationListener> mCreationListeners = new ArrayList<SpeechDialogCreationListener>();

    /**
     * Both startDialog overloads refuse to start while RUNNING, and handleUserInput(String) and
     * noUserInput only log while IDLE.
     */
    SD_STATE mCurrentState = SD_STATE.SD_STATE_IDLE;

    public enum SD_TYPE {
        SD_TYPE_SHORT,
        SD_TYPE_MEDIUM,
        SD_TYPE_LONG
    }

    /**
     * Set by each accepted startDialog call; SHORT ends the dialog at the first failure without
     * retrying, and SHORT and MEDIUM skip the spoken start prompt.
     */
    private SD_TYPE mDialogType = SD_TYPE.SD_TYPE_LONG;

    /**
     * Every add, remove and iteration synchronizes on this list itself.
     */
    private List<SpeechDialogListener> mListeners = new ArrayList<SpeechDialog.SpeechDialogListener>();

    /**
     * Shared by the no-input and not-recognized paths. With mSpeechMaxRetry 1, the first failure
     * gives 0 < 1, so it retries and becomes 1; the second gives 1 < 1, which is false, so the
     * dialog ends.
     */
    private int mSpeechRetry = 0;
    private int mSpeechMaxRetry = 1;
    /**
     * Reset to zero when the dialog enters RUNNING; this file never reads it.
     */
    int mDialogCount = 0;

    /**
     * Gets its synonyms from setApp; the constructor does not call setApp.
     */
    KeyWord mGoOnDialogKeyword = new KeyWord();

    /**
     * Adds the three "go on" phrases from string resources; a null app clears mApp and leaves the
     * keyword as it was.
     */
    public void setApp(Talk2HUEApplication app) {
        mApp = app;
        if (mApp != null) {
            mGoOnDialogKeyword.addSynonym(mApp.getResources().getString(R.string.sc_go_on));
            mGoOnDialogKeyword.addSynonym(mApp.getResources().getString(R.string.sc_go_on_syn1));
            mGoOnDialogKeyword.addSynonym(mApp.getResources().getString(R.string.sc_go_on_syn2));
        }
    }

    public SpeechDialog(Talk2HUEApplication app, TalkActivity activity) {
        mApp = app;
        mActivity = activity;
        // Creation listeners run before the activity is added, so any listener they register is
        // notified ahead of the activity.
        for (SpeechDialogCreationListener creationListener : mCreationListeners) {
            creationListener.onDialogCreated(this);
        }
        addListener(mActivity);
        // Clears the counter that noUserInput checks before it allows a retry.
        CurrentDialogSuccessfulCommandsCounter.reset();
    }

    public SD_TYPE getDialogType() {
        return mDialogType;
    }

    public void addListener(SpeechDialogListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
            Log.d(TAG, "Adding listener: " + listener + " size now: " + mListeners.size());
        }
    }
    public void removeListener(SpeechDialogListener listener) {
        synchronized (mListeners) {
            Log.d(TAG, "Removing listener: " + listener);
            mListeners.remove(listener);
        }
    }

    /**
     * Entering RUNNING clears retries and counters before listeners hear of it, so they see a
     * fresh dialog. Listeners run while the list lock is held and the list is being iterated, so a
     * callback must not add or remove listeners, or the iteration throws
     * ConcurrentModificationException.
     */
    private void setState(SD_STATE state) {
        switch (state) {
            case SD_STATE_RUNNING:
                mSpeechRetry = 0;
                mDialogCount = 0;
                CurrentDialogSuccessfulCommandsCounter.reset();
                break;
        }
        mCurrentState = state;
        synchronized (mListeners) {
            for (SpeechDialogListener listener : mListeners) {
                listener.stateChanged(state);
            }
        }
    }

    public SD_STATE getState() {
        return mCurrentState;
    }

    public static void addCreationListener(SpeechDialogCreationListener listener) {
        mCreationListeners.add(listener);
    }
    public static void removeCreationListener(SpeechDialogCreationListener listener) {
        mCreationListeners.remove(listener);
    }

    public TalkActivity getActivity() {
        return mActivity;
    }

    /**
     * starts the dialog with initial command without requesting
     * a phrase that has to be spoken to start dialog
     * @param initialCommand optional initial command
     * @param dialogType dialog type
     */
    public void startDialog(String initialCommand, SD_TYPE dialogType) {
        // A second start while running is only logged; the dialog type stays unchanged.
        if (mCurrentState == SD_STATE.SD_STATE_RUNNING) {
            Log.d(getClass().getSimpleName(), "Command already running.");
        } else {
            mDialogType = dialogType;

            // A null or blank command falls through to the boolean overload with the start phrase
            // requested.
            if (initialCommand != null && !initialCommand.trim().isEmpty()) {
                setState(SD_STATE.SD_STATE_RUNNING);
                ExecutableCommand executedCommand = mActivity.sendMessage(initialCommand, true);
                if (executedCommand != null) {
                    Log.d(getClass().getName(), "Initial command recognized.");
                        boolean hasGoonKeyword = mGoOnDialogKeyword.matchedInText(initialCommand, true);
                    // Continues only when the spoken text holds a "go on" synonym and the executed
                    // command allows more; otherwise the dialog ends at once.
                    if (hasGoonKeyword && !executedCommand.dialogMustBeTerminatedAfter()) {
                        Log.d(getClass().getName(), "Initial command recognized with goon keyword.");
                        continueDialog();
                    } else {
                        endDialog();
                    }
                    // initial command has been ok
                    synchronized (mListeners) {
                        Log.d(TAG, "Dialog done, informing listeners: " + mListeners.size());
                        for (SpeechDialogListener listener : mListeners) {
                            listener.onDialogSuccessfulCommand();
                        }
                    }

                } else {
                    Log.d(getClass().getName(), "Initial command not recognized. Starting normal dialog.");
                    // An unrecognized initial command is not counted as a failure; the dialog is
                    // already RUNNING and simply listens, speaking the start prompt first only for
                    // LONG.
                    if (dialogType != SD_TYPE.SD_TYPE_SHORT && dialogType != SD_TYPE.SD_TYPE_MEDIUM) {
                        mActivity.speak(mApp.getContext().getDialogPromptsManager().getDialogStart(),
                                true);
                    }
                    mActivity.startSpeechIntent(false, false);
                }
            } else {
                // initial command empty
                startDialog(true, dialogType);
            }
        }
    }

    /**
     * starts the dialog without an initial command
     * @param initialPhrase  whether an initial phrase indicating that dialog is started
     *                       has to be said (set only if dialog has not already been activated)
     * @param dialogType   dialog parameter
     */
    public void startDialog(boolean initialPhrase, SD_TYPE dialogType) {
        if (mCurrentState == SD_STATE.SD_STATE_RUNNING) {
            Log.d(getClass().getSimpleName(), "Command already running.");
        } else {
            mDialogType = dialogType;

            setState(SD_STATE.SD_STATE_RUNNING);
            // The start phrase is honoured only for LONG dialogs.
            if (initialPhrase && dialogType != SD_TYPE.SD_TYPE_SHORT && dialogType != SD_TYPE.SD_TYPE_MEDIUM) {
                mActivity.speak(mApp.getContext().getDialogPromptsManager().getDialogStart(),
                        true);
            }
            mActivity.startSpeechIntent(false, false);
            Log.d(getClass().getSimpleName(), "Speech dialog started");
        }
    }

    public void endDialog() {
        endDialog(false);
    }

    public void endDialog(boolean aborted) {
        // IDLE is set before speech stops, so results arriving afterwards are only logged by
        // handleUserInput(String) and noUserInput.
        setState(SD_STATE.SD_STATE_IDLE);
        mActivity.stopSpeech();
        Log.d(getClass().getSimpleName(), "Speech dialog finished");
        // When the continuous service is active in any form, the calling thread sleeps one second
        // and then sets that service running; afterDialogEnd is then not called, and the aborted
        // flag has no effect.
        if (mApp.getContinuousService().getCurrentState() != ISpeechContinuous.SCS_STATE.SCS_STATE_INACTIVE) {

            Log.d("TalkActivity", "Continuous speech service is requested, so starting recognition.");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mApp.getContinuousService().setState(ISpeechContinuous.SCS_STATE.SCS_STATE_ACTIVE_AND_RUNNING);
        } else {
            mActivity.afterDialogEnd(aborted);
        }
    }

    /**
     * Raising the counter stops noUserInput from retrying later in this dialog, while resetting
     * mSpeechRetry gives a misrecognition one fresh retry. The state stays RUNNING.
     */
    public void continueDialog() {
        CurrentDialogSuccessfulCommandsCounter.increaseCounter();
        mSpeechRetry = 0;
        mActivity.speak(mApp.getResources().getString(R.string.sc_continue_dialog),
                true);
        mActivity.startSpeechIntent(false, false);
    }

    public void handleUserInput(ArrayList<String> matches) {
        if (matches.size() <= 0) {
            Log.d(getClass().getSimpleName(), "Matches list was empty");
            noUserInput();

        } else {
            // Only the first recognition alternative is used.
            String speech = matches.get(0);
            // Compares the whole phrase with the continuous command, ignoring case. On a match it
            // re-prompts and listens without checking or changing the state and without running a
            // command.
            if (speech.toLowerCase().equals(mApp.getContext().getContinuousCommand().toLowerCase())) {
                // "continuous keyword" has been said => continue interaction as separate dialog
                mActivity.speak(mApp.getContext().getDialogPromptsManager().getDialogStart(), true);
                mActivity.startSpeechIntent(false, false);
                Log.d(getClass().getSimpleName(), "Speech dialog started after keyword");
            } else  {
                handleUserInput(speech);
            }
        }


    }

    /**
     * handle speech input from either continuous speech dialog or explicit dialog
     * No possibility of handling keyword as in method handleUserInput(ArrayList<String> matches)
     * (except from keyword synonyms).
     * @param speech
     */
    public void handleUserInput(String speech) {
        Log.i(getClass().getSimpleName(), "Speech recognition result: " + speech);
        if (mCurrentState == SpeechDialog.SD_STATE.SD_STATE_IDLE) {
            Log.d("TalkActivity", "Dialog not running, but input.");
        } else {
            ExecutableCommand executedCommand = mActivity.sendMessage(speech, true);

            if (executedCommand != null) {
                // The one-argument match is used here, while startDialog passes a second argument.
                boolean hasGoonKeyword = mGoOnDialogKeyword.matchedInText(speech);
                if (hasGoonKeyword && !executedCommand.dialogMustBeTerminatedAfter()) {
                    continueDialog();
                } else {
                    // Unlike startDialog, success listeners are told only when the dialog ends;
                    // continuing notifies no one.
                    endDialog();

                    // command has been ok
                    synchronized (mListeners) {
                        Log.d(TAG, "Dialog done, informing listeners: " + mListeners.size());
                        for (SpeechDialogListener listener : mListeners) {
                            listener.onDialogSuccessfulCommand();
                        }
                    }

                }

            } else {
                userInputNotRecognized(speech);
            }
        }
    }


    /**
     * Listeners hear of missing input first, in every dialog type. Example for LONG: the first
     * silence has counter 0 and 0 < 1, so it retries; a second silence ends the dialog. After any
     * continued command the counter is above zero, so silence ends the dialog at once.
     */
    public void noUserInput() {
        if (mCurrentState == SpeechDialog.SD_STATE.SD_STATE_IDLE) {
            Log.d("TalkActivity", "Dialog not running, but error input.");

        } else {
            // inform listeners
            synchronized (mListeners) {
                for (SpeechDialogListener listener : mListeners) {
                    listener.onNoUserInput();
                }
            }
            if (mDialogType == SD_TYPE.SD_TYPE_SHORT) {
                endDialog();
            } else {
                if (CurrentDialogSuccessfulCommandsCounter.getCounter() == 0 && mSpeechRetry < mSpeechMaxRetry) {
                    mSpeechRetry++;
                    mActivity.speak(mApp.getResources().getString(R.string.sc_no_input_retry), true);
                    mActivity.startSpeechIntent(false, false);
                } else {
                    mActivity.speak(mApp.getResources().getString(R.string.sc_not_understood_end), true);
                    endDialog();
                }
            }
        }
    }

    /**
     * Speaks the error and calls endDialog whether or not a dialog is running.
     */
    public void networkError() {
        mActivity.speak(mApp.getResources().getString(R.string.sc_network_error), true);
        endDialog();
    }

    public void noSpeechRecognition() {
        // no speech recognition available on device => send message to GA
        mActivity.speak(mApp.getResources().getString(R.string.sc_recognizer_not_available), true);
        // Reports a missing recognizer as an analytics event labelled with manufacturer, model and
        // OS release.
        mApp.getDefaultTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Errors")
                .setAction("RecognizerNotAvailable")
                .setLabel(Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE)
                .build());

        endDialog();
    }

    /**
     * Unlike noUserInput, this ignores the successful-command counter, so a retry remains
     * available after continueDialog.
     */
    public void userInputNotRecognized(String speech) {
        if (mDialogType == SD_TYPE.SD_TYPE_SHORT) {
            // A SHORT dialog only shows a toast and ends without speaking.
            mActivity.showToast(speech + " " + mApp.getResources().getString(R.string.sc_not_understood), Toast.LENGTH_LONG );
            endDialog();
        } else {
            mActivity.speak(speech + " " + mApp.getResources().getString(R.string.sc_not_understood), true);
            mActivity.showToast(speech + " " + mApp.getResources().getString(R.string.sc_not_understood), Toast.LENGTH_LONG );
            if (mSpeechRetry < mSpeechMaxRetry) {
                mSpeechRetry++;
                mActivity.speak(mApp.getResources().getString(R.string.sc_not_understood_retry), true);
                mActivity.startSpeechIntent(false, false);

            } else {
                mActivity.speak(mApp.getResources().getString(R.string.sc_not_understood_end), true);
                endDialog();
            }
        }
    }

    /**
     * Used for recognizer errors other than network ones, so they follow the same retry rules as
     * silence.
     */
    public void userInputInvalid() {
        noUserInput();
    }
}
