/*
 * Exercises the union-fee ledger form. A new bill takes its defaults from seeded data and proposes
 * the month after the stored January ledger. The balance is recomputed on every field change, and
 * the sum returned by the detail dialog becomes the taxable amount. A save fails at the form when
 * a required field is missing, and otherwise is refused by the operation's licence check. openNew
 * and ids are shared with the other ledger tests in this package.
 */
package kd.taxc.totf.formplugin.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Seed;
import kd.bos.standin.View;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** The union-fee ledger form (totf_otherincome_account) and its save operation. */
public class OtherIncomeAccountTest {

    /**
     * Runs before every test. The reset comes before the load, and the January ledger is saved
     * directly, without the form.
     */
    @BeforeEach
    void seed() {
        Seed.reset();
        Seed.load("seed/otherincome.json");
        // January is already on file: the form proposes the next period
        DynamicObject jan = BusinessDataServiceHelper.newDynamicObject("totf_otherincome_account");
        jan.set("org", 1101L);
        jan.set("taxoffice", 2101L);
        jan.set("zspm", ZspmConstant.ID_GHJH_ZPSM);
        jan.set("startdate", DateUtils.stringToDate("2024-01-01"));
        jan.set("enddate", DateUtils.stringToDate("2024-01-31"));
        SaveServiceHelper.save(new DynamicObject[]{jan});
    }

    /** A new ledger, behind the licence check (the bill base refuses at preOpenForm). */
    static View openNew(String formId) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setStatus(OperationStatus.ADDNEW);
        // The org 1101 is passed as the selected org and is the org the seeded data and default
        // lookups are checked against.
        p.setCustomParam("SELECT_ORG_ID", 1101L);
        View view = new View(p, null);
        view.setView();
        view.initialize();
        view.registerListener();
        // preOpenForm must return false before data is loaded, for every form opened through this
        // helper.
        assertFalse(view.preOpenForm());
        view.loadData();
        view.afterBindData();
        return view;
    }

    @Test
    void defaultsRecomputesLooksUpDetailAndSaveIsRefusedByLicence() {
        View view = openNew("totf_otherincome_account");
        // The view records the licence refusal, yet its model still loads, so the defaults below
        // can be read.
        assertEquals(TaxcLicenseCheckDataServiceHelper.REFUSAL, view.openRefusal);
        IDataModel m = view.getModel();
        assertEquals(2101L, ((DynamicObject) m.getValue("taxoffice")).getLong("id"));
        assertEquals(1494965873226779648L, ((DynamicObject) m.getValue("zspm")).getLong("id"));
        assertEquals("month", m.getValue("payperiod"));
        assertEquals(0, new BigDecimal("0.02").compareTo((BigDecimal) m.getValue("rate")));
        assertEquals("2024-02-01~2024-02-29", DateUtils.format((java.util.Date) m.getValue("startdate")) + "~" + DateUtils.format((java.util.Date) m.getValue("enddate")));
        assertEquals("hand", m.getValue("sourcedata"));

        // the balance follows each change: (10000 - 0) x 1 x 0.02 - 0, less 50 paid
        m.setValue("taxrate", BigDecimal.ONE);
        m.setValue("taxableitem", new BigDecimal("10000"));
        m.setValue("bqyjse", new BigDecimal("50"));
        // Each setValue triggers a recomputation, and after the last one the balance is 200 - 50 =
        // 150.
        assertEquals(0, new BigDecimal("150").compareTo((BigDecimal) m.getValue("bqybtse")));
        // item F7: the card's items; deduction F7: category 028 covering the period
        assertEquals("[1494965873226779648]", ids(view.f7("zspm", -1)));
        // Only deduction 8101 is offered, because it is the seeded deduction in category 028 whose
        // validity covers February.
        assertEquals("[8101]", ids(view.f7("taxdeduction", -1)));

        // lookdetail shows the detail dialog; its returned sum becomes the taxable amount
        view.doOperation("lookdetail");
        FormShowParameter detail = view.shownForms.get(view.shownForms.size() - 1);
        assertEquals("totf_account_detail", detail.getFormId());
        Map<String, Object> params = detail.getCustomParams();
        // The org id reaches the dialog as the string "1101", while zspm is passed as a long.
        assertEquals("1101", params.get("orgId"));
        assertEquals("2024-02-01", params.get("startdate"));
        assertEquals("2024-02-29", params.get("enddate"));
        assertEquals("totf_otherincome_account", params.get("table_account"));
        assertEquals("totf_ghjf_detail", params.get("table_detail"));
        assertEquals(1494965873226779648L, params.get("zspm"));
        View child = new View(detail, view);
        // The child view is opened with the ledger form as its parent. The returned map reaches
        // the parent when the child closes, which is why close follows.
        child.returnDataToParent(Collections.singletonMap("adjustsumamount", new BigDecimal("20000")));
        child.close();
        assertEquals(0, new BigDecimal("20000").compareTo((BigDecimal) m.getValue("taxableitem")));
        // Worked: 20000 x 1 x 0.02 = 400, less the 50 paid, leaves 350.
        assertEquals(0, new BigDecimal("350").compareTo((BigDecimal) m.getValue("bqybtse")));

        // a required field stops the save at the form
        m.setValue("taxoffice", null);
        // A null result means the form's required-field check stopped the save before any
        // operation ran.
        assertNull(view.doOperation("save"));
        assertTrue(view.errors.contains("“税务机关”不能为空。"), view.errors.toString());
        // The tax office is restored by id, so that the next save gets past the form's checks.
        m.setValue("taxoffice", 2101L);
        // the form's checks pass; the operation's licence check refuses the unlicensed org
        OperationResult result = view.doOperation("save");
        assertTrue(result != null, view.errors.toString());
        assertFalse(result.isSuccess());
        assertEquals("组织【工会一公司】许可尚未激活，请先进行许可激活。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        // Only the seeded January row is stored, so the refused save wrote nothing.
        assertEquals(1, QueryServiceHelper.query("totf_otherincome_account", "id", new QFilter[0]).size());
    }

    /**
     * Returns the rows' ids as sorted strings, so the F7 candidate lists can be compared
     * regardless of order.
     */
    static String ids(java.util.List<DynamicObject> rows) {
        return rows.stream().map(r -> r.getString("id")).sorted().collect(java.util.stream.Collectors.toList()).toString();
    }
}
