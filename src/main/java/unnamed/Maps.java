package unnamed;

import android.util.Pair;

import java.util.LinkedHashMap;
import java.util.Map;

/** Builds maps. */
public final class Maps {
    private Maps() {
    }

    /** A map of the pairs' first values to their second values, in the pairs' order. */
    @SafeVarargs
    public static <K, V> Map<K, V> of(Pair<K, V>... pairs) {
        Map<K, V> map = new LinkedHashMap<>();
        for (Pair<K, V> pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
