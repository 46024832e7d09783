/*
 * Renders list rows from the two-line row layout. A QuestionField item shows its label with a
 * trailing colon above its formatted value. Any other item shows its toString in the first line at
 * 14 dip. An optional text size, given through the second constructor, applies to both lines, but
 * only in QuestionField rows.
 */
package app.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renrinex.jaltalio.QuestionField;
import com.renrinex.jaltalio.R;

import java.util.List;

/**
 * Displays a list of question labels and values.
 *
 */
public class TwoLineAdapter extends ArrayAdapter {
    Integer textSizeSp = null;
    boolean sizeOverridden = false;

    public TwoLineAdapter(Context context, List repliedQuestions) {
        super(context, R.layout.list_row_two, repliedQuestions);
    }

    public TwoLineAdapter(Context context, List repliedQuestions, Integer textSize) {
        this(context, repliedQuestions);
        this.textSizeSp = textSize;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call and convertView is ignored, so rows are never
        // reused.
        View rowView = inflater.inflate(R.layout.list_row_two, parent, false);

        Object obj = getItem(position);
        TextView field1 = (TextView) rowView.findViewById(R.id.question);
        TextView field2 = (TextView) rowView.findViewById(R.id.answer);
        if (obj instanceof QuestionField) {
            QuestionField q = (QuestionField) obj;
            String label = q.getLabel();
            field1.setText(label + " :");
            field2.setText(q.getFormattedValue());
            if (this.textSizeSp != null) {
                // The size is applied in dip, so it does not follow the user's font scale setting.
                field1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeSp);
                field2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeSp);
            }
        } else {
            // Rows that are not QuestionField items leave the second line with the text the layout
            // gives it.
            field1.setText(obj.toString());
            field1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        }
        return rowView;
    }

}
