/*
 * Tests two actions on the question screen, driven through the Questions helpers. Reporting a
 * question must hide the item in the member's server record, and opting out must set the item's
 * state. The report test first cancels the report dialog opened from the answer row, then reports
 * again from the toolbar flag.
 */
package com.renrinex.jaltalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J12 and J13: reporting a question and opting out of it change the item on the server. */
@RunWith(RobolectricTestRunner.class)
public class ReportOptOutTest extends ServerTest {
    @Test
    public void reportFromTheButtonOrTheToolbarFlagHidesTheQuestion() throws Exception {
        Activity screen = Questions.open("64a000000000000000000101");
        Questions.choose(screen, "Report Inappropriate Content");
        Questions.tap(screen, "Cancel");
        // The toolbar flag may not exist yet, so Await.until polls until findViewById returns it.
        Await.until(() -> screen.<View>findViewById(R.id.optionsFlag)).performClick();
        Questions.tap(screen, "This question contains inappropriate content");
        Questions.tap(screen, "Yes!");
        Questions.tap(screen, "Ok");
        JSONObject slot = api.server().user(LaunchTest.PAT).getJSONObject("items").getJSONObject("64a000000000000000000101");
        // The item record on the server holds both the hidden flag and a list of reports, and the
        // first report carries the chosen reason.
        assertTrue(slot.getBoolean("hidden"));
        assertEquals("OFFENSIVE", slot.getJSONArray("reports").getJSONObject(0).getString("reason"));
    }

    @Test
    public void optOutEndsTheQuestion() throws Exception {
        Activity screen = Questions.open("64a000000000000000000103");
        Questions.choose(screen, "I'd prefer not to answer this question");
        Questions.tap(screen, "Yes");
        Questions.tap(screen, "Ok");
        // Confirming the opt-out closes the question screen.
        assertTrue(screen.isFinishing());
        assertEquals("OPTED_OUT", api.server().user(LaunchTest.PAT).getJSONObject("itemStates")
                .getString("64a000000000000000000103"));
    }
}
