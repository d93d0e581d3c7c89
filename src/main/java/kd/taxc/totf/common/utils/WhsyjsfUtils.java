/*
 * Helpers for the cultural undertaking construction fee declaration. getTaxlimit reads the tax
 * period type from the organization's fee card entry that is in effect on the first day of the
 * month before the declaration date. getStartAndEndDate turns that period type and the declaration
 * date into the start and end of the period that falls due. Both work from the month before the
 * given date.
 */
package kd.taxc.totf.common.utils;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Stateless static helpers that share the map keys below.
 */
public class WhsyjsfUtils {
    private static final String STARTDATE = "startdate";
    private static final String ENDDATE = "enddate";

    /**
     * 按纳税期限计算申报月份应申报的所属期：申报月的上一个月为期末时，返回该月所在的月/季/半年/年。
     * 例：date 为 2024-04-01 时，month 为 2024-03-01~2024-03-31，season 为 2024-01-01~2024-03-31，
     * halfyear、year 在该月不到期，返回空map。count（按次）返回 date 当天。
     * 期限未知或不到期时返回空map，不返回null。
     */
    public static Map<String, Date> getStartAndEndDate(Date date, String taxperiod) {
        Map<String, Date> map = new HashMap<>(4);
        if (date == null || taxperiod == null) {
            return map;
        }
        // Moves to the first day of the previous month, crossing the year boundary when needed.
        // For example, 2024-01-10 gives 2023-12-01, month 12, so "year" yields 2023-01-01 to
        // 2023-12-31.
        Date preMonth = DateUtils.addMonth(DateUtils.getFirstDateOfMonth(date), -1);
        int month = DateUtils.getMonthOfDate(preMonth);
        Date start = null;
        Date end = null;
        switch (taxperiod) {
            case "month":
                start = DateUtils.getFirstDateOfMonth(preMonth);
                end = DateUtils.getLastDateOfMonth(preMonth);
                break;
            case "season":
                // A season falls due only when the previous month is 3, 6, 9 or 12.
                if (month % 3 == 0) {
                    start = DateUtils.getFirstDateOfSeason(preMonth);
                    end = DateUtils.getLastDateOfSeason(preMonth);
                }
                break;
            case "halfyear":
                // A half year falls due only when the previous month is 6 or 12.
                if (month % 6 == 0) {
                    start = DateUtils.getFirstDateOfHalfYear(preMonth);
                    end = DateUtils.getLastDateOfHalfYear(preMonth);
                }
                break;
            case "year":
                if (month == 12) {
                    start = DateUtils.getFirstDateOfYear(preMonth);
                    end = DateUtils.getLastDateOfYear(preMonth);
                }
                break;
            case "count":
                // Per-occurrence declaration uses the given date itself, with no shift to the
                // previous month.
                start = date;
                end = date;
                break;
            // An unknown period type leaves start null, so an empty map is returned.
            default:
                break;
        }
        if (start != null && end != null) {
            // 去掉时分秒，便于与台账、申报表的所属期按相等匹配
            map.put(STARTDATE, DateUtils.trunc(start));
            map.put(ENDDATE, DateUtils.trunc(end));
        }
        return map;
    }

    /**
     * 获取文化事业建设费的纳税期限：取申报日期上一个月1日有效的文化事业建设费税种卡片行的纳税期限，无则返回null
     */
    public static String getTaxlimit(Long orgId, Date date) {
        if (orgId == null || date == null) {
            return null;
        }
        // Effectiveness is tested on the first day of the previous month. For example, a
        // declaration date of 2024-04-20 tests 2024-03-01.
        Date preMonth = DateUtils.trunc(DateUtils.addMonth(DateUtils.getFirstDateOfMonth(date), -1));
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainQtsfByOrgId(Collections.singletonList(orgId));
        // A failed lookup or a missing subject returns null, just as when no matching entry
        // exists.
        if (!result.isSuccess() || EmptyCheckUtils.isEmpty(result.getData())) {
            return null;
        }
        // Keeps entries whose collection rate is the fee's item, where effectivestart is on or
        // before preMonth and effectiveend is null or on or after it. The period type of the first
        // such entry is returned.
        return result.getData().get(0).getDynamicObjectCollection("qtsfentity").stream()
                .filter(s -> ZspmConstant.ID_WHSYJSF_ZPSM.equals(s.getLong("collectrate.id")))
                .filter(s -> s.getDate("effectivestart") != null && preMonth.compareTo(DateUtils.trunc(s.getDate("effectivestart"))) >= 0)
                .filter(s -> s.getDate("effectiveend") == null || preMonth.compareTo(s.getDate("effectiveend")) <= 0)
                .map(s -> s.getString("taxperiod"))
                .findFirst().orElse(null);
    }
}
