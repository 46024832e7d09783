/*
 * Base for question sections whose footer is an AnsweredResultFooter. attachContent and
 * getSubmitButton both forward to one footer built from the same activity and question at
 * construction.
 */
package com.renrinex.jaltalio;

import android.widget.Button;
import android.widget.LinearLayout;

abstract class DelegatingSection extends QuestionDisplayBuilder implements InteractionView {
    private final AnsweredResultFooter delegate;

    DelegatingSection(QuestionWidget questionWidget) {
        super(questionWidget);
        this.delegate = new AnsweredResultFooter(activity, question);
    }

    @Override
    public void attachContent(LinearLayout layoutContainer) {
        delegate.attachContent(layoutContainer);
    }

    @Override
    public Button getSubmitButton() {
        return delegate.getSubmitButton();
    }
}
