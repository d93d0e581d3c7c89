/*
 * Produces comparison detail rows for a tax period. It reads the org, the start and end dates and
 * the "taxtype" parameter. ProvisionDimensionHelper picks the AccountGenerateEnum dimension, and
 * the calculation is delegated to the CompareCalService the factory returns for it.
 */
package kd.taxc.totf.business.dynamicrow;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.totf.business.compare.service.CompareCalService;
import kd.taxc.totf.business.compare.service.CompareCalServiceFactory;
import kd.taxc.totf.business.dimension.ProvisionDimensionHelper;
import kd.taxc.totf.common.enums.AccountGenerateEnum;

public class QtsfRtaFetchDataPlugin extends AbstractDynamicListBasePlugin {
    private static final Log LOGGER = LogFactory.getLog(QtsfRtaFetchDataPlugin.class);

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {

        List<Map<String, Object>> maps = new ArrayList<>(16);
        String orgId = bussinessParamsVo.getOrgId();
        Date skssqq = bussinessParamsVo.getStartDate();
        Date skssqz = bussinessParamsVo.getEndDate();
        String taxcategory = (String) bussinessParamsVo.getExtendParams().get("taxtype");
        // A missing taxtype becomes 0L; a non-numeric one throws from parseLong.
        Long taxcategoryId = taxcategory != null ? Long.parseLong(taxcategory) : 0L;

        AccountGenerateEnum generateEnum = ProvisionDimensionHelper.getDimensionType(orgId, taxcategoryId, skssqq, skssqz);
        CompareCalService compareCalService = CompareCalServiceFactory.getService(generateEnum);
        // When the factory returns no service for the dimension, an empty list is returned.
        if (compareCalService != null) {
            // 比对计算
            List<Map<String, Object>> resultMaps = compareCalService.calcCompareDetails(orgId, taxcategoryId, skssqq, skssqz);
            maps.addAll(resultMaps);
        }
        return maps;
    }

}
