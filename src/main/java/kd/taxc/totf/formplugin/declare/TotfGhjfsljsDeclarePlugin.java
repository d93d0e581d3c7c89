/*
 * Runs a declaration form whose header fields (organisation, declare date, tax office and
 * collection items) decide which declaration sheet is shown in an inner page. On init the declare
 * date becomes today and the tax office is taken from the organisation's tax data. A new sheet id
 * and number are then generated. Through a modal picker the user can instead load an existing
 * sheet, and the close callback copies its items, tax office and period into the model and the
 * page cache. The page cache is the shared state: a cached "sbbid" is needed before any toolbar
 * action or operation runs, and the "selectsbb" flag stops a sheet load from also redrawing the
 * page as an item edit. Changing any other header field starts a new sheet, and a reset checks
 * each selected item's payment period against the declare month before reopening the page.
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
import kd.bos.form.control.events.BeforeItemClickEvent;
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
import kd.taxc.totf.business.declare.tysb.TysbServiceHelper;
import kd.taxc.totf.formplugin.declare.listener.GhjfslisListenerHelper;
import kd.taxc.totf.formplugin.declare.listener.GhjfslisOrgListener;
import kd.taxc.totf.formplugin.declare.listener.GhjfslisSbrqListener;
import kd.taxc.totf.formplugin.declare.listener.GhjfslisTaxofficeListener;
import kd.taxc.totf.formplugin.declare.listener.GhjfslisZspmListener;

import org.apache.commons.collections.CollectionUtils;

/**
 * The plugin also listens for its own F7 selects, so it can narrow the collection-item lookup.
 */
public class TotfGhjfsljsDeclarePlugin extends AbstractDeclareReportPlugin implements BeforeF7SelectListener {

    /**
     * Header field keys; DECLAREDATE doubles as the page-cache key for the formatted declare date.
     */
    private static String ZSPM = "zspm";
    private static String DECLAREDATE = "declaredate";
    private static String ORG = "org";
    private static String TAXOFFICE = "taxoffice";
    /**
     * Page-cache flag set just before setZSPM when a sheet is loaded; afterPropertyChanged removes
     * it the first time it sees it.
     */
    private static String CACHEKEY_SELECTSBB = "selectsbb";
    /**
     * Static, so every instance shares one listener list, filled once below and handed to the base
     * plugin in each constructor.
     */
    private static List<IControlListener> controlListeners = new ArrayList<>();

    static {
        // Same template key that getTemplateType returns.
        controlListeners.add(new GhjfslisOrgListener("qtsf_tysbb"));
        controlListeners.add(new GhjfslisSbrqListener());
        controlListeners.add(new GhjfslisZspmListener());
        controlListeners.add(new GhjfslisTaxofficeListener());
    }

    public TotfGhjfsljsDeclarePlugin() {
        setControlListeners(controlListeners);
    }

    @Override
    public String getTemplateType() {
        // The template type also picks the allowed collection items through ZspmEnum and is passed
        // to the sheet id lookup in selectSbb.
        return "qtsf_tysbb";
    }



    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Base registration runs first; this adds the hook that lets beforeF7Select filter the
        // collection-item list.
        BasedataEdit zspmField = this.getControl(ZSPM);
        zspmField.addBeforeF7SelectListener(this);
    }


    /**
     * 初始化模型值，申报日期为当前系统日期
     * 税务机关取组织的税务主体信息，征收品目不可编辑
     */
    @Override
    public boolean initModelValue(boolean orgChange, String orgId) {
        Date declaredate = new Date();
        this.getModel().setValue(DECLAREDATE, declaredate);
        // Cached as a formatted string because setRequestModel reads the declare date for refresh
        // requests from the cache, not the model.
        this.getPageCache().put(DECLAREDATE, DateUtils.format(declaredate));

        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(org.getLong("id"));
        if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            // Only a successful, non-empty lookup sets the tax office; otherwise the field is left
            // as it was and newSbb drops the cached tax authority if it is empty.
            this.getModel().setValue(TAXOFFICE, result.getData().getLong("taxoffice.id"));
            this.getPageCache().put("taxauthority", result.getData().getString("taxoffice.id"));
        }

        //征收品目设置不可编辑
        this.getView().setEnable(false, ZSPM);

        //初始化新页面，然后选择申报表后另开编辑页面
        newSbb();

        return false;
    }

    /**
     * 修改按钮做权限控制，没有编辑权限则不响应
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        String entity = this.getView().getFormShowParameter().getFormId();
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        // bar_edit reaches the base handler only when an organisation and form id exist and the
        // permission check passes; otherwise the click just does nothing.
        if ("bar_edit".equals(key)) {
            if (org != null && StringUtil.isNotBlank(entity) &&
                    checkPermission(org.getLong("id"), "0AQ3YJ2LET+U", entity)) {
                super.beforeItemClick(evt);
            }
        } else {
            super.beforeItemClick(evt);
        }
    }

    /**
     * 选择申报表；其他按钮需先有申报表才可操作
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        //选择申报表
        if ("bar_selectsbb".equals(key)) {
            selectSbb("click");
        } else {
            // Every key except bar_selectsbb and bar_close needs a cached sheet id; without one
            // the user gets a tip and the click goes no further.
            if (StringUtil.isBlank(this.getPageCache().get("sbbid")) && !"bar_close".equals(key)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择申报表。", "TotfGhjfsljsDeclarePlugin_3", "taxc-totf"));
                return;
            }
            if ("bar_reset".equals(key)) {
                //逻辑写在 confirmCallBack()
            } else {
                // bar_reset is deliberately not forwarded, so the base handler never sees it.
                super.itemClick(evt);
            }

        }
    }

    /**
     * 未选择申报表的情况下，禁用操作
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Cancels every operation while no sheet id is cached, so the base class never runs an
        // operation without a sheet.
        if (StringUtil.isBlank(this.getPageCache().get("sbbid"))) {
            args.setCancel(true);
            return;
        }
        super.beforeDoOperation(args);
    }

    /**
     * 重算操作完成后执行重置
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String key = afterDoOperationEventArgs.getOperateKey();
        // The base handler runs first, so the reset follows a completed recalc.
        super.afterDoOperation(afterDoOperationEventArgs);

        if ("recalc".equals(key)) {
            reset();
        }

    }

    /**
     * Opens the picker with the ids of existing sheets for the current organisation, tax office,
     * declare date and template; closedCallBack later reads a changetype from the returned data to
     * tell a click from a property change.
     */
    private void selectSbb(String changetype) {
        // Nothing opens when the base check keyed by the collection-item listener reports invalid
        // input.
        if (isInvalidInput(GhjfslisZspmListener.class.getName())) {
          return;
        }

        Map<String, Object> customParams = new HashMap<>();
        Date declaredate = (Date) this.getModel().getValue(DECLAREDATE);
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        // A missing organisation or tax office is sent to the lookup as id 0 rather than null.
        Long orgid = org != null ? org.getLong("id") : 0L;
        DynamicObject taxoffice = (DynamicObject) this.getModel().getValue(TAXOFFICE);
        Long taxofficeid = taxoffice != null ? taxoffice.getLong("id") : 0L;
        List<Long> sbbids = TysbServiceHelper.querySbbIds(orgid, taxofficeid, declaredate, getTemplateType());
        customParams.put("sbbids", sbbids);
        customParams.put("changetype", changetype);
        // This plugin is passed as the callback target; closedCallBack handles the close under the
        // same form key.
        PageShowCommon.showForm(ShowType.Modal, "totf_tysb_selectsbb", this.getView(), customParams, this);
    }

    /**
     * 选择申报表弹窗关闭后，按返回结果新建或加载申报表
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        if ("totf_tysb_selectsbb".equals(evt.getActionId())) {
            Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
            Object key = returnData.get("key");
            // A null key means the picker closed without a choice; only when it was opened by a
            // property change is the cached sheet id removed, which then blocks toolbar actions
            // until a sheet is chosen.
            if (key == null) {
                Object changetype = returnData.get("changetype");
                if ("propertyChanged".equals(changetype)) {
                    getPageCache().remove("sbbid");
                }
            } else {
                if ("newsbb".equals(key)) {
                    newSbb();
                } else if ("btnok".equals(key)) {
                    ListSelectedRow listSelectedRow = (ListSelectedRow) returnData.get("data");
                    if (listSelectedRow != null) {
                        // Loads the chosen sheet header to copy its number, id and tax period onto
                        // this form.
                        DynamicObject object = BusinessDataServiceHelper.loadSingle(listSelectedRow.getPrimaryKeyValue(), "totf_tysb_declare_main");
                        Date skssqq = object.getDate("skssqq");
                        Date skssqz = object.getDate("skssqz");
                        Long sbbid = object.getLong("id");
                        String sbbbillno = object.getString("billno");

                        getModel().setValue("declarenumber", sbbbillno);
                        //标记为选择申报表引起的征收品目变更
                        this.getPageCache().put(CACHEKEY_SELECTSBB, "true");
                        setZSPM(sbbid);
                        // Finds the sheet's tax office by bill number and writes it to both the
                        // model and the cache.
                        setTaxoffice(object.get("billno"));
                        //存储本次申报表编号及所属期起始日期
                        this.getPageCache().put("sbbid", sbbid.toString());
                        this.getPageCache().put("sbbbillno", sbbbillno);
                        this.getPageCache().put("skssqq", DateUtils.format(skssqq));
                        this.getPageCache().put("skssqz", DateUtils.format(skssqz));
                        // A loaded sheet opens read-only, unlike a new sheet, which opens in edit
                        // mode.
                        showInnerPage(false, "read");
                    }
                }
            }
        }

    }

    /**
     * Starts a blank sheet with a generated id and number and a tax period covering the calendar
     * month of the declare date; for example, 15 March gives 1 March to 31 March.
     */
    private void newSbb() {
        Date declaredate = (Date) this.getModel().getValue(DECLAREDATE);

        Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(declaredate);
        Date lastDateOfMonth = DateUtils.getLastDateOfMonth(declaredate);
        Long sbbid = DeclareServiceHelper.generateSBBId("totf_tysb_declare_main");
        String sbbbillno = DeclareServiceHelper.generateSBBNo("totf_tysb_declare_main");
        this.getModel().setValue("declarenumber", sbbbillno);
        this.getPageCache().put("sbbid", sbbid.toString());
        this.getPageCache().put("sbbbillno", sbbbillno);
        this.getPageCache().put(DECLAREDATE, DateUtils.format(declaredate));
        this.getPageCache().put("skssqq", DateUtils.format(firstDateOfMonth));
        this.getPageCache().put("skssqz", DateUtils.format(lastDateOfMonth));
        //存储税务机关
        DynamicObject taxoffice = (DynamicObject) this.getModel().getValue(TAXOFFICE);
        // When no tax office is set, the cached tax office id is cleared.
        if (taxoffice != null) {
            this.getPageCache().put("taxauthority", taxoffice.getString("id"));
        } else {
            this.getPageCache().remove("taxauthority");
        }

        //新建申报表时清空征收品目
        this.getModel().setValue(ZSPM, null);
        // The empty item-id string is what setRequestModel passes on until items are chosen.
        this.getPageCache().put("zspmids", "");

        // The check comes after the cache is rewritten, so invalid input leaves the new id cached
        // but shows no inner page.
        if (isInvalidInput(GhjfslisZspmListener.class.getName())) {
          return;
        }

        //新页面直接进入编辑状态
        showInnerPage(true, "edit");

    }


    /**
     * 征收品目过滤相关逻辑这里处理
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the collection-item lookup is filtered; each missing header value cancels the
        // lookup with its own tip, checked in the order organisation, date, tax office.
        if (ZSPM.equals(evt.getProperty().getName())) {
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            //判断组织是否为空
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择税务组织。", "TotfGhjfsljsDeclarePlugin_0", "taxc-totf"));
                evt.setCancel(true);
                return;
            }
            Date declaredate = (Date) this.getModel().getValue(DECLAREDATE);
            if (declaredate == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写申报日期。", "TotfGhjfsljsDeclarePlugin_1", "taxc-totf"));
                evt.setCancel(true);
                return;
            }
            DynamicObject taxoffice = (DynamicObject) this.getModel().getValue(TAXOFFICE);
            if (taxoffice == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写税务机关。", "TotfGhjfsljsDeclarePlugin_8", "taxc-totf"));
                evt.setCancel(true);
                return;
            }
            String sbbid = this.getPageCache().get("sbbid");

            // The returned map is read for two entries: noZspm true means a sheet for this period
            // already exists, and zspmIds lists the items whose payment period fits.
            Map<String, Object> result = TotfTyDeclare.getTaxTypeCard(sbbid, org.getLong("id"), taxoffice.getLong("id"),
                    declaredate, ZspmEnum.getZspmIdsByTemplateType(getTemplateType()));
            List<Long> zspmIds = (List<Long>) result.get("zspmIds");
            if (Boolean.TRUE.equals(result.get("noZspm"))) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("已存在当期申报表，请打开已有申报表进行编辑。",
                        "TotfGhjfsljsDeclarePlugin_9", "taxc-totf"));
                return;
            }
            // 不包含任何征收品目
            if (CollectionUtils.isEmpty(zspmIds)) {
                // An empty or null id list cancels the lookup instead of opening an unfiltered
                // list.
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("没有符合缴纳期限的“征收品目”。",
                        "TotfGhjfsljsDeclarePlugin_2", "taxc-totf"));
                return;
            }
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // Narrows the lookup list to exactly the returned ids.
            formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", zspmIds));
        }


    }

    /**
     * 征收品目变更时刷新申报页面，其他表头字段变更时新建申报表
     *
     * @param args       变更属性参数
     */
    @Override
    public void afterPropertyChanged(PropertyChangedArgs args, String changetype) {
        String name = args.getProperty().getName();
        if (ZSPM.equals(name)) {
            // The flag is removed on first use, so only the change fired by setZSPM is skipped and
            // later manual edits refresh the page.
            if (EmptyCheckUtils.isNotEmpty(getPageCache().get(CACHEKEY_SELECTSBB))) {
                //选择申报表也会调用该方法，此处不重复处理
                getPageCache().remove(CACHEKEY_SELECTSBB);
            } else {
                //变更所选征收品目
                showInnerPage(true, "edit");
            }
        } else { //变更组织等其他表头字段
            // Any other header field, such as organisation, declare date or tax office, throws
            // away the current sheet and generates a new id.
            newSbb();
        }
    }

    /**
     * 刷新请求时补充申报日期、税务机关及征收品目信息
     */
    @Override
    protected void setRequestModel(DeclareRequestModel requestModel) {
        // 按当前操作状态控制征收品目是否可编辑
        String operation = getPageCache().get("operation");
        // Collection items stay editable only while the cached operation is "edit"; any other or
        // missing value disables them.
        this.getView().setEnable("edit".equals(operation), ZSPM);

        // The extra business values and item details are added only on refresh requests.
        if (requestModel.getRefresh()) {
            requestModel.addBusinessValue(DECLAREDATE, getPageCache().get(DECLAREDATE));
            requestModel.addBusinessValue("taxoffice", getPageCache().get("taxauthority"));
            // Defaults to 0 when no tax office is set, so the extend params always carry a
            // taxauthority entry.
            long taxofficeId = 0L;
            DynamicObject taxofficeDyo = (DynamicObject) this.getModel().getValue(TAXOFFICE);
            if (null != taxofficeDyo) {
                taxofficeId = taxofficeDyo.getLong("id");
            }
            // 设置税务机关id
            Map<String, Object> map = new HashMap<>();
            map.put("taxauthority", taxofficeId);
            requestModel.setExtendParams(map);
            // A "#"-joined id string written by setZSPM, or empty after newSbb.
            String zspmIds = getPageCache().get("zspmids");
            TotfTyDeclare.setZspmMessage(requestModel, zspmIds, getPageCache().get("orgid"), taxofficeId,
                    (Date) this.getModel().getValue(DECLAREDATE), getPageCache());

        }
    }

    @Override
    protected DynamicObject queryNsrxx(String orgId, String templateType, String startdate, String enddate) {
        // Ignores the organisation, template and dates; the taxpayer record is looked up by the
        // cached sheet id alone.
        return YbnsrService.queryYbnsr(this.getPageCache().get("sbbid"));
    }

    @Override
    protected void doInLoadFromHyperLinkClick(DynamicObject nsrxx) {
        // The id of the loaded record is used as the sheet id when filling the collection items.
        this.setZSPM(nsrxx.getLong("id"));
        GhjfslisListenerHelper.showZeroDeclareTips(this.getView(), this.getModel());
        // 获取该申报表税务机关并设置在单据头
        this.setTaxoffice(nsrxx.get("billno"));
    }

    private void setZSPM(Long sbbid) {
        // Reads the item names stored for this sheet and maps each trimmed name to an item id for
        // this template; names with no match are dropped.
        DynamicObjectCollection query = QueryServiceHelper.query("totf_sjfzsf_dtb",
                ZSPM, new QFilter[]{new QFilter("sbbid", "=", sbbid)});
        // With no stored rows the model and the cache are left unchanged.
        if (CollectionUtils.isNotEmpty(query)){
            List<Long> objects = Lists.newArrayList();
            List<String> zspmIds = Lists.newArrayList();
            for (int i = 0; i < query.size(); i ++) {
                Long zspmid = ZspmEnum.getZspmIdByNameAndTemplateType(query.get(i).getString(ZSPM).trim(), getTemplateType());
                if (zspmid != null) {
                    objects.add(zspmid);
                    zspmIds.add(zspmid.toString());
                }
            }
            // 数据去重
            zspmIds = zspmIds.stream().distinct().collect(Collectors.toList());
            this.getModel().setValue(ZSPM, objects.toArray());
            this.getPageCache().put("zspmids", String.join("#", zspmIds));
        }
    }

    private void setTaxoffice(Object billno) {
        // Looks up the declaration header by bill number; no match leaves the tax office as it
        // was.
        DynamicObject query = BusinessDataServiceHelper.loadSingle("totf_tysb_declare_main",
                "taxauthority", new QFilter[]{new QFilter("billno", "=", billno)});
        if (query != null){
            DynamicObject taxoffice = (DynamicObject) query.get("taxauthority");
            this.getModel().setValue(TAXOFFICE, taxoffice.getString("id"));
            this.getPageCache().put("taxauthority", taxoffice.getString("id"));
        }
    }

    /**
     * 重置：校验已选征收品目，缴纳期限与申报月份不符时提示，然后重新打开申报页面
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Only a Yes on the reset box is handled here; every other callback, and a reset with no
        // organisation or date, goes to the base handler.
        if ("bar_reset".equals(e.getCallBackId())&& e.getResult() == MessageBoxResult.Yes) {

            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            Date declaredate = (Date) this.getModel().getValue(DECLAREDATE);
            DynamicObjectCollection zspm = (DynamicObjectCollection) this.getModel().getValue(ZSPM);

            // No reset happens while no item is selected.
            if (CollectionUtils.isEmpty(zspm)){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“征收品目”。", "TotfGhjfsljsDeclarePlugin_7", "taxc-totf"));
                return;
            }

            if (org != null && declaredate != null) {
                //申报日期的前一个月
                Date date = DateUtils.addMonth(declaredate, -1);
                //申报日期所在月份
                int month = DateUtils.getMonthOfDate(declaredate);
                TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainQtsfByOrgId(Collections.singletonList(org.getLong("id")));
                if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
                    DynamicObject taxMain = result.getData().get(0);
                    DynamicObjectCollection qtsfentity = taxMain.getDynamicObjectCollection("qtsfentity");

                    // Keeps only the organisation's entries for four fixed item ids that were in
                    // effect on that date.
                    List<DynamicObject> collect = qtsfentity.stream().
                            filter(s -> Lists.newArrayList(ZspmConstant.ID_DFSLJSJJ_ZPSM, ZspmConstant.ID_DWFHF_ZPSM, ZspmConstant.ID_GHCBJ_ZPSM, ZspmConstant.ID_GHJH_ZPSM)
                            .contains(s.getLong("collectrate.id")))
                            //生效起始日不晚于申报日期前一个月
                            .filter(s -> date.compareTo(s.getDate("effectivestart")) >= 0)
                            //生效截止日为空或不早于申报日期前一个月
                            .filter(s -> (s.getDate("effectiveend") == null || date.compareTo(s.getDate("effectiveend")) <= 0))
                            .collect(Collectors.toList());

                    // Ids of the selected items; rows without a base data value are skipped.
                    List<Long> zspmIds = zspm.stream().filter(v -> v.get("fbasedataid") != null).map(v -> v.getLong("fbasedataid.id"))
                            .collect(Collectors.toList());

                    for (DynamicObject object : collect) {
                        Long zspmId = object.getLong("collectrate.id");
                        if (zspmIds.contains(zspmId)) {
                            String taxperiod = object.getString("taxperiod");
                            // A tip is shown for each selected item whose period does not allow
                            // the declare month; for example, a season item in month 5 warns,
                            // while month 4 does not. Tips never stop the reset.
                            if ("season".equals(taxperiod)) {
                                //月份在1月、4月、7月、10月的 才可选到
                                if (month != 1 && month != 4 && month != 7 && month != 10) {
                                    this.getView().showTipNotification(String.format(ResManager.loadKDString("征收品目：“%s”的缴纳期限已改，此征收品目在申报表中会移除/增加。",
                                            "TotfGhjfsljsDeclarePlugin_6", "taxc-totf"), object.getString("collectrate.name")));
                                }
                            } else if ("halfyear".equals(taxperiod)) {
                                //月份在1月、7月的 才可选到
                                if (month != 1 && month != 7) {
                                    this.getView().showTipNotification(String.format(ResManager.loadKDString("征收品目：“%s”的缴纳期限已改，此征收品目在申报表中会移除/增加。",
                                            "TotfGhjfsljsDeclarePlugin_6", "taxc-totf"), object.getString("collectrate.name")));
                                }
                            } else if ("year".equals(taxperiod)) {
                                // 月份在1月的 才可选到
                                if (month != 1) {
                                    this.getView().showTipNotification(String.format(ResManager.loadKDString("征收品目：“%s”的缴纳期限已改，此征收品目在申报表中会移除/增加。",
                                            "TotfGhjfsljsDeclarePlugin_6", "taxc-totf"), object.getString("collectrate.name")));
                                }
                            }
                        }
                    }

                    // The page is reopened even after tips; if the tax data lookup fails nothing
                    // reopens.
                    openDeclarePage(true);
                }
                // Returns here whether or not the lookup succeeded, so the base handler is skipped
                // once organisation and date are set.
                return;
            }
        }
        super.confirmCallBack(e);
    }


}
