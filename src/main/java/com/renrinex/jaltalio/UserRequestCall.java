/*
 * Runs one authenticated GET off the main thread and delivers its outcome on the main thread.
 * execute starts a thread that calls fetch and stores the response in result. That thread then
 * posts onComplete to a Handler on the context's main looper, and onComplete calls onFailure or
 * onSuccess. Subclasses supply the path and handle the body.
 */
package com.renrinex.jaltalio;

import android.content.Context;
import android.os.Handler;

import app.api.ResponseParser;
import app.api.RestClient;
import app.jaltalio.JaltalioLog;
import app.model.ApiResponse;
import app.model.PushUtils;
import app.model.ServerConfig;

public abstract class UserRequestCall {

    ApiResponse result;
    Context context;
    ResponseParser responseHandler;

    private Handler mainHandler;

    public UserRequestCall(Context context, ResponseParser responseHandler) {
        this.context = context;
        this.responseHandler = responseHandler;
        mainHandler = new Handler(context.getMainLooper());
    }

    private void runOnMain(Runnable thunk) {
        mainHandler.post(thunk);
    }

    private void runInBackground() {
        new Thread() {
            @Override
            public void run() {
                result = fetch();
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        onComplete(result);
                    }
                });
            }
        }.start();
    }

    /**
     * Checks for a configured ServerConfig first and then for connectivity. If either check fails,
     * it returns a local error response without making any network call.
     */
    protected ApiResponse fetch(Void... params) {
        ServerConfig config = PushUtils.getServerConfig(context);
        if (PushUtils.isConfigured(config)) {
            if (RestClient.isOnline(context)) {
                return requestWith(config);
            } else {
                return errorResult("Not online");
            }
        } else {
            return errorResult("Not logged in");
        }
    }

    public void execute() {
        runInBackground();
    }

    /*
     * Subclasses override these methods to handle operation outcome
     */

    protected ApiResponse errorResult(String error) {
        return new ApiResponse(0, error);
    }

    /**
     * The default only logs, so subclasses that need to react must override it.
     */
    protected void onFailure(ApiResponse result) {
        JaltalioLog.log("UserRequestCall", "USER REQUEST failure - " + result.getErrorMessage());
    }

    protected void onComplete(ApiResponse result) {
        if (result.isFailure()) {
            onFailure(result);
        } else {
            onSuccess(result.getBody());
        }
    }

    /**
     * Sends the config's auth token with the subclass's path, and the parser given to the
     * constructor turns the body into the object that onSuccess receives.
     */
    protected ApiResponse requestWith(ServerConfig config) {
        return RestClient.get(context, requestPath(config), config.getAuthToken(), responseHandler);
    }

    protected abstract void onSuccess(Object body);

    protected abstract String requestPath(ServerConfig config);
}
