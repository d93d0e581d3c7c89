/*
 * Validates a declaration request before it goes further. orgId and executeTime must both be
 * present. The organisation then goes through checks in a fixed order: it must be enabled, it must
 * have taxpayer registration for the declare page, its other-taxes card must be enabled, and the
 * tax period must not be earlier than its registration time. Every failure is raised as a
 * KDBizException, carrying either a localised message or the failInfo or message returned by the
 * service. A non-numeric orgId is turned from a NumberFormatException into one localised error.
 */
package kd.taxc.totf.business.declare;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.DeclareRequest;

public class RequestValidator {
    private static final Log LOGGER = LogFactory.getLog(RequestValidator.class);

    public static void validateDeclareRequest(DeclareRequest requestVo){
        // 请求参数校验
        if (EmptyCheckUtils.isEmpty(requestVo.getOrgId())){
            throw new KDBizException(ResManager.loadKDString("请求参数错误，orgId为空。", "RequestValidator_0", "taxc-totf", new Object[0]));
        }
        if (EmptyCheckUtils.isEmpty(requestVo.getExecuteTime())){
            throw new KDBizException(ResManager.loadKDString("请求参数错误，executeTime为空。", "RequestValidator_1", "taxc-totf", new Object[0]));
        }
        // The try covers both this parse and the second parse inside verifyRegistertime. A
        // non-numeric orgId from either place therefore gives the same "non-numeric characters"
        // error instead of a raw NumberFormatException.
        try {
            long orgId = Long.parseLong(requestVo.getOrgId());
            // 组织是否可用
            orgEnable(orgId);
            // 是否纳税人认定
            isTaxPayerAuth(requestVo.getOrgId());
            // 是否启用其他税费税种
            isEnableTaxcCard(orgId);
            // executeTime is the tax period compared with the registration time; false means the
            // registration time is strictly after it.
            boolean verifyRegisterTimeSuccess = verifyRegistertime(requestVo.getOrgId(), requestVo.getExecuteTime());
            if (!verifyRegisterTimeSuccess){
                throw new KDBizException(ResManager.loadKDString("当前确认申报的所属税期不得早于“企业登记时间”。", "RequestValidator_2", "taxc-totf", new Object[0]));
            }
        }catch (NumberFormatException e){
            LOGGER.info("totf-logger: check not pass reason: " + e.getMessage());
            throw new KDBizException(ResManager.loadKDString("请求参数错误，组织ID包含非数字字符。", "RequestValidator_3", "taxc-totf", new Object[0]));
        }
    }

    private static void orgEnable(Long orgId) {
        // The OrgCheckService result map decides the outcome through its "code" entry, compared to
        // "true" ignoring case, and the "failInfo" entry becomes the exception text.
        Map<String, String> map = (Map<String, String>)DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgCheckService", "orgEnable", new Object[]{orgId, Boolean.valueOf(true)});
        if (StringUtils.equalsIgnoreCase(map.get("code"), "true"))
            throw new KDBizException(map.get("failInfo"));
    }

    private static void isTaxPayerAuth(String orgId) {
        // Same result-map contract as orgEnable, except that the CCXWS template's declare page is
        // passed so the check applies to that page.
        Map<String, String> map = (Map<String, String>)DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgCheckService", "isTaxPayerAuth", new Object[] { orgId, TemplateEnum.CCXWS.getDeclarePage(), Boolean.valueOf(true) });
        if (StringUtils.equalsIgnoreCase(map.get("code"), "true"))
            throw new KDBizException(map.get("failInfo"));
    }

    private static void isEnableTaxcCard(Long orgid) {
        // A failed lookup throws the service's own message; a successful one throws the localised
        // "not enabled" error when the data is false.
        TaxResult<Boolean> result = TaxcMainDataServiceHelper.isTaxcMainQtsfEnableByOrgId(orgid);
        if(result.isSuccess()) {
            Boolean qtsfEnable = result.getData();
            if(!qtsfEnable) {
                throw new KDBizException(ResManager.loadKDString("其他税费税种尚未启用。", "RequestValidator_4", "taxc-totf", new Object[0]));
            }
        }else {
            throw new KDBizException(result.getMessage());
        }
    }

    public static boolean checkDeclareItemsExists(boolean combineDeclare, EngineModel engineModel, List<DynamicObject> declareItemList) {
        return true;
    }

    /**
     * 所属税期早于企业登记时间时返回false
     */
    public static boolean verifyRegistertime(String orgId, Date skssq) {
        // 企业登记时间
        Date fregistertime;
        // 默认校验结果为成功
        boolean isSuss = true;
        // A blank orgId skips the lookup and passes. A failed query, a missing tax main or a null
        // registertime also pass; only a registertime strictly after skssq fails, so equal times
        // pass.
        if(StringUtil.isNotBlank(orgId)) {
            // This parse can throw NumberFormatException, which validateDeclareRequest catches and
            // turns into its non-numeric orgId error.
            TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(orgId));
            if(result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
                DynamicObject dynamicObject = result.getData();
                fregistertime = dynamicObject.getDate("registertime");
                if(Objects.nonNull(fregistertime) && fregistertime.after(skssq)) {
                    isSuss = false;
                }
            }
            return isSuss;
        }
        return isSuss;
    }
}
