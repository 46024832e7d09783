package app.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import app.jaltalio.LocationNotifier;

/**
 * Takes the device's freshest last known fix, from any of its location providers, and hands it to
 * LocationNotifier, which sends it to the server. Nothing is sent without location permission
 * or a fix.
 */
public class LocationLog {

    public LocationLog(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location fix = manager.getLastKnownLocation(provider);
            if (fix != null && (best == null || fix.getTime() > best.getTime())) {
                best = fix;
            }
        }
        new LocationNotifier(context).updateLocation(best);
    }
}
