// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.db.table.tctb;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** Reads declarations: tcvat_nsrxx {id, billno, org, type, skssqq, skssqz, declaredate, taxauthority} and the multi-table main tables. */
public class YbnsrService {
    private static final String NSRXX = "tcvat_nsrxx";
    private static final String NSRXX_FIELDS = "id,billno,org,type,skssqq,skssqz,declaredate,taxauthority";

    /** The declaration of an org, template type and period (dates as yyyy-MM-dd), or null. */
    public static DynamicObject queryYbnsr(String orgId, String type, String skssqq, String skssqz, QFilter filter) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", Long.parseLong(orgId)));
        filters.add(new QFilter("type", "=", type));
        filters.add(new QFilter("skssqq", "=", DateUtils.stringToDate(skssqq)));
        filters.add(new QFilter("skssqz", "=", DateUtils.stringToDate(skssqz)));
        if (filter != null) {
            filters.add(filter);
        }
        return QueryServiceHelper.queryOne(NSRXX, NSRXX_FIELDS, filters.toArray(new QFilter[0]));
    }

    /** The declaration with this id, or null. */
    public static DynamicObject queryYbnsr(String sbbid) {
        if (sbbid == null || sbbid.trim().isEmpty()) {
            return null;
        }
        return QueryServiceHelper.queryOne(NSRXX, NSRXX_FIELDS, new QFilter[]{new QFilter("id", "=", Long.parseLong(sbbid))});
    }

    /** The declaration in a multi-table main table for an org, template type and period, or null. */
    public static DynamicObject queryMultiDeclareMain(String mainTable, long orgId, String type, String skssqq, String skssqz, QFilter filter) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("templatetype", "=", type));
        filters.add(new QFilter("skssqq", "=", DateUtils.stringToDate(skssqq)));
        filters.add(new QFilter("skssqz", "=", DateUtils.stringToDate(skssqz)));
        if (filter != null) {
            filters.add(filter);
        }
        return QueryServiceHelper.queryOne(mainTable, "id,billno", filters.toArray(new QFilter[0]));
    }
}
