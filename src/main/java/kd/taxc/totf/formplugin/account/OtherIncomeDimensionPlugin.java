/*
 * Adds the business-dimension and accounting-org rules on top of ProvisionDimensionPlugin for
 * other-income accounts. The zspm decides the base tax category, which feeds both the busdimension
 * F7 filter and the save-time check. Depending on the dimension switches, the accountorg and
 * busdimension fields are shown or hidden, made required or optional, and given defaults. The save
 * check and the busdimension required flag apply only when sourcedata is hand or import.
 */
package kd.taxc.totf.formplugin.account;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.taxc.bdtaxr.business.dimension.MultiDimensionService;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.plugin.ProvisionDimensionPlugin;
import kd.taxc.totf.business.dimension.ProvisionDimensionHelper;

/**
 * @desc：其他收益业务关联维度
 */
public class OtherIncomeDimensionPlugin extends ProvisionDimensionPlugin {

    /**
     * One service instance per plugin, used only to filter the busdimension F7 list.
     */
    private final MultiDimensionService multiDimensionService = new MultiDimensionService();


    /**
     * Returns GHCBJ only when zspm's id equals the GHCBJ constant. A null or any other zspm gives
     * GHJF.
     */
    public Long getBaseTaxCategory() {
        DynamicObject zspm = (DynamicObject) this.getModel().getValue("zspm");
        if (zspm != null && zspm.getLong("id") == ZspmConstant.ID_GHCBJ_ZPSM){
            return BaseTaxCategory.GHCBJ;
        }
        return BaseTaxCategory.GHJF;
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FlexEdit busdimension = this.getControl("busdimension");
        busdimension.addClickListener(this);
        // Registers both the click listener and the before-F7 listener, so beforeF7Select below
        // sees busdimension selections.
        busdimension.registerBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("zspm".equals(name)){
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            BasedataEdit accountOrgCtrl = this.getControl("accountorg");
            // Calls the inherited four-argument overload with isInit true, so changing zspm can
            // reset the accountorg default.
            setFiledValueAndStatus(org,"accountorg",accountOrgCtrl,true);
        }
    }

    /**
     * 根据核算维度开关,设置CtrlFiled显隐必填状态及默认值
     *
     * @param taxorg       申报组织
     * @param accountOrg   账簿核算组织标识
     * @param accountOrgCtrl 账簿核算组织控件
     * @param isInit       是否为初始化
     * @param isdimprovision   是否启用多核算维度
     * @param provisiondimension 开启哪一级核算维度
     * @param provisionId   多核算维度标识
     * @param businessdimensionId 业务维度标识
     *
     */
    public void setFiledValueAndStatus(DynamicObject taxorg, String accountOrg, BasedataEdit accountOrgCtrl, boolean isInit, boolean isdimprovision, String provisiondimension,Long provisionId,Long businessdimensionId){
        // provisiondimension is matched with contains, so one value can switch on both the
        // accountorg and the busdimension parts. When the switch is on and isInit is true, taxorg
        // must be non-null to look up its default accounting org.
        FlexEdit busdimension = this.getControl("busdimension");
        //设置账簿核算组织 必填,显示,默认值
        if(isdimprovision && provisiondimension.contains("accountorg")){
            if(isInit){
                this.getModel().setValue(accountOrg,OrgRelationDataServiceHelper.getDefaultAccountingOrgIdByTaxcOrgId(taxorg.getLong("id")).getData());
            }
            accountOrgCtrl.setMustInput(true);
            this.getView().setVisible(Boolean.TRUE,accountOrg);
        }else{
            accountOrgCtrl.setMustInput(false);
            this.getView().setVisible(Boolean.FALSE,accountOrg);
        }

        //设置业务维度 必填,显示,默认值
        if(isdimprovision &&  provisiondimension.contains("businessdimension")){
            // busdimension is required only for hand or import source data. Other sources show it
            // as optional.
            String datasource = (String) this.getModel().getValue("sourcedata");
            // 数据录入的时候是必填
            if ("hand".equals(datasource) || "import".equals(datasource)){
                busdimension.setMustInput(true);
            }else {
                busdimension.setMustInput(false);
            }
            this.getView().setVisible(Boolean.TRUE,"busdimension");
            DynamicObject busdimensionmap = (DynamicObject) this.getModel().getValue("busdimensionmap");
            // busdimensionmap is overwritten with provisionId on init. Otherwise it is filled only
            // when empty, which keeps a user's choice.
            if(isInit || busdimensionmap == null){
                this.getModel().setValue("busdimensionmap",provisionId);
            }
        }else{
            busdimension.setMustInput(false);
            this.getView().setVisible(Boolean.FALSE,"busdimension");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        String name = evt.getProperty().getName();
        // Matched with contains, so any property whose name includes busdimension gets the filter.
        if (name.contains("busdimension")) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // A missing org becomes 0 for the dimension filter.
            Long orgId = org != null ? org.getLong("id") : 0L;
            Date startdate = (Date) this.getModel().getValue("startdate");
            Date enddate = (Date) this.getModel().getValue("enddate");
            // The busdimension choices are limited by org, the form's date range and the base tax
            // category from zspm.
            multiDimensionService.setDimensionFilter(evt, orgId, startdate, enddate, getBaseTaxCategory());
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only save is checked. Other operations pass through after the parent's handling.
        if ("save".equals(operateKey)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            Long orgId = org != null ? org.getLong("id") : 0L;
            Date startDate = (Date) this.getModel().getValue("startdate");
            Date endDate = (Date) this.getModel().getValue("enddate");

            String datasource = (String) this.getModel().getValue("sourcedata");
            // 数据录入的时候
            if ("hand".equals(datasource) || "import".equals(datasource)){
                ProvisionDimensionHelper.checkDimensionField(args,this.getModel(),this.getView(),orgId,getBaseTaxCategory(),startDate,endDate);
            }

        }

    }
}
