/*
 * A form plugin for the cultural undertaking construction fee declaration page. It registers the
 * organization listener. When a declaration date is set, it hands period setup to
 * WhsyjsfDeclareService.initPeriod and then opens the inner report page using the "refresh" and
 * "operationStatus" flags from the page cache. Before a request is sent, it adds the sub-item ids
 * and the cached tax office and declaration date to the request.
 */
package kd.taxc.totf.formplugin.declare;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportPlugin;
import kd.taxc.totf.business.declare.WhsyjsfDeclareService;
import kd.taxc.totf.business.declare.impl.WhsyjsfDeclareServiceImpl;
import kd.taxc.totf.formplugin.declare.listener.WhsyjsfOrgListener;

/**
 * 文化事业建设费申报页面（whsyjsf）：组织监听；申报日期变更时初始化期间并打开申报表
 */
public class TotfWhsyjsfDeclarePlugin extends AbstractDeclareReportPlugin {

    private static final String DECLAREDATE = "declaredate";

    public TotfWhsyjsfDeclarePlugin() {
        // Registers the organization listener as the only control listener, in an immutable list.
        setControlListeners(Collections.singletonList(new WhsyjsfOrgListener()));
    }

    @Override
    public String getTemplateType() {
        return "whsyjsf";
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Reacts only when the declaration date is set to a value. Clearing it does nothing beyond
        // the base handling.
        if (DECLAREDATE.equals(e.getProperty().getName()) && getModel().getValue(DECLAREDATE) != null) {
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            // An unselected organization is passed on as a null id.
            WhsyjsfDeclareService.initPeriod(getModel(), getView(), getPageCache(), org == null ? null : org.getLong("id"));
            // 无符合纳税期限的征收品目时申报日期已清空
            if (getModel().getValue(DECLAREDATE) != null) {
                // A missing "refresh" cache entry parses to false.
                showInnerPage(Boolean.parseBoolean(getPageCache().get("refresh")), getPageCache().get("operationStatus"));
            }
        }
    }

    /**
     * 申报请求补充征收子目、税务机关及申报日期
     */
    @Override
    protected void setRequestModel(DeclareRequestModel requestModel) {
        // The sub-item ids are worked out from the request's id, organization, period and refresh
        // flag.
        requestModel.addBusinessValue("zszmId", WhsyjsfDeclareServiceImpl.getZszmIds(requestModel.getId(), requestModel.getOrgId(),
                requestModel.getSkssqq(), requestModel.getSkssqz(), requestModel.getRefresh()));
        // These values are read from the page cache as text, so they reflect whatever was last
        // cached for the page.
        requestModel.addBusinessValue("taxoffice", getPageCache().get("taxoffice"));
        requestModel.addBusinessValue(DECLAREDATE, getPageCache().get(DECLAREDATE));
    }
}
