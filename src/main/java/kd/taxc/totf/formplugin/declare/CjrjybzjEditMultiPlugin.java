/*
 * Drives an edit form for a tax declaration. When the form is created it picks an organization,
 * looks up its tax office, and then either copies the declaration date and tax office from an
 * existing record (found by entry id or bill number) or works out a tax period from today's date
 * and the organization's tax-period setting. The period start and end, tax office, org id and bill
 * number are kept in the page cache under fixed keys. The duplicate-record filter, the unique key,
 * the bill number lookup and the initialize operation all read those keys back, so the cache must
 * be filled before any of them run. Changing a field recomputes the period and reloads the data.
 * The initialize operation is checked before it runs, confirmed by the user afterwards, and on
 * confirmation overwrites the form with fetched values and saves.
 */
package kd.taxc.totf.formplugin.declare;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportMultiPlugin;
import kd.taxc.totf.business.declare.CjrjybzjDeclareService;
import kd.taxc.totf.common.utils.WhsyjsfUtils;

/**
 * Registers itself as the org field's F7 listener, but its beforeF7Select is empty, so this plugin
 * adds no filter to that selector.
 */
public class CjrjybzjEditMultiPlugin extends AbstractDeclareReportMultiPlugin implements BeforeF7SelectListener {

    private static Log logger = LogFactory.getLog(CjrjybzjEditMultiPlugin.class);

    /**
     * These keys are used both as model field names and as page cache keys.
     */
    private static String ID = "id";
    private static String VERSION = "version";
    private static String ORG = "org";
    private static String TAXORG = "taxorg";
    /**
     * START_DATE and ENDDATE are the keys of the period map from WhsyjsfUtils.getStartAndEndDate
     * and of the yearly maps built in this class.
     */
    private static String START_DATE = "startdate";
    private static String ENDDATE = "enddate";
    private static final String CLOSE_KEY = "close";
    private static final String AUDIT_KEY = "audit";
    /**
     * The operation key, the confirm callback id and the button control key of the initialize
     * action all share this one value.
     */
    private static final String INITIALIZE_KEY = "initialize";
    // 申报日期
    private static final String DECLAREDATE = "declaredate";
    // 稅務局
    private static final String TAXOFFICE = "taxoffice";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit org = this.getControl(ORG);
        org.addBeforeF7SelectListener(this);
    }

    public void afterCreateNewData(EventObject e) {
        // The initialize button starts hidden. setExtendControllsStatus and
        // setExtendsControlsByBillstatus show it again later.
        this.getView().setVisible(Boolean.FALSE, new String[]{"recalc", "audit", "initialize"});
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        String paramOrg = (String) customParams.get("orgid");
        // A blank "orgid" parameter falls back to the request's current org. Non-numeric text
        // makes parseLong throw.
        long org = StringUtil.isNotBlank(paramOrg) ? Long.parseLong(paramOrg) : RequestContext.get().getOrgId();

        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(this.getView());
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);
        // isDefaultOrg returns false here, so the org comes from getCustomOrg, which returns the
        // request org. The org and permission list computed above are used only when a subclass
        // returns true.
        Long orgid = !isDefaultOrg() ? this.getCustomOrg(customParams) : OrgCheckUtil.setDefaultOrg(this.getView(), org, col);
        if (orgid != null) {
            this.getModel().setValue(ORG, orgid);
            TaxResult<List<Long>> result = TaxcMainDataServiceHelper
                    .queryTaxOfficeIdByOrgId(Collections.singletonList(orgid));
            // Only the first tax office id returned for the org is used.
            if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
                this.getModel().setValue(TAXOFFICE, result.getData().get(0));
                this.getPageCache().put(TAXOFFICE, String.valueOf(result.getData().get(0)));
            }
            // Three ways in: an existing entry id, an existing bill number, or a fresh
            // declaration.
            if (customParams.get("entryid") != null) {
                // checkOrg returns true when the org check fails. The fields are then cleared and
                // the parent's afterCreateNewData is skipped. This branch needs an "orgid" custom
                // parameter alongside "entryid", because toString is called on it directly.
                if (checkOrg(customParams.get("orgid").toString())) {
                    this.getModel().setValue(ORG, null);
                    this.getModel().setValue(TAXOFFICE, null);
                    return;
                }

                QFilter idFilter = new QFilter("id", "=", Long.valueOf(customParams.get("entryid").toString()));
                // The id must match a record, since the result is read without a null check. Its
                // tax authority replaces the tax office looked up for the org above.
                DynamicObject declareMain = QueryServiceHelper.queryOne("totf_jybz_declare_query",
                        "id,entryentity.declaredate,taxauthority", new QFilter[] { idFilter });
                this.getModel().setValue(DECLAREDATE, declareMain.get("entryentity.declaredate"));
                this.getModel().setValue(TAXOFFICE, declareMain.get("taxauthority"));
                // The cached tax office now follows the record. getDeclareMainQueryParams and
                // getUniKey read it from here.
                this.getPageCache().put(TAXOFFICE, declareMain.get("taxauthority").toString());
            } else if (customParams.get("billno") != null) {
                if (checkOrg(customParams.get("orgid").toString())) {
                    this.getModel().setValue(ORG, null);
                    this.getModel().setValue(TAXOFFICE, null);
                    return;
                }

                // Same as the entry id branch, but the record is matched by bill number.
                QFilter billnoFilter = new QFilter("billno", "=", customParams.get("billno").toString());
                DynamicObject declareMain = QueryServiceHelper.queryOne("totf_jybz_declare_query",
                        "id,entryentity.declaredate,taxauthority", new QFilter[] { billnoFilter });
                this.getModel().setValue(DECLAREDATE, declareMain.get("entryentity.declaredate"));
                this.getModel().setValue(TAXOFFICE, declareMain.get("taxauthority"));
                this.getPageCache().put(TAXOFFICE, declareMain.get("taxauthority").toString());
            }else {
                // A true result means otherCreateNew stopped and has already cleared or hidden the
                // fields, so the parent step below is skipped.
                if (otherCreateNew(orgid)) return;
            }
            // The parent runs only after the org, tax office and page cache have been set above.
            super.afterCreateNewData(e);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("当前没有可用的税务组织，请前往“基础资料”进行配置或联系管理员。",
                    "CjrjybzjEditMultiPlugin_3", "taxc-totf", new Object[0]));
        }
    }

    /**
     * Returns true to abort creation, and false once the period and draft bill number are in
     * place. The steps are: org check, main-data check, today as the declaration date, tax limit
     * lookup, and period calculation.
     */
    public boolean otherCreateNew(Long orgid){
        String appid = this.getView().getFormShowParameter().getFormConfig().getAppId();
        TaxAppEnum enumInstanceByAppid = TaxAppEnum.getEnumInstanceByAppid(appid);
        boolean checkResult = OrgCheckUtil.check(this.getView(), String.valueOf(orgid), appid, enumInstanceByAppid != null ? enumInstanceByAppid.getCategoryCode() : null);
        if (checkResult) {
            this.getModel().setValue(ORG, null);
            this.getModel().setValue(TAXOFFICE, null);
            return true;
        }
        // The org must be registered as tax main data. Otherwise the fields are cleared and the
        // edit, submit and audit buttons are hidden.
        if (!TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgid).getData()) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "CjrjybzjEditMultiPlugin_1", "taxc-totf", new Object[0]));
            this.getModel().setValue(ORG, null);
            this.getModel().setValue(TAXOFFICE, null);
            this.getView().setVisible(Boolean.FALSE, new String[]{"edit", "submit", "audit"});
            return true;
        }

        // Today is written to the model and read back, so the period below starts from the stored
        // value.
        this.getModel().setValue(DECLAREDATE, new Date());
        Date declaredate = (Date) this.getModel().getValue(DECLAREDATE);
        // The period is derived from the first day of the declaration month. getTaxlimit then
        // steps back one more month.
        Date date = DateUtils.getFirstDateOfMonth(declaredate);
        Date startdate = null;
        Date enddate = null;
        String taxlimit = getTaxlimit(orgid, date);
        if (null == taxlimit) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "没有符合纳税期限的“征收品目”。", "CjrjybzjEditMultiPlugin_2", "taxc-totf", new Object[0]));
            this.getModel().setValue(DECLAREDATE, null);
            this.getPageCache().put(DECLAREDATE, null);
            this.getView().setVisible(Boolean.FALSE, new String[]{"edit", "submit", "audit"});
            return true;
        }
        // For a "year" limit the utility's result is replaced. A declaration in March of year N
        // gives January 1 to December 31 of N when the inperiod_cjrjybzj parameter is true, or of
        // N−1 when it is false.
        Map<String, Date> map = WhsyjsfUtils.getStartAndEndDate(date, taxlimit);
        if ("year".equals(taxlimit)) {
            Boolean inPeriod = (Boolean) SystemParamUtil.getAppParameter("totf",
                    "inperiod_cjrjybzj",orgid);
            // The parameter must resolve to a Boolean, since it is unboxed here.
            if (inPeriod) {
                map = new HashMap<>();
                map.put(START_DATE, DateUtils.getFirstDateOfYear(date));
                map.put(ENDDATE, DateUtils.getLastDateOfYear(date));
            } else {
                map = new HashMap<>();
                map.put(START_DATE, DateUtils.getFirstDateOfYear(DateUtils.addYear(date, -1)));
                map.put(ENDDATE, DateUtils.getLastDateOfYear(DateUtils.addYear(date, -1)));
            }
        }
        // An empty map means no period fits the tax limit. The declaration date is cleared and the
        // action buttons are hidden, as in the null limit case.
        if (map.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "没有符合纳税期限的“征收品目”。", "CjrjybzjEditMultiPlugin_2", "taxc-totf", new Object[0]));
            this.getModel().setValue(DECLAREDATE, null);
            this.getPageCache().put(DECLAREDATE, null);
            this.getView().setVisible(Boolean.FALSE, new String[]{"edit", "submit", "audit"});
            return true;
        }
        startdate = map.get(START_DATE);
        enddate = map.get(ENDDATE);

        // The dates are cached as formatted strings before getDraftNumber runs, because
        // getBillNumber reads the cache.
        if (startdate != null && enddate != null) {
            getPageCache().put(DECLAREDATE, DateUtils.format(declaredate));
            getPageCache().put("skssqq", DateUtils.format(startdate));
            getPageCache().put("skssqz", DateUtils.format(enddate));

            this.getDraftNumber(DateUtils.format(startdate), DateUtils.format(enddate));
        }else {
            // This path aborts with no message.
            return true;
        }
        return false;
    }

    /**
     * Left empty: the period is set up by otherCreateNew and propertyChanged.
     */
    public void initPeriod(IDataModel dataModel, IPageCache pageCache, String orgId, Map< String, Object > customParams) {

    }

    /**
     * false sends afterCreateNewData through getCustomOrg.
     */
    protected boolean isDefaultOrg() {
        return false;
    }

    /**
     * MultiTableEnum maps this model number to the declare main table queried by isNeedRefresh and
     * getBillNumber.
     */
    protected String getModelNumber() {
        return MultiTableEnum.TSCOO1.getModel();
    }

    public void beforeF7Select(BeforeF7SelectEvent evt) {}

    /**
     * Returned to the parent. The period in this class is worked out from getTaxlimit, which can
     * also yield "year".
     */
    protected String[] getTaxLimits() {
        return new String[]{"month", "season"};
    }

    /**
     * Empty hook, called at the end of a successful propertyChanged reload.
     */
    public void init() {}

    public void propertyChanged(PropertyChangedArgs e) {
        String appid = this.getView().getFormShowParameter().getFormConfig().getAppId();
        ChangeData[] changeData = e.getChangeSet();
        // Events whose first new value is null are ignored, so clearing a field triggers no
        // reload.
        if (appid == null || changeData == null || changeData.length == 0 || changeData[0].getNewValue() == null)
            return;

        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        DynamicObject taxoffice = (DynamicObject) this.getModel().getValue(TAXOFFICE);

        Date declaredate = (Date) this.getModel().getValue(DECLAREDATE);
        // Org-specific handling runs only when the org field itself changed to a non-null value.
        if (e.getProperty().getName().equals(ORG) && org != null) {
            TaxAppEnum enumInstanceByAppid = TaxAppEnum.getEnumInstanceByAppid(appid);
            //逻辑校验
            boolean checkResult = OrgCheckUtil.check(this.getView(), org.get("id").toString(), appid, enumInstanceByAppid != null ? enumInstanceByAppid.getCategoryCode() : null);
            if (checkResult) {//校验失败
                // On a failed check the previous org is put back and nothing else is recomputed.
                this.getModel().setValue(ORG, changeData[0].getOldValue());
                return;
            }
            TaxResult<List<Long>> result = TaxcMainDataServiceHelper
                    .queryTaxOfficeIdByOrgId(Collections.singletonList(org.getLong(ID)));
            if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
                this.getModel().setValue(TAXOFFICE, result.getData().get(0));
                this.getPageCache().put(TAXOFFICE, String.valueOf(result.getData().get(0)));
            }
            // The new and previous org ids are cached for later steps and for the parent class.
            this.getPageCache().put("orgid", org.getString(ID));
            DynamicObject oldValueObj = (DynamicObject) changeData[0].getOldValue();
            this.getPageCache().put("oldorgid", null == oldValueObj ? null : oldValueObj.getString(ID));
            // The tax office is read again because the lookup above may have replaced it.
            taxoffice = (DynamicObject) this.getModel().getValue(TAXOFFICE);
        }

        // Any property change reaches this point. The period is rebuilt only when org, tax office
        // and declaration date are all set.
        if(org != null && taxoffice != null && declaredate != null){
            Date date = DateUtils.getFirstDateOfMonth(declaredate);
            Date startdate = null;
            Date enddate = null;
            // The same tax limit and period rules apply as in otherCreateNew. Here a failure only
            // clears the declaration date and leaves the buttons visible.
            String taxlimit = getTaxlimit(org.getLong(ID), date);
            if (null == taxlimit) {
                this.getView().showTipNotification(ResManager.loadKDString("没有符合纳税期限的“征收品目”。", "CjrjybzjEditMultiPlugin_2", "taxc-totf", new Object[0]));
                this.getModel().setValue(DECLAREDATE, null);
                this.getPageCache().put(DECLAREDATE, null);
                return;
            }
            Map<String, Date> map = WhsyjsfUtils.getStartAndEndDate(date, taxlimit);
            if ("year".equals(taxlimit)) {
                Boolean inPeriod = (Boolean) SystemParamUtil.getAppParameter("totf",
                        "inperiod_cjrjybzj",org.getLong(ID));
                if (inPeriod) {
                    map = new HashMap<>();
                    map.put(START_DATE, DateUtils.getFirstDateOfYear(date));
                    map.put(ENDDATE, DateUtils.getLastDateOfYear(date));
                } else {
                    map = new HashMap<>();
                    map.put(START_DATE, DateUtils.getFirstDateOfYear(DateUtils.addYear(date, -1)));
                    map.put(ENDDATE, DateUtils.getLastDateOfYear(DateUtils.addYear(date, -1)));
                }
            }
            if (map.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("没有符合纳税期限的“征收品目”。", "CjrjybzjEditMultiPlugin_2", "taxc-totf", new Object[0]));
                this.getModel().setValue(DECLAREDATE, null);
                this.getPageCache().put(DECLAREDATE, null);
                return;
            }
            startdate = map.get(START_DATE);
            enddate = map.get(ENDDATE);

            if (startdate != null && enddate != null) {
                // Every key is cached before getDraftNumber and loadData, because
                // setDefaultQfilter, getBillNumber and getUniKey read them from the cache.
                this.getPageCache().put(DECLAREDATE, DateUtils.format(declaredate));
                this.getPageCache().put("skssqq", DateUtils.format(startdate));
                this.getPageCache().put("skssqz", DateUtils.format(enddate));
                this.getPageCache().put(TAXOFFICE, taxoffice.getString(ID));
                this.getPageCache().put("orgid",org.getString(ID));
                this.getDraftNumber(DateUtils.format(startdate), DateUtils.format(enddate));
                // isNeedRefresh is true when no saved declaration matches the new org, period, tax
                // office and template.
                loadData(startdate, enddate, Boolean.FALSE, isNeedRefresh());
                getPageCache().remove("needMsg");
                init();
            }else {
                return;
            }
        }else {
            return;
        }
    }

    /**
     * Sets the bill number and marks the model unchanged, so assigning a draft number alone does
     * not count as an edit.
     */
    private void getDraftNumber(String skssqq, String skssqz) {
        String billno = this.getBillNumber(skssqq, skssqz);
        this.getModel().setValue("billno", billno);
        this.getModel().setDataChanged(false);
        this.getPageCache().put("billno", billno);
    }

    /**
     * Returns true when no record in the declare main table matches setDefaultQfilter.
     */
    private boolean isNeedRefresh() {
        return !QueryServiceHelper.exists(MultiTableEnum.getMultiTableByModelNumber(this.getModelNumber()).getDeclareMainTable(),
                new QFilter[]{this.setDefaultQfilter()});
    }

    /**
     * Takes the org from the data entity and the period and tax office from the cache. The cached
     * tax office must hold a number, or Long.valueOf throws.
     */
    private QFilter setDefaultQfilter() {
        return new QFilter(ORG, "=",
                Long.valueOf(this.getModel().getDataEntity().getString("org.id")))
                .and("skssqq", "=", DateUtils.stringToDate(this.getPageCache().get("skssqq")))
                .and("skssqz", "=", DateUtils.stringToDate(this.getPageCache().get("skssqz")))
                .and("taxauthority", "=", Long.valueOf(this.getPageCache().get(TAXOFFICE)))
                .and("templatetype", "=", this.getTemplateType());
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Any operation is cancelled while the declaration date, org or tax office is missing,
        // before the parent sees it.
        if (this.getModel().getValue(DECLAREDATE) == null || this.getModel().getValue(ORG) == null
                || this.getModel().getValue(TAXOFFICE) == null) {
            args.setCancel(true);
            return;
        }
        super.beforeDoOperation(args);
        Object source = args.getSource();

        // For the initialize operation, tax bureau data must exist for this org, template and
        // cached period. Otherwise the operation is cancelled with an error.
        if (source instanceof Donothing) {
            if (INITIALIZE_KEY.equals(((Donothing) source).getOperateKey())) {
                Long orgId= this.getModel().getDataEntity().getLong("org.id");
                Date skssqq = DateUtils.stringToDate2(this.getPageCache().get("skssqq"));
                Date skssqz = DateUtils.stringToDate2(this.getPageCache().get("skssqz"));
                List<Map<String,Object>> declareDataList = CjrjybzjDeclareService.queryTaxBureau(orgId,
                        this.getTemplateType(),
                        skssqq,
                        skssqz);
                if(EmptyCheckUtils.isEmpty(declareDataList)){
                    this.getView().showErrorNotification(ResManager.loadKDString(
                            "无初始化操作对应数据，请前往“税企直连-税局版申报表”维护。",
                            "CjrjybzjEditMultiPlugin_5", "taxc-totf", new Object[0]));
                    args.setCancel(true);
                }
            }

        }
    }

    /**
     * After initialize runs, the user is asked to confirm. The callback id routes the answer to
     * confirmCallBack.
     */
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        if (INITIALIZE_KEY.equals(key)) {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(INITIALIZE_KEY, this);
            this.getView().showConfirm(ResManager.loadKDString(
                    "初始化操作会将税局端初始化数据覆盖至当前编制的申报表，请确认税局端初始化数据已下载返回，执行初始化请点击确认按钮。",
                    "CjrjybzjEditMultiPlugin_4", "taxc-totf", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBackListener);
        }
    }

    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // Only a Yes answer to the initialize prompt proceeds.
        if (INITIALIZE_KEY.equals(callBackId) && MessageBoxResult.Yes.equals(e.getResult())) {
            Long orgId= this.getModel().getDataEntity().getLong("org.id");
            Date skssqq = DateUtils.stringToDate2(this.getPageCache().get("skssqq"));
            Date skssqz = DateUtils.stringToDate2(this.getPageCache().get("skssqz"));
            Map<String, String> updateMap = new HashMap<>(16);
            Map<String, String> remarkMap = new HashMap<>(16);
            // The service fills the two empty maps for this org and period. changeDataBusiness
            // applies them to the form, and the result is saved.
            CjrjybzjDeclareService.getUpdateMapRemarkMap(orgId,skssqq,skssqz,updateMap,remarkMap);
            changeDataBusiness(updateMap, remarkMap);
            this.save();
        }

    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        // Save and cancel are blocked while a required field is missing.
        if ("save".equals(key) //保存
                || "cancel".equals(key)) { //取消
            if (this.getModel().getValue(DECLAREDATE) == null || this.getModel().getValue(ORG) == null
                    || this.getModel().getValue(TAXOFFICE) == null) {
                evt.setCancel(true);
            }
			// Save also needs a specific permission. This check still runs when the click was
			// already cancelled above, so both conditions may apply at once.
			if ("save".equals(key) && !PermissionUtils.hasSpecificPerm(this.getView(), "0=KX5+QVF5+R")) {
				this.getView().showErrorNotification(ResManager.loadKDString("无“残疾人就业保障金申报”的保存权限，请联系管理员。",
                        "CjrjybzjEditMultiPlugin_0", "taxc-totf", new Object[0]));
                evt.setCancel(true);
            }
        }

    }

    public String getTaxType() {
        return null;
    }

    /**
     * This template type is used in the duplicate filter, the unique key, the bill number lookup
     * and the tax bureau query.
     */
    public String getTemplateType() {
        return "totf_cjrjybzj";
    }

    public void clientCallBackMethod(Map<String, String> map, String s) {}

    /**
     * Passes the bill number, tax office id and declaration date (formatted down to the second) as
     * extra request parameters.
     */
    protected Map<String, String> getBizParams() {
        HashMap<String, String> bizParamsMap = new HashMap<>(1);
        bizParamsMap.put("billno", this.getModel().getDataEntity().getString("billno"));
        bizParamsMap.put("taxauthority", this.getModel().getDataEntity().getString("taxoffice.id"));
        bizParamsMap.put("declaredate",
                DateUtils.format(this.getModel().getDataEntity().getDate("declaredate"), "yyyy-MM-dd HH:mm:ss"));
        return bizParamsMap;
    }

    protected DeclareRequestModel setRequestModel(DeclareRequestModel requestModel) {
        // Existing extend params are kept, and keys repeated by getBizParams are overwritten.
        Map<String, Object> extendParams = requestModel.getExtendParams();
        if (extendParams == null) {
            extendParams = new HashMap<>(1);
        }
        extendParams.putAll(getBizParams());
        requestModel.setExtendParams(extendParams);
        return requestModel;
    }

    /**
     * Ignores the map and always returns the request's current org, caching its id under "orgid".
     */
    protected Long getCustomOrg(Map<String, Object> map) {
        Long orgId = RequestContext.get().getOrgId();
        this.getPageCache().put("orgid", String.valueOf(orgId));
        return orgId;
    }

    protected Map<String, Object> paraCustomParams(Map<String, Object> map) {
        // A missing "billno" parameter sets both the model field and the cache entry to null.
        String billno = map.get("billno") == null ? null : map.get("billno").toString();
        this.getModel().setValue("billno", billno);
        this.getPageCache().put("billno", billno);
        return map;
    }

    protected QFilter getDeclareMainQueryParams() {
        // Narrows declare-main lookups to the cached tax office. A non-numeric or missing value
        // makes Long.valueOf throw.
        return new QFilter("taxauthority", "=", Long.valueOf(this.getPageCache().get(TAXOFFICE)));
    }

    /**
     * For example, org 7, cached period strings S and E, and tax office 9 give
     * "7_S_E_9_totf_cjrjybzj". A missing cache entry appears as "null".
     */
    protected String getUniKey() {
        logger.info("getUniKey");
        String orgId = this.getPageCache().get("orgid");
        String skssqq = this.getPageCache().get("skssqq");
        String skssqz = this.getPageCache().get("skssqz");
        String taxoffice = this.getPageCache().get(TAXOFFICE);
        return String.format("%s_%s_%s_%s_%s", orgId, skssqq, skssqz, taxoffice, this.getTemplateType());
    }

    protected boolean viewDialog() {
        return false;
    }

    protected void setExtendControllsStatus(String operationType) {
        // The initialize button is visible only in edit mode.
        if ("edit".equals(operationType)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{INITIALIZE_KEY});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{INITIALIZE_KEY});
        }
    }

    protected void setExtendsControlsByBillstatus(String billstatus) {
        // Shows the initialize button for new bills; other statuses leave its visibility
        // unchanged.
        if ("new".equals(billstatus)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{INITIALIZE_KEY});
        }
    }
    public String getBillNumber(String skssqq, String skssqz) {
        // Reuses the bill number of a saved declaration for the same org, template, period and tax
        // office, or makes a new one. The cached "orgid" must be numeric, since it is parsed with
        // parseLong.
        DynamicObject dynamicObject = checkRecordIsexist(MultiTableEnum.getMultiTableByModelNumber(this.getModelNumber()).getDeclareMainTable(),
                this.getPageCache().get("orgid"),
                this.getTemplateType(),
                skssqq,
                skssqz);

        String cnumber = null;

        if (dynamicObject != null) {
            cnumber = dynamicObject.getString("billno");
        } else {
            cnumber = this.createNumber();
        }

        return cnumber;
    }

    private String createNumber() {
        // readNumber returns the next number from the code rule. If that number is already taken,
        // getNumber advances the rule once and the number is read again. Only one retry is made.
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("totf_jybz_declare_query");
        String number = codeRuleService.readNumber("totf_jybz_declare_query", dynamicObject, null);
        boolean exists = QueryServiceHelper.exists("totf_jybz_declare_query",
                new QFilter[]{new QFilter("billno", "=", number)});
        if (exists) {
            codeRuleService.getNumber("totf_jybz_declare_query", dynamicObject, null);
            number = codeRuleService.readNumber("totf_jybz_declare_query", dynamicObject, null);
        }
        return number;
    }

    private DynamicObject checkRecordIsexist(String maintable, String orgid, String type, String startDate,
                                             String endDate) {
        // The tax office filter from getDeclareMainQueryParams is added to the org, template and
        // period match.
        return YbnsrService.queryMultiDeclareMain(maintable, Long.parseLong(orgid), type,
                startDate, endDate, this.getDeclareMainQueryParams());
    }

    protected Boolean isValidDates(Date startDate, Date endDate, Boolean needMsg) {

        // Accepts any pair of dates, whatever needMsg is.
        return Boolean.TRUE;
    }
    /**
     * 获取征收品目的纳税期限
     */
    public static String getTaxlimit(Long orgid, Date date) {
        // Returns the tax period of the first record whose effective range covers the first day of
        // the month before date. For a date in March, February 1 is tested. The result is null
        // when date is null or nothing matches.
        if (date == null) {
            return null;
        }
        Date preMonth = DateUtils.addMonth(DateUtils.getFirstDateOfMonth(date), -1);
        DynamicObjectCollection cards = getTaxCard(orgid);
        // The first match in query order wins when several entries cover the month.
        Optional<DynamicObject> card = cards.stream().filter(
                e -> isEffectiveDate(preMonth, null, e.getDate("qtsfentity.effectivestart"), e.getDate("qtsfentity.effectiveend"))).findFirst();
        if (card.isPresent()) {
            return card.get().getString("qtsfentity.taxperiod");
        }
        return null;
    }

    private static DynamicObjectCollection getTaxCard(Long orgid) {
        // Picks the org's tax main records whose entry collect rate is the
        // ZspmConstant.ID_CJRJYBZJ_ZPSM value.
        QFilter q1 = new QFilter("orgid", "=", orgid);
        QFilter q2 = new QFilter("qtsfentity.collectrate", "=", ZspmConstant.ID_CJRJYBZJ_ZPSM);
        return QueryServiceHelper.query("tctb_tax_main",
                "qtsfentity.taxperiod,qtsfentity.effectivestart,qtsfentity.effectiveend", new QFilter[]{q1, q2});
    }

    private static boolean isEffectiveDate(Date date1, Date date2, Date start, Date end) {
        // start must be non-null. A null end is passed through unchanged to
        // DateUtils.isEffectiveDate.
        Date startdate = new Date(start.getTime());
        Date enddate = end != null ? new Date(end.getTime()) : null;
        if (null == date2) {
            // With no date2, date1 equal to start counts as effective even before the range test.
            // With date2, both ends must fall in the range or equal start and end.
            return startdate.equals(date1) ? true : DateUtils.isEffectiveDate(date1, startdate, enddate);
        } else {
            return (startdate.equals(date1) || DateUtils.isEffectiveDate(date1, startdate, enddate))
                    && (date2.equals(enddate) || DateUtils.isEffectiveDate(date2, startdate, enddate));
        }
    }

    public boolean checkOrg(String orgid) {
        // Returns OrgCheckUtil.check's result, where true means the check failed; callers clear
        // the org fields on true.
        String appid = this.getView().getFormShowParameter().getFormConfig().getAppId();
        TaxAppEnum licenseTaxEnum = TaxAppEnum.getEnumInstanceByAppid(appid);
        String categoryType = Optional.ofNullable(licenseTaxEnum).isPresent() ? licenseTaxEnum.getCategoryCode() : null;
        return OrgCheckUtil.check(this.getView(), orgid, appid, categoryType);
    }
}
