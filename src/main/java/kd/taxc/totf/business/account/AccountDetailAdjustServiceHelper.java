/*
 * Reads adjustment records of one ledger, identified by its serial number, and sums adjustment
 * amounts from them. The public methods fix the entity to totf_accountdetail_adjust and hand off
 * to package-private overloads that take the entity name. WhsjjsfDetailAdjustServiceHelper reuses
 * those overloads against its own adjustment entity. Every filter passed to QueryServiceHelper is
 * an equality or inequality on a single field, and the filters in the array must all hold.
 */
package kd.taxc.totf.business.account;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;

/**
 * 水利建设基金台账明细调整（totf_accountdetail_adjust）
 */
public class AccountDetailAdjustServiceHelper {
    private static final String TOTF_ACCOUNTDETAIL_ADJUST = "totf_accountdetail_adjust";

    /**
     * 查询调整记录；组织、映射id为空时不按其过滤，所属期起止按相等过滤
     */
    public static DynamicObjectCollection queryAdjustCollection(String serialno, String orgId, String mappingid, String skssqq, String skssqz) {
        return queryAdjustCollection(TOTF_ACCOUNTDETAIL_ADJUST, serialno, orgId, mappingid, skssqq, skssqz);
    }

    /**
     * 台账下不是当前组织或不是当前映射id的调整金额合计
     */
    public static BigDecimal calcAdjustAmountWithoutOrg(String serialno, String orgId, String mappingid) {
        return calcAdjustAmountWithoutOrg(TOTF_ACCOUNTDETAIL_ADJUST, serialno, orgId, mappingid);
    }

    /**
     * orgId and mappingid are optional, but when present they must be numeric strings, because
     * Long.parseLong throws NumberFormatException otherwise. The two period bounds and serialno
     * are always added, so only rows whose stored start and end equal the parsed dates are
     * returned.
     */
    static DynamicObjectCollection queryAdjustCollection(String entityName, String serialno, String orgId, String mappingid, String skssqq, String skssqz) {
        List<QFilter> filters = new ArrayList<>();
        if (EmptyCheckUtils.isNotEmpty(orgId)) {
            filters.add(new QFilter("org", QCP.equals, Long.parseLong(orgId)));
        }
        if (EmptyCheckUtils.isNotEmpty(mappingid)) {
            filters.add(new QFilter("mappingid", QCP.equals, Long.parseLong(mappingid)));
        }
        filters.add(new QFilter("skssqq", QCP.equals, DateUtils.stringToDate(skssqq)));
        filters.add(new QFilter("skssqz", QCP.equals, DateUtils.stringToDate(skssqz)));
        filters.add(new QFilter("serialno", QCP.equals, serialno));
        return QueryServiceHelper.query(entityName, "id,serialno,org,mappingid,skssqq,skssqz,ruleid,adjustamount,totalamount", filters.toArray(new QFilter[0]));
    }

    /**
     * Both ids are parsed unconditionally here, so unlike the query method both must be non-empty
     * numeric strings. With org 1 and mapping 9, rows (1,8) and (2,9) are counted and row (1,9) is
     * excluded.
     */
    static BigDecimal calcAdjustAmountWithoutOrg(String entityName, String serialno, String orgId, String mappingid) {
        // 被调整组织不是当前组织或被调整映射id不是当前映射id
        QFilter orgFilter = new QFilter("org", QCP.not_equals, Long.parseLong(orgId)).or(new QFilter("mappingid", QCP.not_equals, Long.parseLong(mappingid)));
        QFilter serialnoFilter = new QFilter("serialno", QCP.equals, serialno);
        // The two filters in the array must both hold, so only rows under the given serial number
        // are summed.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityName, "adjustamount", new QFilter[]{orgFilter, serialnoFilter});
        return BigDecimalUtil.sumDynamicObjectAmount(dynamicObjects, "adjustamount");
    }
}
