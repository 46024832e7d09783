package com.renrinex.jaltalio.util;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

/**
 * Schedules a one-off location send that runs once the device has a network connection.
 */
public class GCMNetworkManagerTaskService {

    public static void scheduleTask(Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest task = new OneTimeWorkRequest.Builder(BackgroundProcessWorker.class)
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance(context).enqueueUniqueWork("NetworkLocationTask", ExistingWorkPolicy.REPLACE, task);
    }
}
