/*
 * Queries the general declaration form entity totf_tysb_declare_main. It answers whether a
 * collection item has already been declared for an organization, tax authority and period, or for
 * the equally long period just before it. It also lists the form ids declared within a month and
 * reduces declaration detail rows to their earliest start and latest end. The shared zspmFilters
 * matches org and taxauthority on the header, and matches start, end and collection item name
 * exactly on the entry rows.
 */
package kd.taxc.totf.business.declare.tysb;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 通用申报表（totf_tysb_declare_main）查询
 */
public class TysbServiceHelper {
    private static final String TOTF_TYSB_DECLARE_MAIN = "totf_tysb_declare_main";
    /**
     * Declaration detail maps key their period dates by these qualified field names, not by plain
     * startdate and enddate.
     */
    private static final String STARTDATE = "totf_sjfzsf_dtb#startdate";
    private static final String ENDDATE = "totf_sjfzsf_dtb#enddate";

    /**
     * 组织、税务机关在该所属期内是否已申报该征收品目（任一通用申报表类型）
     */
    public static boolean zspmExists(long orgId, Long taxoffice, Date startdate, Date enddate, String zspmName) {
        // No type filter is applied, so a form of any template type counts.
        return QueryServiceHelper.exists(TOTF_TYSB_DECLARE_MAIN, zspmFilters(orgId, taxoffice, startdate, enddate, zspmName));
    }

    /**
     * 上一个同长度所属期是否已在该申报表类型下申报该征收品目。
     * 例：所属期 2023-04-01~2023-06-30 的上期为 2023-01-01~2023-03-31。
     */
    public static boolean queryPrePeriodExists(String templateType, long orgId, Long taxoffice, Date startdate, Date enddate, String zspmName) {
        // Counts the months in the period inclusively. For example, 2023-04-01 to 2023-06-30 gives
        // 0*12+6-4+1 = 3, and 2023-11-01 to 2024-01-31 gives 12+1-11+1 = 3.
        int months = (DateUtils.getYearOfDate(enddate) - DateUtils.getYearOfDate(startdate)) * 12
                + DateUtils.getMonthOfDate(enddate) - DateUtils.getMonthOfDate(startdate) + 1;
        // Steps back that many months from the start: 2023-04-01 minus 3 months begins at
        // 2023-01-01, and the month before the start ends at 2023-03-31. Truncating the time lets
        // the exact-equality filters match the stored dates.
        Date preStart = DateUtils.trunc(DateUtils.getFirstDateOfMonth(DateUtils.addMonth(startdate, -months)));
        Date preEnd = DateUtils.trunc(DateUtils.getLastDateOfMonth(DateUtils.addMonth(startdate, -1)));
        QFilter[] filters = zspmFilters(orgId, taxoffice, preStart, preEnd, zspmName);
        QFilter typeFilter = new QFilter("type", QCP.equals, templateType);
        // Arrays have a fixed size, so the shared filters are copied into an array one slot longer
        // and the type filter is placed last.
        QFilter[] all = new QFilter[filters.length + 1];
        System.arraycopy(filters, 0, all, 0, filters.length);
        all[filters.length] = typeFilter;
        return QueryServiceHelper.exists(TOTF_TYSB_DECLARE_MAIN, all);
    }

    private static QFilter[] zspmFilters(long orgId, Long taxoffice, Date startdate, Date enddate, String zspmName) {
        return new QFilter[]{
                new QFilter("org", QCP.equals, orgId),
                new QFilter("taxauthority", QCP.equals, taxoffice),
                new QFilter("entryentity.startdate", QCP.equals, startdate),
                new QFilter("entryentity.enddate", QCP.equals, enddate),
                new QFilter("entryentity.zspm", QCP.equals, zspmName)};
    }

    /**
     * 申报月份（申报日期所在月）内该组织、税务机关、申报表类型已有的申报表id
     */
    public static List<Long> querySbbIds(Long orgId, Long taxofficeId, Date declaredate, String templateType) {
        QFilter filter = new QFilter("org", QCP.equals, orgId)
                .and(new QFilter("taxauthority", QCP.equals, taxofficeId))
                .and(new QFilter("type", QCP.equals, templateType));
        if (declaredate != null) {
            // Limits results to the declaration month, from its first day inclusive to the next
            // month's first day exclusive. For example, a declaration on 2024-04-15 covers
            // 2024-04-01 up to, but not including, 2024-05-01. When declaredate is null, forms of
            // every date are returned.
            Date first = DateUtils.trunc(DateUtils.getFirstDateOfMonth(declaredate));
            filter.and(new QFilter("declaredate", QCP.large_equals, first))
                    .and(new QFilter("declaredate", QCP.less_than, DateUtils.addMonth(first, 1)));
        }
        // The ids come sorted by id descending, and distinct keeps the first occurrence, so the
        // list stays newest first without repeats.
        DynamicObjectCollection sbbs = QueryServiceHelper.query(TOTF_TYSB_DECLARE_MAIN, "id", new QFilter[]{filter}, "id desc");
        return sbbs.stream().map(s -> s.getLong("id")).distinct().collect(Collectors.toList());
    }

    /**
     * 申报明细行的最早所属期起与最晚所属期止，键为 skssqq/skssqz，无值时为null
     */
    public static Map<String, Date> getSkssqMap(List<Map<String, Object>> maps) {
        Date skssqq = null;
        Date skssqz = null;
        if (maps != null) {
            for (Map<String, Object> map : maps) {
                Date start = toDate(map.get(STARTDATE));
                Date end = toDate(map.get(ENDDATE));
                // Rows with missing dates are skipped. For example, rows spanning 01-01 to 03-31
                // and 04-01 to 06-30 give skssqq 01-01 and skssqz 06-30.
                if (start != null && (skssqq == null || start.before(skssqq))) {
                    skssqq = start;
                }
                if (end != null && (skssqz == null || end.after(skssqz))) {
                    skssqz = end;
                }
            }
        }
        // Both keys are always present. A null or empty list, or rows with no dates at all, leaves
        // both values null.
        Map<String, Date> result = new HashMap<>(4);
        result.put("skssqq", skssqq);
        result.put("skssqz", skssqz);
        return result;
    }

    /**
     * Accepts either a Date or its text form. Null and blank text become null, and any other text
     * is parsed by DateUtils.stringToDate.
     */
    private static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        return value == null || StringUtil.isBlank(value.toString()) ? null : DateUtils.stringToDate(value.toString());
    }
}
