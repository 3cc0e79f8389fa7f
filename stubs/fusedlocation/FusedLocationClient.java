package fusedlocation;

import android.app.Activity;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import locationupdates.LocationResultCallback;

/**
 * Stand-in for Google Play services' fused location client (a device service, absent here). It
 * hands on to Android's LocationManager: GPS fixes at the request's interval, each delivered to the
 * callback as a one-fix LocationResult on the given looper.
 */
public final class FusedLocationClient {
    public static final String LOCATION_API = "LocationServices.API";

    private final LocationManager locationManager;
    private final Map<LocationResultCallback, LocationListener> listeners = new HashMap<>();

    public FusedLocationClient(Context context, Activity activity, String api, Object options, Object settings) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Throws SecurityException without a location permission, as the platform does. */
    public void requestLocationUpdates(LocationRequest request, LocationResultCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = location ->
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
        listeners.put(callback, listener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.intervalMillis,
                request.minUpdateDistanceMeters, listener, looper);
    }

    public void removeLocationUpdates(LocationResultCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
    }
}
