package common;

import java.util.Objects;

public final class NullSafeStrings {
    private NullSafeStrings() {
    }

    /** Equal, with null equal only to null. */
    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
