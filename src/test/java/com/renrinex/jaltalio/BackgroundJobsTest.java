/*
 * Checks the app's background work outside its screens: the hourly phone-home alarm and its job,
 * the timed location upload run through WorkManager, push-token registration when the package is
 * replaced, and the boot receiver. Each test saves a logged-in member with LaunchTest.saveMember
 * and sets up location, network or permissions through Robolectric shadows. It then runs the
 * receiver or service directly and polls the server with Await.until until the expected record
 * appears. Before each test, forgetJobEnqueuers empties JobIntentService's static enqueuer cache
 * so no test reuses a previous application's scheduler.
 */
package com.renrinex.jaltalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import app.jaltalio.AppPreferences;

import androidx.core.app.JobIntentService;
import androidx.work.WorkManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The background jobs: phone home, location upload, push-token registration and the boot receiver. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest extends ServerTest {
    /**
     * A field initializer, so each test instance takes the fresh application Robolectric creates
     * for that test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Location allowed, GPS on, and its last fix at the given latitude. */
    private void lastFixAt(double latitude) {
        // Fine and background location are both granted and GPS is enabled. Only the latitude
        // varies between tests; longitude, accuracy 12 and the current time stay fixed, so each
        // upload is recognised by its latitude.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LocationManager manager = app.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(-75.16);
        fix.setAccuracy(12f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Waits until the server holds a location at latitude for Pat. */
    private JSONObject locationAt(double latitude) {
        return Await.until(() -> {
            // A missing locations array counts as none yet, and returning null keeps Await.until
            // polling.
            JSONArray locations = api.server().user(LaunchTest.PAT).optJSONArray("locations");
            for (int i = 0; locations != null && i < locations.length(); i++) {
                // Matches the latitude exactly, returning the first location that does.
                if (locations.optJSONObject(i).optDouble("latitude") == latitude) {
                    return locations.optJSONObject(i);
                }
            }
            return null;
        });
    }

    @Before
    public void forgetJobEnqueuers() throws Exception {
        // JobIntentService keeps the JobScheduler of the first app that enqueued, past Robolectric's fresh app per test.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        // The field is static, hence get(null), and clearing the map makes the next enqueue build
        // a new enqueuer.
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    private JobScheduler jobs() {
        return app.getSystemService(JobScheduler.class);
    }

    @Test
    public void phoneHomeAlarmSendsTheLastFix() throws Exception {
        LaunchTest.saveMember(LaunchTest.PAT, "tok-pat-tester-0001");
        LaunchTest.launch();
        LaunchTest.launch(); // each config load reschedules: still one alarm
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Two launches still leave one alarm, so each reschedule replaces the earlier one.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        // Repeats hourly: 3600 × 1000 ms.
        assertEquals(3600 * 1000L, alarm.getIntervalMs());

        lastFixAt(39.95);
        // The alarm's saved intent is handed to the receiver by hand; the receiver only enqueues
        // job 1000.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new PhoneHomeAlarmReceiver().onReceive(app, fired);
        assertNotNull(shadowOf(jobs()).getPendingJob(1000));
        // onHandleWork is called directly on the built service, so the upload runs now; the
        // accuracy of 12 set above comes back as 12.0.
        Robolectric.buildService(PhoneHomeJobIntentService.class).create().get().onHandleWork(fired);
        assertEquals(12.0, locationAt(39.95).getDouble("accuracy"), 0.01);
        // Cancelling removes the scheduled alarm.
        PhoneHomeJobIntentService.cancelAlarm(app, app.getSystemService(AlarmManager.class));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void phoneHomeWhileOfflineLeavesNoThreadRunning() {
        LaunchTest.saveMember(LaunchTest.PAT, "tok-pat-tester-0001");
        lastFixAt(39.95);
        // No active network, so the upload cannot reach the server.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Threads alive beforehand are recorded, so only threads started by this run are checked.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Robolectric.buildService(PhoneHomeJobIntentService.class).create().get().onHandleWork(new Intent());
        // Returns once no other thread runs the app's code and what those threads posted has run.
        Await.settle();
        // An idle worker of a single-thread executor waits for its next task with no time limit.
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> !before.contains(t)
                && t.getName().startsWith("pool-") && t.getState() == Thread.State.WAITING));
    }

    @Test
    public void homeStartsTimedLocationsWhichUploadsTheFix() throws Exception {
        lastFixAt(40.71);
        // The work needs a connected network, which WorkManager counts only once it is validated.
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Marks the active network validated.
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), validated);
        LaunchTest.saveMember(LaunchTest.PAT, "tok-pat-tester-0001");
        // Launching with a saved member starts the work. The uploaded fix shows it ran, and
        // exactly one work entry is named TimedLocations.
        LaunchTest.launch();
        locationAt(40.71);
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("TimedLocations").get().size());
    }

    @Test
    public void packageReplacedRegistersThePushToken() throws Exception {
        LaunchTest.saveMember(LaunchTest.PAT, "tok-pat-tester-0001");
        Intent replaced = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED);
        // Package replacement makes the receiver enqueue registration as job 2000.
        new OnBootReceiver().onReceive(app, replaced);
        assertNotNull(shadowOf(jobs()).getPendingJob(2000));
        Robolectric.buildService(RegistrationJobIntentService.class).create().get().onHandleWork(replaced);
        // Polls until the server holds a first push-token record for the member.
        JSONObject push = Await.until(() -> api.server().user(LaunchTest.PAT).optJSONArray("pushTokens").optJSONObject(0));
        // The registration sends the token kept in preferences, with Fcm as the delivery type.
        assertEquals(AppPreferences.of(app).getRegistration().getToken(), push.getString("pushNotificationId"));
        assertEquals("Fcm", push.getString("deliveryType"));
    }

    @Test
    public void bootIsLoggedWithoutRegistering() {
        LaunchTest.saveMember(LaunchTest.PAT, "tok-pat-tester-0001");
        new OnBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Boot alone enqueues no job.
        assertTrue(jobs().getAllPendingJobs().isEmpty());
        // Analytics takes its calls in turn: once it has looked for the id asked after the event, it has taken the event.
        FirebaseAnalytics.getInstance(app).getAppInstanceId();
        Await.until(() -> analyticsLog("Instance Id"));
        // A FA log line naming BOOT_COMPLETED is taken as analytics refusing the event, so none
        // may appear.
        assertFalse("analytics refused the event", analyticsLog("BOOT_COMPLETED"));
    }

    private static boolean analyticsLog(String text) {
        // Searches the logs Robolectric captured under the FA tag.
        return ShadowLog.getLogsForTag("FA").stream().anyMatch(log -> log.msg.contains(text));
    }
}
