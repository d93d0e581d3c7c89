/*
 * Runs a tax declaration page for template type "qtsf_fsstysbb". The user either starts a new
 * declaration form (sbb) or picks an existing one, and an inner page then shows it. The page cache
 * is the shared state between the steps, under the keys sbbid, sbbbillno, declaredate, skssqq,
 * skssqz, taxauthority, zspmids and selectsbb. initModelValue fills the declare date and tax
 * office and then calls newSbb. Changing any field other than zspm starts a fresh form, while the
 * selection dialog's close callback either creates a new form or loads a chosen one. Operations
 * are cancelled while no sbbid is cached.
 */
package kd.taxc.totf.formplugin.declare;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.listener.IControlListener;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.ZspmEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportPlugin;
import kd.taxc.totf.business.account.OtherIncomeServiceHelper;
import kd.taxc.totf.business.declare.tysb.TysbServiceHelper;
import kd.taxc.totf.formplugin.declare.listener.GhjfslisListenerHelper;
import kd.taxc.totf.formplugin.declare.listener.GhjfslisOrgListener;
import kd.taxc.totf.formplugin.declare.listener.GhjfslisSbrqListener;
import kd.taxc.totf.formplugin.declare.listener.GhjfslisTaxofficeListener;
import kd.taxc.totf.formplugin.declare.listener.GhjfslisZspmListener;

import org.apache.commons.collections.CollectionUtils;

public class TotfTyFsssrDeclarePlugin extends AbstractDeclareReportPlugin implements BeforeF7SelectListener {
    /**
     * Model field keys, shared by the model reads and writes below and by the F7 and
     * property-change checks.
     */
    private static String ZSPM = "zspm";
    private static String DECLAREDATE = "declaredate";
    private static String ORG = "org";
    private static String TAXOFFICE = "taxoffice";
    /**
     * Page cache flag that closedCallBack sets just before setZSPM writes the zspm field.
     * afterPropertyChanged clears it once instead of reopening the edit page.
     */
    private static String CACHEKEY_SELECTSBB = "selectsbb";

    /**
     * Static, so every instance of the plugin hands this same list to the superclass in its
     * constructor. The static block fills it once, when the class loads.
     */
    private static List<IControlListener> controlListeners = new ArrayList<>();
    static {
        // The org listener is given the same template type string that getTemplateType returns.
        controlListeners.add(new GhjfslisOrgListener("qtsf_fsstysbb"));
        controlListeners.add(new GhjfslisSbrqListener());
        controlListeners.add(new GhjfslisZspmListener());
        controlListeners.add(new GhjfslisTaxofficeListener());
    }

    public TotfTyFsssrDeclarePlugin(){
        this.setControlListeners(controlListeners);
    }

    /**
     * Passed to querySbbIds and to the ZspmEnum lookups, so the candidate forms and tax items are
     * limited to this template.
     */
    public String getTemplateType() {
        return "qtsf_fsstysbb";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin for the zspm F7 so that beforeF7Select can veto the picker or
        // filter its list.
        BasedataEdit zspmField = this.getControl(ZSPM);
        zspmField.addBeforeF7SelectListener(this);
    }

    /**
     * Sets the declare date to the current time and takes the tax office from the org's tax main
     * data. It then disables zspm and calls newSbb, and always returns false. It reads the org id,
     * so it relies on an org already being in the model.
     */
    public boolean initModelValue(boolean cleanFlag, String orgId) {
        Date declaredate = new Date();
        this.getModel().setValue(DECLAREDATE, declaredate);
        this.getPageCache().put("declaredate", DateUtils.format(declaredate));//获取申报表日期
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(org.getLong("id"));
        // The tax office is written only when the lookup succeeds and returns data. Otherwise the
        // model keeps its current tax office, and newSbb caches or removes taxauthority to match
        // it.
        if(result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            this.getModel().setValue(TAXOFFICE, result.getData().getLong("taxoffice.id"));
            this.getPageCache().put("taxauthority", result.getData().getString("taxoffice.id"));
        }
        // setRequestModel enables this field again only when the cached operation is "edit".
        this.getView().setEnable(false, ZSPM);
        // newSbb reads the tax office from the model, so it must run after
        // the tax office is set above.
        newSbb();
        return false;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // The select button is the only key that works without a cached sbbid; every other key
        // except close needs one.
        if("bar_selectsbb".equals(key)) {
            selectSbb("click");
        }else {
            if(StringUtil.isBlank(this.getPageCache().get("sbbid")) && !"bar_close".equals(key)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择申报表。", "TotfGhjfsljsDeclarePlugin_3", "taxc-totf", new Object[0]));
                return;
            }
            // A reset click stops here and is not passed to the superclass.
            if("bar_reset".equals(key)){
                return;
            }
            super.itemClick(evt);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // With no cached sbbid, the operation is cancelled without a message.
        if(StringUtil.isBlank(this.getPageCache().get("sbbid"))) {
            args.setCancel(true);
            return;
        }
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String key = afterDoOperationEventArgs.getOperateKey();
        // The superclass runs first, so a "recalc" operation has finished before reset is called.
        super.afterDoOperation(afterDoOperationEventArgs);
        //计算后重置
        if("recalc".equals(key)){
            reset();
        }
    }

    /**
     * Opens the modal form list for the current org, tax office and declare date. The changetype
     * value is handed to the modal, which returns it in its data; closedCallBack reads that value
     * when the modal closes with no key.
     */
    private void selectSbb(String changetype) {
        if(isInvalidInput(GhjfslisZspmListener.class.getName())) {
            return;
        }
        Map<String, Object>  customParams = new HashMap<>();
        Date declaredate = (Date) this.getModel().getValue(DECLAREDATE);
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        // If the org or tax office is missing, 0 is passed to querySbbIds as its id.
        Long orgid = org != null ? org.getLong("id") : 0;
        DynamicObject taxoffice = (DynamicObject) this.getModel().getValue(TAXOFFICE);
        Long taxofficeid = taxoffice != null ? taxoffice.getLong("id") : 0;
        List<Long> sbbids = TysbServiceHelper.querySbbIds(orgid, taxofficeid, declaredate, getTemplateType());
        customParams.put("sbbids", sbbids);
        customParams.put("changetype", changetype);
        PageShowCommon.showForm(ShowType.Modal, "totf_tysb_selectsbb", this.getView(), customParams, this);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        if("totf_tysb_selectsbb".equals(evt.getActionId())) {
            // Dispatches on the returned key. A null key means the dialog closed without a choice,
            // and the cached sbbid is dropped only when changetype was "propertyChanged". "newsbb"
            // starts a new form, and "btnok" loads the selected row.
            Map<String, Object>  returnData = (Map<String, Object>) evt.getReturnData();
            Object key = returnData.get("key");
            if(key == null) {
                Object changetype = returnData.get("changetype");
                if("propertyChanged".equals(changetype)) {
                    this.getPageCache().remove("sbbid");
                }
            }else if("newsbb".equals(key)) {
                newSbb();
            }else if("btnok".equals(key)) {
                ListSelectedRow listSelectedRow = (ListSelectedRow) returnData.get("data");
                if(listSelectedRow != null) {
                    // The full main record is loaded to get its tax period dates, id and bill
                    // number.
                    DynamicObject object = BusinessDataServiceHelper.loadSingle(listSelectedRow.getPrimaryKeyValue(), "totf_tysb_declare_main");
                    Date skssqq = object.getDate("skssqq");
                    Date skssqz = object.getDate("skssqz");
                    Long sbbid = object.getLong("id");
                    String sbbbillno = object.getString("billno");
                    this.getModel().setValue("declarenumber", sbbbillno);
                    // Must come before setZSPM, which writes the zspm field.
                    this.getPageCache().put(CACHEKEY_SELECTSBB, "true");
                    setZSPM(sbbid);
                    // The tax office is read back from the main record that has this bill number,
                    // not from the loaded object.
                    setTaxoffice(object.get("billno"));
                    this.getPageCache().put("sbbid", String.valueOf(sbbid));
                    this.getPageCache().put("sbbbillno", sbbbillno);//申报表编号
                    this.getPageCache().put("skssqq", DateUtils.format(skssqq));
                    this.getPageCache().put("skssqz", DateUtils.format(skssqz));
                    // An existing form is opened read-only; newSbb opens in edit mode instead.
                    showInnerPage(false, "read");
                }
            }
        }
    }

    /**
     * Builds a new form for the calendar month that holds the declare date. For example, any date
     * in a month gives skssqq as that month's first day and skssqz as its last day. Every call
     * creates a new id and bill number.
     */
    private void newSbb() {
        Date declaredate = (Date) this.getModel().getValue(DECLAREDATE);
        Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(declaredate);
        Date lastDateOfMonth = DateUtils.getLastDateOfMonth(declaredate);
        Long sbbid = DeclareServiceHelper.generateSBBId("totf_tysb_declare_main");
        String sbbbillno = DeclareServiceHelper.generateSBBNo("totf_tysb_declare_main");
        this.getModel().setValue("declarenumber", sbbbillno);
        this.getPageCache().put("sbbid", String.valueOf(sbbid));//申报表id
        this.getPageCache().put("sbbbillno", sbbbillno);//申报表编号
        this.getPageCache().put("declaredate", DateUtils.format(declaredate));//获取申报表日期
        this.getPageCache().put("skssqq", DateUtils.format(firstDateOfMonth));//申报期起
        this.getPageCache().put("skssqz", DateUtils.format(lastDateOfMonth));//申报期至
        DynamicObject taxoffice = (DynamicObject)this.getModel().getValue(TAXOFFICE);
        if(taxoffice != null) {
            this.getPageCache().put("taxauthority", taxoffice.getString("id"));//税务部门id
        } else {
            // Removing the key keeps a tax office id from an earlier form out of the cache when
            // the model now has none.
            this.getPageCache().remove("taxauthority");
        }
        // zspm is cleared in both the model and the cache. The inner page is shown only if the
        // zspm listener check passes.
        this.getModel().setValue(ZSPM, null);
        this.getPageCache().put("zspmids", "");//重置征收品目
        if(isInvalidInput(GhjfslisZspmListener.class.getName())) {
            return;
        }
        showInnerPage(true, "edit");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if (ZSPM.equals(evt.getProperty().getName())) {
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            if(org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择税务组织。", "TotfTyFsssrDeclarePlugin_0", "taxc-totf", new Object[0]));
                evt.setCancel(true);
                return;
            }
            Date declaredate = (Date)this.getModel().getValue(DECLAREDATE);
            if(declaredate == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写申报日期。", "TotfTyFsssrDeclarePlugin_1", "taxc-totf", new Object[0]));
                evt.setCancel(true);
                return;
            }
            DynamicObject taxoffice = (DynamicObject)this.getModel().getValue(TAXOFFICE);
            if(taxoffice == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写税务机关。", "TotfTyFsssrDeclarePlugin_5", "taxc-totf", new Object[0]));
                evt.setCancel(true);
                return;
            }
            String sbbid = this.getPageCache().get("sbbid");
            List<Long> zspmIdsByTemplateType = ZspmEnum.getZspmIdsByTemplateType(getTemplateType());
            List<Long> matchedZspmIds = OtherIncomeServiceHelper.getIdForMatchQtsfFsstysbb("id");
            zspmIdsByTemplateType.addAll(matchedZspmIds);

            Map<String, Object> result = TotfTyDeclare.getTaxTypeCard(sbbid, org.getLong("id"), taxoffice.getLong("id"), declaredate, zspmIdsByTemplateType);
            List<Long> zspmIds = (List<Long>) result.get("zspmIds");
            // A true "noZspm" flag blocks the picker with a message saying that a form already
            // exists for the current period. This check comes before the empty-list check.
            if (Boolean.TRUE.equals(result.get("noZspm"))) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("已存在当期申报表，请打开已有申报表进行编辑。", "TotfTyFsssrDeclarePlugin_6", "taxc-totf", new Object[0]));
                return;
            }

            if (CollectionUtils.isEmpty(zspmIds)) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("没有符合缴纳期限的“征收品目”。", "TotfTyFsssrDeclarePlugin_2", "taxc-totf", new Object[0]));
                return;
            }
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // Limits the F7 list to exactly the ids returned by getTaxTypeCard.
            formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", zspmIds));
        }
    }

    /**
     * A zspm change either consumes the selectsbb flag or reopens the edit page. A change to any
     * other property discards the current form through newSbb, because the period, tax office and
     * cached ids depend on those fields.
     */
    public void afterPropertyChanged(PropertyChangedArgs args, String changetype) {
        String name = args.getProperty().getName();
        if(ZSPM.equals(name)) {
            if(EmptyCheckUtils.isNotEmpty(this.getPageCache().get(CACHEKEY_SELECTSBB))){
                this.getPageCache().remove(CACHEKEY_SELECTSBB);
            }else{
                showInnerPage(true, "edit");
            }
        }else {
            newSbb();
        }
    }

    /**
     * zspm stays editable only in "edit" operation. On refresh, the request gets the cached
     * declare date and tax office id as business values and the model's tax office id in the
     * extend params, with 0 when it is empty. It also gets the cached zspm ids, joined by "#".
     */
    protected void setRequestModel(DeclareRequestModel requestModel) {
        String operation = this.getPageCache().get("operation");
        this.getView().setEnable("edit".equals(operation), ZSPM);
        //刷新时，更新申报日期、税务机关等数据
        if(requestModel.getRefresh()) {
            requestModel.addBusinessValue(DECLAREDATE, this.getPageCache().get("declaredate"));//申报表填报日期
            requestModel.addBusinessValue("taxoffice",this.getPageCache().get("taxauthority"));//税务机关
            long taxofficeId = 0;
            DynamicObject taxofficeDyo = (DynamicObject) this.getModel().getValue(TAXOFFICE);
            if(null != taxofficeDyo)
                taxofficeId = taxofficeDyo.getLong("id");
            Map<String, Object> map = new HashMap<>();
            map.put("taxauthority",taxofficeId);
            requestModel.setExtendParams(map);
            String zspmIds = this.getPageCache().get("zspmids");
            requestModel.addBusinessValue("zspmIds", zspmIds);//征收品目id
            TotfTyDeclare.setZspmMessage(requestModel, zspmIds, this.getPageCache().get("orgid"), taxofficeId, (Date)this.getModel().getValue(DECLAREDATE), this.getPageCache());
        }
    }


    /**
     * Ignores all of its parameters and looks up the taxpayer data by the cached sbbid alone.
     */
    protected DynamicObject queryNsrxx(String orgId, String templateType, String startdate, String enddate) {
        return YbnsrService.queryYbnsr(this.getPageCache().get("sbbid"));
    }


    /**
     * Opening from a hyperlink restores zspm and the tax office from the loaded record, the same
     * way selecting an existing form does. It also shows the zero-declare tips.
     */
    protected void doInLoadFromHyperLinkClick(DynamicObject nsrxx) {
        Long sbbid = nsrxx.getLong("id");
        setZSPM(sbbid);
        GhjfslisListenerHelper.showZeroDeclareTips(this.getView(), this.getModel());
        setTaxoffice(nsrxx.get("billno"));
    }

    /**
     * 打开已有申报表时，取出征收品目
     * @param sbbid 申报表id
     */
    private void setZSPM(Long sbbid) {
        // The detail rows store tax item names, not ids. Each name is trimmed and mapped back to
        // an id for this template, and names with no match are dropped. Ids 11 and 12, for
        // example, are cached as "11#12". When no rows are found, both the model and the cache are
        // left unchanged.
        DynamicObjectCollection query = QueryServiceHelper.query("totf_sjfzsf_dtb", ZSPM, new QFilter[]{new QFilter("sbbid", "=", sbbid)});
        if(CollectionUtils.isNotEmpty(query)) {
            List<Long> objects = Lists.newArrayList();
            List<String> zspmIds = Lists.newArrayList();
            for (int i = 0; i < query.size(); i++) {
                //按名称和模板类型匹配征收品目id
                String name = query.get(i).getString(ZSPM);
                String templateType = getTemplateType();
                Long zspmid = ZspmEnum.getZspmIdByNameAndTemplateType(name.trim(), templateType);
                if(zspmid != null) {
                    objects.add(zspmid);
                    zspmIds.add(zspmid.toString());
                }
            }
            this.getModel().setValue(ZSPM, objects.toArray());
            this.getPageCache().put("zspmids",String.join("#", zspmIds));//缓存征收品目，新建、编辑时取用最新品目
        }
    }

    /**
     * 打开已有申报表时，取出税务机关
     * @param billno 申报表编号
     */
    private void setTaxoffice(Object billno) {
        // Looks up the main record by bill number and copies its tax authority id into both the
        // model and the cache. Nothing changes if there is no such record.
        DynamicObject query = BusinessDataServiceHelper.loadSingle("totf_tysb_declare_main", "taxauthority", new QFilter[]{new QFilter("billno", "=", billno)});
        if(query != null) {
            DynamicObject taxoffice = (DynamicObject)query.get("taxauthority");
            this.getModel().setValue(TAXOFFICE, taxoffice.getString("id"));
            this.getPageCache().put("taxauthority", taxoffice.getString("id"));//缓存税务机关
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Runs only for a confirmed reset. A tip is shown and the method returns when no tax item
        // is selected. If org or declare date is missing, the superclass handles the reset.
        if("bar_reset".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            Date declaredate = (Date)this.getModel().getValue(DECLAREDATE);
            DynamicObjectCollection zspm = (DynamicObjectCollection) this.getModel().getValue(ZSPM);
            if(CollectionUtils.isEmpty(zspm)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“征收品目”。", "TotfTyFsssrDeclarePlugin_3", "taxc-totf", new Object[0]));
                return;
            }
            if(org == null || declaredate == null) {
                super.confirmCallBack(e);
                return;
            }
            // Entry validity is checked one month before the declare date, while the period test
            // uses the declare date's own month. With a declare date in May, for example, month is
            // 5: a "season" entry gets a tip because 5 is not 1, 4, 7 or 10, and a "halfyear"
            // entry gets one because 5 is not 1 or 7.
            Date date = DateUtils.addMonth(declaredate, -1);
            int month = DateUtils.getMonthOfDate(declaredate);
            TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainQtsfByOrgId(Collections.singletonList(org.getLong("id")));
            if(result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
                DynamicObject taxMain = result.getData().get(0);
                DynamicObjectCollection qtsfentity = taxMain.getDynamicObjectCollection("qtsfentity");
                // Keeps the org's other-fee entries for the two named collect rates that are in
                // effect on the earlier date. An entry with no end date counts as still in effect.
                List<DynamicObject> collect = qtsfentity.stream().filter(s->Lists.newArrayList(ZspmConstant.ID_CZLJCLF_ZPSM, ZspmConstant.ID_DFSLJSJJ_ZPSM).contains(s.getLong("collectrate.id"))).filter(s-> date.compareTo(s.getDate("effectivestart")) >= 0).filter(s-> s.getDate("effectiveend") == null || date.compareTo(s.getDate("effectiveend")) <= 0).collect(Collectors.toList());
                // The selected tax item ids, read from the multi-select entries' fbasedataid
                // references.
                List<Long> zspmIds = zspm.stream().filter(v->v.get("fbasedataid") != null).map(v->v.getLong("fbasedataid.id")).collect(Collectors.toList());
                for (DynamicObject object : collect) {
                    Long zspmId = object.getLong("collectrate.id");
                    // Only entries for tax items the user has selected can raise the period-change
                    // tip.
                    if(!zspmIds.contains(zspmId)) continue;
                    String taxperiod = object.getString("taxperiod");
                    if("season".equals(taxperiod)) {
                        if(!(month == 1 || month == 4 || month == 7 || month == 10)) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("“征收品目：%s”的缴纳期限已改，此征收品目在申报表中会移除/增加。", "TotfTyFsssrDeclarePlugin_4", "taxc-totf", new Object[0]), object.getString("collectrate.name")));
                        }
                    }else if("halfyear".equals(taxperiod)) {
                        if(!(month == 1 || month == 7)) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("“征收品目：%s”的缴纳期限已改，此征收品目在申报表中会移除/增加。", "TotfTyFsssrDeclarePlugin_4", "taxc-totf", new Object[0]), object.getString("collectrate.name")));
                        }
                    }else if("year".equals(taxperiod)) {
                        if(!(month == 1)) {
                            if(!Lists.newArrayList(ZspmConstant.ID_CZLJCLF_ZPSM, ZspmConstant.ID_DFSLJSJJ_ZPSM).contains(zspmId)) {
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("“征收品目：%s”的缴纳期限已改，此征收品目在申报表中会移除/增加。", "TotfTyFsssrDeclarePlugin_4", "taxc-totf", new Object[0]), object.getString("collectrate.name")));
                            }
                        }
                    }
                }
                // After any tips, the declare page is reopened and the superclass reset is
                // skipped. The superclass reset runs only when the tax main query fails or returns
                // nothing.
                openDeclarePage(true);
                return;
            }
        }
        super.confirmCallBack(e);
    }

}
