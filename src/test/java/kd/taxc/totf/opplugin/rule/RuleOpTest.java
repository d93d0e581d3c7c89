/*
 * Drives rule saves, and enable or disable operations, through forms, lists and direct operation
 * calls. It checks that a concrete rule and its row in totf_all_rule_config, which shares the
 * rule's id, stay in step whichever side is changed. It also checks that an enable from the
 * collection list is refused while another user holds the rule's edit lock. In a multi-row enable,
 * a refused row must leave the other rows as they were.
 */
package kd.taxc.totf.opplugin.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Operations;
import kd.bos.standin.Seed;
import kd.bos.standin.Store;
import kd.bos.standin.View;

class RuleOpTest {

    @BeforeEach
    void seed() {
        Seed.reset();
        Seed.load("seed/rules.json");
        // Org 101 and user 7 are set on the shared request context, so the forms and operations
        // below run as that user in that org.
        RequestContext.get().setOrgId(101L);
        RequestContext.get().setCurrUserId(7L);
    }

    @Test
    void saveAndEnableAreMirroredBothWays() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("totf_rule_ghjf");
        p.setStatus(OperationStatus.ADDNEW);
        View form = View.open(p, null);
        form.getModel().setValue("number", "G1");
        form.getModel().setValue("name", "工会经费规则");
        form.getModel().setValue("org", 101L);
        form.getModel().setValue("ruletype", "private");
        form.getModel().setValue("enable", "1");
        form.getModel().setValue("collectionitem", 402L);
        form.getModel().setValue("zszm", 603L);
        assertTrue(form.doOperation("save").isSuccess());
        form.getModel().setValue("name", "工会经费规则二");
        // A second save of the same form must update the mirror row rather than add one; the count
        // of exactly one row numbered G1 checks this.
        assertTrue(form.doOperation("save").isSuccess());
        Object id = form.getModel().getDataEntity().getPkValue();
        QFilter[] byNumber = {new QFilter("number", "=", "G1")};
        assertEquals(1, QueryServiceHelper.query("totf_all_rule_config", "id", byNumber).size());
        // The mirror is loaded by the rule's own id, so the two rows share one primary key; the
        // rule's collectionitem appears on the mirror as zspm.
        DynamicObject mirror = Store.load("totf_all_rule_config", id);
        assertEquals("工会经费规则二", mirror.getString("name"));
        assertEquals(402L, mirror.getLong("zspm.id"));
        assertEquals(603L, mirror.getLong("zszm.id"));
        assertEquals(2213797603605386240L, mirror.getLong("group.id"));
        assertEquals("0", mirror.getString("issystem"));

        // disabling the concrete rule reaches the collection row
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(501L, "totf_rule_waterfund");
        assertTrue(Operations.execute("totf_rule_waterfund", "disable", new DynamicObject[]{rule}, null).isSuccess());
        assertEquals("0", Store.load("totf_all_rule_config", 501L).getString("enable"));

        // enabling from the collection list: refused while 李四 edits the rule, then copied to the rule
        ListShowParameter lp = new ListShowParameter();
        lp.setFormId("bos_list");
        lp.setBillFormId("totf_tysb_rule_group");
        ListView list = ListView.open(lp, null);
        list.selectRows(501L);
        // The lock is taken as user 8 and the context is then switched back to 7, so the enable
        // below meets a lock held by someone else.
        RequestContext.get().setCurrUserId(8L);
        DataMutex.create().require("501", "default_netctrl", "totf_rule_waterfund");
        RequestContext.get().setCurrUserId(7L);
        try {
            OperationResult locked = list.doOperation("enable");
            assertFalse(locked.isSuccess());
            assertEquals("李四正在PC端编辑该记录，请稍后再试或联系系统管理员。", locked.getAllErrorOrValidateInfo().get(0).getMessage());
            assertEquals("0", Store.load("totf_rule_waterfund", 501L).getString("enable"));
        } finally {
            // The release sits in finally so that a failed assertion cannot leave the lock held,
            // and so the enable after this block can succeed.
            DataMutex.create().release("501", "default_netctrl", "totf_rule_waterfund");
        }
        assertTrue(list.doOperation("enable").isSuccess());
        assertEquals("1", Store.load("totf_rule_waterfund", 501L).getString("enable"));
    }

    @Test
    void listEnableOfAPrivateRefuseFeeRuleSharingAPurposeIsRefused() {
        ListShowParameter lp = new ListShowParameter();
        lp.setFormId("bos_list");
        lp.setBillFormId("totf_tysb_rule_group");
        ListView list = ListView.open(lp, null);
        // 507 shares "sb" with the enabled 506 of its org and sub-item; 508 has another purpose; 509 is a union-fee rule
        list.selectRows(507L, 508L, 509L);
        OperationResult result = list.doOperation("enable");
        // Only 507 draws an error. It stays disabled in both its rule and its mirror, while 508
        // and 509, selected with it, end with their rule rows enabled.
        assertEquals(1, result.getAllErrorOrValidateInfo().size());
        assertEquals("已存在相同维度的可用数据（维度：组织+征收子目+规则用途）。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals("0", Store.load("totf_rule_czljclf", 507L).getString("enable"));
        assertEquals("0", Store.load("totf_all_rule_config", 507L).getString("enable"));
        assertEquals("1", Store.load("totf_rule_czljclf", 508L).getString("enable"));
        assertEquals("1", Store.load("totf_rule_ghjf", 509L).getString("enable"));
    }
}
