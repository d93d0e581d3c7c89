/*
 * Lets a user pick a tax organization and a collection date, lists the fee ledger (台账) periods
 * found for them, and generates those ledgers on save. On open, the "orgid" custom parameter picks
 * an organization the user has permission for, today's date is set, and the grid is filled. Any
 * later change to the organization or date clears the grid and rebuilds it from
 * WhsyjsfAccountService.getData. Save runs the organization checks, then either asks before
 * overwriting a ledger already collected or runs WhsyjsfAutoCollectEngine once per grid row. It
 * then reports the outcome on the parent view, writes an operation log and closes this form.
 */
package kd.taxc.totf.formplugin.account;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckFormPlugin;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.DevprotalBizAppUtil;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.totf.business.account.AccountServiceHelper;
import kd.taxc.totf.business.account.OtherIncomeService;
import kd.taxc.totf.business.declare.WhsyjsfAccountService;
import kd.taxc.totf.business.engine.WhsyjsfAccountHelper;
import kd.taxc.totf.business.engine.impl.WhsyjsfAutoCollectEngine;

import org.apache.commons.lang.StringUtils;

/**
 * @Desc ：文化事业建设费台账信息获取FormPlugin
 */
public class WhsyjsfAccountAutoCollectFormPlugin extends AbstractLicenseCheckFormPlugin implements BeforeF7SelectListener {

    private static final String ORG = "org";

    private static final String ORG_ID = "orgid";

    // 所属期
    private static final String COLLECTIONDATE = "collectiondate";

    // 分录
    private static final String ENTRYENTITY = "entryentity";

    // 税务组织
    private static final String ENTITY_ORGNAME = "orgname";

    // 征收品目
    private static final String ENTITY_ZSZM = "zszm";

    // 纳税期限
    private static final String ENTITY_PAYPERIOD = "payperiod";

    // 所属期始
    private static final String ENTITY_STARTDATE = "startdate";

    // 所属期止
    private static final String ENTITY_ENDDATE = "enddate";

    // 费率
    private static final String ENTITY_RATE = "rate";

    // 是否已采集
    private static final String ENTITY_ISGENERATED = "isgenerated";

    /**
     * Compared with the entry's collected flag as a string; equality means a ledger exists and
     * overwriting must be confirmed.
     */
    private static final String STATUS_ISGENERATED = "true";

    private static final String BTN_SAVE = "save";

    /**
     * Matched against MessageBoxClosedEvent.getResultValue(); only the confirm button proceeds.
     */
    private static final String BTN_YES = "Yes";

    private static final String APP_ID = "totf";

    /**
     * Form id used for the permission lookup when the form opens.
     */
    private static final String TOTF_WHSYJSF_AUTOCOLLECT = "totf_whsyjsf_autocollect";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(ORG, COLLECTIONDATE, BTN_SAVE);
        BasedataEdit orgF7 = this.getControl(ORG);
        // Lets beforeF7Select narrow the organization picker to permitted tax organizations.
        orgF7.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 税务组织
        String orgIdStr = (String) customParams.get(ORG_ID);
        // With no orgid parameter nothing is preset: organization, date and grid all stay empty.
        if (StringUtils.isNotEmpty(orgIdStr)) {
            HasPermOrgResult permOrgs = PermissionUtils.getAllPermOrgs(APP_ID, TOTF_WHSYJSF_AUTOCOLLECT,
                    "47150e89000000ac");
            // Example: orgid "100", no all-org permission, permitted list [200, 300]; 100 is not
            // in the list, so organization 200, the first permitted one, is used.
            if (permOrgs.hasAllOrgPerm() || permOrgs.getHasPermOrgs().contains(Long.valueOf(orgIdStr))) {
                this.getModel().setValue(ORG, Long.valueOf(orgIdStr));
            } else {
                if (permOrgs.getHasPermOrgs().stream().findFirst().isPresent()) {
                    this.getModel().setValue(ORG, permOrgs.getHasPermOrgs().get(0));
                } else {
                    // A user with no permitted organization gets an empty organization and, below,
                    // no rows.
                    this.getModel().setValue(ORG, null);
                }
            }
            // The grid is rebuilt explicitly at the end, so it reflects both the organization and
            // this date.
            this.getModel().setValue(COLLECTIONDATE, new Date());
            DynamicObject orgObj = (DynamicObject) this.getModel().getValue(ORG);
            if (orgObj == null) {
                return;
            }
            String orgName = orgObj.getString("name");
            long orgid = orgObj.getLong("id");
            // A false result stops here and leaves the grid empty.
            if (!WhsyjsfAccountHelper.checkZeroDeclare(orgid, orgName, this.getView())) {
                return;
            }
            updateFormEntity();
        }

    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if (ORG.equals(name)) {
            // Every picker is limited to tax main organizations; users without all-org permission
            // are further limited to their permitted ids, and both filters are added.
            HasPermOrgResult permOrgResult = PermissionUtils.getAllPermOrgs(APP_ID, "totf_whsyjsf_account", "47150e89000000ac");
            evt.addCustomQFilter(new QFilter("id", "in", TaxcMainDataServiceHelper.queryTaxcMainOrgIds().getData()));
            if (!permOrgResult.hasAllOrgPerm()) {
                QFilter qFilter = new QFilter("id", "in", permOrgResult.getHasPermOrgs());
                evt.addCustomQFilter(qFilter);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        // The grid tracks these two fields; super is still called for every property.
        if (ORG.equals(name) || COLLECTIONDATE.equals(name)) {
            updateFormEntity();
        }
        super.propertyChanged(args);
    }

    private void updateFormEntity() {
        // Existing rows are cleared first, so clearing the organization or date leaves an empty
        // grid.
        this.getModel().deleteEntryData(ENTRYENTITY);
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        Date collectDate = (Date) this.getModel().getValue(COLLECTIONDATE);
        if (org == null || collectDate == null) {
            return;
        }
        // Each returned map becomes one row; the "taxlimit" key feeds the pay-period field and the
        // other keys map to same-named fields.
        List<Map<String, Object>> maps = WhsyjsfAccountService.getData(((DynamicObject) this.getModel().getValue(ORG)).getString("name"), org.getLong("id"), collectDate);
        if (EmptyCheckUtils.isNotEmpty(maps)) {
            for (Map<String, Object> map : maps) {
                int index = this.getModel().createNewEntryRow(ENTRYENTITY);
                this.getModel().setValue(ENTITY_ORGNAME, map.get("org"), index);
                this.getModel().setValue(ENTITY_ZSZM, map.get("zszm"), index);
                this.getModel().setValue(ENTITY_PAYPERIOD, map.get("taxlimit"), index);
                this.getModel().setValue(ENTITY_STARTDATE, map.get("startdate"), index);
                this.getModel().setValue(ENTITY_ENDDATE, map.get("enddate"), index);
                this.getModel().setValue(ENTITY_RATE, map.get("rate"), index);
                this.getModel().setValue(ENTITY_ISGENERATED, map.get("isgenerated"), index);
            }
            // The grid is refreshed only when rows were added.
            this.getView().updateView(ENTRYENTITY);
        }
    }

    /**
     * @Description 点击自动生成底部的操作按钮事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String key = args.getOperateKey();
        if (BTN_SAVE.equals(key)) {
            // Guards the casts below; without an organization nothing is checked or generated.
            if (this.getModel().getValue(ORG) == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请填写税务组织。", "WhsyjsfAccountAutoCollectFormPlugin_11", "taxc-totf", new Object[0]));
                return;
            }
            DynamicObject orgObj = (DynamicObject) this.getModel().getValue(ORG);
            String orgName = orgObj.getString("name");
            long orgid = orgObj.getLong("id");
            // A zero-declare check that fails ends the save with no generation.
            if (!WhsyjsfAccountHelper.checkZeroDeclare(orgid, orgName, this.getView())) {
                return;
            }
            //税务组织是否存在且有用
            if (orgObj != null && !TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgObj.getLong("id")).isSuccess()) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "WhsyjsfAccountAutoCollectFormPlugin_1", "taxc-totf", new Object[0]));
                return;
            }
            //税务组织及征收品目校验
            if (!checkOk()) {
                return;
            }
            // An already-collected ledger goes through the overwrite confirmation; otherwise
            // generation runs at once and the form closes.
            if (STATUS_ISGENERATED.equals(this.getModel().getValue(ENTITY_ISGENERATED))) {
                showConfirmTips();
            } else {
                generateAccount();
                this.getView().close();
            }

        }
    }

    private void showConfirmTips() {
        // Callback id "save" routes the answer to confirmCallBack; the map relabels the Cancel and
        // Yes buttons.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(BTN_SAVE, this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "WhsyjsfAccountAutoCollectFormPlugin_3", "taxc-totf", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "WhsyjsfAccountAutoCollectFormPlugin_4", "taxc-totf", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        // Fills in the organization name and the start and end dates, formatted yyyy-MM-dd, read
        // without a row index.
        String msg = String.format(ResManager.loadKDString("“税务组织：%1$s”在“所属期：%2$s-%3$s”台账已存在，是否要覆盖？", "WhsyjsfAccountAutoCollectFormPlugin_5", "taxc-totf", new Object[0]),
                this.getModel().getValue("orgname"),
                DateUtils.format((Date) this.getModel().getValue(ENTITY_STARTDATE), "yyyy-MM-dd"),
                DateUtils.format((Date) this.getModel().getValue(ENTITY_ENDDATE), "yyyy-MM-dd"));
        getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }


    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        // Cancel or any other answer does nothing and leaves the form open.
        if (BTN_SAVE.equals(callBackId) && BTN_YES.equals(event.getResultValue())) {
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            // A missing organization is checked as id 0.
            Long orgId = org != null ? org.getLong("id") : Long.valueOf(0);
            //校验是否有已申报的台账
            Date startdate = (Date) this.getModel().getValue(ENTITY_STARTDATE, 0);
            Date enddate = (Date) this.getModel().getValue(ENTITY_ENDDATE, 0);
            if (AccountServiceHelper.whsyjsfHasSummitOrAuditAccount(orgId, startdate, enddate)) {
                this.getView().showTipNotification(ResManager.loadKDString("台账生成的申报表已提交审核，不允许重新取数。", "WhsyjsfAccountAutoCollectFormPlugin_12", "taxc-totf", new Object[0]));
                return;
            }
            generateAccount();
            getView().close();
        }
    }

    /**
     * @Description 采集生成数据
     */
    private void generateAccount() {
        // An empty grid returns with no notification and no log entry.
        if (this.getModel().getEntryEntity(ENTRYENTITY) == null || this.getModel().getEntryEntity(ENTRYENTITY).size() <= 0) {
            return;
        }
        String msg = "";
        StringBuilder zszmNameTip = new StringBuilder();
        DynamicObjectCollection entity = this.getModel().getEntryEntity(ENTRYENTITY);
        DynamicObject orgObj = (DynamicObject) this.getModel().getValue(ORG);
        // The engine takes the organization id as a string, "0" when none is set.
        String orgid = orgObj != null ? orgObj.getString("id") : "0";
        for (DynamicObject row : entity) {
            Date startdate = row.getDate(ENTITY_STARTDATE);
            Date enddate = row.getDate(ENTITY_ENDDATE);
            DynamicObject zszm = row.getDynamicObject(ENTITY_ZSZM);
            String zszmname = zszm != null ? zszm.getString("projectname") : "";
            Long zszmId = zszm != null ? zszm.getLong("id") : 0L;
            // One engine run per row, keyed by organization and the row's formatted period; the
            // row itself and the collection-item id (0 when missing) travel in the custom map.
            EngineModel engineModel = new EngineModel(orgid, DateUtils.format(startdate), DateUtils.format(enddate));
            engineModel.getCustom().put("entity", row);
            engineModel.getCustom().put("zszm", zszmId);
            // A false result marks the row as lacking a rule. Failed item names are joined with
            // "、"; example: rows A ok, B and C failing give "B、C".
            boolean isexecute = WhsyjsfAutoCollectEngine.execute(engineModel);
            if (!isexecute) {
                if (StringUtils.isBlank(zszmNameTip.toString())) {
                    zszmNameTip.append(zszmname);
                } else {
                    zszmNameTip.append("、");
                    zszmNameTip.append(zszmname);
                }
            }
        }

        // Messages go to the parent view because this form closes right after generation.
        if (StringUtils.isNotBlank(zszmNameTip.toString())) {
            msg = String.format(ResManager.loadKDString("未配置文化事业建设费的取数规则，请前往“基础设置”中配置。", "WhsyjsfAccountAutoCollectFormPlugin_6", "taxc-totf", new Object[0]), zszmNameTip.toString());
            this.getView().getParentView().showTipNotification(msg);
        } else {
            msg = ResManager.loadKDString("台账生成成功。", "WhsyjsfAccountAutoCollectFormPlugin_0", "taxc-totf", new Object[0]);
            this.getView().getParentView().showSuccessNotification(msg);
        }
        //记录操作日志
        String operateName = ResManager.loadKDString("文化事业建设费台账自动取数。", "WhsyjsfAccountAutoCollectFormPlugin_2", "taxc-totf", new Object[0]);
        // The log is written on both success and failure, carrying the message that was shown.
        OperatorDialogUtils.operateDialogByAppid(DevprotalBizAppUtil.getTaxcAppByNumber(APP_ID), this.getView().getFormShowParameter().getFormId(), operateName, msg);

    }

    /**
     * 台账采集数据，各种条件校验，字段校验
     */
    private boolean checkOk() {
        // Callers have already checked that the organization is set. The organization check runs
        // first; with an empty grid it is the only check.
        Long orgid = ((DynamicObject) this.getModel().getValue(ORG)).getLong("id");
        String orgName = ((DynamicObject) this.getModel().getValue(ORG)).getString("name");
        boolean orgOk = orgCheck(orgid);
        if (!orgOk) return false;
        if (this.getModel().getEntryRowCount(ENTRYENTITY) > 0) {
            DynamicObject entity = this.getModel().getEntryEntity(ENTRYENTITY).get(0);
            boolean taxCardOk = taxCardCheck(entity, orgid, orgName);
            if (!taxCardOk) return false;
        }

        return true;
    }

    private boolean taxCardCheck(DynamicObject entity, Long orgId, String orgName) {
        Date startdate = entity.getDate(ENTITY_STARTDATE);
        Date enddate = entity.getDate(ENTITY_ENDDATE);
        // Looks for the organization's collection-item row for this fee over the first row's
        // period; none found means failure, with the organization named in the error.
        Optional<DynamicObject> cardRowOpt = OtherIncomeService.getCardRow(orgId, ZspmConstant.ID_WHSYJSF_ZPSM, startdate, enddate);
        if (!cardRowOpt.isPresent()) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前税务组织“%s”未设置相关征收品目，请前往“基础设置”进行维护。", "WhsyjsfAccountAutoCollectFormPlugin_7", "taxc-totf", new Object[0]), orgName));
            return false;
        }
        return true;
    }

    /**
     * 校验税务组织是否为纳税主体且已配置税收管辖
     */
    private boolean orgCheck(Long orgid) {

        TaxResult<Boolean> existByOrgId =
                TaxcMainDataServiceHelper.isTaxcMainByOrgIdAndIsTaxpayer(orgid);
        // The organization must be a tax main organization marked as a taxpayer.
        if (!existByOrgId.getData()) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "WhsyjsfAccountAutoCollectFormPlugin_8", "taxc-totf", new Object[0]));
            return false;
        }
        //税收管辖权
        TaxResult<List<Long>> result = TaxcMainDataServiceHelper.queryTaxOfficeIdByOrgId(Collections.singletonList(orgid));
        // At least one tax office must be returned for the organization; a failed call or an empty
        // list rejects it.
        if (!result.isSuccess() || !EmptyCheckUtils.isNotEmpty(result.getData())) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织纳税主体信息不可用，请前往“基础设置”进行配置或联系管理员。", "WhsyjsfAccountAutoCollectFormPlugin_9", "taxc-totf", new Object[0]));
            return false;
        }
        return true;
    }
}
