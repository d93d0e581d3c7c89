/*
 * Drives the edit form of a water-fund style account record. When a new record is created, it
 * resolves a permitted default tax organization and checks that it is a taxpayer. It then fills
 * the tax office, and fills the collection sub-item, period dates, pay period and rate from the
 * organization's tax card row. Later edits to the start date or sub-item re-derive the period from
 * the tax card, and picking a deduction recomputes the deduction amount. Lookups for the tax
 * office and deduction are blocked until an organization is set, and the deduction lookup is
 * filtered by the period. A detail form opens non-modally and refreshes this form when it closes.
 */
package kd.taxc.totf.formplugin.account;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckFormPlugin;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.totf.business.account.OtherIncomeService;
import kd.taxc.totf.business.account.WhsyjsfAccountServiceHelper;
import kd.taxc.totf.business.engine.WhsyjsfAccountHelper;

/**
 * Form plugin that also acts as its own F7 listener, so the lookup controls registered in
 * registerListener call back into beforeF7Select below.
 */
public class WhsyjsfAccountEditPlugin extends AbstractLicenseCheckFormPlugin implements BeforeF7SelectListener {

    public static final String ORG = "org";
    private static final String ORG_ID = "orgId";
    private static final String STARTDATE = "startdate";

    private static final String ENDDATE = "enddate";
    private static final String SERIALNO = "serialno";

    /**
     * Compared against the billstatus of the linked declaration bill. getSbbBillStatus also
     * returns this value when no bill is linked, so an unlinked account is treated as being in
     * this status.
     */
    public static final String ZANCUN = "A";

    /**
     * The two datasource values checked in afterBindData: new records are always stamped as
     * hand-added, and the other value marks fetched records.
     */
    public static final String HANDADD = "handadd";

    public static final String AUTOFETCH = "autofetch";

    public static final String LOOKDETAIL = "lookdetail";

    /**
     * Action id of the detail form's close callback; closedCallBack refreshes only for this id.
     */
    public static final String HYPERLINK = "hyperlink";

    public static final String DISENABLE = "0";
    public static final String ENABLE_KEY = "enable";
    public static final String TAXDEDUCTION = "taxdeduction";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册基础资料的F7选择监听
        BasedataEdit org = this.getView().getControl(ORG);
        // Each of the three lookups (org, taxdeduction, taxoffice) routes its pre-selection event
        // to beforeF7Select, which decides by property name.
        org.addBeforeF7SelectListener(this);
        BasedataEdit taxdeduction = this.getView().getControl(TAXDEDUCTION);
        taxdeduction.addBeforeF7SelectListener(this);

        BasedataEdit taxoffice = this.getView().getControl("taxoffice");
        taxoffice.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Stamped before any early return, so even a record whose organization could not be
        // resolved is marked hand-added.
        this.getModel().setValue("datasource", HANDADD);
        // 判断用户当前是否在切换主组织
        String isChangingMainOrg = (String)this.getModel().getContextVariable("isChangingMainOrg");
        // When the context flag is the string "true", default-org resolution is skipped and the
        // organization already on the model is reused.
        if (!"true".equals(isChangingMainOrg)) {
            // 获取有权限的组织
            HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(getView(), "47156aff000000ac");
            // 根据有权限的组织列表，过滤出税务组织列表
            DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);
            // 获取默认税务组织
            Long orgid = OrgCheckUtil.setDefaultOrg(this.getView(),
                Long.valueOf(RequestContext.get().getOrgId()), col);
            // A null id means no permitted tax organization could be chosen as default.
            if (orgid != null) {
                TaxResult<Boolean> existByOrgId = TaxcMainDataServiceHelper.isTaxcMainByOrgIdAndIsTaxpayer(orgid);
                // getData() is unboxed, so ORG is filled and initialization continues only when
                // the organization is a taxpayer main entity.
                if (existByOrgId.getData()) {
                    // ORG must be set before initData, because initData reads the organization
                    // name back from the model.
                    this.getModel().setValue(ORG, orgid);
                    initData(orgid);
                } else {
                    this.getView().showErrorNotification(
                        ResManager.loadKDString("当前税务组织纳税主体信息不可用，请前往“基础设置”进行配置或联系管理员。", "WhsyjsfAccountEditPlugin_1", "taxc-totf", new Object[0]));
                }
            } else {
                // 没有可用的默认税务组织
                this.getView().showErrorNotification(
                    ResManager.loadKDString("当前没有可用的税务组织，请前往“基础设置”进行配置或联系管理员。", "WhsyjsfAccountEditPlugin_0", "taxc-totf", new Object[0]));
            }
        } else {
            // 切换主组织时按当前税务组织初始化
            DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
            if (org != null) {
                initData(org.getLong("id"));
            }
        }
    }

    /**
     * Runs the zero-declaration check first and stops if it fails, then takes the organization's
     * tax office. Finally it delegates to the three-argument overload with the fixed collection
     * item id.
     */
    private void initData(Long orgid) {
        DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
        String orgName = org.getString("name");
        // 零申报校验
        if (!WhsyjsfAccountHelper.checkZeroDeclare(orgid, orgName, this.getView())) {
            return;
        }

        TaxResult<List<Long>> result = TaxcMainDataServiceHelper.queryTaxOfficeIdByOrgId(Collections.singletonList(orgid));
        if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            // Only the first tax office id is used when the organization has several.
            this.getModel().setValue("taxoffice", result.getData().get(0));
            // 征收品目固定
            initData(orgid, ZspmConstant.ID_WHSYJSF_ZPSM, true);
        } else {
            this.getView()
                .showErrorNotification(ResManager.loadKDString("当前税务组织纳税主体信息不可用，请前往“基础设置”进行配置或联系管理员。", "WhsyjsfAccountEditPlugin_1", "taxc-totf", new Object[0]));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // 单据数据来源
        Object datasource = this.getModel().getValue("datasource");
        String sbbBillStatus = getSbbBillStatus();
        // The label is shown only for fetched records and hidden for hand-added ones or an empty
        // datasource.
        this.getView().setVisible(AUTOFETCH.equals(datasource), new String[] {"labelap"});
        if (status.equals(OperationStatus.EDIT)) {
            // In EDIT status all four fields are locked first and then re-enabled by case.
            // Hand-added with status A enables all four, fetched with status A enables only the
            // deduction pair, and any other combination stays locked. Other statuses are not
            // touched here.
            this.getView().setEnable(false, new String[] {"startdate", "taxableitem", TAXDEDUCTION, "deductionamount"});
            if (HANDADD.equals(datasource) && ZANCUN.equals(sbbBillStatus)) {
                this.getView().setEnable(true, new String[] {"startdate", "taxableitem", TAXDEDUCTION, "deductionamount"});
            } else if (AUTOFETCH.equals(datasource) && ZANCUN.equals(sbbBillStatus)) {
                this.getView().setEnable(true, new String[] {TAXDEDUCTION, "deductionamount"});
            }
        }
    }

    private String getSbbBillStatus() {
        DynamicObject sbbid = (DynamicObject)this.getModel().getValue("sbbid");
        return sbbid == null ? ZANCUN : sbbid.getString("billstatus");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // The detail form opens only after the lookdetail operation has finished.
        if (LOOKDETAIL.equals(operateKey)) {
            lookDetail();
        }
    }

    /**
     * 查看明细
     */
    private void lookDetail() {
        // An unsaved record has no primary key, so there is nothing to show.
        Long pkid = (Long)this.getModel().getDataEntity().getPkValue();
        if (pkid == null) {
            return;
        }
        // Reads the persisted row rather than the in-memory model, so the detail form gets saved
        // values, including the linked bill's statuses, not unsaved edits.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("totf_whsyjsf_account",
            "id,org,startdate,enddate,sbbid.billstatus,sbbid.declarestatus,billstatus,zszm", new QFilter[] {new QFilter("id", "=", pkid)});
        FormShowParameter param = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("pkid", pkid);
        customParams.put(SERIALNO, dynamicObject.getString("id"));
        customParams.put(ORG_ID, dynamicObject.getString("org"));
        customParams.put(STARTDATE, dynamicObject.getString("startdate"));
        customParams.put(ENDDATE, dynamicObject.getString("enddate"));
        customParams.put("table_account", "totf_whsyjsf_account");
        customParams.put("table_detail", "totf_whsyjsf_detail");
        customParams.put("ruletype", "waterfund");
        customParams.put("source", "whsyjsf");
        customParams.put("zszm", dynamicObject.getLong("zszm"));

        customParams.put("sbbBillStatus", dynamicObject.getString("sbbid.billstatus"));
        customParams.put("sbbDeclareStatus", dynamicObject.getString("sbbid.declarestatus"));
        customParams.put("tzBillStatus", dynamicObject.getString("billstatus"));
        boolean orgPerm = PermissionUtils.hasSpecificPerm(this.getView(), "47156aff000000ac");
        boolean modifyPerm = PermissionUtils.hasSpecificPerm(this.getView(), "4715a0df000000ac");
        // The detail form receives modify rights if the user holds either of the two permission
        // items.
        customParams.put("hasModifyPerm", modifyPerm || orgPerm);
        param.setCustomParams(customParams);
        param.setFormId("totf_water_fund_orgs");
        // 设置非模式打开
        param.getOpenStyle().setShowType(ShowType.NonModal);
        // 设置回调
        param.setCloseCallBack(new CloseCallBack(this, HYPERLINK));
        this.getView().showForm(param);
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if (HYPERLINK.equals(actionId)) {
            // Re-running refresh reloads this record so changes made in the detail form become
            // visible.
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Organization, collection item and sub-item are read once up front; each branch below
        // returns early if a value it needs is null.
        DynamicObject org = (DynamicObject)getModel().getValue(ORG);
        DynamicObject zspm = (DynamicObject)getModel().getValue("zspm");
        DynamicObject zszm = (DynamicObject)getModel().getValue("zszm");
        if (STARTDATE.equals(name)) {
            Date start = (Date)this.getModel().getValue(STARTDATE);
            if (start == null || zspm == null || org == null || zszm == null) {
                return;
            }
            DynamicObjectCollection cardRows =
                OtherIncomeService.getCardRows(org.getLong("id"), Collections.singletonList(zspm.getLong("id")));
            // 检查当前组织征收品目明细行是否存在
            if (CollectionUtils.isEmpty(cardRows)) {
                this.getView().showErrorNotification(String.format(
                    ResManager.loadKDString("当前税务组织“%s”未设置相关征收品目，请前往“基础设置”进行维护。", "WhsyjsfAccountEditPlugin_4", "taxc-totf", new Object[0]), org.getString("name")));
                // Clearing the start date fires this handler again for startdate, and that run
                // exits at the null check.
                this.getModel().setValue(STARTDATE, null);
                return;
            }
            // The start date is passed as both start and end, so the tax card row must cover that
            // single day.
            changeFromTaxCard(start, start, org.getLong("id"), zspm.getLong("id"), zszm, true);
        } else if (TAXDEDUCTION.equals(name)) {
            DynamicObject taxdeduction = (DynamicObject)getModel().getValue(TAXDEDUCTION);
            if (taxdeduction != null) {
                String number = taxdeduction.getString("number");
                BigDecimal amount = (BigDecimal)getModel().getValue("amount");
                // Only a deduction whose number equals this fixed code gets half the amount, e.g.
                // amount 1000 gives 500; any other deduction gives 0. Clearing the deduction
                // leaves the previous deductionamount unchanged.
                BigDecimal deductionamount = Objects.equals("62103201", number) ? amount.multiply(new BigDecimal("0.5")) : BigDecimal.ZERO;
                getModel().setValue("deductionamount", deductionamount);
            }
        } else if ("zszm".equals(name)) {
            Date start = (Date)this.getModel().getValue(STARTDATE);
            Date end = (Date)this.getModel().getValue(ENDDATE);
            if (start == null || end == null || zspm == null || org == null || zszm == null) {
                return;
            }
            // Unlike the startdate branch, this one also needs the end date and checks the card
            // row against the full start–end range.
            changeFromTaxCard(start, end, org.getLong("id"), zspm.getLong("id"), zszm, true);
        }

    }

    /**
     * Makes two tax-card lookups. The first finds the organization's row for the collection item
     * to learn its tax period and default sub-item. The second confirms that a row exists for that
     * sub-item within the current period.
     */
    private void initData(Long orgId, Long zspmId, boolean isTip) {
        Optional<DynamicObject> cardRowOpt = OtherIncomeService.getCardRow(orgId, zspmId);
        if (cardRowOpt.isPresent()) {
            // "now" with today's date yields the bounds of the current period for the row's
            // taxperiod.
            Map<String, Date> last = OtherIncomeService.getStartOrEndByType(cardRowOpt.get().getString("taxperiod"), "now", new Date());
            long zszmId = cardRowOpt.get().getLong("collectitem.id");
            // Set before the second lookup so the not-found branch can report the sub-item's name.
            // The call is outside beginInit, so propertyChanged runs for zszm.
            this.getModel().setValue("zszm", zszmId);
            cardRowOpt = OtherIncomeService.getCardRow(orgId, zspmId, zszmId, last.get("startdate"), last.get("enddate"));
            if (cardRowOpt.isPresent()) {
                String taxperiod = cardRowOpt.get().getString("taxperiod");
                BigDecimal rate = cardRowOpt.get().getBigDecimal("amountrate");
                Date startdate = last.get("startdate");
                Date enddate = last.get("enddate");
                // Values set between beginInit and endInit do not raise propertyChanged, so the
                // startdate and zszm branches do not run again. updateView then redraws the
                // fs_baseinfo panel.
                this.getModel().beginInit();
                this.getModel().setValue("startdate", startdate);
                this.getModel().setValue("enddate", enddate);
                this.getModel().setValue("payperiod", taxperiod);
                this.getModel().setValue("zszm", zszmId);
                this.getModel().setValue("rate", rate);
                this.getModel().endInit();
                this.getView().updateView("fs_baseinfo");
            } else {
                DynamicObject zszm = (DynamicObject)this.getModel().getValue("zszm");
                String zszmName = zszm == null ? "" : zszm.getString("projectname");
                this.getView().showErrorNotification(String.format(
                    ResManager.loadKDString("征收子目“%s”不可用，请前往“基础设置”进行维护。", "WhsyjsfAccountEditPlugin_5", "taxc-totf", new Object[0]), zszmName));
            }
        } else if (isTip) {
            DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
            this.getView().showErrorNotification(String.format(
                ResManager.loadKDString("当前税务组织“%s”未设置相关征收品目，请前往“基础设置”进行维护。", "WhsyjsfAccountEditPlugin_4", "taxc-totf", new Object[0]), org.getString("name")));
            this.getModel().setValue(STARTDATE, null);
            this.getModel().setValue(ENDDATE, null);
        }

    }

    /**
     * 根据税种卡片重新设置缴费区间、缴费期限和费率
     *
     * @param start
     * @param end
     * @param orgId
     * @param zspm
     * @param zszm
     * @param isTip 是否提示
     */
    private void changeFromTaxCard(Date start, Date end, Long orgId, Long zspm, DynamicObject zszm, boolean isTip) {
        // The sub-item is required here, so zszm must not be null; both callers check it before
        // calling.
        Optional<DynamicObject> cardRowOp = OtherIncomeService.getCardRow(orgId, zspm, zszm.getLong("id"), start, end);
        if (cardRowOp.isPresent()) {
            DynamicObject cardRow = cardRowOp.get();
            String taxperiod = cardRow.getString("taxperiod");
            BigDecimal rate = cardRow.getBigDecimal("amountrate");
            // Only these four period types re-derive the dates. For any other taxperiod, a found
            // row leaves dates, pay period and rate unchanged and shows no message.
            List<String> range = Arrays.asList("year", "season", "halfyear", "month");
            if (range.contains(taxperiod)) {
                // Derives the period bounds from the period type and the given start date; the
                // dates the user entered are replaced by these bounds.
                Map<String, Date> dateMap = WhsyjsfAccountServiceHelper.getDateMap(taxperiod, start);
                Date startdate = dateMap.get("startdate");
                Date enddate = dateMap.get("enddate");
                this.getModel().beginInit();
                this.getModel().setValue(STARTDATE, startdate);
                this.getModel().setValue(ENDDATE, enddate);
                this.getModel().setValue("payperiod", taxperiod);
                this.getModel().setValue("rate", rate);
                this.getModel().endInit();
                this.getView().updateView("fs_baseinfo");
            }
        } else if (isTip) {
            this.getView().showErrorNotification(
                String.format(ResManager.loadKDString("征收子目“%s”不可用，请前往“基础设置”进行维护。", "WhsyjsfAccountEditPlugin_5", "taxc-totf", new Object[0]), zszm.getString("projectname")));
            this.getModel().setValue(STARTDATE, null);
            this.getModel().setValue(ENDDATE, null);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // The organization lookup itself is not restricted here; every other registered lookup
        // needs an organization first.
        if (!ORG.equals(name)) {
            DynamicObject org = (DynamicObject)getModel().getValue(ORG);
            if (org == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选中“税务组织“。", "WhsyjsfAccountEditPlugin_2", "taxc-totf", new Object[0]));
                // Cancelling stops the selection list from opening.
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            if (TAXDEDUCTION.equals(name)) {
                Date start = (Date)this.getModel().getValue(STARTDATE);
                Date end = (Date)this.getModel().getValue(ENDDATE);
                List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
                // Without both dates no filter is added, and every deduction is offered.
                if (start != null && end != null) {
                    // Keeps deductions valid over the whole account period: their start is on or
                    // before the account start, and their end is on or after the account end or
                    // open. Example: for an account from January to March, an open-ended deduction
                    // from the previous year is kept, and one ending in February is excluded.
                    QFilter endFilter = new QFilter(ENDDATE, ">=", end).or(QFilter.isNull(ENDDATE));
                    QFilter dateFilter = new QFilter(STARTDATE, "<=", start).and(endFilter);
                    customQFilters.add(dateFilter);
                }
            }
        }
    }

}
