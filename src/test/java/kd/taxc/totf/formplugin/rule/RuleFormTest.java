/*
 * Opens rule bills and the rule-card page for org 101 and user 7. newBill opens a form in ADDNEW
 * and adds orgid only when one is given. The first test shows that the sub-item F7 depends on the
 * chosen collection item, and that a new culture-fee rule falls back to a permitted taxpayer org.
 * The second test drives totf_rule_configs: a refused tree search, editing a rule from its card
 * with the new name shown afterwards, and a new rule refused by the licence.
 */
package kd.taxc.totf.formplugin.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.standin.Seed;
import kd.bos.standin.View;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;

class RuleFormTest {

    @BeforeEach
    void seed() {
        Seed.reset();
        Seed.load("seed/rules.json");
        RequestContext.get().setOrgId(101L);
        RequestContext.get().setCurrUserId(7L);
    }

    private static View newBill(String formId, String orgid) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setStatus(OperationStatus.ADDNEW);
        if (orgid != null) {
            p.setCustomParam("orgid", orgid);
        }
        return View.open(p, null);
    }

    @Test
    void subItemNeedsItemAndNewCultureFeeRuleTakesATaxpayerOrg() {
        View ghjf = newBill("totf_rule_ghjf", null);
        // With no collection item, the F7 returns null and an error is recorded.
        assertNull(ghjf.f7("zszm", -1));
        assertEquals("请先选择征收品目。", ghjf.errors.get(0));
        ghjf.getModel().setValue("collectionitem", 401L);
        List<Object> offered = new ArrayList<>();
        ghjf.f7("zszm", -1).forEach(r -> offered.add(r.getPkValue()));
        // Only the sub-items of item 401 are offered.
        assertEquals("[601, 602]", offered.toString());
        ghjf.getModel().setValue("zszm", 601L);
        // Changing the item clears the sub-item chosen under the old item.
        ghjf.getModel().setValue("collectionitem", 402L);
        assertNull(ghjf.getModel().getValue("zszm"));

        // orgid 102 and the login org 102 have no enabled "qtsf": the first permitted taxpayer org with it
        RequestContext.get().setOrgId(102L);
        View whsy = newBill("totf_rule_whsyjsf", "102");
        assertEquals(101L, ((DynamicObject) whsy.getModel().getValue("org")).getLong("id"));
        // Once the fallback org is used, the orgid parameter is removed.
        assertNull(whsy.getFormShowParameter().getCustomParam("orgid"));
        // With no orgid and login org 102 still set, no org is filled.
        assertNull(newBill("totf_rule_whsyjsf", null).getModel().getValue("org"));
    }

    @Test
    void waterFundRuleCardsOfTheChosenOrg() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("totf_rule_configs");
        p.setCustomParam("ruletype", "public");
        View cards = View.open(p, null);
        // No orgid is passed, so the current node comes from the login org, 101.
        assertEquals("101", cards.pageCache.get("CURRENT_NODE"));
        assertEquals(1, cards.getModel().getEntryRowCount("waterfundentity"));
        assertEquals("水利基金规则A", cards.getModel().getValue("waterfundrulename", 0));

        // 华南公司 has "qtsf" off: refused, the tree stays on 101
        cards.search("entitysearchap", "华南");
        assertEquals("当前税务组织未启用该税种。", cards.errors.get(0));
        assertEquals("101", cards.pageCache.get("CURRENT_NODE"));
        // The refused org is kept as the temporary node while the current node stays on 101.
        assertEquals("102", cards.pageCache.get("CURRENT_TEMP_NODE"));

        cards.selectRows("waterfundentity", 0);
        // The label opens the selected card's rule, with the current node as orgid.
        cards.click("waterfundrulelabel");
        BillShowParameter shown = (BillShowParameter) cards.shownForms.get(0);
        assertEquals("totf_rule_waterfund", shown.getFormId());
        assertEquals(501L, shown.getPkId());
        assertEquals("101", shown.getCustomParam("orgid"));
        View rule = cards.openShown(shown);
        rule.getModel().setValue("name", "水利基金规则B");
        assertTrue(rule.doOperation("save").isSuccess());
        rule.close();
        // The card row shows the saved name once the rule form closes.
        assertEquals("水利基金规则B", cards.getModel().getValue("waterfundrulename", 0));

        cards.customEvent("tabap", "addNewRule", "{\"ruletype\":\"private\"}");
        assertEquals(TaxcLicenseCheckDataServiceHelper.REFUSAL, cards.errors.get(1));
        // The licence refusal leaves the earlier rule form as the only one shown.
        assertEquals(1, cards.shownForms.size());
    }
}
