/*
 * Checks the home list's rows, what a tap on each row does, and the free-questions screen. started
 * reads the next Intent the home started and keeps the class name after its last dot, or gives
 * null when nothing started. row finds a Jaltalio by id among the adapter's items and returns a
 * child of a freshly made row view. The first test covers answered, open, unsupported and expired
 * items; the second covers a reload on resume and the notifications toggle stored on the server.
 */
package com.renrinex.jaltalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ToggleButton;
import android.widget.ListView;
import android.widget.TextView;

import app.model.Jaltalio;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Issue 10: opening an item from the home list, by the item's state. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest extends ServerTest {
    /**
     * Prefix of the question ids; adding three characters such as "10d" gives a full id.
     */
    static final String ID = "64a000000000000000000";

    static String started(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // The greedy ".*\\." removes everything up to the last dot, so ".QuestionResultActivity"
        // becomes "QuestionResultActivity".
        return next == null ? null : next.getComponent().getShortClassName().replaceFirst(".*\\.", "");
    }

    static TextView row(ListView list, String jid, int id) {
        // Skips items that are not Jaltalio, such as the header, and throws an AssertionError
        // naming the id if none matches.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Jaltalio && jid.equals(((Jaltalio) item).getId())) {
                return list.getAdapter().getView(i, null, list).findViewById(id);
            }
        }
        throw new AssertionError(jid);
    }

    @Test
    public void aTapOpensTheScreenForTheItemsState() throws Exception {
        Activity home = LaunchTest.home(LaunchTest.PAT, "tok-pat-tester-0001");
        ListView list = home.findViewById(R.id.quef_list);
        assertEquals("Which season do you like best?", row(list, ID + "10d", R.id.textView).getText().toString());
        assertEquals(home.getString(R.string.fa_checkmark_circled), row(list, ID + "10d", R.id.status_line).getText().toString());
        assertEquals(home.getString(R.string.font_awesome_solid_circle), row(list, ID + "101", R.id.status_line).getText().toString());
        assertEquals(home.getString(R.string.fa_thumbs_down_1), row(list, ID + "10e", R.id.status_line).getText().toString());
        // The item whose capability the app lacks shows "!" instead of an icon.
        assertEquals("!", row(list, ID + "10f", R.id.status_line).getText().toString());

        ResultsTest.tap(list, ID + "10d");
        assertEquals("QuestionResultActivity", started(home));
        ResultsTest.tap(list, ID + "101");
        assertEquals("JaltaLioInteractionActivity", started(home));

        // A capability this app lacks: the config's message, and nothing opens.
        ResultsTest.tap(list, ID + "10f");
        assertNull(started(home));
        // Waits until a dialog is shown and returns its texts, the title first and then the
        // message.
        List<String> warning = Await.until(() -> MessagesTest.dialog(home) == null ? null : ResultsTest.texts(MessagesTest.dialog(home)));
        assertEquals("Capability Warning", warning.get(0));
        assertEquals("This question needs a newer version of the app to record a video answer. Please update the app.\n \n",
                warning.get(1));

        // Expired: its results open, with a hint on the first tap only.
        ResultsTest.tap(list, ID + "10e");
        assertEquals("QuestionResultActivity", started(home));
        assertEquals(List.of("This question has expired and can no longer be answered."),
                ResultsTest.texts(ShadowToast.getLatestToast().getView()));
        ResultsTest.tap(list, ID + "10e");
        assertEquals("QuestionResultActivity", started(home));
        // Both taps open the results, but only one toast is counted, so the hint shows on the
        // first tap alone.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void freeQuestionsReloadAndTheSwitchKeepsTheFlag() throws Exception {
        Activity home = LaunchTest.home(LaunchTest.PAT, "tok-pat-tester-0001");
        // Answers 201 on the server after the home has loaded, so the Intent's copy still says
        // pending while the server says answered.
        ResultsTest.answer(LaunchTest.PAT, "tok-pat-tester-0001", ID + "201", 1);
        shadowOf(home).clickMenuItem(R.string.menu_free_questions);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The menu passes the free questions as a list in the funVerts extra.
        Jaltalio fromHome = (Jaltalio) ((List) intent.getSerializableExtra("funVerts")).get(0);
        assertTrue(fromHome.getId().endsWith("201") && fromHome.isPending());
        Activity fun = Screens.open(intent);
        ListView list = fun.findViewById(R.id.quef_list);
        // On resume the list comes again from the server, where 201 is now answered.
        Await.until(() -> list.getAdapter().getItem(1) instanceof Jaltalio);
        assertEquals(home.getString(R.string.fa_checkmark_circled), row(list, ID + "201", R.id.status_line).getText().toString());
        // The header at position 0 is one of the three rows.
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(api.server().user(LaunchTest.PAT).getBoolean("freeNotifications"));
        // The header is a LinearLayout whose second child is the notifications toggle.
        ToggleButton toggle = (ToggleButton) ((LinearLayout) list.getAdapter().getView(0, null, list)).getChildAt(1);
        Await.until(toggle::isEnabled);
        assertTrue(toggle.isChecked());
        toggle.performClick();
        // Waits for the toggle to be enabled again after the click before reading the server's
        // flag.
        Await.until(toggle::isEnabled);
        assertFalse(api.server().user(LaunchTest.PAT).getBoolean("freeNotifications"));

        // The screen is opened again with the same Intent and shows the toggle off, so the state
        // comes from the server and not from the Intent.
        Activity again = Screens.open(intent);
        ListView list2 = again.findViewById(R.id.quef_list);
        ToggleButton toggle2 = (ToggleButton) ((LinearLayout) list2.getAdapter().getView(0, null, list2)).getChildAt(1);
        Await.until(toggle2::isEnabled);
        assertFalse(toggle2.isChecked());
    }
}
