/**
 * Holds one shared list of three image names.
 */
public final class Resources {

    public static final String[] imageNames = {"splash", "loading", "menu"};
}
