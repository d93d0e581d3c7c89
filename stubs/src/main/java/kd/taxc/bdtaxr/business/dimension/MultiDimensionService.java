// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.business.dimension;

import java.util.Collections;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;

/**
 * Business dimensions of a provision plan.
 */
public class MultiDimensionService {

    /**
     * A business-dimension F7 opens only when the org's plan for the category and period provisions by business dimension;
     * it then lists the dimensions (standin_busdimension) of the plan's dimension map.
     */
    public void setDimensionFilter(BeforeF7SelectEvent evt, Long orgId, Date startDate, Date endDate, Long categoryId) {
        DynamicObjectCollection plans = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(
                Collections.singletonList(orgId), categoryId, AccrualConstant.TAXSYSTEM_CHINA, startDate, endDate).getData();
        DynamicObject plan = plans == null || plans.isEmpty() ? null : plans.get(0);
        if (plan == null || !plan.getBoolean("ruleentity.rule.isdimprovision")
                || !String.valueOf(plan.getString("ruleentity.rule.provisiondimension")).contains("businessdimension")) {
            evt.setCancel(true);
            return;
        }
        evt.addCustomQFilter(new QFilter("busdimensionmap", "=", plan.getLong("ruleentity.rule.busdimensionmap")));
    }
}
