/*
 * Opens the rule-group tree list for org 101 and user 7 through open(), which sets the bill form
 * totf_tysb_rule_group and passes orgid. The first test checks the tree, the org filter and the
 * rows, and shows the sub-item column appears only for some groups. It then walks one chain of
 * operations on a single list: editing by hyperlink, adding, copying, assigning a share plan, and
 * single and batch preset download. The shownForms indexes 0 to 5 follow that order. The second
 * test checks each refusal, then opens the culture-fee rule list.
 */
package kd.taxc.totf.formplugin.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Seed;
import kd.bos.standin.Store;

class RuleCollectTreeListTest {

    @BeforeEach
    void seed() {
        Seed.reset();
        Seed.load("seed/rules.json");
        RequestContext.get().setOrgId(101L);
        RequestContext.get().setCurrUserId(7L);
    }

    private static ListView open(String listFormId) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(listFormId);
        p.setBillFormId("totf_tysb_rule_group");
        p.setCustomParam("orgid", "101");
        return ListView.open(p, null);
    }

    /**
     * Ids are kept in row order, so the list comparisons also check the order.
     */
    private static List<Object> ids(List<DynamicObject> rows) {
        List<Object> ids = new ArrayList<>();
        rows.forEach(r -> ids.add(r.getPkValue()));
        return ids;
    }

    /**
     * The sub-item column is detected by its field key zszm.projectname.
     */
    private static boolean hasSubItemColumn(ListView list) {
        return list.columns.stream().map(IListColumn::getListFieldKey).anyMatch("zszm.projectname"::equals);
    }

    @Test
    void groupTreeFiltersShareplanDownloadAndOpenForms() {
        ListView list = open("bos_list");
        TreeNode root = list.getTreeModel().getRoot();
        assertEquals("项目规则", root.getText());
        assertEquals("[2015938710276921344, 2213799260648960000]", root.getChildren().stream().map(TreeNode::getId).collect(java.util.stream.Collectors.toList()).toString());
        assertEquals("[101]", list.getControlFilters().getFilter("org.id").toString());
        // Before a node is chosen, all four rules of the org are listed, and the column is absent.
        assertEquals("[501, 502, 503, 505]", ids(list.rows).toString());
        assertFalse(hasSubItemColumn(list));
        // Clicking a group narrows the rows to that group and adds the sub-item column.
        list.treeNodeClick("2213799260648960000");
        assertEquals("[502]", ids(list.rows).toString());
        assertTrue(hasSubItemColumn(list));
        // The hyperlink opens the rule's own bill form in EDIT, carrying its pk.
        list.hyperLinkClick("name", 502L);
        BillShowParameter edit = (BillShowParameter) list.shownForms.get(0);
        assertEquals("totf_rule_czljclf", edit.getFormId());
        assertEquals(OperationStatus.EDIT, edit.getStatus());
        assertEquals(502L, edit.getPkId());

        // a new private rule of the chosen group, for the org of the filter
        list.treeNodeClick("2015938710276921344");
        // The chosen group decides the form of the new rule, and the org comes from the list
        // filter.
        list.doOperation("private");
        FormShowParameter added = list.shownForms.get(1);
        assertEquals("totf_rule_waterfund", added.getFormId());
        assertEquals(OperationStatus.ADDNEW, added.getStatus());
        assertEquals("private", added.getCustomParam("ruletype"));
        assertEquals("101", added.getCustomParam("orgid"));

        list.selectRows(501L);
        // Copy opens the source rule's form in ADDNEW with the source pk and the iscopy flag,
        // keeping the source's ruletype public.
        list.doOperation("copy");
        BillShowParameter copy = (BillShowParameter) list.shownForms.get(2);
        assertEquals("totf_rule_waterfund", copy.getFormId());
        assertEquals(OperationStatus.ADDNEW, copy.getStatus());
        assertEquals(501L, copy.getPkId());
        assertEquals(Boolean.TRUE, copy.getCustomParam("iscopy"));
        assertEquals("public", copy.getCustomParam("ruletype"));

        // share plan: 505 is already given to org 101 by plan SP2, so only 501 joins SP1
        list.selectRows(501L, 505L);
        list.doOperation("allocationshareplan");
        ListShowParameter plans = (ListShowParameter) list.shownForms.get(3);
        ListView planList = (ListView) list.openShown(plans);
        assertEquals("[701, 702]", ids(planList.rows).toString());
        planList.selectRows(701L);
        planList.returnDataToParent(planList.getSelectedRows());
        planList.close();
        // The message names the plan that already covers 505.
        assertTrue(list.messages.get(0).contains("方案二"), list.messages.toString());
        List<Object> sp1 = new ArrayList<>();
        QueryServiceHelper.query("totf_shareplan", "ruleentity.rule as rule", new QFilter[]{new QFilter("id", "=", 701L)})
                .forEach(r -> sp1.add(r.get("rule")));
        assertEquals("[501]", sp1.toString());

        // download of preset rules for the org and rule type of the filter
        list.getControlFilters().setFilter("ruletype", "public");
        list.doOperation("downloadrule");
        ListView presets = (ListView) list.openShown(list.shownForms.get(4));
        assertEquals("tpo_rule", presets.getBillFormId());
        presets.selectRows(801L, 802L);
        presets.returnDataToParent(presets.getSelectedRows());
        presets.close();
        String report = list.messages.get(1);
        // Of the two presets, 801 is copied and 802 already exists, and the report counts each
        // case.
        assertTrue(report.contains("下载成功 1 条：预置水利规则") && report.contains("已存在 1 条，未下载：预置已有规则"), report);
        // The copied rule is found by number P1. It takes the org and ruletype from the filter and
        // keeps its one entry row.
        DynamicObject copied = BusinessDataServiceHelper.loadSingle("totf_rule_waterfund", "id,name,org,ruletype,entryentity",
                new QFilter[]{new QFilter("number", "=", "P1")});
        assertEquals(101L, copied.getLong("org.id"));
        assertEquals("public", copied.getString("ruletype"));
        assertEquals(1, copied.getDynamicObjectCollection("entryentity").size());
        // A mirror record in totf_all_rule_config shares the copied rule's pk and records its
        // group.
        DynamicObject mirror = Store.load("totf_all_rule_config", copied.getPkValue());
        assertEquals(2015938710276921344L, mirror.getLong("group.id"));

        // Batch download only opens the preset list, passing operateType and the org as a Long.
        list.doOperation("batchdownloadrule");
        ListShowParameter batch = (ListShowParameter) list.shownForms.get(5);
        assertEquals("tpo_rule", batch.getBillFormId());
        assertEquals("batchdownloadrule", batch.getCustomParam("operateType"));
        assertEquals(101L, batch.getCustomParam("org"));
    }

    @Test
    void refusalsAndTheCultureFeeTree() {
        ListView list = open("bos_list");
        list.selectRows(501L, 503L);
        // A null result means the operation was refused before any form opened, with the reason in
        // errors.
        assertNull(list.doOperation("allocationshareplan"));
        assertEquals("自用规则不能指定共享方案，请重新选择。", list.errors.get(0));
        DynamicObject off = Store.load("totf_all_rule_config", 505L);
        // Disabling 505 in the config record is enough for the same operation to be refused.
        off.set("enable", "0");
        Store.save(off);
        list.selectRows(501L, 505L);
        assertNull(list.doOperation("allocationshareplan"));
        assertEquals("规则为禁用状态，请先启用再指定共享方案。", list.errors.get(1));
        // No group child node is chosen in this list, so adding a rule is refused.
        assertNull(list.doOperation("public"));
        assertEquals("请先选择规则分组子节点。", list.errors.get(2));
        list.doOperation("downloadrule");
        assertEquals("请选择过滤条件中的规则类型。", list.tips.get(0));
        // The download tip means no form was shown at all.
        assertEquals(0, list.shownForms.size());

        // The culture-fee list shows only rule 504, and always with the sub-item column.
        ListView whsy = open("totf_whsyjsf_rule_list");
        assertEquals("文化事业建设费规则", whsy.getTreeModel().getRoot().getText());
        assertEquals("[504]", ids(whsy.rows).toString());
        assertTrue(hasSubItemColumn(whsy));
    }
}
