/*
 * Lets the user rank a question's choices and submits them in rank order. options holds the
 * choices in display order, and assignedRanks holds, slot by slot, the id of the choice ranked
 * there or null. ChoiceButtonsBuilder draws both and, acting as this listener, reports moves to
 * onRankPicked, which rebuilds the order and redraws. The submit click needs the first rankCount
 * slots filled and sends the ranked choices slot by slot. setQuestionContainer must run before any
 * pick, since onRankPicked redraws into answerContainer.
 */
package com.renrinex.jaltalio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.jaltalio.JaltalioLog;
import app.model.Choice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

class RankQuestionView extends AnswerQuestion implements RankPickListener {
    /**
     * Filled only by markPicked, and only membership matters, so each key is stored as its own value.
     */
    private Map pickedLabels = new HashMap();
    /**
     * Display order. onRankPicked replaces it, and its loops null out entries of the old array
     * while building the new one.
     */
    private Choice[] options;
    /**
     * How many slots must be filled to submit. It must not exceed the number of choices, or the
     * submit loop indexes past assignedRanks.
     */
    private Integer rankCount;
    /**
     * Per slot, the id of the choice ranked there, or null when the slot is unranked.
     */
    private Integer[] assignedRanks;
    private LayoutInflater layoutInflater;
    private LinearLayout answerContainer;

    RankQuestionView(QuestionWidget questionWidget, JaltaLioSubmitterFactory submitter) {
        super(questionWidget, submitter);
        this.options = this.questionData.getChoices();
        this.rankCount = this.questionData.getCount();
        // Same length as options; each slot starts null.
        this.assignedRanks = new Integer[this.options.length];
        // Start with every choice ranked in its current position
        if (this.question.hasDefaultRanking()) {
            for (int index = 0; index < this.options.length; ++index) {
                this.assignedRanks[index] = this.options[index].getId();
            }
        }

    }

    private LayoutInflater getLayoutInflater() {
        if (this.layoutInflater == null) {
            this.layoutInflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        return this.layoutInflater;
    }

    /**
     * Linear search by id. It returns null when no option has the id, and such ids are skipped on
     * submit.
     */
    private Choice findOptionById(Integer id) {
        for (int index = 0; index < this.options.length; ++index) {
            Choice option = this.options[index];
            if (option.getId().equals(id)) {
                return option;
            }
        }

        return null;
    }

    @Override
    public void reset() {
        Button button = this.getSubmitButton();
        button.setText("SUBMIT");
        button.setEnabled(true);
        button.setBackgroundResource(R.color.color_background_yellow);
        this.submitting = false;
    }

    @Override
    public void onRankPicked(RankMove move) {
        int from = move.choiceIndex;
        int to = move.rank;
        int length = this.options.length;
        Choice[] reordered = new Choice[length];
        // Works on a copy and assigns it back only after the new order is built.
        Integer[] ranks = Arrays.copyOf(this.assignedRanks, this.assignedRanks.length);
        Choice moved = this.options[from];
        // If the moved choice was ranked in its own slot, that slot is freed before the choice
        // takes the new one.
        if (Objects.equals(ranks[from], moved.getId())) {
            ranks[from] = null;
        }
        // A choice already ranked at the target loses its rank here and goes back into the
        // unranked pool used below.
        ranks[to] = moved.getId();

        // Keep the moved choice and all ranked choices in their slots
        for (int index = 0; index < this.options.length; ++index) {
            if (index == to) {
                reordered[index] = moved;
                this.options[from] = null;
            } else if (ranks[index] != null) {
                reordered[index] = this.options[index];
                this.options[index] = null;
            }
        }

        // Fill the remaining slots with the unranked choices in their old order
        for (int slot = 0; slot < length; ++slot) {
            // For example, take options A, B, C with ids 1, 2, 3 and no ranks. Moving C to slot 0
            // sets ranks to [3, null, null] and places C in slot 0, and slots 1 and 2 then take A
            // and B, giving C, A, B.
            if (reordered[slot] == null) {
                for (int index = 0; index < this.options.length; ++index) {
                    Choice remaining = this.options[index];
                    if (remaining != null) {
                        reordered[slot] = remaining;
                        this.options[index] = null;
                        break;
                    }
                }
            }
        }

        this.assignedRanks = ranks;
        this.options = reordered;
        // The container and state.enableViews are both emptied before the builder adds the new
        // choice views.
        this.answerContainer.removeAllViews();
        this.state.enableViews.clear();
        Button submitButton = this.getSubmitButton();
        ChoiceButtonsBuilder builder = new ChoiceButtonsBuilder(this.options, this.assignedRanks, true, this.activity, this.getLayoutInflater(), this);
        builder.addChoiceViews(this.state, this.answerContainer, submitButton.getPaddingTop(), submitButton.getPaddingBottom(), this.rankCount);
    }

    @Override
    public boolean wasPicked(String key) {
        return this.pickedLabels.containsKey(key);
    }

    @Override
    public void markPicked(String key) {
        this.pickedLabels.put(key, key);
    }

    @Override
    View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int rankedCount = 0;
                boolean allRanked = true;

                boolean rankAll;
                // Only the first rankCount slots must be filled; later slots may stay empty.
                for (int index = 0; index < RankQuestionView.this.rankCount; ++index) {
                    if (RankQuestionView.this.assignedRanks[index] == null) {
                        allRanked = false;
                    } else {
                        ++rankedCount;
                    }
                }

                // When a slot is empty, rankedCount is below rankCount, so rankAll really tests
                // whether rankCount is less than the number of choices. For example, 5 choices
                // with rankCount 3 give "Please select a rank for 3 answers".
                if (rankedCount < RankQuestionView.this.rankCount && RankQuestionView.this.rankCount != RankQuestionView.this.questionData.getChoices().length) {
                    rankAll = false;
                } else {
                    rankAll = true;
                }

                // A tap while a submit is in progress does nothing, since neither branch runs.
                if (allRanked && !RankQuestionView.this.submitting) {
                    // Set before execute, so a second tap cannot send again.
                    RankQuestionView.this.submitting = true;
                    Button submitButton = RankQuestionView.this.getSubmitButton();
                    submitButton.setText("Submitting...");
                    submitButton.setEnabled(false);
                    submitButton.setBackgroundResource(R.drawable.submit_button_submitting);
                    ArrayList selected = new ArrayList();

                    // Walks every slot, not only the first rankCount, so any extra ranked slots
                    // are sent too, in slot order.
                    for (int index = 0; index < RankQuestionView.this.assignedRanks.length; ++index) {
                        Integer id = RankQuestionView.this.assignedRanks[index];
                        if (id != null) {
                            Choice choice = RankQuestionView.this.findOptionById(id);
                            if (choice != null) {
                                selected.add(choice);
                                JaltalioLog.log("option", choice.getId() + "");
                            }
                        }
                    }

                    RankQuestionView.this.submitter.newInteraction(RankQuestionView.this.question, RankQuestionView.this.questionData, (Choice[]) selected.toArray(new Choice[0])).execute();
                } else if (!allRanked) {
                    String message = null;
                    if (!rankAll) {
                        message = "Please select a rank for " + RankQuestionView.this.rankCount + " answers";
                    } else {
                        message = "Please select a rank for all the answers";
                    }

                    Toast.makeText(RankQuestionView.this.activity, message, Toast.LENGTH_SHORT).show();
                }

            }
        };
    }

    @Override
    void setQuestionContainer(LinearLayout layout) {
        this.answerContainer = new LinearLayout(this.activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        this.answerContainer.setOrientation(LinearLayout.VERTICAL);
        this.answerContainer.setLayoutParams(params);
        this.answerContainer.setId(layout.getId() + 1000);
        layout.addView(this.answerContainer);
        Button submitButton = this.getSubmitButton();
        // The first draw uses the constructor's ranks, so a default ranking appears already
        // filled.
        ChoiceButtonsBuilder builder = new ChoiceButtonsBuilder(this.options, this.assignedRanks, true, this.activity, this.getLayoutInflater(), this);
        builder.addChoiceViews(this.state, this.answerContainer, submitButton.getPaddingTop(), submitButton.getPaddingBottom(), this.rankCount);
    }
}
