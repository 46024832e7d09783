/*
 * Logs each broadcast it receives under the last dot-separated part of its action. For a
 * replacement of this app's own package, it also queues registration work.
 */
package com.renrinex.jaltalio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.ui.AnalyticsReporter;

public class OnBootReceiver extends BroadcastReceiver {
    public OnBootReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Example: "android.intent.action.BOOT_COMPLETED" is logged as "BOOT_COMPLETED".
        AnalyticsReporter.logEvent(context, action.substring(action.lastIndexOf('.') + 1));
        if (intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            // The received intent is passed on unchanged as the work item.
            RegistrationJobIntentService.enqueueWork(context, intent);
        }
        if (Intent.ACTION_PACKAGE_REPLACED.equals(action) || Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // No extra work for these actions.
        }
    }

}
