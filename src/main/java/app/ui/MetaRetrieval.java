/*
 * Loads the user meta configuration on a plain background thread and delivers it on the UI thread.
 * Construction shows a waiting dialog unless isSilent is set, and start runs fetchResult in the
 * background. onResultReceived then dismisses the dialog and sends failures to the subclass's
 * onError. Successes go to handleResponse, which stores the SurveyConfig in ConfigHolder, updates
 * the phone-home alarm and invokes the callback. Subclasses must supply onError and may override
 * the fetch steps.
 */
package app.ui;

import app.api.ApiUrls;
import app.api.ConfigTransformer;
import app.api.RestClient;
import app.jaltalio.AppPreferences;
import app.jaltalio.JaltalioLog;
import app.jaltalio.DialogDismisser;
import app.model.ApiResponse;
import app.model.ConfigHolder;
import app.model.SurveyConfig;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.renrinex.jaltalio.dialog.MessageDialogFragment;
import com.renrinex.jaltalio.PhoneHomeJobIntentService;

import android.app.AlarmManager;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.DialogFragment;

/**
 * Fetches user meta off the main thread and applies it on the UI thread. The constructor already
 * shows the waiting dialog; start begins the fetch.
 */
public abstract class MetaRetrieval {
    DialogFragment progressDialog;
    /**
     * Holds the most recent response; it is written on the worker thread before the UI runnable is
     * queued.
     */
    ApiResponse result;
    protected FragmentActivity activity;
    protected Callback callback;
    boolean isCancelable;
    boolean isSilent;
    public MetaRetrieval(FragmentActivity activity, Callback callback, boolean isCancelable, boolean isSilent) {
        this.activity = activity;
        this.callback = callback;
        this.isCancelable = isCancelable;
        this.isSilent = isSilent;
        this.showLoadingDialog();
    }

    /**
     * Each call spawns a new thread, so two start calls give two fetches and two onResultReceived
     * calls.
     */
    private void runInBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                result = fetchResult();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onResultReceived(result);
                    }
                });
            }
        }).start();
    }

    protected ApiResponse errorResult(String message) {
        return new ApiResponse(0, message);
    }

    protected ApiResponse fetchResult() {
        ApiResponse configResult;
        // When offline, no request is made, and errorResult builds a response with status 0 and
        // the given message instead.
        if (RestClient.isOnline(activity)) {
            configResult = fetchFromService();
        } else {
            configResult = errorResult("Not connected to make service call");
        }
        return configResult;
    }

    public void start() {
        this.runInBackground();
    }

    protected void handlePhoneHomeChange(int interval) {
        AppPreferences.of(activity).getPhoneHomeInterval();
        JaltalioLog.log("AbstractMetaRetrieval", "handlePhoneHomeChange");
        // An interval of 0 or less leaves the existing alarm and stored interval untouched. The
        // alarm is cancelled before rescheduling, and the interval is saved first since
        // scheduleAlarm is not given it.
        if (interval > 0) {
            AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            PhoneHomeJobIntentService.cancelAlarm(activity, alarmManager);
            AppPreferences.of(activity).setPhoneHomeInterval(interval);
            JaltalioLog.log("AbstractMetaRetrieval", "scheduling PhoneHomeJobIntentService");
            PhoneHomeJobIntentService.scheduleAlarm(activity, alarmManager);
        }
    }

    protected ApiResponse fetchFromService() {
        // onResultReceived casts the body of a success to SurveyConfig, so whatever
        // ConfigTransformer produces must be that type.
        return RestClient.get(activity, ApiUrls.userMetaUrl(activity), null, new ConfigTransformer());
    }

    protected void handleResponse(SurveyConfig config) {
        // The config is stored before the callback runs so the callback sees it.
        ConfigHolder.setConfig(config);
        // The config's frequency in seconds becomes the phone-home interval; for example, a value
        // of 0 leaves the current alarm as it is.
        this.handlePhoneHomeChange(config.getBackgroundLogFrequencyInSeconds());
        this.callback.call();
    }

    protected abstract void onError(ApiResponse response);

    protected void onResultReceived(ApiResponse response) {
        DialogDismisser.dismissFragment(this.progressDialog);
        // The progress dialog is dismissed first in either case. A failure is logged as the
        // status, two spaces and the message, and is recorded to Crashlytics before onError runs.
        if (response.isFailure()) {
            String errorMessage = String.valueOf(response.getErrorMessage());
            errorMessage = response.getStatusCode() + "  " + errorMessage;
            JaltalioLog.log("AbstractMetaRetrieval", errorMessage);
            FirebaseCrashlytics.getInstance().recordException(new Throwable(errorMessage));
            this.onError(response);
        } else {
            this.handleResponse((SurveyConfig) response.getBody());
        }
    }

    protected void showLoadingDialog() {
        // Silent retrievals never create a dialog, so progressDialog stays null and null is what
        // later reaches the dismiss call.
        if (!this.isSilent) {
            this.progressDialog = MessageDialogFragment.showWaiting("retrieving reference data....",
                    this.activity, false);
        }
    }
}
