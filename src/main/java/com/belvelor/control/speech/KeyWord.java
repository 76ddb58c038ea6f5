package com.belvelor.control.speech;

import java.util.ArrayList;
import java.util.List;

/**
 * Matching compares lower-cased synonyms using String.contains, which is case-sensitive, so text
 * should already be lower case.
 */
public class KeyWord {

    private List<String> fSynonyms = new ArrayList<String>();

    /** Synonyms as String and in lower case so that comparison is much easier. */
    private List<String> fSynonymsLowerCase = new ArrayList<String>();

    public KeyWord() {

        super();
    }

    public void addSynonym(String mean) {

        fSynonymsLowerCase.add(mean.toLowerCase());
        fSynonyms.add(mean);
    }

    /**
     * Returns the live lower-case list.
     */
    public List<String> getSynonyms() {

        return fSynonymsLowerCase;
    }

    public List<String> getSynonymsWithCase() {

        return fSynonyms;
    }

    public boolean matchedInText(String text) {

        return matchedInText(text, false);
    }

    /**
     * With notWithinWord, an occurrence counts if it starts the text or follows a space, and ends
     * the text or is followed by a space.
     */
    public boolean matchedInText(String text, boolean notWithinWord) {

        boolean matchedKeyWord = false;
        for (String synonymString : getSynonyms()) {

            if (synonymString == null) {

                System.out.println("Synonym was null");
                continue;
            } else if (!text.contains(synonymString)) {

                continue;
            } else if (!notWithinWord) {

                matchedKeyWord = true;
                break;
            } else {

                int index = text.indexOf(synonymString);
                while (index >= 0) {

                    // Short-circuiting keeps charAt in range at either end of text.
                    if ((index == 0 || text.charAt(index - 1) == ' ') &&
                        (index == text.length() - synonymString.length() || text.charAt(index + synonymString.length()) == ' ')) {

                        matchedKeyWord = true;
                        break;
                    } else {

                        // Look for the next occurrence, this one may be part of another word
                        // (brown and brownie for example).
                        index = text.indexOf(synonymString, index + 1);
                    }
                }
            }
        }

        return matchedKeyWord;
    }

}
