/*
 * Sends a command to a home-automation server's REST items API for one item control, or reads back
 * that item's state. executeItemControl reads the server prefixes and credentials from the shared
 * configuration Properties, builds the item URL and hands it to a RESTCallBackgroundTask. An item
 * that has a result is read with a GET of its state, and the method waits up to 3 s so the text
 * can be spoken. Any other item gets the command by POST, and the method returns at once; a later
 * failure shows only as a toast from the task's callback.
 */
package com.belvelor.control.bindings.openhab;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.belvelor.control.Context;
import com.belvelor.control.Talk2HUEApplication;
import com.belvelor.control.activation.RESTCallBackgroundTask;
import com.belvelor.control.bindings.IBinding;
import com.belvelor.control.commands.CommandResult;
import com.belvelor.control.itemcontrols.IBindingExecutor;
import com.belvelor.control.itemcontrols.ItemControl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class OpenHABExecutor implements IBindingExecutor {
    public static final String TAG = "OpenHABExecutor";

    public static final String BINDING_OPENHAB = "openhab";

    /**
     * Path placed between a server prefix and an item name. It is also removed from the configured
     * prefixes, so a prefix entered with this path still ends up with only one copy of it.
     */
    public static final String ITEM_PREFIX = "/rest/items/";

    public static final String CONFIG_OPENHAB_LOCALURLPREFIX = "binding."+BINDING_OPENHAB+".urlprefix";
    public static final String CONFIG_OPENHAB_REMOTEURLPREFIX = "binding."+BINDING_OPENHAB+".remoteurlprefix";
    public static final String CONFIG_OPENHAB_USERNAME = "binding."+BINDING_OPENHAB+".username";
    public static final String CONFIG_OPENHAB_PASSWORD = "binding."+BINDING_OPENHAB+".password";

    private IBinding mBinding;

    public OpenHABExecutor(IBinding binding) {
        this.mBinding = binding;
    }

    @Override
    public String getType() {
        return BINDING_OPENHAB;
    }

    @Override
    public CommandResult executeItemControl(ItemControl itemControl, String command, String fullCommand) {
        // Starts as SUCCESS and is lowered to ERROR or TIMEOUT only by a failed step, so a POST
        // that has merely been started counts as a success.
        CommandResult ret = new CommandResult(CommandResult.CommandStatus.SUCCESS);

        Properties p = Context.getStaticContext().getProperties();
        if (p == null) {
            Log.d(TAG,"Properties were null.");
            ret.status = CommandResult.CommandStatus.ERROR;
        } else {
            String urlPrefix = p.getProperty(CONFIG_OPENHAB_LOCALURLPREFIX);
            if (urlPrefix != null) {
                urlPrefix = urlPrefix.replace(OpenHABExecutor.ITEM_PREFIX, "");
            }
            String remoteUrlPrefix = p.getProperty(CONFIG_OPENHAB_REMOTEURLPREFIX);
            if (remoteUrlPrefix != null) {
                remoteUrlPrefix = remoteUrlPrefix.replace(OpenHABExecutor.ITEM_PREFIX, "");
            }
            String username = p.getProperty(CONFIG_OPENHAB_USERNAME);
            String password = p.getProperty(CONFIG_OPENHAB_PASSWORD);

            String url = urlPrefix;
            // A non-empty remote prefix takes priority over the local one. An empty remote value,
            // which the settings screen accepts, falls back to the local prefix.
            if (remoteUrlPrefix != null && !remoteUrlPrefix.isEmpty()) {
                url  = remoteUrlPrefix;
                Log.d(TAG, "Using remote url prefix: " + url);
            } else {
                Log.d(TAG, "Using local url prefix: " + url);
            }

            // Only null credentials count as missing, so an empty username or password is passed
            // on to the request.
            if (url == null || url.isEmpty() || username == null || password == null) {
                Log.d(TAG, "Not configured: " + url + " " + username + " " + (password == null ? "null" : "****"));
                Context.getStaticContext().getApp().showToast("OpenHAB not configured yet.");
                ret.status = CommandResult.CommandStatus.ERROR;
            } else {
                URL urlObj = null;
                try {
                    // For an item named Light_1, this gives ".../rest/items/Light_1/state" for a
                    // GET when the control has a result, and ".../rest/items/Light_1" for a POST
                    // otherwise.
                    if (itemControl.hasResult()) {
                        // For questions, don't send command, send request.
                        urlObj = new URL(url + ITEM_PREFIX + itemControl.getItemName() + "/state");
                    } else {
                        urlObj = new URL(url + ITEM_PREFIX + itemControl.getItemName());
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    ret.status = CommandResult.CommandStatus.ERROR;
                }
                // A malformed URL leaves urlObj null with status ERROR, and no request is sent.
                if (urlObj != null) {
                    String requestType = "POST";
                    if (itemControl.hasResult()) {
                        requestType = "GET";
                    }
                    RESTCallBackgroundTask restTask = new RESTCallBackgroundTask(command, username, password, requestType, new RESTCallBackgroundTask.ResultCallback() {
                        @Override
                        public void onResult(int error, String result) {
                            Log.d(TAG, "Async result from REST task: " + error);
                            // For a POST nothing waits on the task, so this toast is the only
                            // place a failed request is reported.
                            if (error != RESTCallBackgroundTask.RESULT_OK) {
                                Talk2HUEApplication.staticShowSafeToast(result, Toast.LENGTH_LONG);
                            }
                        }
                    });
                    AsyncTask<URL, Integer, Long> asyncTask = restTask.execute(urlObj);

                    try {
                        if (itemControl.hasResult()) {
                            // Blocks the calling thread for up to 3000 ms. The task's text and
                            // error code are then read from restTask, not from this Long.
                            Object result = asyncTask.get(3000, TimeUnit.MILLISECONDS);
                            Log.d(TAG, "object result from asyncTask: " + result);
                            String res = restTask.getResult();
                            // Caps the spoken text: a 300-character state, for example, is cut to
                            // its first 254 characters.
                            if (res.length() > 255) {
                                res = res.substring(0, 254);
                            }
                            ret.setSpeakableMessage(res);
                            ret.alwaysSpeakMessage = true;
                            // The text was already set as the message above, so on failure the
                            // caller gets ERROR together with that text.
                            if (restTask.getError() != RESTCallBackgroundTask.RESULT_OK) {
                                ret.status = CommandResult.CommandStatus.ERROR;
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        ret.status = CommandResult.CommandStatus.ERROR;
                        // get() cleared the interrupt flag, so it is set again for callers further
                        // up the stack.
                        Thread.currentThread().interrupt();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                        ret.status = CommandResult.CommandStatus.ERROR;
                    } catch (TimeoutException e) {
                        e.printStackTrace();
                        // A slow server gives TIMEOUT rather than ERROR. The task is not cancelled
                        // here and may still finish later.
                        ret.status = CommandResult.CommandStatus.TIMEOUT;
                    }
                }
            }
        }

        return ret;
    }

    @Override
    public IBinding getBinding() {
        return mBinding;
    }
}
