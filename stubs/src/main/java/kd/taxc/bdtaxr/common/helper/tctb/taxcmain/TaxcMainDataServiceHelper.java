// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * The tax main (tctb_tax_main) of an org: header orgid (bos_org), number (org number), taxorg (tctb_taxorg),
 * taxoffice (bastax_taxorgan), enable ("1"), status ("C" = audited); entries categoryentryentity (taxtype,
 * enable) and qtsfentity (collectrate, collectitem, taxperiod, effectivestart, effectiveend, amountrate).
 * A tax main is usable when it is enabled and audited.
 */
public class TaxcMainDataServiceHelper {

    public static final String ENTITY = "tctb_tax_main";
    private static final String NOT_USABLE = "当前税务组织未审核或不可用。";

    private static List<DynamicObject> load(QFilter filter) {
        QFilter usable = new QFilter("enable", "=", "1").and(new QFilter("status", "=", "C"));
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(ENTITY,
                "id,number,orgid,taxorg,taxoffice,enable,status,categoryentryentity,qtsfentity",
                filter == null ? new QFilter[]{usable} : new QFilter[]{filter, usable})));
    }

    private static List<DynamicObject> byOrgIds(List<Long> orgIds) {
        return load(new QFilter("orgid", "in", orgIds == null ? Collections.emptyList() : orgIds));
    }

    public static TaxResult<Boolean> isTaxcMainByOrgId(Long orgId) {
        return byOrgIds(Collections.singletonList(orgId)).isEmpty() ? TaxResult.fail(NOT_USABLE, Boolean.FALSE) : TaxResult.success(Boolean.TRUE);
    }

    public static TaxResult<Boolean> isTaxcMainByOrgNum(String orgNum) {
        return load(new QFilter("number", "=", orgNum)).isEmpty() ? TaxResult.fail(NOT_USABLE, Boolean.FALSE) : TaxResult.success(Boolean.TRUE);
    }

    public static TaxResult<Boolean> isTaxcMainByOrgIdAndIsTaxpayer(Long orgId) {
        for (DynamicObject main : byOrgIds(Collections.singletonList(orgId))) {
            if (main.getBoolean("taxorg.istaxpayer")) {
                return TaxResult.success(Boolean.TRUE);
            }
        }
        return TaxResult.fail(NOT_USABLE, Boolean.FALSE);
    }

    public static TaxResult<Map<Long, Map<String, Boolean>>> isTaxcMainCategoryEnableByOrgIds(List<Long> orgIds) {
        Map<Long, Map<String, Boolean>> result = new HashMap<>();
        for (DynamicObject main : byOrgIds(orgIds)) {
            Map<String, Boolean> categories = new HashMap<>();
            for (DynamicObject row : main.getDynamicObjectCollection("categoryentryentity")) {
                categories.put(row.getString("taxtype"), "1".equals(row.getString("enable")));
            }
            result.put(main.getLong("orgid.id"), categories);
        }
        return TaxResult.success(result);
    }

    public static TaxResult<Boolean> isTaxcMainQtsfEnableByOrgId(Long orgId) {
        TaxResult<Map<Long, Map<String, Boolean>>> result = isTaxcMainCategoryEnableByOrgIds(Collections.singletonList(orgId));
        Map<String, Boolean> categories = result.getData().get(orgId);
        if (categories == null) {
            return TaxResult.fail(NOT_USABLE, null);
        }
        return TaxResult.success(Boolean.TRUE.equals(categories.get("qtsf")));
    }

    public static TaxResult<List<Long>> queryTaxOfficeIdByOrgId(List<Long> orgIds) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject main : byOrgIds(orgIds)) {
            if (main.getDynamicObject("taxoffice") != null) {
                ids.add(main.getLong("taxoffice.id"));
            }
        }
        return TaxResult.success(ids);
    }

    public static TaxResult<DynamicObject> queryTaxcMainByOrgId(Long orgId) {
        List<DynamicObject> mains = byOrgIds(Collections.singletonList(orgId));
        return mains.isEmpty() ? TaxResult.fail(NOT_USABLE, null) : TaxResult.success(mains.get(0));
    }

    public static TaxResult<List<DynamicObject>> queryTaxcMainByOrgIds(List<Long> orgIds) {
        return TaxResult.success(byOrgIds(orgIds));
    }

    public static TaxResult<DynamicObject> queryTaxcMainByOrgNum(String orgNum) {
        List<DynamicObject> mains = load(new QFilter("number", "=", orgNum));
        return mains.isEmpty() ? TaxResult.fail(NOT_USABLE, null) : TaxResult.success(mains.get(0));
    }

    public static TaxResult<List<Long>> queryTaxcMainOrgIds() {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject main : load(null)) {
            ids.add(main.getLong("orgid.id"));
        }
        return TaxResult.success(ids);
    }

    public static TaxResult<List<DynamicObject>> queryTaxcMainQtsfByOrgId(List<Long> orgIds) {
        return TaxResult.success(byOrgIds(orgIds));
    }
}
