// Stand-in for the host platform: written from the project's calls.
package kd.bos.dataentity.resource;

public class ResManager {
    /** The text itself: the stand-in has one language. */
    public static String loadKDString(String text, String key, String project, Object... args) {
        // Returns the text whatever the key and project; the platform looks the text up by key and
        // project for the user's language.
        return text;
    }
}
