/*
 * Gives the same adjustment query and adjustment-amount sum as AccountDetailAdjustServiceHelper,
 * but against the cultural undertaking construction fee adjustment entity totf_whsydetail_adjust,
 * by passing that entity name to its package-private overloads.
 */
package kd.taxc.totf.business.account;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 文化事业建设费台账明细调整（totf_whsydetail_adjust）
 */
public class WhsjjsfDetailAdjustServiceHelper {
    private static final String TOTF_WHSYDETAIL_ADJUST = "totf_whsydetail_adjust";

    /**
     * 查询调整记录；组织、映射id为空时不按其过滤，所属期起止按相等过滤
     */
    public static DynamicObjectCollection queryAdjustCollection(String serialno, String orgId, String mappingid, String skssqq, String skssqz) {
        // Ids are optional here, and non-empty ones must be numeric strings.
        return AccountDetailAdjustServiceHelper.queryAdjustCollection(TOTF_WHSYDETAIL_ADJUST, serialno, orgId, mappingid, skssqq, skssqz);
    }

    /**
     * 台账下不是当前组织或不是当前映射id的调整金额合计
     */
    public static BigDecimal calcAdjustAmountWithoutOrg(String serialno, String orgId, String mappingid) {
        // Both ids are required numeric strings, because the delegate parses them without
        // checking.
        return AccountDetailAdjustServiceHelper.calcAdjustAmountWithoutOrg(TOTF_WHSYDETAIL_ADJUST, serialno, orgId, mappingid);
    }
}
