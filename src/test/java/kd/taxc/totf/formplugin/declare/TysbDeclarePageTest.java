/*
 * Walks the general declaration pages through openPage. It opens the form for org 1 and checks
 * that the licence refusal leaves the header empty. It then calls the plugin's initModelValue
 * between beginInit and endInit and sets the declare date 2024-05-15. Choosing zspm builds a
 * DeclareRequestModel, keeps it under the sbbid in pageCache, and the test reads it back through
 * DeclareService.keptRequest. closedCallBack is called by hand with the answer the selection
 * dialog would give, and bar_reset rebuilds the kept request. The second test checks that the fss
 * page stores its declaration in totf_tysb_declare_main.
 */
package kd.taxc.totf.formplugin.declare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Seed;
import kd.bos.standin.View;
import kd.taxc.bdtaxr.business.declare.DeclareService;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportPlugin;
import kd.taxc.totf.business.declare.tysb.TysbServiceHelper;

/** The general declaration page qtsf_tysbb, from opening to choosing items, selecting a kept declaration and resetting. */
class TysbDeclarePageTest {
    /**
     * Item ids as seeded: GHJH is the one offered and chosen, and GHCBJ is the item of kept
     * declaration 900.
     */
    static final long GHJH = 1494965873226779648L;
    static final long GHCBJ = 1494965873226903553L;

    @BeforeEach
    void seed() {
        Seed.reset();
        Seed.load("seed/tysb_declare.json");
    }

    static View openPage(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParam("orgid", "1");
        View view = View.open(p, null);
        // the licence refuses the org: the header is left empty
        assertTrue(view.errors.contains(TaxcLicenseCheckDataServiceHelper.REFUSAL), view.errors.toString());
        assertNull(view.getModel().getValue("taxoffice"));
        // behind the check: the header from the tax main, then the declare date chosen
        view.getModel().beginInit();
        plugin(view).initModelValue(false, "1");
        view.getModel().endInit();
        view.getModel().setValue("declaredate", DateUtils.stringToDate("2024-05-15"));
        return view;
    }

    static AbstractDeclareReportPlugin plugin(View view) {
        // The declare report plugin is expected to be the first plugin on the view.
        return (AbstractDeclareReportPlugin) view.plugins.get(0);
    }

    @Test
    void newDeclarationSelectAndReset() {
        View view = openPage("qtsf_tysbb");
        // the org's zero-declared item is told as a tip; the header comes from the tax main
        assertTrue(view.tips.stream().anyMatch(t -> t.contains("工会经费") && t.contains("零申报")), view.tips.toString());
        assertEquals(501L, ((DynamicObject) view.getModel().getValue("taxoffice")).getLong("id"));
        // A declare date of 2024-05-15 starts the page period on 2024-05-01.
        assertEquals("2024-05-01", view.pageCache.get("skssqq"));

        // the item F7 offers the card's items due in May that the refused licence leaves: the zero-declared one
        List<Object> offered = view.f7("zspm", -1).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertEquals(Collections.singletonList(GHJH), offered);

        // choosing an item builds and sends the request: a blank zero-declare row of the previous month
        view.getModel().setValue("zspm", new Object[]{GHJH});
        String sbbid = view.pageCache.get("sbbid");
        // The request covers the month before the declare date, April 1 to April 30.
        DeclareRequestModel kept = DeclareService.keptRequest(Long.valueOf(sbbid), null);
        assertEquals("2024-04-01", kept.getSkssqq());
        assertEquals("2024-04-30", kept.getSkssqz());
        assertEquals("501", kept.getBusinessValue("taxoffice"));
        assertTrue(kept.getBusinessValue("zspm").contains("\"totf_sjfzsf_dtb#zspm\":\"工会经费\""), kept.getBusinessValue("zspm"));
        assertEquals(Boolean.TRUE, view.enabled.get("zspm"));

        // bar_selectsbb is refused by the licence; behind it, the kept declarations of the month, the new one first,
        // and the dialog's answer: choosing one loads its number and items
        view.clickItem("bar_selectsbb");
        // The licence refuses bar_selectsbb, so no selection form is shown; the helper it would
        // use is then queried directly.
        assertTrue(view.shownForms.stream().noneMatch(f -> "totf_tysb_selectsbb".equals(f.getFormId())));
        // The ids are listed newest first: the declaration just created, then the seeded 900.
        assertEquals(Arrays.asList(Long.valueOf(sbbid), 900L), TysbServiceHelper.querySbbIds(1L, 501L, DateUtils.stringToDate("2024-05-15"), "qtsf_tysbb"));
        Map<String, Object> back = new HashMap<>();
        back.put("key", "btnok");
        back.put("data", new ListSelectedRow(900L));
        // The event carries key btnok and the chosen row 900, the shape of the dialog's return.
        plugin(view).closedCallBack(new ClosedCallBackEvent(view, "totf_tysb_selectsbb", back));
        assertEquals("TY-0900", view.getModel().getValue("declarenumber"));
        assertEquals("900", view.pageCache.get("sbbid"));
        DynamicObjectCollection items = (DynamicObjectCollection) view.getModel().getValue("zspm");
        // zspm is a multi-select base-data collection, so the item id is read through
        // fbasedataid.id.
        assertEquals(GHCBJ, items.get(0).getLong("fbasedataid.id"));

        // reset asks, warns that the season item does not fit May, and rebuilds the declaration
        view.clickItem("bar_reset");
        // Yes confirms the reset; a tip then warns about the quarterly item, and the kept request
        // for 900 is rebuilt with it.
        view.answerConfirm(MessageBoxResult.Yes);
        assertTrue(view.tips.stream().anyMatch(t -> t.contains("工会筹备金") && t.contains("缴纳期限已改")), view.tips.toString());
        assertTrue(DeclareService.keptRequest(900L, null).getBusinessValue("zspm").contains("工会筹备金"));
    }

    @Test
    void fssNewDeclaration() {
        // qtsf_fsstysbb: opening (behind the licence), then a new declare date, starts a new declaration of that month at the org's tax office
        View view = openPage("qtsf_fsstysbb");
        String sbbid = view.pageCache.get("sbbid");
        // A positive id shows that opening the page already started a new declaration.
        assertTrue(Long.parseLong(sbbid) > 0);
        assertEquals(view.pageCache.get("sbbbillno"), view.getModel().getValue("declarenumber"));
        assertEquals("2024-05-01", view.pageCache.get("skssqq"));
        assertEquals("2024-05-31", view.pageCache.get("skssqz"));
        assertEquals("501", view.pageCache.get("taxauthority"));
        assertEquals(501L, ((DynamicObject) view.getModel().getValue("taxoffice")).getLong("id"));
        // choosing the zero-declared refuse fee sends the request: kept under that id and number where the pages read it
        view.getModel().setValue("zspm", new Object[]{ZspmConstant.ID_CZLJCLF_ZPSM});
        DynamicObject kept = QueryServiceHelper.queryOne("totf_tysb_declare_main", "billno,type,entryentity.zspm", new QFilter[]{new QFilter("id", "=", Long.valueOf(sbbid))});
        // The kept record uses the page's declaration number as billno and the page's form id as
        // type.
        assertEquals(Arrays.asList(view.getModel().getValue("declarenumber"), "qtsf_fsstysbb", "城镇垃圾处理费"),
                Arrays.asList(kept.get("billno"), kept.get("type"), kept.get("entryentity.zspm")));
    }
}
