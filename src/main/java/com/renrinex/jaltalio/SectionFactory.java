/*
 * Chooses a question's section from the form's state, then renders it. create calls render first
 * and attachContent second, and both work on the same questionContainer. A pending form gets an
 * answer view chosen by question type. An active form gets an EmptyLayoutHolder. Any other form
 * gets a DefaultSection.
 */
package com.renrinex.jaltalio;

import android.widget.LinearLayout;

public abstract class SectionFactory {

    public static InteractionView create(QuestionWidget questionWidget, LinearLayout topContainer, LinearLayout questionContainer) {
        InteractionView decoratedSection = createSection(questionWidget);
        decoratedSection.render(topContainer, questionContainer);
        decoratedSection.attachContent(questionContainer);
        return decoratedSection;
    }

    private static InteractionView createSection(QuestionWidget questionWidget) {
        if(questionWidget.form.isPending()) {
            // A widget for a pending form must be a QuestionState; any other QuestionWidget throws
            // ClassCastException here.
            QuestionState state = (QuestionState) questionWidget;
            // Checks run in this order, and a question matching none of them falls through to
            // ChoiceQuestion.
            if (questionWidget.question.isOpenEnded()) {
                return new TextQuestion(questionWidget, state.submitter);
            }
            else if (questionWidget.question.isRanked()) {
                return new RankQuestionView(questionWidget, state.submitter);
            }
            else if (questionWidget.question.isImageReply()) {
                return new ImageQuestion(questionWidget, state.submitter, state.imageSubmitter);
            }
            else if (questionWidget.question.isScale()) {
                return new NumberAnswerView(questionWidget, state.submitter);
            }
            else if (questionWidget.question.isGrid()) {
                return new GridQuestion(questionWidget, state.submitter);
            }
            return new ChoiceQuestion(questionWidget, state.submitter);
        }
        else if (questionWidget.form.isActive()) {
            return new EmptyLayoutHolder(questionWidget);
        }
        else{
            return new DefaultSection(questionWidget);
        }
    }
}
