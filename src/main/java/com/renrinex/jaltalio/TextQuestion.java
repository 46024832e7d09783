/*
 * Shows a multi-line text box for a free-text answer and submits its trimmed content.
 * setQuestionContainer builds the field under an "Answer" label and registers it in
 * state.enableViews. On the submit tap, non-empty text is wrapped in a new Choice with id -1 and
 * sent through the submitter unless a submission is already in flight; reset clears the text and
 * re-enables the button.
 */
package com.renrinex.jaltalio;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.jaltalio.ViewUtils;
import app.model.Choice;

class TextQuestion extends AnswerQuestion {
    final EditText answerField;

    public TextQuestion(final QuestionWidget state, JaltaLioSubmitterFactory submitter) {
        super(state, submitter);
        answerField = new EditText(state.activity);
    }

    /**
     * Adds a white "Answer" label and then the styled field to ll, returning the same EditText it
     * was given.
     */
    private EditText buildAnswerField(EditText answerField, int margin, int padding, Activity activity, LinearLayout ll) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        final LinearLayout answerContainer = new LinearLayout(activity);
        answerContainer.setLayoutParams(params);
        answerContainer.setOrientation(LinearLayout.VERTICAL);

        TextView answerTitle = new TextView(activity);
        answerTitle.setLayoutParams(params);
        answerTitle.setText("Answer");
        answerTitle.setTextColor(Color.parseColor("#FFFFFF"));
        ll.addView(answerTitle);

        params = verticalLayoutParams(20);
        // Field margins are 16 dp on every side, converted to pixels for the screen density.
        params.setMargins(ViewUtils.dpToPxInt(activity, 16), ViewUtils.dpToPxInt(activity, 16), ViewUtils.dpToPxInt(activity, 16), ViewUtils.dpToPxInt(activity, 16));
        answerField.setLayoutParams(params);
        // Left, top and right padding are a fixed 30 px; only the bottom comes from the submit
        // button's bottom padding.
        answerField.setPadding(30, 30, 30, padding);

        answerField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

        // Minimum height of 300 dp in pixels keeps the box tall even when empty.
        answerField.setMinHeight(ViewUtils.dipToPx(300, activity));

        // Text input with auto-correct and multi-line, so Enter adds line breaks; with horizontal
        // scrolling off, long lines wrap.
        answerField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        answerField.setMinLines(3);
        answerField.setMaxLines(50);
        answerField.setHorizontallyScrolling(false);
        answerField.setGravity(Gravity.TOP);
        answerField.setHint("Answer");
        styleField(answerField);

        answerTitle.setLabelFor(answerField.getId());

        ll.addView(answerField);
        return answerField;
    }

    @Override
    public void reset() {
        Button submitAnswerButton = getSubmitButton();
        submitAnswerButton.setText("SUBMIT");
        submitAnswerButton.setEnabled(true);
        submitAnswerButton.setBackgroundResource(R.drawable.round_button);
        submitting = false;
        answerField.setText("");
    }

    @Override
    View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes a whitespace-only entry count as empty; e.g. "  yes " is sent as
                // "yes".
                String answerFieldText = answerField.getText().toString().trim();
                if (answerFieldText.length() > 0 && !submitting) {
                    Button submitAnswerButton = getSubmitButton();
                    Choice aChoice = new Choice();
                    aChoice.setId(-1);
                    aChoice.setLabel(answerFieldText);
                    try {
                        submitter.newInteraction(question, questionData, aChoice).execute();
                        // Button changes follow execute(), so a throwing call leaves the button
                        // enabled for another try.
                        submitAnswerButton.setText("Submitting...");
                        submitAnswerButton.setEnabled(false);
                        submitAnswerButton.setBackgroundResource(R.drawable.round_button_disabled);
                        submitting = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Checked separately from the branch above: a non-empty tap during submission does
                // nothing, while an empty one always warns.
                if (answerFieldText.length() == 0) {
                    Toast.makeText(activity, "Please enter text in the input before submitting", Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    void styleField(EditText answerField) {
        // Rounded 8 px corners with a 3 px border in the secondary color; the text uses the
        // primary color.
        GradientDrawable border = new GradientDrawable();
        border.setCornerRadius(8);
        border.setStroke(3,  resources.getColor(R.color.secondary));
        answerField.setBackground(border);
        answerField.setTextColor(resources.getColor(R.color.primary));
    }

    @Override
    void setQuestionContainer(LinearLayout questionView) {
        View submitButton = getSubmitButton();
        int margin = submitButton.getPaddingTop();
        int padding = submitButton.getPaddingBottom();
        buildAnswerField(answerField, margin, padding, activity, questionView);
        state.enableViews.add(answerField);
    }
}
