package unnamed;

/** A pair of values. */
public final class fg0 {
    public final Object a;
    public final Object b;

    public fg0(Object a, Object b) {
        this.a = a;
        this.b = b;
    }
}
