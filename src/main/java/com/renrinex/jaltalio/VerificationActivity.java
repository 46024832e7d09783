/*
 * Screen where the user enters a verification code, which is sent with the user id from the
 * launching intent to the phone verification endpoint. Tapping verify disables the button and
 * starts a VerificationTask, which shows a waiting dialog, runs the request on a new thread and
 * hands the response back to the UI thread. A failure re-enables the button and shows a warning;
 * success marks the user's notifications enabled and finishes with RESULT_OK and the updated user,
 * while the Up button finishes with RESULT_CANCELED.
 */
package com.renrinex.jaltalio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.api.ApiUrls;
import app.api.DelegatingResponseParser;
import app.api.RestClient;
import app.jaltalio.JaltalioLog;
import app.jaltalio.DialogDismisser;
import app.model.ApiResponse;
import app.model.PushUtils;
import app.model.ServerConfig;
import app.model.SessionState;
import app.ui.AlertDialogs;
import app.ui.AnalyticsReporter;
import app.ui.Callback;
import com.renrinex.jaltalio.dialog.MessageDialogFragment;

import java.util.HashMap;
import java.util.Map;

public class VerificationActivity extends AppCompatActivity {
    private SessionState user;
    HashMap driverInfo = null;

    private Button verifyButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_verification);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setTitle("Verification");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // The caller must pass a SessionState under the "user" extra; verifyUser reads its id and
        // the success path returns it.
        user = (SessionState) intent.getSerializableExtra("user");
        verifyButton = findViewById(R.id.verifyBtn);
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyUser(v);
            }
        });
        AnalyticsReporter.logEvent(this, "view_phone_validation");
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void verifyUser(View view) {
        // Stays disabled until onVerified reports a failure, so the code cannot be sent twice
        // while a request runs; success closes the screen instead.
        verifyButton.setEnabled(false);
        EditText verifyComponent = (EditText) findViewById(R.id.verifyEditText);
        String code = verifyComponent.getText().toString();
        JaltalioLog.log("VerificationActivity", "verifying user call");
        Map mapParams = new HashMap();

        mapParams.put("userId", user.id);
        mapParams.put("verificationCode", code);

        (new VerificationTask(this)).start(mapParams);
    }

    // Runs the verification call off the UI thread and handles the result on it.
    private class VerificationTask {
        androidx.fragment.app.FragmentActivity activity;

        VerificationTask(androidx.fragment.app.FragmentActivity activity) {
            this.activity = activity;
            // The waiting dialog appears as soon as the task is built, before the thread starts.
            showProgress();
        }

        ApiResponse result;

        private void runInBackground(final Map mapParams) {
            Thread bkgndThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The request runs on the background thread; its result reaches onVerified
                    // only through runOnUiThread, since that method touches views and dialogs.
                    result = doVerify(mapParams);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onVerified(result);
                        }
                    });
                }
            });

            bkgndThread.start();
        }

        /**
         * Returns early without a network call when offline or when the server config is not set
         * up. E.g. online with no config: offline is false, the config check holds, and the
         * message is "Not logged in"; offline always gives "Not connected to make service call".
         * Only args[0] is sent as the PUT body.
         */
        protected ApiResponse doVerify(Map... args) {
            ServerConfig config = PushUtils.getServerConfig(VerificationActivity.this);
            boolean online = RestClient.isOnline(activity);
            boolean offline = !online;
            if (offline || !PushUtils.isConfigured(config)) {
                String message = online ? "Not logged in" : "Not connected to make service call";
                return new ApiResponse(0, message);
            }

            String putUrl = ApiUrls.phoneVerifyUrl();
            // The auth token from the server config goes with the request.
            return RestClient.put(activity,
                    putUrl, args[0],
                    config.getAuthToken(),
                    new DelegatingResponseParser());
        }

        public androidx.fragment.app.DialogFragment dialog;

        public void start(Map parameters) {
            runInBackground(parameters);
        }

        protected void onVerified(ApiResponse result) {
            // The waiting dialog is dismissed first on both outcomes.
            DialogDismisser.dismissFragment(dialog);

            if (result.isFailure()) {
                verifyButton.setEnabled(true);
                JaltalioLog.log("VerificationActivity", "cannot verify code: " + result.getStatusCode());
                AnalyticsReporter.logEvent(VerificationActivity.this, "phone_validation_fail");
                // Skips the warning when the activity is already finishing, so no dialog opens on
                // a closing screen.
                if (!isFinishing()) {
                    AlertDialogs.showWarningOrFallback(VerificationActivity.this,
                            result.getErrorMessage(), "Failed to verify user.",
                            true);
                }
                return;
            }

            AnalyticsReporter.logEvent(VerificationActivity.this, "phone_validation_success");
            // The callback runs at once: it enables notifications on the user, puts the user and
            // driverInfo in the result intent and closes the screen.
            new Callback() {
                @Override
                public void call() {
                    user.notifications.enabled = Boolean.TRUE;
                    JaltalioLog.log("VerificationActivity", "about to close verification activity");
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("result", user);
                    returnIntent.putExtra("DRIVER_INFO", driverInfo);
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
            }.call();
        }

        protected void showProgress() {
            dialog = MessageDialogFragment.showWaiting("verifying user...", activity, false);
        }
    }
}
