/*
 * Feeds JSON rows for the totf_jsxzsyxsf_account ledger through AccountImportPlugin.importData,
 * then reads each row's failures from an ImportLogger keyed by row index. Setup stores a January
 * ledger for org 1101, so an imported January row overlaps it. row builds each row with fixed org,
 * zspm, zszm and taxoffice numbers, the given dates and an optional extra JSON fragment. A second
 * pass saves an app parameter that marks the org as zero-declared and checks that its rows are
 * dropped before save.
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

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Seed;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** Importing refuse-fee ledgers through AccountImportPlugin. */
public class AccountImportTest {

    @BeforeEach
    void seed() {
        Seed.reset();
        Seed.load("seed/otherincome.json");
        // This January ledger is the only stored one, which is why the count after the import is
        // still 1.
        DynamicObject jan = BusinessDataServiceHelper.newDynamicObject("totf_jsxzsyxsf_account");
        jan.set("org", 1101L);
        jan.set("taxoffice", 2101L);
        jan.set("zspm", ZspmConstant.ID_CZLJCLF_ZPSM);
        jan.set("zszm", 7101L);
        jan.set("startdate", DateUtils.stringToDate("2024-01-01"));
        jan.set("enddate", DateUtils.stringToDate("2024-01-31"));
        SaveServiceHelper.save(new DynamicObject[]{jan});
    }

    private static ImportBillData row(int index, String start, String end, String extra) {
        // extra must begin with a comma, because it is spliced in just before the closing brace;
        // an empty string adds nothing.
        JSONObject data = JSON.parseObject("{\"org\": {\"number\": \"GH01\"}, \"zspm\": {\"number\": \"0091\"}, \"zszm\": {\"number\": \"009101\"},"
                + " \"taxoffice\": {\"number\": \"TO21\"}, \"startdate\": \"" + start + "\", \"enddate\": \"" + end + "\","
                + " \"taxableitem\": 1000, \"taxrate\": 1, \"bqyjse\": 100" + extra + "}");
        return new ImportBillData("totf_jsxzsyxsf_account", index, data);
    }

    @Test
    void checksEachRowComputesTheBalanceAndTheLicenceRefusesTheRest() {
        List<ImportBillData> rows = new ArrayList<>();
        rows.add(row(1, "2024-02-01", "2024-02-29", ""));
        rows.add(row(2, "2024-01-01", "2024-01-31", ""));
        // 2023 is not a leap year, so 2023-02-29 fails as a date format error.
        rows.add(row(3, "2023-02-29", "2023-03-31", ""));
        rows.add(row(4, "2024-02-01", "2024-02-29", ", \"taxdeduction\": {\"number\": \"0028001\"}"));
        // A reference to row 1 is kept because the plugin writes rate and bqybtse into its data
        // before the licence refuses it.
        ImportBillData good = rows.get(0);
        ImportLogger logger = new ImportLogger();
        new AccountImportPlugin().importData(rows, logger);
        Map<Integer, List<String>> failures = logger.getFailures();

        // every row failed, and none was stored
        assertEquals("[1, 2, 3, 4]", failures.keySet().toString());
        // The single stored row is the January one from setup, so no imported row was saved.
        assertEquals(1, QueryServiceHelper.query("totf_jsxzsyxsf_account", "id", new QFilter[0]).size());
        // the deduction code of another category is dropped before save
        assertEquals("[“减免性质代码”不符合要求。]", failures.get(4).toString());
        // a checked row gets rate and balance from the card: 1000 x 1 x 0.5 - 100; the licence refuses its org
        assertEquals(0, new BigDecimal("0.5").compareTo(good.getData().getBigDecimal("rate")));
        // 1000 x 1 x 0.5 = 500, and 500 - 100 = 400.
        assertEquals(0, new BigDecimal("400").compareTo(good.getData().getBigDecimal("bqybtse")));
        assertTrue(failures.get(1).get(0).contains(TaxcLicenseCheckDataServiceHelper.REFUSAL), failures.get(1).toString());
        // overlap with the stored January ledger; a non-leap 29 February
        assertTrue(failures.get(2).get(0).contains("“税（费）款所属期起止”的日期不能有交集"), failures.get(2).toString());
        assertTrue(failures.get(3).get(0).contains("“税（费）款所属期起”：日期格式错误"), failures.get(3).toString());

        // a zero-declared org's rows are dropped before save
        DynamicObject p = BusinessDataServiceHelper.newDynamicObject("standin_app_param");
        p.set("app", "totf");
        p.set("org", 1101L);
        p.set("key", "zerodeclare_czljcl");
        p.set("value", "true");
        // The parameter is saved before the second import, so only the zero-declare rule applies
        // to the new row.
        SaveServiceHelper.save(new DynamicObject[]{p});
        List<ImportBillData> again = new ArrayList<>();
        again.add(row(1, "2024-02-01", "2024-02-29", ""));
        ImportLogger zero = new ImportLogger();
        new AccountImportPlugin().importData(again, zero);
        // The failure message names the org and the fee, and says that a zero-declared fee cannot
        // be imported into the ledger.
        assertEquals("[（组织：工会一公司）的“城镇垃圾处理费”为核定零申报，不能引入台账。]", zero.getFailures().get(1).toString());
        // The dropped row leaves no null entry behind in the list passed in.
        assertFalse(again.contains(null));
    }
}
