/*
 * Tests the water-soil compensation engine and its account detail dialog against data seeded
 * before each test. The first test runs the engine for two items in the same quarter. It checks
 * the returned amount and rule flag, and the detail rows the engine rewrites under serial number
 * 6013001. The second test saves a ledger, opens the detail dialog for it, edits one adjustment,
 * saves, and reopens the dialog to read the adjustment back.
 */
package kd.taxc.totf.business.engine.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Seed;
import kd.bos.standin.Store;
import kd.bos.standin.View;
import kd.taxc.bdtaxr.common.constant.RequestResult;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

class WaterSoilCompensationEngineTest {

    @BeforeEach
    void seed() {
        // Reset runs before load so the seed file lands in an empty store and not on top of rows
        // saved by the previous test.
        Seed.reset();
        Seed.load("seed/water-soil-engine.json");
    }

    @Test
    void rulesGiveNewDetailsAndTheirSumNoRuleGivesZero() {
        RequestResult result = WaterSoilCompensationEngine.execute(model(3001L));
        Map<String, Object> data = (Map<String, Object>) result.getData();
        // rule 81 (nssb, enabled): income 1000 + 500 in the quarter, refund -200 turned by direction -1
        assertEquals(0, new BigDecimal("1700").compareTo((BigDecimal) data.get("amount")));
        assertEquals(Boolean.TRUE, data.get("isrule"));

        // A TreeMap keyed by business name plus fetched amount lets each detail be looked up by a
        // readable key such as "income 1500", whatever order the query returns.
        Map<String, BigDecimal> details = new TreeMap<>();
        for (DynamicObject d : QueryServiceHelper.query("totf_stbcbcf_detail", "bizname,fetchamount,amount,ruleid,taxorg,skssqq",
                new QFilter[]{new QFilter("taxaccountserialno", "=", "6013001")})) {
            assertEquals("81", d.getString("ruleid"));
            assertEquals(601L, d.getLong("taxorg"));
            // stripTrailingZeros followed by toPlainString turns a stored 1500.00 into "1500" and
            // -200.00 into "-200", so the keys match the lookups below.
            details.put(d.getString("bizname") + " " + d.getBigDecimal("fetchamount").stripTrailingZeros().toPlainString(), d.getBigDecimal("amount"));
        }
        // Two keys means one row per business name. Income 1000 and 500 are fetched together as
        // 1500, and refunds are fetched as -200 but stored as 200 after direction -1.
        assertEquals(2, details.size(), "the old detail 41 is replaced: " + details);
        assertEquals(0, new BigDecimal("1500").compareTo(details.get("income 1500")));
        assertEquals(0, new BigDecimal("200").compareTo(details.get("refunds -200")));
        // Detail 42 belongs to another item, so it survives, while detail 41 under the same serial
        // number is gone.
        assertTrue(QueryServiceHelper.exists("totf_stbcbcf_detail", new QFilter[]{new QFilter("id", "=", 42L)}), "another item's detail stays");
        // The engine run writes only details, leaving the adjustment and edit tables empty.
        assertEquals(0, QueryServiceHelper.query("totf_adjust_detail", "id", new QFilter[0]).size());
        assertEquals(0, QueryServiceHelper.query("totf_detail_edit", "id", new QFilter[0]).size());

        // no rule for the item: amount 0, isrule false
        data = (Map<String, Object>) WaterSoilCompensationEngine.execute(model(3002L)).getData();
        // compareTo is used instead of equals because BigDecimal equals also compares scale, so
        // 0.00 would not equal ZERO.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) data.get("amount")));
        assertEquals(Boolean.FALSE, data.get("isrule"));
        // Running item 3002, which has no rule, leaves the two details written for item 3001 in
        // place.
        assertEquals(2, QueryServiceHelper.query("totf_stbcbcf_detail", "id", new QFilter[]{new QFilter("taxaccountserialno", "=", "6013001")}).size());
    }

    @Test
    void theDetailDialogSavesTheLedgersAdjustmentsAndFeeBase() {
        // The ledger is saved first so it has an id to pass as pkid. taxdeduction 5 is set so the
        // test can check that the dialog's save leaves it unchanged.
        DynamicObject ledger = BusinessDataServiceHelper.newDynamicObject("totf_stbcbcf_account");
        ledger.set("org", 601L);
        ledger.set("taxdeduction", 5L);
        SaveServiceHelper.save(new DynamicObject[]{ledger});
        FormShowParameter p = new FormShowParameter();
        p.setFormId("totf_account_detail");
        p.setCustomParam("serialno", "6013001");
        p.setCustomParam("pkid", ledger.getLong("id"));
        p.setCustomParam("orgId", "601");
        p.setCustomParam("zspm", 3001L);
        p.setCustomParam("startdate", "2024-01-01");
        p.setCustomParam("enddate", "2024-03-31");
        p.setCustomParam("table_account", "totf_stbcbcf_account");
        p.setCustomParam("table_detail", "totf_stbcbcf_detail");
        View detail = View.open(p, null);
        // detail 41 of rule 81, then the manual row
        assertEquals(2, detail.getModel().getEntryEntity("entryentitycard").size());
        // Row 0 is detail 41, so the adjustment of 1 goes on the rule row.
        detail.getModel().setValue("adjustamount", new BigDecimal("1"), 0);
        detail.doOperation("save");
        assertTrue(detail.closed);
        // The save leaves two adjustment rows under the serial, as many as the grid rows.
        assertEquals(2, QueryServiceHelper.query("totf_adjust_detail", "id", new QFilter[]{new QFilter("serialno", "=", "6013001")}).size());
        DynamicObject saved = Store.load("totf_stbcbcf_account", ledger.getLong("id"));
        assertEquals(0, new BigDecimal("100").compareTo(saved.getBigDecimal("yjfjs")));
        assertEquals(5L, saved.getLong("taxdeduction"));
        // opened again, the dialog shows the saved adjustment
        assertEquals(0, BigDecimal.ONE.compareTo(View.open(p, null).getModel().getEntryEntity("entryentitycard").get(0).getBigDecimal("adjustamount")));
    }

    /**
     * Builds an engine model for org 601 and the first quarter of 2024. The item id goes in as
     * zspm, alongside a fixed itemnumber of A1.
     */
    private static EngineModel model(Long zspm) {
        EngineModel model = new EngineModel("601", "2024-01-01", "2024-03-31");
        model.getCustom().put("zspm", zspm);
        model.getCustom().put("itemnumber", "A1");
        return model;
    }
}
