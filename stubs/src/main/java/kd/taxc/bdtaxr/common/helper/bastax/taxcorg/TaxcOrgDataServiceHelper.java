// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.helper.bastax.taxcorg;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Tax orgs (tctb_taxorg): id (the id of the org), org (bos_org), istaxpayer, enable ("1"), status ("C").
 */
public class TaxcOrgDataServiceHelper {

    public static final String ENTITY = "tctb_taxorg";

    /** Ids of the enabled, audited tax orgs that also pass the given filter (may be null). */
    public static List<Long> queryUsableTaxcOrgIds(QFilter filter) {
        QFilter usable = new QFilter("enable", "=", "1").and(new QFilter("status", "=", "C"));
        if (filter != null) {
            usable.and(filter);
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id", new QFilter[]{usable})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    public static TaxResult<Boolean> isTaxcOrgExistByOrgId(long orgId) {
        return TaxResult.success(QueryServiceHelper.exists(ENTITY, new QFilter[]{new QFilter("id", "=", orgId)}));
    }

    public static TaxResult<Long> queryTaxcOrgIdByOrgNum(String orgNum) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "id", new QFilter[]{new QFilter("org.number", "=", orgNum)});
        return row == null ? TaxResult.fail("税务组织不存在。", null) : TaxResult.success(row.getLong("id"));
    }
}
