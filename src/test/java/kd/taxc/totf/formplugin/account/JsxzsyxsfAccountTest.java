/*
 * Exercises the refuse-fee ledger. A new bill defaults to the month after the stored ledger, dates
 * snap to whole months, and lookdetail opens the detail dialog with the ledger and detail tables.
 * The period-overlap rule is checked in three places: the form's own save, the save operation's
 * validator, and a batch save. The @BeforeEach method reloads the seed and stores a January
 * ledger, CZ-JAN, whose id the tests use to reopen it and to copy it.
 */
package kd.taxc.totf.formplugin.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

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
import kd.bos.standin.Operations;
import kd.bos.standin.Seed;
import kd.bos.standin.View;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** The refuse-fee ledger form (totf_jsxzsyxsf_account) and its save operation. */
public class JsxzsyxsfAccountTest {
    /**
     * The id of the January ledger stored by seed, read again on every run because the seed reset
     * gives new ids.
     */
    private long janId;

    @BeforeEach
    void seed() {
        Seed.reset();
        Seed.load("seed/otherincome.json");
        DynamicObject jan = BusinessDataServiceHelper.newDynamicObject("totf_jsxzsyxsf_account");
        jan.set("billno", "CZ-JAN");
        jan.set("org", 1101L);
        jan.set("taxoffice", 2101L);
        jan.set("zspm", ZspmConstant.ID_CZLJCLF_ZPSM);
        jan.set("zszm", 7101L);
        jan.set("startdate", DateUtils.stringToDate("2024-01-01"));
        jan.set("enddate", DateUtils.stringToDate("2024-01-31"));
        // The id is read back through the bill number, because this save's result is not used to
        // get it.
        SaveServiceHelper.save(new DynamicObject[]{jan});
        janId = QueryServiceHelper.queryOne("totf_jsxzsyxsf_account", "id", new QFilter[]{new QFilter("billno", "=", "CZ-JAN")}).getLong("id");
    }

    private static String period(IDataModel m) {
        return DateUtils.format((Date) m.getValue("startdate")) + "~" + DateUtils.format((Date) m.getValue("enddate"));
    }

    @Test
    void defaultsSnapsLooksUpDetailAndSavesWithTheOverlapChecks() {
        View view = OtherIncomeAccountTest.openNew("totf_jsxzsyxsf_account");
        IDataModel m = view.getModel();
        // The item default is the refuse-fee item, the same ZspmConstant id the seed's January row
        // was stored with.
        assertEquals(1494965873226903555L, ((DynamicObject) m.getValue("zspm")).getLong("id"));
        assertEquals(7101L, ((DynamicObject) m.getValue("zszm")).getLong("id"));
        assertEquals("month", m.getValue("payperiod"));
        // The stored January ledger makes February the proposed period, and 2024 is a leap year,
        // so it ends on 02-29.
        assertEquals("2024-02-01~2024-02-29", period(m));
        assertEquals("[7101]", OtherIncomeAccountTest.ids(view.f7("zszm", -1)));

        // a date inside March snaps to the month
        m.setValue("startdate", DateUtils.stringToDate("2024-03-15"));
        assertEquals("2024-03-01~2024-03-31", period(m));

        // lookdetail records the dialog it opens, and the last form shown is that dialog.
        view.doOperation("lookdetail");
        FormShowParameter detail = view.shownForms.get(view.shownForms.size() - 1);
        assertEquals("totf_account_detail", detail.getFormId());
        assertEquals("totf_jsxzsyxsf_account", detail.getCustomParams().get("table_account"));
        assertEquals("totf_czljclf_detail", detail.getCustomParams().get("table_detail"));
        // The detail dialog receives the start date as a string of the snapped month start.
        assertEquals("2024-03-01", detail.getCustomParams().get("startdate"));
        assertEquals(1494965873226903555L, detail.getCustomParams().get("zspm"));

        OperationResult saved = view.doOperation("save");
        assertTrue(saved != null && saved.isSuccess(), view.errors.toString());
        // The success id is kept so that the March ledger can be reopened in edit mode below.
        long marId = (Long) saved.getSuccessPkIds().get(0);
        assertEquals("2024-03-01", DateUtils.format(QueryServiceHelper.queryOne("totf_jsxzsyxsf_account", "startdate",
                new QFilter[]{new QFilter("id", "=", marId)}).getDate("startdate")));

        // a new January ledger overlaps the stored one: the form refuses it
        View dup = OtherIncomeAccountTest.openNew("totf_jsxzsyxsf_account");
        dup.getModel().setValue("startdate", DateUtils.stringToDate("2024-01-05"));
        // A null result means the form stopped the save before the operation ran. Its message
        // names the overlapping stored bill, CZ-JAN.
        assertNull(dup.doOperation("save"));
        assertTrue(dup.errors.contains("税务组织当前税款所属期已存在期间相交的数据 “CZ-JAN”，请修改。"), dup.errors.toString());

        // moving the March ledger onto January (same dates as the other one) is refused by the validator;
        // saved as it is, it passes over its own stored row
        View edit = open(marId);
        edit.getModel().setValue("startdate", DateUtils.stringToDate("2024-01-20"));
        // Moving the start into January snaps the whole period onto CZ-JAN's dates.
        assertEquals("2024-01-01~2024-01-31", period(edit.getModel()));
        OperationResult moved = edit.doOperation("save");
        // This refusal comes from the operation's validator, not from the form, so a result is
        // returned with the combination-overlap message.
        assertFalse(moved.isSuccess());
        assertEquals("“税务组织” “征收品目” “征收子目” “税务机关” 的组合值相同时，税（费）款所属期起止的日期不能有交集，请修改。",
                moved.getAllErrorOrValidateInfo().get(0).getMessage());
        // CZ-JAN saved unchanged passes, so the overlap check leaves out the row's own stored id.
        assertTrue(open(janId).doOperation("save").isSuccess());

        // two January ledgers saved in one operation, as the import saves them: each is refused
        DynamicObject[] two = {BusinessDataServiceHelper.loadSingle(janId, "totf_jsxzsyxsf_account"),
                BusinessDataServiceHelper.loadSingle(janId, "totf_jsxzsyxsf_account")};
        for (DynamicObject copy : two) {
            // Resetting the id to 0 and clearing the bill number turn each loaded copy into a new
            // row.
            copy.set("id", 0L);
            copy.set("billno", null);
        }
        OperationResult both = Operations.execute("totf_jsxzsyxsf_account", "save", two, null);
        // Both copies are refused, each against the stored January ledger, and the second error
        // carries entity index 1.
        assertEquals(2, both.getAllErrorOrValidateInfo().size());
        assertEquals(1, both.getAllErrorOrValidateInfo().get(1).getDataEntityIndex());
    }

    /**
     * Opens a stored ledger for editing. Unlike openNew, it skips preOpenForm and runs the
     * remaining lifecycle steps in the same order.
     */
    private static View open(long id) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("totf_jsxzsyxsf_account");
        p.setPkId(id);
        p.setStatus(OperationStatus.EDIT);
        View view = new View(p, null);
        view.setView();
        view.initialize();
        view.registerListener();
        view.loadData();
        view.afterBindData();
        return view;
    }
}
