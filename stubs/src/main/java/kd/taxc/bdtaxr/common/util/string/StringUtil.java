// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.util.string;

public class StringUtil {
    public static boolean isBlank(CharSequence text) {
        return text == null || text.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(CharSequence text) {
        return !isBlank(text);
    }

    public static boolean isNotEmpty(CharSequence text) {
        return text != null && text.length() > 0;
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** Masks the middle of the text: the first 3 and last 4 characters stay (only the first of a short text). */
    public static String dealWithSensitive(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        int head = text.length() > 7 ? 3 : 1;
        int tail = text.length() > 7 ? 4 : 0;
        StringBuilder sb = new StringBuilder(text.substring(0, head));
        for (int i = head; i < text.length() - tail; i++) {
            sb.append('*');
        }
        return sb.append(text.substring(text.length() - tail)).toString();
    }
}
