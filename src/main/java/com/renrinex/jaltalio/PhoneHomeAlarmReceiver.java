/*
 * Hands each alarm broadcast, with its intent, to PhoneHomeJobIntentService's work queue.
 */
package com.renrinex.jaltalio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PhoneHomeAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PhoneHomeJobIntentService.startPhoneHome(context, intent);
    }
}
