/*
 * Starts background location collection and answers questions about location permissions and
 * settings. start stores the context and schedules periodic work: a network-manager task when Play
 * Services are present, and a unique 15-minute WorkManager job that needs a network connection.
 * When location permission is held, it also builds a fused-location request and callback. Each
 * location result is then saved on a new single-thread executor, which hands it to
 * LocationNotifier.updateLocation and then posts to the main thread. The static helpers
 * isLocationEnabled, hasLocationPermission and locationPermissionState need no instance.
 */
package app.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import app.jaltalio.BuildFlags;
import app.jaltalio.LocationNotifier;
import app.location.LocationLog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.renrinex.jaltalio.util.BackgroundProcessWorker;
import com.renrinex.jaltalio.util.GCMNetworkManagerTaskService;

import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import pub.devrel.easypermissions.EasyPermissions;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Class with convenience methods for tracking the user's current location
 * at timed intervals.  The business logic for processing the
 * location is handled in
 * {@link app.jaltalio.LocationNotifier#updateLocation(Location)}
 *
 */

public class LocationTracker {
    /**
     * Null until start sets it; every instance method reads it, and they are reached only through
     * start.
     */
    protected Context context;
    private final int updateIntervalMs = BuildFlags.isLoggingEnabled()
            ? 180000
            : 10 * 60 * 1000; // 3 minutes when the flag is set, 10 minutes otherwise
    private final int fastestIntervalMs = 5000;
    private final int priority = 4;
    private final int accuracy = 34;
    private final int numUpdates = 1;
    private final int expiryMs = 9000;
    private LocationRequest locationRequest;
    private String lastUpdateTime;
    private Location lastLocation;
    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;

    private void buildSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(this.locationRequest);
        builder.build();
    }

    /**
     * Checks if the Google API library is available for use.
     *
     * @return true if the required library is installed
     */
    private boolean hasPlayServices() {
        // Any status other than SUCCESS, such as a missing or outdated install, counts as
        // unavailable.
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.context);
        boolean canUse = status == ConnectionResult.SUCCESS;
        return canUse;
    }

    private void createCallback() {
        this.locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // Keeps only the newest fix in the batch and a locale-formatted wall-clock time,
                // then hands the saving to a background thread through requestLocationUpdate.
                lastLocation = locationResult.getLastLocation();
                lastUpdateTime = DateFormat.getTimeInstance().format(new Date());
                requestLocationUpdate();
            }
        };
    }

    private void buildLocationRequest() {
        this.locationRequest = LocationRequest.create();
        // Asks for a fix about once an hour, accepts fixes as often as every 15 minutes, and lets
        // batched results wait up to one minute.
        this.locationRequest.setInterval(3600000L);
        this.locationRequest.setFastestInterval(15L * 60 * 1000); // 15 minutes
        this.locationRequest.setPriority(100);
        this.locationRequest.setMaxWaitTime(60 * 1000);
    }


    public static boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        // API 28 and later ask LocationManager directly. Older versions read the secure location
        // mode setting and treat a missing value as off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return locationManager.isLocationEnabled();
        } else {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                    Settings.Secure.LOCATION_MODE_OFF);
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }
    }

    /**
     * Has the user granted the necessary permissions
     * to access their location
     *
     * @param context context used for the permission checks
     * @return true if the location permissions are granted
     */
    public static boolean hasLocationPermission(Context context) {
        String[] locationPerms = new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION};
        // Below API 29 only fine location is checked. From API 29 on, both background and fine
        // location must be granted, so foreground-only access returns false.
        boolean isGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                ? ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                : EasyPermissions.hasPermissions(context, locationPerms);
        return isGranted;
    }

    /**
     * no op method posted to the main thread
     * after the location has been saved
     */
    private static void noop() {}

    /**
     * Saves geofix for usage/tracking across the day
     */
    private void saveLocation() {
        this.initLocationLog();
        LocationNotifier notifier = new LocationNotifier(context);
        // Passes the newest fix to LocationNotifier, which holds the processing logic; the
        // callback sets lastLocation before this runs on the executor thread.
        notifier.updateLocation(this.lastLocation);
    }

    private void postLocation(Handler handler) {
        this.saveLocation();
        handler.post(()->LocationTracker.noop());
    }

    private void initLocationLog() {
        new LocationLog(this.context);
    }


    private void startTracking() {
        // The network-manager task is scheduled only when Play Services are available; the
        // WorkManager job below is scheduled in either case.
        if (hasPlayServices()) {
            GCMNetworkManagerTaskService.scheduleTask(context);
        }
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        PeriodicWorkRequest locationWork = new PeriodicWorkRequest.Builder(BackgroundProcessWorker.class, 15L, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build();
        // KEEP leaves an already enqueued "TimedLocations" job untouched, so calling start again
        // does not reset its 15-minute schedule.
        WorkManager.getInstance(this.context)
                .enqueueUniquePeriodicWork("TimedLocations", ExistingPeriodicWorkPolicy.KEEP, locationWork);

        // Fused-location setup happens only with permission. The callback and the request must
        // both be built before requestUpdates, which passes them to the client.
        if (LocationTracker.hasLocationPermission(this.context)) {
            this.locationClient = LocationServices.getFusedLocationProviderClient(this.context);
            LocationServices.getSettingsClient(this.context);
            this.createCallback();
            this.buildLocationRequest();
            this.buildSettingsRequest();
            requestUpdates();
        }
    }

    private void requestUpdates() {
        if (LocationTracker.hasLocationPermission(this.context)) {
            // Callbacks arrive on the looper of the thread that called start, since
            // Looper.myLooper() is read here on that thread.
            this.locationClient.requestLocationUpdates(this.locationRequest, this.locationCallback, Looper.myLooper());
        }
    }

    private void requestLocationUpdate() {
        // Each location result gets its own single-thread executor; shutdown lets the one queued
        // task finish and then releases the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> postLocation(handler));
        executor.shutdown();
    }

    public void start(Context ctx) {
        this.context = ctx;
        this.startTracking();
    }


    public static String locationPermissionState(Context context) {
        String backgroundPerms[] = new String[]{
                Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        String coarsePerms[] = new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION
        };

        String finePerms[] = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION
        };
        //device level check
        String state = "statusDenied";
        // Gives one of four states. "deviceLocationOff" is returned when device location is
        // disabled, whatever has been granted; otherwise the result is "authorizedAlways",
        // "whenInUse" or the default "statusDenied".
        if (!isLocationEnabled(context)) {
            state = "deviceLocationOff"; // location off, no need to check access (fine or background)
        } else {
            //ok, device is on, location enabled what access perms have we granted
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    state = "authorizedAlways";
                }
            } else {
                //background access may be granted, or only foreground access
                if (EasyPermissions.hasPermissions(context, backgroundPerms)) {
                    state = "authorizedAlways";
                } else if (EasyPermissions.hasPermissions(context, coarsePerms) ||
                        (EasyPermissions.hasPermissions(context, finePerms) && !EasyPermissions.hasPermissions(context, backgroundPerms))) {
                    state = "whenInUse";
                }
            }
        }
        return state;
    }

}
