/*
 * Renders an answered or closed question; SectionFactory picks this class when the form is neither
 * pending nor active. DelegatingSection supplies the footer. setQuestionContainer tests the
 * question type in a fixed order: open-ended, ranked, image reply, scale, grid. The first match
 * decides the layout, and a question matching none gets one answer row per choice.
 */
package com.renrinex.jaltalio;

import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import app.jaltalio.ViewUtils;
import app.model.Choice;
import app.model.ChoiceSelection;

import java.util.ArrayList;
import java.util.List;

class DefaultSection extends DelegatingSection {
    DefaultSection(QuestionWidget questionWidget) {
        super(questionWidget);
    }

    /**
     * Returns the choice ids recorded for choiceId, or an empty list when there are none.
     */
    @Override
    List findLinkedOptions(Integer choiceId) {
        // This is a linear scan in which the first option whose answer choice id equals choiceId
        // wins, so later duplicates are ignored.
        for (int j=0; j<questionData.getAnswerOptions().length; j++) {
            ChoiceSelection choiceSelection = questionData.getAnswerOptions()[j];
            if (choiceSelection.getAnswerChoiceId().equals(choiceId)) {
                return choiceSelection.getChoiceIds();
            }
        }
        return new ArrayList();
    }

    @Override
    void setQuestionContainer(LinearLayout questionContainer) {
        // A throwaway Button supplies the platform's default vertical padding, so text and choice
        // rows match button height.
        Button tempButton = new Button(activity);
        int paddingTopSize = tempButton.getPaddingTop();
        int paddingBottomSize = tempButton.getPaddingBottom();
        if (questionData.isOpenEnded()) {
            Choice choice = new Choice();
            // The label falls back in steps. An unsuccessful question shows the expiry text. A
            // successful one with no first answer option shows "Answer Removed". Otherwise the
            // first option's body is shown.
            String answerKey = "Sorry, this question is expired";
            if (question.isSuccess()) {
                answerKey = "Answer Removed";
                try {
                    answerKey = questionData.getAnswerOptions()[0].getBody();
                } catch(IndexOutOfBoundsException iobe) {
                    // no answer option: keep the default label
                }
            }
            // The open-ended answer is shown as one made-up choice with id 0.
            choice.setId(0);
            choice.setLabel(answerKey);
            buildTextAnswer(questionContainer, paddingTopSize, paddingBottomSize, choice);
        } else if (questionData.isRanked()) {
            Choice[] choices = questionData.getChoices();
            // On success, ranking copies the choice ids in their given order: choices with ids 7,
            // 3 and 5 give [7, 3, 5]. Otherwise every entry stays null.
            Integer[] ranking = new Integer[choices.length];
            if (question.isSuccess()) {
                for (int i = 0; i < choices.length; i++) {
                    ranking[i] = choices[i].getId();
                }
            }
            new ChoiceButtonsBuilder(choices,
                    ranking, false,
                    activity,
                    activity.getLayoutInflater()
            ).addChoiceViews(state, questionContainer,
                    paddingTopSize,
                    paddingBottomSize,
                    questionData.getCount());
        } else if (state.question.isImageReply()) {
            buildSingleImageQuestion(questionContainer);
        } else if (state.question.isScale()) {
            buildSliderAnswer(questionContainer, false);
        } else if(state.question.isGrid()) {
            final ExpandableListView expandableList = buildExpandableList(questionContainer);
            // The list is re-measured after every expand and every collapse, so its height follows
            // the rows currently shown.
            expandableList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                @Override
                public void onGroupExpand(int groupPosition) {
                    ViewUtils.setListViewHeightBasedOnChildren(expandableList);
                }
            });
            expandableList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
                @Override
                public void onGroupCollapse(int groupPosition) {
                    ViewUtils.setListViewHeightBasedOnChildren(expandableList);
                }
            });
        } else {
            for (int i=0 ; i < questionData.getChoices().length; i++) {
                buildAnswer(questionContainer,
                        paddingTopSize,
                        paddingBottomSize,
                        questionData.getChoices()[i]);
            }
        }
    }

    @Override
    public void reset() {
    }
}
