/*
 * Runs the phone-home work queued through startPhoneHome. An intent with the "scheduler" extra
 * sets the repeating alarm. Any other intent, when the push server is configured, logs analytics
 * and sends a location log. The alarm fires PhoneHomeAlarmReceiver, which queues work here again.
 * Phone-home is on whenever the stored interval is above zero.
 */
package com.renrinex.jaltalio;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import app.jaltalio.AppPreferences;
import app.jaltalio.JaltalioLog;
import app.location.LocationLog;
import app.model.PushUtils;
import app.ui.AnalyticsReporter;

public class PhoneHomeJobIntentService extends JobIntentService {
    private final Context ctx = this;

    public static void startPhoneHome(Context ctx, Intent intent) {
        // Every work item of this service is queued under job id 1000.
        enqueueWork(ctx, PhoneHomeJobIntentService.class, 1000, intent);
    }

    private void scheduleIfEnabled() {
        if (isPhoneHomeEnabled(ctx)) {
            AlarmManager scheduler = (AlarmManager) getSystemService(ALARM_SERVICE);
            scheduleAlarm(ctx, scheduler);
        }
        stopSelf();
    }

    public static void cancelAlarm(Context ctx, AlarmManager scheduler)
    {
        JaltalioLog.log("PhoneHomeJobIntentService", "alarm removed");
        Intent intent = new Intent(ctx, PhoneHomeAlarmReceiver.class);
        // Built the same way as in scheduleAlarm, with request code 6 and the same receiver
        // intent, so cancel matches the scheduled alarm.
        PendingIntent p = PendingIntent.getBroadcast(ctx, 6, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        scheduler.cancel(p);
    }

    public static void scheduleAlarm(Context ctx, AlarmManager scheduler) {
        JaltalioLog.log("PhoneHomeJobIntentService", "alarm scheduled");
        Intent intent = new Intent(ctx, PhoneHomeAlarmReceiver.class);
        PendingIntent p = PendingIntent.getBroadcast(ctx, 6, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (isPhoneHomeEnabled(ctx)) {
            // The trigger time of 5000 is on the elapsed-realtime clock since boot, so on a device
            // up more than 5 s the first alarm is already due. The interval is stored in seconds:
            // 900 gives 900000 ms.
            scheduler.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 5000L,
                    AppPreferences.of(ctx).getPhoneHomeInterval() * 1000, p);
        }
    }

    private void sendLocation() {
        JaltalioLog.log("Location API (phone home service", "sending ");
        // Creating the LocationLog is the whole send step.
        new LocationLog(this);
    }

    public static boolean isPhoneHomeEnabled(Context ctx) {
        // An interval of zero or less turns phone-home off.
        return AppPreferences.of(ctx).getPhoneHomeInterval() > 0;
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        // A scheduling request only sets the alarm and returns, with no phone-home this time.
        if (intent.getBooleanExtra("scheduler", false)) {
            scheduleIfEnabled();
            return;
        } else if (PushUtils.isConfigured(PushUtils.getServerConfig(ctx))) {
            AnalyticsReporter.logAppProperties(ctx);
            AnalyticsReporter.logEvent(ctx, "phone_home");
            sendLocation();
        } else {
            // Not configured: stop the service.
            stopSelf();
        }
    }
}
