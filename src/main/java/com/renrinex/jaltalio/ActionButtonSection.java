/*
 * Builds the full-width button that ends a question's layout and exposes it as the submit button.
 * The constructor only creates the button, gives it the next_btn id and stores the listener.
 * attachContent then sets the label from the question type, disables the button for questions with
 * routing, styles it and appends it to the container. It attaches the listener last.
 */
package com.renrinex.jaltalio;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import app.jaltalio.ViewUtils;
import app.model.Question;

class ActionButtonSection implements ContentHost {

    private final Question question;
    private final Button button;
    private final View.OnClickListener clickListener;

    ActionButtonSection(Activity activity, Question question, View.OnClickListener clickListener) {
        this.question = question;
        button = new Button(activity);
        button.setId(R.id.next_btn);
        this.clickListener = clickListener;
    }

    @Override
    public void attachContent(LinearLayout layoutContainer) {
        if (question.isImageReply()) {
            // Only the label differs for image-reply questions; the same clickListener handles
            // both labels.
            button.setText("Take Picture");
        } else {
            button.setText("Submit");
        }
        // A question with routing starts with its button disabled, and nothing here enables it
        // again, so a caller must use getSubmitButton to do that.
        button.setEnabled(!question.hasRouting());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The margins come from the values 16, 50, 16 and 0 passed through ViewUtils.dpToPxInt
        // with the container's context.
        layoutParams.setMargins(ViewUtils.dpToPxInt(layoutContainer.getContext(), 16), ViewUtils.dpToPxInt(layoutContainer.getContext(), 50), ViewUtils.dpToPxInt(layoutContainer.getContext(), 16), ViewUtils.dpToPxInt(layoutContainer.getContext(), 0));
        button.setBackgroundResource(R.drawable.blue_button);
        button.setLayoutParams(layoutParams);
        layoutContainer.addView(button);
        button.setOnClickListener(clickListener);
    }

    @Override
    public Button getSubmitButton() {
        return button;
    }
}
