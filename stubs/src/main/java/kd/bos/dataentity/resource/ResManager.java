// Stand-in for the host platform's ResManager: resource texts are returned in the source language.
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    /** The text itself; with arguments it is formatted, otherwise its %s placeholders stay for the caller. */
    public static String loadKDString(String text, String resKey, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
