/*
 * Query and calculation helpers for other-taxes account records. hasAccount finds an existing
 * account bill for an organisation and period, and calcSumAmountByGroup totals the amount field
 * over records grouped by tax organ, mapping and rule. The two calculateAmounts methods fill
 * default declaration fields on a record. The methods share no state; TaxInfoServiceHelper passes
 * periods derived from cards into hasAccount.
 */
package kd.taxc.totf.business.declare;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;

public class TaxAccountService {

    // 判断所属组织当期是否有对应台账
    public static String hasAccount(Long orgid, Date startdate, Date enddate, String entity, String zszm, String zspm) {
        QFilter q1 = new QFilter("org", QCP.equals, orgid);
        QFilter q2 = new QFilter("startdate", QCP.equals, startdate);
        // enddate is normalised with getDayFirst, so callers may pass the raw period end; stored
        // records must hold the normalised value to match.
        QFilter q3 = new QFilter("enddate", QCP.equals, DateUtils.getDayFirst(enddate));
        // 契税、印花税新增税种项目
        if("totf_jsxzsyxsf_account".equals(entity) || "totf_otherincome_account".equals(entity)){
            // A null zszm or zspm becomes 0L, and a non-numeric string throws
            // NumberFormatException. Only these two entities get the extra item, sub-item and
            // autofetch filters; every other entity matches on org and period alone.
            QFilter q4 = new QFilter("zszm", QCP.equals, zszm == null ? 0L : Long.parseLong(zszm));
            QFilter q5 = new QFilter("zspm", QCP.equals, zspm == null ? 0L : Long.parseLong(zspm));
            QFilter sFilter = new QFilter("sourcedata", "=", "autofetch");
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(entity, "id,billno", new QFilter[]{q1, q2, q3, q4, q5, sFilter});
            // The billno of the matching record is returned, and null means no account exists for
            // that period.
            return dynamicObject == null ? null : dynamicObject.getString("billno");
        }else {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(entity, "id,billno", new QFilter[]{q1, q2, q3});
            return dynamicObject == null ? null : dynamicObject.getString("billno");
        }

    }

    // 按分组汇总金额
    public static BigDecimal calcSumAmountByGroup(List<DynamicObject> genericObjects) {
        BigDecimal total = BigDecimal.ZERO;
        // A null or empty list returns ZERO without grouping.
        if (EmptyCheckUtils.isEmpty(genericObjects)) {
            return total;
        }
        // Records are grouped by the key built in groupFunction; each group's amount field is
        // summed with BigDecimalUtil and the group sums are added into total.
        Map<String, List<DynamicObject>> groupedMap = genericObjects.stream().collect(Collectors.groupingBy(groupFunction()));
        for (Map.Entry<String, List<DynamicObject>> entry : groupedMap.entrySet()) {
            BigDecimal totalAmountByRule = BigDecimalUtil.sumDynamicObjectAmount(entry.getValue(), "amount");
            total = BigDecimalUtil.addObject(total, totalAmountByRule);
        }
        return total;
    }

    private static Function<DynamicObject, String> groupFunction() {
        return d -> String.format("%s_%s_%s", d.getString("taxorg"), d.getString("mappingid"), d.getString("ruleid"));
    }

    /**
     * taxableitem is passed through checkLength; the other fields get fixed defaults of rate 1 and
     * zero deductions.
     */
    public static void calculateAmounts(DynamicObject dynamicObject, BigDecimal taxableitem){
        // 计税依据
        dynamicObject.set("taxableitem", BigDecimalUtil.checkLength(taxableitem));
        // 扣除项目金额 (默认0)
        dynamicObject.set("deductitem", BigDecimal.ZERO);
        // 适用税率 (默认1)
        dynamicObject.set("taxrate", 1L);
        // 速算扣除数 (默认0)
        dynamicObject.set("taxdeduction", 0L);
        // 减免金额 (默认0)
        dynamicObject.set("deductionamount", BigDecimal.ZERO);
        // 经办人身份证件类型 (默认1)
        dynamicObject.set("jbrysfzjlx", "1");
    }
    
    public static void calculateAmountsForGhjf(DynamicObject dynamicObject, BigDecimal taxableitem){
    	BigDecimal ysx = BigDecimalUtil.checkLength(taxableitem);
        // 计税依据
        dynamicObject.set("taxableitem", ysx);
        // 扣除项目金额 (默认0)
        dynamicObject.set("deductitem", BigDecimal.ZERO);
        // 适用税率 (默认1)
        dynamicObject.set("taxrate", 1L);
        // 速算扣除数 (默认0)
        dynamicObject.set("taxdeduction", 0L);
        // 减免金额 (默认0)
        dynamicObject.set("deductionamount", BigDecimal.ZERO);
        // 速算扣除数 (默认0)
        dynamicObject.set("quickdeduction", BigDecimal.ZERO);
        // 征收比率 (为空取0)
        BigDecimal rate = Optional.ofNullable(dynamicObject.getBigDecimal("rate")).orElseGet(() -> BigDecimal.ZERO);
        // 经办人身份证件类型 (默认1)
        dynamicObject.set("jbrysfzjlx", "1");
        // bqybtse is (taxableitem − 0) × 1 × rate, using taxableitem as passed in and the record's
        // rate, or zero when it is missing. For example, 10000 at rate 0.02 gives 200, and a
        // missing rate gives 0.
        BigDecimal amount = taxableitem.subtract(BigDecimal.ZERO).multiply(new BigDecimal("1")).multiply(rate);
        // 本期应补(退)税费额
        dynamicObject.set("bqybtse", amount);
    }

}
