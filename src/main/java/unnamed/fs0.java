package unnamed;

/** Text checks. */
public final class fs0 {
    private fs0() {
    }

    /** True when text is empty or holds only whitespace. */
    public static boolean E(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
