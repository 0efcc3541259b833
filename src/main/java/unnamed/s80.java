package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/** Builds maps. */
public final class s80 {
    private s80() {
    }

    /** A map of the pairs' first values to their second values, in the pairs' order. */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> e(fg0[] pairs) {
        Map<K, V> map = new LinkedHashMap<>();
        for (fg0 pair : pairs) {
            map.put((K) pair.a, (V) pair.b);
        }
        return map;
    }
}
