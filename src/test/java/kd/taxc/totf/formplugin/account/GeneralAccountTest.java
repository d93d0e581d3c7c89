/*
 * Exercises the general other-income ledger. On a new bill, the tax office, tax type, item,
 * sub-item, quarterly pay period and rate come from seeded card data, and the period snaps to
 * whole quarters. Batch saves are checked row by row, and imported rows take their pay period and
 * rate from the card. The list view's filter columns are also checked against the ledger's items
 * and declaration states. Each test reloads the seed first and runs under org 1201.
 */
package kd.taxc.totf.formplugin.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.ShowFormHelper;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Operations;
import kd.bos.standin.Seed;
import kd.bos.standin.View;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** The general other-income ledger: form defaults, list filter and the save checks. */
public class GeneralAccountTest {

    /**
     * Runs before every test, clearing and then reloading the seed so that each test starts from
     * the same stored ledgers and card.
     */
    @BeforeEach
    void seed() {
        Seed.reset();
        Seed.load("seed/general.json");
        RequestContext.get().setOrgId(1201L);
    }

    /**
     * Formats the model's start and end dates as "start~end", so that a whole period can be
     * compared in one assertion.
     */
    private static String period(IDataModel m) {
        return DateUtils.format((Date) m.getValue("startdate")) + "~" + DateUtils.format((Date) m.getValue("enddate"));
    }

    /**
     * Builds an unsaved ledger with only the item, the dates and the source varying. Pay period
     * and rate are left unset, so that the save's own filling of them can be tested.
     */
    private static DynamicObject ledger(long zspm, String start, String end, String source) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("totf_general_account");
        o.set("org", 1201L);
        o.set("taxoffice", 2201L);
        o.set("taxtype", 1601L);
        o.set("zspm", zspm);
        o.set("zszm", 7201L);
        o.set("startdate", DateUtils.stringToDate(start));
        o.set("enddate", DateUtils.stringToDate(end));
        o.set("sourcedata", source);
        return o;
    }

    @Test
    void defaultsFromTheCardSavesAndChecksEveryRowOfABatch() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("totf_general_account");
        p.setStatus(OperationStatus.ADDNEW);
        View view = new View(p, null);
        view.setView();
        view.initialize();
        view.registerListener();
        // preOpenForm must return false here before data is loaded.
        assertFalse(view.preOpenForm());
        view.loadData();
        view.afterBindData();
        IDataModel m = view.getModel();
        assertEquals(2201L, ((DynamicObject) m.getValue("taxoffice")).getLong("id"));
        assertEquals(1601L, ((DynamicObject) m.getValue("taxtype")).getLong("id"));
        assertEquals(9009L, ((DynamicObject) m.getValue("zspm")).getLong("id"));
        assertEquals(7201L, ((DynamicObject) m.getValue("zszm")).getLong("id"));
        assertEquals("season", m.getValue("payperiod"));
        assertEquals(0, new BigDecimal("0.3").compareTo((BigDecimal) m.getValue("rate")));
        assertEquals("hand", m.getValue("sourcedata"));
        LocalDate q = LocalDate.now().minusMonths(3);
        // The default period is the quarter containing the date three months back. For example, if
        // today were 2024-05-15, q would be 2024-02-15, the month would be (2 - 1) / 3 * 3 + 1 =
        // 1, and the period would be 2024-01-01~2024-03-31, the previous quarter.
        LocalDate qStart = LocalDate.of(q.getYear(), (q.getMonthValue() - 1) / 3 * 3 + 1, 1);
        assertEquals(qStart + "~" + qStart.plusMonths(3).minusDays(1), period(m));
        // ids sorts the ids as strings, so the order the candidates come back in does not matter.
        // The -1 argument is passed because these are header fields.
        assertEquals("[7201]", OtherIncomeAccountTest.ids(view.f7("zszm", -1)));
        assertEquals("[9009, 9999]", OtherIncomeAccountTest.ids(view.f7("zspm", -1)));

        // a date snaps to its quarter; the form saves through the checks
        m.setValue("startdate", DateUtils.stringToDate("2024-05-10"));
        // May falls in the April-June quarter, so the start date snaps to 04-01 and the end date
        // follows to 06-30.
        assertEquals("2024-04-01~2024-06-30", period(m));
        assertTrue(view.doOperation("save").isSuccess());

        // in one batch an overlapping row and an item outside the ledger are both refused
        OperationResult batch = Operations.execute("totf_general_account", "save", new DynamicObject[]{
                ledger(9009L, "2024-04-01", "2024-06-30", "hand"), ledger(9999L, "2024-07-01", "2024-09-30", "hand")}, new OperateOption());
        // One error per row. The first row overlaps the April-June ledger just saved from the
        // form, and the second is refused for item 9999, which the second message names.
        assertEquals(2, batch.getAllErrorOrValidateInfo().size());
        assertTrue(batch.getAllErrorOrValidateInfo().get(1).getMessage().contains("当前台账不支持导入征收品目：“其他海域收入”"));
        // The count is still two, so neither batch row was stored.
        assertEquals(2, QueryServiceHelper.query("totf_general_account", "id", new QFilter[0]).size());

        // an imported row takes pay period and rate from the card
        assertTrue(Operations.execute("totf_general_account", "save", new DynamicObject[]{
                ledger(9009L, "2024-07-01", "2024-09-30", "import")}, new OperateOption()).isSuccess());
        DynamicObject imported = QueryServiceHelper.queryOne("totf_general_account", "payperiod,rate",
                new QFilter[]{new QFilter("sourcedata", "=", "import")});
        // The imported row was saved without a pay period or rate, and both were filled in from
        // the card.
        assertEquals("season", imported.getString("payperiod"));
        assertEquals(0, new BigDecimal("0.3").compareTo(imported.getBigDecimal("rate")));

        // the list's item filter offers the ledger's items
        ListView list = ListView.open(ShowFormHelper.createShowListForm("totf_general_account", true), null);
        // get() throws if no zspm column exists, which would fail the test at this point.
        CommonFilterColumn zspm = (CommonFilterColumn) list.filterColumns.stream().filter(c -> "zspm.name".equals(c.getFieldName())).findFirst().get();
        // Combo values are ids in string form, so 9009 is matched as "9009".
        assertTrue(zspm.getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList()).contains("9009"));
        // The three rows are the form-saved ledger, the imported ledger and one row from the seed.
        assertEquals(3, list.rows.size());
        // the declare-status filter, through the ledger's declaration, offers no "undeclare"
        CommonFilterColumn status = (CommonFilterColumn) list.filterColumns.stream().filter(c -> "sbbid.declarestatus".equals(c.getFieldName())).findFirst().get();
        // The values are sorted before comparison, so only the set offered matters, not the order
        // of the combo items.
        assertEquals("[declared, declaring]", status.getComboItems().stream().map(i -> i.getValue()).sorted().collect(Collectors.toList()).toString());
    }
}
