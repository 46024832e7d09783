/*
 * Runs as queued background work that fetches the current Firebase Cloud Messaging token and, when
 * one comes back, stores it and registers it through PushUtils. Callers queue work with
 * enqueueWork, using job id 2000 for every request. onHandleWork starts the token request, whose
 * result arrives later in a completion listener.
 */
package com.renrinex.jaltalio;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import app.model.PushUtils;
import app.jaltalio.JaltalioLog;

public class RegistrationJobIntentService extends JobIntentService {

    public static void enqueueWork(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, RegistrationJobIntentService.class, 2000, intent);
    }

    /**
     * The default Firebase app is initialized before FirebaseMessaging.getInstance is used in this
     * process; a failed fetch is only logged.
     */
    private void registerFcmToken() {
        // called when intent is handled
        FirebaseApp.initializeApp(this);
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete (Task<String> task) {
                if (!task.isSuccessful()) {
                    JaltalioLog.log("Fetching FCM registration token failed", task.getException().toString());
                    return;
                }

                // Get new FCM registration token
                String token = task.getResult();
                JaltalioLog.log("Fetching FCM registration token success (registration)", "token received");
                storeToken(token);
            }
        });

    }

    private void prepare() {
        // do any preparation here
    }

    @Override
    protected void onHandleWork (Intent intent) {
        JaltalioLog.log("RegistrationJobIntentService", "onHandleIntent");
        prepare();
        registerFcmToken();
    }

    private void storeToken(String token) {
        // A null or empty token is only logged; nothing is stored or registered.
        if (TextUtils.isEmpty(token)) {
            JaltalioLog.log("RegistrationJobIntentService fcm token (from package replaced:", "no token");
        }
        else {
            PushUtils.storePushRegistration(this, token);
            PushUtils.registerFcmToken(this, token);
        }
    }


}
