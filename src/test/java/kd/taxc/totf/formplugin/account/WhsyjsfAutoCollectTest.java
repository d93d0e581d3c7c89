/*
 * Tests the auto-collect form opened from the ledger list. openList and openAutoCollect build the
 * list for org 1001, then run the form's lifecycle steps in the host's order. Setting
 * collectiondate fills the entry rows, and save asks for confirmation before writing ledgers and
 * detail rows to Store. The first test follows one collected ledger into the edit page's breakdown
 * and an adjustment, then shows that a ledger with a submitted declaration blocks collecting
 * again. The second test loads a dimension seed on top of the base seed and expects one ledger per
 * accounting org.
 */
package kd.taxc.totf.formplugin.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Seed;
import kd.bos.standin.Store;
import kd.bos.standin.View;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;

/** The culture-fee ledger auto-collect, opened from the ledger list. */
public class WhsyjsfAutoCollectTest {

    @BeforeEach
    void seed() {
        Seed.reset();
        Seed.load("seed/whsyjsf.json");
        RequestContext.get().setOrgId(1001L);
        // LOG is static and is asserted to hold exactly one entry after a save, so it is emptied
        // before each test.
        OperatorDialogUtils.LOG.clear();
    }

    /**
     * The same parser builds both the values that are set and the expected dates, so comparisons
     * match in any time zone.
     */
    static Date date(String s) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(s);
    }

    /** The list's "autocollect" form, opened with the host's steps after preOpenForm (behind the licence check). */
    static View openAutoCollect(ListView list) {
        list.doOperation("autocollect");
        // The newest shown form is taken, so a second call on the same list opens a fresh
        // auto-collect form and not the first one.
        View form = new View(list.shownForms.get(list.shownForms.size() - 1), list);
        // The steps run in the host's order, ending with afterBindData. Listeners are registered
        // before the caller sets collectiondate, so that later change reaches the plugin.
        form.setView();
        form.initialize();
        form.registerListener();
        form.loadData();
        form.afterBindData();
        return form;
    }

    static ListView openList() {
        ListView list = ListView.open(ShowFormHelper.createShowListForm("totf_whsyjsf_account", true), null);
        list.getControlFilters().setFilter("org.id", "1001");
        return list;
    }

    @Test
    void collectsTheCardItemsOfThePeriodAndOverwritesTheOldLedger() throws Exception {
        ListView list = openList();
        View form = openAutoCollect(list);
        // The form's org defaults to the list's org, 1001.
        assertEquals(1001L, ((DynamicObject) form.getModel().getValue("org")).getLong("id"));

        // A collection date of 2024-04-15 collects the previous month, March 1 to March 31, as the
        // row dates show.
        form.getModel().setValue("collectiondate", date("2024-04-15"));
        // one row: the card's 0096 item valid in March (the season item ended in 2023)
        assertEquals(1, form.getModel().getEntryRowCount("entryentity"));
        DynamicObject row = form.getModel().getEntryEntity("entryentity").get(0);
        assertEquals(4001L, row.getLong("zszm.id"));
        assertEquals(date("2024-03-01"), row.getDate("startdate"));
        assertEquals(date("2024-03-31"), row.getDate("enddate"));
        assertEquals("true", row.getString("isgenerated"));

        form.doOperation("save");
        assertEquals(1, form.confirms.size());
        // The confirm names the period start 2024-03-01 for the ledger that will be overwritten.
        assertTrue(form.confirms.get(0).contains("2024-03-01"));
        form.answerConfirm(MessageBoxResult.Yes);

        assertTrue(form.closed);
        assertEquals("[台账生成成功。]", list.successes.toString());
        assertEquals(1, OperatorDialogUtils.LOG.size());
        // Only ledgers with datasource autofetch are counted, so the seeded ledger 11 is left out.
        // The id check below shows the collected ledger is a new record.
        List<DynamicObject> ledgers = Store.select("totf_whsyjsf_account", new QFilter("datasource", "=", "autofetch"));
        assertEquals(1, ledgers.size());
        DynamicObject ledger = ledgers.get(0);
        assertTrue(ledger.getLong("id") != 11L);
        assertEquals(3001L, ledger.getLong("taxoffice.id"));
        assertEquals(4001L, ledger.getLong("zszm.id"));
        assertEquals("month", ledger.getString("payperiod"));
        // 10000 + 2500.50 in March; the April row is outside the period
        assertEquals(0, new BigDecimal("12500.50").compareTo(ledger.getBigDecimal("taxableitem")));
        // 12500.50 × 0.03 = 375.015, which rounds half-up to 375.02. bqybtse equals amount because
        // the new ledger has no deduction.
        assertEquals(0, new BigDecimal("375.02").compareTo(ledger.getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("375.02").compareTo(ledger.getBigDecimal("bqybtse")));
        List<DynamicObject> details = Store.select("totf_whsyjsf_detail");
        assertEquals(1, details.size());
        // The detail row points to its ledger through taxaccountserialno, which holds the ledger
        // id as a string.
        assertEquals(ledger.getString("id"), details.get(0).getString("taxaccountserialno"));
        assertEquals(0, new BigDecimal("12500.50").compareTo(details.get(0).getBigDecimal("amount")));
        // the list was refreshed on return and shows the new ledger
        assertTrue(list.rows.stream().anyMatch(r -> r.getLong("id") == ledger.getLong("id")));

        // the ledger's breakdown: one card per rule, with the rule's culture-fee item; an adjustment follows to the ledger
        View edit = WhsyjsfAccountEditTest.openBehindLicence(WhsyjsfAccountEditTest.param(OperationStatus.EDIT, ledger.getPkValue()));
        // lookdetail shows the org breakdown. The hyperlink on its first taxableitem opens the
        // card detail of that row.
        edit.doOperation("lookdetail");
        View orgs = edit.openShown(edit.shownForms.get(0));
        orgs.hyperLinkClick("entryentity", "taxableitem", 0);
        View detail = orgs.openShown(orgs.shownForms.get(0));
        DynamicObjectCollection cards = detail.getModel().getEntryEntity("entryentitycard");
        assertEquals("[广告收入/文化事业建设费, 手工录入调整金额/null]", cards.stream()
                .map(c -> c.getString("titlename") + "/" + c.getString("taxitem")).collect(Collectors.toList()).toString());
        // The adjustment goes on card row 1, the manual-adjustment card: 12500.50 − 500.50 =
        // 12000, and 12000 × 0.03 = 360.00.
        detail.getModel().setValue("adjustamount", new BigDecimal("-500.50"), 1);
        detail.doOperation("save");
        DynamicObject adjusted = Store.load("totf_whsyjsf_account", ledger.getPkValue());
        assertEquals(0, new BigDecimal("12000").compareTo(adjusted.getBigDecimal("taxableitem")));
        assertEquals(0, new BigDecimal("360.00").compareTo(adjusted.getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("360.00").compareTo(adjusted.getBigDecimal("bqybtse")));

        // once its declaration is submitted, the ledger is not collected again
        ledger.set("sbbid", 9501L);
        // Saved so that the next collection reads the sbbid from Store.
        Store.save(ledger);
        View again = openAutoCollect(list);
        again.getModel().setValue("collectiondate", date("2024-04-15"));
        again.doOperation("save");
        again.answerConfirm(MessageBoxResult.Yes);
        // The refusal appears as a tip after the confirm, and no new autofetch ledger replaces the
        // submitted one; its id is unchanged.
        assertEquals("[台账生成的申报表已提交审核，不允许重新取数。]", again.tips.toString());
        assertEquals(ledger.getLong("id"), Store.select("totf_whsyjsf_account", new QFilter("datasource", "=", "autofetch")).get(0).getLong("id"));
    }

    @Test
    void dimensionPlanGivesOneLedgerPerAccountingOrg() throws Exception {
        Seed.load("seed/whsyjsf_dimension.json");
        View form = openAutoCollect(openList());
        form.getModel().setValue("collectiondate", date("2024-04-15"));
        form.doOperation("save");
        form.answerConfirm(MessageBoxResult.Yes);

        // Ledgers are keyed by accounting org, so two ledgers for one org would collapse into one
        // entry; a size of 3 proves three distinct orgs.
        Map<Long, DynamicObject> byOrg = new HashMap<>();
        for (DynamicObject l : Store.select("totf_whsyjsf_account", new QFilter("datasource", "=", "autofetch"))) {
            byOrg.put(l.getLong("accountorg.id"), l);
        }
        assertEquals(3, byOrg.size());
        assertEquals(0, new BigDecimal("375.02").compareTo(byOrg.get(1001L).getBigDecimal("amount")));
        // At the 0.03 rate, 30.00 and 60.00 correspond to detail amounts of 1000 and 2000.
        assertEquals(0, new BigDecimal("30.00").compareTo(byOrg.get(1002L).getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("60.00").compareTo(byOrg.get(1003L).getBigDecimal("amount")));
        assertEquals(3, Store.select("totf_whsyjsf_detail").size());
        for (DynamicObject d : Store.select("totf_whsyjsf_detail")) {
            // taxaccountserialno is stored as a string, so it is parsed to a Long before loading
            // the ledger.
            DynamicObject ledger = Store.load("totf_whsyjsf_account", Long.valueOf(d.getString("taxaccountserialno")));
            assertEquals(ledger.getLong("accountorg.id"), d.getLong("accountorg.id"));
            // Each ledger amount is recomputed from its single detail row at 0.03, scale 2,
            // rounded half-up, which ties every detail row to exactly one ledger.
            assertEquals(0, d.getBigDecimal("amount").multiply(new BigDecimal("0.03")).setScale(2, BigDecimal.ROUND_HALF_UP)
                    .compareTo(ledger.getBigDecimal("amount")));
        }
    }
}
