// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.helper.tctb.taxclicense;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * The licence service of the stand-in always refuses: data TRUE means "not activated".
 */
public class TaxcLicenseCheckDataServiceHelper {

    public static final String REFUSAL = "组织许可尚未激活，请先进行许可激活。";

    public static TaxResult<Boolean> check(Long orgId, String appId) {
        return TaxResult.fail(REFUSAL, Boolean.TRUE);
    }

    public static TaxResult<Map<Long, Boolean>> checkBatch(List<Long> orgIds, String appId) {
        Map<Long, Boolean> result = new HashMap<>();
        for (Long orgId : orgIds) {
            result.put(orgId, Boolean.TRUE);
        }
        return TaxResult.fail(REFUSAL, result);
    }
}
