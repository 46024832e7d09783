/*
 * Drives the account screens through Robolectric against the backend that ServerTest provides,
 * then checks both the UI and the member records that server holds. Each test launches the app,
 * reaches the onboarding selector, opens the login or registration screen and works its widgets.
 * The static helpers at the bottom are shared by the tests: openFromSelector and fillForm wait for
 * the app's message fragment, tagged "dialog", to close before typing; pickCountry and
 * pickBirthDate open that fragment and confirm it with Ok; submit returns the ConsentDialog that
 * Register raises. UI steps idle the main looper or poll with Await.until, because the app's
 * requests finish on worker threads and post their results back. restoreTimeZone resets the
 * default zone after every test, since one test changes it.
 */
package com.renrinex.jaltalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import app.jaltalio.AppPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Issue 7: onboarding, log in, password reset and registration with consents, as the launcher reaches them. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ServerTest {
    @Test
    public void onboardingPagerMovesItsDotsAndOpensJoinAndLogIn() throws Exception {
        // With no saved member, the launch leads to the onboarding selector, which holds the pager
        // and its row of page dots.
        Activity selector = Screens.next(LaunchTest.launch());
        ViewPager2 pager = selector.findViewById(R.id.pager);
        LinearLayout dots = selector.findViewById(R.id.dots);
        // Three pages, and at start only the first dot is lit; lit compares each dot's text colour
        // with white.
        assertEquals(3, pager.getAdapter().getItemCount());
        assertEquals(Arrays.asList(true, false, false), lit(dots));
        // Passing false jumps straight to the last page. Idling the looper lets the page-change
        // callback repaint the dots before they are read.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(false, false, true), lit(dots));
        // Each button starts its screen for a result. nextScreen removes the intent it reads, so
        // the second click is checked on its own.
        selector.findViewById(R.id.btn_join_now).performClick();
        assertEquals(RegisterActivity.class.getName(), nextScreen(selector));
        selector.findViewById(R.id.btn_login).performClick();
        assertEquals(LoginActivity.class.getName(), nextScreen(selector));
    }

    @Test
    public void logInSavesTheLoginTheServerIssued() throws Exception {
        Activity home = LaunchTest.launch();
        Screens.logIn(home, "pat.tester@example.com", "Secret123");
        // The token is read back from the saved user, then matched against the tokens the server
        // holds for that account.
        String token = AppPreferences.of(home).getUser().getAuthToken();
        assertEquals("650000000000000000000001", AppPreferences.of(home).getUser().getId());
        // Quoting the token makes this an exact element match inside the JSON array text, not a
        // substring of some longer token.
        assertTrue(api.server().user("pat.tester@example.com").getJSONArray("authTokens").toString()
                .contains("\"" + token + "\""));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        Activity login = openFromSelector(R.id.btn_login);
        ((EditText) login.findViewById(R.id.editUsername)).setText("pat.tester@example.com");
        ((EditText) login.findViewById(R.id.editPassword)).setText("Secret124");
        login.findViewById(R.id.btn_submitlogin).performClick();
        // Polls because the login request ends on a worker thread; the server's refusal text
        // appears in the app's message dialog.
        Await.until(() -> dialogText(login).contains("Invalid username or password"));
        // A refused login keeps the login screen open.
        assertFalse(login.isFinishing());
    }

    @Test
    public void passwordResetSendsThePhoneAndAnEmptyFieldIsRefused() throws Exception {
        Activity login = openFromSelector(R.id.btn_login);
        login.findViewById(R.id.forgot_password_link).performClick();
        // The link opens a dialog with an input field. Pressing Ok with the field left empty is
        // refused locally with the message awaited next.
        clickDialog(login, "Ok");
        Await.until(() -> dialogText(login).contains("Please enter your email address or mobile number"));
        login.findViewById(R.id.forgot_password_link).performClick();
        // Idling commits the fragment transaction, so the new dialog's view exists before its
        // field is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) dialog((FragmentActivity) login).getView().findViewById(R.id.txt_mobile_email)).setText("+1 555 010 0002");
        clickDialog(login, "Ok");
        // The member is found by the typed phone number, and the reply names the email the
        // instructions went to.
        Await.until(() -> dialogText(login).contains("Password reset instructions were sent to sam.young@example.com"));
        // The server records the reset with the text exactly as typed in "via".
        assertEquals("+1 555 010 0002", api.server().user("sam.young@example.com")
                .getJSONArray("passwordResets").getJSONObject(0).getString("via"));
    }

    /**
     * Read when JUnit builds the test instance, which it does once per test, so it holds the zone
     * each test started with.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreTimeZone() {
        // Without this, the zone set by the join test would stay in force for every later test in
        // the same JVM.
        TimeZone.setDefault(zone);
    }

    @Test
    public void joinRegistersTheMemberWithTheConsentsAccepted() throws Exception {
        // East of UTC, where local midnight is still the day before in UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        Activity home = LaunchTest.launch();
        Activity selector = Screens.next(home);
        selector.findViewById(R.id.btn_join_now).performClick();
        Activity register = Screens.next(selector);
        fillForm(register, "Robin", "Reed", "robin.reed@example.com", "Secret123");
        // The spinner's label "UK" is what the user sees; the server record below holds "uk".
        pickCountry(register, "UK");
        // Calendar months count from zero, so MAY is 4. The field then shows month/day/year,
        // 05/12/1992.
        pickBirthDate(register, 1992, Calendar.MAY, 12);
        assertEquals("05/12/1992", ((TextView) register.findViewById(R.id.regBirthDate)).getText().toString());
        // Register raises the consent dialog rather than sending at once; an adult gets two items.
        Dialog consents = submit(register);
        assertEquals(Arrays.asList("Email", "Text messages"), consentLabels(consents));
        ((CheckBox) Questions.all(consents.getWindow().getDecorView(), CheckBox.class).get(0)).setChecked(true);
        click(consents.getWindow().getDecorView(), "Accept");
        // Hands the register screen's result back to the selector, and then the selector's back to
        // home, in the reverse order the screens were started.
        Screens.returnResult(selector, register);
        Screens.returnResult(home, selector);
        JSONObject member = api.server().user("robin.reed@example.com");
        assertEquals("uk", member.getJSONObject("contact").getString("country"));
        assertEquals("Robin", member.getJSONObject("contact").getString("firstName"));
        // Only the date prefix is checked. In London in May (UTC+1), local midnight on 12 May is
        // 23:00 on 11 May in UTC, so a stored value that shifted with the zone would start
        // 1992-05-11 and fail here. The first argument shows the full value on failure.
        assertTrue(member.getString("birthDate"), member.getString("birthDate").startsWith("1992-05-12"));
        assertEquals("[\"emailConsent\"]", member.getJSONArray("consentTo").toString());
        // The saved user carries the new member's server _id, so the app logged in as the account
        // it just created.
        assertEquals(member.getString("_id"), AppPreferences.of(home).getUser().getId());
    }

    @Test
    public void formRefusesMismatchedPasswordsNoCountryAndATooRecentBirthDate() throws Exception {
        Activity register = openFromSelector(R.id.btn_join_now);
        fillForm(register, "Kim", "Lee", "kim.lee@example.com", "Secret123");
        ((EditText) register.findViewById(R.id.regPassword2)).setText("Secret124");
        register.findViewById(R.id.btnRegister).performClick();
        // The checks run in order: passwords first, then country, then birth date, each refusal
        // stopping the submit.
        Await.until(() -> dialogText(register).contains("Passwords do not match"));
        ((EditText) register.findViewById(R.id.regPassword2)).setText("Secret123");
        register.findViewById(R.id.btnRegister).performClick();
        Await.until(() -> dialogText(register).contains("Country not selected"));
        pickCountry(register, "USA");
        // Six months before today gives a birth date the form refuses. Calendar.MONTH is
        // zero-based, like the picker's month, so it passes straight through.
        Calendar recent = Calendar.getInstance();
        recent.add(Calendar.MONTH, -6);
        pickBirthDate(register, recent.get(Calendar.YEAR), recent.get(Calendar.MONTH), recent.get(Calendar.DAY_OF_MONTH));
        register.findViewById(R.id.btnRegister).performClick();
        Await.until(() -> dialogText(register).contains("Please enter a valid Date of Birth"));
        // No consent dialog appeared and the server has no such member, so every refusal stopped
        // before anything was sent.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ConsentDialog);
        assertNull(api.server().user("kim.lee@example.com"));
    }

    @Test
    public void minorSeesEveryConsentItemAndDecliningCancels() throws Exception {
        Activity register = openFromSelector(R.id.btn_join_now);
        fillForm(register, "Ash", "Young", "ash.young@example.com", "Secret123");
        pickCountry(register, "USA");
        Calendar minor = Calendar.getInstance();
        // Fifteen years before today makes the registrant a minor, which adds a third consent item
        // for a parent or guardian.
        minor.add(Calendar.YEAR, -15);
        pickBirthDate(register, minor.get(Calendar.YEAR), minor.get(Calendar.MONTH), minor.get(Calendar.DAY_OF_MONTH));
        Dialog consents = submit(register);
        assertEquals(Arrays.asList("Email", "Text messages", "Parent or guardian"), consentLabels(consents));
        // Declining finishes the registration screen with RESULT_CANCELED, and nothing reaches the
        // server.
        click(consents.getWindow().getDecorView(), "Decline");
        assertTrue(register.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(register).getResultCode());
        assertNull(api.server().user("ash.young@example.com"));
    }

    @Test
    public void consentsNotLoadedShowTheApologyAndRegisterLoadsThemAgain() throws Exception {
        Activity selector = Screens.next(LaunchTest.launch());
        ConnectivityManager manager = selector.getSystemService(ConnectivityManager.class);
        // Kept so the network can be restored after the offline step.
        NetworkInfo online = manager.getActiveNetworkInfo();
        // With no active network, the consent texts cannot be fetched.
        shadowOf(manager).setActiveNetworkInfo(null);
        selector.findViewById(R.id.btn_join_now).performClick();
        Activity register = Screens.next(selector);
        fillForm(register, "Lou", "Park", "lou.park@example.com", "Secret123");
        // Tapping the email consent asks for its text; offline, the app answers with its apology
        // message.
        register.findViewById(R.id.emailConsent).performClick();
        Await.until(() -> dialogText(register).contains("We had a problem getting this message"));
        clickDialog(register, "Ok");
        // Back online, so the next Register can fetch the consents.
        shadowOf(manager).setActiveNetworkInfo(online);
        pickCountry(register, "USA");
        pickBirthDate(register, 1990, Calendar.MARCH, 3);
        register.findViewById(R.id.btnRegister).performClick();
        // Waits until no message dialog is left after the first Register tap.
        Await.until(() -> dialog((FragmentActivity) register) == null);
        // submit taps Register again and takes the latest dialog, which must now list both items.
        assertEquals(Arrays.asList("Email", "Text messages"), consentLabels(submit(register)));
    }

    // ---- the screens ------------------------------------------------------------------------------------------

    /** Launches the app and opens the screen that the onboarding button starts (no saved member). */
    static Activity openFromSelector(int button) throws Exception {
        // The selector is reached as in the other tests, with no saved member.
        Activity selector = Screens.next(LaunchTest.launch());
        selector.findViewById(button).performClick();
        Activity screen = Screens.next(selector);
        // Waits for any message dialog the new screen shows to close, so callers start from the
        // bare form.
        Await.until(() -> dialog((FragmentActivity) screen) == null);
        return screen;
    }

    static void fillForm(Activity register, String first, String last, String email, String password) {
        // Typing waits for any message dialog to close. Both password fields get the same value,
        // and the phone number is fixed.
        Await.until(() -> dialog((FragmentActivity) register) == null);
        ((EditText) register.findViewById(R.id.regFirstName)).setText(first);
        ((EditText) register.findViewById(R.id.regLastName)).setText(last);
        ((EditText) register.findViewById(R.id.regEmail)).setText(email);
        ((EditText) register.findViewById(R.id.regPhoneNumber)).setText("+1 555 020 0042");
        ((EditText) register.findViewById(R.id.regPassword1)).setText(password);
        ((EditText) register.findViewById(R.id.regPassword2)).setText(password);
    }

    static void pickCountry(Activity register, String label) {
        // The country field opens a message dialog holding a spinner; idling commits it so its
        // view can be searched.
        register.findViewById(R.id.regCountry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Spinner spinner = dialog((FragmentActivity) register).getView().findViewById(R.id.regCountryMenu);
        // Selects each position whose text equals the label. An absent label leaves the selection
        // as it was, and Ok then confirms that.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(label)) {
                spinner.setSelection(i);
            }
        }
        clickDialog(register, "Ok");
    }

    static void pickBirthDate(Activity register, int year, int month, int day) {
        register.findViewById(R.id.regBirthDate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePicker picker = dialog((FragmentActivity) register).getView().findViewById(R.id.regBirthDatePicker);
        // The month is zero-based, as in Calendar, so callers pass Calendar constants or
        // Calendar.MONTH values unchanged.
        picker.updateDate(year, month, day);
        clickDialog(register, "Ok");
    }

    /** Taps Register and returns the consent dialog it shows. */
    static Dialog submit(Activity register) {
        // Idling runs the click's posted work, so the consent dialog has been shown before it is
        // read.
        register.findViewById(R.id.btnRegister).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The cast fails the test at once if the latest dialog shown is not a ConsentDialog.
        return (ConsentDialog) ShadowDialog.getLatestDialog();
    }

    static List<String> consentLabels(Dialog consents) {
        List<String> labels = new ArrayList<>();
        for (View box : Questions.all(consents.getWindow().getDecorView(), CheckBox.class)) {
            // A box's text may carry a description after a line break; only the first line, the
            // item's name, is kept.
            labels.add(((CheckBox) box).getText().toString().split("\n")[0]);
        }
        return labels;
    }

    // ---- the app's message dialogs (MessageDialogFragment, tag "dialog") ----------------------------------

    static Fragment dialog(FragmentActivity activity) {
        // Null when no message dialog is present.
        return activity.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    /** The texts of the message dialog on screen, or "" when none is shown. */
    static String dialogText(Activity activity) {
        Fragment dialog = dialog((FragmentActivity) activity);
        StringBuilder text = new StringBuilder();
        // A missing fragment, or one whose view is not created yet, gives an empty string, so
        // contains checks inside Await.until keep polling instead of failing.
        if (dialog != null && dialog.getView() != null) {
            for (View view : Questions.all(dialog.getView(), TextView.class)) {
                // Every TextView's text is joined, one per line, so a check can match the title or
                // the body.
                text.append(((TextView) view).getText()).append('\n');
            }
        }
        return text.toString();
    }

    /** Taps the button of the message dialog on screen that has the label. */
    static void clickDialog(Activity activity, String label) {
        // Idles before, so a just-added fragment has its view, and after, so the click's effects,
        // such as dismissing, have run.
        shadowOf(Looper.getMainLooper()).idle();
        click(dialog((FragmentActivity) activity).getView(), label);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(View root, String label) {
        // Clicks only the first button whose text equals the label exactly; with no match, the
        // test fails naming that label.
        for (View view : Questions.all(root, Button.class)) {
            if (((Button) view).getText().toString().equals(label)) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    private static String nextScreen(Activity from) {
        // Sees only screens started with startActivityForResult, and each call removes the intent
        // it returns.
        return shadowOf(from).getNextStartedActivityForResult().intent.getComponent().getClassName();
    }

    /** Which page dots are lit (white). */
    private static List<Boolean> lit(LinearLayout dots) {
        // A dot counts as lit only when its text colour equals the white resource exactly.
        int white = dots.getResources().getColor(R.color.white);
        List<Boolean> lit = new ArrayList<>();
        for (int i = 0; i < dots.getChildCount(); i++) {
            lit.add(((TextView) dots.getChildAt(i)).getCurrentTextColor() == white);
        }
        return lit;
    }
}
