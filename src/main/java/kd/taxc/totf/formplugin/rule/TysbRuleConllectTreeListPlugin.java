/*
 * Labels the rule tree list inherited from AbstractRuleCollectTreeListPlugin for project rules:
 * after the parent class builds the rule type tree the root is renamed, share plans open the
 * totf_shareplan form, and the parent tree id is a fixed value.
 */
package kd.taxc.totf.formplugin.rule;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;

/**
 * 项目规则集合插件列表
 */
public class TysbRuleConllectTreeListPlugin extends AbstractRuleCollectTreeListPlugin {

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);//父类初始化规则类型树
        TreeNode root = this.getTreeModel().getRoot();
        root.setText(ResManager.loadKDString("项目规则", "TysbRuleConllectTreeListPlugin_0", "taxc-totf", new Object[0]));
    }

    @Override
    protected String sharePlanFormId() {
        return "totf_shareplan";
    }

    @Override
    protected Long getParentTreeId() {
        return 2015937644915316736L;
    }

}
