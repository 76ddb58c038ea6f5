// Stand-in for pocketsphinx's SpeechRecognizerSetup (edu.cmu.pocketsphinx): collects the decoder
// options (acoustic model, dictionary, keyword threshold, flags) and builds a SpeechRecognizer
// that keeps them. No decoder is loaded: the model files need not exist.
package edu.cmu.pocketsphinx;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizerSetup {

	private final Map<String, Object> options = new HashMap<String, Object>();

	private SpeechRecognizerSetup() {
	}

	public static SpeechRecognizerSetup defaultSetup() {
		return new SpeechRecognizerSetup();
	}

	public SpeechRecognizerSetup setAcousticModel(File model) {
		options.put("-hmm", model.getPath());
		return this;
	}

	public SpeechRecognizerSetup setDictionary(File dictionary) {
		options.put("-dict", dictionary.getPath());
		return this;
	}

	public SpeechRecognizerSetup setKeywordThreshold(float threshold) {
		options.put("-kws_threshold", Float.valueOf(threshold));
		return this;
	}

	public SpeechRecognizerSetup setBoolean(String key, boolean value) {
		options.put(key, Boolean.valueOf(value));
		return this;
	}

	public SpeechRecognizer getRecognizer() throws IOException {
		return new SpeechRecognizer(new HashMap<String, Object>(options));
	}
}
