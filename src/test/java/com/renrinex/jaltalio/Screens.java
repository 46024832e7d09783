package com.renrinex.jaltalio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Does the host's part between screens: opens the Activity that one screen starts, and hands the
 * result of a finished screen back to the screen that started it.
 */
final class Screens {
    private Screens() {
    }

    /** Creates, starts and resumes the Activity that the intent names. */
    static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Waits for the next Activity that from starts for a result, and opens it. */
    static Activity next(Activity from) throws Exception {
        ShadowActivity.IntentForResult started = Await.until(() -> shadowOf(from).peekNextStartedActivityForResult());
        return open(started.intent);
    }

    /** Waits until child has finished, then hands its result to from, which started it. */
    static void returnResult(Activity from, Activity child) {
        Await.until(child::isFinishing);
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        shadowOf(from).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Logs in through the screens that the home sends a new member to. */
    static void logIn(Activity home, String username, String password) throws Exception {
        Activity selector = next(home);
        selector.findViewById(R.id.btn_login).performClick();
        Activity login = next(selector);
        ((EditText) login.findViewById(R.id.editUsername)).setText(username);
        ((EditText) login.findViewById(R.id.editPassword)).setText(password);
        login.findViewById(R.id.btn_submitlogin).performClick();
        returnResult(selector, login);
        returnResult(home, selector);
    }
}
