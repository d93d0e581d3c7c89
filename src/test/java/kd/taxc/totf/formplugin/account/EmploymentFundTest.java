/*
 * Exercises the disabled-employment fund ledger in two ways: a new bill opened in the form, where
 * changing the staff counts and the salary derives the deduction item, the amount owed and the
 * relief, and a batch save through Operations.execute, where rows with overlapping or non-monthly
 * periods are refused and the rows that pass are recalculated before they are stored. The form is
 * built by calling the view's lifecycle steps one at a time in a fixed order, and its model is
 * read only after afterBindData. Each test starts from the seed reloaded in the @BeforeEach
 * method, with org 101 on the request context.
 */
package kd.taxc.totf.formplugin.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Operations;
import kd.bos.standin.Seed;
import kd.bos.standin.Store;
import kd.bos.standin.View;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;

/** The disabled-employment fund ledger form (EmploymentFundFormPlugin) and its save (EmploymentFundSaveOpPlugin). */
public class EmploymentFundTest {

    /**
     * Runs before every test. The reset is needed before the load so that rows saved by one test
     * never reach the next. The org and user placed on the request context are what the form reads
     * for its defaults and what the save checks against.
     */
    @BeforeEach
    void seed() {
        Seed.reset();
        Seed.load("seed/employment.json");
        RequestContext.get().setOrgId(101L);
        RequestContext.get().setCurrUserId(1L);
    }

    /**
     * Builds an unsaved ledger for the batch save, with a fixed org, tax office and ratio and a
     * deduction of 1000. The dates must be yyyy-MM-dd, and any other format throws ParseException
     * out of the test. The deduction given here does not survive for a row that is saved: the June
     * row below is stored with a recalculated deduction of 0.
     */
    static DynamicObject ledger(String start, String end, int staff, int disabled, int salary) throws Exception {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("totf_employment_fund");
        o.set("org", 101L);
        o.set("taxoffice", 201L);
        o.set("startdate", new SimpleDateFormat("yyyy-MM-dd").parse(start));
        o.set("enddate", new SimpleDateFormat("yyyy-MM-dd").parse(end));
        o.set("staffnumbernew", staff);
        o.set("disablednumbernew", disabled);
        o.set("salary", salary);
        o.set("ratio", new BigDecimal("0.017"));
        o.set("deductionamount", 1000);
        return o;
    }

    @Test
    void formDerivesAmountsAndSaveChecksOrRecalculates() throws Exception {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("totf_employment_fund");
        p.setStatus(OperationStatus.ADDNEW);
        // A separate View.open on the same parameter is expected to report the licence-check
        // refusal. The view below is still built by hand, so the form's behaviour can be tested
        // regardless.
        assertEquals(TaxcLicenseCheckDataServiceHelper.REFUSAL, View.open(p, null).openRefusal);

        // The steps run in lifecycle order, and the defaults asserted next are read only after
        // afterBindData.
        View view = new View(p, null);
        view.setView();
        view.initialize();
        view.registerListener();
        view.loadData();
        view.afterBindData();
        IDataModel m = view.getModel();
        assertEquals(201L, ((DynamicObject) m.getValue("taxoffice")).getLong("id"));
        assertEquals(0, new BigDecimal("0.017").compareTo((BigDecimal) m.getValue("ratio")));

        // 1 disabled of 100 staff: 1% is below the 1.7% ratio, so the ratio relief (half) applies
        m.setValue("staffnumbernew", new BigDecimal(100));
        // The deduction item is looked up only after both counts are set. Their 1% share is what
        // selects item 35013601.
        m.setValue("disablednumbernew", new BigDecimal(1));
        assertEquals("35013601", ((DynamicObject) m.getValue("taxdeduction")).getString("number"));
        m.setValue("averagesalary", new BigDecimal(60000));
        // Worked: (100 x 0.017 - 1) x 60000 = 0.7 x 60000 = 42000 owed, and the relief is half of
        // that, 21000.
        assertEquals(0, new BigDecimal("42000").compareTo((BigDecimal) m.getValue("bqynse")));
        assertEquals(0, new BigDecimal("21000").compareTo((BigDecimal) m.getValue("deductionamount")));

        OperationResult saved = view.doOperation("save");
        assertTrue(saved.isSuccess());
        DynamicObject stored = Store.load("totf_employment_fund", saved.getSuccessPkIds().get(0));
        // The stored row has payperiod "month" even though the test never set it, so the save or
        // the form filled it in.
        assertEquals("month", stored.getString("payperiod"));
        assertEquals(0, new BigDecimal("42000").compareTo(stored.getBigDecimal("bqynse")));
        // no disabled staff is below 1%, so the ratio relief applies; more than the ratio asks for owes nothing
        m.setValue("disablednumbernew", BigDecimal.ZERO);
        assertEquals("35013601", ((DynamicObject) m.getValue("taxdeduction")).getString("number"));
        // With 5 disabled staff, 100 x 0.017 - 5 = -3.3 is below zero, and the amount owed comes
        // out as 0, not as a negative number.
        m.setValue("disablednumbernew", new BigDecimal(5));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) m.getValue("bqynse")));

        // an API save of three: January overlaps CJ-2401, March-April is no month; June is recalculated
        OperationResult api = Operations.execute("totf_employment_fund", "save", new DynamicObject[]{
                ledger("2024-01-01", "2024-01-31", 200, 3, 2000000),
                ledger("2024-03-01", "2024-04-30", 200, 3, 2000000),
                ledger("2024-06-01", "2024-06-30", 200, 3, 2000000)}, new OperateOption());
        // The batch produces one error per refused row, and the errors come in row order.
        assertEquals(2, api.getAllErrorOrValidateInfo().size());
        assertTrue(api.getAllErrorOrValidateInfo().get(0).getMessage().contains("不能有交集"));
        // The second error belongs to entity index 1, the March-April row.
        assertEquals(1, api.getAllErrorOrValidateInfo().get(1).getDataEntityIndex());
        assertTrue(api.getAllErrorOrValidateInfo().get(1).getMessage().contains("不符合“缴纳期限”"));
        // Only June is stored, which shows that refusing two rows does not stop a valid row in the
        // same batch from being saved.
        assertEquals(1, api.getSuccessPkIds().size());
        DynamicObject june = Store.load("totf_employment_fund", api.getSuccessPkIds().get(0));
        // average 10000; (200 x 1.7% - 3) x 10000 = 4000; 3/200 rounds to 2% >= 1.7%: no relief, none deducted
        assertEquals(0, new BigDecimal("10000").compareTo(june.getBigDecimal("averagesalary")));
        assertEquals(0, new BigDecimal("4000").compareTo(june.getBigDecimal("bqynse")));
        assertNull(june.get("taxdeduction"));
        assertEquals(0, BigDecimal.ZERO.compareTo(june.getBigDecimal("deductionamount")));
        // With nothing deducted, the balance due equals the full 4000 owed.
        assertEquals(0, new BigDecimal("4000").compareTo(june.getBigDecimal("bqybtse")));
        // The form save and the June row account for two of the three rows, and the remaining row
        // comes from the seed.
        assertEquals(3, Store.select("totf_employment_fund").size());
    }
}
