/*
 * Collects a parent's email address and asks the server to send that parent a consent email.
 * showConsentDialog builds an edit dialog whose Submit button passes non-empty input to
 * sendConsentRequest. sendConsentRequest packs the parent and requester emails into a map and
 * starts a ConsentEmailTask. The task shows a waiting dialog when it is constructed and posts the
 * map on a new thread. Back on the UI thread it dismisses that dialog and shows either a warning
 * or a success dialog.
 */
package app.ui;

import app.api.ApiUrls;
import app.api.DelegatingResponseParser;
import app.api.RestClient;
import app.jaltalio.JaltalioLog;
import app.jaltalio.DialogDismisser;
import app.jaltalio.AppPreferences;
import app.jaltalio.UserSessionHolder;
import app.model.ApiResponse;
import app.model.SessionState;
import app.widget.InputEditText;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.renrinex.jaltalio.dialog.DialogMode;
import com.renrinex.jaltalio.dialog.MessageDialogFragment;
import com.renrinex.jaltalio.dialog.MessageDialogFragment.InputField;
import com.renrinex.jaltalio.dialog.MessageDialogFragment.NoOpClickListener;
import com.renrinex.jaltalio.dialog.MessageDialogFragment.OnShowListener;

import java.util.HashMap;
import java.util.Map;

public class ParentalConsentDialog extends androidx.appcompat.app.AppCompatActivity {

    public void showConsentDialog(FragmentActivity activity, Context appContext) {
        JaltalioLog.log("Parental", " clicked");
        SessionState session = UserSessionHolder.getSession();
        InputField editField = new InputField();
        InputEditText mEmailInput = new InputEditText(activity);
        // A stored parent email only fills the hint, not the text, so an untouched field still
        // reads as empty on Submit.
        if (session.parentEmail != null) {
            mEmailInput.setHint(session.parentEmail);
        }
        editField.view = mEmailInput;
        OnShowListener onShowListener = new OnShowListener() {
            @Override
            public void onShow() {
            }
        };

        new MessageDialogFragment.Builder()
                .setMode(DialogMode.EDIT)
                .setCancelable(true)
                .setTitle("Parental Consent Required")
                .setMessage("Based on the age you've indicated, and in order to allow you to receive questions" +
                        " from our customers, we'll need consent from one of your parent(s) / guardian(s)" +
                        ".  \n Please input their email address below, and we'll send them an email for consent")
                .setCancelable(false)
                .addInput(editField)
                .setOnShowListener(onShowListener)
                .addButton("Submit", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String val = mEmailInput.getText().toString();
                        // Only emptiness is checked, so any non-empty text, such as "abc", is sent
                        // as the parent email; empty text shows a toast instead.
                        if (val.length() > 0) {
                            JaltalioLog.log("Parental", " submit email");
                            sendConsentRequest(val, activity, appContext);
                        } else if (val.length() == 0) {
                            showInvalidEmailToast(activity);
                        }
                    }
                }).addButton("Cancel", new NoOpClickListener()).show(activity);
    }

    void showInvalidEmailToast(Activity activity) {
        Toast invalid = Toast.makeText(activity, "Please enter a valid email address or " +
                        "cancel",
                Toast.LENGTH_SHORT);

        invalid.show();
    }

    public void sendConsentRequest(String parentEmail, FragmentActivity activity, Context appContext) {
        JaltalioLog.log("Parental", parentEmail);
        SessionState session = UserSessionHolder.getSession();
        // The body map holds two entries: parentEmail and the signed-in user's email from the
        // session, so session.user must be non-null here.
        Map data = new HashMap();
        data.put("parentEmail", parentEmail);
        data.put("requesterEmail", session.user.email);
        ConsentEmailTask task = new ConsentEmailTask(activity, appContext);
        task.start(data);
    }


    /**
     * A one-shot request object: construction shows the waiting dialog, start sends the request,
     * and the result comes back through onResultReceived on the UI thread.
     */
    static class ConsentEmailTask {

        Context appContext;
        FragmentActivity activity;
        public androidx.fragment.app.DialogFragment progressDialog;
        ApiResponse result;

        ConsentEmailTask(FragmentActivity activity, Context appContext) {
            this.appContext = appContext;
            this.activity = activity;
            this.showLoadingDialog();
        }


        private void runRequest(Map data) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The network call runs off the UI thread, and the dialog work that follows
                    // goes back through runOnUiThread.
                    result = postConsent(data);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onResultReceived(result);
                        }
                    });
                }
            }).start();
        }


        /**
         * Only the first map of the varargs is sent, and the URL is built from the stored user's
         * id. When offline, no request is made and a status-0 response carrying the offline
         * message is returned.
         */
        protected ApiResponse postConsent(Map... arg0) {
            String userId = AppPreferences.of(appContext).getUser().getId();
            String token = AppPreferences.of(appContext).getUser().getId();
            boolean isOnline = RestClient.isOnline(appContext);
            if (isOnline) {
                return RestClient.post(appContext, ApiUrls.parentalConsentUrl(userId), arg0[0], token, new DelegatingResponseParser());
            } else {
                String message = (!isOnline) ? "Not connected to make service call" :
                        "Not logged in";
                return new ApiResponse(0, message);
            }
        }

        public void start(Map data) {
            this.runRequest(data);
        }

        protected void onResultReceived(ApiResponse result) {
            DialogDismisser.dismissFragment(this.progressDialog);
            if (result.isFailure()) {
                // A null or blank error message falls back to the fixed failure text, and the
                // warning is shown with isSilent true.
                AlertDialogs.showWarningOrFallback(activity, result.getErrorMessage(), "Failed to send parental consent.", true);
            } else {
                // The success dialog shows the response body's string form, so a success must
                // carry a non-null body.
                String successMsg = result.getBody().toString();
                AlertDialogs.showSuccessDialog(activity, successMsg, "Success", new NoOpClickListener(), true, true);
            }

        }

        protected void showLoadingDialog() {
            // The waiting dialog is created in the constructor, before start, so it is already up
            // while the request thread runs.
            this.progressDialog = MessageDialogFragment.showWaiting("sending consent email...", this.activity, false);
        }
    }


}
