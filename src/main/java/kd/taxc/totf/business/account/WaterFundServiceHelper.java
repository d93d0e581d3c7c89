/*
 * Reads the water conservancy fund ledger header (totf_water_fund) and its fetched detail rows
 * (totf_waterfund_detail). Detail rows belong to a ledger through taxaccountserialno, and their
 * organization is matched on taxorg. The total of details outside the current organization and
 * mapping is grouped and summed by WaterFundHelper.calcSumAmountByGroup. The header lookup matches
 * the period exactly and can optionally be narrowed by collection item, tax office and declaration
 * form.
 */
package kd.taxc.totf.business.account;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.totf.business.engine.WaterFundHelper;

/**
 * 水利建设基金台账及明细查询
 */
public class WaterFundServiceHelper {
    private static final String TOTF_WATER_FUND = "totf_water_fund";
    private static final String TOTF_WATERFUND_DETAIL = "totf_waterfund_detail";

    /**
     * 查询台账取数明细；组织、映射id为空时不按其过滤，所属期起止按相等过滤
     */
    public static DynamicObjectCollection queryWaterFundDetails(String serialno, String orgId, String mappingid, String skssqq, String skssqz) {
        // Selects every field a detail row carries, including its source table, amount field, data
        // type and direction, fetched and final amounts, and filter condition.
        String selectProperties = "id,org,mappingtype,mappingid,taxorg,ruleid,taxaccountserialno,skssqq,skssqz,table,amountfield,datatype,datadirection,amount,fetchamount,filtercondition";
        List<QFilter> filters = new ArrayList<>();
        // Detail rows are matched on taxorg, the fetching organization, rather than on org.
        // Non-empty ids must be numeric strings.
        if (EmptyCheckUtils.isNotEmpty(orgId)) {
            filters.add(new QFilter("taxorg", QCP.equals, Long.parseLong(orgId)));
        }
        if (EmptyCheckUtils.isNotEmpty(mappingid)) {
            filters.add(new QFilter("mappingid", QCP.equals, Long.parseLong(mappingid)));
        }
        filters.add(new QFilter("skssqq", QCP.equals, DateUtils.stringToDate(skssqq)));
        filters.add(new QFilter("skssqz", QCP.equals, DateUtils.stringToDate(skssqz)));
        filters.add(new QFilter("taxaccountserialno", QCP.equals, serialno));
        return QueryServiceHelper.query(TOTF_WATERFUND_DETAIL, selectProperties, filters.toArray(new QFilter[0]));
    }

    /**
     * 台账下不是当前组织或不是当前映射id的明细金额合计（按组织、映射、规则分组汇总）
     */
    public static BigDecimal calcWaterFundDetailAmountsWithoutOrg(String serialno, String orgId, String mappingid) {
        // Both ids are parsed unconditionally, so both must be non-empty numeric strings. A row is
        // kept if either its taxorg or its mappingid differs. For example, with taxorg 1 and
        // mapping 9, row (1,9) is the only combination left out.
        QFilter orgFilter = new QFilter("taxorg", QCP.not_equals, Long.parseLong(orgId)).or(new QFilter("mappingid", QCP.not_equals, Long.parseLong(mappingid)));
        QFilter serialnoFilter = new QFilter("taxaccountserialno", QCP.equals, serialno);
        // Only the four columns that the grouped sum works on are selected: taxorg, mappingid,
        // ruleid and amount.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(TOTF_WATERFUND_DETAIL, "taxorg,mappingid,ruleid,amount", new QFilter[]{orgFilter, serialnoFilter});
        return WaterFundHelper.calcSumAmountByGroup(dynamicObjects);
    }

    /**
     * 查询所属期内的水利建设基金台账，不存在时返回null。
     * sbbid 为空时不按申报表过滤，否则取未申报（0）或属于该申报表的台账。
     */
    public static DynamicObject querySljjAccount(String orgId, Date startdate, Date enddate, String zspmId, Long taxofficeId, Long sbbid) {
        List<QFilter> filters = new ArrayList<>();
        // orgId is required and must be a numeric string. The start and end dates must equal the
        // stored dates exactly.
        filters.add(new QFilter("org", QCP.equals, Long.parseLong(orgId)));
        filters.add(new QFilter("startdate", QCP.equals, startdate));
        filters.add(new QFilter("enddate", QCP.equals, enddate));
        if (EmptyCheckUtils.isNotEmpty(zspmId)) {
            filters.add(new QFilter("zspm", QCP.equals, Long.parseLong(zspmId)));
        }
        if (taxofficeId != null) {
            filters.add(new QFilter("taxoffice", QCP.equals, taxofficeId));
        }
        if (sbbid != null) {
            // An sbbid of 0 marks a ledger not yet bound to any form. The OR keeps unbound ledgers
            // together with those already bound to this form, so a ledger bound to another form is
            // not returned.
            filters.add(new QFilter("sbbid", QCP.equals, 0L).or(new QFilter("sbbid", QCP.equals, sbbid)));
        }
        return QueryServiceHelper.queryOne(TOTF_WATER_FUND, "id,billno,org,taxoffice,startdate,enddate,taxableitem,deductionamount,sbbid", filters.toArray(new QFilter[0]));
    }
}
