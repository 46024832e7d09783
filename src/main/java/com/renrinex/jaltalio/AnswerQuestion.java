/*
 * Base for answerable question widgets: wraps the subclass's click listener in an
 * ActionButtonSection and forwards attachContent and getSubmitButton to it.
 */
package com.renrinex.jaltalio;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

abstract class AnswerQuestion extends QuestionDisplayBuilder implements InteractionView {
    final JaltaLioSubmitterFactory submitter;
    boolean submitting = false;
    final ContentHost buttonDelegate;

    AnswerQuestion(final QuestionWidget state, JaltaLioSubmitterFactory submitter) {
        super(state);
        this.submitter = submitter;
        // createClickListener runs during this constructor, before subclass field initialisers, so
        // listeners should read subclass fields only when clicked.
        buttonDelegate = new ActionButtonSection(activity, questionData, createClickListener());
    }

    @Override
    public void attachContent(LinearLayout questionView) {
        buttonDelegate.attachContent(questionView);
    }

    @Override
    public Button getSubmitButton() {
        return buttonDelegate.getSubmitButton();
    }

    abstract View.OnClickListener createClickListener();
}
