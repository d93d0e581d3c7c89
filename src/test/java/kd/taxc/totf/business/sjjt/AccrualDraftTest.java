/*
 * Drives the totf_jtdg_list draft page through a View and UnifiedDeclareReportEditPlugin. Opening
 * it for org 101 fills tax category, provision plan and accounting org, and changing skssqq snaps
 * the period to the plan's month and refetches the rule cells. Saving stores the draft with
 * jtynsesum summed from the row, regetdata stores a fetch result for that draft, and a planless
 * org clears the plan and blocks saving. The steps form one test because each relies on the model
 * state the previous one left.
 */
package kd.taxc.totf.business.sjjt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Seed;
import kd.bos.standin.View;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.formplugin.taxdeclare.UnifiedDeclareReportEditPlugin;

class AccrualDraftTest {
    /**
     * The common prefix of row 1's cells; page.cells is keyed by this prefix plus the column name.
     */
    private static final String ROW = "qtsfjtdg_dth#1#qtsfjtdg_dth_";

    @BeforeEach
    void seed() {
        Seed.reset();
        Seed.load("seed/accrual-draft.json");
    }

    @Test
    void ruleRowsAreSummedIntoTheSavedDraftAndNoPlanIsRefused() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("totf_jtdg_list");
        p.getCustomParams().put("orgid", "101");
        View view = View.open(p, null);
        // The plugin is bound to the open view, and its cells map reflects the model after each
        // change.
        UnifiedDeclareReportEditPlugin page = UnifiedDeclareReportEditPlugin.of(view);

        DynamicObject draft = view.getModel().getDataEntity();
        assertEquals(1457212597437747200L, draft.getLong("taxcategory.id"));
        assertEquals(301L, draft.getLong("accrualplan.id"), "the org's provision plan");
        assertEquals(101L, draft.getLong("accountorg.id"), "an accounting org accrues for itself");
        assertTrue(draft.getString("number").startsWith("totf_jtdg_list-"));

        // the user picks a day in March: the monthly plan gives March, the rule fetches March's wages
        view.getModel().setValue("skssqq", DateUtils.stringToDate("2024-03-10"));
        // A pick of 2024-03-10 becomes 2024-03-01 to 2024-03-31.
        assertEquals("2024-03-01", DateUtils.format((java.util.Date) view.getModel().getValue("skssqq")));
        assertEquals("2024-03-31", DateUtils.format((java.util.Date) view.getModel().getValue("skssqz")));
        assertEquals("15000.00", page.cells.get(ROW + "ysx"));
        assertEquals("701", page.cells.get(ROW + "zszm"));
        // stripTrailingZeros lets a stored 0.0200 compare as "0.02".
        assertEquals("0.02", new BigDecimal(page.cells.get(ROW + "lhdwse")).stripTrailingZeros().toPlainString());
        assertEquals("101", page.cells.get(ROW + "accountorg"));

        view.clickItem("save");
        // The first success message after save is the success text.
        assertEquals("保存成功。", view.successes.get(0));
        // This filter on March's bill number is reused after the April save to show that March's
        // draft is unchanged.
        QFilter[] march = {new QFilter("billno", "=", draft.getString("number"))};
        DynamicObject saved = QueryServiceHelper.queryOne("totf_jtdg_list", "id,jtynsesum,accrualplan", march);
        assertEquals(0, new BigDecimal("300").compareTo(saved.getBigDecimal("jtynsesum")), "15000 x 2%");
        assertEquals(301L, saved.getLong("accrualplan"));

        // the user re-fetches the saved draft: the fetch result kept with it is of the plug-in's regetdata branch
        view.clickItem("regetdata");
        assertTrue(QueryServiceHelper.queryOne("bdtaxr_rulefetch_result", "result", new QFilter[]{
                new QFilter("draftid", "=", saved.getLong("id"))}).getString("result").contains("\"customEvent\":\"regetdata\""));

        // April is another draft: saving it leaves March's
        view.getModel().setValue("skssqq", DateUtils.stringToDate("2024-04-10"));
        // April's fetch gives 999.00, so the cells now belong to a new draft, not to March's.
        assertEquals("999.00", page.cells.get(ROW + "ysx"));
        view.clickItem("save");
        // Two drafts now exist: March and April.
        assertEquals(2, QueryServiceHelper.query("totf_jtdg_list", "id", new QFilter[0]).size());
        assertEquals(0, new BigDecimal("300").compareTo(QueryServiceHelper.queryOne("totf_jtdg_list", "jtynsesum", march)
                .getBigDecimal("jtynsesum")));

        // another org without a plan: the plan is cleared and saving is refused
        view.getModel().setValue("org", 102L);
        assertNull(view.getModel().getValue("accrualplan"));
        assertTrue(view.errors.contains("当前组织无可用的计税方案。"));
        // Clearing the errors ensures that index 0 below is the refusal raised by save, not the
        // one raised by the org change.
        view.errors.clear();
        view.clickItem("save");
        assertEquals("当前组织无可用的计税方案。", view.errors.get(0));
        // The count is still two, so the refused save wrote nothing.
        assertEquals(2, QueryServiceHelper.query("totf_jtdg_list", "id", new QFilter[0]).size());

        // its March ledger has no sub-item: the row is of sub-item 0
        view.getModel().setValue("skssqq", DateUtils.stringToDate("2024-03-10"));
        assertEquals("8000", page.cells.get(ROW + "ysx"));
        // zszm is "0" when the ledger carries no sub-item.
        assertEquals("0", page.cells.get(ROW + "zszm"));
    }
}
