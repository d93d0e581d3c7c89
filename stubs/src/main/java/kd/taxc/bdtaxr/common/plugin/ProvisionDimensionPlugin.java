// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.plugin;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;

/**
 * Shows the provision-dimension fields (accountorg, busdimension) of a ledger as the org's provision plan for the
 * ledger's category and period (org, startdate, enddate) asks: on a new ledger, on load, and when org or a date
 * changes.
 */
public abstract class ProvisionDimensionPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, ClickListener {

    public abstract Long getBaseTaxCategory();

    public abstract void setFiledValueAndStatus(DynamicObject taxorg, String accountOrg, BasedataEdit accountOrgCtrl, boolean isInit,
            boolean isdimprovision, String provisiondimension, Long provisionId, Long businessdimensionId);

    /** Reads the plan and hands its settings to the 8-argument method (the business dimension id is not known here: null). */
    public void setFiledValueAndStatus(DynamicObject taxorg, String accountOrg, BasedataEdit accountOrgCtrl, boolean isInit) {
        DynamicObject plan = null;
        if (taxorg != null) {
            DynamicObjectCollection plans = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(
                    Collections.singletonList(taxorg.getLong("id")), getBaseTaxCategory(), AccrualConstant.TAXSYSTEM_CHINA,
                    (Date) getModel().getValue("startdate"), (Date) getModel().getValue("enddate")).getData();
            plan = plans == null || plans.isEmpty() ? null : plans.get(0);
        }
        boolean isdimprovision = plan != null && plan.getBoolean("ruleentity.rule.isdimprovision");
        String provisiondimension = plan == null ? "" : String.valueOf(plan.getString("ruleentity.rule.provisiondimension"));
        Long provisionId = plan == null || plan.get("ruleentity.rule.busdimensionmap") == null ? null : plan.getLong("ruleentity.rule.busdimensionmap");
        setFiledValueAndStatus(taxorg, accountOrg, accountOrgCtrl, isInit, isdimprovision, provisiondimension, provisionId, null);
    }

    private void refresh(boolean isInit) {
        BasedataEdit accountOrgCtrl = getControl("accountorg");
        setFiledValueAndStatus((DynamicObject) getModel().getValue("org"), "accountorg", accountOrgCtrl, isInit);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        refresh(true);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        refresh(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("org".equals(name) || "startdate".equals(name) || "enddate".equals(name)) {
            refresh(true);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
    }
}
