package unnamed;

/** State checks. */
public final class nk {
    private nk() {
    }

    /** Always throws IllegalStateException with the message. */
    public static void k(String message) {
        throw new IllegalStateException(message);
    }
}
