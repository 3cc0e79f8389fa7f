package collections;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class ListUtilsKt {
    private ListUtilsKt() {
    }

    /** The element at index, or null when the index is outside the list. */
    public static <T> T getOrNull(int index, List<T> list) {
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    /** A sorted copy; the sort is stable, so equal elements keep their order. */
    public static <T> List<T> sortedWith(Iterable<? extends T> iterable, Comparator<? super T> comparator) {
        List<T> copy = new ArrayList<>();
        for (T item : iterable) {
            copy.add(item);
        }
        copy.sort(comparator);
        return copy;
    }
}
