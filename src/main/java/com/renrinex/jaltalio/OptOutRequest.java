package com.renrinex.jaltalio;

import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.api.ApiUrls;
import app.api.DelegatingResponseParser;
import app.api.RestClient;
import app.jaltalio.AppPreferences;
import app.jaltalio.DialogDismisser;
import app.model.ApiResponse;
import app.model.Jaltalio;
import app.model.ServerConfig;
import app.ui.AlertDialogs;

import com.renrinex.jaltalio.dialog.MessageDialogFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Opts the user out of one pending jaltalio. A waiting dialog shows while the request runs; on
 * success the server's message is shown and its OK closes the question screen.
 */
class OptOutRequest extends UserRequestCall {
    private final FragmentActivity activity;
    private final Jaltalio jaltalio;
    private final DialogFragment dialog;

    OptOutRequest(FragmentActivity activity, Jaltalio jaltalio) {
        super(activity, new DelegatingResponseParser());
        this.activity = activity;
        this.jaltalio = jaltalio;
        dialog = MessageDialogFragment.showWaiting("Opting out", activity, false);
    }

    @Override
    protected void onFailure(ApiResponse result) {
        super.onFailure(result);
        DialogDismisser.dismissFragment(dialog);
        AlertDialogs.showWarningOrFallback(activity, result.getErrorMessage(), "Failed to opt out", false);
    }

    @Override
    protected void onSuccess(Object message) {
        DialogDismisser.dismissFragment(dialog);
        AppPreferences.of(activity).setJaltalioSubmission();
        AlertDialogs.showSuccessDialog(activity, message.toString(), "Opted Out", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        }, false, true);
    }

    @Override
    protected ApiResponse requestWith(ServerConfig config) {
        Map<String, Object> params = new HashMap<>();
        params.put("userId", config.getId());
        params.put("jaltalioId", jaltalio.getId());
        return RestClient.post(context, requestPath(config), params, config.getAuthToken(), responseHandler);
    }

    @Override
    protected String requestPath(ServerConfig config) {
        return ApiUrls.optOutUrl(jaltalio.getId());
    }
}
