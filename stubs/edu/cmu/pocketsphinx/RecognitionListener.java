// Stand-in for pocketsphinx's RecognitionListener (edu.cmu.pocketsphinx): the callbacks
// SpeechRecognizer makes on the main thread while it listens.
package edu.cmu.pocketsphinx;

public interface RecognitionListener {

	public void onBeginningOfSpeech();

	public void onEndOfSpeech();

	public void onPartialResult(Hypothesis hypothesis);

	public void onResult(Hypothesis hypothesis);

	public void onError(Exception error);

	public void onTimeout();
}
