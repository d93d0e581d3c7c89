/*
 * Selects tax rule settings for a tax organization. TOTF_RULE_MAP maps a tax type code to the rule
 * entity to query. Both methods first collect the rule ids referenced by plans that include the
 * org. They then select enabled rules whose purpose contains "sjjt" and that are either among
 * those ids or private to the org. Finally they load the full rule objects for the matching ids.
 */
package kd.taxc.totf.business.sjjt.draft.service;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * TotfRule规则业务
 *
 * @Description TotfRule规则业务
 */
public class TotfRuleConfigBussiness {


    private static final String TOTF_SHAREPLAN = "totf_shareplan";

    private static final String TOTF_SHARINGPLAN = "totf_sharingplan";

    private static final String TOTF_EDIT_SHARINGPLAN = "totf_edit_sharingplan";

    /**
     * 税种与规则实体的映射
     */
    public static final Map<String, String> TOTF_RULE_MAP = new HashMap<>();

    static {
        // Codes 023 and 034 share the same rule entity.
        TOTF_RULE_MAP.put("023", "totf_rule_ghjf");
        TOTF_RULE_MAP.put("034", "totf_rule_ghjf");
        TOTF_RULE_MAP.put("025", "totf_rule_czljclf");
        TOTF_RULE_MAP.put("024", "totf_rule_waterfund");
        TOTF_RULE_MAP.put("30716", "totf_rule_stbcbcf");
        TOTF_RULE_MAP.put("026", "totf_rule_whsyjsf");

    }

    /**
     * 查询分摊方案中关联的规则及本组织的私有规则
     *
     * @param orgId 纳税主体
     * @param taxType 税种
     * @param zspmId 征收品目
     * @return
     */

    public static List<DynamicObject> getSharingAndOrgRules(Long orgId,String taxType,Long zspmId) {
        // The entity name comes only from this map, so taxType must be one of its keys.
        String ruleEntity = TOTF_RULE_MAP.get(taxType);
        List<QFilter> qfs = Lists.newArrayList(new QFilter("orgentity.org", "=", orgId));
        // Yields one row per rule entry of each share plan whose org entries contain orgId.
        DynamicObjectCollection query = QueryServiceHelper.query(TOTF_SHAREPLAN, "ruleentity.rule as ruleid, ruleentity.rule.group as groupid", qfs.toArray(new QFilter[0]));
        List<Long> ids = query.stream().map(e -> e.getLong("ruleid")).collect(Collectors.toList());


        QFilter qFilter1 = new QFilter("org", "=", orgId);
        QFilter qFilter2 = new QFilter("ruletype", "=", "private");
        QFilter qFilter3 = new QFilter("enable", "=", "1");
        QFilter qFilter4 = new QFilter("id", "in", ids);
        QFilter qFilter5 = new QFilter("rulepurpose", "like", "%sjjt%");

        // The combined condition is enable = "1" AND purpose like "%sjjt%" AND (id among the plan
        // rules OR (org = orgId AND ruletype = "private")).
        QFilter addfilter = qFilter3.and(qFilter5).and(qFilter4.or(qFilter1.and(qFilter2)));



        QFilter collectionitemQFilter;
        // For 30716, the collection item is matched by the number prefix "30176" instead of
        // zspmId, so zspmId is not used for that tax type.
        if("30716".equals(taxType)){
            collectionitemQFilter = new QFilter("collectionitem.number", "like", "30176%");
        } else {
            collectionitemQFilter = new QFilter("collectionitem", "=", zspmId);
        }

        // 查询规则并加载完整数据
        DynamicObjectCollection ruleRows = QueryServiceHelper.query(ruleEntity, "id,name", new QFilter[]{addfilter,collectionitemQFilter});
        // The query only finds ids; load then reads the full objects for those ids using the
        // entity's metadata.
        DynamicObject[] rules = BusinessDataServiceHelper.load(
            ruleRows.stream().map(e -> e.getLong("id")).toArray(),
            EntityMetadataCache.getDataEntityType(ruleEntity));

        return Lists.newArrayList(rules);
    }

    /**
     * 查询文化事业建设费规则配置页面下特定收入配置的规则
     *
     * @param orgId 纳税主体
     * @return
     */
    public static List<DynamicObject> getWhsyjsfRules(Long orgId) {
        // The rule entity is fixed to the one mapped for code 026.
        String ruleEntity = TOTF_RULE_MAP.get("026");

        // 分摊规则中查询规则分录

        QFilter q1 = new QFilter("orgentity.orgid", "=", orgId);
        // 分摊类型
        QFilter q2 = new QFilter("ruleentity.type", "=", "whsyjsfyzsr");

        // Each row pairs a plan id with one of its rule ids, so a plan id repeats once for each
        // matching rule entry.
        DynamicObjectCollection shringPlanCollection = QueryServiceHelper.query(TOTF_SHARINGPLAN, "id, ruleentity.ruleid as ruleid", new QFilter[]{q1.and(q2)});

        List<Long> shringPlanIdList = shringPlanCollection.stream().map(e -> e.getLong("id")).collect(Collectors.toList());

        QFilter q3 = new QFilter("planentity.id", "in", shringPlanIdList);
        QFilter q4 = new QFilter("sharetype", "=", "whsyjsf");

        // Keeps only plans that also have an edit record with share type whsyjsf, returning their
        // plan ids.
        DynamicObjectCollection sharingPlanCollection = QueryServiceHelper.query(TOTF_EDIT_SHARINGPLAN, "id, planentity.id as planid", new QFilter[]{q3.and(q4)});
        List<Long> sharingPlanIdList = sharingPlanCollection.stream().map(e -> e.getLong("planid")).collect(Collectors.toList());

        // 获取到规则的相关id
        List<Long> sharingPlanRuleIdList = shringPlanCollection.stream().filter(s -> sharingPlanIdList.contains(s.getLong("id"))).map(s -> s.getLong("ruleid")).collect(Collectors.toList());


        QFilter qFilter1 = new QFilter("org", "=", orgId);
        QFilter qFilter2 = new QFilter("ruletype", "=", "private");
        QFilter qFilter3 = new QFilter("enable", "=", "1");
        QFilter qFilter4 = new QFilter("id", "in", sharingPlanRuleIdList);
        QFilter qFilter5 = new QFilter("rulepurpose", "like", "%sjjt%");

        QFilter addfilter = qFilter3.and(qFilter5).and(qFilter4.or(qFilter1.and(qFilter2)));

        // 查询规则并加载完整数据
        DynamicObjectCollection ruleRows = QueryServiceHelper.query(ruleEntity, "id,name", new QFilter[]{addfilter});
        DynamicObject[] rules = BusinessDataServiceHelper.load(
            ruleRows.stream().map(e -> e.getLong("id")).toArray(),
            EntityMetadataCache.getDataEntityType(ruleEntity));
        return Lists.newArrayList(rules);
    }


}
