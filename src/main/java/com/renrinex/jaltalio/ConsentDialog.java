/*
 * The constructor builds the whole view once: an optional title, one check box per item, then
 * Accept and Decline, all inside a scroll view. Because boxes is filled in the same order as
 * items, Accept can pair boxes.get(i) with items[i].key by index. Both buttons close the dialog
 * before they call the listener.
 */
package com.renrinex.jaltalio;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.model.Section;
import app.model.SectionItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen list of the consent items, each a check box with its label and hint. Accept hands
 * the keys of the checked items to the listener; Decline tells it that nothing was accepted.
 */
public class ConsentDialog extends Dialog {

    /**
     * Told which consents the user accepted, or that the user declined.
     */
    public interface ConsentResultListener {
        void onDeclined();

        void onConsented(String[] consentedKeys);
    }

    public ConsentDialog(Activity activity, final ConsentResultListener listener, Section consentSection,
                         final SectionItem[] items) {
        super(activity);
        // Back presses and outside taps do not close the dialog, so it closes only through Accept
        // or Decline.
        setCancelable(false);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(32, 32, 32, 32);
        if (consentSection.title != null) {
            TextView title = new TextView(activity);
            title.setText(consentSection.title);
            content.addView(title);
        }
        final List<CheckBox> boxes = new ArrayList<>();
        for (SectionItem item : items) {
            CheckBox box = new CheckBox(activity);
            // A hint goes on its own line under the label; label "Email" with hint "Weekly" shows
            // "Email\nWeekly".
            box.setText(item.hint == null ? item.label : item.label + "\n" + item.hint);
            box.setChecked(item.selected);
            // A disabled box keeps the checked state it was given, and Accept still reads it, so a
            // preselected disabled item is always among the accepted keys.
            box.setEnabled(!item.disabled);
            boxes.add(box);
            content.addView(box);
        }
        Button accept = new Button(activity);
        accept.setText("Accept");
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> keys = new ArrayList<>();
                for (int i = 0; i < items.length; i++) {
                    if (boxes.get(i).isChecked()) {
                        keys.add(items[i].key);
                    }
                }
                dismiss();
                // If no box is checked, this still calls onConsented with an empty array rather
                // than onDeclined.
                listener.onConsented(keys.toArray(new String[0]));
            }
        });
        Button decline = new Button(activity);
        decline.setText("Decline");
        decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onDeclined();
            }
        });
        content.addView(accept);
        content.addView(decline);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        setContentView(scroll);
    }
}
