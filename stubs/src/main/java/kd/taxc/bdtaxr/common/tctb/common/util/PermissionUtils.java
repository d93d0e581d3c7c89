// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Permissions of the stand-in: the current user may use every org (bos_org).
 */
public class PermissionUtils {

    public static HasPermOrgResult getAllPermOrgs(String appId, String entityId, String permItem) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[0])) {
            orgIds.add(org.getLong("id"));
        }
        return new HasPermOrgResult(true, orgIds);
    }

    public static HasPermOrgResult getAllPermOrgs(IFormView view, String permItem) {
        return getAllPermOrgs(null, view.getEntityId(), permItem);
    }

    public static HasPermOrgResult getAllPermOrgs(IFormView view) {
        return getAllPermOrgs(null, view.getEntityId(), null);
    }

    public static boolean hasSpecificPerm(IFormView view, String permItem) {
        return true;
    }

    public static Boolean getPermByUserIdOrg(Long orgId, long userId, String appId, String entityId, String permItem) {
        return Boolean.TRUE;
    }

    public static Long getDefaultOrgId() {
        return RequestContext.get().getOrgId();
    }
}
