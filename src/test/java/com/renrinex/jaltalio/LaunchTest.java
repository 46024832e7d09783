/*
 * Starts the app as a launcher would and brings up its home for other test classes. launch clears
 * the static session, installs a WorkManager that runs work inline, and builds whichever Activity
 * the package's launch Intent names. saveMember writes a login to AppPreferences before launch so
 * the home finds a member; home also sets the example-shown flag and waits for the server's
 * questions and a session. The tests cover the route to log-in, the list with its stats header,
 * the first-time example question, and an answer that updates the list when the home resumes.
 */
package com.renrinex.jaltalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import app.jaltalio.AppPreferences;
import app.jaltalio.UserSessionHolder;
import app.model.Jaltalio;
import app.model.ServerConfig;

import java.util.ArrayList;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The program's start: the launcher Activity that the manifest names. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends ServerTest {
    /**
     * Member id used by other test classes together with the token tok-pat-tester-0001; the
     * server's record for this member is looked up by it.
     */
    static final String PAT = "650000000000000000000001";

    /**
     * Starts the app the way a launcher does. Robolectric creates no content provider when the app
     * starts, so WorkManager is started here, as the manifest's InitializationProvider does on a device.
     */
    static Activity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A new process holds no session from an earlier test's.
        UserSessionHolder.clearSession();
        UserSessionHolder.setShowingExample(false);
        // Robolectric leaves the app's process name unset, which WorkManager takes for a secondary process.
        Configuration work = new Configuration.Builder().setExecutor(Runnable::run).setDefaultProcessName(app.getPackageName()).build();
        // setDelegate replaces WorkManager's instance, so the app's later lookups get this inline
        // one.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, work, new WorkManagerTaskExecutor(work.getTaskExecutor())));
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the manifest's launch Intent rather than a fixed name, so the test
        // follows whichever Activity is marked as the launcher.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Saves a member's login as a completed log-in does. */
    static void saveMember(String id, String token) {
        ServerConfig config = new ServerConfig();
        config.setAuthToken(token);
        config.setId(id);
        AppPreferences.of(RuntimeEnvironment.getApplication()).saveUser(config);
    }

    @Test
    public void newMemberIsSentToLogIn() throws Exception {
        Activity home = launch();
        // No member was saved, so the home is expected to start log-in for a result.
        ShadowActivity.IntentForResult next = Await.until(() -> shadowOf(home).getNextStartedActivityForResult());
        assertEquals(LoginProcessSelectorActivity.class.getName(), next.intent.getComponent().getClassName());
    }

    @Test
    public void savedMemberSeesTheServersQuestionsAndStats() throws Exception {
        saveMember(PAT, "tok-pat-tester-0001");
        Activity home = launch();
        ListView list = home.findViewById(R.id.quef_list);
        // Waits for more than the header row and for a non-empty stats line. Position 0 is the
        // stats header, so items begin at 1.
        Await.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1 && stats(list).length() > 0);
        assertTrue(stats(list), stats(list).startsWith("Earned $"));
        List<String> ids = new ArrayList<>();
        // Starts at 1 to skip the header, which is not a Jaltalio.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            ids.add(((Jaltalio) list.getAdapter().getItem(i)).getId());
        }
        assertTrue(ids.toString(), ids.contains("64a000000000000000000101") && ids.contains("64a00000000000000000010c"));
    }

    @Test
    public void theFirstTimeTheHomeOpensTheExampleQuestion() throws Exception {
        saveMember(PAT, "tok-pat-tester-0001");
        Activity home = launch();
        // Without the example-shown flag, the home's next screen carries the example question in
        // its "question" extra.
        Activity example = Screens.next(home);
        assertEquals("64a000000000000000000301", ((Jaltalio) example.getIntent().getSerializableExtra("question")).getId());
        Questions.choose(example, "Bananas");
        Questions.submit(example);
        assertEquals("[2]", Questions.choiceIds(api, "64a000000000000000000301"));
        // The flag is stored after the submit, so the test waits for it instead of asserting at
        // once.
        Await.until(() -> AppPreferences.of(home).hasShownExampleQuestion());
    }

    @Test
    public void anAnswerGivenFromTheHomeShowsThereWhenTheHomeIsBack() throws Exception {
        Activity home = home(PAT, "tok-pat-tester-0001");
        ListView list = home.findViewById(R.id.quef_list);
        // This member starts at $0.25 earned; the answer below should raise it to $0.50.
        Await.until(() -> stats(list).startsWith("Earned $0.25 · "));
        Activity screen = Questions.open(home, "64a000000000000000000101");
        Questions.choose(screen, "Cappuccino");
        Questions.submit(screen);
        Questions.tap(screen, "Ok");
        // Pausing and then resuming the home is how the test returns to it; the item should then
        // show success and the higher earnings.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        Await.until(() -> Questions.item(home, "64a000000000000000000101").isSuccess());
        assertEquals(home.getString(R.string.fa_checkmark_circled),
                ListsTest.row(list, "64a000000000000000000101", R.id.status_line).getText().toString());
        Await.until(() -> stats(list).startsWith("Earned $0.50 · "));
    }

    /** The home of a saved member who has seen the example, once its questions have come from the server. */
    static Activity home(String id, String token) throws Exception {
        saveMember(id, token);
        // Setting the flag keeps the example question from opening over the home.
        AppPreferences.of(RuntimeEnvironment.getApplication()).setHasShownExampleQuestion(true);
        Activity home = launch();
        ListView list = home.findViewById(R.id.quef_list);
        // Requiring a session as well as rows means UserSessionHolder.getSession is non-null once
        // this returns.
        Await.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1
                && UserSessionHolder.getSession() != null);
        return home;
    }

    /** The stats line, the list's header. */
    static String stats(ListView list) {
        // Position 0 is a TextView header. A fresh view is made on each call, so the text follows
        // the adapter's current state.
        return ((TextView) list.getAdapter().getView(0, null, list)).getText().toString();
    }
}
