/*
 * Computes water conservancy fund amounts on a record and sums grouped records. calculateAmounts
 * writes the taxable base, the payable amount (base times rate), the deduction record and amount,
 * and the balance due, in that order. The deduction depends on the exemption threshold and the
 * record's existing deduction. When the record has no deduction, it also depends on the top-level
 * tax organisation of the record's tax office. calcSumAmountByGroup groups records by tax
 * organisation, mapping id and rule id and adds up each group's amount.
 */
package kd.taxc.totf.business.engine;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorgan.TaxcOrganDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;

/**
 * @Description 水利基金帮助类
 */

public class WaterFundHelper {

    private static final String GROUP_FORMAT = "%s_%s_%s";
    /**
     * Monthly exemption threshold; quarterly payers get three times it, 300000.
     */
    private static final BigDecimal EXEMPTION_THRESHOLD = new BigDecimal(100000);
    /**
     * Deduction record set when the base is below the threshold, giving full exemption.
     */
    private static final Long JM_ID = 1564586032085696512L;
    /**
     * Deduction record for the 10% reduction.
     */
    private static final Long JM6499042402_ID = 1981893390886886400L;
    /**
     * Compared with the top-level tax organisation of the record's tax office to decide the 10%
     * reduction.
     */
    private static final Long NINGXIA_TAXOFFICEID = 1010868748409687373L;

    /**
     * 计算计税依据、应纳费额、减免额及应补（退）费额；
     * 计税依据低于免征额度（按季缴纳时为三倍）时全额减免。
     */

    public static void calculateAmounts(DynamicObject dynamicObject, BigDecimal taxableitem){
        dynamicObject.set("taxableitem", BigDecimalUtil.checkLength(taxableitem));

        // Scale 2 with rounding mode 4 (HALF_UP); for example 123456.78 at rate 0.001 gives
        // 123.45678, stored as 123.46.
        BigDecimal bqynfe = BigDecimalUtil.multiplyObject(taxableitem, dynamicObject.getBigDecimal("rate"), 2, 4);
        dynamicObject.set("amount", BigDecimalUtil.checkLength(bqynfe));

        BigDecimal deductionamount = BigDecimal.ZERO;
        String payperiod = dynamicObject.getString("payperiod");
        BigDecimal multi = "season".equals(payperiod) ? new BigDecimal("3") : BigDecimal.ONE;
        if (dynamicObject.get("taxdeduction") != null) {
            // 计税依据低于免征额度，全额减免
            if (taxableitem.compareTo(EXEMPTION_THRESHOLD.multiply(multi))  < 0) {
                // Full exemption is recorded through taxdeduction_id here, whereas the branch for
                // records with no deduction sets taxdeduction.
                dynamicObject.set("taxdeduction_id", JM_ID);
                deductionamount = calcDeductionAmount(bqynfe, "1");
            }else {
                DynamicObject taxdeduction = dynamicObject.getDynamicObject("taxdeduction");
                String deductiontype = taxdeduction.getString("deductiontype");
                String taxdeductionId = taxdeduction.getString("id");
                if ("99129901".equals(taxdeduction.get("number"))) {
                    // This branch is reached only when the base is at or above the threshold, so
                    // this comparison is false and the deduction is cleared, leaving a zero
                    // deduction amount.
                    if (taxableitem.compareTo(EXEMPTION_THRESHOLD.multiply(multi))  < 0){
                        deductionamount = calcDeductionAmount(bqynfe, deductiontype);
                    }else{
                        dynamicObject.set("taxdeduction", null);
                    }
                } else if (!(String.valueOf(JM6499042402_ID).equals(taxdeductionId) || "3499032401".equals(taxdeduction.get("number")))) {
                    // Any deduction other than 99129901 and the 10% one (matched by id or by
                    // number 3499032401) uses its deductiontype through calcDeductionAmount.
                    deductionamount = calcDeductionAmount(bqynfe, deductiontype);
                } else {// 10%减免
                    // Ten percent of the amount set above, at scale 2; for example 200.00 gives
                    // 20.00.
                    deductionamount  = BigDecimalUtil.multiplyObject(dynamicObject.getBigDecimal("amount"), new BigDecimal("0.10"), 2);
                }
            }
        }else {
            // 计税依据低于免征额度，全额减免
            if (taxableitem.compareTo(EXEMPTION_THRESHOLD.multiply(multi))  < 0) {
                dynamicObject.set("taxdeduction", JM_ID);
                deductionamount = calcDeductionAmount(bqynfe, "1");
                // 否则宁夏地区按10%减免，其他地区不减免
            }else {
                long taxdeductionId = 0L;
                Object taxoffice = dynamicObject.get("taxoffice");
                long taxofficeId = 0;
                // taxoffice may be held as a DynamicObject or as a Long id; any other value leaves
                // the id at 0.
                if (taxoffice != null && taxoffice.getClass().isAssignableFrom(DynamicObject.class)) {
                     taxofficeId = ((DynamicObject) taxoffice).getLong("id");
                }else if (taxoffice != null && taxoffice.getClass().isAssignableFrom(Long.class)){
                    taxofficeId = (Long) taxoffice;
                }
                TaxResult<Long> result = TaxcOrganDataServiceHelper.getOneLevelTaxcOrganIdById(taxofficeId);
                // A failed or empty lookup, or any other organisation, gives no reduction, and
                // taxdeduction is then set to 0.
                if (result != null && result.isSuccess() && result.getData() != null && NINGXIA_TAXOFFICEID.equals(result.getData())) {
                    taxdeductionId = JM6499042402_ID;
                    deductionamount = BigDecimalUtil.multiplyObject(dynamicObject.getBigDecimal("amount"), new BigDecimal("0.10"), 2);
                }
                dynamicObject.set("taxdeduction", taxdeductionId);
            }
        }
        dynamicObject.set("deductionamount", deductionamount);
        // Balance due is payable minus deduction; for example 200.00 minus 20.00 gives 180.00.
        dynamicObject.set("bqybtse", BigDecimalUtil.checkLength(BigDecimalUtil.subtractObject(bqynfe, deductionamount)));
    }

    /**
     * Type 1 deducts the whole payable amount, type 2 deducts half at scale 2 (200.00 gives
     * 100.00), and any other type deducts nothing.
     */
    public static BigDecimal calcDeductionAmount(BigDecimal bqynfe, String deductiontype) {
        BigDecimal deductionamount = BigDecimal.ZERO;
        if ("1".equals(deductiontype)) {
            deductionamount =  bqynfe;
        }else if ("2".equals(deductiontype)){
            deductionamount = BigDecimalUtil.divideObject(bqynfe, new BigDecimal(2),2);
        }
        return deductionamount;
    }

    // 按规则统计金额
    public static BigDecimal calcSumAmountByGroup(List<DynamicObject> genericObjects) {
        BigDecimal total = BigDecimal.ZERO;
        // Null or empty input sums to zero.
        if (EmptyCheckUtils.isEmpty(genericObjects)) {
            return total;
        }
        Map<String, List<DynamicObject>> groupedMap = genericObjects.stream().collect(Collectors.groupingBy(groupFunction()));
        for (Map.Entry<String, List<DynamicObject>> entry : groupedMap.entrySet()) {
            //分组后对组内数据按照规则进行汇总
            BigDecimal totalAmountByRule = BigDecimalUtil.sumDynamicObjectAmount(entry.getValue(),"amount");
            //汇总结果再次累加得到最终合计的结果
            total = BigDecimalUtil.addObject(total,totalAmountByRule);
        }
        return total;
    }

    //政策和规则相同的为一组
    private static Function<DynamicObject, String> groupFunction() {
        // Records share a group only when tax organisation, mapping id and rule id all match.
        return d -> String.format(GROUP_FORMAT, d.getString("taxorg"),
                d.getString("mappingid"), d.getString("ruleid"));
    }

}
