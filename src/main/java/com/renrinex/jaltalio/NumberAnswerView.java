/*
 * Takes a numeric answer to a question. setQuestionContainer builds a slider-backed text field.
 * The submit click parses the trimmed text, checks it against the question's min and max, and
 * sends it as a Choice through the submitter. The submitting flag moves together with the submit
 * button's text and state, and reset puts both back for another try.
 */
package com.renrinex.jaltalio;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.jaltalio.JaltalioLog;
import app.model.Choice;
import com.renrinex.jaltalio.dialog.DialogMode;
import com.renrinex.jaltalio.dialog.MessageDialogFragment;

class NumberAnswerView extends AnswerQuestion {
    /**
     * Set by setQuestionContainer, which must run before the first submit click.
     */
    EditText answerField;

    public NumberAnswerView(QuestionWidget questionWidget, JaltaLioSubmitterFactory submitter) {
        super(questionWidget, submitter);
    }

    @Override
    public void reset() {
        Button button = this.getSubmitButton();
        button.setText("SUBMIT");
        button.setEnabled(true);
        button.setBackgroundResource(R.color.color_background_yellow);
        this.submitting = false;
    }

    @Override
    View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((InputMethodManager) NumberAnswerView.this.activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(NumberAnswerView.this.answerField.getWindowToken(), 0);
                // Trimmed first, so " 7 " parses as 7; parseInt also accepts a signed value such
                // as "-3".
                String text = NumberAnswerView.this.answerField.getText().toString().trim();
                Integer value = null;
                try {
                    value = Integer.parseInt(text);
                } catch (NumberFormatException e) {
                    // A parse failure leaves value null, which ends in the warning below.
                    JaltalioLog.log("text changed calculation", "EXCEPTION!");
                }

                // Bounds are inclusive: min <= value <= max. Text that is no whole number (empty
                // text too) and a tap while already submitting end in the warning.
                if ((value != null) && !NumberAnswerView.this.submitting && !(NumberAnswerView.this.questionData.getMinValue() > value || value > NumberAnswerView.this.questionData.getMaxValue())) {
                    // For example, with min 1 and max 10, "10" is submitted, while "11" or "abc"
                    // shows the warning.
                    Button submitButton = NumberAnswerView.this.getSubmitButton();
                    Choice choice = new Choice();
                    // Not a listed choice: id -1 and the typed text as the label carry the value.
                    choice.setId(-1);
                    choice.setLabel(text);

                    try {
                        // The button changes only after execute returns. If it throws, submitting
                        // stays false and the user can tap again.
                        NumberAnswerView.this.submitter.newInteraction(NumberAnswerView.this.question, NumberAnswerView.this.questionData, choice).execute();
                        submitButton.setText("Submitting...");
                        submitButton.setEnabled(false);
                        submitButton.setBackgroundResource(R.drawable.submit_button_submitting);
                        NumberAnswerView.this.submitting = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    NumberAnswerView.this.showInvalidWarning();
                }

            }
        };
    }

    /**
     * Also shown for a tap made while a submit is already in progress.
     */
    protected void showInvalidWarning() {
        MessageDialogFragment.Builder builder = new MessageDialogFragment.Builder();
        builder.setMode(DialogMode.WARNING);
        builder.setCancelable(true);
        builder.setTitle("Warning");
        builder.setMessage("Please enter a valid value or use the slider to set your response.");
        builder.setButtonTextColor(Color.BLACK);
        builder.addButton("OK", new MessageDialogFragment.NoOpClickListener());
        builder.show(this.activity);
    }

    @Override
    void setQuestionContainer(LinearLayout layout) {
        this.answerField = buildSliderAnswer(layout, true);
    }
}
