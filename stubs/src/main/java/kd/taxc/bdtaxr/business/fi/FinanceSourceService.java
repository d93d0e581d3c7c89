// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.business.fi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;

/**
 * The rule fetch. A data source (tctb_datasource: name = the entity read, orgfield = its org field, datefield = its
 * date field, dimensionfield = its business-dimension field) gives the rows of the tax org and its accounting orgs
 * (tctb_orgrelation) dated in the period, with the rule's filters. Each row has "id", "fetchamount" and the org as
 * "accountorg". The rows are grouped by each dimension that the org's provision plan for the category names
 * (isdimprovision, provisiondimension with "accountorg" and/or "businessdimension"), else they form one group under
 * the default key; "dimension" maps a group's key to its business dimension. The callers do the summing.
 */
public class FinanceSourceService {

    public static final String ORG_KEY = "accountorg";
    private static final String DIMENSION_KEY = "busdimension";

    public Map<String, Object> dimensionFetchData(Long taxOrgId, Date startDate, Date endDate, long dataSourceId, String selectFields,
            List<QFilter> filters, String advancedConfJson, Long categoryId, Boolean isSjjt, Boolean isNssb) {
        DynamicObject source = QueryServiceHelper.queryOne("tctb_datasource", "id,name,orgfield,datefield,dimensionfield",
                new QFilter[]{new QFilter("id", "=", dataSourceId)});
        if (source == null) {
            throw new IllegalArgumentException("stand-in: no data source " + dataSourceId);
        }
        List<Long> orgIds = new ArrayList<>();
        orgIds.add(taxOrgId);
        for (Map<String, Object> relation : (List<Map<String, Object>>) OrgRelationDataServiceHelper.getOrgRelationAccountToTax(taxOrgId, false).get("data")) {
            orgIds.add((Long) relation.get("orgId"));
        }
        List<QFilter> all = new ArrayList<>(filters);
        all.add(new QFilter(source.getString("orgfield"), "in", orgIds));
        String dateField = source.getString("datefield");
        if (dateField != null && !dateField.isEmpty()) {
            all.add(new QFilter(dateField, ">=", startDate));
            all.add(new QFilter(dateField, "<=", endDate));
        }
        DynamicObjectCollection plans = ProvisionSharePlanDataServiceHelper.querySharePlanByOrgIdsAndCategoryIdAndDateRange(
                Collections.singletonList(taxOrgId), categoryId, AccrualConstant.TAXSYSTEM_CHINA, startDate, endDate, isSjjt, isNssb).getData();
        DynamicObject plan = plans == null || plans.isEmpty() ? null : plans.get(0);
        boolean dimensional = plan != null && plan.getBoolean("ruleentity.rule.isdimprovision");
        String planDimensions = dimensional ? String.valueOf(plan.getString("ruleentity.rule.provisiondimension")) : "";
        boolean byAccountOrg = planDimensions.contains("accountorg");
        String dimensionField = source.getString("dimensionfield");
        boolean byDimension = planDimensions.contains("businessdimension") && dimensionField != null && !dimensionField.isEmpty();
        String select = selectFields + "," + source.getString("orgfield") + " as " + ORG_KEY;
        DynamicObjectCollection rows = QueryServiceHelper.query(source.getString("name"),
                byDimension ? select + "," + dimensionField + " as " + DIMENSION_KEY : select, all.toArray(new QFilter[0]));

        Long defaultOrgId = OrgRelationDataServiceHelper.getDefaultAccountingOrgIdByTaxcOrgId(taxOrgId).getData();
        defaultOrgId = defaultOrgId == null ? taxOrgId : defaultOrgId;
        String defaultKey = String.valueOf(byAccountOrg ? defaultOrgId : taxOrgId);

        Map<String, List<Map<String, Object>>> grouped = new LinkedHashMap<>();
        Map<String, Long> dimensions = new HashMap<>();
        for (DynamicObject row : rows) {
            Map<String, Object> values = new HashMap<>();
            values.put("id", row.get("id"));
            values.put("fetchamount", row.get("fetchamount"));
            values.put(ORG_KEY, row.get(ORG_KEY));
            String key = byAccountOrg ? String.valueOf(row.get(ORG_KEY)) : defaultKey;
            if (byDimension) {
                key = key + "|" + row.getLong(DIMENSION_KEY);
                dimensions.put(key, row.getLong(DIMENSION_KEY));
            }
            grouped.computeIfAbsent(key, k -> new ArrayList<>()).add(values);
        }
        Map<String, DataSet> groups = new LinkedHashMap<>();
        for (Map.Entry<String, List<Map<String, Object>>> entry : grouped.entrySet()) {
            groups.put(entry.getKey(), new DataSet(entry.getValue()));
        }
        Map<String, Object> result = new HashMap<>();
        result.put("group", groups);
        result.put("dimension", dimensions);
        result.put("orgkey", ORG_KEY);
        result.put("dimensionplan", plan == null || plan.get("ruleentity.rule.busdimensionmap") == null ? null : plan.getLong("ruleentity.rule.busdimensionmap"));
        result.put("defaultkey", defaultKey);
        result.put("defaultorgid", defaultOrgId);
        return result;
    }
}
