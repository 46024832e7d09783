/*
 * Subclasses give only the endpoint; callers build the task, which shows the waiting dialog at
 * once, then call execute with the form fields. The request runs on a new thread and stores its
 * response in the shared result field, and a runnable posted to the UI thread passes it to
 * onResult. onResult dismisses the dialog before doing anything else.
 */
package async;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.api.AuthTokenTransformer;
import app.api.RestClient;
import app.jaltalio.DialogDismisser;
import app.model.ApiResponse;
import app.ui.AlertDialogs;

import com.renrinex.jaltalio.dialog.MessageDialogFragment;

import java.io.Serializable;
import java.util.Map;

/**
 * Posts a form to getEndpoint() on a worker thread behind a waiting dialog. On success the
 * activity returns RESULT_OK with the parsed ServerConfig under "result" and finishes; on failure
 * the server's message is shown.
 */
public abstract class ProgressAsyncTask {

    private final FragmentActivity activity;
    private final DialogFragment progressDialog;
    private ApiResponse result;

    public ProgressAsyncTask(FragmentActivity activity, boolean commitNow) {
        this.activity = activity;
        // The dialog appears at construction rather than in execute, so it is already up before
        // the request starts; commitNow is handed to the dialog helper unchanged.
        this.progressDialog = MessageDialogFragment.showWaiting("signing in...", activity, commitNow);
    }

    protected abstract String getEndpoint();

    public void execute(final Map<String, String> params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each execute call starts its own thread and overwrites this field.
                result = RestClient.post(activity, getEndpoint(), params, null, new AuthTokenTransformer());
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onResult(result);
                    }
                });
            }
        }).start();
    }

    protected void onResult(ApiResponse response) {
        DialogDismisser.dismissFragment(progressDialog);
        // If the activity is already finishing, the dialog is still dismissed first, but no
        // warning or result is produced.
        if (activity.isFinishing()) {
            return;
        }
        if (response.isFailure()) {
            AlertDialogs.showWarningOrFallback(activity, response.getErrorMessage(), "Login failed.", true);
        } else {
            Intent intent = new Intent();
            // The body is cast to Serializable to fit into the intent, so a body of any other type
            // throws here.
            intent.putExtra("result", (Serializable) response.getBody());
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    }
}
