/*
 * Adds a centred status line beneath a question whose answering is over, as a ContentHost that
 * contributes views but no submit button. The text and colour are picked from the question's state
 * in the order success, opted out, and otherwise expired.
 */
package com.renrinex.jaltalio;

import android.app.Activity;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.jaltalio.ViewUtils;
import app.model.Jaltalio;

class AnsweredResultFooter implements ContentHost {

    private final Activity activity;
    private final Jaltalio question;
    private final Resources resources;

    AnsweredResultFooter(Activity activity, Jaltalio question) {
        this.activity = activity;
        this.question = question;
        this.resources = activity.getResources();
    }

    @Override
    public void attachContent(LinearLayout parent) {
        // Full width and wrapped height, with 16dp margins at each side, 5dp above and none below,
        // so the line sits just under the content above it.
        LinearLayout.MarginLayoutParams footerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        footerParams.setMargins(ViewUtils.dpToPxInt(parent.getContext(), 16), ViewUtils.dpToPxInt(parent.getContext(), 5), ViewUtils.dpToPxInt(parent.getContext(), 16), ViewUtils.dpToPxInt(parent.getContext(), 0));
        TextView footer = new TextView(activity);
        footer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        footer.setGravity(Gravity.CENTER_HORIZONTAL);
        footer.setText(question.isSuccess() ? "Answered" :
                question.isOptedOut() ? "You have chosen to opt out of this question" : "Expired");
        // Expired keeps the TextView's default colour, because only the success and opt-out cases
        // set one.
        if( question.isSuccess() ) {
            footer.setTextColor(resources.getColor(R.color.text_cadet_blue));
        } else if( question.isOptedOut() ) {
            footer.setTextColor(resources.getColor(R.color.base_gray));
        }
        footer.setLayoutParams(footerParams);
        parent.addView(footer);
    }

    /**
     * The footer has no button, so null is returned.
     */
    @Override
    public Button getSubmitButton() {
        return null;
    }
}
