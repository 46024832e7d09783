/*
 * Posts a location's latitude, longitude and accuracy to the server, addressed to the configured
 * user when there is one, or else to the stored push token. updateLocation is the entry point: it
 * runs sendLocation on a fresh single-thread executor so the blocking HTTP call stays off the
 * caller's thread, then posts to the main looper. sendLocation only logs outcomes and records
 * analytics; it returns nothing and does not retry.
 */
package app.jaltalio;

import app.api.ApiUrls;
import app.api.PlainMessageParser;
import app.api.RestClient;
import app.model.ApiResponse;
import app.model.PushUtils;
import app.model.ServerConfig;
import app.ui.AnalyticsReporter;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Class to send location details to the server.
 */
public class LocationNotifier {
    Context context;
    private ExecutorService executor;

    public LocationNotifier(Context c) {
        context = c;
    }

    /**
     * Boxes latitude and longitude as Double and accuracy as Float in a raw Map for
     * RestClient.post.
     */
    private Map buildLocationParams(Location location) {
        Map params = new HashMap();
        params.put("latitude", location.getLatitude());
        params.put("longitude", location.getLongitude());
        params.put("accuracy", location.getAccuracy());
        return params;
    }

    private static void noOp() { }

    private void sendLocationThenNotify(final Location location, final Handler handler) {
        sendLocation(location);
        handler.post(new Runnable() { public void run() { noOp(); } });
    }

    /**
     * Send the location changes to the server.
     */
    public void sendLocation(Location location) {
        // if we are not logged in then we cannot send the location updates
        ServerConfig user = PushUtils.getServerConfig(this.context);

        // Connectivity is checked first, so no token lookup or request happens while offline.
        if (RestClient.isOnline(context)) {
            String id = PushUtils.getStoredToken(this.context);
            // Sending needs either a configured user or a non-empty stored token; only when both
            // are missing is the update dropped and logged.
            if (!PushUtils.isConfigured(user) && "".equals(id)) {
                JaltalioLog.log("LocationNotifier", "cannot send location update without logged in user or device registration id");
                AnalyticsReporter.logEvent(this.context, "NOT_LOGGED_IN_post_location");
            }
            else {
                // send the location changes to the server
                String url =
                        PushUtils.isConfigured(user) ? ApiUrls.locationUrl(user)	:
                                ApiUrls.locationUrlForId(id);
                // The URL chosen above prefers the configured user over the token, and the user's
                // auth token is passed in both cases.
                ApiResponse apiResponse = RestClient.post(this.context, url, buildLocationParams(location),
                        user.getAuthToken(), new PlainMessageParser());
                // Failure only logs the status code; success also records a post_location
                // analytics event.
                if (apiResponse.isFailure()) {
                    JaltalioLog.log("LocationNotifier", "failed to update user's location with server - status code =" + apiResponse.getStatusCode());
                } else {
                    JaltalioLog.log("LocationNotifier", "updated user's location " + apiResponse.getBody());
                    AnalyticsReporter.logEvent(this.context, "post_location");
                }
            }
        } else {
            JaltalioLog.log("LocationNotifier", "failed to update user's location with server - not online to send request");
        }

    }

    /**
     * Send the location changes onto the server on a background thread.
     */
    public void updateLocation(final Location locationChange) {
        // A null location is ignored without starting a thread.
        if (null!=locationChange) {
            // Each call builds its own executor; shutdown still lets the queued task run to the
            // end before the thread exits, and the field keeps only the latest executor.
            executor = Executors.newSingleThreadExecutor();
            // Bound to the main looper, so the follow-up post runs on the UI thread whichever
            // thread called this.
            final Handler handler = new Handler(Looper.getMainLooper());
            executor.execute(new Runnable() {
                public void run() {
                    sendLocationThenNotify(locationChange, handler);
                }
            });
            executor.shutdown();
        }
    }
}
