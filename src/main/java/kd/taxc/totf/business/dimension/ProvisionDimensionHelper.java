/*
 * Reads the first provision share plan found for one org, one tax category and the China tax
 * system over a date range. It uses that plan's rule flag isdimprovision and its text
 * provisiondimension to choose an account-generation type, return "dimension" or "generic", check
 * required form fields before an operation, or return the dimension text. Each method runs its own
 * query and keeps no state between calls, and any rows after the first are ignored.
 */
package kd.taxc.totf.business.dimension;

import java.util.Collections;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.totf.common.enums.AccountGenerateEnum;

public class ProvisionDimensionHelper {

    public static AccountGenerateEnum getDimensionType(String orgId, Long baseTaxId, Date startdate, Date enddate) {
        // orgId must be numeric, since Long.parseLong throws otherwise.
        TaxResult<DynamicObjectCollection> result = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(Collections.singletonList(Long.parseLong(orgId)), baseTaxId, AccrualConstant.TAXSYSTEM_CHINA, startdate, enddate);
        if (EmptyCheckUtils.isNotEmpty(result.getData())) {
            DynamicObject object = result.getData().get(0);
            boolean isdimprovision = object.getBoolean("ruleentity.rule.isdimprovision");
            if (isdimprovision) {
                // Only a plan whose rule has the dimension flag set gives the "dimension" type.
                return AccountGenerateEnum.getEnumByTaxCategoryAndType(baseTaxId, "dimension");
            }
        }
        // Used both when no plan is found and when the flag is off.
        return AccountGenerateEnum.getEnumByTaxCategoryAndType(baseTaxId, "generic");
    }

    /**
     * Makes the same choice as getDimensionType but returns the bare type string instead of the
     * enum.
     */
    public static String getIsDimension(String orgId, Long baseTaxId, Date startdate, Date enddate) {
        String type = "generic";
        TaxResult<DynamicObjectCollection> result = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(Collections.singletonList(Long.parseLong(orgId)), baseTaxId, AccrualConstant.TAXSYSTEM_CHINA, startdate, enddate);
        if (EmptyCheckUtils.isNotEmpty(result.getData())) {
            DynamicObject object = result.getData().get(0);
            boolean isdimprovision = object.getBoolean("ruleentity.rule.isdimprovision");
            if (isdimprovision) {
                type = "dimension";
            }
        }
        return type;
    }

    /***
     * 若预提规则中已勾选预提维度，且界面中存在对应维度字段，则校验维度字段是否已填写，若没有，进行提示
     */
    public static void checkDimensionField(BeforeDoOperationEventArgs args,IDataModel model, IFormView view,Long orgId,Long baseTaxId,Date startDate,Date endDate) {
        //预提信息维护中已维护的数据
        String provisiondimension = "";
        // These defaults stay in place when no plan matches, and then nothing is checked.
        boolean isdimprovision = false;
        TaxResult<DynamicObjectCollection> result = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(Collections.singletonList(orgId), baseTaxId, AccrualConstant.TAXSYSTEM_CHINA, startDate, endDate);
        if (EmptyCheckUtils.isNotEmpty(result.getData())) {
            DynamicObject entry = result.getData().get(0);
            // A null first row ends the check early, so the operation goes ahead.
            if(EmptyCheckUtils.isEmpty(entry)){
                return ;
            }
            // 预提维度是否设置标识
            isdimprovision = entry.getBoolean("ruleentity.rule.isdimprovision");
            // 预提维度维护字段
            provisiondimension = entry.getString("ruleentity.rule.provisiondimension");
            if(isdimprovision) {
                if(StringUtil.isNotBlank(provisiondimension)) {
                    // This is a substring match on the stored text. The token "businessdimension"
                    // is checked against the form field "busdimension". Both checks can run, and
                    // each one that fails shows its own tip.
                    if(provisiondimension.contains("accountorg")) {
                        check(args, model, view, "accountorg", ResManager.loadKDString("请按要求填写“核算组织”。", "ProvisionDimensionHelper_0", "taxc-totf", new Object[] {}));
                    }
                    if(provisiondimension.contains("businessdimension")) {
                        check(args, model, view, "busdimension", ResManager.loadKDString("请按要求填写“业务维度”。", "ProvisionDimensionHelper_1", "taxc-totf", new Object[] {}));
                    }
                }
            }
        }
    }

    /**
     * A field that is not on the form's entity type is skipped. Only a null value cancels the
     * operation, and the tip is shown once per failing field.
     */
    public static void check(BeforeDoOperationEventArgs args,IDataModel model,IFormView view,String field, String msg){
        DataEntityPropertyCollection properties = model.getDataEntityType().getProperties();
        if(properties.containsKey(field)){
            Object object = model.getValue(field);
            if(object== null){
                args.setCancel(true);
                view.showTipNotification(msg);
            }
        }
    }

    /**
     * Returns the stored dimension text only when the flag is set and the text is not blank. In
     * every other case, including no plan or a null first row, it returns an empty string.
     */
    public static String getDimension(Long orgId, Long baseTaxId, Date startDate, Date endDate){
        String str ="";
        TaxResult<DynamicObjectCollection> result = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(Collections.singletonList(orgId), baseTaxId, AccrualConstant.TAXSYSTEM_CHINA, startDate, endDate);
        if (EmptyCheckUtils.isNotEmpty(result.getData())) {
            DynamicObject entry = result.getData().get(0);
            if(EmptyCheckUtils.isEmpty(entry)){
                return str;
            }
            // 预提维度是否设置标识
            boolean isdimprovision = entry.getBoolean("ruleentity.rule.isdimprovision");
            // 预提维度维护字段
            String provisiondimension = entry.getString("ruleentity.rule.provisiondimension");
            if(isdimprovision && StringUtil.isNotBlank(provisiondimension)){
                return provisiondimension;
            }
        }
        return str;
    }

}
