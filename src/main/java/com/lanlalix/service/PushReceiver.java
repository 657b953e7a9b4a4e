/*
 * Relays each broadcast it receives to PushService by starting the service with the same action;
 * an action the service doesn't match makes it run its due-notification check.
 */
package com.lanlalix.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = PushService.getIntent();
        service.setPackage(context.getPackageName());
        service.setAction(intent.getAction());
        // The service is started from here only below Android 8.0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(service);
        }
    }
}
