/**
 * Holds one compile-time constant flag, set false, for gating debug code.
 */
public final class Debug {

    public static final boolean enabled = false;
}
