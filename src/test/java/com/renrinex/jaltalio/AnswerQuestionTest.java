/*
 * Exercises each kind of answer on the question screen: single and multiple choice, open text,
 * grid, ranking, scale, a survey of several questions, and refusals. Questions.open opens the
 * home-list item with the given id. The test fills that kind's widgets, sends with
 * Questions.submit, and reads back with Questions.answers what the server recorded for the item,
 * passing the number of answers expected. Invalid or empty input is tried first and checked
 * through the toast or dialog it raises; then a valid answer is checked by its stored fields.
 * pick, rows and rank are helpers for the grid and ranking widgets.
 */
package com.renrinex.jaltalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.widget.InputEditText;

import java.util.List;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J9: each kind of answer, given on the question screen that a tap on the home list opens. */
@RunWith(RobolectricTestRunner.class)
public class AnswerQuestionTest extends ServerTest {
    @Test
    public void openTextIsRecordedAndTheLastAnswerAsksForARating() throws Exception {
        Activity screen = Questions.open("64a000000000000000000103");
        Questions.submit(screen);
        // An empty open-text answer is refused with a toast, and nothing is sent.
        assertEquals("Please enter text in the input before submitting", ShadowToast.getTextOfLatestToast());
        // The answer is typed with surrounding spaces, and the recorded body below has them
        // trimmed.
        Questions.all(screen.findViewById(R.id.touchViewContainer), EditText.class).get(0).setText(" A faster train ");
        Questions.submit(screen);
        assertEquals("A faster train", Questions.answers(api, "64a000000000000000000103", 1).get(0).getString("body"));
        // After the last answer the app offers a rating; tapping it starts a market link for the
        // app's own package.
        Questions.tap(screen, "Rate it now");
        assertEquals("market://details?id=com.renrinex.jaltalio", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void singleChoiceKeepsOneAndOtherAsksForItsText() throws Exception {
        Activity screen = Questions.open("64a000000000000000000101");
        Questions.submit(screen);
        assertEquals("Please select an answer before submitting", ShadowToast.getTextOfLatestToast());
        Questions.choose(screen, "Latte");
        // Single choice keeps only the latest pick, so Other replaces Latte, and submitting then
        // asks for Other's text in a dialog.
        Questions.choose(screen, "Other");
        Questions.submit(screen);
        // Submitting that dialog while it is still empty is refused with the same toast as open
        // text.
        Questions.tap(screen, "Submit");
        assertEquals("Please enter text in the input before submitting", ShadowToast.getTextOfLatestToast());
        // Turned with its keyboard hidden, the screen keeps its dialog.
        Configuration turned = new Configuration(screen.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        turned.keyboardHidden = Configuration.KEYBOARDHIDDEN_YES;
        // The changed configuration goes straight to the activity. The dialog is then searched
        // again, so it must still be showing.
        screen.onConfigurationChanged(turned);
        Questions.all(Questions.dialog(screen), InputEditText.class).get(0).setText("Flat white");
        Questions.tap(screen, "Submit");
        JSONObject recorded = Questions.answers(api, "64a000000000000000000101", 1).get(0);
        // Only the chosen Other's id is sent, with its text in otherText.
        assertEquals("[5]", recorded.getJSONArray("answerChoiceIds").toString());
        assertEquals("Flat white", recorded.getString("otherText"));
        // Ok on the confirmation moves on to the result screen.
        Questions.tap(screen, "Ok");
        assertEquals(QuestionResultActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void multipleChoiceSendsEveryPickStillChosen() throws Exception {
        Activity screen = Questions.open("64a000000000000000000102");
        // TubeMax is tapped twice, so it ends unchosen. Two picks remain, and exactly two ids are
        // sent.
        for (String label : new String[] {"StreamOne", "TubeMax", "FlixBox", "TubeMax"}) {
            Questions.choose(screen, label);
        }
        Questions.submit(screen);
        assertEquals("[1,2]", Questions.choiceIds(api, "64a000000000000000000102"));
    }

    @Test
    public void gridSendsOneColumnPerRow() throws Exception {
        Activity screen = Questions.open("64a000000000000000000104");
        // Grid rows are the list's groups, and each row's columns are its children.
        ExpandableListView grid = Questions.all(screen.findViewById(R.id.touchViewContainer), ExpandableListView.class).get(0);
        Questions.submit(screen);
        assertEquals("Please select an answer before submitting", ShadowToast.getTextOfLatestToast());
        // Row 1 gets column 3 and then column 2, and only the later pick stays; row 2 gets column
        // 0.
        pick(grid, 1, 3);
        pick(grid, 1, 2);
        pick(grid, 2, 0);
        Questions.submit(screen);
        JSONObject recorded = Questions.answers(api, "64a000000000000000000104", 1).get(0);
        // Two rows are recorded, each with exactly one column.
        assertEquals("{2=[3], 3=[1]}", rows(recorded));
    }

    @Test
    public void rankingNeedsTheFirstSlotsAndSendsRankOrder() throws Exception {
        Activity screen = Questions.open("64a000000000000000000105");
        // Ranks 1 and 3 are set while rank 2 is left empty.
        rank(screen, "Cruise", "1");
        rank(screen, "Beach", "3");
        Questions.submit(screen);
        // The refusal names all three ranks the question needs.
        assertEquals("Please select a rank for 3 answers", ShadowToast.getTextOfLatestToast());
        rank(screen, "Mountains", "2");
        Questions.submit(screen);
        // The ids go out in rank order, 1 to 3, not in the order the ranks were set.
        assertEquals("[5,2,1]", Questions.choiceIds(api, "64a000000000000000000105"));
    }

    @Test
    public void scaleRefusesANumberOutOfRangeAndTakesTheSlider() throws Exception {
        Activity screen = Questions.open("64a000000000000000000106");
        EditText value = screen.findViewById(R.id.slider_value);
        // 11 lies outside the scale, so submitting shows a dialog instead of sending.
        value.setText("11");
        Questions.submit(screen);
        Questions.tap(screen, "OK");
        // A count of 0 is expected here: nothing was recorded after the refusal.
        assertTrue(Questions.answers(api, "64a000000000000000000106", 0).isEmpty());
        ((SeekBar) screen.findViewById(R.id.seekbar)).setProgress(10);
        assertEquals("10", value.getText().toString());
        Questions.submit(screen);
        assertEquals("10", Questions.answers(api, "64a000000000000000000106", 1).get(0).getString("body"));
    }

    @Test
    public void answerImageThatFailsToLoadClosesItsSpinner() throws Exception {
        Activity home = Questions.home();
        // The app's loaded copy of the item gets a second-choice image address whose load fails.
        Questions.item(home, "64a00000000000000000010b").getPrimaryQuestion().getChoices()[1].setText("https://api.example/media/gone.jpg");
        FragmentActivity screen = (FragmentActivity) Questions.open(home, "64a00000000000000000010b");
        // Passes once no dialog fragment is left, meaning the loading spinner closed after the
        // failure; otherwise Await.until times out.
        Await.until(() -> screen.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof DialogFragment));
    }

    @Test
    public void introThenEachAnswerOpensTheNextQuestionAndTheLinkAtTheEnd() throws Exception {
        Activity screen = Questions.open("64a00000000000000000010c");
        assertEquals("A short survey about your eating habits: three questions, about one minute.",
                ((TextView) screen.findViewById(R.id.about_survey)).getText().toString());
        // The intro text comes first, and start_survey moves on to the first question.
        screen.findViewById(R.id.start_survey).performClick();
        Questions.choose(screen, "Most days");
        Questions.submit(screen);
        // Each answer opens the next question as a new screen, finishes the old one and shows a
        // toast with the position.
        Activity second = Questions.next(screen);
        assertEquals("Answer saved. Question 2 of 3 is next.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        ((EditText) second.findViewById(R.id.slider_value)).setText("2");
        Questions.submit(second);
        Activity third = Questions.next(second);
        Questions.all(third.findViewById(R.id.touchViewContainer), EditText.class).get(0).setText("Lasagne");
        Questions.submit(third);
        // All three answers are recorded under the survey's id, in the order given.
        List<JSONObject> recorded = Questions.answers(api, "64a00000000000000000010c", 3);
        assertEquals("Most days|2|Lasagne", recorded.get(0).getString("body") + "|" + recorded.get(1).getString("body")
                + "|" + recorded.get(2).getString("body"));
        // The last screen's link opens in the app's own browser screen, with the address in
        // WEB_URL.
        Questions.tap(third, "Open link");
        Intent browser = shadowOf(third).getNextStartedActivity();
        assertEquals(JaltalioWebBrowser.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://kitchen.example", browser.getStringExtra("WEB_URL"));
    }

    @Test
    public void refusalsFromTheServer() throws Exception {
        // An item the list showed as open while it was, answered after its end date.
        Activity home = Questions.home();
        // Only the app's copy of the item changes, so the server, which still knows the end date,
        // refuses the answer, and OK closes the screen.
        Questions.item(home, "64a00000000000000000010e").setStatus("PENDING");
        Activity late = Questions.open(home, "64a00000000000000000010e");
        Questions.choose(late, "Yes");
        Questions.submit(late);
        Questions.tap(late, "OK");
        assertTrue(late.isFinishing());

        Activity screen = Questions.open(home, "64a000000000000000000108");
        // The saved token is replaced after the screen opened, so the answer goes out with a token
        // the server does not accept.
        LaunchTest.saveMember(LaunchTest.PAT, "tok-no-longer-valid");
        // Waits until the screen has loaded far enough to enable its next button.
        Await.until(screen.findViewById(R.id.next_btn)::isEnabled);
        Questions.choose(screen, "Boring");
        Questions.submit(screen);
        // The refusal offers a login prompt, and tapping it finishes the screen with result code
        // 1000.
        Questions.tap(screen, "Must login again to answer the question");
        assertEquals(1000, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    private static void pick(ExpandableListView grid, int row, int column) {
        // Expanding the row first gives its children flat list positions.
        grid.expandGroup(row);
        int flat = grid.getFlatListPosition(ExpandableListView.getPackedPositionForChild(row, column));
        // Clicks the child's flat position, as a tap on that cell would.
        grid.performItemClick(null, flat, 0);
    }

    private static String rows(JSONObject recorded) throws Exception {
        // The TreeMap orders the rows by choice id, so the string stays the same whatever order
        // the server returns.
        TreeMap<Integer, Object> rows = new TreeMap<>();
        for (int i = 0; i < recorded.getJSONArray("gridResponses").length(); i++) {
            JSONObject row = recorded.getJSONArray("gridResponses").getJSONObject(i);
            rows.put(row.getInt("answerChoiceId"), row.get("gridColumnIds"));
        }
        return rows.toString();
    }

    private static void rank(Activity screen, String label, String rank) {
        // Finds the label's text view and takes its parent, the row holding the drag handle.
        View row = (View) Questions.find(screen.findViewById(R.id.touchViewContainer), label).getParent();
        row.findViewById(R.id.dragChoice).performClick();
        // The rank is chosen by tapping the button whose text is that rank.
        Questions.tap(screen, rank);
    }
}
