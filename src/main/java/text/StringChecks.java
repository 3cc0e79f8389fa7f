package text;

public final class StringChecks {
    private StringChecks() {
    }

    /** True for null, empty, or only white space. */
    public static boolean isBlank(CharSequence value) {
        return value == null || value.toString().isBlank();
    }

    /** Drops leading and trailing white space. */
    public static CharSequence trim(CharSequence value) {
        return value.toString().strip();
    }

    /** The first count characters, or the whole string when it is shorter. */
    public static String take(String value, int count) {
        return value.substring(0, Math.min(count, value.length()));
    }

    /** The decimal integer in value, or null when it is not one. */
    public static Integer toIntOrNull(String value) {
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
