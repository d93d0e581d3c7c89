// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.util.param;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * App parameters, read from the store: rows of entity standin_app_param {app, org (id), key, value}.
 * A row for the org wins over an app-wide row (org 0 or none); with no row the parameter reads as
 * FALSE, since every parameter the project reads is a switch. Text "true"/"false" reads as a Boolean.
 */
public class SystemParamUtil {
    private static final String ENTITY = "standin_app_param";

    public static Object getAppParameter(String app, String key, Long org) {
        return getAppParameterBatch(app, key, java.util.Collections.singletonList(org)).get(org);
    }

    public static Map<Long, Object> getAppParameterBatch(String app, String key, List<Long> orgs) {
        Map<Long, Object> out = new HashMap<>();
        if (orgs == null || orgs.isEmpty()) {
            return out;
        }
        Map<Long, Object> byOrg = new HashMap<>();
        QFilter[] filters = {new QFilter("app", "=", app), new QFilter("key", "=", key)};
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "org,value", filters)) {
            byOrg.put(row.getLong("org"), value(row.get("value")));
        }
        for (Long org : orgs) {
            Object v = byOrg.containsKey(org) ? byOrg.get(org) : byOrg.get(0L);
            out.put(org, v == null ? Boolean.FALSE : v);
        }
        return out;
    }

    /** true only when the parameter is TRUE. */
    public static boolean getZeroDeclareParameter(String app, String key, Long org) {
        return Boolean.TRUE.equals(getAppParameter(app, key, org));
    }

    private static Object value(Object v) {
        if (v instanceof String && ("true".equalsIgnoreCase((String) v) || "false".equalsIgnoreCase((String) v))) {
            return Boolean.valueOf((String) v);
        }
        return v;
    }
}
