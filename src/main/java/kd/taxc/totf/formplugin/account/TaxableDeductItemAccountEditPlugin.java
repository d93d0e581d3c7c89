/*
 * Drives a ledger entry edit form: new records get a tax organization, tax office and monthly
 * period filled in, and date fields are kept on month boundaries. afterCreateNewData picks the
 * organization, then initData runs the zero-declaration check, fills the tax office and calls
 * setDefaultPeriod. beforeF7Select blocks the tax office lookup until an organization exists.
 * afterBindData locks the detail fields unless the form is new, or is being edited while the
 * linked declaration is in status "A". propertyChanged moves start dates to the first of the month
 * and end dates to the month end.
 */
package kd.taxc.totf.formplugin.account;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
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
import kd.taxc.totf.business.engine.WhsyjsfAccountHelper;
import kd.taxc.totf.common.utils.WhsyjsfUtils;

public class TaxableDeductItemAccountEditPlugin extends AbstractLicenseCheckFormPlugin implements BeforeF7SelectListener {

    /**
     * Written into the datasource field of every new record.
     */
    public static final String HANDADD = "handadd";

    public static final String ORG = "org";
    public static final String TAXOFFICE = "taxoffice";
    private static final String STARTDATE = "startdate";
    public static final String ENDDATE = "enddate";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The same plugin handles lookups on both fields; beforeF7Select lets the org lookup
        // through but cancels the tax office lookup while no org is set.
        BasedataEdit org = this.getView().getControl(ORG);
        org.addBeforeF7SelectListener(this);
        BasedataEdit taxoffice = this.getView().getControl(TAXOFFICE);
        taxoffice.addBeforeF7SelectListener(this);
    }

    /**
     * 默认携带当前登录的税务组织且可用
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue("datasource",HANDADD);
        // When this context variable is "true", the org already in the model is kept and only
        // initData reruns; otherwise a default organization is chosen.
        String isChangingMainOrg = (String) getModel().getContextVariable("isChangingMainOrg");
        if(!"true".equals(isChangingMainOrg)){
            // The permitted organizations feed setDefaultOrg together with the request's current
            // org; a null result means no usable organization and shows an error.
            HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(this.getView(), "47156aff000000ac");
            DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);//获取有权限的组织
            Long orgid = OrgCheckUtil.setDefaultOrg(this.getView(), RequestContext.get().getOrgId(), col);
            if(orgid != null){
                TaxResult<Boolean> existByOrgId = TaxcMainDataServiceHelper.isTaxcMainByOrgIdAndIsTaxpayer(orgid);
                if(existByOrgId.getData()){
                    // ORG must be set before initData, because initData reads the org back from
                    // the model to get its name.
                    this.getModel().setValue(ORG, orgid);
                    initData(orgid);
                }else{
                    this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织纳税主体信息不可用，请前往“基础设置”进行配置或联系管理员。", "TaxableDeductItemAccountEditPlugin_1", "taxc-totf", new Object[0]));
                }
            }else{
                this.getView().showErrorNotification(ResManager.loadKDString("当前没有可用的税务组织，请前往“基础设置”进行配置或联系管理员。", "TaxableDeductItemAccountEditPlugin_0", "taxc-totf", new Object[0]));
            }
        }else{
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            if(org != null){
                initData(org.getLong("id"));
            }
        }
    }

    // 初始填充数据【主管税务机关，所属期】
    private void initData(Long orgid){
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        String orgName = org.getString("name");
        // 零申报校验不通过则不再初始化
        boolean zeroDeclareAuth = WhsyjsfAccountHelper.checkZeroDeclare(orgid,orgName,this.getView());
        if(!zeroDeclareAuth){
            return;
        }
        TaxResult<List<Long>> result = TaxcMainDataServiceHelper.queryTaxOfficeIdByOrgId(Collections.singletonList(orgid));
        if(result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())){
            // Only the first returned tax office id is used.
            this.getModel().setValue(TAXOFFICE, result.getData().get(0));
            this.setDefaultPeriod();
        }else{
            this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织纳税主体信息不可用，请前往“基础设置”进行配置或联系管理员。", "TaxableDeductItemAccountEditPlugin_1", "taxc-totf", new Object[0]));
        }
    }

    // 默认设置当月1日到当月月末
    private void setDefaultPeriod(){
        Date declaredate = new Date();
        Date date = DateUtils.getFirstDateOfMonth(declaredate);
        // The map is read with the model field keys, so STARTDATE and ENDDATE must match the keys
        // that getStartAndEndDate returns.
        Map<String, Date> map = WhsyjsfUtils.getStartAndEndDate(date, "month");
        this.getModel().setValue(STARTDATE, map.get(STARTDATE));
        this.getModel().setValue(ENDDATE, map.get(ENDDATE));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        String sbbBillStatus = getSbbBillStatus();
        // Everything is disabled first and re-enabled only for the allowed cases, so the view
        // status, or edit with any other declaration status, stays read-only.
        this.getView().setEnable(Boolean.FALSE,
                new String[] { "kpfnsrsbh","kpfdwmc" ,"itemname", "vouchertype", "vouchernumber", "amount","filldate"});
        if(status.equals(OperationStatus.ADDNEW) || (status.equals(OperationStatus.EDIT) && "A".equals(sbbBillStatus))){
            this.getView().setEnable(Boolean.TRUE,
                    new String[] { "kpfnsrsbh","kpfdwmc","itemname", "vouchertype", "vouchernumber", "amount","filldate"});
        }
    }

    /**
     * 获取申报表状态
     */
    private String getSbbBillStatus(){
        DynamicObject sbbid = (DynamicObject) this.getModel().getValue("sbbid");
        // A record with no linked declaration counts as "A", so it stays editable.
        return sbbid == null ? "A" : sbbid.getString("billstatus");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // 先选中税务组织
        if(!ORG.equals(name)){
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            if(org == null){
                this.getView().showErrorNotification(ResManager.loadKDString("请先选中“税务组织“。", "TaxableDeductItemAccountEditPlugin_2", "taxc-totf", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if(STARTDATE.equals(name)){
            Date start = (Date) this.getModel().getValue(STARTDATE);
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            // Start dates are adjusted only once an org exists, because the card lookup needs its
            // id.
            if(start != null && org != null){
                // 根据税种卡片校验征收品目，并将开始日期调整为当月1日
                changeFromTaxCard(start, org.getLong("id"), ZspmConstant.ID_WHSYJSF_ZPSM, true);
            }
        }else if(ENDDATE.equals(name)){
            Date end = (Date) this.getModel().getValue(ENDDATE);
            if(end != null){
                // beginInit/endInit keep this setValue from firing propertyChanged again, and
                // updateView then refreshes the panel. For example, a mid-February end date
                // becomes the last day of February.
                this.getModel().beginInit();
                Date lastDateOfMonth = DateUtils.getLastDateOfMonth2(end);
                this.getModel().setValue(ENDDATE, lastDateOfMonth);
                this.getModel().endInit();
                this.getView().updateView("fs_baseinfo");
            }
        }
    }

    /**
     * 开始时间联动税种卡片获取征收品目信息，未设置时清空所属期
     */
    private void changeFromTaxCard(Date start, Long orgId, Long zspm, boolean isTip) {
        // These are the org's tax card rows for the single collection item; an empty result means
        // the org has no such item set up.
        DynamicObjectCollection cardRows = OtherIncomeService.getCardRows(orgId, Collections.singletonList(zspm));
        if(!CollectionUtils.isEmpty(cardRows)){
            // As with the end date, init mode stops the start date rewrite from re-entering
            // propertyChanged.
            this.getModel().beginInit();
            Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(start);
            this.getModel().setValue(STARTDATE, firstDateOfMonth);
            this.getModel().endInit();
            this.getView().updateView("fs_baseinfo");
        }else if(isTip){
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前税务组织“%s”未设置相关征收品目，请前往“基础设置”进行维护。", "TaxableDeductItemAccountEditPlugin_3", "taxc-totf", new Object[0]), org.getString("name")));
            // These calls run outside init mode and fire propertyChanged again, but with null
            // values both date branches do nothing.
            this.getModel().setValue(STARTDATE, null);
            this.getModel().setValue(ENDDATE, null);
        }
    }
}
