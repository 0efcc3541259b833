package unnamed;

/** Null-safe comparisons. */
public final class k20 {
    private k20() {
    }

    /** True when both are null or a equals b. */
    public static boolean c(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
