/*
 * Looks up an organization's tax subject record, including its other-tax-fee category entries, and
 * picks out one enabled category card from it. The result of findTaxMain can be passed straight to
 * findTaxInfos, which returns null for a null record.
 */
package kd.taxc.totf.business.declare;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

/**
 * 组织纳税主体信息查询
 */
public class OrgHelperService {

    /**
     * 根据组织id查询纳税主体信息（含其他税费税种卡片分录），不存在时返回null
     */
    public static DynamicObject findTaxMain(long orgId) {
        // Only one organization is queried, so only the first element of the result is used. A
        // failed or empty result yields null.
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainQtsfByOrgId(Collections.singletonList(orgId));
        if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            return result.getData().get(0);
        }
        return null;
    }

    /**
     * 查询纳税主体中已启用的指定税种卡片（如 qtsf），未启用或不存在时返回null
     */
    public static DynamicObject findTaxInfos(DynamicObject taxMain, String taxType) {
        if (taxMain == null) {
            return null;
        }
        // Entries must match taxType and have enable equal to "1". The first match wins if several
        // qualify. taxType must be non-null, since equals is called on it.
        return taxMain.getDynamicObjectCollection("categoryentryentity").stream()
                .filter(s -> taxType.equals(s.getString("taxtype")))
                .filter(s -> "1".equals(s.getString("enable")))
                .findFirst().orElse(null);
    }
}
