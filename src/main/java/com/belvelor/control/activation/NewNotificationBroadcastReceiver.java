/*
 * Accepts broadcasts but does nothing with them: onReceive is empty, so any intent delivered here
 * causes no work.
 */
package com.belvelor.control.activation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NewNotificationBroadcastReceiver extends BroadcastReceiver {

    public static final String MY_OWN_COOL_ACTIVITY = "com.belvelor.control.TalkApp";

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
