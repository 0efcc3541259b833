package unnamed;

/** Argument checks. */
public final class h11 {
    private h11() {
    }

    /** Always throws IllegalArgumentException with the message. */
    public static void h(String message) {
        throw new IllegalArgumentException(message);
    }
}
