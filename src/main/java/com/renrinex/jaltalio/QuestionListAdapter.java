/*
 * Builds every row of a grid question's expandable list in code, with a new view on each call. A
 * group row shows the choice label above the name of the column picked for it, or "Unanswered". A
 * child row shows a check box that cannot be clicked beside a column name, and it is filled and
 * colored when that column is the group's recorded pick. The adapter only reads selections; for a
 * change to show, selections must be updated and the list must redraw. Children can be selected
 * only while the form does not report success.
 */
package com.renrinex.jaltalio;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.jaltalio.ViewUtils;
import app.model.Jaltalio;
import app.model.Choice;
import app.model.NamedCount;
import app.model.Question;

import java.util.HashMap;
import java.util.Map;

/**
 * Expandable list for grid questions. Each group is a choice, and every group offers the same
 * child options from question.getColumns(). The selections map holds at most one child index per
 * group.
 */
public class QuestionListAdapter extends BaseExpandableListAdapter {

    private Activity context;
    private Question question;
    /**
     * This is taken from the activity once and is used for the colors in styleOption.
     */
    Resources resources;

    // group position -> selected child position
    Map selections = new HashMap();
    private Jaltalio form;
    /**
     * Each group row copies its layout params from this layout.
     */
    private LinearLayout rootLayout;

    public QuestionListAdapter(
            Activity activity,
            Question question,
            Jaltalio form,
            LinearLayout rootLayout) {
        this.context = activity;
        this.question = question;
        this.form = form;
        this.rootLayout = rootLayout;
        resources = context.getResources();
    }

    // Get the number of children in the parent
    @Override
    public int getChildrenCount(int groupPosition) {
        // The group position is ignored; each group has one child per column.
        return question.getColumns().length;
    }

    // Get view for each child in a parent
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A throwaway Button supplies the default vertical padding so that text rows match button
        // height.
        Button tempButton = new Button(context);
        int paddingTopSize = tempButton.getPaddingTop();
        int paddingBottomSize = tempButton.getPaddingBottom();
        // Group 0 is passed because getChild ignores the group, so the child depends only on its
        // position.
        NamedCount namedCount = (NamedCount) getChild(0, childPosition);
        boolean selected = false;
        // The row counts as selected only when this group has a recorded pick equal to this child.
        // The cast unboxes, so the map must hold Integer values.
        if (selections.containsKey(groupPosition) && (int) selections.get(groupPosition) == childPosition) {
            selected = true;
        }
        // convertView is not reused; each call builds a fresh row.
        return createChildRow(rootLayout, paddingTopSize, paddingBottomSize, namedCount, selected);
    }

    // Get all children for a particular group
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return question.getColumns()[childPosition];
    }

    // Get the parent
    @Override
    public Object getGroup(int groupPosition) {
        return question.getChoices()[groupPosition];
    }

    // Get the number of parents
    @Override
    public int getGroupCount() {
        return question.getChoices().length;
    }

    // Get view for parent
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Button tempButton = new Button(context);
        int paddingTopSize = tempButton.getPaddingTop();
        int paddingBottomSize = tempButton.getPaddingBottom();
        Choice choice = (Choice) getGroup(groupPosition);
        String selectedAnswer = "Unanswered";
        if(selections.containsKey(groupPosition)) {
            // The recorded child index becomes its column's name; for example, a pick of 2 shows
            // getColumns()[2].getName().
            NamedCount selected = (NamedCount)getChild(0,(int) selections.get(groupPosition));
            selectedAnswer = selected.getName();
        }
        return createGroupRow(rootLayout, paddingTopSize, paddingBottomSize, choice, selectedAnswer, isExpanded);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Once the form reports success, child rows are no longer selectable.
        return !form.isSuccess();
    }

    private TextView createTextView(int paddingTopSize, int paddingBottomSize, String text) {
        TextView tView = new TextView(context);
        tView.setText(text);
        tView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        // The left padding of 15 and right padding of 5 are raw pixels; the vertical padding comes
        // from the caller.
        tView.setPadding(15, paddingTopSize, 5, paddingBottomSize);
        tView.setGravity(Gravity.CENTER);
        return tView;
    }

    protected static LinearLayout.LayoutParams createRowParams(int padding) {
        LinearLayout.LayoutParams  rowParams = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        // Only a top margin is set, and the row fills the width and is centered horizontally.
        rowParams.setMargins(0, padding, 0, 0);
        rowParams.gravity = Gravity.CENTER_HORIZONTAL;
        return rowParams;
    }

    protected LinearLayout createChildRow(
            LinearLayout rootLayout,
            int paddingTopSize,
            int paddingBottomSize,
            NamedCount namedCount,
            boolean selected) {

        // Each child row gets a top margin of 100 raw pixels.
        LinearLayout.LayoutParams rowParams = createRowParams(100);
        LinearLayout rowLayout = new LinearLayout(context);
        rowLayout.setLayoutParams(rowParams);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams checkboxParams = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        checkboxParams.gravity = Gravity.CENTER_VERTICAL;
        checkboxParams.leftMargin =  ViewUtils.dipToPx(5, context);
        int screenWidth = ViewUtils.getScreenWidth(context);

        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        textViewParams.leftMargin =  ViewUtils.dipToPx(4, context);
        // The text width is the screen width minus 80dp, which leaves room for the check box and
        // margins. On a 1080 px screen at density 2, this gives 1080 - 160 = 920 px.
        textViewParams.width = screenWidth - dpToPx(80);

        CheckBox checkbox = new CheckBox(context);
        checkbox.setLayoutParams(checkboxParams);
        // The check box ignores taps and focus, so touches reach the list row; it only mirrors the
        // state set in updateCheckState.
        checkbox.setClickable(false);
        checkbox.setFocusable(false);
        rowLayout.addView(checkbox);
        TextView tView = createTextView(
                paddingTopSize, paddingBottomSize, namedCount.getName());
        tView.setLayoutParams(textViewParams);
        rowLayout.addView(tView);

        // updateCheckState expects the check box at index 0 and the text at index 1, and the add
        // order above produces exactly that.
        updateCheckState(rowLayout, selected);

        return rowLayout;
    }

    protected LinearLayout createGroupRow(
            LinearLayout rootLayout,
            int paddingTopSize,
            int paddingBottomSize,
            Choice choice,
            String selectedAnswer,
            boolean isExpanded) {
        int screenWidth = ViewUtils.getScreenWidth(context);
        LinearLayout.LayoutParams childLayoutParams = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        childLayoutParams.setMargins(0, 0, 0, 0);
        LinearLayout childLayout = new LinearLayout(context);
        childLayout.setOrientation(LinearLayout.VERTICAL);
        childLayout.setLayoutParams(rootLayout.getLayoutParams());

        LinearLayout rowLayout1 = new LinearLayout(context);
        LinearLayout.LayoutParams  rowParams1 = createRowParams(0);
        rowLayout1.setLayoutParams(rowParams1);
        rowLayout1.setOrientation(LinearLayout.HORIZONTAL);

        // The content description tells accessibility services whether this group is open.
        if (isExpanded) {
            rowLayout1.setContentDescription(choice.getLabel() +" list expanded");
        }
        else {
            rowLayout1.setContentDescription(choice.getLabel() +" list collapsed");
        }

        LinearLayout rowLayout2 = new LinearLayout(context);
        LinearLayout.LayoutParams  rowParams2 = createRowParams(10);
        rowLayout2.setLayoutParams(rowParams2);
        rowLayout2.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        textViewParams.leftMargin =  ViewUtils.dipToPx(4, context);
        textViewParams.rightMargin =  5;
        // The label width is the screen width minus 40dp. This params object is also applied to
        // the selected-answer text below.
        textViewParams.width = screenWidth - dpToPx(40);

        TextView choiceLabel = createTextView(
                paddingTopSize, paddingBottomSize, choice.getLabel());
        // The one-argument setTextSize uses scaled sp units, so this 24 is in sp while the 16 in
        // createTextView is in dip.
        choiceLabel.setTextSize(24);
        choiceLabel.setTextColor(Color.BLACK);
        choiceLabel.setGravity(Gravity.LEFT);
        choiceLabel.setLayoutParams(textViewParams);
        rowLayout1.addView(choiceLabel);

        TextView selectedAnswerView = createTextView(
                paddingTopSize, paddingBottomSize, selectedAnswer);

        selectedAnswerView.setGravity(Gravity.LEFT);
        selectedAnswerView.setLayoutParams(textViewParams);
        rowLayout2.addView(selectedAnswerView);

        childLayout.addView(rowLayout1);
        childLayout.addView(rowLayout2);

        return childLayout;
    }

    public int dpToPx(float dp) {
        // The result rounds to the nearest pixel: 5dp at density 1.5 is 7.5 + 0.5 = 8.0, giving 8.
        int px = (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
        return px;
    }

    protected void updateCheckState(View row, boolean selected) {
        // row must come from createChildRow, because the casts assume a LinearLayout with a
        // CheckBox at index 0 and a TextView at index 1.
        LinearLayout rowLayout = (LinearLayout) row;
        CheckBox checkbox = (CheckBox)rowLayout.getChildAt(0);
        TextView textView =(TextView) rowLayout.getChildAt(1);
        styleOption(textView, selected);
        if (selected) {
            checkbox.setChecked(true);
            // Accessibility services read "selected" or "not selected" followed by the option
            // text.
            ViewUtils.setAccessibilityLabel(
                    row,"selected " +textView.getText()," radiobutton");
        } else {
            checkbox.setChecked(false);
            ViewUtils.setAccessibilityLabel(
                    row,"not selected " +textView.getText()," radiobutton");
        }
    }

    protected void styleOption(TextView textView, boolean selected) {
        if(selected) {
            // A selected option gets a rounded accent-colored fill and an unselected one gets
            // light gray; the text is white in both cases.
            GradientDrawable bgShape = new GradientDrawable();
            bgShape.setCornerRadius(8.0f);
            bgShape.setStroke(3, resources.getColor(R.color.colorAccent));
            bgShape.setColor(resources.getColor(R.color.colorAccent));
            textView.setBackground(bgShape);
            textView.setTextColor(resources.getColor(R.color.whiteText));
        } else {
            GradientDrawable bgShape2 = new GradientDrawable();
            bgShape2.setCornerRadius(8.0f);
            bgShape2.setStroke(3, resources.getColor(R.color.lightGray));
            bgShape2.setColor(resources.getColor(R.color.lightGray));
            textView.setBackground(bgShape2);
            textView.setTextColor(resources.getColor(R.color.whiteText));
        }
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The ids are plain positions, which matches hasStableIds returning false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

}
