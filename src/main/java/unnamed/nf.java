package unnamed;

import java.util.ArrayList;
import java.util.List;

/** List helpers. */
public final class nf {
    private nf() {
    }

    /** A new list of the items in their iteration order. */
    public static <T> List<T> E(Iterable<? extends T> items) {
        List<T> list = new ArrayList<>();
        for (T item : items) {
            list.add(item);
        }
        return list;
    }

    /** The first element of a non-empty list. */
    public static <T> T A(List<T> list) {
        return list.get(0);
    }
}
