/*
 * Adjusts a provision-by-dimension form for the water fund tax category: it shows or hides and
 * sets mandatory status on the accounting organization and business dimension fields, and fills in
 * their defaults. It also narrows the business dimension picker by organization and period. For
 * hand-filled or imported records, it checks the dimension fields on save. getBaseTaxCategory
 * supplies the category used by both the picker filter and the save check.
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

public class WaterFundDimensionPlugin extends ProvisionDimensionPlugin {
	/**
	 * A service held per plugin instance and used only to build the business dimension picker
	 * filter.
	 */
	private MultiDimensionService multiDimensionService = new MultiDimensionService();
	
    public Long getBaseTaxCategory() {
        return BaseTaxCategory.SLJSJJ;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
            // Registering the flex field routes its clicks and picker opening to this plugin,
            // including beforeF7Select below.
            FlexEdit busdimension = this.getControl("busdimension");
            busdimension.addClickListener(this);
            busdimension.registerBeforeF7SelectListener(this);
    }


    /**
     * The accounting organization is visible and mandatory only when provisioning is by dimension
     * and the dimension list contains "accountorg"; on init it defaults to the tax organization's
     * default accounting organization. Because of short-circuit evaluation, the dimension string
     * is read only when isdimprovision is true.
     */
    public void setFiledValueAndStatus(DynamicObject taxorg, String accountOrg, BasedataEdit accountOrgCtrl, boolean isInit, boolean isdimprovision, String provisiondimension, Long provisionId, Long businessdimensionId) {
        FlexEdit busdimension = this.getControl("busdimension");
        //设置核算组织默认值
        if (isdimprovision && provisiondimension.contains("accountorg")) {

            if (isInit) {
                this.getModel().setValue(accountOrg, OrgRelationDataServiceHelper.getDefaultAccountingOrgIdByTaxcOrgId(Long.valueOf(taxorg.getLong("id"))).getData());
            }
            accountOrgCtrl.setMustInput(true);
            getView().setVisible(Boolean.TRUE, accountOrg);

        } else {
            accountOrgCtrl.setMustInput(false);
            getView().setVisible(Boolean.FALSE, accountOrg);
        }

        if (isdimprovision && provisiondimension.contains("businessdimension")) {
            //业务维度是否必填
            String sourcedata = (String) getModel().getValue("sourcedata");
            //手填或导入才修改为必填
            if ("hand".equals(sourcedata) || "import".equals(sourcedata)) {
                // Business dimension is mandatory only for hand-filled or imported source data,
                // which matches the rule checked on save.
                busdimension.setMustInput(true);
            } else {
                busdimension.setMustInput(false);
            }

            getView().setVisible(Boolean.TRUE, "busdimension");
            DynamicObject busdimensionmap = (DynamicObject) this.getModel().getValue("busdimensionmap");
            //设置业务维度默认值,没有业务维度的时候
            if (isInit || busdimensionmap == null) {
                this.getModel().setValue("busdimensionmap", provisionId);
            }

        } else {
            busdimension.setMustInput(false);
            this.getView().setVisible(Boolean.FALSE, "busdimension");
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        String name = evt.getProperty().getName();
        // The match uses contains, so any property whose name includes "busdimension" gets the
        // filter.
        if (name.contains("busdimension")) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // An organization id of 0 is passed when none is chosen, together with the form's
            // current start and end dates.
            Long orgId = org != null ? org.getLong("id"): 0L ;
            Date startdate = (Date) this.getModel().getValue("startdate");
            Date enddate = (Date) this.getModel().getValue("enddate");
            multiDimensionService.setDimensionFilter(evt,orgId,startdate,enddate,getBaseTaxCategory());
        }


    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 获取操作的事件源
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        if ("save".equals(operateKey)) {

            DynamicObject  org = (DynamicObject)this.getModel().getValue("org");
            Long orgId = org != null ? org.getLong("id"): 0L ;
            Date startDate = (Date) this.getModel().getValue("startdate");
            Date endDate = (Date) this.getModel().getValue("enddate");

            String sourcedata = (String) getModel().getValue("sourcedata");
            //手填或导入才进行处理
            if ("hand".equals(sourcedata) || "import".equals(sourcedata)) {
                // Dimension validation runs only for hand-filled or imported data; other source
                // types save without this check.
                ProvisionDimensionHelper.checkDimensionField(args, getModel(), getView(), orgId, getBaseTaxCategory(), startDate, endDate);
            }

        }
    }
}
