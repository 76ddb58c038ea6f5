/*
 * Runs one named UPnP action on a service of a Cling device and turns its asynchronous reply into
 * a blocking call with a timeout. executeActionAsync fills a MyActionInvocation with the string
 * inputs and hands it to the control point. The control point's success or failure callback then
 * runs on another thread: it writes the status into the shared CommandResult and the output map,
 * sets finished and notifies waitObject. Meanwhile the calling thread waits on waitObject for up
 * to the timeout. result, output and finished are instance fields reused by every call, so
 * concurrent calls on one instance would share them.
 */
package com.belvelor.control.bindings.cling;

import android.util.Log;

import com.belvelor.control.commands.CommandResult;
import com.belvelor.control.commands.CommandResult.CommandStatus;

import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionArgumentValue;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Action;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.InvalidValueException;
import org.fourthline.cling.model.types.ServiceId;

/**
 * Helper class for executing actions of a service on a device
 */

public class UPNPAction {

    /**
     * Default time in milliseconds to wait for a success or failure callback.
     */
    public static final int TIMEOUT_MS_DEFAULT = 4000;
    public static final String TAG = "UPNPAction";
    private int timeout = TIMEOUT_MS_DEFAULT;
    /**
     * Output arguments of successful actions keyed by argument name, with each value turned into a
     * string; entries are kept in key order.
     */
    Map<String, Object> output = new TreeMap<>();
    private AndroidUpnpService upnpService;
    private final Device device;
    private final String namespace;
    private final String service;
    /**
     * Lock and wait/notify object. new String gives each instance its own object, whereas a
     * literal would be interned and shared by every instance.
     */
    private String waitObject = new String("-");
    /**
     * The same object is returned by every execute method and is filled in by the callbacks, so
     * its fields reflect the latest action.
     */
    private CommandResult result = new CommandResult(CommandStatus.ERROR);
    /**
     * Cleared as each action starts and set under the waitObject lock by the callbacks (or by
     * MyActionInvocation for a rejected input value). It is checked before waiting so that a
     * callback finishing before the wait does not cost a full timeout.
     */
    private volatile boolean finished = false;

    UPNPAction(AndroidUpnpService upnpService, Device device, String namespace, String service) {
        this.upnpService = upnpService;
        this.device = device;
        this.namespace = namespace;
        this.service = service;
    }

    UPNPAction(AndroidUpnpService upnpService, Device device, String namespace, String service, int timeout) {
        this.upnpService = upnpService;
        this.device = device;
        this.namespace = namespace;
        this.service = service;
        // A zero or negative timeout keeps the 4000 ms default, for example -1 gives 4000. This
        // matters because Object.wait(0) waits with no limit.
        if (timeout > 0) {
            this.timeout = timeout;
        }
    }

    /**
     * Without a device the result is NODEVICE. Otherwise the service is looked up by namespace and
     * service id and the action by name, then executeAction decides between callback status and
     * TIMEOUT by measuring elapsed time.
     */
    public CommandResult executeAVAction(String command, Map<String, String> params) {
        result.method = command;
        if (device == null) {
            Log.d(TAG, "No device.");
            result.status = CommandStatus.NODEVICE;
            result.setMessages("No device");
            return result;
        }
        ServiceId serviceId = new ServiceId(namespace, service);
        Service avService = device.findService(serviceId);
        if (avService != null) {
            System.out.println("Service discovered: " + avService);

            Action action = avService.getAction(command);
            if (action != null) {
                Log.d(TAG, "Calling " + command + " action.");
                return executeAction(avService, action, params);
            }
        }
        result.status = CommandStatus.SUCCESS;
        return result;
    }

    /**
     * Unlike executeAVAction, an unknown action name yields ERROR with a message, and a timeout is
     * detected by the finished flag rather than by elapsed time.
     */
    public CommandResult executeActionWithResult(String command, Map<String, String> params) {
        result.setMessages(command);
        if (device == null) {
            Log.d(TAG, "No device.");
            result.status = CommandStatus.NODEVICE;
            result.setMessages("No device");
            return result;
        }
        ServiceId serviceId = new ServiceId(namespace, service);
        Service avService = device.findService(serviceId);
        if (avService != null) {
            System.out.println("Service discovered: " + avService);

            Action action = avService.getAction(command);
            if (action != null) {
                Log.d(TAG, "Calling " + command + " action.");
                try {
                    executeActionAsync(avService, action, params);
                    // The callbacks set finished under this same lock, so either the flag is
                    // already true here or their notify arrives while this thread is waiting.
                    synchronized (waitObject) {
                        if (!finished) {
                            // wait releases the lock and returns on notify, on timeout or on a
                            // spurious wakeup; the flag check below separates these cases.
                            waitObject.wait(timeout);
                        }
                        // No callback within the timeout.
                        if (!finished) {
                            result.status = CommandStatus.TIMEOUT;
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupted wait is reported as TIMEOUT, whatever the callback later
                    // writes into result.
                    result.status = CommandStatus.TIMEOUT;
                    return result;
                }
                return result;
            } else {
                result.status = CommandStatus.ERROR;
                result.setMessages("Command " + command + " was not found.");
                Log.d(TAG, "Command " + command + " was null. " + namespace + ":" + service);
                return result;

            }
        }
        result.status = CommandStatus.SUCCESS;
        return result;
    }

    /**
     * Returns the live map itself, so it is read after the execute call has returned.
     */
    public Map<String, Object> getResult() {
        return output;
    }

    private CommandResult executeAction(Service service, Action action, Map<String, String> params) {

        long startTime = System.currentTimeMillis();
        try {
            executeActionAsync(service, action, params);
            synchronized (waitObject) {
                if (!finished) {
                    waitObject.wait(timeout);
                }

            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            result.status = CommandStatus.TIMEOUT;
            return result;
        }
        // With the default 4000 ms, a wait that ends at 4000 ms without a notify gives an elapsed
        // time of at least 4000 and therefore TIMEOUT. A reply after 1200 ms keeps the status set
        // by the callback.
        long elapsedTime = System.currentTimeMillis() - startTime;
        if (elapsedTime >= timeout) {
            result.status = CommandStatus.TIMEOUT;
        }

        Log.d(TAG, "Action " + action + " took " + elapsedTime);

        return result;
    }

    private void executeActionAsync(Service service, Action action, Map<String, String> params) {
        // Cleared before the invocation is built because MyActionInvocation sets it when an input
        // value is rejected.
        finished = false;
        final ActionInvocation invocation =
                new MyActionInvocation(service, action, params);
        // A rejected input value has already finished the action as ERROR; nothing is sent.
        if (finished) {
            return;
        }
        // Executes asynchronous in the background
        upnpService.getControlPoint().execute(
                new ActionCallback(invocation) {

                    @Override
                    public void success(ActionInvocation invocation) {
                        // Each output argument is copied into output. Because the value is built
                        // with "" + value, a null value is stored as "null".
                        for (Object entry : invocation.getOutputMap().entrySet()) {
                            String key = ((Entry<String, ActionArgumentValue>) entry).getKey().toString();
                            Log.d(TAG, "Output key: " + key);

                            ActionArgumentValue actionArgumentValue = ((Entry<String, ActionArgumentValue>) entry).getValue();
                            String argument = "" + actionArgumentValue.getValue();
                            Log.d(TAG, "Value: " + argument);
                            output.put(key, argument);

                        }
                        System.out.println("Successfully called action!");
                        // The status is written before the notify, so the waiting thread sees it
                        // once it holds the lock again.
                        result.status = CommandStatus.SUCCESS;
                        synchronized (waitObject) {
                            finished = true;
                            waitObject.notify();
                        }
                    }

                    @Override
                    public void failure(
                            ActionInvocation invocation,
                            UpnpResponse operation,
                            String defaultMsg
                    ) {
                        result.status = CommandStatus.ERROR;
                        // defaultMsg is recorded first; when a response exists, its status code
                        // becomes errorCode and its status message replaces the messages.
                        result.setMessages(defaultMsg);
                        if (operation != null) {
                            result.errorCode = operation.getStatusCode();
                            result.setMessages(operation.getStatusMessage());
                        }
                        System.err.println(defaultMsg);
                        synchronized (waitObject) {
                            finished = true;
                            waitObject.notify();
                        }
                    }

                }
        );
    }

    /**
     * Inner class so it can write the enclosing result and finished. setInput converts each string
     * to the argument's declared type, and the first value it rejects stops the remaining inputs.
     */
    class MyActionInvocation extends ActionInvocation {
        MyActionInvocation(Service service, Action action, Map<String, String> params) {
            super(action);
            try {

                for (Entry<String, String> param : params.entrySet()) {
                    this.setInput(param.getKey(), param.getValue());
                }
            } catch (InvalidValueException ex) {
                System.err.println(ex.getMessage());
                result.status = CommandStatus.ERROR;
                result.setMessages(ex.getMessage());
                finished = true;
            }
        }
    }


}
