/*
 * Turns a recognised utterance into executed commands and a spoken prompt. Construction builds or
 * accepts the shared IContext and runs version checks. It then loads from preferences the player
 * prefix (handed to Checks), the active configuration, the recognizer sensitivity, the wake
 * phrases and the listen type, writing defaults for missing keys. sendCommand asks each configured
 * Command to match the lowercased text, skipping those Checks ignores, and keeps either the best
 * match or an ordered group of compatible matches. It then increments a persistent success
 * counter, notifies the listener, runs what is purchased and appends result and confirmation text
 * to the prompt.
 */
package com.belvelor.control;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.belvelor.control.commands.Command;
import com.belvelor.control.commands.CommandResult;
import com.belvelor.control.commands.ExecutableCommand;
import com.belvelor.control.commands.ExecutableTalkCommand;
import com.belvelor.control.commands.TalkCommand;
import com.belvelor.control.itemcontrols.ItemControl;
import com.belvelor.control.maintenance.VersionCheck;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

@SuppressLint("DefaultLocale")
public class CommandProcessor {

	public final static String TAG = "CommandProcessor";

	private Talk2HUEApplication mApp;
	private Resources fResources = null;
	private IContext fContext = null;
	private CommandProcessorListener mListener = null;
	/**
	 * Default recognizer sensitivity. It is stored as a string preference because initDefaults
	 * reads it back with getString.
	 */
	public static final Integer SPHINX_DEFAULT_SENSITIVITY = 6;
	
	/**
	 * Called once for each sendCommand that finds a match, before the purchase check, so it fires
	 * even when execution is then refused.
	 */
	public interface CommandProcessorListener{
		public void onSuccessfulCommand();
	}
	
	/**
	 * German and English locales are kept as they are, so en_GB stays en_GB. Every French locale
	 * becomes plain French, and any other language shows a toast and falls back to English; for
	 * example, es_ES becomes en.
	 */
	public CommandProcessor(Talk2HUEApplication app, Resources res)
	{

		mApp = app;
		Locale loc = app.getResources().getConfiguration().locale;
		String language = loc.getLanguage();

		Log.d("TalkActivity", "Current locale language: " + language + ". ISO3Language: "+ loc.getISO3Language()+ ". ISO3Counter: " + loc.getISO3Country()
	+ ". Language: " + loc.getLanguage() + ". Country: " + loc.getCountry());

		// Locale.CANADA_FRENCH has language "fr", so this branch takes every French locale and
		// drops its country; fr_BE becomes fr.
		if (language.equals(Locale.CANADA_FRENCH.getLanguage())) {
			loc = Locale.FRENCH;
			language = Locale.FRENCH.getLanguage();
		} else if (language.equals(Locale.GERMAN.getLanguage()) || language.equals(Locale.ENGLISH.getLanguage())
				|| language.equals(Locale.US.getLanguage()) || language.equals(Locale.UK.getLanguage())
				|| language.equals(Locale.FRENCH.getLanguage())) {

		} else {
			app.showToast("Language not supported: " + language + ". Switching to english (" + Locale.ENGLISH.getLanguage() +  ")");
			loc = Locale.ENGLISH;
			language = Locale.ENGLISH.getLanguage();
		}
		
		
		// The context must exist before checkVersions and the preference steps below, because they
		// all read from or write into it.
		fContext = new Context(app, loc, res);
		
		VersionCheck.checkVersions(app, fContext);
		

		fResources = res;
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(app);
		Editor editor = sharedPrefs.edit();
		// Default player prefix. When the key is missing it is written back, so later launches
		// read a stored value.
		String tthiPlayer = "itunes";
		String player = sharedPrefs.getString("pref_key_tthi_player", null);
		if(player == null || player.isEmpty())
		{
			Log.d(getClass().getName(), "Preferences tthi player not found. Setting default");
			player = tthiPlayer;
			editor.putString("pref_key_tthi_player", tthiPlayer);
			editor.commit();
		}
		else
		{
			tthiPlayer = player;
			Log.d(getClass().getName(), "Preferences. tthi player: " + player);
		}
		
		// Must run before any sendCommand, because Checks.ignoreCommand filters by this static
		// prefix.
		Checks.setTTHIPlayer(tthiPlayer);
		
		
		
		String config = "default";
		String pref = sharedPrefs.getString("pref_key_configs", null);
		if(pref == null || pref.isEmpty())
		{
			Log.d(getClass().getName(), "Preferences config not found. Setting default");
			config = "default";
			editor.putString("pref_key_configs", "default");
			editor.commit();
		}else
		{
			config = pref;
			Log.d(getClass().getName(), "Preferences. Config: " + pref);
		}
		
		fContext.getConfigurationManager().setCurrentConfiguration(config);
		
		initDefaults(sharedPrefs, editor);
	}
	
	/**
	 * Uses an already-built context and skips locale selection, but otherwise repeats the same
	 * preference loading. A change to one constructor's preference handling must be mirrored in
	 * the other.
	 */
	public CommandProcessor(Talk2HUEApplication app, Resources res, IContext context)
	{
		mApp = app;
	
		fContext = context;
		
		VersionCheck.checkVersions(app, fContext);

		fResources = res;
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(app);
		Editor editor = sharedPrefs.edit();
		String tthiPlayer = "itunes";
		String player = sharedPrefs.getString("pref_key_tthi_player", null);
		if(player == null || player.isEmpty())
		{
			Log.d(getClass().getName(), "Preferences tthi player not found. Setting default");
			player = tthiPlayer;
			editor.putString("pref_key_tthi_player", tthiPlayer);
			editor.commit();
		}
		else
		{
			tthiPlayer = player;
			Log.d(getClass().getName(), "Preferences. tthi player: " + player);
		}
		
		Checks.setTTHIPlayer(tthiPlayer);
		
		
		
		String config = "default";
		String pref = sharedPrefs.getString("pref_key_configs", null);
		if(pref == null || pref.isEmpty())
		{
			Log.d(getClass().getName(), "Preferences config not found. Setting default");
			config = "default";
			editor.putString("pref_key_configs", "default");
			editor.commit();
		}else
		{
			config = pref;
			Log.d(getClass().getName(), "Preferences. Config: " + pref);
		}
		
		fContext.getConfigurationManager().setCurrentConfiguration(config);
		
		initDefaults(sharedPrefs, editor);
	}
	
	public void setListener(CommandProcessorListener listener)
	{
		mListener = listener;
		Log.d(TAG, "Set listener: " + listener);
	}
	
	
	/**
	 * Sensitivity is parsed with Integer.valueOf from a stored string, so a non-numeric value
	 * throws NumberFormatException out of the constructor. For the two wake phrases, a missing
	 * value only writes a fixed default to preferences; the context setter is called only when a
	 * non-empty value was already stored.
	 */
	private void initDefaults(SharedPreferences sharedPrefs, Editor editor)
	{
		Integer sphinxSensitivity = SPHINX_DEFAULT_SENSITIVITY;
		if(sharedPrefs.contains("pref_key_sphinx_sensitivity"))
		{
			sphinxSensitivity = Integer.valueOf(sharedPrefs.getString("pref_key_sphinx_sensitivity", SPHINX_DEFAULT_SENSITIVITY.toString()));
		}else
		{
			editor.putString("pref_key_sphinx_sensitivity", sphinxSensitivity.toString());
			editor.commit();
		}
		
		fContext.setMasterCommandSensitivity(sphinxSensitivity);
		
		String masterCommand = sharedPrefs.getString("pref_key_master_command", null);
		if(masterCommand == null || masterCommand.isEmpty())
		{
			Log.d(getClass().getName(), "Preferences config not found. Setting default");
			editor.putString("pref_key_master_command", "Paula");
			editor.commit();
		}else
		{
			
			Log.d(getClass().getName(), "Preferences master command: " + masterCommand);
			fContext.setContinuousCommand(masterCommand);
		}
		
		String offlineMasterCommand = sharedPrefs.getString("pref_key_master_command_sphinx", null);
		if(offlineMasterCommand == null || offlineMasterCommand.isEmpty())
		{
			Log.d(getClass().getName(), "Preferences config not found. Setting default");
			editor.putString("pref_key_master_command_sphinx", "Ok Emma");
			editor.commit();
		}else
		{
			
			Log.d(getClass().getName(), "Preferences offline master command: " + offlineMasterCommand);
			fContext.setOfflineContinuousCommand(offlineMasterCommand);
		}
		
		String listenType = sharedPrefs.getString("pref_key_continuous_type", null);
		if(listenType == null || listenType.isEmpty())
		{
			
			// The enum constant's name is stored so that valueOf below can parse it back. A stored
			// string that is not a constant name makes valueOf throw IllegalArgumentException.
			listenType = Context.DEFAULT_CONTINUOUS_LISTEN_TYPE.toString();
			editor.putString("pref_key_continuous_type", listenType);
			editor.commit();
		}else
		{
			
			Log.d(getClass().getName(), "Continuous type: " + listenType);
		}
		
		fContext.setContinuousListenType(IContext.ContinuousListenType.valueOf(listenType));
	}

	public IContext getContext() {
		return fContext;
	}

	public List<String> getCommands() {
		return fContext.getConfigurationManager().getSpeakableCommandStrings();
	}

	/**
	 * Returns the chosen executable with its prompt filled in, or null when nothing matched. A
	 * null argument throws at the first line, before the emptiness check.
	 */
	public ExecutableCommand sendCommand(String speakableCommand) {
		 // Lowercases with the German locale whatever the active language is, and removes every
		 // occurrence of one fixed word that follows a space.
		 String commandFormatted = speakableCommand.toLowerCase(Locale.GERMANY).replace(" schlampe", "");
		ExecutableCommand currentBestExecutableCommand = null;

		if (commandFormatted != null && !commandFormatted.isEmpty())
		{
			if(!Checks.allowMultipleCommands())
			{
				// Single mode: only a strictly greater score replaces the current best, so among
				// equal scores the first command in getAllCommands order wins. Scores 3, 5, 5 keep
				// the first 5.
				for (Command command: fContext.getConfigurationManager().getAllCommands())
				{
					if(!Checks.ignoreCommand(fContext.getApp(), fContext.getItemControls(), command))
					{
							ExecutableCommand newExecutableCommandPart = command.match(commandFormatted);
		
							if (newExecutableCommandPart != null) {
								if (currentBestExecutableCommand == null
										|| currentBestExecutableCommand.getScore() < newExecutableCommandPart.getScore()) {
									currentBestExecutableCommand = newExecutableCommandPart;
									Log.d(TAG, "Found new best command: " + newExecutableCommandPart.getPrompt() + " score: " + newExecutableCommandPart.getScore());
								}else
								{
									Log.d(TAG, "Found command, but old one was better: " + newExecutableCommandPart.getPrompt() + " score: " + newExecutableCommandPart.getScore());
								}
							}
						}
				}
	
				// The counter is incremented before the purchase check, so a refused command still
				// counts toward the free limit that isItemPurchased reads.
				if (currentBestExecutableCommand != null) {
					
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mApp.getBaseContext());
					int commands = settings.getInt("pref_key_successful_commands", 0);
					commands++;
		
					Editor editor = settings.edit();
					editor.putInt("pref_key_successful_commands", commands);
					editor.commit();
					Log.d(TAG, "Successful commands: " + commands);
					
					
					Log.d(TAG, "Command processor successfully found command, informing listeners: " + mListener);
					
					if(mListener != null)
						mListener.onSuccessfulCommand();
					
					// The purchase check looks up controls in getParsedItemControls, while
					// ignoreCommand used getItemControls.
					if(Checks.isItemPurchased(mApp, fContext.getConfigurationManager().getParsedItemControls(), currentBestExecutableCommand.getCommand()))
					{
						CommandResult result = currentBestExecutableCommand.execute();
						
						handleResult(result);
						// The confirmation phrase is added only for a successful result whose
						// command gives no response of its own. The result's speakable message is
						// appended separately afterwards, so both can appear.
						if(result != null && result.isSuccessful() && !currentBestExecutableCommand.providesResponse())
						{
							StringBuilder prompt = new StringBuilder(currentBestExecutableCommand.getPrompt());
							prompt.append(" "+ fContext.getDialogPromptsManager().getSuccessfulCommand(true));
							currentBestExecutableCommand.setPrompt(prompt.toString());
						}
						
						if(result != null && result.isSpeakableMessageValid( fContext.getApp()))
						{
							StringBuilder prompt = new StringBuilder(currentBestExecutableCommand.getPrompt());
							prompt.append(" "+ result.getSpeakableMessage( fContext.getApp()));
							currentBestExecutableCommand.setPrompt(prompt.toString());
						}
						
					}else
					{
						// A refused command is replaced by a talk-only command with score 1. Its
						// prompt is the original prompt followed by the not-purchased text, and
						// nothing is executed.
						TalkCommand NOT_PURCHASED_COMMAND = new TalkCommand(fContext, "", "");
						currentBestExecutableCommand = new ExecutableTalkCommand(
								1,
								fContext,
								NOT_PURCHASED_COMMAND,
								(new StringBuilder(currentBestExecutableCommand.getPrompt())).append(
										" " + fResources.getString(R.string.info_item_not_purchased)).toString(), speakableCommand);
					}
				}
			}else
			{
				// Multi mode: the deque holds execution order, and currentBestExecutableCommand
				// serves as the reference entry that new matches are placed against.
				Deque<ExecutableCommand> commandsToExecute = new ArrayDeque<ExecutableCommand>();
				
				for (Command command: fContext.getConfigurationManager().getAllCommands())
				{
					if(!Checks.ignoreCommand(fContext.getApp(), fContext.getItemControls(), command))
					{
						ExecutableCommand newExecutableCommandPart = command.match(commandFormatted);
		
						if (newExecutableCommandPart != null) {
							// The first match seeds the deque and becomes the reference.
							if (currentBestExecutableCommand == null)
							{
								if(newExecutableCommandPart.getCommand() != null)
									Log.d(TAG, "Found first matching command: " + newExecutableCommandPart.getCommand().getName() + " score: " + newExecutableCommandPart.getScore());
								else
									Log.d(TAG, "Found first matching command: " + newExecutableCommandPart + " score: " + newExecutableCommandPart.getScore());
								commandsToExecute.add(newExecutableCommandPart);
								currentBestExecutableCommand = newExecutableCommandPart;
							}
							else
							{
								boolean added = false;
								try
								{
									// Ordering uses each control's list of item names it may run
									// before. A missing control or command throws here and is
									// caught, leaving added false.
									ItemControl newCommandControl = mApp.getContext().getItemControls().get(newExecutableCommandPart.getCommand().getItemControlId());
									ItemControl commandControl = mApp.getContext().getItemControls().get(currentBestExecutableCommand.getCommand().getItemControlId());
									if(!newCommandControl.getItemName().isEmpty() && !commandControl.getItemName().isEmpty())
									{
										// If the new item may precede the reference, it goes to
										// the front and the reference stays. If the reference may
										// precede the new item, the new one goes last and becomes
										// the reference, so chains grow at the tail.
										if(newCommandControl.getCanBeExecutedBefore().contains(commandControl.getItemName()))
										{
											
											commandsToExecute.addFirst(newExecutableCommandPart);
											added = true;
											Log.d(TAG, "Item " + newCommandControl.getItemName() + " was added before " + commandControl.getItemName());
										}else if(commandControl.getCanBeExecutedBefore().contains(newCommandControl.getItemName()))
										{
											commandsToExecute.addLast(newExecutableCommandPart);
											currentBestExecutableCommand = newExecutableCommandPart;
											added = true;
											Log.d(TAG, "Item " + newCommandControl.getItemName() + " was added after " + commandControl.getItemName());
										}
									}
								}catch(Throwable ex)
								{
									if(newExecutableCommandPart.getCommand() != null)
										Log.d(TAG, "New command could not be checked for combination: " + newExecutableCommandPart.getCommand().getName());
									else
										Log.d(TAG, "New command could not be checked for combination: " + newExecutableCommandPart);
								}
								
								// Matches that cannot be combined compete on score. A higher score
								// removes only the current reference and appends the new match, so
								// entries combined earlier stay queued.
								if(!added)
								{
								
									if (currentBestExecutableCommand.getScore() < newExecutableCommandPart.getScore()) {
										commandsToExecute.remove(currentBestExecutableCommand);
										currentBestExecutableCommand = newExecutableCommandPart;
										commandsToExecute.addLast(newExecutableCommandPart);
										Log.d(TAG, "Found new best command: " + newExecutableCommandPart.getPrompt() + " score: " + newExecutableCommandPart.getScore());
									}else
									{
										Log.d(TAG, "Found command, but old one was better: " + newExecutableCommandPart.getPrompt() + " score: " + newExecutableCommandPart.getScore());
									}
								}
							}
						}
					}
				}
	
				if (currentBestExecutableCommand != null) {
					StringBuilder prompt = new StringBuilder();
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mApp.getBaseContext());
					int commands = settings.getInt("pref_key_successful_commands", 0);
					commands++;
		
					Editor editor = settings.edit();
					editor.putInt("pref_key_successful_commands", commands);
					editor.commit();
					Log.d(TAG, "Successful commands: " + commands);
					
					
					Log.d(TAG, "Command processor successfully found command, informing listeners: " + mListener);
					
					if(mListener != null)
						mListener.onSuccessfulCommand();
					
					boolean successful = false;
					// Queued commands are checked and run in deque order. Their prompts are joined
					// with single spaces, and successful is set if any result succeeded.
					for(ExecutableCommand executable:commandsToExecute)
					{
						if(Checks.isItemPurchased(mApp, fContext.getConfigurationManager().getParsedItemControls(), executable.getCommand()))
						{
							if(executable.getCommand() != null)
								Log.d(TAG, "Executing command " + executable.getCommand().getName());
							CommandResult result = executable.execute();
							handleResult(result);
							if(result != null && result.isSuccessful())
								successful = true;
							if(result != null && result.isSpeakableMessageValid( fContext.getApp()))
							{
								StringBuilder subprompt = new StringBuilder(executable.getPrompt());
								subprompt.append(" " + result.getSpeakableMessage( fContext.getApp()));
								executable.setPrompt(subprompt.toString());
							}
	
							if(prompt.length() > 0)
								prompt.append(" ");
							prompt.append(executable.getPrompt());
						}else
						{
							// For a refused entry, currentBestExecutableCommand is rebuilt from
							// the reference's prompt plus the not-purchased text, and its prompt
							// is appended to the joined text. The final setPrompt then lands on
							// this talk command.
							TalkCommand NOT_PURCHASED_COMMAND = new TalkCommand(fContext, "", "");
							currentBestExecutableCommand = new ExecutableTalkCommand(
									1,
									fContext,
									NOT_PURCHASED_COMMAND,
								(new StringBuilder(currentBestExecutableCommand.getPrompt())).append(
											" " + fResources.getString(R.string.info_item_not_purchased)).toString(), speakableCommand);
							
							prompt.append(currentBestExecutableCommand.getPrompt());
						}
					}
	
					// Replaces the returned command's own prompt with the joined prompts of all
					// queued entries.
					currentBestExecutableCommand.setPrompt(prompt.toString());
					
					// The confirmation phrase is appended once if any entry succeeded.
					if(successful && !currentBestExecutableCommand.providesResponse())
					{
						prompt.append(" "+ fContext.getDialogPromptsManager().getSuccessfulCommand(true));
						currentBestExecutableCommand.setPrompt(prompt.toString());
					}
				}
			}

			// Runs only when nothing matched and the text is longer than 3 characters.
			// Checks.getCatchAllCommand returns null, so currentBestExecutableCommand stays null
			// here.
			if(currentBestExecutableCommand == null && commandFormatted.length() > 3)
			{
				currentBestExecutableCommand =  Checks.getCatchAllCommand(fContext, commandFormatted);
				
				if(currentBestExecutableCommand != null)
				{
					if(mListener != null)
						mListener.onSuccessfulCommand();
					Log.d(TAG, "Using catch all command.");
					if(currentBestExecutableCommand.getCommand() != null)
						Log.d(TAG, "Executing command " + currentBestExecutableCommand.getCommand().getName());
					
					CommandResult result = currentBestExecutableCommand.execute();
					handleResult(result);
					if(result != null && result.isSpeakableMessageValid( fContext.getApp()))
					{
						// Here the speakable message replaces the prompt instead of extending it,
						// and the confirmation follows it with no separating space.
						StringBuilder subprompt = new StringBuilder();
						subprompt.append(result.getSpeakableMessage( fContext.getApp()));
						subprompt.append(fContext.getDialogPromptsManager().getSuccessfulCommand(true));
						currentBestExecutableCommand.setPrompt(subprompt.toString());
					} else if (result != null && result.isSuccessful() && !currentBestExecutableCommand.providesResponse()) {
						StringBuilder prompt = new StringBuilder(currentBestExecutableCommand.getPrompt());
						prompt.append(" " + fContext.getDialogPromptsManager().getSuccessfulCommand(true));
						currentBestExecutableCommand.setPrompt(prompt.toString());
					}
				}		
			}
		}
		else
		{
			System.out.println("Empty command");
		}

		return currentBestExecutableCommand;
	}


	/**
	 * Shows a short toast only for non-empty display text. The app is cast to
	 * IExtendedApplication, so an app that does not implement it throws ClassCastException.
	 */
	private void handleResult(CommandResult result)
	{
		if(result != null)
		{
			String displayResult = result.getDisplayMessage( fContext.getApp());
			if(displayResult != null && !displayResult.isEmpty())
			{
				((IExtendedApplication) fContext.getApp()).showSafeToast(displayResult, Toast.LENGTH_SHORT);
			}
		}
	}
	


}
