/*
 * Save extension for the comparison draft. The tree-data save does nothing and reports success.
 * The business-data save loads the totf_compare_list record named by the request's Id. It copies
 * three summed tax amounts from the result data and the frequency and draft type from the request.
 * It then applies the default tax system, area group and purpose, and saves the record.
 */
package kd.taxc.totf.business.declare.extensionpoint;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.DeclareReportSaveService;
import kd.taxc.bdtaxr.common.constant.RuleFetchConstant;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.totf.common.enums.TaxTypeEnum;

/**
 * @Description: 申报表保存服务
 */
public class TotfCompareDraftReportSaveImpl implements DeclareReportSaveService {
    private final static Log logger = LogFactory.getLog(TotfCompareDraftReportSaveImpl.class);

    @Override
    public BaseResult saveTeeData(DeclareRequestModel requestModel, Map<String, String> treeData) {
        return BaseResult.ok();
    }

    @Override
    public BaseResult saveBusinessData(Map<String, Object> requestParams, Map<String, Object> resultData) {
        logger.info("start saveBusinessData");
        // An empty request or result map fails at once, before any record is loaded.
        if (CollectionUtils.isEmpty(requestParams) || CollectionUtils.isEmpty(resultData)) {
            logger.info("Illegal params!");
            return BaseResult.fail("Illegal params!");
        }
        // The key is the capitalised "Id", and its value is parsed from its text form.
        Long id = Long.parseLong(requestParams.get("Id").toString());
        DynamicObject rta = BusinessDataServiceHelper.loadSingle(id, "totf_compare_list");
        // Amounts arrive as strings under qtsfrta_count keys; a blank value leaves the stored
        // total unchanged, and text that is not a number makes BigDecimal throw.
        String jtse = (String) resultData.get("qtsfrta_count#qtsfrta_dth_jtse");
        if (StringUtil.isNotBlank(jtse)) {
            rta.set("totaljtse", new BigDecimal(jtse));
        }
        String sbse = (String) resultData.get("qtsfrta_count#qtsfrta_dth_sbse");
        if (StringUtil.isNotBlank(sbse)) {
            rta.set("totalsbse", new BigDecimal(sbse));
        }
        String btse = (String) resultData.get("qtsfrta_count#qtsfrta_dth_btse");
        if (StringUtil.isNotBlank(btse)) {
            rta.set("totalbtse", new BigDecimal(btse));
        }
        String frequency = (String) requestParams.get("frequency");
        if (StringUtil.isNotBlank(frequency)) {
            rta.set("frequency", frequency);
        }
        String taxtype = (String) requestParams.get("taxtype");
        if (StringUtil.isNotBlank(taxtype)) {
            // The draft type is the one TaxTypeEnum gives for the tax type id, with "_bd"
            // appended.
            rta.set("drafttype", TaxTypeEnum.getDraftTypeByTaxTypeId(Long.valueOf(Long.parseLong(taxtype))) + "_bd");
        }
        rta.set("taxsystem", RuleFetchConstant.DEFALUT_TAXSYSTEM);
        rta.set("taxareagroup", RuleFetchConstant.DEFALUT_TAXAREAGROUP);
        // These three fields are overwritten with fixed values on every save.
        rta.set("draftpurpose","sbjtThan");
        SaveServiceHelper.save(new DynamicObject[] {rta});
        logger.info("finish saveBusinessData");
        return BaseResult.ok();
    }
}
