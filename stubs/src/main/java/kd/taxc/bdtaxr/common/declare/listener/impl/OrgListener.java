// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.declare.listener.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;
import kd.taxc.bdtaxr.common.declare.listener.IControlListener;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;

/** Watches the tax org ("org"): an org must be chosen and must pass checkOrg. */
public class OrgListener implements IControlListener {

    @Override
    public String getKey() {
        return "org";
    }

    @Override
    public boolean isInvalidInput(IFormView view, IPageCache pageCache, IDataModel model) {
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择税务组织。", "OrgListener_0", "taxc-bdtaxr"));
            return true;
        }
        String appId = view.getFormShowParameter().getFormConfig().getAppId();
        TaxAppEnum app = TaxAppEnum.getEnumInstanceByAppid(appId);
        return checkOrg(view, pageCache, model, org.getLong("id"), appId, app != null ? app.getCategoryCode() : null);
    }

    /** Keeps the chosen org's id in the page cache ("orgid"). */
    @Override
    public void afterPropertyChanged(PropertyChangedArgs args, IDeclareHandler handler, IFormView view, IPageCache pageCache, IDataModel model) {
        DynamicObject org = (DynamicObject) model.getValue("org");
        pageCache.put("orgid", org == null ? null : org.getString("id"));
    }

    /** True when the org is refused (OrgCheckUtil.check, licence included). */
    public boolean checkOrg(IFormView view, IPageCache pageCache, IDataModel model, Long orgId, String appId, String categoryType) {
        return OrgCheckUtil.check(view, String.valueOf(orgId), appId, categoryType);
    }
}
