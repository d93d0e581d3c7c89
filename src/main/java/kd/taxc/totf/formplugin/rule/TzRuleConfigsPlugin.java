/*
 * Runs a rule configuration page that pairs a left organization tree with a card grid of water
 * fund rules for the selected organization. Page cache entries carry state between events: the
 * accepted organization node, a rejected node kept for later checks, the active tab, and the rule
 * type passed in when the page opened. Creating or refreshing the page rebuilds the tree and
 * re-selects an organization. A tree click validates the node, stores it and reloads the grid.
 * Card clicks or the addNewRule custom event open the rule form, and closing that form re-selects
 * the organization.
 */
package kd.taxc.totf.formplugin.rule;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.tree.SearchUtil;

public class TzRuleConfigsPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TabSelectListener {

    //公参
    public final static String RULETYPE = "ruletype";
    /**
     * Rule type value that gives a card the private styling in setBackgroundAndImage; every other
     * value gets the alternate style.
     */
    public final static String PRIVATE = "private";

    /**
     * 默认组织树的key
     */
    private static String TREE_ORG = "treeviewap";
    //表名添加
    private static final String ENTITY_WATERFUND = "totf_rule_waterfund";
    /**
     * form缓存
     */
    private static final String CURRENT_NODE = "CURRENT_NODE";
    /**
     * Holds the last clicked node that failed a check; openRuleForm falls back to it when no
     * accepted node is cached.
     */
    private static final String CURRENT_TEMP_NODE = "CURRENT_TEMP_NODE";
    /**
     * Key of the active tab, set to waterfundruletab when the page is created and updated on each
     * tab switch.
     */
    private static final String CURRENT_TAB = "CURRENT_TAB";

    /**
     * Prefix for the card controls and grid: with it, setBackgroundAndImage targets
     * waterfund_flex, waterfund_image and waterfundentity.
     */
    private static final String RULE_TYPE_WATERFUND = "waterfund";

    //规则卡片相关控件key：按钮、卡片面板、图片、标签
    private Set<String> waterfundKeys = new HashSet<>(Arrays.asList(
            "waterfundruleadd", "waterfundruleup", "waterfundruledown", "waterfundrulelabel",
            "cardflexpanelap1", "cardflexpanelap2", "cardflexpanelap3", "cardflexpanelap4", "cardflexpanelap5", "cardflexpanelap6", "cardflexpanelap7",
            "waterfund_image", "labelap_modifydate", "labelap_jzjt", "labelap_taxrate", "labelap_enable", "labelap_disable"
    ));


    @Override
    public void initialize() {
        // The listener registered here sends every node click on the organization tree to
        // treeNodeClick.
        TreeView tree = this.getView().getControl(TREE_ORG);
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        //查询框添加监听器
        Search search = this.getControl("entitysearchap");
        // Enter in the search box runs orgSearchListener; every card control key gets a click
        // listener, so any part of a card reaches click.
        search.addEnterListener(this::orgSearchListener);
        this.addClickListeners(waterfundKeys.toArray(new String[]{}));
        this.addItemClickListeners("toolbarap");
        Tab tabap = this.getControl("tabap");
        tabap.addTabSelectListener(this);
    }

    /**
     * @Description: 组织搜索事件.
     */
    private void orgSearchListener(SearchEnterEvent event) {
        IPageCache pageCache = this.getPageCache();
        // The search runs over the tree copy serialized in the page cache under the tree control
        // key, not over the live control; with no cached copy there is nothing to search.
        String treeCache = pageCache.get(TREE_ORG);
        if (treeCache == null) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "TzRuleConfigsPlugin_0", "taxc-totf", new Object[0]));
            return;
        }
        TreeNode root = SerializationUtils.fromJsonString(treeCache, TreeNode.class);
        List<TreeNode> nodes = SearchUtil.getList(event.getText(), root);
        // Only the first match is selected here.
        if (!nodes.isEmpty()) {
            TreeView treeView = this.getView().getControl(TREE_ORG);
            TreeUtils.checkNode(this.getPageCache(), treeView, nodes.get(0).getId());
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "TzRuleConfigsPlugin_0", "taxc-totf", new Object[0]));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Only the refresh toolbar item is handled; other items are left to the base class call
        // above.
        if ("refresh".equals(itemKey)) {
            this.refreshData();
        }
    }


    private void refreshData() {
        TreeView treeView = this.getView().getControl(TREE_ORG);
        // Existing nodes are removed first, so the rebuilt tree replaces the old nodes instead of
        // being added to them.
        treeView.deleteAllNodes();
        IFormView view = this.getView();
        IPageCache cache = this.getPageCache();
        // 构建组织树
        OrgUtils.buildOrgTree(view, treeView, cache);
        // After the rebuild, the cached organization, or a default one, is selected again.
        this.checkNode(treeView, cache);

    }

    /**
     * 缓存当前页签和传入的规则类型，并构建组织树
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //组织树缓存
        TreeView treeView = this.getView().getControl(TREE_ORG);
        IFormView view = this.getView();
        IPageCache cache = this.getPageCache();
        // Caches the default tab and the rule type from the opening parameters; later grid loads
        // read both from the cache.
        this.getPageCache().put(CURRENT_TAB, "waterfundruletab");
        //规则类型
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        this.getPageCache().put(RULETYPE, (String) customParams.get(RULETYPE));
        // 构建组织树
        OrgUtils.buildOrgTree(view, treeView, cache);
        this.checkNode(treeView, cache);
    }

    @SuppressWarnings("unchecked")
    private void loadwaterfundrule(String ruleType) {
        this.getModel().deleteEntryData("waterfundentity");
        //根据组织加载业务规则
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(this.getPageCache().get(CURRENT_NODE) == null ? "0" : this.getPageCache().get(CURRENT_NODE)));
        QFilter ruleTypeFilter = new QFilter("ruletype", "=", ruleType);
        // Rules of the given type for the organization come back sorted by rule type, descending.
        DynamicObjectCollection rules = QueryServiceHelper.query(ENTITY_WATERFUND, "id,org.name as org,org.status as status,ruletype,enable,name,modifytime,collectionitem.number", new QFilter[]{orgFilter, ruleTypeFilter}, "ruletype desc");
        // The setValue calls run between beginInit and endInit so they fill the rows in init mode;
        // updateView then sends the rebuilt entry to the client.
        this.getModel().beginInit();
        // 循环赋值
        for (DynamicObject rule : rules) {
            int row = this.getModel().createNewEntryRow("waterfundentity");
            this.getModel().setValue("waterfundid", rule.get("id"), row);
            this.getModel().setValue("waterfundrulename", rule.getString("name"), row);
            this.getModel().setValue("waterfundmodifydate", rule.get("modifytime"), row);
            this.getModel().setValue("waterfundenable", rule.get("enable"), row);
            this.getModel().setValue("taxname", rule.get("collectionitem.number"), row);
            String ruletype = rule.getString("ruletype");
            this.getModel().setValue("waterfundruletype", ruletype, row);
            // Styling is applied per row after its values are set, using the row index returned by
            // createNewEntryRow.
            this.setBackgroundAndImage(row, RULE_TYPE_WATERFUND, ruletype);
        }
        this.getModel().endInit();
        this.getView().updateView("waterfundentity");
    }

    /**
     * 设置切换后规则卡片样式
     *
     * @param row
     * @param type
     * @param ruletype
     */
    private void setBackgroundAndImage(int row, String type, String ruletype) {
        // 根据规则类型设置不同背景色
        Map<String, Object> propertiesMap = new HashMap<>(16);
        Map<String, Object> pmap = new HashMap<>(16);
        // Example: ruletype private gives background #FFF2E9 and the zy icon; public, null or any
        // other value gives #E7F0FF and the fp icon.
        if (PRIVATE.equals(ruletype)) {
            propertiesMap.put("bc", "#FFF2E9");
            propertiesMap.put("src", "/icons/pc/label/swy_zy_86_86.png");
        } else {
            propertiesMap.put("bc", "#E7F0FF");
            propertiesMap.put("src", "/icons/pc/label/swy_fp_86_86.png");
        }
        // 整体卡片面板
        pmap.put(type + "_flex", propertiesMap);
        // 图片
        pmap.put(type + "_image", propertiesMap);
        // The properties reach the client by calling setCustomProperties on the grid control named
        // type plus entity, for the single row given.
        ClientViewProxy client = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
        client.invokeControlMethod(type + "entity", "setCustomProperties", new Object[]{row, pmap});
    }

    /**
     * @Description: 选择树节点处理.
     */
    private void checkNode(TreeView treeView, IPageCache cache) {
        // The node is chosen in this order: the accepted node from the cache, otherwise the login
        // organization from the request context.
        Object orgid = cache.get(CURRENT_NODE);
        //无当前节点时取登录组织
        if (orgid == null || StringUtils.isEmpty(String.valueOf(orgid))) {
            orgid = RequestContext.get().getOrgId();
        }
        if (orgid != null) {
            TreeUtils.checkNode(cache, treeView, String.valueOf(orgid));
        } else {
            if (cache.get(CURRENT_NODE) != null) {
                String status = OrgUtils.getOrgStatusById(cache.get(CURRENT_NODE));
                if ("2".equals(status)) {
                    TreeUtils.checkNode(cache, treeView, cache.get(CURRENT_NODE));
                    return;
                }
            }
            DynamicObject org = null;
            // Any exception while reading the parent view's org value, such as there being no
            // parent view, is treated as no organization.
            try {
                org = (DynamicObject) this.getView().getParentView().getModel().getValue("org");
            } catch (Exception ee) {
                org = null;
            }
            // The parent's organization is used only when its enable value is 1; otherwise the
            // first tree node is selected.
            if (org != null && "1".equals(org.getString("enable"))) {
                TreeUtils.checkNode(cache, treeView, org.getString("id"));
            } else {
                // 默认选中第一个节点
                TreeUtils.checkFirstNode(cache, treeView);
            }
        }
    }

    /**
     * @Description: 控件点击事件.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // A card control other than the add button opens the rule in the first selected row for
        // editing. With no selection, a new rule opens.
        if (waterfundKeys.contains(key)) {
            EntryGrid waterfundentity = this.getControl("waterfundentity");
            int[] selectRows = waterfundentity.getSelectRows();
            // Example: with rows 2 and 5 selected, the rule id stored in row 2 is opened for
            // editing.
            Object pkid = selectRows.length > 0 ? getModel().getValue("waterfundid", selectRows[0]) : null;
            if (key.contains("ysht") || "waterfundruleadd".equals(key)) {
                pkid = null;
            }
            openRuleForm(ENTITY_WATERFUND, pkid, RULE_TYPE_WATERFUND);
        }
        if ("searchbefore".equals(key) || "searchnext".equals(key)) {
            String[] btns = {"searchbefore", "searchnext"};
            // Both search arrow buttons share one handler, which receives the pressed key together
            // with both button keys and the tree.
            SearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), key, this.getControl(TREE_ORG), btns, TREE_ORG);
        }
    }

    /**
     * @Description: 弹框处理.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        TreeView treeView = this.getView().getControl(TREE_ORG);
        IPageCache cache = this.getPageCache();
        // After the opened rule form closes, the organization selection is applied again from the
        // cache through checkNode.
        checkNode(treeView, cache);
    }

    /**
     * 打开规则表单
     *
     * @param formId    表单id
     * @param pkid      主键id
     * @param ruletype  规则类型
     */
    private void openRuleForm(String formId, Object pkid, String ruletype) {
        //判断下组织
        String orgId = this.getPageCache().get(CURRENT_NODE);
        // With no accepted organization, a previously rejected node is checked again with the full
        // check. If there is neither, the user is asked to pick an organization first.
        if (StringUtils.isEmpty(orgId)) {
            if (StringUtils.isEmpty(this.getPageCache().get(CURRENT_TEMP_NODE))) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先在左边组织树上选择组织。", "TzRuleConfigsPlugin_1", "taxc-totf", new Object[0]));
                return;
            }
            String nodeId = this.getPageCache().get(CURRENT_TEMP_NODE);
            TreeView treeView = this.getControl(TREE_ORG);
            TreeUtils.getTreeNode(this.getPageCache(), treeView, nodeId);
            // A true result from OrgCheckUtil.check stops the form from opening.
            boolean check = OrgCheckUtil.check(this.getView(), nodeId, "totf", "qtsf");
            if (check) {
                return;
            }
        }
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId(formId);
        //编辑或新建
        if (pkid == null) {
            showParameter.setBillStatus(BillOperationStatus.ADDNEW);
        } else {
            showParameter.setBillStatus(BillOperationStatus.EDIT);
            showParameter.setPkId(pkid);
        }
        //参数，组织id
        Map<String, Object> customParams = new HashMap<>();
        // The new form receives the cached organization as orgid, and the rule type from the page
        // cache rather than from the ruletype argument.
        customParams.put("orgid", orgId);
        customParams.put(RULETYPE, this.getPageCache().get(RULETYPE));
        showParameter.setCustomParams(customParams);
        // The callback is tagged with the form id and routes the close of the opened form to
        // closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, formId);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * @Description: 树节点点击事件.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = evt.getNodeId().toString();
        IPageCache pageCache = this.getPageCache();
        // 不含许可校验
        String current = this.getPageCache().get(CURRENT_NODE);
        TreeView treeView = this.getControl(TREE_ORG);
        TreeUtils.getTreeNode(pageCache, treeView, nodeId);
        // A true result means the node failed the organization check: the tree goes back to the
        // previous node, and the clicked node is kept as CURRENT_TEMP_NODE for openRuleForm.
        boolean check = OrgCheckUtil.withoutLicenseCheck(this.getView(), nodeId, "totf", "qtsf");
        if (check) {
            TreeUtils.checkNode(this.getPageCache(), treeView, current);
            pageCache.put(CURRENT_TEMP_NODE, nodeId);
            return;
        }
        // Nodes that are not a usable tax organization are rejected the same way, after an error
        // message.
        if (StringUtils.isNotEmpty(nodeId)
                && !TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.parseLong(nodeId)).isSuccess()) {
            this.getView().showErrorNotification(ResManager.loadKDString("“未审核”或不可用的“税务组织”不可选。", "TzRuleConfigsPlugin_3", "taxc-totf", new Object[0]));
            TreeUtils.checkNode(this.getPageCache(), treeView, current);
            pageCache.put(CURRENT_TEMP_NODE, nodeId);
            return;
        }
        // Only an accepted click clears the temporary node and becomes the current node. The grid
        // then loads when no tab is cached or when the water fund tab is active.
        pageCache.remove(CURRENT_TEMP_NODE);
        pageCache.put(CURRENT_NODE, nodeId);
        String tab = pageCache.get(CURRENT_TAB);
        if (null != tab) {
            if ("waterfundruletab".equals(tab)) {
                this.loadwaterfundrule(this.getPageCache().get(RULETYPE));
            }
        } else {
            this.loadwaterfundrule(this.getPageCache().get(RULETYPE));
        }
    }


    /**
     * @Description: 切换tab的事件.
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        // Every tab switch is cached, but only the water fund tab reloads its grid.
        this.getPageCache().put(CURRENT_TAB, tabKey);
        if ("waterfundruletab".equals(tabKey)) {
            this.loadwaterfundrule(this.getPageCache().get(RULETYPE));
        }
    }

    /**
     * 新增事件
     * @param e
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String args = e.getEventArgs();
        // The event arguments arrive as JSON and are read as a string map; only addNewRule is
        // handled.
        Map<String,String> argsMap = SerializationUtils.fromJsonString(args,Map.class);
        String eventName = e.getEventName();
        if("addNewRule".equals(eventName)){
            //许可校验
            if (LicenseCheckServiceHelper.check(this.getPageCache().get(CURRENT_NODE), this.getView(), "totf"))
                return;
            //可分配规则不能新增
            if("public".equals(argsMap.get(RULETYPE))){
                this.getView().showErrorNotification(ResManager.loadKDString("暂不支持新增“可分配规则”。", "TzRuleConfigsPlugin_2", "taxc-totf", new Object[0]));
                return;
            }
            // The default and the water fund tab case both resolve to the same rule entity, so the
            // form id does not depend on the tab.
            String formId = ENTITY_WATERFUND;
            Tab tabap = this.getControl("tabap");
            if(tabap!=null){
                String currentTab = tabap.getCurrentTab();
                if("waterfundruletab".equals(currentTab)){
                    formId = ENTITY_WATERFUND;
                }
            }
            openRuleForm(formId,null,argsMap.get(RULETYPE));
        }
    }
}
