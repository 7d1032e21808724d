// Stand-in for the host platform's resource (localized text) manager.
package kd.bos.dataentity.resource;

public final class ResManager {

    /** Returns the text itself, formatted with the arguments when any are given. */
    public static String loadKDString(final String text, final String key, final String bundle, final Object... args) {
        // Key and bundle are ignored here; the platform looks the text up by them.
        if (args == null || args.length == 0 || text == null) {
            return text;
        }
        return String.format(text, args);
    }
}
