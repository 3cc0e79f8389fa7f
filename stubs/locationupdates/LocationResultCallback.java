package locationupdates;

import com.google.android.gms.location.LocationResult;

/** Stand-in for Google Play services' location callback: receives each batch of fixes. */
public abstract class LocationResultCallback {
    public abstract void onLocationResult(LocationResult locationResult);
}
