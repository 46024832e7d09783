/*
 * Presents a grid question as an expandable list whose groups are Choice rows and whose children
 * are NamedCount columns. Tapping a child records, under the group's choice id, a list built from
 * the child's count, and marks the selection in the adapter so the list redraws. On submit,
 * collectAnswers turns selectedAnswers into maps with answerChoiceId and gridColumnIds keys on
 * questionData, and the interaction is sent with an empty Choice array. List clicks and the submit
 * button synchronise on lock.
 */
package com.renrinex.jaltalio;

import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.jaltalio.ViewUtils;
import app.model.Choice;
import app.model.NamedCount;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class GridQuestion extends AnswerQuestion {
    /**
     * Choice id to the column id list from the tapped child; a later tap in the same row replaces
     * the earlier entry.
     */
    Map selectedAnswers = new HashMap<>();
    Map answerCache = new HashMap<>();
    Object lock = new Object();

    GridQuestion(final QuestionWidget state, JaltaLioSubmitterFactory submitter) {
        super(state, submitter);
    }

    @Override
    public void reset() {
        Button submitAnswerButton = getSubmitButton();
        submitAnswerButton.setText("SUBMIT");
        submitAnswerButton.setEnabled(true);
        submitAnswerButton.setBackgroundResource(R.drawable.round_button);
        submitting = false;
    }

    @Override
    View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (lock) {
                    // With answers and a submission in flight, a tap does nothing; only an empty
                    // selection shows the toast.
                    if (!selectedAnswers.isEmpty() && !submitting) {
                        submit();
                    } else if (selectedAnswers.isEmpty()) {
                        Toast.makeText(activity, "Please select an answer before submitting", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
    }

    /**
     * Example: selectedAnswers {7 -> [2]} becomes one map {answerChoiceId: 7, gridColumnIds: [2]}
     * in the option list. HashMap iteration gives the entries no fixed order.
     */
    void collectAnswers() {
        List answers = new ArrayList();
        for (Object k : selectedAnswers.entrySet()) {
            Map answer = new HashMap();
            Map.Entry entry = (Map.Entry) k;
            answer.put("answerChoiceId", entry.getKey());
            answer.put("gridColumnIds", entry.getValue());
            answers.add(answer);
        }
        questionData.setOptionList(answers);
    }

    public void setupListeners(final ExpandableListView listView) {
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Re-measures the list after expand and collapse so its height follows the rows
                // now showing.
                ViewUtils.setListViewHeightBasedOnChildren(listView);
            }
        });
        listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                ViewUtils.setListViewHeightBasedOnChildren(listView);
            }
        });
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning false lets the list perform its default expand or collapse on group
                // taps.
                return false;
            }
        });

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView listView, View v, int groupPosition, int childPosition, long id) {
                synchronized (lock) {
                    Choice choice = (Choice)
                            listView.getExpandableListAdapter().getGroup(groupPosition);
                    NamedCount namedCount = (NamedCount)
                            listView.getExpandableListAdapter().getChild(groupPosition, childPosition);
                    // The child's count becomes the id list later sent as gridColumnIds.
                    List<Integer> idList = Arrays.asList(namedCount.getCount());
                    selectedAnswers.put(choice.getId(), idList);
                    QuestionListAdapter questionListAdapter = (QuestionListAdapter) listView.getExpandableListAdapter();
                    // The adapter's selections map group position to child position, one per
                    // group, and notifyDataSetChanged redraws the list to show it.
                    questionListAdapter.selections.put(groupPosition, childPosition);
                    questionListAdapter.notifyDataSetChanged();
                    return false;
                }
            }
        });
    }

    void submit() {
        Button submitAnswerButton = getSubmitButton();
        // Grid answers travel in questionData's option list, so no choices are passed.
        Choice[] noChoices = new Choice[0];
        // Must run before execute() so the option list reflects the current selections.
        collectAnswers();
        try {
            submitter.newInteraction(question, questionData, noChoices).execute();
            submitAnswerButton.setText("Submitting...");
            submitAnswerButton.setEnabled(false);
            submitAnswerButton.setBackgroundResource(R.drawable.round_button_disabled);
            submitting = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    void setQuestionContainer(LinearLayout questionView) {
        ExpandableListView listView = buildExpandableList(questionView);
        setupListeners(listView);
    }
}
