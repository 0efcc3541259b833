package unnamed;

/** Thrown when no app can take a share; the message names the share target. */
public final class gt0 extends Exception {
    public gt0(String target) {
        super("no app can take the share: " + target);
    }

    /** The int is taken as callers pass it and not used. */
    public gt0(String target, int unused) {
        this(target);
    }
}
