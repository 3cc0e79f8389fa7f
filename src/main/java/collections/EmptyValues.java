package collections;

import java.util.Collections;
import java.util.List;

public final class EmptyValues {
    /** Shared immutable empty list. */
    public static final List emptyList = Collections.emptyList();

    private EmptyValues() {
    }
}
