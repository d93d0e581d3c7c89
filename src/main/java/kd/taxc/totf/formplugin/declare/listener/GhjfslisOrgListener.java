/*
 * The organization field listener for the general declaration forms. It keeps the page-cache
 * "orgid" entry in step with the selected organization and clears the tax office when the
 * organization is cleared. checkOrg warns about collection items set to zero declaration for the
 * form type, runs the totf license check, and falls back to OrgCheckUtil.withoutLicenseCheck when
 * that check does not pass.
 */
package kd.taxc.totf.formplugin.declare.listener;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;
import kd.taxc.bdtaxr.common.declare.listener.impl.OrgListener;
import kd.taxc.bdtaxr.common.enums.ZspmEnum;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 通用申报表组织监听
 */
public class GhjfslisOrgListener extends OrgListener {

    /**
     * 申报表类型：qtsf_tysbb 或 qtsf_fsstysbb
     */
    private final String templateType;

    /**
     * templateType selects which zero-declaration collection items checkOrg looks at.
     */
    public GhjfslisOrgListener(String templateType) {
        this.templateType = templateType;
    }

    @Override
    public String getKey() {
        return "org";
    }

    /**
     * 组织变更：缓存组织id（申报页面按缓存"orgid"组装申报明细），未选组织时清空税务机关
     */
    @Override
    public void afterPropertyChanged(PropertyChangedArgs args, IDeclareHandler handler, IFormView view, IPageCache pageCache, IDataModel model) {
        DynamicObject org = (DynamicObject) model.getValue("org");
        // Clearing the organization also clears the cached org id and the tax office value, and
        // skips the cache update below.
        if (org == null) {
            //未选择组织时清空税务机关
            pageCache.remove("orgid");
            model.setValue("taxoffice", null);
            return;
        }
        pageCache.put("orgid", org.getString("id"));
    }

    /**
     * 组织校验：申报表类型下有零申报品目的组织先提示；每个组织都做许可校验，最后校验组织与税种
     */
    @Override
    public boolean checkOrg(IFormView view, IPageCache pageCache, IDataModel model, Long orgId, String appId, String categoryType) {
        // A null or zero org id skips the warning and the license check and goes straight to the
        // fallback check.
        if (orgId != null && !orgId.equals(0L)) {
            List<String> zeroNames = new ArrayList<>();
            // Collects the name of every collection item whose zero-declaration system parameter
            // is on for this organization.
            for (ZspmEnum zspmEnum : ZspmEnum.getZeroZspmEnums(templateType)) {
                if (SystemParamUtil.getZeroDeclareParameter("totf", zspmEnum.getParamKey(), orgId)) {
                    zeroNames.add(zspmEnum.getName());
                }
            }
            if (CollectionUtils.isNotEmpty(zeroNames)) {
                DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
                // The organization's name is shown when it loads, otherwise its id, and the item
                // names are joined with "、".
                view.showTipNotification(String.format(ResManager.loadKDString("“税务组织：%1$s”的“征收品目：%2$s”为零申报，请悉知。", "GhjfslisOrgListener_0", "taxc-totf", new Object[0]),
                        org == null ? orgId : org.getString("name"), String.join("、", zeroNames)));
            }
            // A passing license check returns true at once. A failing one falls through to the
            // fallback check.
            if (LicenseCheckServiceHelper.check(orgId, view, "totf")) { //许可校验
                return true;
            }
        }
        return OrgCheckUtil.withoutLicenseCheck(view, String.valueOf(orgId), appId, categoryType);
    }
}
