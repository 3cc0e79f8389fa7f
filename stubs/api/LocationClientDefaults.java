package api;

/** Stand-in for Google Play services' default client settings; FusedLocationClient needs none. */
public final class LocationClientDefaults {
    public static final LocationClientDefaults SETTINGS = new LocationClientDefaults();

    private LocationClientDefaults() {
    }
}
