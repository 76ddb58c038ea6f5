package com.belvelor.control.commands;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;

import com.belvelor.control.IContext;
import com.belvelor.control.bindings.IBinding;
import com.belvelor.control.bindings.IBindingFactory;
import com.belvelor.control.commonlib.R;
import com.belvelor.control.itemcontrols.IBindingExecutor;
import com.belvelor.control.itemcontrols.ItemControl;
import com.belvelor.control.speech.KeyWord;
import com.belvelor.control.util.SimilarityChecker;
import com.belvelor.control.util.SimilarityResult;
import com.belvelor.control.util.StringHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Matches a spoken command against a list of entries (spoken name to value). It tries an exact
 * name, then a position, then the most similar name, and otherwise answers with a help prompt.
 * Without its keywords it still matches exact entry names, starting from score 0.
 */
public class ListCommand extends Command implements ListChangeListener {
	public static final String TAG = "ListCommand";
	public static final int HELP_MAX_COMMANDS = 5;

	/**
	 * A TreeMap, so entries iterate in key order. Spoken positions and the numbers in the help
	 * prompt follow that order, so position 1 is the alphabetically first key.
	 */
	private TreeMap<String, String> mMap = new TreeMap<String, String>();
	ListPopulator mPopulator = null;
	boolean mIsPopulated = false;
	private IBindingFactory mBindingFactory;
	/**
	 * The cache key is the command name plus this suffix. Each cached entry is stored as
	 * "key##value".
	 */
	public static final String CACHED_VALUES_SUFFIX = "-cachedValues";
	
	/**
	 * These are static, so every ListCommand shares them. The words they hold select position 0
	 * and position 1 in match.
	 */
	public static KeyWord ONE_STRINGS = new KeyWord();
	public static KeyWord TWO_STRINGS = new KeyWord();
	
	public ListCommand(IContext context, IBindingFactory bindingFactory, String name, String itemControlId,
			String response) {
		super(context, name, itemControlId, response);
		ONE_STRINGS.addSynonym(fContext.getApp().getResources().getString(R.string.sc_numbers_one));
		TWO_STRINGS.addSynonym(fContext.getApp().getResources().getString(R.string.sc_numbers_two));
		TWO_STRINGS.addSynonym(fContext.getApp().getResources().getString(R.string.sc_numbers_two_syn1));
		TWO_STRINGS.addSynonym(fContext.getApp().getResources().getString(R.string.sc_numbers_two_syn2));
		mBindingFactory = bindingFactory;
	}

	@Override
	public void onChangedEvent() {
		populateList();
	}

	/**
	 * Any missing piece (item control, factory, binding, populator) returns early and leaves mMap
	 * and mIsPopulated unchanged. A null populator leaves mPopulator null, which makes match
	 * return null.
	 */
	public void populateList() {
		// Get all available info for the ItemControl
		ItemControl itemControl = fContext.getItemControls().get(fItemControlId);
		if (itemControl == null) {
			Log.d(TAG, "ItemControl " + fItemControlId + " not found for list populator.");
			return;
		}
		if (mBindingFactory == null) {
			Log.d(TAG, "Bindingfactory null for " + fItemControlId + " not found.");
			return;
		}
		IBinding binding = mBindingFactory.getBinding(itemControl.getBinding(), fContext);
		if (binding == null) {
			Log.d(TAG, "Binding for " + fItemControlId + " not found.");
			return;
		}
		mPopulator = binding.getListPopulator(itemControl.getItemName(), fContext);
		if (mPopulator == null) {
			Log.d(TAG, "Populator " + fItemControlId + " not found.");
			return;
		}
		// Populate the list.
		TreeMap<String, String> populatedList = mPopulator.populateList();
		// Only null means no answer. An empty map counts as an answer and replaces the cache with
		// an empty set.
		if (populatedList == null) {
			// We did not get an answer. Try loading from cache.
			Log.d(TAG, "Populator " + fItemControlId + " delivered no result, using cached values");
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(fContext.getApp());
			Set<String> cachedValues = sharedPrefs.getStringSet(getName()+CACHED_VALUES_SUFFIX, null);
			if (cachedValues != null) {
				// We have saved cached values
				mMap.clear();
				// Log the number of cached entries
				Log.d(TAG, "Found " + cachedValues.size() + " cached values");
				String[] splitString;
				for (String entry : cachedValues) {
					// Entries that don't split into exactly two parts are dropped. For example,
					// "tv##" yields only ["tv"] because split drops trailing empty strings, and a
					// key or value containing "##" yields more than two parts.
					splitString = entry.split("##");
					if (splitString.length == 2) {
						mMap.put(splitString[0], splitString[1]);
					}
				}
				mIsPopulated = true;
				mPopulator.addChangeListener(this);
			} else {
				Log.d(TAG, "No list cache available for " + getName()+CACHED_VALUES_SUFFIX);
			} 
			return;
		}
		// We got an answer. Save list in cache preferences.
		Set<String> cachedValues = new HashSet<String>();
		// Save all entries in set
		mMap.clear();
		for (Map.Entry<String, String> entry : populatedList.entrySet()) {
			// Filter out entries with length 0 or 1
			if (entry.getKey().length() > 1) {
				mMap.put(entry.getKey(), entry.getValue());
				cachedValues.add(entry.getKey()+"##"+entry.getValue());
			}
		}
    	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(fContext.getApp());
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		// A string set keeps no order. Reloading into the TreeMap restores key order.
		prefsEditor.putStringSet(getName()+CACHED_VALUES_SUFFIX, cachedValues);
    	Log.d(TAG, "Saving " + cachedValues.size() + " cached values to " + getName()+CACHED_VALUES_SUFFIX);
		prefsEditor.commit();
		// The listener is added after a fresh result, and also when the cache was used. A change
		// event then runs populateList again.
		mPopulator.addChangeListener(this);
		mIsPopulated = true;
	}
	
	@Override
	public ExecutableCommand match(String fullCommand) {
		boolean isMatch = true;
		String prompt = "";
		String searchString = fullCommand;
		int score = 2;
			
		for (KeyWord keyWord : fKeyWords) {
			boolean foundAnyStringOfKeyWord = false;
			for (String synonym : keyWord.getSynonyms()) {
				if (synonym == null) {
					System.out.println("Synonym was null in command " + fName);
					continue;
				}
				// Only the first matching synonym of each keyword counts. It is removed from
				// searchString so that the parameter search sees only the rest of the command.
				if (fullCommand.contains(synonym)) {
					foundAnyStringOfKeyWord = true;
					// Add additional score per match
					score++;
					
					prompt += keyWord.getSynonyms().get(0) + ' ';
					searchString = StringHelper.replaceStandaloneString(searchString, synonym);
					break;
				} 
			}
			if (!foundAnyStringOfKeyWord) {
				isMatch = false;
			}
		}
		if (isMatch) {
			Log.d(TAG, "List command recognized all string values. Searching for parameter in " + searchString);
			// Populates lazily on first use. If population failed, mPopulator stays null and the
			// command does not match.
			if (!mIsPopulated) {
				populateList();
			}
			if (mPopulator == null) {
				Log.d(TAG, "Populator was null.");
				return null;
			}
			// Search for full string inside kv string
			if (true) {
				int i = 0;
				Iterator<Map.Entry<String, String>> it = entriesLongestFirst().iterator();
				while (it.hasNext()) {
					Map.Entry<String, String> entry = it.next();
					// The key is lowercased but fullCommand is used as given. The longest
					// contained key wins, so with keys "lamp" and "lamp two", the command
					// "lamp two" selects "lamp two".
					if (fullCommand.contains(entry.getKey().toLowerCase())) {
						// createParams gets the text with keywords removed. Its first value is
						// appended after ";" and its second is spoken in the prompt.
						Pair<String, String> commandParams = mPopulator.createParams(searchString);
						
						String sendParam;
						// If we have an controlItem define it
						if ((mPopulator.getControlItem() != null) && !mPopulator.getControlItem().isEmpty()) {
							// The result has the form "controlItem:value;extra", or just "value"
							// without a control item or extra parameters.
							sendParam = mPopulator.getControlItem() + ":" + entry.getValue();
						} else {
							sendParam = entry.getValue();
						}
						
						// If we have additional parameters add them with seperator ";"
						if ((commandParams.first != null) && !commandParams.first.isEmpty()) {
							sendParam = sendParam + ";" + commandParams.first;
						}
						
						// Add potential score from binding if keyword is present
						score += addScoreFromBindingKeywords(fullCommand);
						ExecutableStringCommand command = new ExecutableStringCommand(score, fContext, this, 
								fItemControlId, sendParam, mResponse, searchString);
						
						// The entry name is repeated only when repeat-command prompts are enabled.
						// Otherwise the prompt is empty.
						command.setPrompt((fContext.getDialogPromptsManager().getRepeatCommand() ? entry.getKey()+" "+commandParams.second+" " : ""));
						return command;
					}
					i++;
				}
			}
			// Also search for special index strings like "one".
			String commandIndex = "[0-9]+";
			Pattern p = Pattern.compile(commandIndex, Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(fullCommand);
			int index = -1;
			if (m.find()) {
				try {
					index = Integer.valueOf(m.group());
					// Shift all entries by one, otherwise list one will become command 0;
					index -= 1;
					if (index < 0) {
						index = 0;
					}
					System.out.println("Found index: " + index);
				} catch (Exception e) {
					// Nothing to do;
				}
			}
			// The words for one and two override any digit found.
			if (ListCommand.ONE_STRINGS.matchedInText(fullCommand)) {
				index = 0;
			} else if (ListCommand.TWO_STRINGS.matchedInText(fullCommand)) {
				index = 1;
			}	
			// An out-of-range index is only logged, and matching falls through to the similarity
			// search.
			if (index >= mMap.size()) {
				Log.d(TAG, "Index not available: " + index + " size: " + mMap.size());
			}
			if ((index != -1) && (index < mMap.size())) {
				String param = "";
				String name = "";
				int i = 0;
				Iterator<Map.Entry<String, String>> it = mMap.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, String> entry = it.next();
					// A TreeMap has no positional access, so it is walked up to the index.
					if (i == index) {
						name = entry.getKey();
						param = entry.getValue();
						break;
					}
					i++;
				}
				Pair<String, String> commandParams = mPopulator.createParams(searchString);
				
				String sendParam;
				// If we have an controlItem define it
				if ((mPopulator.getControlItem() != null) && !mPopulator.getControlItem().isEmpty()) {
					sendParam = mPopulator.getControlItem() + ":" + param;
				} else {
					sendParam = param;
				}
				
				// If we have additional parameters add them with seperator ";"
				if ((commandParams.first != null) && !commandParams.first.isEmpty()) {
					sendParam = sendParam + ";" + commandParams.first;
				}
				
				// Add potential score from binding if keyword is present
				score += addScoreFromBindingKeywords(fullCommand);
				ExecutableStringCommand command = new ExecutableStringCommand(score, fContext, this, 
						fItemControlId, sendParam, mResponse, searchString);
				
				command.setPrompt((fContext.getDialogPromptsManager().getRepeatCommand() ? name+" "+commandParams.second+" " : ""));
				return command;
			}
			// Also search for similar strings
			// If nothing matched so far, pick the most similar list entry
			{
				int i = 0;
				SimilarityResult bestResult = null;
				// Remove all single charakter strings to get a better match. 
				String search = searchString.trim().toLowerCase();
				String[] splitStrings = search.split(" ");
				search = "";
				for (String splitString : splitStrings) {
					if (splitString.length() > 1) {
						if (i > 0) {
							search += " ";
						}
						search += splitString;
						i++;
					}
				}
				
				i = 0;
				Log.d(TAG, "Checking for similar entry.");
				Iterator<Map.Entry<String, String>> it = mMap.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, String> entry = it.next();
					String test = entry.getKey().toLowerCase();
					//Calculate the distance between the two strings
					double distance = SimilarityChecker.getDistance(search, test);
					// A larger distance counts as a better match. Strict ">" keeps the earlier key
					// on ties, and a best result must exceed 0.6 to be used.
					if (distance > 0) {
						if ((bestResult == null) || (distance > bestResult.distance)) {
							bestResult = new SimilarityResult(entry.getKey(), entry.getValue(), distance, i, null);
							Log.d(TAG, "New best similar entry: " + test + " search: " + search + " distance: " + distance);
						}
					}
					i++;
				}	
				
				if ((bestResult != null) && (bestResult.distance > 0.6)) {
					Pair<String, String> commandParams = mPopulator.createParams(searchString);
					
					String sendParam;
					// If we have an controlItem define it
					if ((mPopulator.getControlItem() != null) && !mPopulator.getControlItem().isEmpty()) {
						sendParam = mPopulator.getControlItem() + ":" + bestResult.value;
					} else {
						sendParam = bestResult.value;
					}
					
					// If we have additional parameters add them with seperator ";"
					if ((commandParams.first != null) && !commandParams.first.isEmpty()) {
						sendParam = sendParam + ";" + commandParams.first;
					}
					
					Log.d(TAG, "Found similar enough entry: " + mResponse);
					// Add potential score from binding if keyword is present
					score += addScoreFromBindingKeywords(fullCommand);
					ExecutableStringCommand command = new ExecutableStringCommand(score, fContext, this, 
							fItemControlId, sendParam, mResponse, searchString);
					
					command.setPrompt((fContext.getDialogPromptsManager().getRepeatCommand() ? bestResult.key+" "+commandParams.second+" " : ""));
					return command;
				}
			}
			Log.d(TAG, "Not recognized parameter in: " + fullCommand + " size of entries: " + mMap.size());
			// An empty list with a no-entries prompt speaks that prompt. Otherwise the count, the
			// help text, and numbered names are spoken.
			prompt = mPopulator.getNoEntriesPrompt();
			if ((mMap.size() == 0) && (prompt != null) && !prompt.isEmpty()) {
				// do nothing
			} else {
				prompt = mMap.size() + " " + fContext.getApp().getResources().getString(R.string.sc_list_help) + " ";
				if (mMap.size() > HELP_MAX_COMMANDS) {
					prompt += fContext.getApp().getResources().getString(R.string.sc_list_help_among_others) + " ";
				}
				int i = 0;
				for (Map.Entry<String, String> e : mMap.entrySet()) {
					// Breaking when i reaches HELP_MAX_COMMANDS lists up to 5 entries, numbered 1
					// to 5.
					if (i >= HELP_MAX_COMMANDS) {
						break;
					}
					prompt += e.getKey().toLowerCase() + " " + (i + 1) + " ";
					i++;
				}
			}
			score += addScoreFromBindingKeywords(fullCommand);
			// This command has no target and empty parameters; it only carries the help prompt.
			return new ExecutableCommand(score, fContext, null, "", "", prompt, searchString);
		} else {
			// Without keywords only exact entry names are tried, with no position or similarity
			// search.
			score = 0;
			// The list command considers itself a fallback command for list values
			// and matches list entries directly without keywords.
			
			Log.d(TAG, "List command recognized no command string values. Trying list entries directly.");
			// Search for full string inside kv string
			if (!mIsPopulated) {
				populateList();
			}
			if (mPopulator == null) {
				Log.d(TAG, "Populator was null.");
				return null;
			}
			int i = 0;
			Iterator<Map.Entry<String, String>> it = entriesLongestFirst().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				if (fullCommand.contains(entry.getKey().toLowerCase())) {
					Pair<String, String> commandParams = mPopulator.createParams(searchString);
					
					String sendParam;
					// If we have an controlItem define it
					if ((mPopulator.getControlItem() != null) && !mPopulator.getControlItem().isEmpty()) {
						sendParam = mPopulator.getControlItem() + ":" + entry.getValue();
					} else {
						sendParam = entry.getValue();
					}
					
					// If we have additional parameters add them with seperator ";"
					if ((commandParams.first != null) && !commandParams.first.isEmpty()) {
						sendParam = sendParam + ";" + commandParams.first;
					}
					
					Log.d(TAG, "List found entry directly: " + entry.getKey());
					// Add potential score from binding if keyword is present
					score += addScoreFromBindingKeywords(fullCommand);
					ExecutableStringCommand command = new ExecutableStringCommand(score, fContext, this, 
							fItemControlId, sendParam, mResponse, searchString);
					if ((fKeyWords.size() > 0) && (fKeyWords.get(0).getSynonymsWithCase().size() > 0)) {
						prompt += fKeyWords.get(0).getSynonyms().get(0) + ' ';
					}
					command.setPrompt((fContext.getDialogPromptsManager().getRepeatCommand() ? entry.getKey()+" "+commandParams.second+" " : ""));
					return command;
				}
				i++;
			}
			Log.d(TAG, "List " + getName() + " found nothing in " + fullCommand);
			return null;
		}
	}

	/**
	 * The entries, longest name first (in sort order among names of one length), so that a name
	 * is found before the shorter names it contains.
	 */
	private List<Map.Entry<String, String>> entriesLongestFirst() {
		List<Map.Entry<String, String>> entries = new ArrayList<Map.Entry<String, String>>(mMap.entrySet());
		Collections.sort(entries, new Comparator<Map.Entry<String, String>>() {
			@Override
			public int compare(Map.Entry<String, String> a, Map.Entry<String, String> b) {
				return b.getKey().length() - a.getKey().length();
			}
		});
		return entries;
	}

	// Add potential score from binding if keyword is present
	private int addScoreFromBindingKeywords(String fullCommand) {
		int scoreToAdd = 0;
		Log.d(TAG, "Checking for additional score in binding with " + fullCommand);
		ItemControl itemControl = fContext.getItemControls().get(fItemControlId);
		if (itemControl != null) {
			IBindingExecutor executor = itemControl.getExecutor();
			if (executor != null) {
				KeyWord keyword = executor.getBinding().getMainKeyword();
				if (keyword != null) {
					if (keyword.matchedInText(fullCommand, true)) {
						// Matched the main keyword of the binding. We raise the score
						// of this list command so it is executed with higher priority.
						Log.d(TAG, "Adding additional 3 score from binding "+executor.getBinding().getName());
						scoreToAdd = 3;
					}
				}
			}
		}
		return scoreToAdd;
	}

	@Override
	public List<String> getSpeakableCommands() {
		if (!mIsPopulated) {
			populateList();
		}
		List<String> list = new ArrayList<String>();
		// Join the first synonym of every keyword of the command
		String base = new String();
		Iterator<KeyWord> it = fKeyWords.iterator();
		while (it.hasNext()) {
			KeyWord keyWord = it.next();  
			if (keyWord.getSynonyms().size() > 0) {
				base += keyWord.getSynonymsWithCase().get(0) + " ";
			}
		}
		Iterator<Map.Entry<String, String>> it2 = mMap.entrySet().iterator();
		while (it2.hasNext()) {
			Map.Entry<String, String> entry = it2.next();
			list.add(base + " " + entry.getKey());
		}
		return list;
	}
}
