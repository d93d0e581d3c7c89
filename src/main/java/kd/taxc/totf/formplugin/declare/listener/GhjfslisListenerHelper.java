/*
 * Shows a tip when the selected collection items of a declaration form are set up as zero
 * declaration for the selected tax organization. The first selected item picks the template type,
 * and every zero-declaration item of that type that is both selected and switched on for the
 * organization is named in the tip. Nothing is shown unless the organization, declaration date and
 * item list are all filled.
 */
package kd.taxc.totf.formplugin.declare.listener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.common.enums.ZspmEnum;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;

import org.apache.commons.collections.CollectionUtils;

public class GhjfslisListenerHelper {


    public static void showZeroDeclareTips(IFormView view, IDataModel model) {
        DynamicObject org = (DynamicObject) model.getValue("org");
        Date declaredate = (Date) model.getValue("declaredate");
        MulBasedataDynamicObjectCollection zspmCollections = (MulBasedataDynamicObjectCollection) model.getValue("zspm");
        if (EmptyCheckUtils.isEmpty(org) || EmptyCheckUtils.isEmpty(declaredate) || EmptyCheckUtils.isEmpty(zspmCollections)) {
            return;
        }
        // Only the first selected item decides the template type; if its number matches no enum
        // value, no tip is shown.
        String zspmNumber = zspmCollections.get(0).getDynamicObject("fbasedataid").getString("number");
        ZspmEnum zspm = ZspmEnum.valueOfNumber(zspmNumber);
        if (zspm == null) {
            return;
        }
        String templateType = zspm.getTemplateType();
        long orgId = org.getLong("id");
        List<ZspmEnum> zeroZspmEnums = ZspmEnum.getZeroZspmEnums(templateType);
        List<String> names = new ArrayList<>();
        for (ZspmEnum zspmEnum:zeroZspmEnums) {
            boolean selectedZspm = selectedZspm(zspmCollections, zspmEnum);
            if (selectedZspm) {
                // The zero-declaration switch is read per item from the "totf" parameters of this
                // organization.
                boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("totf",zspmEnum.getParamKey(), orgId);
                if (zerodeclare) {
                    names.add(zspmEnum.getName());
                }
            }
        }
        if (CollectionUtils.isNotEmpty(names)) {
            // The names list is formatted by its toString, so two matches appear as "[A, B]" in
            // the message.
            view.showTipNotification(String.format(ResManager.loadKDString("“税务组织：%1$s”的“征收品目：%2$s”为零申报，请悉知。", "GhjfslisListenerHelper_0", "taxc-totf", new Object[0]), org.getString("name"),names));
        }

    }

    /**
     * Linear search that compares each selected item number with the enum number and stops at the
     * first match.
     */
    private static boolean selectedZspm(MulBasedataDynamicObjectCollection zspm,ZspmEnum zspmEnum) {
        for (DynamicObject pm:zspm) {
            if (zspmEnum.getNumber().equals(pm.getDynamicObject("fbasedataid").getString("number"))) {
                return true;
            }
        }
        return false;
    }
}
