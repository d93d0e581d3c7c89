// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.helper.bastax.taxcorgan;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Tax offices (bastax_taxorgan) form a tree through their "parent" field.
 */
public class TaxcOrganDataServiceHelper {

    /** The top-level tax office above the given one (itself when it has no parent). */
    public static TaxResult<Long> getOneLevelTaxcOrganIdById(Long taxOrganId) {
        Long id = taxOrganId;
        for (int depth = 0; depth < 100; depth++) {
            DynamicObject organ = QueryServiceHelper.queryOne("bastax_taxorgan", "id,parent", new QFilter[]{new QFilter("id", "=", id)});
            if (organ == null) {
                return TaxResult.fail("税务机关不存在。", null);
            }
            long parent = organ.getLong("parent");
            if (parent == 0L) {
                return TaxResult.success(id);
            }
            id = parent;
        }
        return TaxResult.fail("税务机关层级有环。", null);
    }
}
