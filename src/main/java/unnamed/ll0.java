package unnamed;

/** Holds one value that a lambda can read after it is set. */
public final class ll0 {
    public Object a;
}
