// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * List of the declarations of a multi-table model, limited to the plug-in's template types. "new"
 * and hyperlinks open the declaration page (form id = template type); "pay" asks for the pay date
 * in the form {@value #PAY_DATE_FORM} (close action "payDateConfirm").
 */
public abstract class AbstractDeclareReportMultiQueryListPlugin extends AbstractListPlugin {
    public static final String PAY_DATE_FORM = "bdtaxr_paydate";

    public abstract String getModelNumber();

    protected abstract List<String> getTemplateTypeList();

    protected void setExtendCustomParams(Map<String, Object> customParams, DynamicObject object) {
    }

    /** True when the operation went through without errors. */
    protected boolean setCustomCheckInfo(AfterDoOperationEventArgs evt) {
        return evt.getOperationResult() == null || evt.getOperationResult().isSuccess();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.getQFilters().add(new QFilter("templatetype", "in", getTemplateTypeList()));
    }

    /** The template type a new declaration of the list is made with. */
    protected String getQuerytype(String operateKey) {
        return getTemplateTypeList().get(0);
    }

    /** Opens the declaration page of a template type (as a new tab unless a show type is given). */
    protected void showDeclarePage(String templateType, Map<String, Object> customParams, ShowType showType, DynamicObject declare) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(templateType);
        parameter.getOpenStyle().setShowType(showType != null ? showType : ShowType.MainNewTabPage);
        parameter.setCustomParams(customParams);
        getView().showForm(parameter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        if ("pay".equals(evt.getOperateKey()) && setCustomCheckInfo(evt)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(PAY_DATE_FORM);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCloseCallBack(new CloseCallBack(this, "payDateConfirm"));
            getView().showForm(parameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("import".equals(e.getActionId())) {
            BillList billList = getView().getControl("billlistap");
            billList.refresh();
        }
    }
}
