/*
 * Login screen with username and password fields and their clear buttons, a forgot-password
 * dialog, and cancel and submit buttons, all wired in onCreate. Submitting passes both fields to
 * LoginTask, which targets the authenticate endpoint. The reset dialog passes one identifier to
 * PasswordResetTask, which posts it to the password-reset endpoint. Either request starts only
 * when RestClient.isOnline reports a connection. The reset runs on a plain background thread and
 * hands its response back to the UI thread, where a warning or success dialog is shown unless the
 * activity is finishing.
 */
package com.renrinex.jaltalio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.FragmentActivity;

import app.api.ApiUrls;
import app.api.PlainMessageParser;
import app.api.RestClient;
import app.jaltalio.DialogDismisser;
import app.jaltalio.ViewUtils;
import async.ProgressAsyncTask;
import app.model.ApiResponse;
import app.ui.AlertDialogs;

import com.google.android.material.textfield.TextInputLayout;

import com.renrinex.jaltalio.dialog.DialogMode;
import com.renrinex.jaltalio.dialog.MessageDialogFragment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginActivity extends AppCompatActivity {


    final Context context = this;

    /**
     * Both are set in onCreate from the layout, and attemptLogin and the clear buttons read them,
     * so they are null until then.
     */
    private EditText usernameField = null;
    private EditText passwordField = null;


    public void attemptLogin( View v ) {

        // The keys username and password carry the field text exactly as typed, with no trimming
        // and no check for empty values.
        Map<String, String> params = new HashMap<String,String>();
        params.put("username", usernameField.getText().toString());
        params.put("password", passwordField.getText().toString());


        // When isOnline returns false, no task is created and the method simply returns.
        if(RestClient.isOnline(this)) {
            LoginTask loginTask = new LoginTask(this);
            loginTask.execute(params);
        }

    }



    /**
     * Runs one password-reset request. The constructor shows a waiting dialog at once, and start
     * posts the request on a new thread. onResult then runs on the UI thread, dismisses the dialog
     * and reports the outcome. The response is held in result between the two threads.
     */
    class PasswordResetTask {
        FragmentActivity activity;
        ApiResponse result;
        androidx.fragment.app.DialogFragment progressDialog;

        PasswordResetTask(FragmentActivity activity) {
            this.activity = activity;
            showProgress();
        }


        /**
         * The network call runs off the UI thread, and only onResult is posted back through
         * runOnUiThread, since it works with dialogs.
         */
        private void startReset(final Map params) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    result = doRequest(params);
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
         * Only maps[0] is read, so at least one map must be passed. PlainMessageParser reads the
         * reply, whose body onResult later casts to String.
         */
        protected ApiResponse doRequest(Map... maps) {
            String url = ApiUrls.passwordResetUrl();
            PlainMessageParser responseParser = new PlainMessageParser();
            return RestClient.post(activity, url, maps[0], null, responseParser);
        }


        public void start(Map params) {
            startReset(params);
        }

        protected void onResult(ApiResponse response) {
            // The progress dialog is dismissed before anything else, whether the request failed or
            // not.
            DialogDismisser.dismissFragment(progressDialog);
            // Both result dialogs are skipped once the activity is finishing, when the user can no
            // longer see them.
            if( !LoginActivity.this.isFinishing() ) {
                if (response.isFailure()) {
                    AlertDialogs.showWarningOrFallback(LoginActivity.this, response.getErrorMessage(), "Password reset failure", true);
                } else {
                    AlertDialogs.showSuccessDialog(LoginActivity.this, (String)response.getBody(), "Success",
                            new MessageDialogFragment.NoOpClickListener(), true, true);
                }
            }
        }

        protected void showProgress() {
            String message = "resetting password...";
            progressDialog = MessageDialogFragment.showWaiting(message, activity, false);
        }
    }


    /**
     * Builds an edit-mode dialog from dialog_emailinput, whose single field takes a phone number
     * or email. Ok sends that text under the key mobileOrEmail to a new PasswordResetTask when the
     * device is online. Cancel adds no action of its own.
     */
    public void forgotPassword(View v) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayoutCompat textEntryView = (LinearLayoutCompat) inflater.inflate(R.layout.dialog_emailinput, null);

        TextInputLayout textInput = (TextInputLayout) textEntryView.findViewById(R.id.email_dialog_inputbox);
        textInput.setHint("Phone Number or Email");

        EditText userIdentifierEditText = (EditText) textEntryView.findViewById(R.id.txt_mobile_email);

        MessageDialogFragment.InputField inputField = new MessageDialogFragment.InputField();
        inputField.view = textEntryView;
        new MessageDialogFragment.Builder()
                .setMode(DialogMode.EDIT)
                .setTitle(getResources().getString(R.string.forgot_password))
                .setMessage(getResources().getString(R.string.please_enter_email))
                .addInput(inputField)
                .addButton("Ok", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Map<String, String> params = new HashMap<String, String>();

                        params.put("mobileOrEmail", userIdentifierEditText.getText().toString());

                        if (RestClient.isOnline(LoginActivity.this)) {
                            // The task's constructor shows its progress dialog, so that dialog
                            // appears only when the device is online.
                            PasswordResetTask passwordTask = new PasswordResetTask(LoginActivity.this);
                            passwordTask.start(params);
                        }
                    }
                })
                .addButton("Cancel", new MessageDialogFragment.NoOpClickListener())
                .show(this);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only delegates to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The email, lock, back-arrow and both clear icon views get their typeface set in one
        // call.
        Integer[] iconIds = {R.id.fa_email_note, R.id.fa_clear_username, R.id.fa_lock, R.id.fa_clear_password, R.id.fa_arrow_left_1};
        ViewUtils.setTypefaceForIds( this, Arrays.asList(iconIds));


        usernameField = (EditText) findViewById(R.id.editUsername);
        passwordField = (EditText) findViewById(R.id.editPassword);

        List<EditText> inputFields = Arrays.asList(usernameField, passwordField);
        // Each field's focus listener is wrapped rather than replaced. Gaining focus shows the
        // forgot-password button, and any listener the field already had still runs afterwards on
        // every focus change.
        for( EditText field : inputFields ) {
            final View.OnFocusChangeListener existingListener = field.getOnFocusChangeListener();
            field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        findViewById(R.id.btn_forgotpassword).setVisibility(View.VISIBLE);
                    }
                    if(existingListener != null ) {
                        existingListener.onFocusChange(v, hasFocus);
                    }
                }
            });
        }

        View usernameClearButton = findViewById(R.id.fa_clear_username);
        View passwordClearButton = findViewById(R.id.fa_clear_password);

        // Each clear button is shown while its field holds text and hidden when the field is
        // empty. Tapping it empties the field, which in turn hides the button again through the
        // watcher.
        usernameField.addTextChangedListener(new VisibilityTextWatcher(usernameClearButton));
        passwordField.addTextChangedListener(new VisibilityTextWatcher(passwordClearButton));

        usernameClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                usernameField.setText("");
            }
        });

        passwordClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordField.setText("");
            }
        });

        // The back arrow moves focus off the fields onto the steps layout and hides the
        // forgot-password button that focusing a field had shown.
        findViewById(R.id.fa_arrow_left_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayoutCompat linear = (LinearLayoutCompat) findViewById(R.id.layout_login_steps);
                linear.requestFocus();
                findViewById(R.id.btn_forgotpassword).setVisibility(View.GONE);
            }
        });

        // Cancel finishes without setting a result, so the caller receives RESULT_CANCELED.
        findViewById(R.id.btn_cancellogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginActivity.this.finish();
            }
        });


        TextView forgotPasswordLink = (TextView)findViewById(R.id.forgot_password_link);

        forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forgotPassword(view);
            }
        });

        Button submitButton = (Button) findViewById(R.id.btn_submitlogin);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin(view);
            }
        });
    }

    /**
     * Switches a target view between VISIBLE and GONE after every text change. Any text shows it,
     * while empty text hides it and gives up its layout space.
     */
    static class VisibilityTextWatcher implements TextWatcher {

        View target;

        VisibilityTextWatcher(View target) {
            this.target = target;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if( s.length() > 0 ) {
                target.setVisibility(View.VISIBLE);
            } else {
                target.setVisibility(View.GONE);
            }
        }
    }




    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     * A login request built on ProgressAsyncTask that only supplies the authenticate URL as its
     * endpoint.
     */
    static class LoginTask extends ProgressAsyncTask {

        LoginTask(FragmentActivity activity) {
            super(activity, false);
        }

        @Override
        protected String getEndpoint() {
            return ApiUrls.authenticateUrl();
        }
    }


}
