/*
 * Lets a user pick a tax organization and a collection date, loads the matching water fund ledger
 * period into a single entry row, and on save runs the auto-collect engine for that period. When
 * the form opens with an "orgid" parameter, afterCreateNewData picks a permitted organization and
 * today's date, then fills the row. propertyChanged refills the row whenever the organization or
 * date changes, always clearing it first. On save, afterDoOperation either generates at once or,
 * if the row is flagged as generated, asks before overwriting; confirmCallBack then refuses when
 * declarations from that ledger are already submitted or audited. generateAccount reports on the
 * parent view and writes an operation log.
 */
package kd.taxc.totf.formplugin.account;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckFormPlugin;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.DevprotalBizAppUtil;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.totf.business.account.AccountServiceHelper;
import kd.taxc.totf.business.declare.WaterFundAccountService;
import kd.taxc.totf.business.engine.impl.WaterFundAutoCollectEngine;
import kd.taxc.totf.business.zerodeclare.ZeroDeclareHelper;

import org.apache.commons.lang.StringUtils;

public class WaterFundAutoCollectFormPlugin extends AbstractLicenseCheckFormPlugin implements BeforeF7SelectListener {
    private static final String ORG = "org";
    private static final String ORG_ID = "orgid";
    private static final String COLLECTIONDATE = "collectiondate";
    private static final String ENTRYENTITY = "entryentity";
    private static final String ENTITY_ORGNAME = "orgname";
    private static final String ENTITY_PAYPERIOD = "payperiod";
    private static final String ENTITY_STARTDATE = "startdate";
    private static final String ENTITY_ENDDATE = "enddate";
    private static final String ENTITY_RATE = "rate";
    private static final String ENTITY_ISGENERATED = "isgenerated";
    /**
     * The isgenerated field is compared with this string, so any other value, null included, takes
     * the direct-generation path on save.
     */
    private static final String STATUS_ISGENERATED = "true";
    private static final String BTN_SAVE = "save";
    private static final String BTN_YES = "Yes";
    private static final String APP_ID = "totf";
    private static final String TOTF_WAFUND_AUTOCOLLECT = "totf_wafund_autocollect";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(ORG, COLLECTIONDATE, BTN_SAVE);
        BasedataEdit orgF7 = this.getControl(ORG);
        // Registers this plugin so beforeF7Select below narrows the organization picker.
        orgF7.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // Without this parameter nothing is pre-filled, not even the collection date, so the entry
        // stays empty until the user picks both values.
        String orgIdStr = (String) customParams.get(ORG_ID);
        if (StringUtils.isNotEmpty(orgIdStr)) {
            HasPermOrgResult permOrgs = PermissionUtils.getAllPermOrgs(APP_ID, TOTF_WAFUND_AUTOCOLLECT, "47150e89000000ac");
            // The requested organization is kept only if the user has all-organization permission
            // or it is in the permitted list; otherwise the first permitted organization is used,
            // or the field is cleared when there is none.
            if (permOrgs.hasAllOrgPerm() || permOrgs.getHasPermOrgs().contains(Long.valueOf(orgIdStr))) {
                this.getModel().setValue(ORG, Long.valueOf(orgIdStr));
            } else {
                //判断是否有有组织权限
                if (permOrgs.getHasPermOrgs().stream().findFirst().isPresent()) {
                    //可能存在多个组织，取第一个组织
                    getModel().setValue(ORG, permOrgs.getHasPermOrgs().get(0));
                } else {
                    getModel().setValue(ORG, null);
                }
            }
            this.getModel().setValue(COLLECTIONDATE, new Date());
            updateFormEntity();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if (ORG.equals(name)) {
            HasPermOrgResult permOrgResult = PermissionUtils.getAllPermOrgs(APP_ID, "totf_water_fund", "47150e89000000ac");
            // Both filters apply together, so the picker shows only tax main organizations that
            // the user is also permitted to see, unless the user has all-organization permission.
            evt.addCustomQFilter(new QFilter("id", "in", TaxcMainDataServiceHelper.queryTaxcMainOrgIds().getData()));
            if (!permOrgResult.hasAllOrgPerm()) {
                QFilter qFilter = new QFilter("id", "in", permOrgResult.getHasPermOrgs());
                evt.addCustomQFilter(qFilter);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        // 选择组织、选择申报所属期，带入数据
        if (ORG.equals(name) || COLLECTIONDATE.equals(name)) {
            updateFormEntity();
        }
    }

    /**
     * 带入关联申报数据
     */
    private void updateFormEntity() {
        // 清除之前数据
        getModel().deleteEntryData(ENTRYENTITY);
        DynamicObject org = (DynamicObject) getModel().getValue(ORG);
        Date collectDate = (Date) getModel().getValue(COLLECTIONDATE);
        // The entry is cleared before this check, so a missing organization or date leaves the
        // grid empty, and generateAccount then does nothing.
        if (org == null || collectDate == null) {
            return;
        }
        // When the organization check fails, no row is added.
        boolean isValidOrg = ZeroDeclareHelper.checkOrg(getView(), org, collectDate, "totf_water_fund");
        if (isValidOrg) {
            //获取记录
            Map<String, Object> map = WaterFundAccountService.getData(((DynamicObject) getModel().getValue(ORG)).getString("name"), org.getLong("id"), collectDate);
            // At most one row is ever built, and later steps read it as row 0; its isgenerated
            // value decides whether save asks before overwriting.
            if (EmptyCheckUtils.isNotEmpty(map)) {
                //构建填值
                int index = getModel().createNewEntryRow(ENTRYENTITY);
                getModel().setValue(ENTITY_ORGNAME, map.get("org"), index);
                getModel().setValue(ENTITY_PAYPERIOD, map.get("taxlimit"), index);
                getModel().setValue(ENTITY_STARTDATE, map.get("startdate"), index);
                getModel().setValue(ENTITY_ENDDATE, map.get("enddate"), index);
                getModel().setValue(ENTITY_RATE, map.get("rate"), index);
                getModel().setValue(ENTITY_ISGENERATED, map.get("isgenerated"), index);
                getView().updateView(ENTRYENTITY);
            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String key = args.getOperateKey();
        if (BTN_SAVE.equals(key)) {
            //获取组织id
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            if (null != org) {
                // 组织不是申报组织判断
                if (!TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "WaterFundAutoCollectFormPlugin_4", "taxc-totf", new Object[0]));
                    return;
                }
            }
            //判断是否生成未生成记录，已生成提示用户确定是进行覆盖方式
            if (STATUS_ISGENERATED.equals(this.getModel().getValue(ENTITY_ISGENERATED))) {
                showConfirmTips();
            } else {
                //否则直接生成
                generateAccount();
                // The form closes right after generating, which is why generateAccount shows its
                // result on the parent view.
                getView().close();
            }

        }
    }

    /**
     * 确认框提醒用户
     */
    private void showConfirmTips() {
        // The callback id "save" is what confirmCallBack matches to recognise this dialog's
        // answer.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(BTN_SAVE, this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "WaterFundAutoCollectFormPlugin_1", "taxc-totf", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "WaterFundAutoCollectFormPlugin_2", "taxc-totf", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = String.format(ResManager.loadKDString("“税务组织：%1$s”在“所属期：%2$s-%3$s”台账已存在，是否要覆盖？", "WaterFundAutoCollectFormPlugin_3", "taxc-totf", new Object[0]),
                getModel().getValue(ENTITY_ORGNAME), DateUtils.format((Date) getModel().getValue(ENTITY_STARTDATE), "yyyy-MM-dd"),
                DateUtils.format((Date) getModel().getValue(ENTITY_ENDDATE), "yyyy-MM-dd"));
        // Button captions are keyed by MessageBoxResult values, so only the Cancel and Yes buttons
        // get localized labels.
        this.getView().showConfirm(msg, StringUtils.EMPTY, options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    /**
     * 确认框回调
     *
     * @param event 回调事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        // Only Yes on the save dialog continues; Cancel leaves the form open with the row
        // unchanged.
        if (BTN_SAVE.equals(callBackId) && BTN_YES.equals(event.getResultValue())) {
            //获取组织id
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            // With no organization the id falls back to 0 for the submitted-or-audited lookup.
            Long orgId = org != null ? org.getLong("id") : 0L;
            Date startdate = (Date) this.getModel().getValue(ENTITY_STARTDATE, 0);
            Date enddate = (Date) this.getModel().getValue(ENTITY_ENDDATE, 0);
            // 申报表已提交或已审核时不允许重新取数
            boolean summitOrAuditAccount = AccountServiceHelper.sljsjjHasSummitOrAuditAccount(orgId, startdate, enddate);
            // Generation is refused when declarations built from this ledger period are submitted
            // or audited, and the form stays open so the user sees the tip.
            if (summitOrAuditAccount) {
                getView().showTipNotification(ResManager.loadKDString("台账生成的申报表已提交审核，不允许重新取数。", "WaterFundAutoCollectFormPlugin_8", "taxc-totf", new Object[0]));
                return;
            }
            generateAccount();
            getView().close();
        }
    }

    /**
     * 生成台账数据
     */
    private void generateAccount() {
        // With an empty entry nothing is generated, no message is shown and no log is written.
        if (this.getModel().getEntryEntity(ENTRYENTITY).size() <= 0) {
            return;
        }
        // 记录台账生成操作提示
        String msg = "";
        DynamicObject entity = this.getModel().getEntryEntity(ENTRYENTITY).get(0);
        // A row exists only when an organization was set in updateFormEntity, so the organization
        // is read here without a null check.
        String orgid = ((DynamicObject) this.getModel().getValue(ORG)).getString("id");
        Date startdate = entity.getDate(ENTITY_STARTDATE);
        Date enddate = entity.getDate(ENTITY_ENDDATE);
        //组织参数
        EngineModel engineModel = new EngineModel(orgid, DateUtils.format(startdate), DateUtils.format(enddate));
        //实体参数
        engineModel.getCustom().put("entity", entity);
        //处理生成以及生成结果提示
        boolean isexecute = WaterFundAutoCollectEngine.execute(engineModel);
        // A false result is reported as missing fetch rules for the water fund.
        if (!isexecute) {
            msg = ResManager.loadKDString("未配置水利建设基金的取数规则，请前往“基础设置”中配置。", "WaterFundAutoCollectFormPlugin_7", "taxc-totf", new Object[0]);
            // The parent view is used because this form is closed right after generateAccount
            // returns.
            getView().getParentView().showTipNotification(msg);
        } else {
            msg = ResManager.loadKDString("台账生成成功。", "WaterFundAutoCollectFormPlugin_5", "taxc-totf", new Object[0]);
            getView().getParentView().showSuccessNotification(msg);
        }

        // The log entry records whichever message was shown, so both failure and success are
        // logged.
        String operateName = ResManager.loadKDString("水利建设基金台账自动取数", "WaterFundAutoCollectFormPlugin_6", "taxc-totf", new Object[0]);
        //记录操作日志
        OperatorDialogUtils.operateDialogByAppid(DevprotalBizAppUtil.getTaxcAppByNumber(APP_ID), this.getView().getFormShowParameter()
                .getFormId(), operateName, msg);
    }
}
