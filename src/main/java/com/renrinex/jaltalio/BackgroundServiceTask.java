/*
 * Runs one network fetch off the main thread behind a waiting dialog and hands the response back
 * on the UI thread. Constructing a task already shows the progress dialog. load() then starts a
 * new thread that stores fetchData's response in result and posts onResult to the activity's UI
 * thread. fetchData returns an error response with code 0 when RestClient reports no connection.
 * Otherwise it uses fetchFromService, which subclasses may override and which by default sends a
 * GET to the consent meta URL.
 */
package com.renrinex.jaltalio;

import androidx.fragment.app.FragmentActivity;

import app.api.ApiUrls;
import app.api.RestClient;
import app.api.ValidationErrorTransformer;
import app.model.ApiResponse;
import com.renrinex.jaltalio.dialog.MessageDialogFragment;

public abstract class BackgroundServiceTask {
    protected FragmentActivity activity;
    ApiResponse result;
    androidx.fragment.app.DialogFragment progressDialog;

    public BackgroundServiceTask(FragmentActivity activity) {
        this.activity = activity;
        showProgress();
    }

    private void runInBackground() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                result = fetchData();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onResult(result);
                    }
                });
            }
        }).start();
    }

    /**
     * This is always invoked through runOnUiThread, so implementations may touch views here.
     */
    public abstract void onResult(ApiResponse apiResponse);

    protected ApiResponse errorResult(String s) {
        return new ApiResponse(0, s);
    }

    public ApiResponse fetchData() {
        if (RestClient.isOnline(activity)) {
            return fetchFromService();
        } else {
            return errorResult("Not connected to make service call");
        }
    }

    public void load() {
        runInBackground();
    }

    protected ApiResponse fetchFromService() {
        return RestClient.get(activity,
                ApiUrls.consentMetaUrl(),
                null, new ValidationErrorTransformer());
    }

    protected void showProgress() {
        progressDialog = MessageDialogFragment.showWaiting(
                "retrieving reference data....",
                activity,
                false);
    }
}
