/*
 * Presents a question's choices as tappable views and submits the selected Choice objects.
 * setQuestionContainer builds one view per choice, storing it in views at the same index as the
 * choice, and ChoiceClickListener records that index as a string in selectedIds. The submit
 * listener calls submitSelected, which maps the stored indexes back to choices; if a selected
 * choice is free-form, a dialog first asks for its text. Both click paths synchronise on lock, and
 * the submitting flag blocks a repeat send until reset clears it.
 */
package com.renrinex.jaltalio;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.model.Choice;
import com.renrinex.jaltalio.dialog.DialogMode;
import com.renrinex.jaltalio.dialog.MessageDialogFragment;
import app.widget.InputEditText;

import java.util.ArrayList;
import java.util.List;

class ChoiceQuestion extends AnswerQuestion {
    /**
     * Choice views in the same order as questionData.getChoices(), so a choice index also indexes
     * this list.
     */
    List views = new ArrayList();
    /**
     * Selected choice indexes as decimal strings, in tap order; e.g. tapping choices 2 then 0 in a
     * multi-select question gives ["2", "0"].
     */
    List selectedIds = new ArrayList();
    Object lock = new Object();

    ChoiceQuestion(final QuestionWidget state, JaltaLioSubmitterFactory submitter) {
        super(state, submitter);
    }

    @Override
    public void reset() {
        // Unchecks every choice view; selectedIds is cleared below so view state and selection
        // stay in step.
        for (int i = 0; i < views.size(); i++) {
            applyCheckedState((View) views.get(i), false);
        }
        Button b = getSubmitButton();
        b.setText("SUBMIT");
        b.setEnabled(true);
        b.setBackgroundResource(R.drawable.round_button);
        submitting = false;
        selectedIds.clear();
    }

    @Override
    View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (lock) {
                    // With a selection and a submission in flight, a tap does nothing; only an
                    // empty selection shows the toast.
                    if (!selectedIds.isEmpty() && !submitting) {
                        submitSelected();
                    } else if (selectedIds.isEmpty()) {
                        Toast.makeText(activity, "Please select an answer before submitting", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
    }

    /**
     * Asks for the free-form text in a non-cancelable dialog; on Submit with text, it writes the
     * text into freeFormChoice and sends the whole selectedChoices array.
     */
    void showOtherDialog(final Choice[] selectedChoices, final Choice freeFormChoice) {
        MessageDialogFragment.InputField otherInput = new MessageDialogFragment.InputField();
        final InputEditText input = new InputEditText(activity);
        otherInput.view = input;

        new MessageDialogFragment.Builder()
            .setMode(DialogMode.EDIT)
            .setTitle("Please enter your choice for OTHER  ")
            .setMessage("")
            .setCancelable(false)
            .addInput(otherInput)
            .addButton("Submit", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String textInput = input.getText().toString();
                    if (textInput.length() > 0) {
                        // The label is set on the same Choice object held in selectedChoices, so
                        // the submission carries the typed text.
                        freeFormChoice.setLabel(textInput);
                        Button submitAnswerButton = getSubmitButton();
                        try {
                            submitter.newInteraction(question, questionData, selectedChoices).execute();
                            // Button changes follow execute(), so if it throws, the button stays
                            // enabled and submitting stays false.
                            submitAnswerButton.setText("Submitting...");
                            submitAnswerButton.setEnabled(false);
                            submitAnswerButton.setBackgroundResource(R.drawable.round_button_disabled);
                            submitting = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else if (textInput.length() == 0) {
                        Toast.makeText(activity, "Please enter text in the input before submitting", Toast.LENGTH_SHORT).show();
                        // Empty input reopens a fresh dialog with the same arguments, so the user
                        // cannot leave it without entering text.
                        showOtherDialog(selectedChoices, freeFormChoice);
                    }
                }
            })
            .show(activity);

    }

    /**
     * Resolves each stored index to its Choice; e.g. selectedIds ["3", "1"] yields {choices[3],
     * choices[1]}. If several selected choices are free-form, the last one in selection order goes
     * to the dialog.
     */
    void submitSelected() {
        Boolean otherEnabled = Boolean.FALSE;
        int numSelected = selectedIds.size();
        final Choice[] selectedChoices = new Choice[numSelected];
        Choice freeFormChoice = null;
        for (int i = 0; i < numSelected; i++) {
            int idx = Integer.parseInt((String) selectedIds.get(i));
            Choice choice = questionData.getChoices()[idx];
            selectedChoices[i] = choice;
            if (choice.isFreeForm()) {
                otherEnabled = Boolean.TRUE;
                freeFormChoice = choice;
            }
        }
        // Without a free-form choice the selection is submitted directly; otherwise submission
        // waits for the dialog's Submit.
        if (!otherEnabled) {
            Button submitAnswerButton = getSubmitButton();
            try {
                submitter.newInteraction(question, questionData, selectedChoices).execute();
                submitAnswerButton.setText("Submitting...");
                submitAnswerButton.setEnabled(false);
                submitAnswerButton.setBackgroundResource(R.drawable.round_button_disabled);
                submitting = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else showOtherDialog(selectedChoices, freeFormChoice);
    }

    @Override
    void setQuestionContainer(LinearLayout questionView) {
        ItemClickFactory clickFactory = new ItemClickFactory() {

            @Override
            public View.OnClickListener clickListenerFor(final int index) {
                return new ChoiceClickListener(index);
            }
        };
        View submitButton = getSubmitButton();
        // The submit button's top and bottom padding are passed to buildAnswer as each choice
        // view's margin and padding.
        int margin = submitButton.getPaddingTop();
        int padding = submitButton.getPaddingBottom();
        for (int i = 0; i < questionData.getChoices().length; i++) {
            View button = buildAnswer(questionView, margin, padding, questionData.getChoices()[i]);
            button.setOnClickListener(clickFactory.clickListenerFor(i));
            // Each choice view is registered in state.enableViews as well as in the local views
            // list.
            state.enableViews.add(button);
            views.add(button);
        }
    }

    class ChoiceClickListener implements View.OnClickListener {
        private final int index;

        ChoiceClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            synchronized (lock) {
                // Stored as a string to match the Integer.parseInt lookups in submitSelected and
                // in the single-select step below.
                String idx = ("" + index);
                if (!selectedIds.contains(idx)) {
                    // Single-select questions drop the previous selection first
                    if (!questionData.isMultiSelect() && !selectedIds.isEmpty() && !questionData.isImageComparison()) {
                        // Single-select keeps at most one entry, so entry 0 is the prior choice;
                        // multi-select and image-comparison questions accumulate instead.
                        String id = (String) selectedIds.remove(0);
                        applyCheckedState((View) views.get(Integer.parseInt(id)), false);
                    }
                    View selectedView = (View) views.get(index);
                    applyCheckedState(selectedView, true);
                    selectedIds.add(idx);
                } else {
                    // Tapping an already selected choice toggles it off, removing its index and
                    // unchecking its view.
                    int i = selectedIds.indexOf(idx);
                    selectedIds.remove(i);
                    View selectedView = (View) views.get(index);
                    applyCheckedState(selectedView, false);
                }
            }
        }
    }
}
