// Stand-in for pocketsphinx's SpeechRecognizer (edu.cmu.pocketsphinx): keeps the keyphrase
// searches it was given (name -> phrase, with the keyword threshold from SpeechRecognizerSetup)
// and which one it listens with. No audio engine runs here: what it "hears" is text handed to
// hear(String). While listening, text that contains the current search's keyphrase is reported
// as a Hypothesis through onPartialResult, and stop() reports the last hypothesis through
// onResult, all posted to the main thread like the recognizer's own events. The microphone is
// one: getLatest() is the recognizer built last, the one a speaker is heard by.
package edu.cmu.pocketsphinx;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpeechRecognizer {

	private static final String TAG = "SpeechRecognizer";

	private final Map<String, Object> options;
	private final Map<String, String> keyphrases = new HashMap<String, String>();
	private final Map<String, Float> thresholds = new HashMap<String, Float>();
	private final List<RecognitionListener> listeners = new ArrayList<RecognitionListener>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private String searchName = null;
	private boolean listening = false;
	// counts listening sessions, so a timeout only ends the session it was set for
	private int session = 0;
	private Hypothesis hypothesis = null;

	private static volatile SpeechRecognizer latest = null;

	SpeechRecognizer(Map<String, Object> options) {
		this.options = options;
		latest = this;
	}

	public static SpeechRecognizer getLatest() {
		return latest;
	}

	/** The keyword threshold the named keyphrase search was added with (null if none). */
	public synchronized Float getKeywordThreshold(String searchName) {
		return thresholds.get(searchName);
	}

	public synchronized void addListener(RecognitionListener listener) {
		listeners.add(listener);
	}

	public synchronized void addKeyphraseSearch(String name, String keyphrase) {
		keyphrases.put(name, keyphrase);
		Object threshold = options.get("-kws_threshold");
		thresholds.put(name, threshold instanceof Float ? (Float) threshold : null);
	}

	public synchronized String getSearchName() {
		return searchName;
	}

	public synchronized boolean startListening(String searchName) {
		return startListening(searchName, -1);
	}

	/**
	 * Starts listening with the named search. A timeout (ms, -1 for none) ends the listening
	 * with onTimeout. Fails with IllegalArgumentException for a search that was never added.
	 */
	public synchronized boolean startListening(String searchName, int timeout) {
		if (listening) {
			return false;
		}
		if (!keyphrases.containsKey(searchName)) {
			throw new IllegalArgumentException("No such search: " + searchName);
		}
		this.searchName = searchName;
		Log.d(TAG, "Start listening with search " + searchName + ": " + keyphrases.get(searchName)
				+ " threshold " + thresholds.get(searchName));
		listening = true;
		hypothesis = null;
		final int started = ++session;
		if (timeout != -1) {
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					timeOut(started);
				}
			}, timeout);
		}
		return true;
	}

	private void timeOut(int started) {
		synchronized (this) {
			if (!listening || session != started) {
				return;
			}
			listening = false;
		}
		for (RecognitionListener listener : copyListeners()) {
			listener.onTimeout();
		}
	}

	/**
	 * Stops listening and reports the last hypothesis (null if nothing was recognized) as the
	 * final result. Returns false if it was not listening.
	 */
	public synchronized boolean stop() {
		if (!listening) {
			return false;
		}
		listening = false;
		final Hypothesis result = hypothesis;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (RecognitionListener listener : copyListeners()) {
					listener.onResult(result);
				}
			}
		});
		return true;
	}

	/**
	 * Stops listening without a final result. Returns false if it was not listening.
	 */
	public synchronized boolean cancel() {
		if (!listening) {
			return false;
		}
		listening = false;
		return true;
	}

	public synchronized void shutdown() {
		listening = false;
		listeners.clear();
	}

	/**
	 * The stand-in's ear: text spoken to the recognizer. While listening, the utterance is
	 * reported as speech (onBeginningOfSpeech, onEndOfSpeech) and, if it contains the current
	 * search's keyphrase (ignoring case), the keyphrase is reported as a partial result in
	 * between. Returns whether the keyphrase was recognized.
	 */
	public boolean hear(String text) {
		final Hypothesis heard;
		synchronized (this) {
			if (!listening || text == null) {
				return false;
			}
			String keyphrase = keyphrases.get(searchName);
			if (keyphrase != null && text.toLowerCase().contains(keyphrase.toLowerCase())) {
				// a certain match: log probability 0
				hypothesis = new Hypothesis(keyphrase, 0, 0);
				heard = hypothesis;
			} else {
				heard = null;
			}
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (RecognitionListener listener : copyListeners()) {
					listener.onBeginningOfSpeech();
				}
				if (heard != null) {
					for (RecognitionListener listener : copyListeners()) {
						listener.onPartialResult(heard);
					}
				}
				for (RecognitionListener listener : copyListeners()) {
					listener.onEndOfSpeech();
				}
			}
		});
		return heard != null;
	}

	private synchronized List<RecognitionListener> copyListeners() {
		return new ArrayList<RecognitionListener>(listeners);
	}
}
