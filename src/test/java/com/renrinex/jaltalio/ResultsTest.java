/*
 * Checks what answered items show. The tests cover the results chart of a one-question item, the
 * per-question pages of a past item, audio pausing when a page is left, and the footer that names
 * each item's state. Answers from other members are posted straight to the server through
 * RestClient, so the chart counts more than the member's own answer. The helpers tap list rows by
 * item id, read the chart's bar values, gather shown texts, and wait for the pager fragment of
 * page n, tagged "f" plus n.
 */
package com.renrinex.jaltalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.api.ApiUrls;
import app.api.DelegatingResponseParser;
import app.api.RestClient;
import app.model.Jaltalio;
import app.model.AudioMedia;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Issue 9: the results chart of an answered item, opened from the home list. */
@RunWith(RobolectricTestRunner.class)
public class ResultsTest extends ServerTest {
    static final String LOGO = "64a000000000000000000108";
    static final String TEA = "64a000000000000000000202";

    /** Taps the row of item jid in a list, as a person would. */
    static void tap(ListView list, String jid) {
        // Scans every position and skips anything that is not a Jaltalio, so header rows are
        // passed over.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Jaltalio && jid.equals(((Jaltalio) item).getId())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no row for " + jid);
    }

    /** Answers choice of a one-question item as member userId would from another phone. */
    static void answer(String userId, String token, String jid, int choice) {
        // The same fields the app posts for an answer: the user, the item and a single choice id
        // in an array.
        Map<String, Object> body = new HashMap<>();
        body.put("userId", userId);
        body.put("jaltalioId", jid);
        body.put("answerChoiceIds", new int[] {choice});
        // Asserting a 200 status makes a refused answer fail here rather than later in the chart
        // check.
        assertEquals(200, (int) RestClient.post(RuntimeEnvironment.getApplication(), ApiUrls.responseUrl(jid), body, token,
                new DelegatingResponseParser()).getStatusCode());
    }

    static List<Float> bars(HorizontalBarChart chart) {
        BarData data = chart.getData();
        List<Float> values = new ArrayList<>();
        // With no data or no first data set, the loop never runs and an empty list comes back.
        BarDataSet set = data == null ? null : data.getDataSetByIndex(0);
        for (int i = 0; set != null && i < set.getEntryCount(); i++) {
            values.add(set.getEntryForXIndex(i).getVal());
        }
        return values;
    }

    @Test
    public void answeredItemShowsTheMembersSharesAndRefreshes() throws Exception {
        // Pat answers choice 2 before the home loads, so the item already counts as answered and
        // its row opens the results screen.
        answer(LaunchTest.PAT, "tok-pat-tester-0001", LOGO, 2);
        Activity home = LaunchTest.home(LaunchTest.PAT, "tok-pat-tester-0001");
        tap(home.findViewById(R.id.quef_list), LOGO);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(QuestionResultActivity.class.getName(), started.getComponent().getClassName());
        Activity results = Screens.open(started);
        HorizontalBarChart chart = results.findViewById(R.id.chart);
        // One earlier member chose Modern, pat chose Friendly.
        Await.until(() -> bars(chart).size() == 4);
        // The earlier member's answer and pat's answer are 1 of 2 each, which gives 50 and 50; the
        // other two choices get 0.
        assertEquals(List.of(50f, 50f, 0f, 0f), bars(chart));
        assertEquals(List.of("Modern", "Friendly", "Boring", "Confusing"), chart.getData().getXVals());
        assertEquals("Which word best describes this logo?",
                ((TextView) results.findViewById(R.id.title)).getText().toString());
        ImageView image = results.findViewById(R.id.image);
        // The question's picture, downloaded from the server (320 x 240).
        Await.until(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
        assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        answer("650000000000000000000002", "tok-sam-young-0002", LOGO, 2);
        // Sam's answer makes three recorded answers to this item.
        assertEquals(3, api.server().answers(LOGO).length());
        Toolbar toolbar = results.findViewById(R.id.toolbar);
        // The toolbar's first menu item reloads the results from the server.
        results.onOptionsItemSelected(toolbar.getMenu().getItem(0));
        // The first bar dropping below 50 shows that the reloaded data has arrived.
        Await.until(() -> bars(chart).get(0) < 50f);
        // Modern has 1 of 3 answers, which is 33.3, and Friendly has 2 of 3, which is 66.7.
        assertEquals(List.of(33.3f, 66.7f, 0f, 0f), bars(chart));
    }

    /** Every text shown under view, in order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        for (TextView text : Questions.all(view, TextView.class)) {
            out.add(text.getText().toString());
        }
        return out;
    }

    /** The texts of page n of a past item, once the pager has made it. */
    static List<String> page(Activity past, int n) {
        return Await.until(() -> {
            // Null until the pager has made the fragment and its view, so Await.until keeps
            // polling.
            Fragment page = ((FragmentActivity) past).getSupportFragmentManager().findFragmentByTag("f" + n);
            return page == null || page.getView() == null ? null : texts(page.getView());
        });
    }

    @Test
    public void answeredFreeItemShowsOnePagePerQuestion() throws Exception {
        Activity home = LaunchTest.home(LaunchTest.PAT, "tok-pat-tester-0001");
        shadowOf(home).clickMenuItem(R.string.menu_free_questions);
        Activity fun = Screens.open(shadowOf(home).getNextStartedActivity());
        ListView list = fun.findViewById(R.id.quef_list);
        // Waits for the list to load past two rows before looking for the tea item.
        Await.until(() -> list.getAdapter().getCount() > 2);
        tap(list, TEA);
        Intent started = shadowOf(fun).getNextStartedActivity();
        assertEquals(PastJaltaLioActivity.class.getName(), started.getComponent().getClassName());
        // A feed entry without maximumQuestions: the item keeps its default of 1.
        ((Jaltalio) started.getSerializableExtra("question")).setMaximumQuestions(1);
        Activity past = Screens.open(started);
        TabLayout tabs = past.findViewById(R.id.question_tabs);
        // One tab per question: this item has two questions.
        assertEquals(2, tabs.getTabCount());
        assertEquals("Question 1", tabs.getTabAt(0).getText().toString());
        assertEquals("Question 2", tabs.getTabAt(1).getText().toString());
        assertEquals(List.of("Do you drink tea?", "Yes", "No", "Answered"), page(past, 0).subList(0, 4));
        // The second question is open text: the page shows the member's own answer.
        assertEquals(List.of("How do you take your tea?", "With milk, no sugar", "Answered"), page(past, 1).subList(0, 3));
    }

    @Test
    public void leavingAPageOfAPastItemPausesItsAudio() throws Exception {
        // Gives every media source a 3000 ms duration, so the page's player can prepare and enable
        // its toggle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Activity home = Questions.home();
        Jaltalio item = Questions.item(home, "64a00000000000000000010c");
        // The status is set on the local copy only, before the copy is passed in the intent.
        item.setStatus("SUCCESS");
        item.getQuestion(1).setAudio(new AudioMedia("https://api.example/media/jingle.wav"));
        Activity past = Screens.open(new Intent(home, PastJaltaLioActivity.class).putExtra("question", item));
        // Waits until the pager has made page 1, whose view holds the play toggle.
        page(past, 1);
        ToggleButton play = ((FragmentActivity) past).getSupportFragmentManager().findFragmentByTag("f1").getView()
                .findViewById(R.id.play_toggle_button);
        TabLayout tabs = past.findViewById(R.id.question_tabs);
        tabs.getTabAt(1).select();
        // The toggle is enabled only once the audio is ready.
        Await.until(play::isEnabled);
        play.performClick();
        assertTrue(play.isChecked());
        tabs.getTabAt(0).select();
        // Idling lets the tab change reach page 1, which pauses playback and unchecks the toggle.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(play.isChecked());
    }

    @Test
    public void footerNamesTheItemsState() throws Exception {
        String open = "64a000000000000000000103";
        Map<String, Object> body = new HashMap<>();
        body.put("userId", LaunchTest.PAT);
        body.put("jaltalioId", open);
        // Opts pat out of item 103 before the home loads, so the list carries that item's new
        // state.
        RestClient.post(RuntimeEnvironment.getApplication(), ApiUrls.optOutUrl(open), body, "tok-pat-tester-0001",
                new DelegatingResponseParser());
        assertEquals("OPTED_OUT", api.server().user(LaunchTest.PAT).getJSONObject("itemStates").getString(open));
        Activity home = LaunchTest.home(LaunchTest.PAT, "tok-pat-tester-0001");
        ListView list = home.findViewById(R.id.quef_list);
        Map<String, String> footers = Map.of("64a00000000000000000010d", "Answered", "64a00000000000000000010e", "Expired",
                open, "You have chosen to opt out of this question");
        int shown = 0;
        // Starts at 1 to skip the list's first row; every later row is cast to Jaltalio.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            Jaltalio item = (Jaltalio) list.getAdapter().getItem(i);
            if (footers.containsKey(item.getId())) {
                shown++;
                Activity past = Screens.open(new Intent(home, PastJaltaLioActivity.class).putExtra("question", item));
                List<String> texts = page(past, 0);
                // The footer is the second-to-last text on page 0, and the item id labels any
                // failure.
                assertEquals(item.getId(), footers.get(item.getId()), texts.get(texts.size() - 2));
            }
        }
        // All three items of the map must have been found in the list.
        assertEquals(3, shown);
    }
}
