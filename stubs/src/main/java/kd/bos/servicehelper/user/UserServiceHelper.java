// Stand-in for the host platform: written from the project's calls.
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserServiceHelper {
    /** id, number and name of the user's bos_user row; empty when there is none. */
    public static Map<String, Object> getUserInfoByID(Long userId) {
        Map<String, Object> info = new HashMap<>();
        QFilter[] filters = new QFilter[]{new QFilter("id", "=", userId)};
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,number,name", filters);
        if (user != null) {
            info.put("id", user.get("id"));
            info.put("number", user.get("number"));
            info.put("name", user.get("name"));
        }
        return info;
    }
}
