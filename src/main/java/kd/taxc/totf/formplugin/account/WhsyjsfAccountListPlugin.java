/*
 * Backs the account list page for the entity "totf_whsyjsf_account". It remembers a filter default
 * in the page cache and, after any operation, writes an orgid into the view's custom params before
 * acting on the operation key. Auto-collect opens a modal form, managejmcode opens a pick list of
 * deduction codes, and deldeductioncode asks for confirmation. The confirm and close callbacks
 * then clear or assign the deduction code on the selected rows, or refresh the list.
 */
package kd.taxc.totf.formplugin.account;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class WhsyjsfAccountListPlugin extends AbstractListPlugin {
    /**
     * Form id of the modal opened by the auto-collect operation.
     */
    private static final String TOTF_WHSYJSF_AUTOCOLLECT = "totf_whsyjsf_autocollect";
    /**
     * Entity whose metadata is used to reload the selected list rows in full, for both deleting
     * and assigning deduction codes.
     */
    private static final String TOTF_WHSYJSF_ACCOUNT = "totf_whsyjsf_account";
    private static final String TOTF_ACCOUNT_ORGLIST = "totf_water_fund_orgs";

    private static final String ORG_ID = "orgId";

    private static final String STARTDATE = "startdate";
    private static final String ENDDATE = "enddate";
    private static final String SERIALNO = "serialno";
    private static final String BTN_AUTOCOLLECT = "autocollect";
    private static final String BTN_HYPERLINK = "hyperlink";

    @Override
    public void registerListener(EventObject e) {
        // 自动采集
        this.addItemClickListeners(BTN_AUTOCOLLECT);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        // Every common filter column that has a default overwrites the same cache key, so the
        // value kept is the first default of the last such column; the cast assumes that value is
        // a String.
        for(FilterColumn filterColumn : filterColumnList) {
            List<Object> defaultValues = filterColumn.getDefaultValues();
            if (null == defaultValues || defaultValues.isEmpty()) {
                continue;
            }
            String orgid = (String) defaultValues.get(0);
            this.getPageCache().put("defaultorgid",orgid);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }


    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        super.listColumnCompareTypesSet(args);
        String listFieldKey = args.getListFieldKey();
        if ("sbbid.declarestatus".equals(listFieldKey)) {
            // Drops the "undeclare" option from the compare choices of the declare-status column,
            // so it cannot be picked there as a filter.
            args.getComboItems().removeIf(s-> "undeclare".equals(s.getValue()));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String itemKey = args.getOperateKey();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Takes the first non-empty value of the org.id control filter and falls back to the
        // default cached in filterContainerInit; the orgid entry is written for every operation
        // key, before the branch below.
        Optional<Object> orgid = this.getControlFilters().getFilter("org.id").stream().filter(s -> StringUtils.isNotEmpty(s.toString())).findFirst();
        if (orgid.isPresent()) customParams.put("orgid",orgid.get());else customParams.put("orgid",this.getPageCache().get("defaultorgid"));
        if(BTN_AUTOCOLLECT.equals(itemKey)){
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(TOTF_WHSYJSF_AUTOCOLLECT);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            //回调
            parameter.setCloseCallBack(new CloseCallBack(this, itemKey));
            parameter.setCustomParams(customParams);
            this.getView().showForm(parameter);
        }else if("managejmcode".equals(itemKey)) {
            // Limits the deduction-code list to entries whose tax category number is "026".
            QFilter filter = new QFilter("taxcategory.number", "=", "026");
            ListShowParameter parameter = ShowFormHelper.createShowListForm("tpo_taxdeduction", false, 2);
            // The picked rows come back to closedCallBack under the id "managejmcode" and are
            // applied by updateJmCode.
            parameter.setCloseCallBack(new CloseCallBack(this,"managejmcode"));
            parameter.getListFilterParameter().setFilter(filter);
            this.getView().showForm(parameter);
        }else if("deldeductioncode".equals(itemKey)){
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("deldeductioncode", this);
            Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
            // Button captions are keyed by MessageBoxResult value; only the Yes result leads to a
            // delete.
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "WhsyjsfAccountListPlugin_0", "taxc-totf", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "WhsyjsfAccountListPlugin_1", "taxc-totf", new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String msg = ResManager.loadKDString("请确认是否删除所选数据的减免性质代码及其减免税额。", "WhsyjsfAccountListPlugin_2", "taxc-totf", new Object[0]);
            this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Deletes only when the deldeductioncode prompt closes with "Yes"; Cancel or any other
        // callback id does nothing.
        if ("deldeductioncode".equals(callBackId) && "Yes".equals(messageBoxClosedEvent.getResultValue())){
            this.deleteJmCode();
        }
    }

    /**
     * Reloads the selected rows in full and keeps only those that reference a deduction code. For
     * each one it zeroes deductionamount, sets bqybtse back to amount and clears the reference
     * with 0L. For example, amount 100, deduction 20 and bqybtse 80 become deduction 0 and bqybtse
     * 100. Rows without a code are neither changed nor saved.
     */
    private void deleteJmCode(){
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        DynamicObject[] selectRows = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType(TOTF_WHSYJSF_ACCOUNT));
        List<DynamicObject> taxDeductionList = Arrays.stream(selectRows).filter(e -> e.getDynamicObject("taxdeduction") != null).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(taxDeductionList)){
            for (DynamicObject taxDeduction : taxDeductionList){
                taxDeduction.set("deductionamount",BigDecimal.ZERO);
                taxDeduction.set("bqybtse",taxDeduction.getBigDecimal("amount"));
                taxDeduction.set("taxdeduction",0L);
            }
            // Only the filtered rows are saved; if none qualified, the else branch shows a tip and
            // nothing is written.
            SaveServiceHelper.save(taxDeductionList.toArray(new DynamicObject[0]));
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "WhsyjsfAccountListPlugin_3", "taxc-totf", new Object[0]));
            billList.refresh();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("所选数据没有可删除的“减免代码”。", "WhsyjsfAccountListPlugin_4", "taxc-totf", new Object[0]));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Both autocollect and hyperlink closes refresh the list; managejmcode applies the picked
        // code, but only when something was returned.
        String actionId = closedCallBackEvent.getActionId();
        if(BTN_AUTOCOLLECT.equals(actionId)){
            this.getView().invokeOperation("refresh");
        }else if(BTN_HYPERLINK.equals(actionId)){
            this.getView().invokeOperation("refresh");
        } else if ("managejmcode".equals(actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (EmptyCheckUtils.isNotEmpty(returnData)){
                this.updateJmCode(returnData);
            }
        }
    }

    /**
     * Uses only the first picked deduction code, even if several were picked, and casts its key to
     * Long. It then assigns that code to every selected account row, overwriting any code already
     * there. Unlike deleteJmCode, it does not recompute deductionamount or bqybtse.
     */
    private void updateJmCode(ListSelectedRowCollection returnData) {
        ListSelectedRow row = returnData.get(0);
        Long jmcodeId =(Long) row.getPrimaryKeyValue();
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(),EntityMetadataCache.getDataEntityType(TOTF_WHSYJSF_ACCOUNT));
        for (DynamicObject whsyjsfaccount : dynamicObjects) {
            whsyjsfaccount.set("taxdeduction",jmcodeId);
        }
        SaveServiceHelper.save(dynamicObjects);
        this.getView().showSuccessNotification(ResManager.loadKDString("更新减免性质代码成功。", "WhsyjsfAccountListPlugin_5", "taxc-totf", new Object[0]));
        billList.refresh();
    }
}
