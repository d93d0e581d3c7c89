/*
 * Stores the total of a provision draft: it loads the totf_jtdg_list record named by the request's
 * Id, sums the result cells of one column picked by tax category number, and writes the sum as
 * jtynsesum with taxsystem "1". Saving tree data does nothing and reports success.
 */
package kd.taxc.totf.business.declare.extensionpoint;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.DeclareReportSaveService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;

public class TotfJtdgReportSaveImpl implements DeclareReportSaveService {


    private static final Log logger = LogFactory.getLog(TotfCompareDraftReportSaveImpl.class);

    // 这些税种按计提应纳税额汇总，其余按计提应纳费额汇总
    public static final List<String> TAXCATEGORY_TYJTDG = Arrays.asList("023", "034", "036");

    public BaseResult saveTeeData(DeclareRequestModel requestModel, Map<String, String> treeData) {

        return BaseResult.ok();
    }

    public BaseResult saveBusinessData(Map<String, Object> requestParams, Map<String, Object> resultData) {

        logger.info("start saveBusinessData");

        // An empty or null parameter or result map fails the save without touching any record.
        if (CollectionUtils.isEmpty(requestParams) || CollectionUtils.isEmpty(resultData)) {
            logger.info("Illegal params!");
            return BaseResult.fail("Illegal params!");
        }

        // A missing Id or taxcategoryNumber key throws, as does an Id that is not a number.
        Long id = Long.parseLong(requestParams.get("Id").toString());
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "totf_jtdg_list");
        String taxcategoryNumber = requestParams.get("taxcategoryNumber").toString();
        String fieldKey;
        // Categories 023, 034 and 036 sum the jtynse column and all others the jtynfe column; with
        // category 034, a key such as "qtsfjtdg_dth#...#qtsfjtdg_dth_jtynse" is added and
        // "..._jtynfe" is skipped.
        if (TAXCATEGORY_TYJTDG.contains(taxcategoryNumber)) {
            fieldKey = "#qtsfjtdg_dth_jtynse";
        } else {
            fieldKey = "#qtsfjtdg_dth_jtynfe";
        }
        BigDecimal jtynsesum = BigDecimal.ZERO;
        for (Map.Entry<String, Object> entry : resultData.entrySet()) {
            String cellKey = entry.getKey();
            if (!cellKey.startsWith("qtsfjtdg_dth#") || !cellKey.endsWith(fieldKey)) {
                continue;
            }
            // Each matching value goes through its string form, so a null or non-numeric cell
            // makes the BigDecimal constructor throw and nothing is saved.
            jtynsesum = jtynsesum.add(new BigDecimal(String.valueOf(entry.getValue())));
        }
        obj.set("jtynsesum", jtynsesum);
        obj.set("taxsystem", "1");
        // Only the loaded record is updated, with the total replaced rather than added to.
        SaveServiceHelper.update(new DynamicObject[]{
                obj
        });
        logger.info("finish saveBusinessData");
        return BaseResult.ok();
    }

}
