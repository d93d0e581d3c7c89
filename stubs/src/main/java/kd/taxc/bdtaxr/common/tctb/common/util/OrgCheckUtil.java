// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.tctb.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;

/**
 * Org checks before work on an org. true means refused; the reason is shown on the view.
 */
public class OrgCheckUtil {

    /** The org checks, then the licence, which always refuses. */
    public static boolean check(IFormView view, String orgId, String appId, String category) {
        return withoutLicenseCheck(view, orgId, appId, category) || LicenseCheckServiceHelper.check(orgId, view, appId);
    }

    /** The org must be given, have a usable tax main, and have the category enabled on it (when one is given). */
    public static boolean withoutLicenseCheck(IFormView view, String orgId, String appId, String category) {
        if (orgId == null || orgId.trim().isEmpty() || "null".equals(orgId)) {
            view.showErrorNotification("请先选择税务组织。");
            return true;
        }
        TaxResult<DynamicObject> main = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(orgId));
        if (!main.isSuccess()) {
            view.showErrorNotification(main.getMessage());
            return true;
        }
        if (category != null) {
            for (DynamicObject row : main.getData().getDynamicObjectCollection("categoryentryentity")) {
                if (category.equals(row.getString("taxtype")) && "1".equals(row.getString("enable"))) {
                    return false;
                }
            }
            view.showErrorNotification("当前税务组织未启用该税种。");
            return true;
        }
        return false;
    }

    /** The current org when it is in the list, else the first of the list, else null. */
    public static Long setDefaultOrg(IFormView view, Long currentOrgId, DynamicObjectCollection orgs) {
        if (orgs == null || orgs.isEmpty()) {
            return null;
        }
        for (DynamicObject org : orgs) {
            if (currentOrgId != null && currentOrgId == org.getLong("id")) {
                return currentOrgId;
            }
        }
        return orgs.get(0).getLong("id");
    }

    /** The same over the orgs the user may use. */
    public static Long setDefaultOrg(Long currentOrgId, long userId, IFormView view) {
        return setDefaultOrg(view, currentOrgId, TreeUtils.queryOrgListHasPermission(PermissionUtils.getAllPermOrgs(view), true));
    }
}
