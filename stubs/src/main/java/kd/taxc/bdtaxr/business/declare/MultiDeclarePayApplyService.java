// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.business.declare;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;

/** Payments of multi-table declarations, reached by name ("MultiDeclarePayApplyService"). */
public class MultiDeclarePayApplyService {
    public static final String PAY_RECORD = "bdtaxr_pay_record";

    /** Records a manual payment {sbbid, paydate} for each given declaration, with the pay date saved on it. */
    public void manualPay(List<Long> sbbIds) {
        List<DynamicObject> records = new ArrayList<>();
        Set<String> mainTables = new LinkedHashSet<>();
        for (MultiTableEnum table : MultiTableEnum.values()) {
            mainTables.add(table.getDeclareMainTable());
        }
        for (String mainTable : mainTables) {
            for (DynamicObject declare : QueryServiceHelper.query(mainTable, "id,paydate",
                    new QFilter[]{new QFilter("id", "in", sbbIds)})) {
                DynamicObject record = BusinessDataServiceHelper.newDynamicObject(PAY_RECORD);
                record.set("sbbid", declare.getLong("id"));
                record.set("paydate", declare.getDate("paydate"));
                records.add(record);
            }
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }
}
