package com.renrinex.jaltalio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.jaltalio.AppPreferences;
import app.model.Jaltalio;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the member's part on the question screen: opens an item from the home list as a tap does,
 * finds and taps views and dialog buttons, and reads what the server recorded for the member.
 */
final class Questions {
    private Questions() {
    }

    /** Launches the home as pat (example already seen), taps the item's row and opens what it starts. */
    static Activity open(String itemId) throws Exception {
        return open(home(), itemId);
    }

    /** Launches the home as pat, who has already seen the example question. */
    static Activity home() throws Exception {
        LaunchTest.saveMember(LaunchTest.PAT, "tok-pat-tester-0001");
        AppPreferences.of(RuntimeEnvironment.getApplication()).setHasShownExampleQuestion(true);
        return LaunchTest.launch();
    }

    /** The item as the home's list holds it, once the list has loaded. */
    static Jaltalio item(Activity home, String itemId) {
        ListView list = home.findViewById(R.id.quef_list);
        return (Jaltalio) list.getItemAtPosition(row(list, itemId));
    }

    /** Taps the item's row on the home and opens the screen the tap starts. */
    static Activity open(Activity home, String itemId) throws Exception {
        ListView list = home.findViewById(R.id.quef_list);
        int row = row(list, itemId);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return next(home);
    }

    private static int row(ListView list, String itemId) {
        return Await.until(() -> {
            for (int i = 1; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (itemId.equals(((Jaltalio) list.getItemAtPosition(i)).getId())) {
                    return i;
                }
            }
            return null;
        });
    }

    /** Opens the screen that a finished answer started (the next question, a browser, results). */
    static Activity next(Activity screen) throws Exception {
        Intent started = Await.until(() -> shadowOf(screen).getNextStartedActivity());
        shadowOf(screen).clearNextStartedActivities();
        return Screens.open(started);
    }

    /** The member's recorded answers to the item, waiting until there are at least count. */
    static List<JSONObject> answers(ApiServerRule api, String itemId, int count) {
        return Await.until(() -> {
            JSONArray all = api.server().answers(itemId);
            List<JSONObject> mine = new ArrayList<>();
            for (int i = 0; i < all.length(); i++) {
                if (LaunchTest.PAT.equals(all.optJSONObject(i).optString("userId"))) {
                    mine.add(all.optJSONObject(i));
                }
            }
            return mine.size() >= count ? mine : null;
        });
    }

    /** The answer choice ids of the member's first recorded answer to the item, once there is one. */
    static String choiceIds(ApiServerRule api, String itemId) {
        return answers(api, itemId, 1).get(0).optJSONArray("answerChoiceIds").toString();
    }

    /** The window of the dialog the screen shows now (MessageDialogFragment and the rank grid use the tag "dialog"). */
    static View dialog(Activity screen) {
        return Await.until(() -> {
            DialogFragment d = (DialogFragment) ((FragmentActivity) screen).getSupportFragmentManager()
                    .findFragmentByTag("dialog");
            return d != null && d.getDialog() != null && d.getDialog().isShowing()
                    ? d.getDialog().getWindow().getDecorView() : null;
        });
    }

    /** Waits for a dialog that shows text on a view, taps that view and lets the screen react. */
    static void tap(Activity screen, String text) {
        Await.until(() -> find(dialog(screen), text)).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Taps the answer that shows label on the screen (the clickable row that holds it). */
    static void choose(Activity screen, String label) {
        View v = find(screen.findViewById(R.id.touchViewContainer), label);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Taps the screen's submit button, which must be enabled. */
    static void submit(Activity screen) {
        assertTrue("submit enabled", screen.findViewById(R.id.next_btn).isEnabled());
        screen.findViewById(R.id.next_btn).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The shown view whose text is text, or null. */
    static View find(View root, String text) {
        for (TextView v : all(root, TextView.class)) {
            if (v.isShown() && text.contentEquals(v.getText())) {
                return v;
            }
        }
        return null;
    }

    /** Every view of the type under root, in layout order. */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) {
            out.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(all(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return out;
    }
}
