// Stand-in for pocketsphinx's Hypothesis (edu.cmu.pocketsphinx): the text a search recognized,
// with its best score and its log probability, as SpeechRecognizer hands it to its listeners.
package edu.cmu.pocketsphinx;

public class Hypothesis {

	private final String hypstr;
	private final int bestScore;
	private final int prob;

	public Hypothesis(String hypstr, int bestScore, int prob) {
		this.hypstr = hypstr;
		this.bestScore = bestScore;
		this.prob = prob;
	}

	public String getHypstr() {
		return hypstr;
	}

	public int getBestScore() {
		return bestScore;
	}

	public int getProb() {
		return prob;
	}
}
