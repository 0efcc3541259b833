package unnamed;

/** String joining. */
public final class wq0 {
    private wq0() {
    }

    public static String y(String a, String b) {
        return a + b;
    }
}
