package api;

/** Stand-in for Google Play services' API options: the location API takes none. */
public final class LocationClientOptions {
    public static final LocationClientOptions NO_OPTIONS = new LocationClientOptions();

    private LocationClientOptions() {
    }
}
