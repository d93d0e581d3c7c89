/*
 * Runs the provision-dimension form logic for this fee's tax category. The base class calls
 * setFiledValueAndStatus with the provision settings; this shows and requires the
 * accounting-organization field and the business-dimension field according to those settings. The
 * business-dimension picker is narrowed by the organization, period and tax category. On save,
 * dimension fields are validated only for manually added or imported data.
 */
package kd.taxc.totf.formplugin.account;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.taxc.bdtaxr.business.dimension.MultiDimensionService;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.plugin.ProvisionDimensionPlugin;
import kd.taxc.totf.business.dimension.ProvisionDimensionHelper;

public class WhsyjsfAccountDimensionPlugin extends ProvisionDimensionPlugin {
    private MultiDimensionService multiDimensionService = new MultiDimensionService();

    @Override
    public Long getBaseTaxCategory() {
        // This category id is passed to both the picker filter and the save-time dimension check.
        return BaseTaxCategory.WHSYJSF;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        FlexEdit busdimension = this.getControl("busdimension");
        busdimension.addClickListener(this);
        // Registers on the flex field itself so clicks and picker opening reach this plugin.
        busdimension.registerBeforeF7SelectListener(this);
    }

    @Override
    public void setFiledValueAndStatus(DynamicObject taxorg, String accountOrg, BasedataEdit accountOrgCtrl, boolean isInit, boolean isdimprovision, String provisiondimension, Long provisionId, Long businessdimensionId) {
        FlexEdit busdimension = this.getControl("busdimension");
        // Substring match: the accounting organization is shown and required only when
        // provisioning by dimension includes "accountorg". On first load it defaults to the tax
        // organization's default accounting organization.
        if (isdimprovision && provisiondimension.contains("accountorg")) { // 核算组织
            if (isInit) {
                this.getModel().setValue(accountOrg, OrgRelationDataServiceHelper.getDefaultAccountingOrgIdByTaxcOrgId(taxorg.getLong("id")).getData());
            }
            accountOrgCtrl.setMustInput(true);
            this.getView().setVisible(Boolean.TRUE, new String[]{accountOrg});
        } else {
            accountOrgCtrl.setMustInput(false);
            this.getView().setVisible(Boolean.FALSE, new String[]{accountOrg});
        }
        if (isdimprovision && provisiondimension.contains("businessdimension")) { // 业务维度
            String datasource = (String) this.getModel().getValue("datasource");
            // Required only for "handadd" or "dataimport" data; other sources may leave it empty.
            if ("handadd".equals(datasource) || "dataimport".equals(datasource)) {
                busdimension.setMustInput(true);
            } else {
                busdimension.setMustInput(false);
            }

            this.getView().setVisible(Boolean.TRUE, new String[]{"busdimension"});
            //自定义维度初始化
            DynamicObject busdimensionmap = (DynamicObject) this.getModel().getValue("busdimensionmap");
            // The mapping is set to provisionId on first load, or later only when empty, so an
            // existing mapping is kept.
            if (isInit || busdimensionmap == null)
                this.getModel().setValue("busdimensionmap", provisionId);
        } else {
            busdimension.setMustInput(false);
            this.getView().setVisible(Boolean.FALSE, new String[]{"busdimension"});
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        String name = evt.getProperty().getName();
        // Substring match, so any property whose name includes "busdimension" gets the filter.
        if (name.contains("busdimension")) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // A missing organization filters with id 0.
            Long orgId = org != null ? org.getLong("id") : Long.valueOf(0);
            Date startdate = (Date) this.getModel().getValue("startdate");
            Date enddate = (Date) this.getModel().getValue("enddate");
            multiDimensionService.setDimensionFilter(evt, orgId, startdate, enddate, getBaseTaxCategory());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("save".equals(operateKey)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            Long orgId = org != null ? org.getLong("id") : Long.valueOf(0);
            Date startDate = (Date) this.getModel().getValue("startdate");
            Date endDate = (Date) this.getModel().getValue("enddate");
            String datasource = (String) this.getModel().getValue("datasource");
            // Only manual or imported records are checked; other data sources save without the
            // dimension check.
            if ("handadd".equals(datasource) || "dataimport".equals(datasource))
                ProvisionDimensionHelper.checkDimensionField(args, getModel(), getView(), orgId, getBaseTaxCategory(), startDate, endDate);
        }
    }
}
