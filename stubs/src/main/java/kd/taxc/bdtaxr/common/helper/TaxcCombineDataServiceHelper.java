// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;

/**
 * Tax orgs the user may use. In the stand-in every user may use every org.
 */
public class TaxcCombineDataServiceHelper {

    public static TaxResult<List<Long>> queryTaxcOrgIdsWithPerm(long userId) {
        return TaxResult.success(TaxcOrgDataServiceHelper.queryUsableTaxcOrgIds(null));
    }

    public static TaxResult<List<Long>> queryTaxcOrgIdsByIsTaxpayerWithPerm(long userId) {
        return TaxResult.success(TaxcOrgDataServiceHelper.queryUsableTaxcOrgIds(new QFilter("istaxpayer", "=", Boolean.TRUE)));
    }
}
