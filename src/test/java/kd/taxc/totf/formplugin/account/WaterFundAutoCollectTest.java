/*
 * Tests the dialog that builds water fund ledgers for org 1001 from its fetch rules. openDialog()
 * opens the dialog as a child of a ledger list view and sets the collection date. The save
 * operation generates ledgers with their details, and ledgers() reads the ledgers back ordered by
 * sourcedata. Each test reloads the base seed and clears OperatorDialogUtils.LOG, so messages from
 * one run never show up in the next. The first test covers generation, the overwrite confirmation
 * and the refusal after audit. The others load extra seeds for a dimension plan, a VAT prepay
 * declaration or business dimensions, and check how ledgers and their details pair up.
 */
package kd.taxc.totf.formplugin.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Seed;
import kd.bos.standin.Store;
import kd.bos.standin.View;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * The water-fund auto-collect dialog (totf_wafund_autocollect) generates totf_water_fund and its details.
 */
public class WaterFundAutoCollectTest {

    @BeforeEach
    public void seed() {
        Seed.reset();
        Seed.load("seed/waterfund-autocollect.json");
        // LOG is static and outlives a test, so without this LOG.get(0) could hold a message from
        // an earlier run.
        OperatorDialogUtils.LOG.clear();
    }

    /** The dialog as the ledger list opens it, behind the licence check (preOpenForm is not run). */
    private static View openDialog(View parent) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("totf_wafund_autocollect");
        // The org goes in as the string "1001", while the ledger queries filter on the long 1001L.
        p.setCustomParam("orgid", "1001");
        View view = new View(p, parent);
        view.setView();
        view.initialize();
        view.registerListener();
        view.loadData();
        view.afterBindData();
        view.getModel().setValue("collectiondate", DateUtils.stringToDate("2024-02-15"));
        return view;
    }

    /**
     * Ordering by sourcedata puts "autocollect" ahead of "zzsprepay", which is why the dimension
     * test reads the rule ledger at index 0 and the prepay ledger at index 1.
     */
    private static DynamicObject[] ledgers() {
        return QueryServiceHelper.query("totf_water_fund", "id,sourcedata,taxableitem,amount,deductionamount,bqybtse,rate,payperiod,taxdeduction",
                new QFilter[]{new QFilter("org", "=", 1001L)}, "sourcedata").toArray(new DynamicObject[0]);
    }

    @Test
    public void generatesTheLedgerFromTheRulesAndAsksBeforeOverwriting() {
        View parent = new View(param("totf_water_fund"), null);
        View view = openDialog(parent);
        DynamicObject row = view.getModel().getEntryEntity("entryentity").get(0);
        assertEquals("水务一公司", row.getString("orgname"));
        assertEquals("month", row.getString("payperiod"));
        assertEquals("2024-01-01~2024-01-31", DateUtils.format(row.getDate("startdate")) + "~" + DateUtils.format(row.getDate("enddate")));
        // The flag is a string. It reads "false" before any run and "true" once a ledger exists
        // for the period, which is what makes the second run ask before overwriting.
        assertEquals("false", row.getString("isgenerated"));

        view.doOperation("save");
        assertTrue(view.closed);
        assertEquals("[台账生成成功。]", parent.successes.toString());
        assertEquals("台账生成成功。", OperatorDialogUtils.LOG.get(0).get("message"));
        DynamicObject[] ledgers = ledgers();
        assertEquals(1, ledgers.length);
        // 150000 + 50000 in January; the February row and the empty second setting add nothing; rate 0.001
        assertEquals(0, new BigDecimal("200000").compareTo(ledgers[0].getBigDecimal("taxableitem")));
        assertEquals(0, new BigDecimal("200.00").compareTo(ledgers[0].getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("200.00").compareTo(ledgers[0].getBigDecimal("bqybtse")));
        List<DynamicObject> details = QueryServiceHelper.query("totf_waterfund_detail", "taxaccountserialno,amount,ruleid",
                new QFilter[]{new QFilter("org", "=", 1001L)});
        // Two details, both pointing at the single ledger through taxaccountserialno.
        assertEquals(2, details.size());
        for (DynamicObject d : details) {
            assertEquals(ledgers[0].getString("id"), d.getString("taxaccountserialno"));
        }

        // a second run finds the ledger and asks; "Yes" regenerates it in place of the old one
        View again = openDialog(parent);
        assertEquals("true", again.getModel().getEntryEntity("entryentity").get(0).getString("isgenerated"));
        again.doOperation("save");
        assertEquals(1, again.confirms.size());
        again.answerConfirm(MessageBoxResult.Yes);
        assertTrue(again.closed);
        assertEquals(1, ledgers().length);
        assertEquals(2, QueryServiceHelper.query("totf_waterfund_detail", "id", new QFilter[0]).size());

        // once its declaration is audited the ledger may not be fetched again
        DynamicObject declaration = Store.reference("totf_tysb_declare_main", 9001L);
        declaration.set("billstatus", "C");
        Store.save(declaration);
        DynamicObject ledger = Store.load("totf_water_fund", ledgers()[0].getLong("id"));
        ledger.set("sbbid", 9001L);
        Store.save(ledger);
        View refused = openDialog(parent);
        refused.doOperation("save");
        refused.answerConfirm(MessageBoxResult.Yes);
        assertEquals("[台账生成的申报表已提交审核，不允许重新取数。]", refused.tips.toString());
        assertTrue(!refused.closed);
    }

    @Test
    public void dimensionPlanKeepsEveryDetailUnderItsLedgerAndPrepayAddsALedger() {
        // This seed loads on top of the base seed from seed(), not in place of it.
        Seed.load("seed/waterfund-autocollect-dim.json");
        View parent = new View(param("totf_water_fund"), null);
        openDialog(parent).doOperation("save");
        assertEquals("[台账生成成功。]", parent.successes.toString());
        DynamicObject[] ledgers = ledgers();
        assertEquals(2, ledgers.length);
        // the rule ledger of the dimension service: both settings' details, the empty one too, carry its id
        DynamicObject byRule = ledgers[0];
        assertEquals("autocollect", byRule.getString("sourcedata"));
        assertEquals(0, new BigDecimal("200.00").compareTo(byRule.getBigDecimal("amount")));
        List<DynamicObject> details = QueryServiceHelper.query("totf_waterfund_detail", "taxaccountserialno", new QFilter[0]);
        assertEquals(2, details.size());
        for (DynamicObject d : details) {
            assertEquals(byRule.getString("id"), d.getString("taxaccountserialno"));
        }
        // the audited VAT prepay declaration: base 300000 at its prepay rate 0.0005
        DynamicObject prepay = ledgers[1];
        assertEquals("zzsprepay", prepay.getString("sourcedata"));
        // The prepay ledger: 300000 × 0.0005 = 150.00. Its base is stored in
        // totf_wafund_accunt_detail, keyed by the ledger id.
        assertEquals(0, new BigDecimal("150.00").compareTo(prepay.getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("300000").compareTo(QueryServiceHelper.queryOne("totf_wafund_accunt_detail", "amount",
                new QFilter[]{new QFilter("taxaccountserialno", "=", prepay.getString("id"))}).getBigDecimal("amount")));

        // with no rule left the user is sent to set rules up
        Store.delete("totf_rule_waterfund", 4001L);
        View noRule = openDialog(parent);
        noRule.doOperation("save");
        noRule.answerConfirm(MessageBoxResult.Yes);
        assertEquals("[未配置水利建设基金的取数规则，请前往“基础设置”中配置。]", parent.tips.toString());
    }

    @Test
    public void planByAccountingOrgAndBusinessDimensionGivesOneLedgerEach() {
        Seed.load("seed/waterfund-autocollect-busdim.json");
        View parent = new View(param("totf_water_fund"), null);
        openDialog(parent).doOperation("save");
        List<DynamicObject> ledgers = QueryServiceHelper.query("totf_water_fund", "id,accountorg,busdimension,amount",
                new QFilter[0], "busdimension");
        assertEquals(2, ledgers.size());
        String[] expected = {"1001/8811/150.00", "1001/8812/50.00"};
        for (int i = 0; i < 2; i++) {
            DynamicObject l = ledgers.get(i);
            // setScale(2) prints each amount with two decimals whatever scale was stored, so 150
            // becomes "150.00". The two ledgers add up to 200.00, the same total as the single
            // ledger in the first test.
            assertEquals(expected[i], l.getLong("accountorg") + "/" + l.getLong("busdimension") + "/" + l.getBigDecimal("amount").setScale(2));
            DynamicObject detail = QueryServiceHelper.queryOne("totf_waterfund_detail", "busdimension,busdimensionmap,amount",
                    new QFilter[]{new QFilter("taxaccountserialno", "=", l.getString("id"))});
            assertEquals(l.getLong("busdimension"), detail.getLong("busdimension"));
            // Both details point back to the same mapped dimension 8801, while each keeps its own
            // ledger's busdimension.
            assertEquals(8801L, detail.getLong("busdimensionmap"));
        }
    }

    /**
     * The parent list needs only a form id. It exists to receive the dialog's messages.
     */
    private static FormShowParameter param(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return p;
    }
}
