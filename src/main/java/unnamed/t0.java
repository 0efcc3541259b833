package unnamed;

/** Takes and gives nothing. */
public final class t0 {
    private t0() {
    }

    public static void p() {
    }
}
