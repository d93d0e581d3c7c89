/*
 * Tests the culture fee ledger form for org 1001. It covers defaults taken from the org's tax
 * card, period snapping, the deduction amount, numbering on save, and save refusals for
 * duplicates, overlaps, uncovered relief and zero declaration. openBehindLicence() replays the
 * host's hooks after the licence refusal that View.open reports. saveNew() builds a fresh form for
 * every attempt, so values from one save never carry into the next. The second test opens the
 * declared ledger 12 in edit mode and checks its locked fields and the params passed to the
 * breakdown form. It also shows that closing the breakdown reloads the ledger.
 */
package kd.taxc.totf.formplugin.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Seed;
import kd.bos.standin.Store;
import kd.bos.standin.View;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** The culture-fee ledger form and its save checks. */
public class WhsyjsfAccountEditTest {

    @BeforeEach
    void seed() {
        Seed.reset();
        Seed.load("seed/whsyjsf.json");
        RequestContext.get().setOrgId(1001L);
    }

    /**
     * Parses to midnight local time, which is the form the ledger's snapped first and last days
     * are compared in.
     */
    static Date date(String s) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(s);
    }

    static BillShowParameter param(OperationStatus status, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("totf_whsyjsf_account");
        p.setStatus(status);
        p.setPkId(pk);
        return p;
    }

    /** The host's steps after preOpenForm, where the licence stand-in refuses. */
    static View openBehindLicence(BillShowParameter p) {
        View v = new View(p, null);
        v.setView();
        v.initialize();
        v.registerListener();
        v.loadData();
        v.afterBindData();
        return v;
    }

    /** A new ledger of the default org with the given day as start date, amount 300 and a deduction code. */
    static OperationResult saveNew(String day, long deduction) throws Exception {
        View v = openBehindLicence(param(OperationStatus.ADDNEW, null));
        v.getModel().setValue("startdate", date(day));
        v.getModel().setValue("amount", new BigDecimal("300"));
        // The deduction is set by its id as a long. Its code decides the deduction amount and the
        // period the relief covers.
        v.getModel().setValue("taxdeduction", deduction);
        return v.doOperation("save");
    }

    @Test
    void newLedgerTakesTheCardAndSavesUnlessItOverlaps() throws Exception {
        // Only the presence of a refusal is checked here, not its text.
        assertNotNull(View.open(param(OperationStatus.ADDNEW, null), null).openRefusal);

        View v = openBehindLicence(param(OperationStatus.ADDNEW, null));
        assertEquals(1001L, ((DynamicObject) v.getModel().getValue("org")).getLong("id"));
        assertEquals(3001L, ((DynamicObject) v.getModel().getValue("taxoffice")).getLong("id"));
        assertEquals(4001L, ((DynamicObject) v.getModel().getValue("zszm")).getLong("id"));
        assertEquals("month", v.getModel().getValue("payperiod"));
        assertEquals(0, new BigDecimal("0.03").compareTo((BigDecimal) v.getModel().getValue("rate")));
        // A new ledger starts on the first day of the current month.
        assertEquals(DateUtils.getFirstDateOfMonth(new Date()), v.getModel().getValue("startdate"));

        // a day of May is snapped to the card's monthly period
        v.getModel().setValue("startdate", date("2024-05-17"));
        assertEquals(date("2024-05-01"), v.getModel().getValue("startdate"));
        assertEquals(date("2024-05-31"), v.getModel().getValue("enddate"));
        v.getModel().setValue("amount", new BigDecimal("300"));
        v.getModel().setValue("taxdeduction", 8001L);
        // Deduction 8001 takes 150 of the 300 amount.
        assertEquals(0, new BigDecimal("150").compareTo((BigDecimal) v.getModel().getValue("deductionamount")));
        assertTrue(v.doOperation("save").isSuccess());
        DynamicObject saved = Store.load("totf_whsyjsf_account", v.getModel().getDataEntity().getPkValue());
        assertEquals(date("2024-05-01"), saved.getDate("startdate"));
        assertEquals("handadd", saved.getString("datasource"));
        assertEquals(8001L, saved.getLong("taxdeduction.id"));
        // the save numbered the new bill; a second May ledger is refused with that number
        String billno = saved.getString("billno");
        // The bill number begins with the form id and a hyphen. The duplicate refusal quotes it
        // inside “ ” marks, which is what the check searches for.
        assertTrue(billno.startsWith("totf_whsyjsf_account-"), billno);
        assertTrue(saveNew("2024-05-20", 8001L).getAllErrorOrValidateInfo().get(0).getMessage().contains("“" + billno + "”"));

        // March overlaps the ledger WH-0311; January is not covered by the deduction 8002 (from 2024-03-10)
        OperationResult overlap = saveNew("2024-03-10", 8001L);
        assertFalse(overlap.isSuccess());
        assertTrue(overlap.getAllErrorOrValidateInfo().get(0).getMessage().contains("WH-0311"));
        OperationResult uncovered = saveNew("2024-01-10", 8002L);
        assertFalse(uncovered.isSuccess());
        assertTrue(uncovered.getAllErrorOrValidateInfo().get(0).getMessage().contains("减免政策代码和名称"));
        // a ledger from January to April lies around WH-0212 and WH-0311, and is refused as well
        View around = openBehindLicence(param(OperationStatus.ADDNEW, null));
        around.getModel().setValue("startdate", date("2024-01-10"));
        around.getModel().setValue("enddate", date("2024-04-30"));
        around.getModel().setValue("amount", new BigDecimal("300"));
        assertTrue(around.doOperation("save").getAllErrorOrValidateInfo().get(0).getMessage().contains("期间相交"));
        // a zero-declared org gets no ledger
        DynamicObject zero = BusinessDataServiceHelper.newDynamicObject("standin_app_param");
        zero.set("app", "totf");
        zero.set("org", 1001L);
        zero.set("key", "zerodeclare_whjssyf");
        zero.set("value", "true");
        SaveServiceHelper.save(new DynamicObject[]{zero});
        OperationResult zeroDeclared = saveNew("2024-07-10", 8001L);
        assertTrue(zeroDeclared.getAllErrorOrValidateInfo().get(0).getMessage().contains("零申报"));
        // The count includes the May ledger saved above. None of the four refused saves added a
        // row.
        assertEquals(3, Store.select("totf_whsyjsf_account").size());
    }

    @Test
    void declaredLedgerIsLockedAndShowsItsBreakdown() throws Exception {
        // Ledger 12 belongs to a declaration in status C, so the form locks its amount fields.
        View v = openBehindLicence(param(OperationStatus.EDIT, 12L));
        assertEquals(Boolean.FALSE, v.enabled.get("taxableitem"));
        assertEquals(Boolean.FALSE, v.enabled.get("deductionamount"));

        v.doOperation("lookdetail");
        FormShowParameter shown = v.shownForms.get(0);
        assertEquals("totf_water_fund_orgs", shown.getFormId());
        Map<String, Object> params = shown.getCustomParams();
        // pkid stays a long, while orgId arrives as a string. The dates are compared on their
        // first ten characters, because only their yyyy-MM-dd prefix is fixed.
        assertEquals(12L, params.get("pkid"));
        assertEquals("1001", params.get("orgId"));
        assertEquals("2024-02-01", String.valueOf(params.get("startdate")).substring(0, 10));
        assertEquals("2024-02-29", String.valueOf(params.get("enddate")).substring(0, 10));
        assertEquals(4001L, params.get("zszm"));
        assertEquals("C", params.get("sbbBillStatus"));

        // the breakdown changed the ledger; closing it refreshes the form
        DynamicObject stored = Store.load("totf_whsyjsf_account", 12L);
        stored.set("taxableitem", new BigDecimal("12000"));
        Store.save(stored);
        // Closing a view whose parent is v fires v's close handling, which reloads taxableitem
        // from the store. That is how the changed 12000 reaches the open form.
        new View(shown, v).close();
        assertEquals(0, new BigDecimal("12000").compareTo((BigDecimal) v.getModel().getValue("taxableitem")));
    }
}
