/*
 * Holds one named voice command as an ordered list of keywords, each with synonyms, plus the item
 * control id and fixed response it was configured with. match() checks a spoken sentence against
 * every keyword and, when all are present, builds an ExecutableCommand that carries the score and
 * the sentence with the recognised words removed. getSpeakableCommands() builds a sample phrase
 * from the keywords for help output.
 */
package com.belvelor.control.commands;

import com.belvelor.control.IContext;
import com.belvelor.control.speech.KeyWord;

import java.util.ArrayList;
import java.util.List;

public class Command {
	protected String fName = "";
	protected String fItemControlId = "";
	protected List<KeyWord> fKeyWords = new ArrayList<KeyWord>();
	protected IContext fContext = null;
	protected String mResponse = "";

	public Command(IContext context, String name, String itemControlId,
				   String response) {
		fName = name;
		fItemControlId = itemControlId;
		fContext = context;
		mResponse = response;
	}

	public void addKeyWord(KeyWord keyWord) {
		fKeyWords.add(keyWord);
	}

	public List<KeyWord> getKeyWords() {
		return fKeyWords;
	}

	@Override
	public String toString() {
		return fName;
	}

	/**
	 * Every keyword must have at least one synonym contained in fullCommand; the score is the
	 * number of matched keywords. With keywords {light, lamp} and {on}, "turn the lamp on" matches
	 * lamp and on, gives score 2 and leftover "turn the  ". An empty keyword list matches anything
	 * with score 0.
	 */
	public ExecutableCommand match(String fullCommand) {

		boolean match = true;
		int score = 0;
		String fullCommandWithoutRecognized = fullCommand;

		for (KeyWord keyWord : fKeyWords) {
			boolean matchedKeyWord = false;
			for (String synonymString : keyWord.getSynonyms()) {
				if (synonymString != null) {
					// The search is case-sensitive and runs on the unmodified sentence, so a
					// synonym already removed as part of an earlier keyword can still count again.
					if (fullCommand.contains(synonymString)) {
						matchedKeyWord = true;
						// replace() removes every occurrence of the synonym, not just the first.
						fullCommandWithoutRecognized = fullCommandWithoutRecognized
								.replace(synonymString, "");
						score++;
						// Only the first matching synonym per keyword is used and scored.
						break;
					}
				} else {
					System.out.println("Synonym was null in command " + fName);
				}
			}

			// A keyword without synonyms can never match, so it makes the whole command fail.
			if (!matchedKeyWord) {
				match = false;
			}
		}

		if (match) {
			return new ExecutableCommand(score, fContext, this, fItemControlId,
					"", mResponse, fullCommandWithoutRecognized);
		} else {
			return null;
		}
	}

	// Getter & Setter
	public String getItemControlId() {
		return fItemControlId;
	}

	public String getName() {
		return fName;
	}

	public String getResponse() {
		return mResponse;
	}

	public void setItemControlId(String itemControlId) {
		fItemControlId = itemControlId;
	}

	public void setName(String pName) {
		this.fName = pName;
	}

	public void setKeyWords(List<KeyWord> keyWords) {
		this.fKeyWords = keyWords;
	}

	public void setResponse(String response) {
		this.mResponse = response;
	}

	/**
	 * The result always holds exactly one phrase: the first synonym of each keyword that has
	 * synonyms, each followed by a space.
	 */
	public List<String> getSpeakableCommands() {
		ArrayList<String> speakableCommands = new ArrayList<String>();
		String speakableCommand = new String();

		for (KeyWord keyWord : fKeyWords) {
			if (keyWord.getSynonyms().size() > 0) {
				speakableCommand += keyWord.getSynonymsWithCase().get(0) + " ";
			}
		}

		speakableCommands.add(speakableCommand);
		
		return speakableCommands;
	}
}
