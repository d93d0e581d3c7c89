// Stand-in for the host platform: written from the project's calls.
package kd.bos.login.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
    /** "yyyy-MM-dd"; null for null. */
    public static String formatDate(Date date, Object... args) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
