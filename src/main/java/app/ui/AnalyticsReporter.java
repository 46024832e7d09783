/*
 * Sends device and member state to Firebase Analytics as user properties, then logs a marker event
 * after each batch of properties. logAppProperties gathers the background restriction state, the
 * location permission state from LocationTracker and the notification state. logUserState sets the
 * user id and the member flags from a SessionState. Both finish by calling logEvent, which gets
 * the analytics instance on each call and logs the event with no parameters.
 */
package app.ui;

import app.model.SessionState;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Centralized analytics support logic for logging to FirebaseAnalytics.
 *
 */
public abstract class AnalyticsReporter {
    /**
     * Returns "unknown" below API 28, where the restriction query does not exist. From API 28 on,
     * it reports whether the user has restricted this app's background work.
     */
    private static String backgroundState(Context ctx) {
        String backgroundUpdatesState = "unknown";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) { // RESTRICTED STATE AVAILABLE
            ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager.isBackgroundRestricted())
                backgroundUpdatesState = "background_off";
            else
                backgroundUpdatesState = "background_on";
        }
        return backgroundUpdatesState;
    }

    public static void logAppProperties(Context ctx) {
        FirebaseAnalytics fbs = FirebaseAnalytics.getInstance(ctx);
        // Enqueue the values for user properties.
        fbs.setUserProperty("background_update_state", backgroundState(ctx));
        fbs.setUserProperty("location_permission", LocationTracker.locationPermissionState(ctx));
        fbs.setUserProperty("notification_status", notificationState(ctx));
        logEvent(ctx, "log_app_properties");
    }

    /**
     * Logs the name passed as a Firebase analytics event
     * @param ctx context used to get the analytics instance
     * @param eventName name of the event
     */
    public static void logEvent(Context ctx, String eventName) {
        FirebaseAnalytics fbs = FirebaseAnalytics.getInstance(ctx);
        fbs.logEvent(eventName, null);
    }

    public static void logUserState(Context ctx, SessionState state) {
        FirebaseAnalytics fbs = FirebaseAnalytics.getInstance(ctx);
        // The user id is set only when the session carries an analytics id; a null id leaves any
        // earlier id in place.
        String memberId = state.capabilities.analyticsId;
        if (memberId != null) {
            fbs.setUserId(memberId);
        }

        // Any one of the three pending requirements marks the member "incomplete". For example,
        // needsPhoneVerified true with the other two false still gives incomplete.
        boolean isPendingMember = state.notifications.needsDemographics || state.notifications.needsPhoneVerified
                || state.notifications.needsParentalConsent;
        if (isPendingMember) {
            fbs.setUserProperty("member_state", "incomplete");
        } else {
            fbs.setUserProperty("member_state", "active");
        }
        String needsDemographics = state.notifications.needsDemographics == true ? "YES" : "NO";
        String needsPhoneVerified = state.notifications.needsPhoneVerified == true ? "YES" : "NO";
        String needsParentalConsent = state.notifications.needsParentalConsent == true ? "YES" : "NO";
        // Each boolean flag is sent as the string "YES" or "NO"; council membership goes out under
        // the council_member property.
        String isModerator = state.notifications.councilMember == true ? "YES" : "NO";
        fbs.setUserProperty("needs_demographics", needsDemographics);
        fbs.setUserProperty("needs_phone_verified", needsPhoneVerified);
        fbs.setUserProperty("needs_parental_consent", needsParentalConsent);
        fbs.setUserProperty("council_member", isModerator);
        logEvent(ctx, "log_user_state");
    }

    /**
     * Reflects whether the user allows this app's notifications at all.
     */
    private static String notificationState(Context ctx) {
        boolean areNotificationsEnabled = NotificationManagerCompat.from(ctx).areNotificationsEnabled();
        String state = areNotificationsEnabled ? "notifications_authorized" : "notifications_denied";
        return state;
    }

}
