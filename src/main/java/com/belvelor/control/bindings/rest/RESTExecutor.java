/*
 * Runs an item control as an HTTP call: the item name is the URL, and the data string is scanned
 * for username:, password: and data: tokens. It starts a RESTCallBackgroundTask and waits a
 * bounded time for it. The outcome becomes a CommandResult: items that expect a result speak the
 * response, others toast the task's error text on failure. getType and getBinding identify the
 * executor to the surrounding binding framework.
 */
package com.belvelor.control.bindings.rest;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.belvelor.control.Talk2HUEApplication;
import com.belvelor.control.activation.RESTCallBackgroundTask;
import com.belvelor.control.bindings.IBinding;
import com.belvelor.control.commands.CommandResult;
import com.belvelor.control.itemcontrols.IBindingExecutor;
import com.belvelor.control.itemcontrols.ItemControl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RESTExecutor implements IBindingExecutor {
    public static String TAG = "RESTExecutor";
    public static final String BINDING_REST = "rest";

    private IBinding mBinding;

    @Override
    public String getType() {
        return BINDING_REST;
    }

    public RESTExecutor(IBinding binding) {
        mBinding = binding;
    }

    public CommandResult executeItemControl(ItemControl item, String data, String fullCommand) {
        URL url = null;
        CommandResult commandResult = new CommandResult(CommandResult.CommandStatus.SUCCESS);
        // The item name itself is used unchanged as the full request URL.
        String urlStr = item.getItemName();
        String username = "";
        String password = "";
        String param = data;
        // Each token runs up to the next space; the match ignores case, and the fixed-length
        // substring below strips any casing of the prefix.
        Pattern patternUsername = Pattern.compile("username:[^ ]+",Pattern.CASE_INSENSITIVE);
        Pattern patternPassword = Pattern.compile("password:[^ ]+",Pattern.CASE_INSENSITIVE);

        Pattern patternData = Pattern.compile("data:[^ ]+",Pattern.CASE_INSENSITIVE);
        // Matching runs on the untouched data, but removal works on param, so for "username:bob
        // password:x on" param ends up as "  on" with its spaces kept.
        Matcher usMatcher = patternUsername.matcher(data);
        if(usMatcher.find()){
            username = usMatcher.group().substring("username:".length());
            param = param.replace(usMatcher.group(),"");
        }
        Matcher pwMatcher = patternPassword.matcher(data);
        if(pwMatcher.find()){
            password = pwMatcher.group().substring("password:".length());
            param = param.replace(pwMatcher.group(),"");
        }

        Matcher dataMatcher = patternData.matcher(data);
        if(dataMatcher.find()){
            // A data: token replaces param outright, so "x data:42 y" sends just "42" and drops
            // the rest.
            param = dataMatcher.group().substring("data:".length());
        }

        // A malformed URL skips the call, and the result is ERROR.
        try {
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            commandResult.status = CommandResult.CommandStatus.ERROR;
        }
        if(url != null) {
            Log.d(TAG, "Executing REST call: " + url.getPath());
            // The password is masked as *** in the log when present.
            Log.d(TAG,"Param: "+param+" username: "+username+" password: "+(password.isEmpty() ? "" : "***"));
            String restType = "POST";
            // GET is used when there is nothing to send or the item expects an answer, and POST
            // only for a non-empty param on an item without a result.
            if(param == null || param.isEmpty() || item.hasResult()){
                restType = "GET";
            }
            RESTCallBackgroundTask restTask = new RESTCallBackgroundTask(param,username,password,restType);

            AsyncTask<URL, Integer, Long> asyncTask = restTask.execute(url);

            // Blocks the caller for at most 3 s. On timeout the task keeps running and the status
            // is TIMEOUT.
            try {
                Object res = asyncTask.get(3000, TimeUnit.MILLISECONDS);
                Log.d(TAG,"object result from asyncTask: "+res);
                // Items with a result always speak the task's result, and the error code is not
                // checked on this branch.
                if(item.hasResult()){
                    commandResult.setSpeakableMessage(restTask.getResult());
                    commandResult.alwaysSpeakMessage = true;
                }else{
                    // Only a positive error code counts as failure here; it toasts the task's
                    // error text and marks the result ERROR.
                    if(restTask.getError() > 0){
                        Talk2HUEApplication.staticShowSafeToast(restTask.getErrorText(),Toast.LENGTH_LONG);
                        commandResult.status = CommandResult.CommandStatus.ERROR;
                    }
                }
            } catch (InterruptedException e) {
                // Interruption and execution failures are only logged, so the status set so far is
                // returned unchanged.
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
                commandResult.status = CommandResult.CommandStatus.TIMEOUT;
            }
        }
        return commandResult;
    }

    @Override
    public IBinding getBinding(){return mBinding;};
}
