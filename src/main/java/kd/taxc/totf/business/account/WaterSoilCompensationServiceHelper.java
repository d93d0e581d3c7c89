/*
 * Reads detail rows and adjustment rows of the soil and water conservation compensation fee for
 * one organization and period. Both queries build the ledger serial number with getSerialno from
 * the organization id, the collection item id and an optional sub-item id. The two queries
 * therefore always address the same ledger, and all four of their filters must hold.
 */
package kd.taxc.totf.business.account;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 水土保持补偿费台账明细及调整查询。
 * 明细的台账流水号与水土保持补偿费引擎一致：组织id + 征收品目id [+ 征收子目id]。
 */
public class WaterSoilCompensationServiceHelper {
    private static final String TOTF_STBCBCF_DETAIL = "totf_stbcbcf_detail";
    private static final String TOTF_ADJUST_DETAIL = "totf_adjust_detail";

    /**
     * 查询所属期内的调整记录
     */
    public static DynamicObjectCollection queryAdjustCollection(String orgId, String startdate, String enddate, Long zspm, Long zszm) {
        // orgId must be a numeric string. Adjustment rows are matched on org and on serialno.
        QFilter[] filters = new QFilter[]{new QFilter("org", QCP.equals, Long.parseLong(orgId)),
                new QFilter("skssqq", QCP.equals, DateUtils.stringToDate(startdate)),
                new QFilter("skssqz", QCP.equals, DateUtils.stringToDate(enddate)),
                new QFilter("serialno", QCP.equals, getSerialno(orgId, zspm, zszm))};
        return QueryServiceHelper.query(TOTF_ADJUST_DETAIL, "id,serialno,org,skssqq,skssqz,ruleid,adjustamount,totalamount", filters);
    }

    /**
     * 查询所属期内的取数明细
     */
    public static DynamicObjectCollection queryWaterSoilCompensationDetails(String orgId, String startdate, String enddate, Long zspm, Long zszm) {
        // Unlike the water fund detail query, this one filters on org rather than taxorg, and
        // every filter is mandatory.
        QFilter[] filters = new QFilter[]{new QFilter("org", QCP.equals, Long.parseLong(orgId)),
                new QFilter("skssqq", QCP.equals, DateUtils.stringToDate(startdate)),
                new QFilter("skssqz", QCP.equals, DateUtils.stringToDate(enddate)),
                new QFilter("taxaccountserialno", QCP.equals, getSerialno(orgId, zspm, zszm))};
        return QueryServiceHelper.query(TOTF_STBCBCF_DETAIL, "id,org,mappingtype,mappingid,taxorg,ruleid,taxaccountserialno,skssqq,skssqz,table,amountfield,datatype,datadirection,amount,fetchamount,filtercondition", filters);
    }

    /**
     * The ids are joined with no separator. For example, orgId "100", zspm 25 and zszm 3 give
     * "100253", and with zszm null the result is "10025".
     */
    private static String getSerialno(String orgId, Long zspm, Long zszm) {
        String serialno = orgId + zspm;
        return zszm != null ? serialno + zszm : serialno;
    }
}
