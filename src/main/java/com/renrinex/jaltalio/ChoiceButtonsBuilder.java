/*
 * Builds one row per ranking choice inside a container and, when clickable, lets the user tap a
 * row to open a floating grid of rank numbers. addChoiceViews walks the choices, has
 * createChoiceView inflate and attach each row, and registers the returned tappable view in the
 * widget's enableViews. Tapping a row builds count numbered labels and shows them in an
 * ExpandedGridDialog placed at the row's on-screen rectangle. Tapping a number sends a RankMove of
 * the choice's index and the zero-based rank to the optional listener, then dismisses the dialog.
 * The rankings array holds choice ids by rank position and is read both to label rows and to
 * colour the numbers.
 */
package com.renrinex.jaltalio;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.jaltalio.DialogDismisser;
import app.jaltalio.ViewUtils;
import app.model.Choice;
import ui.ExpandedGridDialog;

class ChoiceButtonsBuilder {
    private Choice[] choices;
    /**
     * Choice ids ordered by rank position; a null entry is an unfilled position.
     */
    Integer[] rankings;
    /**
     * When false, rows are drawn but get no click listener, so no dialog can open.
     */
    boolean clickable;
    FragmentActivity activity;
    LayoutInflater inflater;
    /**
     * Optional; the five-argument constructor leaves it null, and then a picked number only
     * dismisses the dialog.
     */
    RankPickListener callback;

    ChoiceButtonsBuilder(Choice[] choices, Integer[] rankings, boolean clickable, FragmentActivity activity,
                         LayoutInflater inflater) {
        this.choices = choices;
        this.rankings = rankings;
        this.clickable = clickable;
        this.activity = activity;
        this.inflater = inflater;
    }

    ChoiceButtonsBuilder(Choice[] choices, Integer[] rankings, boolean clickable,
                         FragmentActivity activity, LayoutInflater inflater,
                         RankPickListener callback) {
        this(choices, rankings, clickable, activity, inflater);
        this.callback = callback;
    }

    /**
     * Returns the rank position holding the choice's id, or null when the choice is unranked; for
     * rankings {7, null, 3} a choice with id 3 gives 2, shown to the user as "3".
     */
    private Integer findRankIndex(Choice choice) {
        for (int i = 0; i < rankings.length; i++) {
            if (choice.getId().equals(rankings[i])) {
                return i;
            }
        }
        return null;
    }

    /**
     * top and bottom are pixel margins for each row. count is how many rank numbers the dialog
     * offers and must not exceed rankings.length, since rankings[i] is read for each number.
     */
    public void addChoiceViews(final QuestionWidget widget, LinearLayout container, int top, int bottom, final int count) {
        for (int i = 0; i < choices.length; i++) {
            final Choice choice = choices[i];
            View choiceView = createChoiceView(container, top, bottom, choice, findRankIndex(choice));
            widget.enableViews.add(choiceView);
            if (clickable) {
                // Copy of the loop index for the listener, which runs after the loop ends; it
                // reports this choice's position in the choices array.
                final int choiceIndex = i;
                choiceView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The labels are rebuilt on every tap, so their picked hints and colours
                        // reflect the listener and rankings at the moment of the tap.
                        final TextView[] views = new TextView[count];
                        for (int i = 0; i < count; i++) {
                            TextView t = new TextView(activity);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            int pad = ViewUtils.dipToPx(10, activity);
                            t.setPadding(pad, pad, pad, pad);
                            t.setLayoutParams(params);
                            t.setGravity(Gravity.CENTER);
                            String label = String.valueOf(i + 1);
                            t.setText(label);
                            // Adds an accessibility hint to numbers the listener reports as
                            // already used.
                            if (callback != null && callback.wasPicked(label)) {
                                t.setContentDescription("Previously selected " + label);
                            }

                            // Number i+1 is coloured as selected when rank position i already
                            // holds some choice, whichever choice it is.
                            t.setTextColor(activity.getResources().getColor(rankings[i] == null ? R.color.notSelected : R.color.selected));
                            views[i] = t;
                        }

                        Rect rect = new Rect();
                        // The tapped row's visible screen rectangle anchors the dialog next to
                        // that row.
                        view.getGlobalVisibleRect(rect);
                        // Pairs with the "collapsed" description set in createChoiceView.
                        view.setContentDescription("expanded");
                        final DialogFragment dialog = ExpandedGridDialog.create(activity, rect.left, rect.top, rect.bottom, views);
                        View.OnClickListener l = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TextView view = (TextView) v;
                                // The rank is read back from the label text, so tapping "3" gives
                                // rank 2 below.
                                String label = view.getText().toString();
                                final int rank = Integer.parseInt(label) - 1; // 0-based ranking
                                if (callback != null) {
                                    callback.onRankPicked(new RankMove(choiceIndex, rank));
                                    callback.markPicked(label);
                                }
                                // The dialog is dismissed whether or not a listener is set.
                                DialogDismisser.dismissFragment(dialog);
                            }
                        };
                        for (int i = 0; i < count; i++) {
                            views[i].setOnClickListener(l);
                        }

                        FragmentManager fm = activity.getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        // Any earlier dialog under the same tag is removed in the same
                        // transaction, so repeated taps do not stack dialogs.
                        Fragment prev = fm.findFragmentByTag("dialog");
                        if (prev != null) {
                            ft.remove(prev);
                        }
                        // Skips showing while the activity is finishing, so no fragment
                        // transaction is committed against an activity that is going away.
                        if (!activity.isFinishing()) {
                            dialog.show(ft, "dialog");
                        }
                    }
                });
            }
        }
    }

    /**
     * Inflates one row and fills in its label, its 1-based rank text and the drag icon font. It
     * then appends the row to container and returns the inner dragChoice view, which receives the
     * clicks and is the view the widget enables.
     */
    protected View createChoiceView(LinearLayout container, int top, int bottom, Choice choice, Integer rankIndex) {
        // The layout is inflated without a parent, so its root layout params are dropped; they are
        // replaced below with full-size params, 16dp side margins and the caller's top and bottom
        // margins.
        LinearLayout vContainer = (LinearLayout) inflater.inflate(R.layout.ranking_choice, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(ViewUtils.dpToPxInt(activity, 16), top, ViewUtils.dpToPxInt(activity, 16), bottom);
        vContainer.setLayoutParams(layoutParams);
        TextView fixedText = vContainer.findViewById(R.id.choiceText);
        fixedText.setText(choice.getLabel());
        TextView rankText = vContainer.findViewById(R.id.rankText);
        // Unranked rows keep whatever rank text the layout defines.
        if (rankIndex != null) {
            rankText.setText(Integer.toString(rankIndex + 1));
        }
        TextView dragButton = vContainer.findViewById(R.id.dragButton);
        dragButton.setTypeface(ViewUtils.getFontAwesomeTypeface(activity));
        container.addView(vContainer);

        View choiceView = vContainer.findViewById(R.id.dragChoice);
        // For example, a choice labelled Apples at rank index 1 is announced as "Apples ranked 2
        // collapsed".
        String ranked = rankIndex != null ? "ranked " + Integer.toString(rankIndex + 1) : "not ranked";
        choiceView.setContentDescription(choice.getLabel() + " " + ranked + " collapsed");
        return choiceView;
    }
}
