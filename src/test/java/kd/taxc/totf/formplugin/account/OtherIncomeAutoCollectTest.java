/*
 * Drives the auto-collect dialog from the ledger lists, end to end, against seeded rules.
 * openDialog triggers the list's autocollect operation and checks the form and parameters it
 * showed. startDialog then replays the view's opening calls and sets a collection date of
 * 2024-02-15. The single test generates a union-fee ledger and regenerates it after a
 * confirmation. It then uses the refuse-fee list to check scoping by sub-item, a "No" answer, that
 * list's own zero declaration, and a ledger form that maps no cards. The steps share one store and
 * run in order, so later assertions depend on rows saved by earlier steps.
 */
package kd.taxc.totf.formplugin.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Seed;
import kd.bos.standin.View;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** The union-fee and refuse-fee ledger lists open totf_account_autocollect, which generates the ledgers. */
public class OtherIncomeAutoCollectTest {

    @BeforeEach
    void seed() {
        Seed.reset();
        Seed.load("seed/otherincome.json");
        // LOG is static and keeps entries across tests, so it is cleared here. Otherwise
        // LOG.get(0) could read a message left by an earlier test.
        OperatorDialogUtils.LOG.clear();
    }

    /** The list's "autocollect" opens the dialog; the dialog starts behind the licence check (no preOpenForm). */
    private static View openDialog(ListView list) {
        list.doOperation("autocollect");
        // The last shown form is taken because the list keeps every form it opened, and each later
        // openDialog on the same list appends another one.
        FormShowParameter shown = list.shownForms.get(list.shownForms.size() - 1);
        assertEquals("totf_account_autocollect", shown.getFormId());
        assertEquals("1101", shown.getCustomParams().get("orgid"));
        assertEquals(list.getBillFormId(), shown.getCustomParams().get("orginal_FormId"));
        return startDialog(shown, list);
    }

    /**
     * The calls follow the order in which a form opens, so the grid is bound when afterBindData
     * returns. The collection date is set afterwards, and the rows read later cover January 2024.
     */
    private static View startDialog(FormShowParameter shown, ListView list) {
        View view = new View(shown, list);
        view.setView();
        view.initialize();
        view.registerListener();
        view.loadData();
        view.afterBindData();
        view.getModel().setValue("collectiondate", DateUtils.stringToDate("2024-02-15"));
        return view;
    }

    private static ListView list(String entity) {
        ListView list = ListView.open(ShowFormHelper.createShowListForm(entity, true), null);
        // The list is filtered to org 1101, the value openDialog then expects to find passed on as
        // orgid.
        list.getControlFilters().setFilter("org.id", "1101");
        return list;
    }

    /**
     * Saves an app parameter for org 1101 whose value "true" under the given key switches on the
     * zero declaration for that fee.
     */
    private static void zeroDeclare(String key) {
        DynamicObject p = BusinessDataServiceHelper.newDynamicObject("standin_app_param");
        p.set("app", "totf");
        p.set("org", 1101L);
        p.set("key", key);
        p.set("value", "true");
        SaveServiceHelper.save(new DynamicObject[]{p});
    }

    /**
     * Saves a January 2024 row for org 1101 that points at a ledger through the given serial
     * field. It is used to seed rows that a regeneration must leave alone.
     */
    private static void saveJanuaryRow(String entity, String serialField, String serialno) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("org", 1101L);
        row.set("skssqq", DateUtils.stringToDate("2024-01-01"));
        row.set("skssqz", DateUtils.stringToDate("2024-01-31"));
        row.set(serialField, serialno);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    @Test
    void generatesUnionAndRefuseFeeLedgersFromTheRules() {
        ListView list = list("totf_otherincome_account");
        View view = openDialog(list);
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        // Exactly one proposed row, for January and not yet generated, so the first save creates
        // rather than overwrites.
        assertEquals(1, rows.size());
        assertEquals("工会经费", rows.get(0).getString("zspm.name"));
        assertEquals("2024-01-01~2024-01-31", DateUtils.format(rows.get(0).getDate("startdate")) + "~" + DateUtils.format(rows.get(0).getDate("enddate")));
        assertEquals("false", rows.get(0).getString("isgenerated"));

        view.doOperation("save");
        assertTrue(view.closed);
        // The success message is reported both to the list and to OperatorDialogUtils.LOG.
        assertEquals("[台账生成成功。]", list.successes.toString());
        assertEquals("台账生成成功。", OperatorDialogUtils.LOG.get(0).get("message"));
        // the list refreshed on close: 30000 + 20000 in January at rate 0.02
        assertEquals(1, list.rows.size());
        DynamicObject ledger = list.rows.get(0);
        assertEquals("autofetch", ledger.getString("sourcedata"));
        // 30000 + 20000 = 50000 taxable, and 50000 × 0.02 = 1000 payable.
        assertEquals(0, new BigDecimal("50000").compareTo(ledger.getBigDecimal("taxableitem")));
        assertEquals(0, new BigDecimal("1000").compareTo(ledger.getBigDecimal("bqybtse")));
        // Details link to their ledger by storing the ledger id as taxaccountserialno.
        assertEquals(1, QueryServiceHelper.query("totf_ghjf_detail", "id",
                new QFilter[]{new QFilter("taxaccountserialno", "=", ledger.getString("id"))}).size());

        // a second run asks before overwriting; "Yes" replaces the ledger and its details
        View again = openDialog(list);
        // The existing January ledger now marks the row as generated, which is why the save below
        // asks for confirmation first.
        assertEquals("true", again.getModel().getEntryEntity("entryentity").get(0).getString("isgenerated"));
        again.doOperation("save");
        assertEquals(1, again.confirms.size());
        again.answerConfirm(MessageBoxResult.Yes);
        assertTrue(again.closed);
        // Still one ledger and one detail after "Yes": the old ones are replaced, not added to.
        assertEquals(1, QueryServiceHelper.query("totf_otherincome_account", "id", new QFilter[0]).size());
        assertEquals(1, QueryServiceHelper.query("totf_ghjf_detail", "id", new QFilter[0]).size());

        // the refuse-fee ledger ignores the union-fee zero declaration and runs its own engine per sub-item
        zeroDeclare("zerodeclare_ghjf");
        ListView refuse = list("totf_jsxzsyxsf_account");
        View czljclf = openDialog(refuse);
        List<DynamicObject> czRows = czljclf.getModel().getEntryEntity("entryentity");
        assertEquals(1, czRows.size());
        assertEquals(7101L, czRows.get(0).getLong("zszm.id"));
        // another sub-item's January ledger, with its detail and adjustment, is not the one regenerated
        DynamicObject other = BusinessDataServiceHelper.newDynamicObject("totf_jsxzsyxsf_account");
        other.set("org", 1101L);
        other.set("zszm", 7102L);
        other.set("startdate", DateUtils.stringToDate("2024-01-01"));
        other.set("enddate", DateUtils.stringToDate("2024-01-31"));
        SaveServiceHelper.save(new DynamicObject[]{other});
        saveJanuaryRow("totf_czljclf_detail", "taxaccountserialno", other.getString("id"));
        saveJanuaryRow("totf_czljclf_adjust", "serialno", other.getString("id"));
        czljclf.doOperation("save");
        assertEquals("[台账生成成功。]", refuse.successes.toString());
        // The 7102 detail and adjustment each still count one after the 7101 ledger is generated.
        assertEquals(1, QueryServiceHelper.query("totf_czljclf_detail", "id",
                new QFilter[]{new QFilter("taxaccountserialno", "=", other.getString("id"))}).size());
        assertEquals(1, QueryServiceHelper.query("totf_czljclf_adjust", "id",
                new QFilter[]{new QFilter("serialno", "=", other.getString("id"))}).size());
        DynamicObject czLedger = QueryServiceHelper.queryOne("totf_jsxzsyxsf_account", "id,taxableitem,zszm",
                new QFilter[]{new QFilter("zszm", "=", 7101L)});
        assertEquals(0, new BigDecimal("50000").compareTo(czLedger.getBigDecimal("taxableitem")));
        assertEquals(7101L, czLedger.getLong("zszm"));
        // a second run answered "No" keeps the generated ledger as it is
        DynamicObject kept = BusinessDataServiceHelper.loadSingle(czLedger.get("id"), "totf_jsxzsyxsf_account");
        kept.set("taxableitem", BigDecimal.ONE);
        SaveServiceHelper.save(new DynamicObject[]{kept});
        View keep = openDialog(refuse);
        keep.doOperation("save");
        keep.answerConfirm(MessageBoxResult.No);
        assertEquals(0, BigDecimal.ONE.compareTo(QueryServiceHelper.queryOne("totf_jsxzsyxsf_account", "taxableitem",
                new QFilter[]{new QFilter("zszm", "=", 7101L)}).getBigDecimal("taxableitem")));

        // its own zero declaration leaves the grid empty and names the refuse fee
        zeroDeclare("zerodeclare_czljcl");
        // With the refuse fee's own zero-declaration key set, the dialog proposes no rows and
        // reports an error naming the org and the fee.
        View zero = openDialog(refuse);
        assertEquals(0, zero.getModel().getEntryEntity("entryentity").size());
        assertTrue(zero.errors.contains("“组织：工会一公司”的城镇垃圾处理费为零申报，不生成下方数据行。"), zero.errors.toString());

        // opened for a ledger that maps no cards, the grid stays empty
        FormShowParameter embankment = new FormShowParameter();
        embankment.setFormId("totf_account_autocollect");
        // The parameters are copied into a new HashMap, so changing orginal_FormId does not alter
        // the parameters recorded for the form the list showed.
        embankment.setCustomParams(new HashMap<>(refuse.shownForms.get(0).getCustomParams()));
        embankment.getCustomParams().put("orginal_FormId", "totf_embankment_account");
        // startDialog is called directly because no list operation opens the dialog for this form.
        assertEquals(0, startDialog(embankment, refuse).getModel().getEntryEntity("entryentity").size());
    }
}
