package unnamed;

/** Thrown when no app can take a share; the message names the share target. */
public final class AppShareUnsupportedException extends Exception {
    public AppShareUnsupportedException(String target) {
        super("no app can take the share: " + target);
    }
}
