/*
 * Reacts to a change of tax organization on a declaration form and decides whether that
 * organization may be used. On each change the declaration date is cleared and the tax office is
 * refilled from the organization's main tax data, also kept as a string in the page cache. The
 * organization check shows a tip for zero-declaration organizations, accepts organizations that
 * pass the license check, and hands every other case to the general check without a license.
 */
package kd.taxc.totf.formplugin.declare.listener;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;
import kd.taxc.bdtaxr.common.declare.listener.impl.OrgListener;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.ZspmEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;

public class WhsyjsfOrgListener extends OrgListener {

    @Override
    public void afterPropertyChanged(PropertyChangedArgs args, IDeclareHandler handler, IFormView view, IPageCache pageCache, IDataModel model) {
        // The declaration date is cleared on every organization change, so the user picks it again
        // for the new organization.
        model.setValue("declaredate", null);
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org == null) {//未选择组织时清空税务机关

            model.setValue("taxoffice", null);
        } else {
            TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(org.getLong("id"));
            // When the lookup fails or returns no data, the previous tax office value stays on the
            // form and in the cache.
            if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
                DynamicObject taxMain = result.getData();
                model.setValue("taxoffice", taxMain.getLong("taxoffice.id"));
                pageCache.put("taxoffice", taxMain.getString("taxoffice.id"));
            }
        }
    }

    @Override
    public boolean checkOrg(IFormView view, IPageCache pageCache, IDataModel model, Long orgId, String appId, String categoryType) {
        // Null and 0 both skip the block and go straight to the general check, which then receives
        // "null" or "0" as the organization id text.
        if (orgId != null && !orgId.equals(0L)) {
            DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
            String zeroDeclareName = ZspmEnum.WHSYJSF.getParamKey();
            boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("totf",zeroDeclareName, orgId);
            // A zero-declaration organization only gets the tip here; it is not accepted by the
            // license check and ends in the general check.
            if (zerodeclare) {
                view.showTipNotification(String.format(ResManager.loadKDString("“税务组织：%s”为核定零申报组织，申报表金额默认为0。","WhsyjsfOrgListener_0", "taxc-totf",new Object[0]), org.getString("name")));
            } else if (LicenseCheckServiceHelper.check(orgId, view, "totf")) { //许可校验
                return true;
            }
        }
        return OrgCheckUtil.withoutLicenseCheck(view, String.valueOf(orgId), appId, categoryType);
    }
}
