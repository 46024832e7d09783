/*
 * Drives the home screen through three member flows against the test server reached through
 * api.server(): phone verification, parental consent for a minor, and retrying a failed
 * reference-data load. The first two tests save a member id and token with LaunchTest.saveMember
 * before launching. Each test follows the screens the home starts through Screens. Because the
 * server answers asynchronously, the tests wait on dialog text or server state with Await.until
 * rather than asserting at once. The retry test turns the server's meta refusal on and turns it
 * off again in a finally, so later tests meet a normal server.
 */
package com.renrinex.jaltalio;

import static com.renrinex.jaltalio.AccountTest.clickDialog;
import static com.renrinex.jaltalio.AccountTest.dialog;
import static com.renrinex.jaltalio.AccountTest.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import app.widget.InputEditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 7: what the home takes a member through: the phone code, parental consent, and the config retry. */
@RunWith(RobolectricTestRunner.class)
public class MemberStepsTest extends ServerTest {
    @Test
    public void wrongPhoneCodeIsRefusedAndTheServersCodeVerifies() throws Exception {
        // This member has no verified phone, so the home sends them to the verification screen.
        LaunchTest.saveMember("650000000000000000000003", "tok-val-newman-0003");
        Activity home = LaunchTest.launch();
        Activity verification = Screens.next(home);
        assertEquals(VerificationActivity.class, verification.getClass());
        // Waits until the server's sent-code count equals 2 before reading the code, so the value
        // read is the one current after both sends.
        Await.until(() -> api.server().user("val.newman@example.com").optInt("verificationCodesSent") == 2);
        String code = api.server().user("val.newman@example.com").getString("verificationCode");
        EditText field = verification.findViewById(R.id.verifyEditText);
        // The wrong code must differ from the real one, so 111111 is typed when the server's code
        // is 000000, and 000000 otherwise.
        field.setText(code.equals("000000") ? "111111" : "000000");
        verification.findViewById(R.id.verifyBtn).performClick();
        Await.until(() -> dialogText(verification).contains("That verification code is not correct"));
        field.setText(code);
        verification.findViewById(R.id.verifyBtn).performClick();
        // Hands the verification screen's result back to the home; the server flag is checked only
        // after this step.
        Screens.returnResult(home, verification);
        assertTrue(api.server().user("val.newman@example.com").getBoolean("phoneVerified"));
    }

    @Test
    public void minorsParentIsAskedForConsent() throws Exception {
        LaunchTest.saveMember("650000000000000000000002", "tok-sam-young-0002");
        Activity home = LaunchTest.launch();
        // The consent request appears as a dialog on the home itself, not as a new screen.
        Await.until(() -> dialogText(home).contains("Parental Consent Required"));
        ((InputEditText) Questions.all(dialog((FragmentActivity) home).getView(), InputEditText.class).get(0))
                .setText("parent.young@example.com");
        clickDialog(home, "Submit");
        Await.until(() -> dialogText(home).contains("We sent a consent request to parent.young@example.com"));
        // The consent is stored on the minor's record and holds both the parent's and the
        // requester's email.
        JSONObject consent = api.server().user("sam.young@example.com").getJSONObject("parentalConsent");
        assertEquals("parent.young@example.com", consent.getString("parentEmail"));
        assertEquals("sam.young@example.com", consent.getString("requesterEmail"));
    }

    @Test
    public void retryLoadsTheConfigOnceTheServerAnswers() throws Exception {
        // Refused before launch, so the first config load fails and the home opens the failure
        // screen.
        api.server().refuseMeta(true);
        try {
            Activity home = LaunchTest.launch();
            Activity failure = Screens.next(home);
            assertEquals(MetaCallFailureActivity.class, failure.getClass());
            // A first retry while the server still refuses must show the unavailable dialog rather
            // than moving on.
            failure.findViewById(R.id.retry_button).performClick();
            Await.until(() -> dialogText(failure).contains("The reference data is not available right now"));
            api.server().refuseMeta(false);
            failure.findViewById(R.id.retry_button).performClick();
            Screens.returnResult(home, failure);
            // The peek leaves the started activity queued and returns it once the home has acted
            // on the failure screen's result.
            String next = Await.until(() -> shadowOf(home).peekNextStartedActivityForResult()).intent.getComponent()
                    .getClassName();
            assertEquals(LoginProcessSelectorActivity.class.getName(), next);
        } finally {
            // Runs even when an assertion fails, so the refusal never leaks into other tests.
            api.server().refuseMeta(false);
        }
    }
}
