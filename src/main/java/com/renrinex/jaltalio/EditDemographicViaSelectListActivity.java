/*
 * Shows the options of a QuestionField, passed in the "demographicItem" extra, as a single-choice
 * list and pre-checks the option equal to the "currentSelection" extra. A header row at list
 * position 0 shifts every option down by one, and both the pre-check and the click handler offset
 * for it. Tapping an option returns RESULT_OK with the field and the chosen string in "result",
 * then finishes. The up button instead navigates to the parent activity without setting a result.
 */
package com.renrinex.jaltalio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Arrays;

public class EditDemographicViaSelectListActivity extends AppCompatActivity {

    /**
     * Returns the index of the first element equal to str, or -1 when none matches or the array is
     * empty.
     */
    private int findIndex(String str, String[] array) {
        for (int i = 0; i < array.length; i++) {
            if (str.equals(array[i])) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_demographic_via_select_list);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        Intent i = getIntent();
        final QuestionField item = (QuestionField)i.getSerializableExtra("demographicItem");
        String currentSelection = getIntent().getStringExtra("currentSelection");

        TextView header = new TextView(this);
        header.setText("Press to select value for " + item.getLabel());
        ListView listView = (ListView) findViewById(R.id.optionsList);
        listView.addHeaderView(header);

        // The options are copied into a mutable list for the adapter in the same order as
        // item.getOptions(), so an adapter index equals the index findIndex returns.
        final ArrayList<String> options = new ArrayList<>();
        options.addAll(Arrays.asList(item.getOptions()));
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, options);
        listView.setAdapter(adapter);

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // For example, a currentSelection equal to the third option gives idx 2, which is checked
        // at list position 3.
        int idx = findIndex(currentSelection, item.getOptions());
        if (idx != -1) {
            listView.setItemChecked(idx + 1, true); // account for header
        }
        // Create a message handling object as an anonymous class.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                // Position 0 is the header text, not an option, so the tap is ignored and the
                // activity stays open.
                if (position == 0) {
                    return;
                }
                // The result carries the field back with the value; list position 3 maps to
                // adapter item 2, the third option.
                final Intent i = new Intent();
                i.putExtra("demographicItem", item);
                i.putExtra("result", adapter.getItem(position - 1)); // account for header
                EditDemographicViaSelectListActivity.this.setResult(Activity.RESULT_OK, i);
                EditDemographicViaSelectListActivity.this.finish();
            }
        });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home (up) button is handled here; other items fall through to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                androidx.core.app.NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
