package unnamed;

import java.util.Collections;
import java.util.List;

/** The empty list. */
public final class op {
    public static final List<Object> a = Collections.emptyList();

    private op() {
    }
}
