/*
 * Saves five totf_stbcbcf_account ledgers in one operation and expects each row's error to match
 * the one rule it breaks: relief above base, deduction above its limit, the wrong collection item,
 * or a period shorter than the card's. The row that breaks none is still refused for the licence,
 * after the save has filled in its period and rate, and nothing is stored.
 */
package kd.taxc.totf.opplugin.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Operations;
import kd.bos.standin.Seed;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * The save of totf_stbcbcf_account runs WaterSoilAccountSaveOp's checks.
 */
public class WaterSoilAccountSaveTest {

    @BeforeEach
    public void seed() {
        Seed.reset();
        Seed.load("seed/watersoil-save.json");
    }

    /**
     * Builds an unsaved ledger for org 1001 with the fixed rate 0.0014, so that only item, period,
     * base, relief and deduction differ between rows; the amounts are passed as text to keep each
     * BigDecimal exact.
     */
    private static DynamicObject ledger(long zspm, String start, String end, String base, String relief, String quick) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("totf_stbcbcf_account");
        o.set("org", 1001L);
        o.set("zspm", zspm);
        o.set("startdate", DateUtils.stringToDate(start));
        o.set("enddate", DateUtils.stringToDate(end));
        o.set("yjfjs", new BigDecimal(base));
        o.set("yjfjsjme", new BigDecimal(relief));
        o.set("quickdeduction", new BigDecimal(quick));
        o.set("rate", new BigDecimal("0.0014"));
        return o;
    }

    @Test
    public void checksReliefQuickDeductionItemAndPeriodThenRefusesTheLicence() {
        // The deduction limit is (base − relief) × rate, so (10000 − 1000) × 0.0014 = 12.6: row 0
        // sits exactly on the limit and passes, row 2 is 0.01 over it, and row 1's relief of 20000
        // exceeds its base of 10000.
        DynamicObject good = ledger(ZspmConstant.ID_STBCBCF_ZPSM, "2024-01-01", "2024-03-31", "10000", "1000", "12.6");
        DynamicObject[] rows = {good,
                ledger(ZspmConstant.ID_STBCBCF_ZPSM, "2024-01-01", "2024-03-31", "10000", "20000", "0"),
                ledger(ZspmConstant.ID_STBCBCF_ZPSM, "2024-01-01", "2024-03-31", "10000", "1000", "12.61"),
                ledger(ZspmConstant.ID_DFSLJSJJ_ZPSM, "2024-01-01", "2024-03-31", "10000", "1000", "0"),
                ledger(ZspmConstant.ID_STBCBCF_ZPSM, "2024-01-01", "2024-01-31", "10000", "1000", "0")};

        OperationResult result = Operations.execute("totf_stbcbcf_account", "save", rows, null);

        // A TreeMap keyed by getDataEntityIndex, the row's place in the array, keeps the rows in
        // order and each row's messages in the order they were reported, so a whole list's
        // toString can be compared.
        Map<Integer, List<String>> errors = new TreeMap<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            errors.computeIfAbsent(info.getDataEntityIndex(), k -> new ArrayList<>()).add(info.getMessage());
        }
        String licence = "组织“水保一公司”许可尚未激活，请先进行许可激活。";
        // every check passes but the licence: the row takes the card's period and rate, and is still refused
        assertEquals("[" + licence + "]", errors.get(0).toString());
        // This is read from the object that was passed in, so it relies on the save writing the
        // period into the given rows; compareTo ignores scale, so 0.0014 and 0.00140 count as
        // equal.
        assertEquals("season", good.getString("taxperiod"));
        assertEquals(0, new BigDecimal("0.0014").compareTo(good.getBigDecimal("rate")));
        assertEquals("[“应缴费基数减除额”数值范围的规则为：0≤应缴费基数减除额≤应缴费基数。]", errors.get(1).toString());
        assertEquals("[“扣除数”数值范围的规则为：0≤扣除数≤（应缴费基数-应缴费基数减除额）*费率。]", errors.get(2).toString());
        assertEquals("[此征收项目不是水土保持补偿费。]", errors.get(3).toString());
        // after the licence refusal the period check still reports against the card's season
        assertEquals("[" + licence + ", 税（费）款所属期不符合纳税期限的要求，该申报项信息纳税期限为“季”。]", errors.get(4).toString());
        assertFalse(result.isSuccess());
        assertFalse(QueryServiceHelper.exists("totf_stbcbcf_account", new QFilter[0]));
    }
}
