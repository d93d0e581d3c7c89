// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Dates at day precision: every period bound is 00:00 of its day (getDayLast alone gives 23:59:59).
 * Periods (tax limits) are month, season, halfyear, year and count.
 */
public class DateUtils {
    public static final String YYYYMM_CHINESE = "yyyy年MM月";
    public static final String YYYYMMDD_CHINESE = "yyyy年MM月dd日";
    private static final String DEFAULT = "yyyy-MM-dd";
    private static final String[] LIMITS = {"month", "season", "halfyear", "year"};

    public static String format(Date date) {
        return format(date, DEFAULT);
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** Parses yyyy-MM-dd (text after the date, such as a time, is ignored); bad input throws. */
    public static Date stringToDate(String text) {
        return stringToDate(text, DEFAULT);
    }

    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setLenient(false);
        try {
            return f.parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date (" + pattern + "): " + text, e);
        }
    }

    public static Date stringToDate2(String text) {
        return stringToDate(text, DEFAULT);
    }

    public static Date stringToDate2(String text, String pattern) {
        return stringToDate(text, pattern);
    }

    public static Date trunc(Date date) {
        return date == null ? null : toDate(toLocal(date));
    }

    public static Date getDayFirst(Date date) {
        return trunc(date);
    }

    public static Date getDayLast(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(trunc(date));
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        return c.getTime();
    }

    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    public static int getYearOfDate(Date date) {
        return toLocal(date).getYear();
    }

    public static int getMonthOfDate(Date date) {
        return toLocal(date).getMonthValue();
    }

    public static int getDayOfDate(Date date) {
        return toLocal(date).getDayOfMonth();
    }

    /** Whole days from start to end (same day = 0). */
    public static long getDayDiff(Date start, Date end) {
        return ChronoUnit.DAYS.between(toLocal(start), toLocal(end));
    }

    /** Whole months from start to the day after end: Jan 1 - Jan 31 = 1, Jan 1 - Mar 31 = 3, Jan 1 - Jan 15 = 0. */
    public static int getMonthDiff(Date start, Date end) {
        return (int) ChronoUnit.MONTHS.between(toLocal(start), toLocal(end).plusDays(1));
    }

    /** The first day of each month from start's month to end's month, in the pattern. */
    public static List<String> getMonthBetween(Date start, Date end, String pattern) {
        List<String> out = new ArrayList<>();
        LocalDate last = toLocal(end).withDayOfMonth(1);
        for (LocalDate d = toLocal(start).withDayOfMonth(1); !d.isAfter(last); d = d.plusMonths(1)) {
            out.add(format(toDate(d), pattern));
        }
        return out;
    }

    public static Date getFirstDateOfMonth(Date date) {
        return bounds(date, 1)[0];
    }

    public static Date getLastDateOfMonth(Date date) {
        return bounds(date, 1)[1];
    }

    public static Date getLastDateOfMonth1(Date date) {
        return getLastDateOfMonth(date);
    }

    public static Date getLastDateOfMonth2(Date date) {
        return getLastDateOfMonth(date);
    }

    public static Date getFirstDateOfSeason(Date date) {
        return bounds(date, 3)[0];
    }

    public static Date getLastDateOfSeason(Date date) {
        return bounds(date, 3)[1];
    }

    public static Date getLastDateOfSeason2(Date date) {
        return getLastDateOfSeason(date);
    }

    public static Date getFirstDateOfHalfYear(Date date) {
        return bounds(date, 6)[0];
    }

    public static Date getLastDateOfHalfYear(Date date) {
        return bounds(date, 6)[1];
    }

    public static Date getLastDateOfHalfYear2(Date date) {
        return getLastDateOfHalfYear(date);
    }

    public static Date getFirstDateOfYear(Date date) {
        return bounds(date, 12)[0];
    }

    public static Date getLastDateOfYear(Date date) {
        return bounds(date, 12)[1];
    }

    /** date strictly inside start..end; a null bound is open. */
    public static boolean isEffectiveDate(Date date, Date start, Date end) {
        return date != null && (start == null || date.after(start)) && (end == null || date.before(end));
    }

    /** start <= date <= end; a null bound is open. */
    public static boolean isEffectiveDateContainsEqual(Date date, Date start, Date end) {
        return date != null && (start == null || !date.before(start)) && (end == null || !date.after(end));
    }

    /** true when start1..end1 and start2..end2 do NOT overlap; a null bound is open. */
    public static boolean checkTimeRepeat(Date start1, Date end1, Date start2, Date end2) {
        boolean overlap = (start1 == null || end2 == null || !start1.after(end2))
                && (start2 == null || end1 == null || !start2.after(end1));
        return !overlap;
    }

    /** true when start..end is exactly one calendar period of the tax limit; "count" takes any span. */
    public static boolean validDateRange(String taxLimit, Date start, Date end) {
        if (start == null || end == null || taxLimit == null) {
            return false;
        }
        if ("count".equals(taxLimit)) {
            return true;
        }
        Map<String, Date> period = getPeriodByTaxLimit(start, taxLimit);
        return !period.isEmpty() && period.get("startDate").equals(trunc(start)) && period.get("endDate").equals(trunc(end));
    }

    /** The tax limit whose calendar period start..end is, else "count". */
    public static String getTaxLimit(Date start, Date end) {
        for (String limit : LIMITS) {
            if (validDateRange(limit, start, end)) {
                return limit;
            }
        }
        return "count";
    }

    /** {startDate, endDate} of the period containing date; count gives that day; unknown gives an empty map. */
    public static Map<String, Date> getPeriodByTaxLimit(Date date, String taxLimit) {
        Map<String, Date> map = new HashMap<>();
        int months = months(taxLimit);
        if (date != null && (months > 0 || "count".equals(taxLimit))) {
            Date[] b = months > 0 ? bounds(date, months) : new Date[]{trunc(date), trunc(date)};
            map.put("startDate", b[0]);
            map.put("endDate", b[1]);
        }
        return map;
    }

    /** {startDate, endDate} of the period before the one containing date; count or unknown gives an empty map. */
    public static Map<String, Date> getPrePeriodByTaxLimit(Date date, String taxLimit) {
        int months = months(taxLimit);
        return months > 0 ? getPeriodByTaxLimit(addMonth(date, -months), taxLimit) : new HashMap<>();
    }

    /**
     * {skssqq, skssqz} of the period declared in date's month: the previous month; the previous season in
     * months 1, 4, 7, 10; the previous half-year in months 1, 7; the previous year in month 1. Else null.
     */
    public static Map<String, Date> getSkssqzMap(Date date, String taxLimit) {
        int months = months(taxLimit);
        if (date == null || months <= 0 || (getMonthOfDate(date) - 1) % months != 0) {
            return null;
        }
        Map<String, Date> pre = getPrePeriodByTaxLimit(date, taxLimit);
        Map<String, Date> map = new HashMap<>();
        map.put("skssqq", pre.get("startDate"));
        map.put("skssqz", pre.get("endDate"));
        return map;
    }

    /** getSkssqzMap for each tax limit that is declared in date's month, by tax limit. */
    public static Map<String, Map<String, Date>> getTaxLimitSkssqzMap(Date date) {
        Map<String, Map<String, Date>> map = new HashMap<>();
        for (String limit : LIMITS) {
            Map<String, Date> period = getSkssqzMap(date, limit);
            if (period != null) {
                map.put(limit, period);
            }
        }
        return map;
    }

    private static int months(String taxLimit) {
        for (int i = 0; i < LIMITS.length; i++) {
            if (LIMITS[i].equals(taxLimit)) {
                return new int[]{1, 3, 6, 12}[i];
            }
        }
        return 0;
    }

    /** First and last day of the block of the given months (1, 3, 6, 12) that holds date. */
    private static Date[] bounds(Date date, int months) {
        if (date == null) {
            return new Date[2];
        }
        LocalDate d = toLocal(date);
        LocalDate first = LocalDate.of(d.getYear(), (d.getMonthValue() - 1) / months * months + 1, 1);
        return new Date[]{toDate(first), toDate(first.plusMonths(months).minusDays(1))};
    }

    private static Date add(Date date, int field, int amount) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }

    private static LocalDate toLocal(Date date) {
        return new Date(date.getTime()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date toDate(LocalDate d) {
        return Date.from(d.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
