/*
 * Shows one summary row per organization, mapping and tax period for a ledger record passed in
 * through the form's custom parameters, and lets the user drill into the detail rows behind each
 * sum. updateEntryEntity reads detail and adjustment rows from one of two ledger types, groups
 * both by the same composite key and rebuilds the grid. It runs when the form is created and again
 * after the drill-down dialog closes. Clicking a taxable item opens totf_account_detail modally,
 * with the row's org and mapping added to the parameters.
 */
package kd.taxc.totf.formplugin.account;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.totf.business.account.AccountDetailAdjustServiceHelper;
import kd.taxc.totf.business.account.WaterFundServiceHelper;
import kd.taxc.totf.business.account.WhsjjsfDetailAdjustServiceHelper;
import kd.taxc.totf.business.account.WhsyjsfAccountServiceHelper;
import kd.taxc.totf.business.engine.WaterFundHelper;

/**
 * 地方水利建设基金-明细每组织
 */
public class WaterFundOrgListPlugin extends AbstractFormPlugin implements HyperLinkClickListener, Consumer<BeforeF7ViewDetailEvent> {
    /**
     * Key format of groupFunction: org_mappingid_start_end. updateEntryEntity splits keys back
     * on "_".
     */
    private static final String GROUP_FORMAT = "%s_%s_%s_%s";
    /**
     * Action id of the drill-down dialog's close callback; closedCallBack refreshes the grid only
     * for this id.
     */
    private static final String BTN_HYPERLINK = "hyperlink";

    @Override
    public void registerListener(EventObject e) {
        EntryGrid entryentity = this.getControl("entryentity");
        entryentity.addHyperClickListener(this);
        //查看组织详情时关闭当前页面
        BasedataEdit basedataEdit = getView().getControl("org");
        basedataEdit.addBeforeF7ViewDetailListener(this::accept);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.updateEntryEntity();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // When the form is opened from the whsyjsf source, only the taxableitem column header
        // changes; the data fill above is the same either way.
        if (customParams.get("source") != null && "whsyjsf".equals(customParams.get("source"))) {
            EntryGrid entryGrid = getControl("entryentity");
            entryGrid.setColumnProperty("taxableitem", "header", new LocaleString(ResManager.loadKDString("应征收入", "WaterFundOrgListPlugin_0", "taxc-totf", new Object[0])));
        }

    }

    private void updateEntryEntity() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // serialno must be a numeric id, because Long.parseLong parses it for the rate lookup.
        // table_account selects the data source: any value other than totf_water_fund uses the
        // whsyjsf helpers.
        String serialno = (String)customParams.get("serialno");
        String startdate = (String)customParams.get("startdate");
        String enddate = (String)customParams.get("enddate");
        String tableaccount = (String)customParams.get("table_account");
        BigDecimal rate = BigDecimal.ZERO;
        Map<String, List<DynamicObject>> groupedAdjustDatas;
        Map<String, List<DynamicObject>> groupedDetailDatas;
        if (tableaccount.equals("totf_water_fund")) {
            DynamicObjectCollection adjustDatas = AccountDetailAdjustServiceHelper.queryAdjustCollection(serialno, null, null, startdate, enddate);
            // Adjustments group on their org field and details on taxorg, but both keys use the
            // same format, so matching groups share a key and can be joined below.
            groupedAdjustDatas = adjustDatas.stream().collect(Collectors.groupingBy(groupFunction("org")));
            DynamicObjectCollection dynamicObjects = WaterFundServiceHelper.queryWaterFundDetails(serialno, null, null, startdate, enddate);
            groupedDetailDatas = dynamicObjects.stream().collect(Collectors.groupingBy(groupFunction("taxorg")));
            // The rate comes from the header record itself. If no record has this id, the rate
            // stays zero and every computed bqynse is zero.
            DynamicObject object = QueryServiceHelper.queryOne("totf_water_fund", "rate", new QFilter[]{new QFilter("id", "=", Long.parseLong(serialno))});
            if (object != null) {
                rate = object.getBigDecimal("rate");
            }
        } else {
            DynamicObjectCollection adjustDatas = WhsjjsfDetailAdjustServiceHelper.queryAdjustCollection(serialno, null, null, startdate, enddate);
            groupedAdjustDatas = adjustDatas.stream().collect(Collectors.groupingBy(groupFunction("org")));
            DynamicObjectCollection dynamicObjects = WhsyjsfAccountServiceHelper.queryAccountDetails(serialno, null, null, startdate, enddate);
            groupedDetailDatas = dynamicObjects.stream().collect(Collectors.groupingBy(groupFunction("taxorg")));
            DynamicObject object = QueryServiceHelper.queryOne("totf_whsyjsf_account", "rate", new QFilter[]{new QFilter("id", "=", Long.parseLong(serialno))});
            if (object != null) {
                rate = object.getBigDecimal("rate");
            }
        }

        IDataModel model = this.getModel();
        // Rows are cleared and refilled between beginInit and endInit, and updateView redraws the
        // grid once at the end.
        model.beginInit();
        model.deleteEntryData("entryentity");
        // Only detail groups produce rows; an adjustment group whose key has no matching detail
        // group is not shown.
        if (groupedDetailDatas.size() > 0) {
            model.batchCreateNewEntryRow("entryentity", groupedDetailDatas.size());
            int rowIndex = 0;
            Iterator<Map.Entry<String, List<DynamicObject>>> iterator = groupedDetailDatas.entrySet().iterator();

            while(iterator.hasNext()) {
                Map.Entry<String, List<DynamicObject>> entry = iterator.next();
                // Key parts come back in GROUP_FORMAT order (org, mapping id, start, end), which
                // holds only while none of the parts contains an underscore.
                String[] keys = entry.getKey().split("_");
                model.setValue("org", keys[0], rowIndex);
                // The mapping type is taken from the group's first row, and the mapping id is set
                // only when that type is not blank.
                String mappingtype = entry.getValue().get(0).getString("mappingtype");
                if (StringUtil.isNotBlank(mappingtype)) {
                    model.setValue("mappingtype", mappingtype, rowIndex);
                    model.setValue("mappingid", keys[1], rowIndex);
                }

                model.setValue("taxperiod", keys[2] + "~" + keys[3], rowIndex);
                // Taxable item = grouped detail sum + summed adjustments for the same key, e.g.
                // 1000 + (−200) = 800.
                BigDecimal taxableitem = WaterFundHelper.calcSumAmountByGroup(entry.getValue());
                BigDecimal adjustamount = BigDecimalUtil.sumDynamicObjectAmount(groupedAdjustDatas.get(entry.getKey()), "adjustamount");
                BigDecimal totalTaxAbleitem = BigDecimalUtil.addObjects(new Object[]{taxableitem, adjustamount});
                model.setValue("taxableitem", totalTaxAbleitem, rowIndex);
                model.setValue("rate", rate, rowIndex);
                // Payable = total taxable item × header rate; a total of 800 at rate 0.01 gives 8.
                model.setValue("bqynse", BigDecimalUtil.multiplyObject(totalTaxAbleitem, rate, 2, 4), rowIndex);
                ++rowIndex;
            }
        }

        model.endInit();
        this.getView().updateView("entryentity");
    }

    private Function<DynamicObject, String> groupFunction(String orgKey) {
        return (d) -> {
            // Dates are formatted in the current user's date format, so the key, and the taxperiod
            // text built from it, follow the viewing user's settings.
            return String.format(GROUP_FORMAT, d.getString(orgKey), d.getString("mappingid"), DateUtils.format(d.getDate("skssqq"), InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId())), DateUtils.format(d.getDate("skssqz"), InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId())));
        };
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        if ("taxableitem".equals(evt.getFieldName())) {
            // orgId and mappingid are put into the map taken from this form's own show parameter,
            // so the dialog also receives its other entries, such as serialno and the dates. A row
            // with no mapping sends "0".
            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            int rowIndex = evt.getRowIndex();
            FormShowParameter param = new FormShowParameter();
            DynamicObject org = (DynamicObject)this.getModel().getValue("org", rowIndex);
            params.put("orgId", org.getString("id"));
            DynamicObject mappingid = (DynamicObject)this.getModel().getValue("mappingid", rowIndex);
            params.put("mappingid", mappingid != null ? mappingid.getString("id") : "0");
            param.setCustomParams(params);
            param.setFormId("totf_account_detail");
            param.getOpenStyle().setShowType(ShowType.Modal);
            // The callback makes closedCallBack rebuild the grid, so the sums are recomputed when
            // the dialog closes.
            param.setCloseCallBack(new CloseCallBack(this, BTN_HYPERLINK));
            this.getView().showForm(param);
        }

    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if (BTN_HYPERLINK.equals(closedCallBackEvent.getActionId())) {
            this.updateEntryEntity();
        }

    }

    /**
     * Closes this form without cancelling the event.
     */
    public void accept(BeforeF7ViewDetailEvent t) {
        this.getView().close();
    }

}
