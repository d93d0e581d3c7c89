// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.service.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

/**
 * Extension point of the unified declaration-report edit page. The host gives it the page's view
 * with setView, then calls the hooks; the defaults change nothing.
 */
public abstract class DefaultUnifiedDeclareReportEditService {
    private IFormView view;
    private final Map<String, Function<PropertyChangedArgs, Boolean>> propertyChangeHandlers = new LinkedHashMap<>();

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public abstract String getTemplateType();

    public abstract String[] getTaxLimits();

    public void initPeriod(String orgId, Map<String, Object> customParams) {
    }

    public Map<String, Object> paraCustomParams(Map<String, Object> customParams) {
        return customParams;
    }

    public void beforeF7Select(BeforeF7SelectEvent event, String name) {
    }

    public void beforePropertyChanged(PropertyChangedArgs e, String name) {
    }

    /** A handler answers false to reject the change of its field. */
    public void registerPropertyChangeHandler(String name, Function<PropertyChangedArgs, Boolean> handler) {
        propertyChangeHandlers.put(name, handler);
    }

    public Map<String, Function<PropertyChangedArgs, Boolean>> getPropertyChangeHandlers() {
        return propertyChangeHandlers;
    }

    public void doInLoadFromHyperLinkClick(String sbbid) {
    }

    public Map<String, String> getMainTableExtendParams() {
        return new HashMap<>();
    }

    public DeclareRequestModel setRequestModel(DeclareRequestModel requestModel) {
        return requestModel;
    }

    public Map<String, String> getUpdateNsrxxMap() {
        return Collections.emptyMap();
    }

    public void beforeSave(DeclareRequestModel requestModel) {
    }
}
