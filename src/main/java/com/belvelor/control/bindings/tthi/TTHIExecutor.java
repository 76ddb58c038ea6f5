/*
 * Sends a TTHI command as an HTTP request built from app properties: the URL prefix, username and
 * password come from the static context's Properties. An item name of the form "module.command"
 * supplies the query parameters. The instance method forwards to a static variant that
 * TTHIListPopulator also calls directly with showError false. The request runs in a
 * RESTCallBackgroundTask whose callback may toast a connection failure, and the executor waits for
 * it only when an answer is expected.
 */
package com.belvelor.control.bindings.tthi;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.belvelor.control.Context;
import com.belvelor.control.R;
import com.belvelor.control.Talk2HUEApplication;
import com.belvelor.control.activation.RESTCallBackgroundTask;
import com.belvelor.control.bindings.IBinding;
import com.belvelor.control.commands.CommandResult;
import com.belvelor.control.itemcontrols.IBindingExecutor;
import com.belvelor.control.itemcontrols.ItemControl;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class TTHIExecutor implements IBindingExecutor {
    public static final String TAG = "TTHIExecutor";
    public static final String BINDING_TTHI = "tthi";

    private IBinding mBinding;

    @Override
    public String getType() {
        return BINDING_TTHI;
    }

    public TTHIExecutor(IBinding binding) {
        mBinding = binding;
    }

    public CommandResult executeItemControl(ItemControl item, String data, String fullCommand) {
        // Passes showError true, so failed calls from item controls show the connection toast.
        return executeItemControl(item.getItemName(),item.hasResult(),data,true);
    }

    public IBinding getBinding(){return mBinding;};

    /**
     * itemName must be non-null. hasResult selects GET plus waiting, and showError controls the
     * failure toast.
     */
    public static CommandResult executeItemControl(String itemName,boolean hasResult,String data, final boolean showError) {
        URL url = null;
        CommandResult commandResult = new CommandResult(CommandResult.CommandStatus.SUCCESS);
        Properties props = Context.getStaticContext().getProperties();
        if (props != null) {
            String urlPrefix = props.getProperty("binding.tthi.urlprefix");
            String username = props.getProperty("binding.tthi.username");
            String password = props.getProperty("binding.tthi.password");
            // All three properties must exist and the prefix must be non-empty, but the username
            // and password may be empty strings.
            if (urlPrefix != null && !urlPrefix.isEmpty() && username != null && password != null) {
                try {
                    // The name is split on literal dots: "music.play" gives module=music and
                    // command=play. "a.b.c" uses only a and b, and "music" alone returns ERROR
                    // with a message.
                    String[] parts = itemName.split("\\.");
                    if(parts.length < 2){
                        Log.d(TAG, "Itemname was malformed: " + itemName+" parts: "+parts.length);
                        commandResult.status = CommandResult.CommandStatus.ERROR;
                        commandResult.setMessage("Itemname was malformed: " + itemName + " parts: " + parts.length);
                        return commandResult;
                    }
                    try {
                        // Encoding keeps data intact inside the query, e.g. "a b" becomes "a+b".
                        // The encoded value is also what the task receives as its data.
                        data = URLEncoder.encode(data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    url = new URL(urlPrefix + "?module=" + parts[0] + "&command=" + parts[1] + "&param=" + data + "&token=YOUR_TTHI_TOKEN");
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    commandResult.status = CommandResult.CommandStatus.ERROR;
                }
                if(url != null) {
                    String restType = "POST";
                    // GET when an answer is expected, else POST; unlike RESTExecutor, an empty
                    // data string does not change the choice.
                    if(hasResult){
                        restType = "GET";
                    }
                    RESTCallBackgroundTask restTask = new RESTCallBackgroundTask(data, username, password, restType, new RESTCallBackgroundTask.ResultCallback() {
                        @Override
                        public void onResult(int errorCode, String errorText) {
                            // The toast appears only for a non-OK code and only when showError is
                            // true, which the list populator turns off.
                            if(errorCode != RESTCallBackgroundTask.RESULT_OK && showError){
                                Talk2HUEApplication.staticShowSafeToast(Context.getStaticContext().getApp().getResources().getString(R.string.connection_musicserver_failed),Toast.LENGTH_LONG);
                            }
                        }
                    });

                    AsyncTask<URL, Integer, Long> asyncTask = restTask.execute(url);
                    // Without an expected answer the call is fire-and-forget and SUCCESS returns
                    // at once. With one, the caller blocks up to 3 s; a timeout gives TIMEOUT and a
                    // failed call ERROR.
                    if (hasResult) {

                        try {
                            Object res = asyncTask.get(3000, TimeUnit.MILLISECONDS);
                            Log.d(TAG, "object result from asyncTask: " + res);
                            commandResult.setSpeakableMessage(restTask.getResult());
                            commandResult.alwaysSpeakMessage = true;
                            if (restTask.getError() != RESTCallBackgroundTask.RESULT_OK) {
                                commandResult.status = CommandResult.CommandStatus.ERROR;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            commandResult.status = CommandResult.CommandStatus.ERROR;
                            // Restores the interrupt flag that the wait cleared, so code further
                            // up can still see the interruption.
                            Thread.currentThread().interrupt();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                            commandResult.status = CommandResult.CommandStatus.ERROR;
                        } catch (TimeoutException e) {
                            e.printStackTrace();
                            commandResult.status = CommandResult.CommandStatus.TIMEOUT;
                        }
                    }
                }
            }else{
                // The password is logged only as *** or null, never in clear text.
                Log.d(TAG,"Not configured: "+urlPrefix+" "+username+" "+(password != null ? "***" : null));
                Context.getStaticContext().getApp().showToast("TTHI not configured yet.");
                commandResult.status = CommandResult.CommandStatus.ERROR;
            }

        }else{
            Log.d(TAG,"Properties were null.");
            // Missing properties give ERROR with no toast, unlike the not-configured case above.
            commandResult.status = CommandResult.CommandStatus.ERROR;
        }
        return commandResult;
    }
}
