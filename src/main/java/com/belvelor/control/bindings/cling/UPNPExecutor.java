/*
 * Translates item commands for the upnp binding into calls on the app's UPnP service.
 * executeItemControl picks a branch by the first item-name prefix that matches. Branches that
 * parse IDs use only the first semicolon-separated part of the data. Each branch reaches the
 * service by casting the application from the shared IContext to UPNPServiceProvider. The
 * service's CommandResult is returned unchanged, or null when no branch applies or a branch
 * produces none. The ID prefixes and delimiter are public, and the list populators in this package
 * return them from getControlItem.
 */
package com.belvelor.control.bindings.cling;

import android.util.Log;
import android.widget.Toast;

import com.belvelor.control.IContext;
import com.belvelor.control.IExtendedApplication;
import com.belvelor.control.bindings.IBinding;
import com.belvelor.control.commands.CommandResult;
import com.belvelor.control.itemcontrols.IBindingExecutor;
import com.belvelor.control.itemcontrols.ItemControl;
import com.belvelor.control.util.NumberHelper;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UPNPExecutor implements IBindingExecutor {
    /**
     * Item names are matched with startsWith, so an item named for example "stop_kitchen" is
     * handled by the stop branch.
     */
    public static final String BINDING_UPNP = "upnp";
    public static final String ITEM_MUSIC = "music";
    public static final String ITEM_PARTYMODE = "upnp_partymode";
    public static final String ITEM_PLAYLIST = "upnp_playlist";
    public static final String ITEM_RADIOSTATION = "upnp_radiostation";
    public static final String ITEM_PLAY = "play";
    public static final String ITEM_STOP = "stop";
    public static final String ITEM_PAUSE = "pause";
    public static final String ITEM_LOUDER = "louder";
    public static final String ITEM_QUIETER = "quieter";
    public static final String ITEM_NEXT = "next";
    public static final String ITEM_PREVIOUS = "previous";
    public static final String ITEM_SHUFFLE = "upnp_shuffle";
    public static final String ITEM_REPEAT = "upnp_repeat";
    public static final String ITEM_GROUP = "upnp_group";
    public static final String ITEM_SEARCH_TITLE = "upnp_search_title";
    public static final String ITEM_SEARCH_ALBUM = "upnp_search_album";
    public static final String ITEM_SEARCH_GENRE = "upnp_search_genre";
    public static final String ITEM_SEARCH_ARTIST = "upnp_search_artist";
    public static final String ITEM_ADD_GROUP = "upnp_add_group";
    public static final String ITEM_REMOVE_GROUP = "upnp_remove_group";

    /**
     * Prefixes that, joined by KEYWORD_DELIM, mark an ID inside command data, as in
     * "playlist_id:42".
     */
    public static final String PLAYLIST_ID_PREFIX = "playlist_id";
    public static final String RADIOSTATION_ID_PREFIX = "radiostation_id";
    public static final String GROUP_ID_PREFIX = "group_id";
    public static final String KEYWORD_DELIM = ":";

    public static final String TAG = "UPNPExecutor";

    /**
     * Matching ignores case, but each branch first checks startsWith with the lowercase prefix,
     * and the prefix is later stripped with a case-sensitive replace. Playlist and radio station
     * IDs are digits only, while group IDs take the rest of the line.
     */
    private static final Pattern playlistIdPattern = Pattern.compile(PLAYLIST_ID_PREFIX + KEYWORD_DELIM + "\\d+", Pattern.CASE_INSENSITIVE);
    private static final Pattern groupIdPattern = Pattern.compile(GROUP_ID_PREFIX + KEYWORD_DELIM + ".+", Pattern.CASE_INSENSITIVE);
    private static final Pattern radioStationIdPattern = Pattern.compile(RADIOSTATION_ID_PREFIX + KEYWORD_DELIM + "\\d+", Pattern.CASE_INSENSITIVE);

    private IBinding mBinding;
    private IContext mContext;
    /**
     * Turns the command rest into a count for the next and previous branches.
     */
    private NumberHelper mNumberHelper;

    public UPNPExecutor(IContext context, IBinding binding) {
        mContext = context;
        mBinding = binding;
        // The same app object is cast to UPNPServiceProvider on every command, so it must
        // implement that interface.
        mNumberHelper = new NumberHelper(mContext.getApp());
    }

    /**
     * @return The type of the handled binding: "upnp"
     */
    public String getType(){
        return BINDING_UPNP;
    }

    /*
        Executes a command for this very item on this binding
        The fullCommand "rest" of the action i.e. the full action with the item prefix already removed
        is passed as well.
     */
    public CommandResult executeItemControl(ItemControl item, String data, String fullCommand) {

        // Stays null when no branch matches, on the group path, and when an ID prefix or pattern
        // is missing, so callers must accept a null result.
        CommandResult result = null;
        Log.d(TAG, "UPNP Executor execute. Item Name: " + item.getItemName() + " Data: " + data + " Full command rest: " + fullCommand);

        String command = data;

        // If the command is in form command1; command2 use only the first
        String splittedCommands[] = data.split(";");
        // data must be non-null for split. String.split drops trailing empty parts, so data made
        // only of semicolons gives an empty array and command keeps the whole data;
        // "playlist_id:12;x" gives "playlist_id:12".
        if (splittedCommands.length > 0) {
            command = splittedCommands[0];
        }

        Log.d(TAG, "UPNP Executor command: " + command);

        // Branches are tested in order and the first matching prefix wins. The OFF check compares
        // the whole data case-sensitively, and any other value plays. This branch returns the
        // pause result directly rather than through handleResult.
        if(item.getItemName().startsWith(ITEM_MUSIC)){
            Log.d(TAG, "Command music");
            if (data.equals("OFF")) {
                result = ((UPNPServiceProvider)mContext.getApp()).getUpnpService().avTransportPause();
            }
            else {
                result = handleResult(((UPNPServiceProvider)mContext.getApp()).getUpnpService().avTransportPlay());
            }
        }
        else if(item.getItemName().startsWith(ITEM_PLAY)){
            Log.d(TAG, "Command play with data " + fullCommand);

            // fullCommand must be non-null here. Any non-blank rest starts a search across all
            // fields of the library, while a blank rest just resumes playback.
            if (!fullCommand.trim().isEmpty()) {
                Log.d(TAG, "Command play with arguments will search");
                result = handleResult(((UPNPServiceProvider)mContext.getApp()).getUpnpService().searchMusicInLibrary(ClingUPNPService.SearchType.All, fullCommand));
            } else {
                result = handleResult(((UPNPServiceProvider)mContext.getApp()).getUpnpService().avTransportPlay());
            }
        }
        else if(item.getItemName().startsWith(ITEM_STOP)){
            Log.d(TAG, "Command stop");
            result = handleResult(((UPNPServiceProvider)mContext.getApp()).getUpnpService().avTransportStop());
        }
        else if(item.getItemName().startsWith(ITEM_PAUSE)){
            Log.d(TAG, "Command pause");
            result = handleResult(((UPNPServiceProvider)mContext.getApp()).getUpnpService().avTransportPause());
        }
        else if(item.getItemName().startsWith(ITEM_NEXT)){
            Log.d(TAG, "Command next");
            // Only a positive count jumps that many titles ahead; zero or a negative value falls
            // back to a single step forward.
            int n = mNumberHelper.getIndexFromText(fullCommand, false);
            if (n > 0) { // Our number to jump n tracks ahead
                result = handleResult(((UPNPServiceProvider)mContext.getApp()).getUpnpService().avTransportJumpNTitles(n, true));
            }
            else {
                result = handleResult(((UPNPServiceProvider)mContext.getApp()).getUpnpService().avTransportNext());
            }
        }
        else if(item.getItemName().startsWith(ITEM_PREVIOUS)){
            Log.d(TAG, "Command previous");
            // Same rule as next, but a positive count jumps backward.
            int n = mNumberHelper.getIndexFromText(fullCommand, false);
            if (n > 0) { // Our number to jump n tracks back
                result = handleResult(((UPNPServiceProvider)mContext.getApp()).getUpnpService().avTransportJumpNTitles(n, false));
            }
            else {
                result = handleResult(((UPNPServiceProvider)mContext.getApp()).getUpnpService().avTransportPrevious());
            }
        }
        else if(item.getItemName().startsWith(ITEM_LOUDER)){
            Log.d(TAG, "Command louder");
            result = handleResult(((UPNPServiceProvider)mContext.getApp()).getUpnpService().louder());
        }
        else if(item.getItemName().startsWith(ITEM_QUIETER)){
            Log.d(TAG, "Command more quiet");
            result = handleResult(((UPNPServiceProvider)mContext.getApp()).getUpnpService().moreQuiet());
        }
        else if(item.getItemName().startsWith(ITEM_PLAYLIST)){
            Log.d(TAG, "Command playlist");
            if (command.startsWith(PLAYLIST_ID_PREFIX)) {
                Matcher playlistIDMatcher = playlistIdPattern.matcher(command);
                if (playlistIDMatcher.find()) {
                    // find returns the first match, so "playlist_id:42abc" yields
                    // "playlist_id:42", and removing the prefix with its colon leaves "42".
                    String playlistID = playlistIDMatcher.group().replace(PLAYLIST_ID_PREFIX + KEYWORD_DELIM, "");
                    Log.d(TAG, "Calling playlist: " + playlistID);
                    result = handleResult(((UPNPServiceProvider)mContext.getApp()).getUpnpService().startPlaylist(playlistID));
                }
                else {
                    Log.d(TAG, "Matcher did not find pattern in " + command);
                }
            }
        }
        else if(item.getItemName().startsWith(ITEM_RADIOSTATION)){
            Log.d(TAG, "Command radiostation");
            if (command.startsWith(RADIOSTATION_ID_PREFIX)) {
                Matcher radioStationIDMatcher = radioStationIdPattern.matcher(command);
                if (radioStationIDMatcher.find()) {
                    // As with playlists, "radiostation_id:7" leaves the ID "7", and trailing
                    // non-digits are not part of the match.
                    String radioStationID = radioStationIDMatcher.group().replace(RADIOSTATION_ID_PREFIX + KEYWORD_DELIM, "");
                    Log.d(TAG, "Calling radiostation: " + radioStationID);
                    result = handleResult(((UPNPServiceProvider)mContext.getApp()).getUpnpService().startRadiostation(radioStationID));
                }
                else {
                    Log.d(TAG, "Matcher did not find pattern in " + command);
                }
            }
        }
        else if(item.getItemName().startsWith(ITEM_GROUP)){
            Log.d(TAG, "Command group");
            if (command.startsWith(GROUP_ID_PREFIX)) {
                Matcher groupIDMatcher = groupIdPattern.matcher(command);
                if (groupIDMatcher.find()) {
                    // The group pattern runs greedily to the end of the line, so "group_id:Living
                    // Room" gives "Living Room", spaces included.
                    String groupID = groupIDMatcher.group().replace(GROUP_ID_PREFIX + KEYWORD_DELIM, "");
                    Log.d(TAG, "Calling group: " + groupID);
                    // setGroup reports success as a boolean, not as a CommandResult, so result
                    // stays null on this path. A failure is only shown as a toast, which needs the
                    // app to implement IExtendedApplication.
                    boolean ok = ((UPNPServiceProvider)mContext.getApp()).getUpnpService().setGroup(groupID);
                    if (!ok) {
                        ((IExtendedApplication) mContext.getApp()).showSafeToast("UPNP not available", Toast.LENGTH_SHORT);
                    }
                }
                else {
                    Log.d(TAG, "Matcher did not find pattern in " + command);
                }
            }
        }
        else if(item.getItemName().startsWith(ITEM_SEARCH_ALBUM)){
            Log.d(TAG, "Command search album");
            // The search branches pass the whole data, not the semicolon-trimmed command and not
            // fullCommand.
            result = handleResult(((UPNPServiceProvider)mContext.getApp()).getUpnpService().searchMusicInLibrary(ClingUPNPService.SearchType.Album, data));
        }
        else if(item.getItemName().startsWith(ITEM_SEARCH_GENRE)){
            Log.d(TAG, "Command search genre");
            result = handleResult(((UPNPServiceProvider)mContext.getApp()).getUpnpService().searchMusicInLibrary(ClingUPNPService.SearchType.Genre, data));
        }
        else if(item.getItemName().startsWith(ITEM_SEARCH_TITLE)){
            Log.d(TAG, "Command search title");
            result = handleResult(((UPNPServiceProvider)mContext.getApp()).getUpnpService().searchMusicInLibrary(ClingUPNPService.SearchType.Title, data));
        }
        else if(item.getItemName().startsWith(ITEM_SEARCH_ARTIST)){
            Log.d(TAG, "Command search artist");
            result = handleResult(((UPNPServiceProvider)mContext.getApp()).getUpnpService().searchMusicInLibrary(ClingUPNPService.SearchType.Artist, data));
        }
        else if(item.getItemName().startsWith(ITEM_SHUFFLE)){
            Log.d(TAG, "Command shuffle");
            // OFF for both shuffle and repeat sends NORMAL, and ON sends a single mode, so these
            // branches never request shuffle and repeat together.
            if (data.equals("OFF")) {
                result = handleResult(((UPNPServiceProvider)mContext.getApp()).getUpnpService().avSetPlayMode(ClingUPNPService.PlayMode.NORMAL));
            }
            else {
                result = handleResult(((UPNPServiceProvider)mContext.getApp()).getUpnpService().avSetPlayMode(ClingUPNPService.PlayMode.SHUFFLE));
            }
        }
        else if(item.getItemName().startsWith(ITEM_REPEAT)){
            Log.d(TAG, "Command repeat");
            if (data.equals("OFF")) {
                result = handleResult(((UPNPServiceProvider)mContext.getApp()).getUpnpService().avSetPlayMode(ClingUPNPService.PlayMode.NORMAL));
            }
            else {
                result = handleResult(((UPNPServiceProvider)mContext.getApp()).getUpnpService().avSetPlayMode(ClingUPNPService.PlayMode.REPEAT_ALL));
            }
        }
        else if(item.getItemName().startsWith(ITEM_PARTYMODE)){
            Log.d(TAG, "Command partymode");
            // OFF disables party mode, and any other data, ON included, enables it.
            if (data.equals("OFF")) {
                result = handleResult(((UPNPServiceProvider)mContext.getApp()).getUpnpService().avSetPartyMode(false));
            } else {
                result = handleResult(((UPNPServiceProvider)mContext.getApp()).getUpnpService().avSetPartyMode(true));
            }
        }
        else if(item.getItemName().startsWith(ITEM_ADD_GROUP)) {
            Log.d(TAG, "Command add group");
            if (fullCommand != null && !fullCommand.trim().isEmpty()) {
                // At least two members are needed. The first acts as master, and the full list,
                // master included, is passed to addToGroup.
                List<ClingUPNPService.GroupMember> members = ((UPNPServiceProvider) mContext.getApp()).getUPNPDeviceManager().getGroupMembersFromString(fullCommand);
                if (members != null && members.size() >= 2) {
                    ClingUPNPService.GroupMember master = members.get(0);
                    result = handleResult(((UPNPServiceProvider) mContext.getApp()).getUpnpService().addToGroup(master, members));
                } else {
                    Log.d(TAG, "Did not find more than two devices");
                }
            }
        }
        else if(item.getItemName().startsWith(ITEM_REMOVE_GROUP)) {
            Log.d(TAG, "Command remove group");
            if (fullCommand != null && !fullCommand.trim().isEmpty()) {
                List<ClingUPNPService.GroupMember> members = ((UPNPServiceProvider) mContext.getApp()).getUPNPDeviceManager().getGroupMembersFromString(fullCommand);
                // Removal needs only one member. As with adding, the first is the master and the
                // whole list is passed.
                if (members != null && members.size() >= 1) {
                    ClingUPNPService.GroupMember master = members.get(0);
                    result = handleResult(((UPNPServiceProvider) mContext.getApp()).getUpnpService().removeFromGroup(master, members));
                } else {
                    Log.d(TAG, "Did not find devices");
                }
            }
        }

        return result;
    }

    /**
     * Returns its argument unchanged. Every branch except music OFF passes its result through
     * here.
     */
    private CommandResult handleResult(CommandResult result) {
        return result;
    }

    @Override
    public IBinding getBinding() {
        return mBinding;
    }
}
