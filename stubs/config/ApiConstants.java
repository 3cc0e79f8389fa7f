package config;

/** Stand-in for a Google Play services constant that the callers read and do not use. */
public final class ApiConstants {
    public static final int VALUE = 0;

    private ApiConstants() {
    }
}
