/*
 * Checks that the org's provision plan decides which dimension fields three ledger forms show,
 * require and default. Each ledger form is built by running the view's lifecycle steps by hand and
 * is given a January period. Setting org, and for the union fee the item, then applies the plan.
 * The water-fund save checks that a missing required dimension cancels the save.
 */
package kd.taxc.totf.business.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Seed;
import kd.bos.standin.View;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * The provision-dimension fields of the water-fund, culture-fee and union-fee ledgers, as the org's provision
 * plan asks.
 */
public class ProvisionDimensionTest {

    @BeforeEach
    public void seed() {
        // Reset before load so the saved ledger of one run is not seen by the next.
        Seed.reset();
        Seed.load("seed/provision-dimension.json");
    }

    /** A new ledger, behind the licence check of its edit plug-in (preOpenForm is not run). */
    private static View newLedger(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        // The view's steps run in the order the form runs them, ending with afterBindData, before
        // any value is set.
        View view = new View(p, null);
        view.setView();
        view.initialize();
        view.registerListener();
        view.loadData();
        view.afterBindData();
        view.getModel().setValue("startdate", DateUtils.stringToDate("2024-01-01"));
        view.getModel().setValue("enddate", DateUtils.stringToDate("2024-01-31"));
        return view;
    }

    private static boolean mustInput(View view, String key) {
        // Reads the required flag from the field's control rather than from the model.
        return ((BasedataEdit) view.getControl(key)).isMustInput();
    }

    @Test
    public void showsRequiresAndDefaultsTheDimensionsThePlanAsksFor() {
        View fund = newLedger("totf_water_fund");
        fund.getModel().setValue("sourcedata", "hand");
        // Org 1001's plan makes account org and business dimension shown and required, with
        // account org 1002 and map 8801 filled in.
        fund.getModel().setValue("org", 1001L);
        assertEquals(Boolean.TRUE, fund.visible.get("accountorg"));
        assertTrue(mustInput(fund, "accountorg"));
        assertEquals(1002L, ((DynamicObject) fund.getModel().getValue("accountorg")).getLong("id"));
        assertEquals(Boolean.TRUE, fund.visible.get("busdimension"));
        assertTrue(mustInput(fund, "busdimension"));
        assertEquals(8801L, ((DynamicObject) fund.getModel().getValue("busdimensionmap")).getLong("id"));
        // the business-dimension F7 lists the dimensions of the plan's map only
        List<DynamicObject> choices = fund.f7("busdimension", -1);
        // Only one dimension, "华东", belongs to map 8801.
        assertEquals(1, choices.size());
        assertEquals("华东", choices.get(0).getString("name"));
        // a save without the required business dimension is cancelled with a tip
        assertNull(fund.doOperation("save"));
        assertEquals("[请按要求填写“业务维度”。]", fund.tips.toString());
        fund.getModel().setValue("busdimension", 8811L);
        // Once 8811 is chosen, the save goes through and the row is stored with that dimension.
        assertNotNull(fund.doOperation("save"));
        assertTrue(QueryServiceHelper.exists("totf_water_fund", new QFilter[]{new QFilter("busdimension", "=", 8811L)}));

        // the culture-fee ledger follows its own category's plan, required for hand entry
        View culture = newLedger("totf_whsyjsf_account");
        culture.getModel().setValue("org", 1001L);
        // A new culture-fee ledger defaults to "handadd", so the required rule for hand entry
        // applies at once.
        assertEquals("handadd", culture.getModel().getValue("datasource"));
        assertEquals(Boolean.TRUE, culture.visible.get("busdimension"));
        assertTrue(mustInput(culture, "busdimension"));

        // the union fee: only the GHCBJ item has a plan, and choosing it applies the account org
        View union = newLedger("totf_otherincome_account");
        union.getModel().setValue("org", 1001L);
        // Before an item is chosen, the union-fee ledger keeps account org hidden.
        assertEquals(Boolean.FALSE, union.visible.get("accountorg"));
        union.getModel().setValue("zspm", ZspmConstant.ID_GHCBJ_ZPSM);
        assertEquals(Boolean.TRUE, union.visible.get("accountorg"));
        assertEquals(1002L, ((DynamicObject) union.getModel().getValue("accountorg")).getLong("id"));
        // The GHCBJ plan fills in account org only; the business dimension stays hidden.
        assertEquals(Boolean.FALSE, union.visible.get("busdimension"));
    }
}
