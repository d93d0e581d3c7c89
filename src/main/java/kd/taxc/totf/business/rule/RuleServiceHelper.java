/*
 * Queries the enabled private rules of the totf_rule_czljclf entity for one organisation, limited
 * to a list of collection sub-items, and returns their id, org, rule type, sub-item and purpose.
 */
package kd.taxc.totf.business.rule;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RuleServiceHelper {

    /**
     * 查询组织下指定征收子目已启用的私有规则
     * @param orgId 组织
     * @param zszmIds 征收子目
     * @return 规则集合
     */
    public static DynamicObjectCollection queryPrivateCzljclfRule(Long orgId,List<Long> zszmIds){
        // All four filters are combined with AND, so a rule must match the organisation, one of
        // the given sub-items, enable = "1" and rule type "private" to be returned.
        QFilter qFilter1 = new QFilter("org","=", orgId);
        QFilter qFilter2 = new QFilter("zszm", "in", zszmIds);
        QFilter qFilter3 = new QFilter("enable","=", "1");
        QFilter qFilter4 = new QFilter("ruletype","=", "private");
        DynamicObjectCollection objectCollection = QueryServiceHelper.query("totf_rule_czljclf", "id,org,ruletype,zszm,rulepurpose"
                , new QFilter[]{qFilter1, qFilter2,qFilter4,qFilter3});
        return  objectCollection;
    }
}
