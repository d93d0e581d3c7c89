/*
 * Drives a tree-plus-list page of tax rule configurations. The tree holds rule groups under a
 * parent id that a subclass supplies, and the list shows the rules of the chosen group, or of all
 * child groups when the root is chosen. Toolbar operations are checked in beforeDoOperation and
 * carried out in afterDoOperation, which opens rule forms (new, copy, hyperlink edit), a
 * share-plan list or a preset-rule list. Choices made in those lists come back through
 * closedCallBack, matched by the action id given to each CloseCallBack. Subclasses must provide
 * the share-plan form id and the parent tree id, and may override the preset-rule parent ids.
 */
package kd.taxc.totf.formplugin.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.utils.ServiceInvokeUtils;
import kd.taxc.totf.business.account.AccountServiceHelper;
import kd.taxc.totf.common.enums.RuleTypeEnum;

/**
 * Implements TreeNodeClickListener so that registerListener can attach this plugin to its own tree
 * control. The operation keys handled here are "private", "public", "copy", "allocationshareplan",
 * "downloadrule" and "batchdownloadrule".
 */
public abstract class AbstractRuleCollectTreeListPlugin extends AbstractTreeListPlugin implements TreeNodeClickListener {

    /**
     * Serves as an operation key and also as the stored value of the ruletype column, so the same
     * string is used to create a private rule and to reject private rules for share plans.
     */
    private static final String PRIVATE_STR = "private";
    private static final String publicStr = "public";
    private static final String copy = "copy";
    /**
     * Serves as the operation key and also as the CloseCallBack action id, which lets
     * closedCallBack tell when the share-plan list has closed.
     */
    private static final String allocationSharePlan = "allocationshareplan";
    /**
     * Entity that every rule query and load in this plugin reads from.
     */
    private static final String TOTF_ALL_RULE_CONFIG = "totf_all_rule_config";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks must be routed here before itemClick and the operation events can fire
        // for this plugin.
        this.addItemClickListeners("toolbarap");
        TreeView tree = this.getView().getControl("treeview");
        // Without this line, treeNodeClick would never be called for the "treeview" control.
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanel_treebtn"});
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        // Restricts the tree to groups whose parent is the subclass's parent id, and sorts
        // siblings by ascending id so their order stays the same between refreshes.
        Long parent = getParentTreeId();
        this.getTreeModel().getTreeFilter().add(new QFilter("parent", "=", parent));
        ((TreeListModel)this.getTreeModel()).getQueryParas().put("order", "id asc");
        TreeNode root = this.getTreeModel().getRoot();
        // The root is renamed to the localized "All" label before super.refreshNode builds the
        // nodes. setFilter and beforeDoOperation both treat this root as "no specific group".
        root.setText(ResManager.loadKDString("全部", "AbstractRuleCollectTreeListPlugin_0", "taxc-totf", new Object[0]));
        super.refreshNode(e);
    }

    public void afterCreateNewData(EventObject e) {
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args){
        // Picks a default for each common filter column whose field starts with "org.". An "orgid"
        // custom parameter from the calling page takes priority. Without one, a default is set
        // only when the login org is not a tax org, and it is the first tax org the current user
        // has permission for, passed as a string. If the login org is already a tax org, or the
        // user has no permitted tax orgs, no default is set here.
        super.filterContainerInit(args);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<FilterColumn> commonFilters = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilters) {
            String fieldName = filterColumn.getFieldName();
            if(fieldName.startsWith("org.")){
                //判断从主组织界面调到当前页面时，是否选中主组织，若有选中，默认选中，默认给出该组织下的规则
                if(null != customParams.get("orgid")){
                    filterColumn.setDefaultValues(new Object[]{customParams.get("orgid")});
                }else {
                    //判断如果登录组织不是主组织，查询一个用户当前权限下的主组织，第一个值默认给出
                    long loginOrg = RequestContext.get().getOrgId();
                    if(!TaxcOrgDataServiceHelper.isTaxcOrgExistByOrgId(loginOrg).getData()) {
                        List<Long> taxcOrgIds = TaxcCombineDataServiceHelper.queryTaxcOrgIdsWithPerm(RequestContext.get().getCurrUserId()).getData();
                        if (taxcOrgIds != null && taxcOrgIds.size() > 0) {
                            filterColumn.setDefaultValues(new Object[]{String.valueOf(taxcOrgIds.get(0))});
                        }
                    }
                }
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args){
        super.filterContainerBeforeF7Select(args);
        // The match is a substring test, so any field whose name contains "org" gets
        // OrgUtils.listFilterByIsTaxpayerAndEnableAndAudit applied to its picker.
        if(args.getFieldName().contains("org")){
            OrgUtils.listFilterByIsTaxpayerAndEnableAndAudit(args);
        }
    }

    /**
     * Only the root node needs an extra filter. It limits the list to rules whose group's parent
     * is the subclass's parent tree id, so "All" shows only this tree's rules. When a child node
     * is current, nothing is added here.
     */
    public void setFilter(SetFilterEvent e) {
        String currentNodeId = (String)this.getTreeModel().getCurrentNodeId();
        TreeNode root = this.getTreeModel().getRoot();
        // The node is searched to a depth of up to 100 levels under the root.
        TreeNode currentNode = root.getTreeNode(currentNodeId, 100);
        if (root.getId().equals(currentNode.getId())) {
            Long parent = getParentTreeId();
            QFilter qFilter = new QFilter("group.parent", "=", parent);
            e.getQFilters().add(qFilter);
        }
    }

    /**
     * The "zszm.projectname" column is kept only when the current node is the group of STBCBCF,
     * CZLJCLFYJFJS or GHJFYJFJS. Group ids are compared as strings against the node id. For the
     * root and any other group, the column is removed before the list is built.
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args){
        TreeNode currentNode = getTreeModel().getRoot().getTreeNode(String.valueOf(getTreeModel().getCurrentNodeId()));
        List<IListColumn> listColumns = args.getListColumns();
        if(!RuleTypeEnum.STBCBCF.getGroupId().toString().equals(currentNode.getId())
                && !RuleTypeEnum.CZLJCLFYJFJS.getGroupId().toString().equals(currentNode.getId())
                && !RuleTypeEnum.GHJFYJFJS.getGroupId().toString().equals(currentNode.getId())){
            listColumns.removeIf(column -> "zszm.projectname".equals(column.getListFieldKey()));
        }
        args.setListColumns(listColumns);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operationKey = formOperate.getOperateKey();
        // 指定共享方案时，若存在停用或者自用规则则报错
        if (allocationSharePlan.equals(operationKey)) {
            // The selected rules are checked in a fixed order, and the first failure cancels the
            // operation. The order is: any disabled rule (enable "0"), then more than one distinct
            // creating org, then any private rule. For example, two enabled public rules from orgs
            // 10 and 20 give an org count of 2 and are rejected.
            Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
            DynamicObjectCollection ruleCollection = QueryServiceHelper.query(TOTF_ALL_RULE_CONFIG, "org,ruletype,enable", new QFilter[]{
                    new QFilter("id", "in", primaryKeyValues)
            });
            boolean hasDisable = ruleCollection.stream().anyMatch(row -> "0".equals(row.getString("enable")));
            if(hasDisable){
                this.getView().showErrorNotification(
                        ResManager.loadKDString("规则为禁用状态，请先启用再指定共享方案。",
                                "AbstractRuleCollectTreeListPlugin_1", "taxc-totf", new Object[0]));
                args.setCancel(true);
                return;
            }
            // afterDoOperation relies on this check, because it filters share plans by the org of
            // only the first rule.
            long orgCount = ruleCollection.stream().map(row -> row.getLong("org")).distinct().count();
            if(orgCount > 1){
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请选择同一创建组织的可分配规则进行操作。",
                                "AbstractRuleCollectTreeListPlugin_2", "taxc-totf", new Object[0]));
                args.setCancel(true);
                return;
            }
            boolean hasPrivateRule = ruleCollection.stream().anyMatch(row -> PRIVATE_STR.equals(row.getString("ruletype")));
            if(hasPrivateRule){
                this.getView().showErrorNotification(
                        ResManager.loadKDString("自用规则不能指定共享方案，请重新选择。",
                                "AbstractRuleCollectTreeListPlugin_3", "taxc-totf", new Object[0]));
                args.setCancel(true);
                return;
            }

        }

        // 若未选中子节点，选中全部时不能新增自用/共用规则
        if (PRIVATE_STR.equals(operationKey) || publicStr.equals(operationKey)) {
            String currentNodeId = (String)this.getTreeModel().getCurrentNodeId();
            TreeNode root = this.getTreeModel().getRoot();
            TreeNode currentNode = root.getTreeNode(currentNodeId, 100);
            if (root.getId().equals(currentNode.getId())) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择规则分组子节点。", "AbstractRuleCollectTreeListPlugin_4",
                        "taxc-totf", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
        // Copy needs exactly one selected row, because afterDoOperation opens the copy form from
        // primaryKeyValues[0] only.
        if (copy.equals(operationKey)){
            Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
            if (primaryKeyValues.length != 1){
                this.getView().showTipNotification(ResManager.loadKDString("不支持批量复制，请重新选择数据。", "AbstractRuleCollectTreeListPlugin_5", "taxc-totf", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operationKey = evt.getOperateKey();
        // The selected keys are read once and then shared by every branch below.
        Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
        if (allocationSharePlan.equals(operationKey)) {
            // Opens the share-plan list (form id from the subclass) with the boolean set to true,
            // and passes the selected rule ids as "ruleidarray". Plans are limited to those whose
            // createorg equals the org of the first rule, which matches all selected rules because
            // beforeDoOperation has already rejected mixed orgs.
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(this.sharePlanFormId(), true);
            listShowParameter.setCustomParam("ruleidarray", Arrays.asList(primaryKeyValues));
            ((ListView)this.getView()).getBillFormId();
            // 过滤主组织，限制仅同一主组织下的可用规则可以分配共用方案
            DynamicObjectCollection ruleCollection = QueryServiceHelper.query(TOTF_ALL_RULE_CONFIG, "org,ruletype", new QFilter[]{
                    new QFilter("id", "in", primaryKeyValues)
            });
            QFilter createOrgFilter = new QFilter("createorg", "=", ruleCollection.get(0).getLong("org"));
            listShowParameter.getListFilterParameter().setFilter(createOrgFilter);
            listShowParameter.setCloseCallBack(new CloseCallBack(this, allocationSharePlan));
            this.getView().showForm(listShowParameter);
        }
        // 新增共用、自用规则
        else if ((PRIVATE_STR.equals(operationKey)) || (publicStr.equals(operationKey))) {
            // The rule form is chosen from the RuleTypeEnum entry of the current group id. The new
            // form gets the operation key as its ruletype, the group id, and the result of
            // getCreateOrgId, which can be 0.
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            String currentNodeId = (String)this.getTreeModel().getCurrentNodeId();
            RuleTypeEnum nodeEnum = RuleTypeEnum.getStrategyByGroupId(Long.parseLong(currentNodeId));
            String formId = nodeEnum.getEntry();
            baseShowParameter.setFormId(formId);
            baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            baseShowParameter.setStatus(OperationStatus.ADDNEW);
            // 新建时添加规则类型（私有/共用）
            Map<String, Object> customParams = baseShowParameter.getShowParameter().getCustomParams();
            customParams.put("ruletype", operationKey);
            customParams.put("orgid",String.valueOf(getCreateOrgId()));
            baseShowParameter.setCustomParam("groupId", currentNodeId);
            this.getView().showForm(baseShowParameter);
        }
        else if (copy.equals(operationKey)){
            // The source rule is loaded in full so that its ruletype and group can be read. The
            // form id comes from the rule's group, not from the current tree node.
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            DynamicObject ruleObject = getSelectBill(Long.parseLong(primaryKeyValues[0].toString()));
            String ruletype = ruleObject.getString("ruletype");
            String formId = RuleTypeEnum.getStrategyByGroupId(ruleObject.getDynamicObject("group").getLong("id")).getEntry();
            //省小直属规则不需要传orgid
            String orgid = ruleObject.getDynamicObject("org").getString("id");
            // "orgid" is passed only when the rule's org is a main tax org. Otherwise the copy
            // form receives no org.
            if(TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.parseLong(orgid)).getData()){
                baseShowParameter.getShowParameter().getCustomParams().put("orgid",orgid);
            }

            baseShowParameter.setFormId(formId);
            baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            baseShowParameter.setStatus(OperationStatus.ADDNEW);
            // The flags tell the new form that it is a copy, and pkId carries the source rule's id
            // while the status stays ADDNEW.
            baseShowParameter.getShowParameter().getCustomParams().put("iscopy",Boolean.TRUE);
            baseShowParameter.getShowParameter().getCustomParams().put("isCopyRelateEntity",Boolean.FALSE);
            baseShowParameter.getShowParameter().getCustomParams().put("CopyEmptyRow",Boolean.FALSE);
            baseShowParameter.getShowParameter().getCustomParams().put("ruletype",ruletype);
            baseShowParameter.setPkId(primaryKeyValues[0]);
            this.getView().showForm(baseShowParameter);
        }

        //下载预置规则
        if ("downloadrule".equals(operationKey)) {
            List<Object> orgList = getControlFilters().getFilters().get("org.id") == null ? new ArrayList<>(0)
                    : ((ControlFilter) getControlFilters().getFilters().get("org.id")).getValue();
            List<Object> ruletypeList = getControlFilters().getFilters().get("ruletype") == null ? new ArrayList<>(0)
                    : ((ControlFilter) getControlFilters().getFilters().get("ruletype")).getValue();
            if (CollectionUtils.isEmpty(orgList) || orgList.size() != 1 || StringUtil.isBlank(String.valueOf(orgList.get(0)))) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("过滤条件中请选中单个创建组织。", "AbstractRuleCollectTreeListPlugin_9", "taxc-totf", new Object[0]));
                return;
            }
            if (CollectionUtils.isEmpty(ruletypeList) || ruletypeList.size() != 1 || StringUtil.isBlank(String.valueOf(ruletypeList.get(0)))) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请选择过滤条件中的规则类型。", "AbstractRuleCollectTreeListPlugin_10", "taxc-totf", new Object[0]));
                return;
            }
            String org = String.valueOf(orgList.get(0));
            // The org must resolve to a main tax record: the call must succeed and return non-null
            // data. Otherwise the preset-rule list is not opened.
            TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.valueOf(org));
            boolean validOrg = result.isSuccess() && null != result.getData();
            if (!validOrg) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("当前税务组织的纳税主体信息未审核或使用状态为不可用，无法执行当前操作。", "AbstractRuleCollectTreeListPlugin_11", "taxc-totf", new Object[0]));
                return;
            }
            String ruleType = String.valueOf(ruletypeList.get(0));
            // Opens the "tpo_rule" list with the boolean set to true and passes it org, ruleType
            // and the subclass's parent ids. The callback key "downloadrule" brings the selection
            // back to closedCallBack.
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("tpo_rule", true);
            listShowParameter.setCustomParam("org", org);
            listShowParameter.setCustomParam("ruleType", ruleType);
            listShowParameter.setCustomParam("parent", getParentRootIds());
            listShowParameter.setCloseCallBack(new CloseCallBack(this, operationKey));
            this.getView().showForm(listShowParameter);
        }

        // 预置规则批量下载
        if ("batchdownloadrule".equals(operationKey)) {
            // Batch download goes ahead only when the user holds permission on all orgs for
            // "tpo_rule" under the given permission item.
            HasPermOrgResult allPermOrgs = PermissionUtils.getAllPermOrgs("tpo", "tpo_rule", "47150e89000000ac");
            if (!allPermOrgs.hasAllOrgPerm()) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("当前用户无预置规则的“查看”权限，请联系管理员。", "AbstractRuleCollectTreeListPlugin_12", "taxc-totf", new Object[0]));
                return;
            }
            // Opens the preset-rule list in a new tab with both filter panels hidden. It is marked
            // as opened from the business side with this operation key, and it gets the login org
            // and the parent ids. No close callback is set, so closedCallBack does nothing when it
            // closes.
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            //设置不展示过滤默认条件
            showParameter.setShowFilter(false);
            // 设置不展示快捷过滤
            showParameter.setShowQuickFilter(false);
            showParameter.setBillFormId("tpo_rule");
            //业务操作的还是基础操作的
            showParameter.setCustomParam("operateSource", "downloadFromBusiness");
            showParameter.setCustomParam("operateType", operationKey);
            showParameter.setCustomParam("org", RequestContext.get().getOrgId());
            showParameter.setCustomParam("parent", getParentRootIds());
            this.getView().showForm(showParameter);
        }
    }
    /**
     * Default is an empty list of parent ids for the preset-rule lists. Subclasses override it to
     * narrow them.
     */
    protected List<Long> getParentRootIds() {
        return new ArrayList<>(0);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    /**
     * Handles the results of the share-plan list and the single preset-rule download list, each
     * matched by its action id.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // 指定共用方案界面关闭时，查看是否存在相同规则在共用方案中
        if (allocationSharePlan.equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            // Null return data means the list closed without a selection, so nothing is saved.
            if(null == returnData){
                return;
            }
            //所选规则id
            BillList list = this.getControl("billlistap");
            Object[] ruleIds = list.getSelectedRows().getPrimaryKeyValues();
            // Rule ids are taken from the list's current selection and turned into Longs. This
            // list is then reduced as rules fail the checks below, and only what remains gets
            // saved.
            List<Long> collectRuleIds = Arrays.stream(ruleIds).map(id -> Long.parseLong(id.toString())).collect(Collectors.toList());
            // 共用方案列表所选数据
            List<ListSelectedRow> sharePlanSelectedRow = ((List<ListSelectedRow>) closedCallBackEvent.getReturnData());
            List<Object> sharePlanidList = sharePlanSelectedRow.stream().map(row -> row.getPrimaryKeyValue()).collect(Collectors.toList());
            // 获取所选的共用方案
            DynamicObject[] sharePlanArray = BusinessDataServiceHelper.load(sharePlanidList.toArray(), EntityMetadataCache.getDataEntityType(sharePlanFormId()));
            DynamicObjectCollection existSharingPlans = AccountServiceHelper.fetchSharingPlan();
            // 供用户选择的规则是否存在于其他方案中
            StringBuilder errorMeg = new StringBuilder();
            // Each plan gets two checks: first, whether a chosen rule is already in this plan;
            // second, whether it sits in another plan for one of this plan's orgs. A rule that
            // fails is removed from collectRuleIds, so it is skipped for later plans and added to
            // none. Example: rules [1,2]; plan P already holds 1, which leaves [2]; if 2 is in
            // plan Q for an org that P also has, nothing is left.
            for (DynamicObject dynamicObject : sharePlanArray) {
                DynamicObjectCollection ruleentity = dynamicObject.getDynamicObjectCollection("ruleentity");
                // 查询当前共用方案中是否有所选规则
                for (DynamicObject rule : ruleentity) {
                    long existsRuleId = rule.getDynamicObject("rule").getLong("id");
                    if (collectRuleIds.contains(existsRuleId)) {
                        errorMeg.append(String.format(
                                ResManager.loadKDString("操作失败，规则名称为 %1$s 的规则, 已存在 %2$s 共享方案中。\n", "AbstractRuleCollectTreeListPlugin_6",
                                        "taxc-totf", new Object[0]),
                                rule.getDynamicObject("rule").getString("name"), dynamicObject.getString("name")));
                        collectRuleIds.removeIf(id -> id == existsRuleId);
                    }
                }
                // 判断本次所选的规则在其他方案中是否已分配规则并且指定了税务组织
                // 查询当前规则是否有在其他方案的配置项中出现，有则报错
                final String sharePlanNumber = dynamicObject.getString("number");
                DynamicObjectCollection orgentity = dynamicObject.getDynamicObjectCollection("orgentity");
                final List<Long> sharePlanOrgs = orgentity.stream().map(row -> row.getLong("org.id")).collect(Collectors.toList());
                Map<Long, String> checkedMap = checkRuleAndOrg(existSharingPlans, sharePlanNumber, sharePlanOrgs, collectRuleIds);
                if (!checkedMap.isEmpty()) {
                    for (Map.Entry<Long, String> entry : checkedMap.entrySet()) {
                        errorMeg.append(entry.getValue());
                        collectRuleIds.removeIf(id -> Objects.equals(id, entry.getKey()));
                    }
                }
            }

            // Errors are shown as one message, but saving still goes on for the rules that passed.
            if (StringUtil.isNotEmpty(errorMeg)) {
                this.getView().showMessage(
                        ResManager.loadKDString("指定共享方案失败。", "AbstractRuleCollectTreeListPlugin_7", "taxc-totf", new Object[0]),
                        errorMeg.toString(), MessageTypes.Default);
            }

            //保存未报错的规则
            for (DynamicObject sharePlan : sharePlanArray) {
                DynamicObjectCollection ruleentity = sharePlan.getDynamicObjectCollection("ruleentity");
                for (Long ruleId : collectRuleIds) {
                    DynamicObject entryObject = ruleentity.addNew();
                    entryObject.set("rule", ruleId);
                    String groupId = Optional.ofNullable(getSelectBill(ruleId)).map(row -> row.getDynamicObject("group"))
                            .map(row -> row.getString("id")).orElseGet(() -> "");
                }
            }

            SaveServiceHelper.save(sharePlanArray);

            // The success notice appears only when no rule was rejected.
            if (StringUtil.isBlank(errorMeg)){
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("分配成功。", "AbstractRuleCollectTreeListPlugin_8", "taxc-totf", new Object[0]));
            }

        }

        //预置规则主动分配
        if ("downloadrule".equals(closedCallBackEvent.getActionId())) {
            // The same filters are read again, and the first org and first rule type are taken. If
            // either filter is empty, or nothing was chosen, the method returns without calling
            // the service.
            List<Object> orgList = getControlFilters().getFilters().get("org.id") == null ? new ArrayList<>(0)
                    : ((ControlFilter) getControlFilters().getFilters().get("org.id")).getValue();
            List<Object> ruletypeList = getControlFilters().getFilters().get("ruletype") == null ? new ArrayList<>(0)
                    : ((ControlFilter) getControlFilters().getFilters().get("ruletype")).getValue();
            Object returnData = closedCallBackEvent.getReturnData();
            if (kd.bos.orm.util.CollectionUtils.isEmpty(orgList) || kd.bos.orm.util.CollectionUtils.isEmpty(ruletypeList) || null == returnData) {
                return;
            }
            Long org = Long.parseLong(String.valueOf(orgList.get(0)));
            String ruleType = String.valueOf(ruletypeList.get(0));
            // 预置规则列表所选数据
            List<ListSelectedRow> presetRuleSelectedRows = ((List<ListSelectedRow>) returnData);
            // The chosen preset rule keys are cast straight to Long and sent with the org and rule
            // type to PresetRuleService.downloadRule. The service's returned text is shown as a
            // message.
            List<Long> ruleList = presetRuleSelectedRows.stream().map(row -> (Long) (row.getPrimaryKeyValue())).collect(Collectors.toList());

            TaxResult<String> downloadResult = ServiceInvokeUtils.invokeTaxcTpoService(Map.class, "PresetRuleService", "downloadRule", new Object[]{
                    ruleList, org, ruleType
            });
            if (downloadResult != null) {
                this.getView().showMessage(downloadResult.getData());
            }
        }
    }

    /**
     * 判断所选规则是否在其他方案中
     *
     * @param existSharingPlans 所有共用方案
     * @param selectedPlanNumber 本次所选方案
     * @param selectedOrgs 共用方案中分配的税务组织
     * @param selectedRules 本次所选规则
     * @return map
     */
    private Map<Long, String> checkRuleAndOrg(DynamicObjectCollection existSharingPlans, String selectedPlanNumber, List<Long> selectedOrgs, List<Long> selectedRules) {
        // Each row of existSharingPlans is read as one plan, rule and org combination. Rows of the
        // plan being assigned are skipped. A rule is flagged when its id is among the chosen rules
        // and its org is among the plan's orgs. Results are keyed by rule id, so if a rule matches
        // several rows, only the last message is kept. Example: chosen rules [5], plan orgs [7],
        // and another plan's row (rule 5, org 7) gives {5: message}.
        Map<Long, String> result = new HashMap<>();
        for (DynamicObject existPlan : existSharingPlans) {
            String existPlanNumber = existPlan.getString("number");
            if (!existPlanNumber.equals(selectedPlanNumber)) {
                Long existRuleId = existPlan.getLong("ruleid");
                Long existOrgId = existPlan.getLong("orgid");
                if (selectedRules.contains(existRuleId)) {
                    if (selectedOrgs.contains(existOrgId)) {
                        String ruleName = existPlan.getString("rulename");
                        String orgName = existPlan.getString("orgname");
                        String planName = existPlan.getString("name");
                        String msg = String.format(ResManager.loadKDString("规则：“%1$s”已存在共享方案“%2$s”中, 分配给了相同的税务组织：%3$s。",
                                "AbstractRuleCollectTreeListPlugin_13", "taxc-totf", new Object[0]), ruleName, planName, orgName);
                        result.put(existRuleId, msg);
                    }
                }
            }
        }
        return result;
    }

    // 共享方案表单标识
    protected abstract String sharePlanFormId();

    protected abstract Long getParentTreeId();

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        super.treeNodeClick(e);
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink behaviour is cancelled so that the rule opens in the form that
        // belongs to its group.
        args.setCancel(true);// 抑制超链接点击事件
        BillList list = this.getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        Long pkid = (Long)currentSelectedRowInfo.getPrimaryKeyValue();
        DynamicObject ruleObject = getSelectBill(pkid);
        // The group id is read from the stored rule, not from the tree node, so the right form
        // opens even from the root node. The form opens in EDIT status with the group id passed
        // along.
        Long groupId =ruleObject.getDynamicObject("group").getLong("id");
        // 获取当前页面界面
        String formId = RuleTypeEnum.getStrategyByGroupId(groupId).getEntry();
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(formId);
        showParameter.setPkId(pkid);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setCustomParam("groupId", groupId);
        this.getView().showForm(showParameter);
    }

    /**
     * Loads the full rule from the rule entity by primary key, including references such as group
     * and org.
     */
    private DynamicObject getSelectBill(Long pkid) {
        return BusinessDataServiceHelper.loadSingle(pkid, TOTF_ALL_RULE_CONFIG);
    }

    // 获取当前创建组织
    public Long getCreateOrgId(){
        // Starts from the one selected main org, or from the login org when none or several are
        // selected. A main tax org is returned as it is. Otherwise the result is 0 when this org
        // is the default org or when the default org is not a main tax org, and in any other case
        // it is the default org. Example: login org 100, not main, with default org 200 that is
        // main, returns 200.
        List<Long> selectedMainOrgIds = getSelectedMainOrgIds();
        Long orgId;
        if(selectedMainOrgIds.size() != 1){
            orgId = RequestContext.get().getOrgId();
        }else {
            orgId = selectedMainOrgIds.get(0);
        }
        //判断od中的值是省小直属，则返回
        boolean taxcMainByOrgId = TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgId).getData();
        if(!taxcMainByOrgId){
            //如果选中的是默认组织
            if(orgId.compareTo(PermissionUtils.getDefaultOrgId()) == 0){
                return 0L;
            }
            //如果默认组织是主组织
            boolean defaultIsMainOrg= TaxcMainDataServiceHelper.isTaxcMainByOrgId(PermissionUtils.getDefaultOrgId()).getData();
            if(!defaultIsMainOrg){
                return 0L;
            }
            orgId = PermissionUtils.getDefaultOrgId();
        }
        return orgId;
    }
}
