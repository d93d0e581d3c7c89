// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.helper.tctb.provision;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Provision share plans (tctb_provision_shareplan): org, taxcategory, taxsystem (id), startdate, enddate (empty =
 * open), issjjt, isnssb, enable ("1"); entry ruleentity with rule (tctb_provision_rule, the table of the plans itp_proviston_plan: isdimprovision,
 * provisiondimension, busdimensionmap). One row per rule entry, keyed by the dotted names.
 */
public class ProvisionSharePlanDataServiceHelper {

    private static final String SELECT = "id,org,taxcategory,startdate,enddate,ruleentity.rule,ruleentity.rule.id,ruleentity.rule.isdimprovision,"
            + "ruleentity.rule.provisiondimension,ruleentity.rule.busdimensionmap";

    public static TaxResult<DynamicObjectCollection> querySharePlanByOrgIdsAndCategoryIdAndDateRange(List<Long> orgIds, Long categoryId,
            Long taxSystemId, Date startDate, Date endDate, Boolean isSjjt, Boolean isNssb) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "in", orgIds));
        filters.add(new QFilter("taxcategory", "=", categoryId));
        filters.add(new QFilter("taxsystem", "=", taxSystemId));
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(new QFilter("startdate", "<=", endDate));
        filters.add(new QFilter("enddate", "is null", null).or(new QFilter("enddate", ">=", startDate)));
        if (isSjjt != null) {
            filters.add(new QFilter("issjjt", "=", isSjjt));
        }
        if (isNssb != null) {
            filters.add(new QFilter("isnssb", "=", isNssb));
        }
        return TaxResult.success(QueryServiceHelper.query("tctb_provision_shareplan", SELECT, filters.toArray(new QFilter[0]), "startdate desc"));
    }

    public static TaxResult<DynamicObjectCollection> queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(List<Long> orgIds, Long categoryId,
            Long taxSystemId, Date startDate, Date endDate) {
        return querySharePlanByOrgIdsAndCategoryIdAndDateRange(orgIds, categoryId, taxSystemId, startDate, endDate, null, null);
    }
}
