/*
 * Supports the culture construction fee ledger. It turns tax limit keys into localised names and
 * fills the amounts on a ledger record without any deduction. It also sums record amounts per
 * group of tax organisation, mapping id and rule id. When the organisation's zero-declaration
 * parameter is on, it refuses ledger generation and reports the reason on the given view.
 */
package kd.taxc.totf.business.engine;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;

/**
 * @Description：文化事业建设费台账帮助类
 */
public class WhsyjsfAccountHelper {

    /**
     * Keys match the tax limit values month, season, halfyear and year; getTaxLimitName returns
     * null for any other key.
     */
    private static final Map<String, String> TIME_TYPE_NAME = new HashMap<String, String>() {
        {
            put("month", ResManager.loadKDString("月","WhsyjsfAccountHelper_0",
                    "taxc-totf",new Object[0]));
            put("season", ResManager.loadKDString("季","WhsyjsfAccountHelper_1",
                    "taxc-totf",new Object[0]));
            put("halfyear", ResManager.loadKDString("半年","WhsyjsfAccountHelper_2",
                    "taxc-totf",new Object[0]));
            put("year", ResManager.loadKDString("年","WhsyjsfAccountHelper_3",
                    "taxc-totf",new Object[0]));
        }
    };
    public static final long ZSPM = 1527638834936912896L;

    public static String getTaxLimitName(String key) {
        String name = TIME_TYPE_NAME.get(key);
        return name;
    }


    /**
     * Payable is base times rate at scale 2, rounded half up; for example base 10000 at rate 0.03
     * gives 300.00. The deduction is always zero, so the balance due equals the payable amount.
     */
    public static void calculateAmounts(DynamicObject dynamicObject, BigDecimal taxableitem){
        // 计税依据
        dynamicObject.set("taxableitem", BigDecimalUtil.checkLength(taxableitem));
        // 本期应纳税额，统计结果=计税基础×税率 ，并四舍五入保留两位小数
        BigDecimal bqynfe = BigDecimalUtil.multiplyObject(taxableitem, dynamicObject.getBigDecimal("rate"), 2, 4);
        dynamicObject.set("amount", BigDecimalUtil.checkLength(bqynfe));
        // 减免税额
        BigDecimal deductionamount = BigDecimal.ZERO;
        // 不计算减免
        dynamicObject.set("taxdeduction", 0L);
        dynamicObject.set("deductionamount", deductionamount);
        // 本期应补（退）税额
        dynamicObject.set("bqybtse", BigDecimalUtil.checkLength(BigDecimalUtil.subtractObject(bqynfe, deductionamount)));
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
        // Same grouping key as WaterFundHelper: tax organisation, mapping id and rule id joined by
        // underscores.
        return d -> String.format("%s_%s_%s", d.getString("taxorg"),
                d.getString("mappingid"), d.getString("ruleid"));
    }

    /**
     * 检查零申报参数是否开启
     */
    public static boolean checkZeroDeclare(Long orgid, String orgName, IFormView view) {
        // Only a Boolean true blocks generation; null or any other value lets this return true.
        Object zerodeclare = SystemParamUtil.getAppParameter("totf","zerodeclare_whjssyf", orgid);
        if (Boolean.TRUE.equals(zerodeclare)) {
            // The organisation name fills the %s placeholder of the localised message.
            view.showErrorNotification(String.format(ResManager.loadKDString("“税务组织：%s”:“文化事业建设费”核定零申报参数已开启，不能生成台账。","WhsyjsfAccountHelper_4",
                    "taxc-totf",new Object[0]), orgName));
            return false;
        }
        return true;
    }

}
