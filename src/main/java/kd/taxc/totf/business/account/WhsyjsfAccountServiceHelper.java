/*
 * Queries and checks whsyjsf tax-account records through the platform's QueryServiceHelper. Two
 * methods read the totf_whsyjsf_detail entity filtered by account serial number. One returns the
 * matching detail rows; the other sums, through WhsyjsfAccountHelper, the rows that do not match a
 * given org and mapping pair. A third reports whether a deduct item or an account already exists
 * for an org, tax office and period. The last turns a tax period code into truncated start and end
 * dates.
 */
package kd.taxc.totf.business.account;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.totf.business.engine.WhsyjsfAccountHelper;

public class WhsyjsfAccountServiceHelper {
    private static final String TOTF_TAXABLE_DEDUCT_ITEM = "totf_taxable_deduct_item";
    private static final String TOTF_WHSYJSF_ACCOUNT = "totf_whsyjsf_account";

    /**
     * Returns the detail rows for one serial number and period, optionally narrowed to one tax org
     * and mapping id. The selected fields include both amount and fetchamount, plus the source
     * table, amount field and filter condition behind each row.
     */
    public static DynamicObjectCollection queryAccountDetails(String serialno, String orgId, String mappingid, String skssqq, String skssqz) {
        String selectProperties="id,org,mappingtype,mappingid,taxorg,ruleid,taxaccountserialno,skssqq,skssqz,table,amountfield,datatype,datadirection,amount,fetchamount,filtercondition";
        //先从取数明细表查询出取数明细
        List<QFilter> filters = buildQFilterList(serialno, orgId, mappingid, skssqq, skssqz);
        DynamicObjectCollection query = QueryServiceHelper.query("totf_whsyjsf_detail", selectProperties, filters.toArray(new QFilter[0]));
        return query;
    }
    
    /**
     * The org and mapping filters are added only when their strings are non-empty, and then they
     * must parse as longs, or Long.parseLong throws NumberFormatException. Period start, period
     * end and serial number are always matched by equality, so skssqq and skssqz must be the exact
     * period bounds as DateUtils.stringToDate reads them.
     */
    private static List<QFilter> buildQFilterList(String serialno, String orgId, String mappingid, String skssqq, String skssqz) {
        List<QFilter> filters = new ArrayList<>();
        if (EmptyCheckUtils.isNotEmpty(orgId)) {
            QFilter orgFilter = new QFilter("taxorg", QCP.equals, Long.parseLong(orgId));
            filters.add(orgFilter);
        }
        
        if (EmptyCheckUtils.isNotEmpty(mappingid)) {
            QFilter mappingidFilter = new QFilter("mappingid", QCP.equals, Long.parseLong(mappingid));
            filters.add(mappingidFilter);
        }
        
        QFilter startFilter = new QFilter("skssqq", QCP.equals, DateUtils.stringToDate(skssqq));
        filters.add(startFilter);
        QFilter endFilter = new QFilter("skssqz", QCP.equals, DateUtils.stringToDate(skssqz));
        filters.add(endFilter);
        QFilter serialnoFilter = new QFilter("taxaccountserialno", QCP.equals, serialno);
        filters.add(serialnoFilter);
        return filters;
    }

    /**
     * Unlike the query above, orgId and mappingid are required here, since they are parsed with no
     * empty check. The OR filter keeps a row when either its taxorg or its mappingid differs, so
     * only rows that match both are left out. For example, with org 1 and mapping 7, rows (1, 8)
     * and (2, 7) are summed but (1, 7) is not. Period dates are not filtered, only the serial
     * number.
     */
    public static BigDecimal calcAccountDetailAmountsWithoutOrg(String serialno, String orgId, String mappingid) {
        List<QFilter> filters = new ArrayList<>();
        QFilter orgFilter = new QFilter("taxorg", QCP.not_equals, Long.parseLong(orgId)).or(new QFilter("mappingid", QCP.not_equals, Long.parseLong(mappingid)));
        filters.add(orgFilter);
        
        QFilter serialnoFilter = new QFilter("taxaccountserialno", QCP.equals, serialno);
        filters.add(serialnoFilter);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("totf_whsyjsf_detail", "taxorg,mappingid,ruleid,amount", filters.toArray(new QFilter[0]));
        // Only taxorg, mappingid, ruleid and amount are selected, so those are the only fields the
        // grouped sum receives.
        return WhsyjsfAccountHelper.calcSumAmountByGroup(dynamicObjects);
    }

    //存在应税扣除项或账簿则表示已存在，组织+税务机关+所属期起止相同
    public static boolean existWhsyjsfAccount(String orgId, Object taxoffice, Date startDate, Date endDate) {
        // orgId goes through Long.valueOf, so a null or non-numeric id throws
        // NumberFormatException before any query runs. taxoffice is passed to the filter exactly
        // as given.
        QFilter q1 = new QFilter("org", QCP.equals, Long.valueOf(orgId));
        QFilter q2 = new QFilter("startdate", QCP.equals, startDate);
        QFilter q3 = new QFilter("enddate", QCP.equals, endDate);
        QFilter q4 = new QFilter("taxoffice", QCP.equals, taxoffice);
        boolean deductItemExists = QueryServiceHelper.exists(TOTF_TAXABLE_DEDUCT_ITEM, new QFilter[] { q1,q2,q3,q4 });
        boolean accountExists = QueryServiceHelper.exists(TOTF_WHSYJSF_ACCOUNT, new QFilter[] { q1,q2,q3,q4 });
        if (!deductItemExists && !accountExists) {
            return false;
        }
        return true;
    }

    //按纳税期限计算所属期起止日期
    public static Map<String, Date> getDateMap(String taxperiod, Date currentStart) {
        Map<String, Date> map = new HashMap<>(16);
        Date start = new Date();
        Date end = new Date();
        // Switching on a null taxperiod throws NullPointerException. For any code other than the
        // four listed, start and end keep the Date objects created on entry, so the map then holds
        // the current time, truncated, as both bounds.
        switch (taxperiod) {
            case "month":
                start = DateUtils.getFirstDateOfMonth(currentStart);
                end = DateUtils.getLastDateOfMonth(currentStart);
                break;
            case "season":
                start = DateUtils.getFirstDateOfSeason(currentStart);
                end = DateUtils.getLastDateOfSeason(currentStart);
                break;
            case "halfyear":
                start = DateUtils.getFirstDateOfHalfYear(currentStart);
                end = DateUtils.getLastDateOfHalfYear(currentStart);
                break;
            case "year":
                start = DateUtils.getFirstDateOfYear(currentStart);
                end = DateUtils.getLastDateOfYear(currentStart);
                break;
            default:
                break;
        }
        // Both bounds go through DateUtils.trunc and are stored under startdate and enddate, the
        // same field names that existWhsyjsfAccount filters on.
        map.put("startdate", DateUtils.trunc(start));
        map.put("enddate", DateUtils.trunc(end));
        return map;
    }
}
