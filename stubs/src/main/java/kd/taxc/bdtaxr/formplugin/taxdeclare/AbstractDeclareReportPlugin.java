// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.business.declare.DeclareService;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;
import kd.taxc.bdtaxr.common.declare.listener.IControlListener;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;

/**
 * Declaration page of one template. Opening: the org (param "orgid", else the login org) is
 * checked by the control listeners; a page opened with a period (params skssqq, skssqz) shows the
 * kept declaration (queryNsrxx, doInLoadFromHyperLinkClick), otherwise initModelValue fills the
 * header. A change of a header field that a control listener watches goes through its listeners,
 * then initModelValue (org) or afterPropertyChanged; other fields are left to the plug-in. showInnerPage/openDeclarePage build the request (setRequestModel) from the
 * page cache (sbbid, sbbbillno, skssqq, skssqz, operation) and send it to the report service.
 */
public abstract class AbstractDeclareReportPlugin extends AbstractFormPlugin implements IDeclareHandler {
    private List<IControlListener> controlListeners = new ArrayList<>();

    @Override
    public abstract String getTemplateType();

    protected void setControlListeners(List<IControlListener> controlListeners) {
        this.controlListeners = controlListeners;
    }

    /** Fills the header; true asks the page to open the declaration afterwards. */
    public boolean initModelValue(boolean orgChange, String orgId) {
        return false;
    }

    /** The page's toolbar ("toolbarap") reaches beforeItemClick and itemClick. */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        Object paramOrg = params.get("orgid");
        long orgId = paramOrg != null && !paramOrg.toString().trim().isEmpty() ? Long.parseLong(paramOrg.toString())
                : RequestContext.get().getOrgId();
        getModel().beginInit();
        getModel().setValue("org", orgId);
        getModel().endInit();
        getView().updateView("org");
        getPageCache().put("orgid", String.valueOf(orgId));
        if (isInvalidOrg()) {
            return;
        }
        Object skssqq = params.get("skssqq");
        Object skssqz = params.get("skssqz");
        if (skssqq != null && skssqz != null) {
            DynamicObject nsrxx = queryNsrxx(String.valueOf(orgId), getTemplateType(), skssqq.toString(), skssqz.toString());
            if (nsrxx != null) {
                getPageCache().put("sbbid", nsrxx.getString("id"));
                getPageCache().put("sbbbillno", nsrxx.getString("billno"));
                getPageCache().put("skssqq", skssqq.toString());
                getPageCache().put("skssqz", skssqz.toString());
                doInLoadFromHyperLinkClick(nsrxx);
                showInnerPage(false, "read");
                return;
            }
        }
        fillHeader(false, String.valueOf(orgId));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        boolean watched = false;
        for (IControlListener listener : controlListeners) {
            if (name.equals(listener.getKey())) {
                watched = true;
                if (listener.isInvalidInput(getView(), getPageCache(), getModel())) {
                    return;
                }
                listener.afterPropertyChanged(e, this, getView(), getPageCache(), getModel());
            }
        }
        if (!watched) {
            return;
        }
        if ("org".equals(name)) {
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            getPageCache().put("orgid", org == null ? null : org.getString("id"));
            if (org != null) {
                fillHeader(true, org.getString("id"));
            }
            return;
        }
        afterPropertyChanged(e, "propertyChanged");
    }

    private void fillHeader(boolean orgChange, String orgId) {
        getModel().beginInit();
        boolean open;
        try {
            open = initModelValue(orgChange, orgId);
        } finally {
            getModel().endInit();
        }
        getView().updateView();
        if (open) {
            openDeclarePage(true);
        }
    }

    /** A header change other than the org. */
    public void afterPropertyChanged(PropertyChangedArgs args, String changetype) {
    }

    /** True when a listener, other than the one of the class named, refuses its input. */
    public boolean isInvalidInput(String exceptListener) {
        for (IControlListener listener : controlListeners) {
            if (!listener.getClass().getName().equals(exceptListener)
                    && listener.isInvalidInput(getView(), getPageCache(), getModel())) {
                return true;
            }
        }
        return false;
    }

    private boolean isInvalidOrg() {
        for (IControlListener listener : controlListeners) {
            if ("org".equals(listener.getKey()) && listener.isInvalidInput(getView(), getPageCache(), getModel())) {
                return true;
            }
        }
        return false;
    }

    /** Opens the declaration in the given state ("edit", "read"); refresh rebuilds its data. */
    public void showInnerPage(boolean refresh, String operation) {
        getPageCache().put("operation", operation);
        openDeclarePage(refresh);
    }

    /** Builds the request from the page and sends it to the report service; an error is shown. */
    public void openDeclarePage(boolean refresh) {
        DeclareRequestModel request = new DeclareRequestModel();
        String sbbid = getPageCache().get("sbbid");
        if (sbbid != null && !sbbid.isEmpty()) {
            request.setId(Long.valueOf(sbbid));
        }
        request.setBillNo(getPageCache().get("sbbbillno"));
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        request.setOrgId(org == null ? null : org.getLong("id"));
        request.setTemplateType(getTemplateType());
        request.setSkssqq(getPageCache().get("skssqq"));
        request.setSkssqz(getPageCache().get("skssqz"));
        request.setOperation(getPageCache().get("operation"));
        request.setRefresh(refresh);
        setRequestModel(request);
        DeclareResponseModel response = DeclareService.send(request);
        if (response.getErrorMessage() != null) {
            getView().showErrorNotification(response.getErrorMessage());
        }
    }

    /** Rebuilds the open declaration. */
    public void reset() {
        openDeclarePage(true);
    }

    /** The current user may use every org. */
    protected boolean checkPermission(Long orgId, String permItem, String formId) {
        return true;
    }

    protected void setRequestModel(DeclareRequestModel requestModel) {
    }

    /** The kept declaration of the org, template type and period, or null. */
    protected DynamicObject queryNsrxx(String orgId, String templateType, String startdate, String enddate) {
        return YbnsrService.queryYbnsr(orgId, templateType, startdate, enddate, null);
    }

    protected void doInLoadFromHyperLinkClick(DynamicObject nsrxx) {
    }

    /** bar_edit opens the declaration for editing; bar_reset asks first (confirm "bar_reset"). */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        if ("bar_edit".equals(evt.getItemKey())) {
            showInnerPage(false, "edit");
        } else if ("bar_reset".equals(evt.getItemKey())) {
            getView().showConfirm(ResManager.loadKDString("重置将按当前数据重新生成申报表，是否继续？", "AbstractDeclareReportPlugin_0", "taxc-bdtaxr"),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("bar_reset", this));
        }
    }

    /** bar_close closes the page. */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("bar_close".equals(evt.getItemKey())) {
            getView().close();
        }
    }
}
