/*
 * Sends eleven water fund import rows to WaterFundImportPlugin: one good row followed by ten that
 * each break one rule. The outcome is read from the ImportLogger's failures, keyed by row index.
 * The plugin fills rate, amounts, pay period and source into the good row's own JSON, so that
 * object is kept before the import runs. The import base then refuses the good row on the org's
 * licence, so the row list ends empty and nothing reaches totf_water_fund.
 */
package kd.taxc.totf.formplugin.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Seed;

/**
 * WaterFundImportPlugin checks each imported totf_water_fund row, computes the good ones, and the import base
 * then refuses the org's licence.
 */
public class WaterFundImportTest {

    @BeforeEach
    public void seed() {
        Seed.reset();
        Seed.load("seed/waterfund-import.json");
    }

    /**
     * Reference fields (org, tax office, zspm, deduction) are {"number": ...} objects, while item
     * and dates stay plain strings. A null deduction leaves the key out entirely rather than
     * storing null.
     */
    private static ImportBillData row(int index, String org, String office, String zspm, String item, String start, String end,
            String deduction) {
        JSONObject data = new JSONObject();
        data.put("org", ref(org));
        data.put("taxoffice", ref(office));
        data.put("zspm", ref(zspm));
        data.put("taxableitem", item);
        data.put("startdate", start);
        data.put("enddate", end);
        if (deduction != null) {
            data.put("taxdeduction", ref(deduction));
        }
        return new ImportBillData("totf_water_fund", index, data);
    }

    private static JSONObject ref(String number) {
        JSONObject ref = new JSONObject();
        ref.put("number", number);
        return ref;
    }

    @Test
    public void dropsBadRowsComputesGoodOnesAndThenRefusesTheLicence() {
        List<ImportBillData> rows = new ArrayList<>();
        rows.add(row(1, "WF01", "TO01", "0089", "120000", "2024-01-01", "2024-01-31", "3499032401"));
        // Each later row changes row 1 in one way, and its index is the failure key asserted
        // below: 2 an unapproved org, 3 an unknown office, 4 a disabled office, 5 a zero-declared
        // org, 6 a negative item, 7 an unknown zspm, 8 a mid-month start, 9 a quarter against a
        // monthly card, 10 the February period that fails on accounting org, 11 a relief code that
        // is not allowed.
        rows.add(row(2, "WF03", "TO01", "0089", "100", "2024-01-01", "2024-01-31", null));
        rows.add(row(3, "WF01", "TO99", "0089", "100", "2024-01-01", "2024-01-31", null));
        rows.add(row(4, "WF01", "TO02", "0089", "100", "2024-01-01", "2024-01-31", null));
        rows.add(row(5, "WF02", "TO01", "0089", "100", "2024-01-01", "2024-01-31", null));
        rows.add(row(6, "WF01", "TO01", "0089", "-5", "2024-01-01", "2024-01-31", null));
        rows.add(row(7, "WF01", "TO01", "0086", "100", "2024-01-01", "2024-01-31", null));
        rows.add(row(8, "WF01", "TO01", "0089", "100", "2024-01-15", "2024-01-31", null));
        rows.add(row(9, "WF01", "TO01", "0089", "100", "2024-01-01", "2024-03-31", null));
        rows.add(row(10, "WF01", "TO01", "0089", "100", "2024-02-01", "2024-02-29", null));
        rows.add(row(11, "WF01", "TO01", "0089", "100", "2024-01-01", "2024-01-31", "0061042802"));
        // The good row's data object is kept before the import, because the import empties rows.
        JSONObject good = rows.get(0).getData();
        ImportLogger logger = new ImportLogger();

        new WaterFundImportPlugin().importData(rows, logger);

        Map<Integer, List<String>> failures = logger.getFailures();
        assertEquals("[税务组织未审核或不可用，无法引入数据：编码WF03。]", failures.get(2).toString());
        assertEquals("[引入时找不到税务机关.税务机关编码=“TO99”的税务机关。]", failures.get(3).toString());
        assertEquals("[税务机关为“禁用”状态。]", failures.get(4).toString());
        assertEquals("[“组织：零申报公司”的“水利建设基金”为核定零申报，不能引入台账。]", failures.get(5).toString());
        assertTrue(failures.get(6).get(0).startsWith("“应税项”数值格式错误"));
        assertEquals("[引入时找不到征收品目（编码：0086）。]", failures.get(7).toString());
        assertEquals("[“税款所属期起”必须为月初。]", failures.get(8).toString());
        assertEquals("[引入的属期和税种卡片缴纳属期不一致，请检查。]", failures.get(9).toString());
        assertEquals("[导入失败，请录入“核算组织”。]", failures.get(10).toString());
        assertEquals("[减免性质代码不符合要求。]", failures.get(11).toString());

        // the good row is computed from the card (rate 0.001) and its 10% relief code ...
        assertEquals(0, new BigDecimal("0.001").compareTo(good.getBigDecimal("rate")));
        assertEquals(0, new BigDecimal("120.00").compareTo(good.getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("12.000").compareTo(good.getBigDecimal("deductionamount")));
        assertEquals(0, new BigDecimal("108.000").compareTo(good.getBigDecimal("bqybtse")));
        assertEquals("month", good.getString("payperiod"));
        assertEquals("import", good.getString("sourcedata"));
        // ... and then refused by the licence check of the import base: nothing is stored
        assertEquals(1, failures.get(1).size());
        assertTrue(failures.get(1).get(0).contains("WF01"));
        assertEquals(11, failures.size());
        assertTrue(rows.isEmpty());
        assertFalse(QueryServiceHelper.exists("totf_water_fund", new QFilter[0]));
    }
}
