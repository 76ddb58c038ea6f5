/*
 * Decides, command by command, whether a command may be matched and whether it may run. Items of
 * the "tthi" binding are gated by the selected player prefix and by a premium purchase, which is
 * checked through the static BillingService instance. State is shared statically: CommandProcessor
 * sets the player prefix when it is constructed, and the static initializer fills the free-command
 * whitelist once. Several hooks return fixed values, which keeps CommandProcessor to
 * single-command matching with no catch-all fallback.
 */
package com.belvelor.control;

import android.app.Activity;
import android.app.Application;
import android.preference.PreferenceManager;
import android.util.Log;

import com.belvelor.control.billing.BillingService;
import com.belvelor.control.bindings.IBinding;
import com.belvelor.control.commands.Command;
import com.belvelor.control.commands.ExecutableCommand;
import com.belvelor.control.itemcontrols.ItemControl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Checks {

	public final static String TAG = "Checks";
	/**
	 * Item names that stay free even after the free-command count is used up. isItemPurchased
	 * compares them by exact string equality, so names must match in full.
	 */
	public static List FREE_COMMANDS_WHITELIST = new ArrayList();
	
	/**
	 * Prefix that a "tthi" item name must start with to be matched. setTTHIPlayer replaces it from
	 * preferences.
	 */
	private static String mTTHIPlayer = "itunes";

	static
	{
		FREE_COMMANDS_WHITELIST.add("itunes.music");
		FREE_COMMANDS_WHITELIST.add("itunes.play");
		FREE_COMMANDS_WHITELIST.add("itunes.stop");
		FREE_COMMANDS_WHITELIST.add("itunes.pause");
	}

	public static void checkOnMainActivityStart(Activity activity)
	{
		
	}
	
	public static void setTTHIPlayer(String player)
	{
		mTTHIPlayer = player;
	}
	
	
	/**
	 * Returns true only for a "tthi" item whose name starts with "spotify" or lacks the player
	 * prefix. For example, with prefix "itunes", "itunes.play" passes and "spotify.play" is
	 * ignored. Unknown controls, other bindings and any exception give false, so the command stays
	 * eligible for matching.
	 */
	public static boolean ignoreCommand(Application app, Map<String, ItemControl> commands, Command command)
	{
		try
		{
			ItemControl control = commands.get(command.getItemControlId());
			if(control != null && control.getBinding() != null)
			{
				if(control.getBinding().equals("tthi"))
				{
					if(!control.getItemName().startsWith("spotify")&& control.getItemName().startsWith(mTTHIPlayer))
					{
						Log.d(TAG, "TTHI item accepted: " + control.getItemName());
					}
					else
					{
						Log.d(TAG, "Ignoring item: " + control.getItemName());
						return true;
					}
				}
			}
		}
		catch(Exception ex)
		{
			Log.d(TAG, "Item could not be checked: " + command.getName() + " " + ex.getMessage());
		}

		return false;
	}


	/**
	 * Only "tthi" items are gated. Because || binds looser than &&, a name ending in "search"
	 * always needs premium, while other names need it only when more than 7 successful commands
	 * are counted and the name is off the whitelist. For example, count 8, "itunes.next" and no
	 * billing instance give false. A missing control throws here, is caught, and yields true.
	 */
	public static boolean isItemPurchased(Talk2HUEApplication app, Map<String, ItemControl> commands, Command command)
	{
		try
		{
			ItemControl control = commands.get(command.getItemControlId());
			if(control.getBinding().equals("tthi"))
			{
				int successfulCommands = PreferenceManager.getDefaultSharedPreferences(app.getBaseContext()).getInt("pref_key_successful_commands", 0);
				Log.d(TAG, "Checking command: " + control.getItemName() + " successful commands: " + successfulCommands);
				// Search commands, and non-whitelisted commands after the free ones are used up, need premium
				if((control.getItemName().endsWith("search") || successfulCommands > 7 && !FREE_COMMANDS_WHITELIST.contains(control.getItemName()))
						&& (BillingService.mServiceInstance == null || !BillingService.mServiceInstance.isItemPurchased("premium_features")))
				{
					Log.d(TAG, "Premium features not purchased.");
					return false;
				}
			}
		}
		catch(Exception ex)
		{
			if(command != null)
				Log.d(TAG, "Item purchase could not be checked: " + command.getName());
		}
		return true;
	}

	/**
	 * A missing billing instance counts as not purchased, so ads are shown.
	 */
	public static boolean showAds()
	{
		if(BillingService.mServiceInstance != null && BillingService.mServiceInstance.isItemPurchased("premium_features"))
		{
			return false;
		}
		Log.d(TAG, "Premium features not purchased. Showing ads");
		return true;
	}

	public static boolean allowMultipleCommands()
	{
		return false;
	}

	public static ExecutableCommand getCatchAllCommand(IContext context, String speakableText)
	{
		return null;
	}

	public static void checkIfIsReady(TalkActivity talkActivity)
	{
		//If the TTHI binding is not ready -> show its config page
		Talk2HUEApplication app = (Talk2HUEApplication) talkActivity.getApplication();
		IContext context = app.getContext();
		IBinding b = context.getBindingFactory().getBinding("tthi", context);
		if(b != null && !b.isReady())
		{
			b.showConfigPage(context, talkActivity);
		}
	}

}
