/*
 * Backs the entry form for a dike-protection-fee record, filling defaults on a new record and
 * keeping the accrual period and payment period in step with the filing cards that
 * OtherIncomeService returns. A new record is marked as hand-added and gets a permitted tax
 * organisation, or reuses the one already on the model. initData then fills the tax office and,
 * only if one is found, the period and payperiod from a valid card. Later edits snap startdate to
 * the first day of its month and enddate to the last day, and re-read payperiod through
 * updateTaxPeriod. Edit access follows the status of the linked declaration in sbbid, and
 * deduction lookups are filtered by the chosen period.
 */
package kd.taxc.totf.formplugin.account;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckFormPlugin;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.totf.business.account.OtherIncomeService;
import kd.taxc.totf.common.utils.WhsyjsfUtils;

/**
 * @Description 堤围防护费
 */
public class DikeProtectionFeeEditPlugin extends AbstractLicenseCheckFormPlugin implements BeforeF7SelectListener {

    /**
     * Written into datasource on every new record, whether or not a default organisation is found
     * afterwards.
     */
    public static final String HANDADD = "handadd";
    public static final String ORG = "org";
    public static final String TAXOFFICE = "taxoffice";
    private static final String STARTDATE = "startdate";
    public static final String ENDDATE = "enddate";
    public static final String TAXDEDUCTION = "taxdeduction";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        //添加F7选择监听器
        BasedataEdit org = this.getView().getControl(ORG);
        // All three lookups go to the single beforeF7Select below, which tells them apart by
        // property name.
        org.addBeforeF7SelectListener(this);
        BasedataEdit taxoffice = this.getView().getControl(TAXOFFICE);
        taxoffice.addBeforeF7SelectListener(this);
        BasedataEdit taxdeduction = this.getView().getControl(TAXDEDUCTION);
        taxdeduction.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //保存来源为手动添加
        getModel().setValue("datasource", HANDADD);

        // When this variable is "true", the org already on the model is reused and the permission
        // lookup is skipped; if that org is empty, nothing else is defaulted.
        String isChangingMainOrg = (String) getModel().getContextVariable("isChangingMainOrg");
        if (!"true".equals(isChangingMainOrg)){
            //查询出当前用户有权限的 特有税种 的所有组织
            HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(this.getView(), "47156aff000000ac");
            // 查出有权限的 列表数据
            DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);
            // Picks the default among the organisations the user may access, using the request's
            // current org. A null result means no usable organisation, and the error below is
            // shown.
            Long orgid = OrgCheckUtil.setDefaultOrg(this.getView(), RequestContext.get().getOrgId(), col);
            if (orgid != null) {
                TaxResult<Boolean> existByOrgId = TaxcMainDataServiceHelper.isTaxcMainByOrgIdAndIsTaxpayer(orgid);
                // Only an organisation that is a taxpayer main entity gets its tax office and
                // period filled; any other leaves the form with just datasource set.
                if (existByOrgId.getData()){
                    initData(orgid);
                }else {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织纳税主体信息不可用，请前往基础设置进行配置或联系管理员。", "DikeProtectionFeeEditPlugin_1", "taxc-totf", new Object[]{}));
                }
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("当前没有可用的税务组织，请前往基础设置进行配置或联系管理员。", "DikeProtectionFeeEditPlugin_0", "taxc-totf", new Object[]{}));
            }
        }else {
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            if (org!=null){
                initData(org.getLong("id"));
            }

        }

    }

    /**
     * The tax office comes from the first id returned for the org. If there is none, the period is
     * never defaulted and startdate, enddate and payperiod stay empty.
     */
    private void initData(Long orgid) {
        this.getModel().setValue(ORG, orgid);
        //查询组织对应的税务局
        TaxResult<List<Long>> result = TaxcMainDataServiceHelper.queryTaxOfficeIdByOrgId(Collections.singletonList(orgid));
        if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            this.getModel().setValue(TAXOFFICE, result.getData().get(0));
            setDefaultPeriod(orgid);

        }else {
            this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织纳税主体信息不可用，请前往基础设置进行配置或联系管理员。", "DikeProtectionFeeEditPlugin_1", "taxc-totf", new Object[]{}));
        }
    }

    /**
     * Takes the current month as the trial range and uses the card's taxperiod to get the previous
     * period from getStartOrEndByType with "last". That period becomes the accrual range. If no
     * card matches the month, updateTaxPeriod has already shown its error and the dates are left
     * unset.
     */
    private void setDefaultPeriod(Long orgid) {
        //默认申报时间
        Date declaredate = new Date();
        //默认申报时间按月
        Date date = DateUtils.getFirstDateOfMonth(declaredate);
        Map<String, Date> map = WhsyjsfUtils.getStartAndEndDate(date, "month");

        String taxPeriod = updateTaxPeriod(orgid, ZspmConstant.ID_DWFHF_ZPSM, map.get(STARTDATE), map.get(ENDDATE));
        if (EmptyCheckUtils.isNotEmpty(taxPeriod)){
            //应计期间，默认上个月
            Map<String, Date> last = OtherIncomeService.getStartOrEndByType(taxPeriod, "last", map.get(STARTDATE));
            this.getModel().setValue(STARTDATE,last.get(STARTDATE));
            this.getModel().setValue(ENDDATE,last.get(ENDDATE));
            //查询 “堤围防护费” 税目，对应的 “申报缓缴卡片” 有效卡片
            Optional<DynamicObject> cardRow = OtherIncomeService.getCardRow(orgid, ZspmConstant.ID_DWFHF_ZPSM, last.get(STARTDATE), last.get(ENDDATE));
            if (!cardRow.isPresent()){
                this.getModel().setValue("payperiod",null);
                this.getView().showErrorNotification(ResManager.loadKDString("当前税期不存在有效的“堤围防护费”征收品目，请前往“基础设置”进行维护。", "DikeProtectionFeeEditPlugin_3", "taxc-totf", new Object[]{}));
            }
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        String sbbBillStatus = getSbbBillStatus();
        // Every listed field is disabled first and then re-enabled only in the allowed cases, so
        // any other status, VIEW included, keeps them read-only.
        this.getView().setEnable(Boolean.FALSE, "taxableitem", "deductitem", "taxrate", "quickdeduction", "taxdeduction", "deductionamount", "zzsdeducttype", "zzsdeductrate", "bqyjse");
        if (status.equals(OperationStatus.ADDNEW) || (status.equals(OperationStatus.EDIT) && "A".equals(sbbBillStatus))){
            this.getView().setEnable(Boolean.TRUE, "taxableitem", "deductitem", "taxrate", "quickdeduction", "taxdeduction", "deductionamount", "zzsdeducttype", "zzsdeductrate", "bqyjse");
        }
    }

    private String getSbbBillStatus() {
        DynamicObject sbbid = (DynamicObject) getModel().getValue("sbbid");
        // A record with no linked declaration counts as status "A", so it stays editable when
        // opened in EDIT.
        return sbbid == null ? "A" : sbbid.getString("billstatus");
    }

    /**
     * @Description：过滤：税款所属期间 税种认定(静态)的起始、结束时间，在所选择应计期间内；
     **/
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // Every lookup except org itself is cancelled while no organisation is chosen.
        if (!ORG.equals(name)){
            DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
            if (org == null){
                this.getView().showErrorNotification(ResManager.loadKDString("请先选中“税务组织“。", "DikeProtectionFeeEditPlugin_2", "taxc-totf",new Object[]{}));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            if (TAXDEDUCTION.equals(name)) {
                Date start = (Date) this.getModel().getValue(STARTDATE);
                Date end = (Date) this.getModel().getValue(ENDDATE);
                List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
                if (start != null && end != null) {
                    // A deduction record is offered only if its validity covers the whole accrual
                    // period, an empty enddate meaning open-ended. With a period of March 1 to
                    // March 31, a record starting January 1 with no end passes, and one starting
                    // March 15 does not.
                    QFilter endFilter = new QFilter("enddate", ">=", end).or(QFilter.isNull("enddate"));
                    QFilter dateFilter = new QFilter("startdate", "<=", start).and(endFilter);
                    customQFilters.add(dateFilter);
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs changeArgs) {
        super.propertyChanged(changeArgs);
        String name = changeArgs.getProperty().getName();

        Date start = (Date) this.getModel().getValue(STARTDATE);
        Date end = (Date) this.getModel().getValue(ENDDATE);
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        // Dates and org are read after the change, so each branch sees the new value together with
        // the other current fields.
        if (STARTDATE.equals(name)) {
            if (start != null && org != null) {
                changeFromTaxCard(start, org.getLong("id"), ZspmConstant.ID_DWFHF_ZPSM,true);
            }
        }else if (ORG.equals(name)){
            if (start != null && end != null && org != null) {
                updateTaxPeriod(org.getLong("id"), ZspmConstant.ID_DWFHF_ZPSM, start, end);
            }
        } else if (ENDDATE.equals(name)) {
            if (end != null) {
                // beginInit keeps the setValue below from raising another propertyChanged on
                // enddate. updateView then redraws the fs_baseinfo panel, because changes made
                // during init are not pushed to the view. For example, an entered March 17 is
                // stored as March 31.
                this.getModel().beginInit();
                Date lastDateOfMonth = DateUtils.getLastDateOfMonth2(end);
                this.getModel().setValue(ENDDATE, lastDateOfMonth);
                if (start != null && org != null) {
                    updateTaxPeriod(org.getLong("id"), ZspmConstant.ID_DWFHF_ZPSM, start, end);
                }
                this.getModel().endInit();
                this.getView().updateView("fs_baseinfo");
            }

        }
    }

    //查询“堤围防护费”征收品目，"申报缓交卡片"清单是否存在有效数据
    private void changeFromTaxCard(Date start, Long orgid, Long zspm,boolean isTip) {
        // The startdate is kept and snapped only if the org has at least one card for this item,
        // in any period. For example, March 17 becomes March 1 and payperiod is re-read with the
        // current enddate.
        DynamicObjectCollection cardRows = OtherIncomeService.getCardRows(orgid, Collections.singletonList(zspm));
        if (!CollectionUtils.isEmpty(cardRows)) {
            //选择开始日期所在月份的第一天
            this.getModel().beginInit();
            Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(start);
            this.getModel().setValue(STARTDATE, firstDateOfMonth);
            Date end = (Date) this.getModel().getValue(ENDDATE);
            updateTaxPeriod(orgid, zspm, firstDateOfMonth, end);
            this.getModel().endInit();
            this.getView().updateView("fs_baseinfo");
        } else {
            if (isTip){
                DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前税务组织“%s”未设置相关征收品目，请前往“基础设置”进行维护。", "DikeProtectionFeeEditPlugin_4", "taxc-totf", new Object[]{}), org.getString("name")));
                // These setValue calls run outside beginInit, so propertyChanged runs again, but
                // with the dates null every branch there does nothing.
                this.getModel().setValue(STARTDATE, null);
                this.getModel().setValue(ENDDATE, null);
            }

        }
    }

    //从有效的申报缓缴卡片自动带出应纳税期间
    private String updateTaxPeriod(Long orgId, Long zspm, Date start, Date end) {
        // On a match, payperiod takes the card's taxperiod, which is also returned. On no match,
        // only the error is shown, payperiod keeps its old value, and "" is returned so that
        // callers can test for emptiness.
        Optional<DynamicObject> cardRow = OtherIncomeService.getCardRow(orgId, zspm, start, end);
        if (cardRow.isPresent()) {
            String taxperiod = cardRow.get().getString("taxperiod");
            this.getModel().setValue("payperiod", taxperiod);
            return taxperiod;
        }
        this.getView().showErrorNotification(ResManager.loadKDString("当前税期不存在有效的“堤围防护费”征收品目，请前往“基础设置”进行维护。", "DikeProtectionFeeEditPlugin_3", "taxc-totf", new Object[]{}));
        return "";
    }
}
