/*
 * Base for authenticated POST calls made from an activity, built on UserRequestCall with a
 * DelegatingResponseParser. requestWith posts an empty parameter map to the subclass's requestPath
 * for the config, passing the config's auth token and the inherited responseHandler. Failures go
 * through the parent handler first. An unauthorized response also shows a warning dialog.
 */
package com.renrinex.jaltalio;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.api.DelegatingResponseParser;
import app.api.RestClient;
import app.model.ApiResponse;
import app.model.ServerConfig;
import app.ui.AlertDialogs;

import java.util.HashMap;

abstract class ServiceCallTask extends UserRequestCall {
    AppCompatActivity activity;

    ServiceCallTask(AppCompatActivity activity) {
        super(activity, new DelegatingResponseParser());
        this.activity = activity;
    }

    @Override
    protected ApiResponse errorResult(String msg) {
        return new ApiResponse(0, msg);
    }

    @Override
    protected void onFailure(ApiResponse response) {
        super.onFailure(response);
        // Only unauthorized failures show a dialog. Its button redraws the host's list (messages
        // or extra-credit fragments), which finishes the host once the 401 is recorded.
        if(response.isUnauthorized()) {
            AlertDialogs.showWarningDialog(activity,
                    "Failed to mark as read",
                    "Unauthorized",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The host is assumed to be either a MessageActivity or an
                            // ExtraCreditActivity; any other host fails the cast when the button
                            // is tapped.
                            if (context instanceof MessageActivity) {
                                ((MessageActivity) context).refreshMessages();
                            } else {
                                ((ExtraCreditActivity)context).redrawFragments();
                            }
                        }
                    }, false, true);
        }
    }

    @Override
    protected ApiResponse requestWith(ServerConfig config) {
        // No parameters are sent, so only the path and the token identify the request.
        HashMap<String, String> params = new HashMap<>();
        return RestClient.post(context, requestPath(config), params, config.getAuthToken(), responseHandler);
    }
}
