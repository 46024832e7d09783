/*
 * Adds the two submitter factories to a QuestionWidget's activity, form and question, keeping all
 * of them in one state object.
 */
package com.renrinex.jaltalio;

import androidx.appcompat.app.AppCompatActivity;

import app.model.Jaltalio;
import app.model.Question;

class QuestionState extends QuestionWidget {
    JaltaLioSubmitterFactory submitter;
    ImageSubmitterFactory imageSubmitter;

    QuestionState(AppCompatActivity activity,
             Jaltalio form,
             Question question,
             JaltaLioSubmitterFactory submitter,
             ImageSubmitterFactory imageSubmitter) {
        super(activity, form, question);
        this.submitter = submitter;
        this.imageSubmitter = imageSubmitter;
    }
}
