/*
 * Configures the inherited rule collection tree list for the culture construction fee rules: the
 * root gets a localized title, share plans use totf_shareplan, and the parent tree id is looked
 * up.
 */
package kd.taxc.totf.formplugin.rule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 文化事业规则集合插件列表
 */
public class WhsyRuleCollectTreeListPlugin extends AbstractRuleCollectTreeListPlugin {

	@Override
	public void refreshNode(RefreshNodeEvent e) {
		super.refreshNode(e);// 父类初始化规则类型树
		TreeNode root = this.getTreeModel().getRoot();
		root.setText(ResManager.loadKDString("文化事业建设费规则", "WhsyRuleCollectTreeListPlugin_0", "taxc-totf", new Object[0]));

	}

	@Override
	protected String sharePlanFormId() {
		return "totf_shareplan";
	}

	@Override
	protected Long getParentTreeId() {
		// The parent node is the tdm_rule_type_tree record with appnumber totf and number
		// whsyjsfrule; if there is no such record, 0 is returned.
		QFilter q1 = new QFilter("appnumber", "=", "totf");
		QFilter q2 = new QFilter("number", "=", "whsyjsfrule");
		DynamicObject object = QueryServiceHelper.queryOne("tdm_rule_type_tree", "id", new QFilter[] { q1, q2 });
		return object != null ? object.getLong("id") : 0L;
	}

	/**
	 * Left empty so that the parent class's column handling is skipped.
	 */
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		// 不执行父类的列处理
	}
}
