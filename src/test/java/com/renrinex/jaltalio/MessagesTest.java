/*
 * Tests the messages screen opened from the home's menu. Tapping a message opens a dialog and
 * marks it read on the server, long presses select messages for archiving, and a revoked token on
 * either request ends the screen. The static helpers open the screen, read the list's rows as
 * message ids, replay long presses through the list's own listener, and read a user's per-message
 * flags from the server. The tests save "tok-revoked" only after the screen has loaded, so the
 * list still loads and only the later request meets the revoked token.
 */
package com.renrinex.jaltalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.model.InboxMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 10: the messages screen opened from the home's menu, marking read and archiving. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends ServerTest {
    /**
     * The tests append a digit from 1 to 3 to form the ids of the three fixture messages.
     */
    static final String MSG = "64c00000000000000000000";

    /**
     * Launches the home as the given member, picks the messages menu item and opens the activity
     * that click started.
     */
    static Activity messages(String id, String token) throws Exception {
        Activity home = LaunchTest.home(id, token);
        shadowOf(home).clickMenuItem(R.string.menu_messages);
        return Screens.open(shadowOf(home).getNextStartedActivity());
    }

    /** The message ids of the list's rows, in order. */
    static List<String> rows(ListView list) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Items that are not InboxMessage fall back to their string form, so an unexpected
            // item shows up in the assertion message instead of throwing a ClassCastException.
            ids.add(item instanceof InboxMessage ? ((InboxMessage) item).getMessageId() : String.valueOf(item));
        }
        return ids;
    }

    /**
     * Builds a fresh row view and calls the list's long-click listener directly; the boolean the
     * tests assert is whatever that listener returns.
     */
    static boolean longPress(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
    }

    /** The view of the message dialog the screen shows, or null. */
    static View dialog(Activity activity) {
        Fragment shown = AccountTest.dialog((FragmentActivity) activity);
        // AccountTest.dialog gives a fragment or null; null is passed through so callers can poll
        // on it.
        return shown == null ? null : shown.getView();
    }

    static JSONObject flags(String id) {
        // Null when the user's record has no "messages" object yet.
        return api.server().user(id).optJSONObject("messages");
    }

    /** The views under the screen's window that show text and are on screen. */
    static List<View> shown(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Android matches this search case-insensitively and on substrings, so "Archive" would
        // also match longer texts.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Keeps only visible views whose whole text equals text exactly, which makes counts such
        // as "2 selected" reliable.
        found.removeIf(v -> !v.isShown() || !text.contentEquals(((TextView) v).getText()));
        return found;
    }

    @Test
    public void readingThenArchivingMessages() throws Exception {
        Activity screen = messages(LaunchTest.PAT, "tok-pat-tester-0001");
        ListView list = screen.findViewById(R.id.message_list);
        // The fixture holds three messages, listed in id order.
        assertEquals(List.of(MSG + "1", MSG + "2", MSG + "3"), rows(list));
        // Tapping row 0 opens message 1, and the server marks it read.
        list.performItemClick(null, 0, 0);
        AlertDialog dialog = Await.until(ShadowAlertDialog::getLatestAlertDialog);
        assertTrue(flags(LaunchTest.PAT).getJSONObject(MSG + "1").getBoolean("read"));
        assertTrue(ResultsTest.texts(dialog.getWindow().getDecorView()).stream().anyMatch(t -> t.startsWith("Welcome, Pat!")));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Reloaded from the server: the message now read goes after the unread one.
        Await.until(() -> rows(list).equals(List.of(MSG + "2", MSG + "1", MSG + "3")));

        // After the reload, rows 1 and 2 hold messages 1 and 3, so both of them are selected for
        // archiving.
        assertTrue(longPress(list, 1));
        assertTrue(longPress(list, 2));
        // Idling the main looper lets the selection title and its Archive action render before
        // they are searched for.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, shown(screen, "2 selected").size());
        shown(screen, "Archive").get(0).performClick();
        // Three rows minus the two archived leaves one.
        Await.until(() -> rows(list).size() == 1);
        assertEquals(List.of(MSG + "2"), rows(list));
        JSONObject flags = flags(LaunchTest.PAT);
        assertTrue(flags.getJSONObject(MSG + "1").optBoolean("archived") && flags.getJSONObject(MSG + "3").optBoolean("archived"));
        assertFalse(flags.getJSONObject(MSG + "2").optBoolean("archived"));
    }

    @Test
    public void onlyReadMessagesAreSelectedAndA401OnArchiveFinishes() throws Exception {
        Activity screen = messages("650000000000000000000003", "tok-val-newman-0003");
        ListView list = screen.findViewById(R.id.message_list);
        // For this member, the long press on row 0 is refused.
        assertFalse(longPress(list, 0));
        assertTrue(longPress(list, 2));
        // A second press on the same row clears its selection, so after a second of idling no
        // Archive action is shown.
        assertTrue(longPress(list, 2));
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(shown(screen, "Archive").isEmpty());
        assertTrue(longPress(list, 2));
        shadowOf(getMainLooper()).idle();
        // Swapping in a revoked token only after selection means the list is loaded and only the
        // archive request is refused.
        LaunchTest.saveMember("650000000000000000000003", "tok-revoked");
        shown(screen, "Archive").get(0).performClick();
        // The dialog's one button reads "Must login again to archive messages".
        Await.until(() -> dialog(screen) != null && ResultsTest.texts(dialog(screen)).contains("Error archiving messages"));
        AccountTest.click(dialog(screen), "Must login again to archive messages");
        assertTrue(screen.isFinishing());
        // The refused request left message 3 unarchived on the server.
        assertFalse(flags("650000000000000000000003").getJSONObject(MSG + "3").optBoolean("archived"));
    }

    @Test
    public void a401OnMarkingReadFinishes() throws Exception {
        Activity screen = messages("650000000000000000000002", "tok-sam-young-0002");
        // The token is revoked after the list loaded, so only the mark-read request is refused.
        LaunchTest.saveMember("650000000000000000000002", "tok-revoked");
        ((ListView) screen.findViewById(R.id.message_list)).performItemClick(null, 0, 0);
        Await.until(() -> dialog(screen) != null && ResultsTest.texts(dialog(screen)).contains("Failed to mark as read"));
        AccountTest.click(dialog(screen), "Ok");
        assertTrue(screen.isFinishing());
        // No AlertDialog appeared, so the message itself never opened.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
