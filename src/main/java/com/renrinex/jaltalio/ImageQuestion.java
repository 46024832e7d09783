/*
 * Lets the user capture a camera image for a question and submit it. setQuestionContainer shows a
 * square placeholder image and hands the ImageView to the shared state, whose imageLoaded flag the
 * submit listener reads. Until that flag is set, a tap starts camera capture; afterwards a tap
 * marks the question as submitting and sends it through imageSubmitter with a placeholder Choice
 * of id -1.
 */
package com.renrinex.jaltalio;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.model.Choice;

class ImageQuestion extends AnswerQuestion {
    final ImageView imageView;
    final ImageSubmitterFactory imageSubmitter;
    public ImageQuestion(final QuestionWidget state, JaltaLioSubmitterFactory submitter, ImageSubmitterFactory
            imageSubmitter) {
        super(state, submitter);
        imageView = new ImageView(state.activity);
        this.imageSubmitter = imageSubmitter;
    }

    @Override
    public void reset() {
        Button button = getSubmitButton();
        button.setText("SUBMIT IMAGE");
        button.setEnabled(true);
        button.setBackgroundResource(R.drawable.round_button);
        submitting = false;
    }

    @Override
    View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!state.imageLoaded) {
                    CameraImageActivity camera = new CameraImageActivity(activity);
                    camera.checkPermissionAndCapture();
                    // Permission is checked again right after the capture request, and the toast
                    // shows if it is still missing.
                    if (!camera.hasCameraPermission()) {
                        Toast.makeText(activity, "Camera permissions are disabled in Settings",
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // The button is disabled before the submission starts, so a second tap cannot
                    // reach this branch until reset.
                    submitting = true;
                    Button button = getSubmitButton();
                    button.setText("Submitting...");
                    button.setEnabled(false);
                    button.setBackgroundResource(R.drawable.round_button_disabled);
                    Choice aChoice = new Choice();
                    // Same -1 id that TextQuestion gives its free-text Choice.
                    aChoice.setId(-1);
                    imageSubmitter.create(question, questionData, aChoice).execute();
                }
            }
        };
    }

    @Override
    void setQuestionContainer(LinearLayout questionView) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        LinearLayout.LayoutParams layoutParams = QuestionDisplayBuilder.verticalLayoutParams(40);
        // Square of side screen width minus 240 px; e.g. on a 1080 px wide screen the image is 840
        // x 840 px.
        layoutParams.width = screenWidth-240;
        layoutParams.height = screenWidth-240;
        imageView.setLayoutParams(layoutParams);
        imageView.setImageResource(R.drawable.image_input);
        questionView.addView(imageView);
        state.imageView = imageView;
    }
}
