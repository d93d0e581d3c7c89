// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.refactor.template.plugin;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/**
 * Dynamic-row plug-in of a declaration template. The host asks query for the rows of one table
 * (cell key to value), or, for a plug-in marked GlobalDynamicRowPluginFlag, globalDynrowQuery for
 * all dynamic-row tables at once.
 */
public abstract class AbstractDynamicListBasePlugin {

    public abstract List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo);

    /** No global rows unless the plug-in gives them. */
    public List<DynamicRowModel> globalDynrowQuery(BussinessParamsVo bussinessParamsVo) {
        return null;
    }
}
