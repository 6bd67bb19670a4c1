/*
 * Gets one location fix from whichever of the GPS and network providers are enabled.
 * requestLocation registers a listener for each enabled provider with no minimum time or distance
 * and starts a 10-second Timer. The first listener to report cancels the timer, passes the fix to
 * the callback and unregisters both listeners. If no fix arrives in time, the timeout task
 * unregisters both and reports the newer of the providers' last known locations, or reports
 * nothing when neither has one.
 */
package app.api;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class LocationFinder {

    /**
     * This runs on the Timer's own background thread, so a callback made from here is not on the
     * UI thread.
     */
    private class LocationTimeoutTask extends TimerTask {
        public void run() {
            // The timeout ends the updates from both providers, as a fix does.
            locationManager.removeUpdates(gpsListener);
            locationManager.removeUpdates(networkListener);
            Location gpsLocation = null;
            Location nwLocation = null;
            if (gpsEnabled)
                gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (networkEnabled)
                nwLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (gpsLocation != null && nwLocation != null) {
                // The later timestamp wins; for example, a GPS time of 1000 and a network time of
                // 2000 report the network location.
                if (gpsLocation.getTime() > nwLocation.getTime())
                    callback.onLocationFound(gpsLocation);
                else
                    callback.onLocationFound(nwLocation);
            } else {
                // When both last known locations are null, the callback is never invoked.
                if (gpsLocation != null) {
                    callback.onLocationFound(gpsLocation);
                } else {
                    if (nwLocation != null) {
                        callback.onLocationFound(nwLocation);
                    }
                }
            }

        }
    }

    LocationManager locationManager;
    LocationCallback callback;

    /**
     * A new Timer is created on each successful request, and the listeners cancel the one stored
     * here.
     */
    Timer timeoutTimer;

    /**
     * These flags keep their values between calls; an exception from isProviderEnabled leaves the
     * previous value, which is false on the first call.
     */
    boolean gpsEnabled = false, networkEnabled = false;

    public boolean requestLocation(Context context,
                                   LocationCallback locationCallback) {
        callback = locationCallback;
        // The manager is looked up once and reused for later requests.
        if (this.locationManager == null)
            locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);

        try {
            gpsEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            networkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }
        // Returning false means nothing was registered, no timer runs and the callback will not be
        // called.
        if (!gpsEnabled && !networkEnabled) {
            return false;
        }
        if (gpsEnabled) {
            // A minimum time and distance of 0 ask for every update. Registering without a Looper
            // argument requires the calling thread to have one.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    0, 0, gpsListener);
        }
        if (networkEnabled) {
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
        }
        timeoutTimer = new Timer();
        // The timeout fires after 10000 ms, that is 10 seconds.
        timeoutTimer.schedule(new LocationTimeoutTask(), 10000);
        return true;
    }

    public abstract static class LocationCallback {
        public abstract void onLocationFound(Location location);
    }

    LocationListener gpsListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            // The timer is cancelled first, so the timeout task cannot report a second location
            // after this one.
            timeoutTimer.cancel();
            callback.onLocationFound(location);
            locationManager.removeUpdates(this);
            locationManager.removeUpdates(networkListener);
        }

        public void onProviderDisabled(String provider) {
            Log.e("", "");
        }

        public void onProviderEnabled(String provider) {
            Log.e("", "");
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.e("", "");
        }
    };

    LocationListener networkListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            timeoutTimer.cancel();
            callback.onLocationFound(location);
            locationManager.removeUpdates(this);
            locationManager.removeUpdates(gpsListener);
        }

        public void onProviderDisabled(String provider) {
            Log.e("", "");
        }

        public void onProviderEnabled(String provider) {
            Log.e("", "");
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.e("", "");
        }
    };
}
