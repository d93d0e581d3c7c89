// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.tctb.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Accounting orgs whose tax the tax orgs take, from tctb_orgrelation (taxorg, accountorg, startdate, enddate;
 * an empty date is open).
 */
public class TaxOrgTakeRelationServiceHelper {

    public static List<Long> getOrgTakeRelation(List<Long> taxOrgIds, Date startDate, Date endDate) {
        QFilter start = new QFilter("startdate", "is null", null).or(new QFilter("startdate", "<=", endDate));
        QFilter end = new QFilter("enddate", "is null", null).or(new QFilter("enddate", ">=", startDate));
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("tctb_orgrelation", "accountorg",
                new QFilter[]{new QFilter("taxorg", "in", taxOrgIds), start, end})) {
            ids.add(row.getLong("accountorg"));
        }
        return ids;
    }
}
