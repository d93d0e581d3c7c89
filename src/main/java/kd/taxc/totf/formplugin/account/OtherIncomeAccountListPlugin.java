/*
 * List plugin shared by several other-income account lists, such as the union fee and CZLJCLF
 * lists. After each operation it records the filtered or default org id in the list's custom
 * params. For autocollect it then opens a modal auto-collect form, captioned by the list's bill
 * form id, and refreshes the list when that form closes. It also shows the date columns as one
 * range, passes operatorno through a sensitivity helper, and drops the undeclare choice from the
 * declare status filter.
 */
package kd.taxc.totf.formplugin.account;

import java.util.EventObject;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 工会经费台账、城镇垃圾处理费等台账列表，自动取数公用
 */

public class OtherIncomeAccountListPlugin extends AbstractListPlugin {
    private static final String ORGID = "orgid";
    private static final String STARTDATE = "startdate";
    private static final String ENDDATE = "enddate";
    private static final String OPERATORNO = "operatorno";
    private static final String BTN_AUTOCOLLECT = "autocollect";

    //工会经费台账
    private static final String TOTF_OTHERINCOME_ACCOUNT = "totf_otherincome_account";

    //自动取数表单
    private static final String TOTF_FROM_AUTOCOLLECT = "totf_account_autocollect";

    public void registerListener(EventObject e) {
        // Registers the toolbar button so that clicking it runs the autocollect operation that
        // afterDoOperation handles.
        addItemClickListeners(new String[]{BTN_AUTOCOLLECT});
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String itemKey = args.getOperateKey();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Takes the first non-empty value of the org.id list filter. If there is none, it falls
        // back to the defaultorgid page cache entry. This happens for every operation, not only
        // autocollect.
        Optional<Object> orgid = getControlFilters().getFilter("org.id").stream().filter(s -> StringUtils.isNotEmpty(s.toString())).findFirst();
        if (orgid.isPresent()) {
            customParams.put(ORGID, orgid.get());
        } else {
            customParams.put(ORGID, getPageCache().get("defaultorgid"));
        }
        if (BTN_AUTOCOLLECT.equals(itemKey)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(TOTF_FROM_AUTOCOLLECT);
            String billFormId = ((IListView) getView()).getBillFormId();

            // Only the otherincome account list gets the union fee caption. Every other bill form
            // gets the CZLJCLF caption. Both branches pass the bill form id on as orginal_FormId.
            if (TOTF_OTHERINCOME_ACCOUNT.equals(billFormId)) {
                parameter.setCaption(ResManager.loadKDString("工会经费自动取数","OtherIncomeAccountListPlugin_0", "taxc-totf", new Object[0]));
                customParams.put("orginal_FormId", billFormId);
            } else {
                parameter.setCaption(ResManager.loadKDString("城镇垃圾处理费自动取数","OtherIncomeAccountListPlugin_1", "taxc-totf", new Object[0]));
                customParams.put("orginal_FormId", billFormId);
            }

            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // The callback key is the button key, which closedCallBack matches to refresh the
            // list.
            parameter.setCloseCallBack(new CloseCallBack(this, BTN_AUTOCOLLECT));
            parameter.setCustomParams(customParams);
            getView().showForm(parameter);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if (BTN_AUTOCOLLECT.equals(actionId)) {
            getView().invokeOperation("refresh");
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        DynamicObject data = e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        // The startdate cell shows start~end in the current user's date format. The enddate column
        // itself is not reformatted here.
        if (STARTDATE.equals(columnDesc.getKey())) {
            String startdate = DateUtils.format(data.getDate(STARTDATE), InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId()));
            String enddate = DateUtils.format(data.getDate(ENDDATE), InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId()));
            e.setFormatValue(startdate + "~" + enddate);
        }
        if (OPERATORNO.equals(columnDesc.getKey())) {
            // The cell shows the value StringUtil.dealWithSensitive returns for operatorno, not
            // the raw value.
            String operatorno = StringUtil.dealWithSensitive(data.getString(OPERATORNO));
            e.setFormatValue(operatorno);
        }

    }

    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        super.listColumnCompareTypesSet(args);
        String listFieldKey = args.getListFieldKey();
        if ("sbbid.declarestatus".equals(listFieldKey)) {
            // The undeclare option is removed only from the sbbid.declarestatus filter. The other
            // columns keep their compare items.
            args.getComboItems().removeIf(s -> "undeclare".equals(s.getValue()));
        }
    }
}
