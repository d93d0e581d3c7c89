/*
 * Drives the disabled-employment-fund declaration end to end through page, list and scheduled
 * task, against data reloaded before each test. The page test first shows the licence refusal. It
 * then sets org and office inside beginInit/endInit and follows the declare date into a quarter, a
 * saved declaration and its initialised cells. The list test opens the page from "new" and from a
 * bill-number link, then pays a declaration through the date dialog. The task test checks that
 * only the missing quarter's declaration is created.
 */
package kd.taxc.totf.business.declare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Seed;
import kd.bos.standin.View;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareMQSender;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.totf.business.task.CjrjybzjDeclareInitTask;

/** The disabled-employment-fund declaration — its page, its list with pay, and the initialising task. */
class CjrjybzjDeclareTest {
    /**
     * Entity holding the declarations; every load and query below reads it.
     */
    static final String TSC = "tpo_declare_main_tsc";

    @BeforeEach
    void seed() {
        // Reset before load, so each test starts from the same rows and earlier saves or payments
        // do not leak.
        Seed.reset();
        Seed.load("seed/cjrjybzj_declare.json");
        RequestContext.get().setOrgId(1L);
        // Cleared so the single message counted in the pay test is that test's own.
        DeclareMQSender.MESSAGES.clear();
    }

    @Test
    void pageLoadsPeriodAndInitializes() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("totf_cjrjybzj");
        // Opening runs the licence check for the login org set in seed().
        View view = View.open(p, null);
        // the licence refuses the login org: the page stays without org and tax office
        assertNull(view.getModel().getValue("org"));
        assertNull(view.getModel().getValue("taxoffice"));
        assertTrue(view.errors.contains(TaxcLicenseCheckDataServiceHelper.REFUSAL), view.errors.toString());

        // behind the check: org and office in place, the declare date chosen gives the season card's quarter
        view.getModel().beginInit();
        view.getModel().setValue("org", 1L);
        view.getModel().setValue("taxoffice", 501L);
        view.getModel().endInit();
        // A declare date of 2024-04-10 falls in the month after Q1 closes, so the period becomes
        // 2024-01-01 to 2024-03-31 and a declaration is saved.
        view.getModel().setValue("declaredate", DateUtils.stringToDate("2024-04-10"));
        assertEquals("2024-01-01", view.pageCache.get("skssqq"));
        assertEquals("2024-03-31", view.pageCache.get("skssqz"));
        // The page cache's "sbbid" is the only link from the page to the saved declaration.
        DynamicObject declare = BusinessDataServiceHelper.loadSingle(Long.valueOf(view.pageCache.get("sbbid")), TSC);
        assertEquals(view.getModel().getValue("billno"), declare.getString("billno"));
        assertEquals("totf_cjrjybzj", declare.getString("templatetype"));
        assertEquals(501L, declare.getLong("taxauthority.id"));
        assertEquals("2024-04-10", DateUtils.format(declare.getDate("declaredate")));

        // "initialize" asks, then writes the bureau's values of the quarter into the declaration
        view.doOperation("initialize");
        // The operation only asks; nothing is written until the confirm is answered Yes.
        assertEquals(1, view.confirms.size());
        view.answerConfirm(MessageBoxResult.Yes);
        declare = BusinessDataServiceHelper.loadSingle(declare.getPkValue(), TSC);
        JSONObject cells = JSON.parseObject(declare.getString("data"));
        assertEquals("120.5", cells.getString("cjrbqyjse"));
        assertEquals("30", cells.getString("snzzzgrs"));
        // Only the bureau's figures are written; the name cell stays absent from "data".
        assertNull(cells.get("nsrmc"));
        // The remark JSON holds a "<cell>_modifytype" entry for each written cell.
        assertEquals("3", JSON.parseObject(declare.getString("remark")).getString("cjrbqyjse_modifytype"));

        // another tax office reloads the quarter as a declaration of its own, with a new number
        view.getModel().setValue("taxoffice", 502L);
        DynamicObject other = BusinessDataServiceHelper.loadSingle(Long.valueOf(view.pageCache.get("sbbid")), TSC);
        assertEquals(502L, other.getLong("taxauthority.id"));
        assertNotEquals(declare.getPkValue(), other.getPkValue());
        assertNotEquals(declare.getString("billno"), other.getString("billno"));
        assertEquals(501L, BusinessDataServiceHelper.loadSingle(declare.getPkValue(), TSC).getLong("taxauthority.id"));

        // a May declare date has no quarter due: tip, date cleared
        view.getModel().setValue("declaredate", DateUtils.stringToDate("2024-05-20"));
        assertTrue(view.tips.contains("没有符合纳税期限的“征收品目”。"), view.tips.toString());
        assertNull(view.getModel().getValue("declaredate"));
    }

    @Test
    void listOpensDeclarationsAndPays() {
        ListView list = ListView.open(ShowFormHelper.createShowListForm("totf_jybz_declare_query", true), null);
        // Only declaration 700 is in the list's data.
        assertEquals(Collections.singletonList(700L), list.rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));

        list.doOperation("new");
        // The last shown form is the one the operation just opened.
        FormShowParameter shown = list.shownForms.get(list.shownForms.size() - 1);
        assertEquals("totf_cjrjybzj", shown.getFormId());
        assertEquals("totf_cjrjybzj", shown.getCustomParam("type"));

        list.hyperLinkClick("billno", 700L);
        shown = list.shownForms.get(list.shownForms.size() - 1);
        assertEquals("totf_cjrjybzj", shown.getFormId());
        // The link passes the row's id, number, org, period and "history" as custom params, read
        // in this fixed order.
        assertEquals(Arrays.asList("700", "CB-700", "1", "组织一", "2023-10-01", "2023-12-31", "history"),
                Arrays.asList("entryid", "billno", "orgid", "orgname", "skssqq", "skssqz", "from").stream()
                        .map(shown::getCustomParam).collect(Collectors.toList()));
        // the page opened by entry id checks the declaration's org: the licence refuses it
        View page = list.openShown(shown);
        assertNull(page.getModel().getValue("org"));
        assertTrue(page.errors.contains(TaxcLicenseCheckDataServiceHelper.REFUSAL));

        // pay: the date dialog, then the declaration is paid, the payment recorded and the message sent
        list.selectRows(700L);
        list.doOperation("pay");
        View dialog = list.openShown(list.shownForms.get(list.shownForms.size() - 1));
        // The date returned by the dialog is the one later found in the sent message.
        dialog.returnDataToParent(DateUtils.stringToDate("2024-01-20"));
        // Closing the dialog hands its data back to the list, which then records the payment.
        dialog.close();
        DynamicObject paid = BusinessDataServiceHelper.loadSingle(700L, TSC);
        assertEquals("paid", paid.getString("paystatus"));
        assertEquals("0", paid.getString("paytype"));
        assertTrue(list.successes.contains("操作成功。"));
        assertEquals(1, QueryServiceHelper.query("bdtaxr_pay_record", "id", new QFilter[]{new QFilter("sbbid", "=", 700L)}).size());
        assertEquals(1, DeclareMQSender.MESSAGES.size());
        assertEquals("2024-01-20", DateUtils.format((Date) DeclareMQSender.MESSAGES.get(0).get("date")));
        // The message carries the declaration id with type "PAY" and action "pay".
        assertEquals(Arrays.asList(700L, "PAY", "pay"), Arrays.asList(DeclareMQSender.MESSAGES.get(0).get("sbbid"),
                DeclareMQSender.MESSAGES.get(0).get("type"), DeclareMQSender.MESSAGES.get(0).get("act")));
    }

    @Test
    void initTaskCreatesTheMissingDeclarations() {
        // Runs with an empty parameter map, so it works from the stored data alone.
        new CjrjybzjDeclareInitTask().execute(RequestContext.get(), new HashMap<>());
        // Q4 2023 already has declaration 700, the Q2 row is of another data type: only Q1 2024 is created
        List<Object> ids = QueryServiceHelper.query(TSC, "id", null).stream().map(d -> d.get("id")).collect(Collectors.toList());
        // 700 and 701 come from the seed; 800 is the only new id.
        assertEquals(Arrays.asList(700L, 701L, 800L), ids);
        DynamicObject created = BusinessDataServiceHelper.loadSingle(800L, TSC);
        assertEquals(1L, created.getLong("org.id"));
        assertEquals("2024-01-01", DateUtils.format(created.getDate("skssqq")));
        assertEquals(501L, created.getLong("taxauthority.id"));
        assertEquals("totf_cjrjybzj", created.getString("templatetype"));
        JSONObject cells = JSON.parseObject(created.getString("data"));
        // The created declaration holds exactly two cells.
        assertEquals(2, cells.size());
        assertEquals("120.5", cells.getString("cjrbqyjse"));
        // The remark marks "snzzzgrs" with "初始化".
        assertEquals("初始化", JSON.parseObject(created.getString("remark")).getString("snzzzgrs"));
        // Declaration 700 already existed, so its "data" stays empty.
        assertNull(BusinessDataServiceHelper.loadSingle(700L, TSC).getString("data"));
    }
}
