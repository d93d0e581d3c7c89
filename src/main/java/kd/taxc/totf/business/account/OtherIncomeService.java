/*
 * Finds ledger records of a given entity by org, tax office and collection item, works out the
 * start and end dates of a declaration period, and reads the "qtsf" rows of an org's tax main-data
 * card. The card lookups form a chain: each getCardRow calls a getCardRows overload. The dated
 * getCardRows overload calls the undated one, which fetches the card, checks that the qtsf
 * category is enabled, keeps the rows for the wanted collection items and sorts them newest-first.
 * The dated overload then keeps only rows whose effective range covers the period, using
 * isContainAll. Every method is static and no state is shared between calls.
 */
package kd.taxc.totf.business.account;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class OtherIncomeService {
    /**
     * Ledger entity names. Only the first two get the extra zszm condition in the dated
     * queryExistsAccount overload.
     */
    public static final String TOTF_OTHERINCOME_ACCOUNT = "totf_otherincome_account";
    public static final String TOTF_JSXZSYXSF_ACCOUNT = "totf_jsxzsyxsf_account";
    public static final String TOTF_WATER_FUND = "totf_water_fund";


    /**
     * 台账启用日期
     */
    public static final String STARTDATE = "startdate";
    /**
     * 台账停用日期
     */
    public static final String ENDDATE = "enddate";
    /**
     * 下一个所得期间
     */
    public static final String NEXT = "next";
    /**
     * 上一个所得期间
     */
    public static final String LAST = "last";
    /**
     * 当前所得期间
     */
    public static final String NOW = "now";

    /**
     * 根据纳税人id,主管税务机关id,征收品目id,查询台账信息是否存在
     *
     * @param entityName
     * @param orgId
     * @param taxofficeId
     * @param zspmId
     * @return
     */
    public static Optional<DynamicObject> queryExistsAccount(String entityName, Long orgId, Long taxofficeId, Long zspmId) {
        QFilter q1 = new QFilter("org", "=", orgId);
        QFilter q2 = new QFilter("taxoffice", "=", taxofficeId);
        QFilter q3 = new QFilter("zspm", "=", zspmId);
        // Rows are sorted by startdate descending, so the first row is the ledger that starts
        // latest. An empty result gives Optional.empty.
        DynamicObjectCollection query = QueryServiceHelper.query(entityName, "id,startdate,enddate", new QFilter[]{q1, q2, q3}, "startdate desc");
        return CollectionUtils.isEmpty(query) ? Optional.empty() : Optional.ofNullable(query.get(0));
    }

    /**
     * 根据纳税人id,主管税务机关id,征收品目id,起始日期,结束日期,查询台账信息是否存在
     *
     * @param orgId
     * @param taxofficeId
     * @param zspmId
     * @param zszmId
     * @param start
     * @param end
     * @return
     */
    public static Optional<DynamicObject> queryExistsAccount(String entityName, Long orgId, Long taxofficeId, Long zspmId
            , Long zszmId, Date start, Date end) {
        QFilter q1 = new QFilter("org", "=", orgId);
        QFilter q2 = new QFilter("taxoffice", "=", taxofficeId);
        QFilter q3 = new QFilter("zspm", "=", zspmId);
        // For other entities, such as the water fund ledger, zszmId is ignored and no sub-item
        // condition is added.
        if (TOTF_JSXZSYXSF_ACCOUNT.equals(entityName) || TOTF_OTHERINCOME_ACCOUNT.equals(entityName)) {
            QFilter q6 = new QFilter("zszm", "=", zszmId);
            q3.and(q6);
        }
        // Together with the next filter this is an overlap test: a ledger matches when it starts
        // on or before the period end and ends on or after the period start. For example, a ledger
        // for the whole first quarter matches a March period.
        QFilter q4 = new QFilter(STARTDATE, "<=", end);
        QFilter q5 = new QFilter(ENDDATE, ">=", start);
        // queryOne yields a single record and no sort order is given, so when several ledgers
        // overlap the period, the code does not decide which one comes back.
        return Optional.ofNullable(QueryServiceHelper.queryOne(entityName, "id,billno," + STARTDATE + "," + ENDDATE, new QFilter[]{q1, q2, q3, q4, q5}));
    }

    /**
     * 根据纳税人id获取一般台账
     *
     * @param orgIds
     * @return
     */
    public static DynamicObjectCollection queryExistsGeneralAccountByOrgIds(List<Long> orgIds) {
        QFilter q1 = new QFilter("org", "in", orgIds);
        return QueryServiceHelper.query("totf_general_account", "id,org,taxoffice,taxtype,zspm,zszm,startdate,enddate", new QFilter[]{q1});
    }

    /**
     * 根据申报期间和期间类型,获取开始结束时间
     *
     * @param taxperiod
     * @return
     */
    public static Map<String, Date> getStartOrEndByType(String taxperiod, String type, Date currentStart) {
        Map<String, Date> map = new HashMap<>(16);
        Date start = new Date();
        Date end = new Date();
        Date now = new Date();
        // Only NEXT is anchored on the caller's currentStart; LAST and NOW are anchored on today,
        // and currentStart is then ignored.
        Date init = NEXT.equals(type) ? currentStart : now;
        // Any type other than NEXT or NOW gets step -1, so it behaves like LAST.
        int step = NEXT.equals(type) ? 1 : -1;
        if (NOW.equals(type)) {
            step = 0;
        }

        // The anchor is shifted by step times the period length in months and then snapped to that
        // period's bounds. Example: season with NEXT and a currentStart inside the second quarter
        // moves 3 months into the third quarter and returns its first and last day. An unknown
        // taxperiod leaves both dates at the current time.
        switch (taxperiod) {
            case "month":
                start = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(init, step * 1));
                end = DateUtils.getLastDateOfMonth(DateUtils.addMonth(init, step * 1));
                break;
            case "season":
                start = DateUtils.getFirstDateOfSeason(DateUtils.addMonth(init, step * 3));
                end = DateUtils.getLastDateOfSeason(DateUtils.addMonth(init, step * 3));
                break;
            case "halfyear":
                start = DateUtils.getFirstDateOfHalfYear(DateUtils.addMonth(init, step * 6));
                end = DateUtils.getLastDateOfHalfYear(DateUtils.addMonth(init, step * 6));
                break;
            case "year":
                start = DateUtils.getFirstDateOfYear(DateUtils.addMonth(init, step * 12));
                end = DateUtils.getLastDateOfYear(DateUtils.addMonth(init, step * 12));
                break;
            // Per-time ("count") and one-off ("single") periods both collapse to today for start
            // and end, whatever the type.
            case "count":
                start = now;
                end = now;
                break;
            case "single":
                start = now;
                end = now;
            default:
                break;
        }
        // Both dates are truncated with DateUtils.trunc before they are returned under the
        // STARTDATE and ENDDATE keys.
        map.put(STARTDATE, DateUtils.trunc(start));
        map.put(ENDDATE, DateUtils.trunc(end));
        return map;

    }

    /**
     * 根据组织id判断卡片中是否启用其他收费
     *
     * @return true: 卡片已启用其他收费
     * false: 卡片未启用其他收费
     */
    public static boolean isEnableCard(Long orgId) {
        // Only the first main-data record returned for the org is looked at. A failed or empty
        // result gives false.
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainQtsfByOrgId(Collections.singletonList(orgId));
        if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            DynamicObject taxMain = result.getData().get(0);
            DynamicObjectCollection categoryentryentity = taxMain.getDynamicObjectCollection("categoryentryentity");
            // The card counts as enabled when any qtsf category row has enable equal to "1".
            return categoryentryentity.stream()
                    .filter(s -> "qtsf".equals(s.getString("taxtype")))
                    .anyMatch(s -> "1".equals(s.getString("enable")));
        }
        return false;
    }

    /**
     * 根据组织和征收品目id,获取对应的卡片内容
     *
     * @param orgId
     * @param zspmIds
     * @return
     */
    public static DynamicObjectCollection getCardRows(Long orgId, List<Long> zspmIds) {
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainQtsfByOrgId(Collections.singletonList(orgId));
        if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            DynamicObject taxMain = result.getData().get(0);
            DynamicObjectCollection categoryentryentity = taxMain.getDynamicObjectCollection("categoryentryentity");
            Optional<DynamicObject> enableCardOpt = categoryentryentity.stream()
                    .filter(s -> "qtsf".equals(s.getString("taxtype")))
                    .filter(s -> "1".equals(s.getString("enable")))
                    .findFirst();
            //未启用其他收费
            if (!enableCardOpt.isPresent()) {
                // An empty collection is returned instead of null, so callers can test emptiness
                // directly.
                return new DynamicObjectCollection();
            }
            DynamicObjectCollection qtsfentity = taxMain.getDynamicObjectCollection("qtsfentity");
            // Card rows are matched to the requested collection items through their collectrate
            // reference id.
            DynamicObjectCollection collect = qtsfentity.stream()
                    .filter(s -> zspmIds.contains(s.getLong("collectrate.id")))
                    //按生效起始日倒序
                    .sorted((a, b) -> -a.getDate("effectivestart").compareTo(b.getDate("effectivestart")))
                    .collect(Collectors.toCollection(DynamicObjectCollection::new));
            return collect;
        }
        return new DynamicObjectCollection();
    }

    /**
     * 根据组织,征收品目,申报期间开始,申报期间结束,获取卡片中对应的行信息
     *
     * @param orgId
     * @param zspmId
     * @param start
     * @param end
     * @return
     */
    public static Optional<DynamicObject> getCardRow(Long orgId, Long zspmId, Date start, Date end) {
        // The dated filter keeps the newest-first order, so the first row is the covering row with
        // the latest effective start.
        DynamicObjectCollection cardRows = getCardRows(orgId, Lists.newArrayList(zspmId), start, end);
        return CollectionUtils.isEmpty(cardRows) ? Optional.empty() : Optional.ofNullable(cardRows.get(0));
    }

    /**
     * 根据组织,征收品目,获取卡片中对应的行信息
     *
     * @param orgId
     * @param zspmId
     * @return
     */
    public static Optional<DynamicObject> getCardRow(Long orgId, Long zspmId) {
        DynamicObjectCollection cardRows = getCardRows(orgId, Lists.newArrayList(zspmId));
        return CollectionUtils.isEmpty(cardRows) ? Optional.empty() : Optional.ofNullable(cardRows.get(0));
    }

    /**
     * 根据组织,征收品目,征收子目,申报期间开始,申报期间结束,获取卡片中对应的行信息
     *
     * @param orgId
     * @param zszmId
     * @param start
     * @param end
     * @return
     */
    public static Optional<DynamicObject> getCardRow(Long orgId, Long zspmId, long zszmId, Date start, Date end) {
        DynamicObjectCollection cardRows = getCardRows(orgId, Lists.newArrayList(zspmId), start, end);
        if (CollectionUtils.isEmpty(cardRows)) {
            return Optional.empty();
        }
        // Among the rows that cover the period, the first one whose collectitem id equals zszmId
        // is chosen.
        return cardRows.stream().filter(s -> zszmId == s.getLong("collectitem.id")).findFirst();
    }


    /**
     * 根据组织,征收品目id,获取卡片中对应的行信息
     *
     * @param orgId
     * @param zspmIds
     * @param start
     * @param end
     * @return
     */
    public static DynamicObjectCollection getCardRows(Long orgId, List<Long> zspmIds, Date start, Date end) {
        DynamicObjectCollection cardRows = getCardRows(orgId, zspmIds);
        return cardRows.stream()
                .filter(s -> {
                    Date effectivestart = s.getDate("effectivestart");
                    Date effectiveend = s.getDate("effectiveend");
                    return isContainAll(effectivestart, effectiveend, start, end);
                })
                .collect(Collectors.toCollection(DynamicObjectCollection::new));
    }

    /**
     * 判断卡片中生效日期是否包含申报期间开始结束
     *
     * @param startDate      生效开始日期
     * @param endDate        生效结束日期
     * @param inputStartDate 申报期间开始
     * @param inputEndDate   申报期间结束
     * @return
     */
    public static boolean isContainAll(Date startDate, Date endDate, Date inputStartDate, Date inputEndDate) {
        //申报开始日期不能为空
        if (inputStartDate == null) {
            return false;
        }
        //申报结束日期为空时,只需生效开始日期不晚于申报开始日期
        if (inputEndDate == null) {
            // Example: a row effective from the first of a month with no end date matches any
            // period that starts on or after that day.
            return !startDate.after(inputStartDate);
        }
        //生效开始日期不晚于申报开始日期,且生效结束日期为空或不早于申报结束日期
        return !startDate.after(inputStartDate) && (endDate == null || !endDate.before(inputEndDate));
    }

}
