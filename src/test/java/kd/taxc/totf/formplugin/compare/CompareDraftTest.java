/*
 * Opens the compare form totf_compare_list for org 101 and reads both the model and the report
 * cells exposed through UnifiedDeclareReportEditPlugin.of. Setting skssqq is what drives the page:
 * it widens the period to the card's frequency, takes a new draft number and reloads the cells,
 * which are keyed as sheet#row#field. Save stores the totals, and the test reads them back by
 * billno. A date whose period has no valid card raises an error and leaves skssqz empty. The
 * second test swaps in a dimension seed and checks each row's account org and amounts separately.
 */
package kd.taxc.totf.formplugin.compare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Date;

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

class CompareDraftTest {

    @BeforeEach
    void seed() {
        Seed.reset();
        Seed.load("seed/compare-draft.json");
    }

    @Test
    void comparesAccruedWithDeclaredAndStoresTheTotals() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("totf_compare_list");
        p.getCustomParams().put("orgid", "101");
        View view = View.open(p, null);
        UnifiedDeclareReportEditPlugin page = UnifiedDeclareReportEditPlugin.of(view);
        // The category is taken from the tax card in the seed, before any period is chosen.
        assertEquals(1457212597437747200L, view.getModel().getDataEntity().getLong("taxcategory.id"), "from the card");
        assertEquals("season", view.getModel().getValue("frequency"));
        // The current number is kept so the test can show that changing the date issues a new one.
        String lastNumber = view.getModel().getDataEntity().getString("number");

        // a day of 2024's first quarter: the season of the card, a new draft number, the page reloaded
        view.getModel().setValue("skssqq", DateUtils.stringToDate("2024-02-15"));
        assertEquals("2024-01-01", DateUtils.format((Date) view.getModel().getValue("skssqq")));
        assertEquals("2024-03-31", DateUtils.format((Date) view.getModel().getValue("skssqz")));
        String number = view.getModel().getDataEntity().getString("number");
        assertNotEquals(lastNumber, number);
        // Cell keys join sheet, row and field with "#"; row 1 is the first data row.
        assertEquals("1494965873226779648", page.cells.get("qtsfrta_dth_1#1#qtsfrta_dth_zspm"));
        assertEquals(0, new BigDecimal("300").compareTo(new BigDecimal(page.cells.get("qtsfrta_dth_1#1#qtsfrta_dth_jtse"))),
                "only the audited accrual draft counts");
        assertEquals(0, new BigDecimal("120").compareTo(new BigDecimal(page.cells.get("qtsfrta_dth_1#1#qtsfrta_dth_sbse"))));

        view.clickItem("save");
        DynamicObject saved = QueryServiceHelper.queryOne("totf_compare_list", "totaljtse,totalsbse,totalbtse,frequency,drafttype,templatetype",
                new QFilter[]{new QFilter("billno", "=", number)});
        assertEquals(0, new BigDecimal("300").compareTo(saved.getBigDecimal("totaljtse")));
        assertEquals(0, new BigDecimal("120").compareTo(saved.getBigDecimal("totalsbse")));
        // 300 accrued minus 120 declared gives 180.
        assertEquals(0, new BigDecimal("180").compareTo(saved.getBigDecimal("totalbtse")));
        assertEquals("season", saved.getString("frequency"));
        assertEquals("ghjf_bd", saved.getString("drafttype"));
        assertEquals("QTSFRTA", saved.getString("templatetype"));

        // a date whose period has no card is refused and clears the period
        view.getModel().setValue("skssqq", DateUtils.stringToDate("2019-05-01"));
        // The last error is read because earlier actions may already have added errors.
        assertEquals("税种卡片未启用或不在有效期内，请前往“纳税主体信息”维护卡片。", view.errors.get(view.errors.size() - 1));
        assertNull(view.getModel().getValue("skssqz"));
    }

    @Test
    void aDimensionPlanComparesEachAccountOrgAndDimension() {
        // beforeEach has already loaded the draft seed, so it is reset again and only the
        // dimension seed is loaded.
        Seed.reset();
        Seed.load("seed/compare-dimension.json");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("totf_compare_list");
        p.getCustomParams().put("orgid", "101");
        View view = View.open(p, null);
        UnifiedDeclareReportEditPlugin page = UnifiedDeclareReportEditPlugin.of(view);
        view.getModel().setValue("skssqq", DateUtils.stringToDate("2024-02-15"));
        // one row per draft row: its accrued amount, and the pay records of its account org and dimension
        assertEquals("102", page.cells.get("qtsfrta_dth_1#2#qtsfrta_dth_accountorg"));
        assertEquals(0, new BigDecimal("200").compareTo(new BigDecimal(page.cells.get("qtsfrta_dth_1#1#qtsfrta_dth_jtse"))));
        assertEquals(0, new BigDecimal("150").compareTo(new BigDecimal(page.cells.get("qtsfrta_dth_1#1#qtsfrta_dth_sbse"))));
        assertEquals(0, new BigDecimal("100").compareTo(new BigDecimal(page.cells.get("qtsfrta_dth_1#2#qtsfrta_dth_jtse"))));
        assertEquals(0, new BigDecimal("50").compareTo(new BigDecimal(page.cells.get("qtsfrta_dth_1#2#qtsfrta_dth_sbse"))));
    }
}
