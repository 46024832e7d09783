package com.renrinex.jaltalio.util;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.location.LocationLog;

/**
 * Periodic background work: sends the device's last known location to the server.
 */
public class BackgroundProcessWorker extends Worker {

    public BackgroundProcessWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        new LocationLog(getApplicationContext());
        return Result.success();
    }
}
