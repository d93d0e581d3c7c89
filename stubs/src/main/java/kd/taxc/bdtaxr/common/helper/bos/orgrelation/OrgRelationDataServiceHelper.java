// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.helper.bos.orgrelation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Accounting orgs of a tax org (tctb_orgrelation: taxorg, accountorg, isdefault).
 */
public class OrgRelationDataServiceHelper {

    /** Map{"data": List of {orgId, isDefault}} over the relations of the tax org; the flag is not used here. */
    public static Map<String, Object> getOrgRelationAccountToTax(Long taxOrgId, boolean flag) {
        List<HashMap<String, Object>> data = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("tctb_orgrelation", "accountorg,isdefault",
                new QFilter[]{new QFilter("taxorg", "=", taxOrgId)})) {
            HashMap<String, Object> org = new HashMap<>();
            org.put("orgId", row.getLong("accountorg"));
            org.put("isDefault", row.getBoolean("isdefault"));
            data.add(org);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("data", data);
        return result;
    }

    /** The default accounting org of the tax org, else its first one, else null. */
    public static TaxResult<Long> getDefaultAccountingOrgIdByTaxcOrgId(Long taxOrgId) {
        List<HashMap<String, Object>> data = (List<HashMap<String, Object>>) getOrgRelationAccountToTax(taxOrgId, false).get("data");
        Long first = null;
        for (HashMap<String, Object> org : data) {
            if (Boolean.TRUE.equals(org.get("isDefault"))) {
                return TaxResult.success((Long) org.get("orgId"));
            }
            first = first == null ? (Long) org.get("orgId") : first;
        }
        return TaxResult.success(first);
    }
}
