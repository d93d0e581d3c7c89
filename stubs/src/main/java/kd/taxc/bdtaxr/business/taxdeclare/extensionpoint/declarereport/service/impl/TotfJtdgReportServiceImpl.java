// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;

/** Report service of the accrual draft (totf_jtdg_list, a draft of model TSD001). */
public class TotfJtdgReportServiceImpl {
    private static final String ENTITY = "totf_jtdg_list";

    public Long getModleId() {
        return MultiTableEnum.TSD001.getModelId();
    }

    /** A new number from the code rule of totf_jtdg_list, for the org and period. */
    public String getBillNumber(Date skssqq, Date skssqz, String orgId, Map<String, Object> params) {
        DynamicObject draft = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        draft.set("org", Long.valueOf(orgId));
        draft.set("skssqq", skssqq);
        draft.set("skssqz", skssqz);
        return DeclareServiceHelper.generateSBBNo(ENTITY, draft, orgId);
    }

    /** org_skssqq_skssqz of the main table values. */
    public String getUniKey(Map<String, String> mainTableMap) {
        return mainTableMap.get("org") + "_" + mainTableMap.get("skssqq") + "_" + mainTableMap.get("skssqz");
    }
}
