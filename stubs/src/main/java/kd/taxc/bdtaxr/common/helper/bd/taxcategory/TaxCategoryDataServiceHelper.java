// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.helper.bd.taxcategory;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Tax categories (bd_taxcategory: id, number, name).
 */
public class TaxCategoryDataServiceHelper {

    public static TaxResult<List<DynamicObject>> queryTaxCategoryByNums(List<String> numbers) {
        return TaxResult.success(new ArrayList<>(QueryServiceHelper.query("bd_taxcategory", "id,number,name",
                new QFilter[]{new QFilter("number", "in", numbers)})));
    }
}
