// Stand-in for the host platform: written from the project's calls.
package kd.bos.servicehelper.inte;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class InteServiceHelper {
    /** The user's date format: field "dateformat" of its bos_user row, else yyyy-MM-dd. */
    public static String getDateFormat(Long userId) {
        QFilter[] filters = new QFilter[]{new QFilter("id", "=", userId)};
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "dateformat", filters);
        String format = user == null ? null : user.getString("dateformat");
        return format == null || format.isEmpty() ? "yyyy-MM-dd" : format;
    }
}
