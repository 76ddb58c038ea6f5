/*
 * Turns a command's data string into light actions. executeItemControl keeps the text before the
 * first ';' and branches on its prefix: scene by id, scene by index, group by id, or otherwise a
 * lava-lamp or all-lights switch. The group branch reads hue, saturation, brightness and command
 * tokens from the whole data string, or a percentage from the spoken command, builds an HUEColorHS
 * and sends it to the HUEManager singleton; without any of these it switches the group or its lava
 * lamp. The lava lamp is driven through the static HUELavaLampService instance, and the result
 * stays SUCCESS unless a step reports failure.
 */
package com.belvelor.control.bindings.hue;

import android.util.Log;
import android.widget.Toast;

import com.philips.lighting.hue.sdk.PHHueSDK;
import com.belvelor.control.IContext;
import com.belvelor.control.IExtendedApplication;
import com.belvelor.control.R;
import com.belvelor.control.bindings.IBinding;
import com.belvelor.control.commands.CommandResult;
import com.belvelor.control.itemcontrols.IBindingExecutor;
import com.belvelor.control.itemcontrols.ItemControl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HUEExecutor implements IBindingExecutor {

    public static final String TAG = "HUEExecutor";
    public static final String BINDING_HUE = "hue";

    /**
     * The scene prefixes include the colon, while GROUP_ID_PREFIX does not; the group id itself is
     * read through groupIdPattern, which adds it. LAVA_ID_PREFIX is compared with the item name,
     * not the data.
     */
    public static final String SCENE_INDEX_PREFIX = "scene_index:";
    public static final String SCENE_ID_PREFIX = "scene_id:";
    public static final String LAVA_ID_PREFIX = "hue_lava";
    public static final String GROUP_ID_PREFIX = "group_id";
    public static final String KEYWORD_HUE = "hue";
    public static final String KEYWORD_SATURATION = "saturation";
    public static final String KEYWORD_BRIGHTNESS = "brightness";
    public static final String KEYWORD_COMMAND = "command";

    /**
     * Each pattern accepts any letter case, and only its first match is used.
     */
    private static final Pattern huePattern = Pattern.compile(KEYWORD_HUE + ":\\d+", Pattern.CASE_INSENSITIVE);
    private static final Pattern saturationPattern = Pattern.compile(KEYWORD_SATURATION + ":\\d+", Pattern.CASE_INSENSITIVE);
    private static final Pattern brightnessPattern = Pattern.compile(KEYWORD_BRIGHTNESS + ":\\d+", Pattern.CASE_INSENSITIVE);
    /**
     * Command names are letters only and are later looked up as HUECommand names.
     */
    private static final Pattern commandPattern = Pattern.compile(KEYWORD_COMMAND+":[A-Z]+", Pattern.CASE_INSENSITIVE);
    private static final Pattern groupIdPattern = Pattern.compile(GROUP_ID_PREFIX+":\\d+", Pattern.CASE_INSENSITIVE);
    /**
     * Matches forms like "50%" in the spoken command.
     */
    private static final Pattern percentPattern = Pattern.compile("\\d+%", Pattern.CASE_INSENSITIVE);
    /**
     * Static yet rebuilt by every constructor from the localized percent word, so all instances
     * share the pattern of the latest one.
     */
    private static Pattern percentWordPattern = null;

    private static final int MAX_HUE=65535;

    public static final String KEYWORD_DELIM = ":";

    private IBinding mBinding;
    private IContext mContext;
    private PHHueSDK phHueSDK= null;

    public HUEExecutor(IContext context, IBinding binding) { mContext = context; mBinding = binding;
    percentWordPattern = Pattern.compile("\\d+ " + context.getApp().getResources().getString(R.string.sc_percent), Pattern.CASE_INSENSITIVE);
    }

    @Override
    public String getType() {
        return BINDING_HUE;
    }

    @Override
    public CommandResult executeItemControl(ItemControl item, String data, String fullCommand) {

        Log.d("TalkActivity", "HUE Executor execute. Item Name: " + item.getItemName() + " Data: " + data + " full command: " + fullCommand);
        String origData = data;

        // Only the first ';'-separated token decides the branch: "scene_id:7;x" gives
        // "scene_id:7". The length check matters because a string of only ';' splits into no
        // tokens, and then data keeps its full value.
        String[] dataTokens = data.split(";");

        if (dataTokens.length > 0)
            data = dataTokens[0];

        Log.d("TalkActivity", "HUE Executor command: " + data);

        // Starts as SUCCESS; branches only downgrade it to ERROR.
        CommandResult result = new CommandResult(CommandResult.CommandStatus.SUCCESS);

        // A failed scene switch shows a toast and gives ERROR, as in the index branch.
        if (data.startsWith(SCENE_ID_PREFIX)) {
            stopLavaLamp();
            //hue scene id..
            String sceneId = data.substring(SCENE_ID_PREFIX.length());
            Log.d("TalkActivity", "Changing scene to " + origData + " identifier: " + sceneId);
            // The id is the rest of the first token, possibly empty; the literal "0" is passed
            // through unchanged.
            boolean success = HUEManager.getInstance(mContext).selectSceneByIdentifier(sceneId, "0");
            if (!success) {
                ((IExtendedApplication)mContext.getApp()).showSafeToast("HUE not available", Toast.LENGTH_SHORT);
                result.status = CommandResult.CommandStatus.ERROR;
            }
        }
        else if (data.startsWith(SCENE_INDEX_PREFIX)) {
            stopLavaLamp();
            //hue scene by index..
            int index = Integer.valueOf(data.substring(SCENE_INDEX_PREFIX.length()));
            Log.d("TalkActivity", "Changing scene to " + origData + " index: " + index);
            boolean success = HUEManager.getInstance(mContext).selectSceneByIndex(index, "0");
            if (!success) {
                ((IExtendedApplication)mContext.getApp()).showSafeToast("HUE not available", Toast.LENGTH_SHORT);
                result.status = CommandResult.CommandStatus.ERROR;
            }
        }
        //hue group id...
        else if (data.startsWith(GROUP_ID_PREFIX)) {

            String groupId = "";
            // Searched in the full data, so "group_id:3;hue:1000" gives "3". A first token like
            // "group_id3" enters this branch, and unless "group_id:<digits>" appears elsewhere the
            // id stays empty and the result is ERROR.
            Matcher m = groupIdPattern.matcher(origData);
            if (m.find())
                groupId = m.group().replace(GROUP_ID_PREFIX +":", "");

            if (groupId.isEmpty()) {
                Log.d("HUEExecutor", "Group not found: " + groupId);
                result.status = CommandResult.CommandStatus.ERROR;
            }
            else {

                // -1 means not given and is passed on unchanged to HUEColorHS.
                int hue =-1;
                int sat =-1;
                int brightness =-1;
                HUEColor.HUECommand command = HUEColor.HUECommand.NONE;
                //see if there's an hue,sat,brightness in this..

                HUEColor color;

                Matcher hueMatcher = huePattern.matcher(origData);
                Matcher saturationMatcher = saturationPattern.matcher(origData);
                Matcher brightnessMatcher = brightnessPattern.matcher(origData);
                Matcher commandMatcher = commandPattern.matcher(origData);
                // Percent forms are looked for in the spoken command, the key tokens in the data.
                Matcher percentMatcher = percentPattern.matcher(fullCommand);
                Matcher percentWordMatcher = percentWordPattern.matcher(fullCommand);

                boolean isColor = false;

                if (hueMatcher.find()) {
                    // Tokens must be lowercase in the data: the pattern accepts any case but the
                    // prefix strip is case-sensitive, so "HUE:100" would reach Integer.valueOf
                    // unstripped and throw. A digit run beyond int range also throws.
                    hue = Integer.valueOf(hueMatcher.group().replace(KEYWORD_HUE+KEYWORD_DELIM, ""));
                    isColor = true;
                }
                if (saturationMatcher.find()) {
                    sat = Integer.valueOf(saturationMatcher.group().replace(KEYWORD_SATURATION+KEYWORD_DELIM, ""));
                    isColor = true;
                }
                if (brightnessMatcher.find()) {
                    brightness = Integer.valueOf(brightnessMatcher.group().replace(KEYWORD_BRIGHTNESS+KEYWORD_DELIM, ""));
                    isColor = true;
                }
                if (commandMatcher.find()) {
                    Log.d("HUEExecutor", "Found command pattern");
                    try {
                        // valueOf needs the exact upper-case name, so "command:lighter" yields
                        // NONE; isColor is still set, so an unknown command still sends a color
                        // with the values found.
                        command = HUEColor.HUECommand.valueOf(commandMatcher.group().replace(KEYWORD_COMMAND + KEYWORD_DELIM, ""));
                    } catch (Exception exc) {
                        //unknown command
                        command = HUEColor.HUECommand.NONE;
                    }
                    isColor = true;
                }
                else {
                    // Percentages are considered only when no command token is present, and the
                    // "%" form wins over the word form.
                    if (percentMatcher.find()) {
                        String percStr = percentMatcher.group();
                        Log.d("HUEExecutor", "Found percent string: " + percStr);

                        if (percStr != null && !percStr.isEmpty()) {
                            int percent = Integer.valueOf(percStr.replace("%",""));
                            if (percent > 100)
                                percent = 100;
                            else if (percent < 20)
                                percent = 20;
                            // The percent is clamped to 20..100 and scaled to 0..254, truncating:
                            // 50% gives 127, 10% is raised to 20 and gives 50, 150% gives 254.
                            brightness = (int)(254* ((double)percent / 100));
                            Log.d("HUEExecutor", "Set brightness to: " + brightness);
                            // The matched text, such as "50%", is always spoken back.
                            result.setSpeakableMessage(percStr);
                            result.alwaysSpeakMessage = true;
                            isColor = true;
                        }
                    }
                    else if (percentWordPattern != null && percentWordMatcher.find()) {
                        String percStr = percentWordMatcher.group();
                        Log.d("HUEExecutor", "Found long percent string: " + percStr);

                        if (percStr != null && !percStr.isEmpty()) {
                            // Same clamp and scale as the "%" form. Here the number is cut from
                            // "<digits> <localized percent word>", in any case as it was matched.
                            int percent = Integer.valueOf(percStr.substring(0, percStr.indexOf(' ')));
                            if (percent > 100)
                                percent = 100;
                            else if (percent < 20)
                                percent = 20;
                            brightness = (int)(254* ((double)percent / 100));
                            Log.d("HUEExecutor", "Set brightness to: " + brightness);
                            result.setSpeakableMessage(percStr);
                            result.alwaysSpeakMessage = true;
                            isColor = true;
                        }
                    }
                }

                Log.d("TalkActivity", "Changing group to " + origData + " identifier: " + groupId + " hue: " + hue + " saturation: " + sat + " brightness: " + brightness + " special: " + data);

                if (isColor) {
                    // ct stays -1 as this constructor does not take it.
                    color = new HUEColorHS(command, hue, sat, brightness);
                    //we have a valid color..
                    boolean success = HUEManager.getInstance(mContext).setGroupByIdentifierToColor(groupId, color);
                    if (!success){
                        ((IExtendedApplication)mContext.getApp()).showSafeToast("HUE not available", Toast.LENGTH_SHORT);
                        result.status = CommandResult.CommandStatus.ERROR;
                    }
                }
                else {
                    //check for lava lamp
                    boolean onStatus = true;
                    // Case-sensitive: only upper-case "OFF" anywhere in the data switches off;
                    // everything else switches on.
                    if (origData.contains("OFF"))
                        onStatus = false;

                    // "lava" anywhere in the data targets the group's lava lamp. Otherwise any
                    // lava lamp is stopped and the group switched; that switch's return value is
                    // not read, so this path keeps SUCCESS.
                    if (origData.contains("lava")) {
                        //it's a lava lamp
                        if (HUELavaLampService.mServiceInstance != null) {
                            if (onStatus)
                                startLavaLamp(groupId);
                            else
                                stopLavaLamp();
                        }
                        else {
                            // Without the service nothing is switched and the result is ERROR.
                            Log.d("HUEExecutor", "Lava service was null.");
                            result.status = CommandResult.CommandStatus.ERROR;
                        }
                    } else {
                        //need to stop lava lamp if on before we can change..
                        stopLavaLamp();
                        //in all other cases, switch on/off
                        HUEManager.getInstance(mContext).switchGroupByIdentifier(groupId, onStatus);
                    }
                }
            }

        } else {
            //lava lamp or all lights on/off
            Log.d("HUEExecutor", "No command prefix found");
            // Items whose name starts with LAVA_ID_PREFIX control the lava lamp for no particular
            // group; other items switch all lights.
            if (item.getItemName().startsWith(LAVA_ID_PREFIX)) {
                if (HUELavaLampService.mServiceInstance != null) {
                    // Data with neither "ON" nor "OFF" does nothing and keeps SUCCESS.
                    if (data.contains("ON")) {
                        Log.d("HUEExecutor", "Starting Lava service.");
                        startLavaLamp(null);
                    }
                    else if (data.contains("OFF")) {
                        Log.d("HUEExecutor", "Stopping Lava service.");
                        stopLavaLamp();
                    }
                }
                else {
                    Log.d("HUEExecutor", "Lava service was null.");
                    result.status = CommandResult.CommandStatus.ERROR;
                }
            }
            else if (data.contains("ON")) {
                // Checked only after the lava-item case, so for other items any data containing
                // "ON" turns all lights on.
                boolean success = HUEManager.getInstance(mContext).lightsOn();
                if (!success) {
                    ((IExtendedApplication) mContext.getApp()).showSafeToast("HUE not available", Toast.LENGTH_SHORT);
                    result.status = CommandResult.CommandStatus.ERROR;
                }
            }
            else {
                // Reached by any data without "ON", including an empty string; the lava lamp is
                // stopped before all lights go off.
                stopLavaLamp();
                boolean success = HUEManager.getInstance(mContext).lightsOff();
                if (!success) {
                    ((IExtendedApplication)mContext.getApp()).showSafeToast("HUE not available", Toast.LENGTH_SHORT);
                    result.status = CommandResult.CommandStatus.ERROR;
                }
            }
        }

        return result;
    }

    /**
     * A null groupName comes from the lava item branch, which names no group.
     */
    public void startLavaLamp(String groupName) {
        // Without a service instance both helpers only log, so callers may use them
        // unconditionally.
        if (HUELavaLampService.mServiceInstance != null)
            HUELavaLampService.mServiceInstance.startLavaLamp(mContext, groupName);
        else
            Log.d("HUEExecutor", "Lava lamp was null in start");
    }

    public void stopLavaLamp() {
        if (HUELavaLampService.mServiceInstance != null)
            HUELavaLampService.mServiceInstance.stopLavaLamp();
        else
            Log.d("HUEExecutor", "Lava lamp was null in stop");
    }

    @Override
    public IBinding getBinding() {
        return mBinding;
    }

}
