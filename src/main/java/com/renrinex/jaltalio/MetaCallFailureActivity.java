/*
 * Shown after a failed meta-data load. The title carries the failureCode extra, and a retry button
 * runs a MetaRetrieval subclass. On success, its callback returns RESULT_OK with the userState
 * extra passed back to the caller, then finishes. The button is disabled while a retry runs and
 * enabled again when a result arrives.
 */
package com.renrinex.jaltalio;

import app.model.UserState;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import app.jaltalio.JaltalioLog;
import app.model.ApiResponse;
import app.ui.AlertDialogs;
import app.ui.Callback;
import app.ui.MetaRetrieval;

public class MetaCallFailureActivity extends AppCompatActivity {
    private Button retryButton;
    private UserState userState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_meta_call_failure);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        String failureCode = getIntent().getStringExtra("failureCode");
        getSupportActionBar().setTitle("Data Load Failure: " + failureCode);

        // Kept only so it can be returned in the result intent.
        userState = (UserState) getIntent().getSerializableExtra("userState");

        retryButton = findViewById(R.id.retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retryMetaCall(view);
            }
        });
    }

    public void retryMetaCall(View view) {
        // Disabled so taps cannot start overlapping retries. onResultReceived enables it again.
        retryButton.setEnabled(false);
        JaltalioLog.log("MetaCallFailureActivity", "making meta call");
        MetaCallTask metaCallTask = new MetaCallTask(this);
        metaCallTask.start();
    }

    private class MetaCallTask extends MetaRetrieval {
        public MetaCallTask(FragmentActivity activity) {
            super(activity, new Callback() {
                @Override
                public void call() {
                    Intent intent = new Intent();
                    // A null userState is left out, so the result intent then has no extras.
                    if (userState != null) {
                        intent.putExtra("userState", userState);
                    }
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }, true, false);
        }

        @Override
        protected void onError(ApiResponse response) {
            // No warning is shown once the activity is finishing.
            if (!isFinishing()) {
                AlertDialogs.showWarningMessage(activity, response.getErrorMessage(), true);
            }
        }

        @Override
        protected void onResultReceived(ApiResponse result) {
            // Enabled again before the base handling, whatever the result.
            retryButton.setEnabled(true);
            super.onResultReceived(result);
        }
    }
}
